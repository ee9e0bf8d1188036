/*
 * Runs the card's command loop: cardInit sets up shared buffers and exception objects once, then
 * loop1 repeatedly hands the previous status word to NativeMethods.completeAndverifyLe, logs the
 * new command into Care.ApduBufferEEP while room remains, and passes it to processApdu.
 * processApdu lets processAndForwardJava handle SELECT by name, MANAGE CHANNEL and several toolkit
 * and custom instructions in Java, and calls the selected applet through the native layer only
 * when that method returns true. loop2 has the same shape but answers 0x91xx while fetch data is
 * pending, and returns once Care.goLoop1() reports true. Status words move between iterations in a
 * local variable, or through Care.shortRamBuf[0] together with SW_CHANGE_FLAG when setSW is used.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppTableEntry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.SecurityExceptionHelper;
import com.sun.javacard.impl.SharedObjects;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.file.APDUMethod;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.FdnBdn;
import com.garbebex.file.File;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.APDUException;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.PINException;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.framework.UserException;
import javacard.framework.Util;
import javacard.security.CryptoException;

import org.globalplatform.GPSystem;

import sim.access.SIMViewException;

import uicc.access.UICCException;
import uicc.access.fileadministration.AdminException;
import uicc.toolkit.ToolkitException;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class Loop {
    /**
     * One instance of each exception type is created in initSystemExceptions and registered with
     * NativeMethods.setJCREentry.
     */
    private static ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException;
    private static NegativeArraySizeException negativeArraySizeException;
    private static NullPointerException nullPointerException;
    private static ClassCastException classCastException;
    private static ArithmeticException arithmeticException;
    public static SecurityException securityException;
    private static ArrayStoreException arrayStoreException;
    private static SystemException systemException;
    private static TransactionException transactionException;
    private static ToolkitException toolkitException;
    private static APDUException apduException;
    private static ISOException isoException;
    private static CryptoException cryptoException;
    private static SIMViewException simViewException;
    private static UICCException uiccException;
    private static AdminException adminException;
    /**
     * Instruction and parameter bytes are stored as signed Java bytes, so -92 here is 0xA4 and -32
     * below is 0xE0.
     */
    private static final byte INS_SELECT = -92;
    private static final byte INS_MANAGECHANNEL = 112;
    private static final byte P1_SELECT_DFBYNAME = 4;
    private static final byte SELECT_FIRSTORONLY = 0;
    private static final byte SELECT_NEXT = 2;
    private static final byte SELECT_PREVIOUS = 3;
    private static final byte SELECT_P2_OCCURRENCE_MASK = 3;
    private static final byte SELECT_P2_MASK = -29;
    private static final byte SELECT_P2_ACTIVE_MASK = 96;
    private static final byte SELECT_P2_ACTIVE = 0;
    private static final byte SELECT_P2_TERMINATE = 64;
    private static final byte P1_OPEN_CHANNEL = 0;
    private static final byte P1_CLOSE_CHANNEL = -128;
    private static final byte P2_AUTOSELECT_CHANNEL = 0;
    private static final byte ERR_NO_CHANNEL_AVAILABLE = -1;
    private static final byte BASIC_CHANNEL = 0;
    private static final byte OP_CHANNEL_CLOSE = 0;
    private static final byte OP_CHANNEL_OPEN = 1;
    private static final byte OP_CHANNEL_OPEN_AUTOSELECT = 2;
    private static final byte CHANNEL_CLOSED = 0;
    private static final byte CHANNEL_OPEN = 2;
    private static final byte CHANNEL_OPEN_MASK = 2;
    /**
     * Equals 0xFC; ANDing a byte with it leaves only the bits above the two channel bits, so any
     * nonzero result means a value above 3, e.g. 0x05 & 0xFC = 0x04 is rejected.
     */
    private static final byte CHANNEL_MASK = -4;
    /**
     * Flag indexes passed to NativeMethods.setFlag and getFlag; the flags keep their state across
     * loop iterations and across loop1 and loop2.
     */
    private static final byte SELECTING_APPLET_FLAG = 0;
    private static final byte PROCESS_METHOD_FLAG = 1;
    private static final byte GC_REQUESTED_FLAG = 2;
    private static final byte SW_CHANGE_FLAG = 3;
    public static final byte PR_CMD_FLAG = 4;
    public static final byte IN_GSM_FLAG = 5;
    private static final byte FAIL_CARD_LOCKED = 0;
    private static final byte FAIL_MULTISELECT = 1;
    public static final short UP_OFF_CLA = 0;
    public static final short UP_OFF_INS = 1;
    private static final byte INS_CREATE_FILE = -32;
    private static final byte INS_TERMINAL_PROFILE = 16;
    private static final byte INS_FETCH = 18;
    private static final byte INS_TERMINAL_RESPONSE = 20;
    private static final byte INS_ENVELOPE = -62;
    private static final byte INS_PHASE_SWITCH = -86;
    private static final byte INS_UPDATE_BINARY = -42;
    private static final byte INS_UPDATE_RECORD = -36;
    private static final byte INS_INCREASE = 50;
    private static final byte INS_STATUS = -14;
    /**
     * Decimal 28476 is 0x6F3C; an UPDATE RECORD whose current EF has this FID goes to
     * DownLinkPp.updateRecordSms instead of the generic file update path.
     */
    private static final short EF_SMS_FID = 28476;
    /**
     * theAPDU is assigned outside this class; cardInit caches its buffer in theAPDUBuffer, which
     * every method here reads and writes directly.
     */
    public static APDU theAPDU;
    public static byte[] theAPDUBuffer;
    /**
     * Entry 0 of the applet table; its state decides whether commands reach applets and whether
     * channels may be managed.
     */
    public static AppTableEntry isdTableEntry;
    public static final short CHANNEL_ADF_APP_ID_OFF = 0;
    public static final short CHANNEL_ADF_APP_ID_LEN = 4;
    public static final short CHL_BYTE_EEP_BUF_LEN = 4;
    /**
     * One byte per logical channel 0..3, holding the id of the last type-3 app selected on that
     * channel; 0xFF (-1) means none, as set by initLoop.
     */
    private static byte[] chlByteEepBuf;
    /**
     * Compared byte for byte with the 8 data bytes of the CLA A0, INS 20, P2 0B command that
     * returns the OS checksum before the run phase.
     */
    static byte[] cmdDataBufGetOsCheckSum;
    /**
     * Step values for the findWay argument of findPartEqualAppId; selectAPDU passes -1 directly.
     */
    public static final short MODE_NEXT = 1;
    public static final short MODE_PREVIOUS = -1;

    private Loop() {}

    /**
     * Main command loop, never returns; the first command after reset is handled once before the
     * loop so that first-command processing and the initial channel setup run exactly once.
     */
    public static void loop1() {
        // contextBuf[39 + channel] holds the app id selected on each of channels 0..3, as written
        // by setSelectChannel.
        byte[] contextBuf = ChannelMgr.contextBuf;
        short lc = 0;

        //保存当前输入的命令类型
        byte curApduCla = 0;
        byte curApduIns = 0;

        // Marks all four channel entries as having no app before any command is seen, so the first
        // setChannelProcWord call starts from that state.
        Util.arrayFillNonAtomic(contextBuf, (short) 39, (short) 4, (byte) -1);       //只适用于主程序开始
        Care.atrCareInit();
        isdTableEntry = AppletMgr.theAppTable[0];
        // Any failure in processFdnBdn is swallowed so the card still reaches the command loop.
        try {
            FdnBdn.processFdnBdn();
        } catch (Throwable e) {
        }

        NativeMethods.setFlag(SELECTING_APPLET_FLAG, false);
        NativeMethods.setFlag(PROCESS_METHOD_FLAG, false);
        NativeMethods.setFlag(IN_GSM_FLAG, false);  //初始设为false
        // The first completeAndverifyLe call gets 0 because no earlier command has a status word
        // yet.
        short sw = 0;
        NativeMethods.setFlag(SW_CHANGE_FLAG, false);
        try {
            // Passes the status word to report; the CLA and INS reads that follow rely on this
            // call leaving the next command in theAPDUBuffer.
            NativeMethods.completeAndverifyLe(sw);     //读ATR后的第一条指令

            curApduCla = theAPDUBuffer[UP_OFF_CLA];

            curApduIns = theAPDUBuffer[UP_OFF_INS];

            Care.firstCmdProcess();
            // CLA & 0x03 gives the logical channel carried in the class byte, e.g. CLA 0x81 gives
            // channel 1.
            Care.setChannelProcWord(contextBuf[39], (byte) (curApduCla & 0x03));

            // INS 0xFD, 0xFE and 0xFF (-1) are not logged, so reading back the log does not add to
            // it; the bound keeps 260 free bytes, the size of the largest record (5-byte header
            // plus 255 data bytes), e.g. with a 1000-byte log, writing stops once the offset
            // passes 740.
            if (curApduIns != (byte) 0xFD && curApduIns != (byte) 0xFE && curApduIns != -1 && Care.ApduBufferIndex[1] <= (short) (Care.ApduBufferEEPLength - 260)) {
                //记录本条命令
                lc = theAPDU.setIncomingAndReceive();
                byte[] apduBuffer = theAPDU.getBuffer();
                Util.arrayCopy(apduBuffer, (short) 0, Care.ApduBufferEEP, Care.ApduBufferIndex[1], (short) (lc + 5));
                Care.ApduBufferIndex[1] += (short) (lc + 5);
                Care.ApduBufferIndex[0]++;
                // Undoes the receive so processApdu and the applet can receive the same data again
                // as if untouched.
                NativeMethods.undoIncomingAndReceive();
            }
            // Cleared before processing so only events raised by this command are triggered below.
            Event.g_eventFront = 0;
            processApdu(theAPDUBuffer[UP_OFF_CLA], theAPDUBuffer[UP_OFF_INS]);

            // CLA and INS are saved only after processApdu returns normally; an exception skips
            // both calls.
            setUpSpeedBuf((short) 0, curApduCla);//保存当前命令类型
            setUpSpeedBuf((short) 1, curApduIns);
            sw = (short) 0x9000;

            if (Event.g_eventFront != 0) {
                Event.triggerOneOrList();
            }
            Event.careProactProcess();
            // When byte 35 of WIBCARE.temp is 1, a second round triggers the applet named in byte
            // 34, runs proactive processing again, and clears bytes 33 to 35 so the round runs
            // only once.
            if (WIBCARE.temp[35] == 1) {
                Event.g_eventFront = 0xFFFFFFF0;
                Event.setEventHlrStatusTagClearErh();
                Event.triggerApplet(WIBCARE.temp[34]);
                Event.clearEventTrigger();
                Event.careProactProcess();
                Util.arrayFillNonAtomic(WIBCARE.temp, (short) 33, (short) 3, (byte) 0);
                Event.g_eventFront = 0;
            }
        } catch (ISOException ex) {
            sw = ex.getReason();
        } catch (Throwable e) {
            sw = (short) 0x6F00;
        }
        // Snapshot of channel 0's app id; the loop calls setChannelProcWord again only when this
        // value changes or is forced to -1.
        byte lastAppId = contextBuf[39];
        if (Care.inRunPhase()) {
            // Sets bit 3 (value 8) of g_careControl once the first command has finished in the run
            // phase.
            Care.g_careControl |= 8;
        }
        // A transaction left open by the command, for example after an exception, is rolled back
        // before the next command is read.
        if (JCSystem.getTransactionDepth() != 0) {
            
            JCSystem.abortTransaction();
        }
        NativeMethods.setFlag(PR_CMD_FLAG, false);
        while (true) {
            NativeMethods.setFlag(SELECTING_APPLET_FLAG, false);
            NativeMethods.setFlag(PROCESS_METHOD_FLAG, false);
            try {

                // setSW overrides whatever status the last command produced, including one from a
                // caught exception, because this check runs after the catch blocks.
                if (NativeMethods.getFlag(SW_CHANGE_FLAG) == true) {
                    sw = Care.shortRamBuf[0];
                    Care.shortRamBuf[0] = (short) 0x9000;
                    NativeMethods.setFlag(SW_CHANGE_FLAG, false);
                }

                NativeMethods.completeAndverifyLe(sw);
                // Each command starts from 0x9000; an exception or setSW replaces it before it is
                // sent.
                sw = (short) 0x9000;

                //保存当前输入的命令类型
                curApduCla = theAPDUBuffer[UP_OFF_CLA];
                curApduIns = theAPDUBuffer[UP_OFF_INS];

                Event.g_eventFront = 0;
                byte chAppId = contextBuf[39];
                // Setting lastAppId to -1 below makes the next comparison differ, forcing
                // setChannelProcWord to run after event or proactive processing.
                if (lastAppId != chAppId) {
                    Care.setChannelProcWord(chAppId, (byte) (curApduCla & 0x03));
                    lastAppId = chAppId;
                }

                // Same logging rule as for the first command: only while 260 bytes remain and
                // never for INS 0xFD, 0xFE or 0xFF.
                if (curApduIns != (byte) 0xFD && curApduIns != (byte) 0xFE && curApduIns != -1 && Care.ApduBufferIndex[1] <= (short) (Care.ApduBufferEEPLength - 260)) {
                    //记录本条命令
                    lc = theAPDU.setIncomingAndReceive();
                    byte[] apduBuffer = theAPDU.getBuffer();
                    Util.arrayCopy(apduBuffer, (short) 0, Care.ApduBufferEEP, Care.ApduBufferIndex[1], (short) (lc + 5));
                    Care.ApduBufferIndex[1] += (short) (lc + 5);
                    Care.ApduBufferIndex[0]++;
                    NativeMethods.undoIncomingAndReceive();
                }
                processApdu(curApduCla, curApduIns);

                //保存当前命令类型
                setUpSpeedBuf((short) 0, curApduCla);
                setUpSpeedBuf((short) 1, curApduIns);

                // Only events raised during this command are triggered, because g_eventFront was
                // cleared before processApdu.
                if (Event.g_eventFront != 0) {
                    Event.triggerOneOrList();
                    lastAppId = -1;
                }
                // PR_CMD_FLAG is set by processApdu or processAndForwardJava for file updates,
                // STATUS, TERMINAL RESPONSE and ENVELOPE; proactive processing runs only then, and
                // the flag is cleared so it runs once per such command.
                if (NativeMethods.getFlag(PR_CMD_FLAG) == true) {
                    Event.careProactProcess();
                    NativeMethods.setFlag(PR_CMD_FLAG, false);
                    lastAppId = -1;
                    if (WIBCARE.temp[35] == 1) {
                        Event.g_eventFront = 0xFFFFFFF0;
                        Event.setEventHlrStatusTagClearErh();
                        Event.triggerApplet(WIBCARE.temp[34]);
                        Event.clearEventTrigger();
                        Event.careProactProcess();
                        Util.arrayFillNonAtomic(WIBCARE.temp, (short) 33, (short) 3, (byte) 0);
                        Event.g_eventFront = 0;
                    }
                }
            } catch (ISOException ex) {
                sw = ex.getReason();

                // A failed command clears the saved CLA and INS to 0 instead of keeping the failed
                // command's values.
                setUpSpeedBuf((short) 0, (byte) 0);
                setUpSpeedBuf((short) 1, (byte) 0);

            } catch (Throwable e) {
                sw = (short) 0x6F00;

                setUpSpeedBuf((short) 0, (byte) 0);
                setUpSpeedBuf((short) 1, (byte) 0);
            }

            if (JCSystem.getTransactionDepth() != 0) {              
                JCSystem.abortTransaction();
            }
            // Garbage collection is started only when requested, and only after any open
            // transaction has been aborted.
            if (NativeMethods.getFlag(GC_REQUESTED_FLAG) == true) {
                NativeMethods.startGC();
            }
        }
    }

    /**
     * Second command loop: it keeps reporting 0x91 plus the fetch data length while the low two
     * bits of g_careControl equal 1, and returns once Care.goLoop1() is true after a command.
     */
    static void loop2() {
        byte[] contextBuf = ChannelMgr.contextBuf;
        short sw = 0;
        // Starts from the status stored by setSW; unless that is 0x6200 it is replaced by 0x91xx,
        // e.g. a fetch length of 0x1A gives 0x911A, and the byte cast keeps only the low 8 bits of
        // the length.
        sw = Care.shortRamBuf[0];
        NativeMethods.setFlag(SW_CHANGE_FLAG, false);
        if (sw != (short) 0x6200) {
            sw = Util.makeShort((byte) 0x91, (byte) CareDispatcher.getFetchDataLength());
        }
        while (true) {
            NativeMethods.setFlag(SELECTING_APPLET_FLAG, false);
            NativeMethods.setFlag(PROCESS_METHOD_FLAG, false);
            try {
                if (NativeMethods.getFlag(SW_CHANGE_FLAG) == true) {
                    sw = Care.shortRamBuf[0];
                    Care.shortRamBuf[0] = (short) 0x9000;
                    NativeMethods.setFlag(SW_CHANGE_FLAG, false);
                }
                NativeMethods.completeAndverifyLe(sw);
                byte cla = theAPDUBuffer[0];
                byte ins = theAPDUBuffer[1];
                // Unlike loop1, the channel processing word is set for every command, from channel
                // 0's app and the CLA channel bits.
                Care.setChannelProcWord(contextBuf[39], (byte) (cla & 0x03));
                Event.g_eventBack = 0;
                // Cleared before each command because this loop never consumes the flag itself.
                NativeMethods.setFlag(PR_CMD_FLAG, false);
                processApdu(cla, ins);

                //保存当前输入的命令类型
                setUpSpeedBuf((short) 0, cla);
                setUpSpeedBuf((short) 1, ins);

                // On the way out, 0x9000 is stored with SW_CHANGE_FLAG set, so whichever loop next
                // reads that flag sends 0x9000 for this command.
                if (Care.goLoop1()) {
                    Care.shortRamBuf[0] = (short) 0x9000;
                    NativeMethods.setFlag(SW_CHANGE_FLAG, true);
                    return;
                }
                Event.eventTriggerBack();
                // Only the low two bits of g_careControl are tested; value 1 means fetch data is
                // pending and the status becomes 0x91 plus its length.
                if ((byte) (Care.g_careControl &3)== 1) {
                    sw = Util.makeShort((byte) 0x91, (byte) CareDispatcher.getFetchDataLength());
                } else {
                    sw = (short) 0x9000;
                }
            } catch (ISOException ex) {
                sw = ex.getReason();

                setUpSpeedBuf((short) 0, (byte) 0);
                setUpSpeedBuf((short) 1, (byte) 0);

            } catch (Throwable e) {
                sw = (short) 0x6F00;

                setUpSpeedBuf((short) 0, (byte) 0);
                setUpSpeedBuf((short) 1, (byte) 0);
            }
            // Open transactions are aborted here too, but this loop never starts garbage
            // collection.
            if (JCSystem.getTransactionDepth() != 0) {               
                JCSystem.abortTransaction();
            }
        }
    }

    /**
     * Runs one command: Java-side handling first, then the applet call through the native layer,
     * then follow-up work for some file and status instructions; nothing past the first check runs
     * when processAndForwardJava returns false.
     */
    private static void processApdu(byte cla, byte ins) {
        if (processAndForwardJava(cla, ins) == true) {
            NativeMethods.setFlag(PROCESS_METHOD_FLAG, true);
            // The ISD state is read before the applet runs, so the follow-up switch below uses the
            // state from before the call.
            byte isdState = isdTableEntry.getState();
            // With ISD state 0xFF only INS 0xF2 still reaches an applet; every other command fails
            // with 0x6D00.
            if (isdState == (byte) 0xFF && theAPDUBuffer[1] != (byte) 0xF2) {
                ISOException.throwIt((short) 0x6D00);
            }

            NativeMethods.checkAppletAndCallProcess();
            // Follow-up handling runs only when the ISD state is nonzero; each branch sets
            // PR_CMD_FLAG so loop1 runs proactive processing after the command.
            if (isdState != (byte) 0x00) {
                switch (ins) {
                    case INS_UPDATE_BINARY:
                    case INS_INCREASE:
                            NativeMethods.setFlag(PR_CMD_FLAG, true);
                            CareDispatcher.processFileUpdate();
                        break;
                    case INS_UPDATE_RECORD:
                            // The EF is the one current on the channel named by this command's
                            // CLA.
                            File curEF = ChannelMgr.getChannelEf(APDU.getCLAChannel());
                            if (File.getFid(curEF) == EF_SMS_FID) {
                                NativeMethods.setFlag(PR_CMD_FLAG, true);
                                DownLinkPp.updateRecordSms();
                                } else {
                                NativeMethods.setFlag(PR_CMD_FLAG, true);
                                CareDispatcher.processFileUpdate();

                            }
                        break;
                    case INS_STATUS:
                        NativeMethods.setFlag(PR_CMD_FLAG, true);
                        CareDispatcher.processStatus();
                        break;
                    default:
                        break;
                }
            }
            // Any transaction still open after the applet returns is treated as an error with
            // TransactionException reason 1, which the loops then abort.
            if (JCSystem.getTransactionDepth() != 0) {
                TransactionException.throwIt((short) 1);
            }
        }
    }

    /**
     * Its boolean result is used by processAndForwardJava to decide whether SELECT and MANAGE
     * CHANNEL are handled here.
     */
    static native boolean setAPDUChannel();

    static native short getOsCheckSum();

    /**
     * Offset 0 stores the CLA and offset 1 the INS of the last command, both zeroed by the loops
     * when a command throws.
     */
    static native void setUpSpeedBuf(short offset, byte value);

    /**
     * Returns true when the command should still be passed to an applet and false when it was
     * answered here; SELECT by name returns true even after selectAPDU has done the selection, so
     * the newly selected applet also sees the command.
     */
    private static boolean processAndForwardJava(byte cla, byte ins) throws ISOException {
        boolean isIsoApdu = setAPDUChannel();
        ChannelMgr.setApduParam(APDU.getCLAChannel());
        switch (ins) {
            case INS_SELECT:
                // Secure messaging SELECTs and those not flagged by setAPDUChannel go straight to
                // the applet; selectAPDU itself returns early unless P1 is 4.
                if (isIsoApdu && !theAPDU.isSecureMessagingCLA()) {
                    selectAPDU();
                    return true;
                }
                break;
            //自定义
            case INS_CREATE_FILE:
                // Before the run phase createMF decides whether an applet still sees the command;
                // in the run phase the command goes to the applet.
                if (!Care.inRunPhase()) {
                    return APDUMethod.createMF();
                }
                break;
            case INS_TERMINAL_PROFILE:
                CareDispatcher.cmdTerminalProfile();
                return false;
            case INS_FETCH:
                CareDispatcher.cmdFetch();
                return false;
            case INS_TERMINAL_RESPONSE:
                // PR_CMD_FLAG is set before dispatch, so loop1 runs proactive processing even if
                // cmdTerminalResponse or cmdEnvelope throws out of this method.
                NativeMethods.setFlag(PR_CMD_FLAG, true);
                CareDispatcher.cmdTerminalResponse();
                return false;

            case INS_ENVELOPE:
                NativeMethods.setFlag(PR_CMD_FLAG, true);
                CareDispatcher.cmdEnvelope();
                return false;
            case INS_PHASE_SWITCH:
                Care.cmdSwitchPhase();
                return false;
            case INS_MANAGECHANNEL:
                if(!isIsoApdu){
                    break;
                }
                // A nonzero CLA with secure messaging is refused with 0x6882 before any channel
                // work.
                if (theAPDUBuffer[0] != 0 && theAPDU.isSecureMessagingCLA()) {
                    ISOException.throwIt((short) 0x6882);
                }
                manageChannelAPDU();
                return false;
            //返回已记录的第 P1 条命令
            // Like the OS checksum, only before the run phase: the log holds the commands' data, PINs included.
            case (byte) 0xFD:
                // In the run phase the command is passed on to an applet instead of reading the
                // log.
                if (Care.inRunPhase()) {
                    break;
                }
                byte[] apduBuffer = theAPDU.getBuffer();
                // P1 is the zero-based record number and must be below the record count in
                // ApduBufferIndex[0], otherwise 0x6B00.
                if ((theAPDUBuffer[2] & 0xFF) >= Care.ApduBufferIndex[0]) {
                    ISOException.throwIt((short) 0x6B00);
                }
                short i = 0;
                short j = 0;
                short lc = 0;
                // Records lie back to back, so each step skips 5 header bytes plus the length byte
                // at header offset 4; e.g. for P1 = 2 with earlier length bytes 3 and 0, j goes 0,
                // 8, 13.
                while (i++ < (theAPDUBuffer[2] & 0xFF)) {
                    j += (short) ((Care.ApduBufferEEP[(short) (j + 4)] & 0xFF) + 5);
                }
                lc = (short) (Care.ApduBufferEEP[(short) (j + (short) 4)] & 0xFF);
                // Sends the whole record, header and data, from offset 5 of the APDU buffer.
                Util.arrayCopy(Care.ApduBufferEEP, j, apduBuffer, (short) 5, (short) (5 + lc));
                theAPDU.setOutgoingAndSend((short) 5, (short) (5 + lc));
                return false;
            case (byte) 0x20:
                // Before the run phase only, this exact header returns the OS checksum as the
                // status word; any other INS 0x20 command goes on to an applet.
                if (!Care.inRunPhase() && //卡是在初始化阶段
                        theAPDUBuffer[0] == (byte) 0xA0 && //CLA class
                        theAPDUBuffer[2] == 0x00 && //p1 == 0
                        theAPDUBuffer[3] == 0x0B && //p2 == 0x0B
                        theAPDUBuffer[4] == 8 // lc =8
                        ) {

                    WDAPDUComm.setIncomingAndReceive();
                    // On a match the checksum is thrown as an ISOException so the loop reports it
                    // as the status word; on a mismatch the receive is undone and the case falls
                    // through to default, which returns true.
                    if (Util.arrayCompare(theAPDUBuffer, (short) 5, cmdDataBufGetOsCheckSum, (byte) 0, (byte) 8) == 0) {
                        short statusWord = getOsCheckSum();//get OS_CHECKSUM

                        ISOException.throwIt(statusWord);
                    }
                    NativeMethods.undoIncomingAndReceive();
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Allocates the per-channel type-3 app record and the checksum comparison bytes; cardInit
     * calls it once during card setup.
     */
    private static void initLoop() {
        chlByteEepBuf = new byte[CHL_BYTE_EEP_BUF_LEN];
        Util.arrayFillNonAtomic(chlByteEepBuf, CHANNEL_ADF_APP_ID_OFF, CHL_BYTE_EEP_BUF_LEN, (byte) 0xFF);
        cmdDataBufGetOsCheckSum = new byte[8];
        cmdDataBufGetOsCheckSum[0] = '0';
        cmdDataBufGetOsCheckSum[1] = '0';
        cmdDataBufGetOsCheckSum[2] = '0';
        cmdDataBufGetOsCheckSum[3] = '0';
        cmdDataBufGetOsCheckSum[4] = '0';
        cmdDataBufGetOsCheckSum[5] = '0';
        cmdDataBufGetOsCheckSum[6] = '0';
        cmdDataBufGetOsCheckSum[7] = '0';
    }

    /**
     * Stores a status word to send for the current command; the loop reads it at the top of its
     * next iteration, sends it in place of its own status, and resets shortRamBuf[0] to 0x9000.
     */
    static void setSW(short statusWord) {
        Care.shortRamBuf[0] = statusWord;
        NativeMethods.setFlag(SW_CHANGE_FLAG, true);
    }

    /**
     * Switches a channel to a new app: native deselect and select, channel processing word, the
     * contextBuf entry, the per-channel type-3 record and, when the app's tel info is a File, the
     * channel's file list and context.
     */
    private static void setSelectChannel(byte appId, byte channel) {
        PrivAccess.deselectOnly(channel);
        PrivAccess.selectOnly(channel, appId);
        Care.setChannelProcWord(appId, channel);
        // The previous app id is read before it is overwritten so a deselect event can be raised
        // for it below.
        byte oldAppId = ChannelMgr.contextBuf[(short) (39 + channel)];
        ChannelMgr.contextBuf[(short) (39 + channel)] = appId;
        byte appType = AppletMgr.getAppType(appId);
        if (appType == 3 && chlByteEepBuf[(short) (channel)] != appId) {// 记录该通道上类型 3 的应用
            chlByteEepBuf[(short) (channel)] = appId;
        }
        Object df = AppletMgr.getTelInfo(appId);
        // Apps whose tel info is not a File get no file list or channel context set up here.
        if (df instanceof File) {
            ChannelMgr.contextBuf[(short) (39 + channel)] = appId;
            ChannelMgr.initChannelFileList(channel, (File) df);
            ChannelMgr.initChannelContext(channel, appId);
        }
        // -1 means the channel had no app, so no deselect event is raised.
        if (oldAppId != -1 && AppletMgr.getAppType(oldAppId) == 3) {
            Event.setDeselEvent(oldAppId);
        }
    }

    /**
     * Handles MANAGE CHANNEL: P1 0x00 opens a channel chosen by the card (P2 must be 0) and P1
     * 0x80 closes the channel in P2; the checks run in a fixed order, so the first failing one
     * sets the status word.
     */
    static void manageChannelAPDU() throws ISOException {
        byte newChannel = ERR_NO_CHANNEL_AVAILABLE;
        byte cmdChannel = NativeMethods.getCurrentlySelectedChannel();
        byte maxChannels = NativeMethods.getMaxChannels((byte) 0x81);
        byte opType = theAPDUBuffer[2];
        byte managedChannel = theAPDUBuffer[3];
        // Cards that report only one channel refuse the command outright with 0x6881.
        if (maxChannels == 1) {
            ISOException.throwIt((short) 0x6881);
        }

        if ((managedChannel & CHANNEL_MASK) != 0) {
            ISOException.throwIt((short) 0x6A81);
        }
        byte cardState = isdTableEntry.getState();
        // With ISD state 0xFF or 0x7F a close request for a non-basic channel is still carried
        // out, but the command always ends in an error: 0x6D00 for 0xFF and 0x6A81 for 0x7F.
        if (-1 == cardState || 0x7F == cardState) {
            if (P1_CLOSE_CHANNEL == opType) {
                if (managedChannel != 0) {
                    NativeMethods.channelManage(managedChannel, OP_CHANNEL_CLOSE);
                }
            }
            if (-1 == cardState) {
                ISOException.throwIt((short) 0x6D00);
            } else {
                ISOException.throwIt((short) 0x6A81);
            }
        }

        // Only CLA values 0 to 3 are accepted, e.g. CLA 0x81 fails with 0x6E00.
        if ((theAPDUBuffer[0] & CHANNEL_MASK) != 0) {
            ISOException.throwIt((short) 0x6E00);
        }
        if (NativeMethods.getChannelStatus(cmdChannel) == CHANNEL_CLOSED) {
            ISOException.throwIt((short) 0x6881);
        }
        byte channelStatus = NativeMethods.getChannelStatus(managedChannel);
        switch (opType) {
            case P1_CLOSE_CHANNEL:
                if (managedChannel == BASIC_CHANNEL) {
                    ISOException.throwIt((short) 0x6A81); //基本通道一直存在
                }
                // P3 must be 0 for a close; an already closed channel throws 0x6200 before the
                // file list and context are cleared.
                if (theAPDUBuffer[4] != 0) {
                    ISOException.throwIt((short) 0x6700);
                }
                // Bit 1 of the native channel status marks an open channel.
                if ((channelStatus & CHANNEL_OPEN_MASK) == CHANNEL_OPEN) {
                    PrivAccess.deselectOnly(managedChannel);
                    NativeMethods.channelManage(managedChannel, OP_CHANNEL_CLOSE);
                } else {
                    ISOException.throwIt((short) 0x6200);  //通道未打开
                }
                ChannelMgr.clearChannelFileList(managedChannel);
                ChannelMgr.initChannelContext(managedChannel, (byte) -1);
                break;
            case P1_OPEN_CHANNEL:
                // The new channel inherits the command channel's current DF, except that an open
                // from the basic channel starts at the MF.
                File newChannelCurDf = ChannelMgr.getChannelDf(cmdChannel);
                if (managedChannel == BASIC_CHANNEL) {
                    // Exactly one response byte must be expected, since the reply is the new
                    // channel number; otherwise 0x6C01.
                    short le = WDAPDUComm.setOutgoing();
                    if (le != 1) {
                        ISOException.throwIt((short) 0x6C01);
                    }
                    if (newChannelCurDf != null && !File.isShareableFile(newChannelCurDf)) {
                        ISOException.throwIt((short) 0x6881);
                    }
                    // The native layer picks the channel number; -1 means none is free.
                    newChannel = NativeMethods.channelManage((byte) -1, OP_CHANNEL_OPEN_AUTOSELECT);

                    if (newChannel == ERR_NO_CHANNEL_AVAILABLE) {
                        ISOException.throwIt((short) 0x6A81);//no channel available
                    }
                    if (cmdChannel == BASIC_CHANNEL) {
                        newChannelCurDf = Care.mf;
                    }
                    // If the starting DF cannot be used on the new channel, the channel is closed
                    // again and 0x6985 is returned.
                    try {
                        if (newChannelCurDf != null) {
                            ChannelMgr.checkFileState(newChannelCurDf, newChannel, null);
                        }
                    } catch (ISOException e) {
                        NativeMethods.channelManage(newChannel, OP_CHANNEL_CLOSE);
                        ISOException.throwIt((short) 0x6985);
                    }
                } else {
                    ISOException.throwIt((short) 0x6A86);
                }
                // From the basic channel the new channel gets the MF when the basic channel's app
                // has File tel info, or the default applet otherwise; from another channel it
                // copies that channel's app, context and current DF.
                try {
                    byte selAppletID = PrivAccess.getSelectedAppID(cmdChannel);
                    if (cmdChannel == BASIC_CHANNEL) {
                        if (AppletMgr.getTelInfo(selAppletID) instanceof File) {
                            ChannelMgr.setChannelApp(newChannel, CHANNEL_OPEN, Care.mf);
                        } else {
                            PrivAccess.selectDefaultApplet(newChannel);
                        }
                    } else {
                        if (selAppletID != -1) {
                            PrivAccess.selectOnly(newChannel, selAppletID);
                        }
                        ChannelMgr.copyChannelContext(cmdChannel, newChannel);
                        ChannelMgr.setChannelFile(newChannel, newChannelCurDf, null);
                    }
                } catch (ISOException isoEx) {
                    NativeMethods.channelManage(newChannel, OP_CHANNEL_CLOSE);
                    ISOException.throwIt(isoEx.getReason());
                } catch (SystemException se) {
                    NativeMethods.channelManage(newChannel, OP_CHANNEL_CLOSE);
                    // SystemException reason 5 is mapped to an ISO status; any other reason is
                    // rethrown unchanged.
                    if (se.getReason() == 5) {
                        if (managedChannel == BASIC_CHANNEL) {
                            ISOException.throwIt((short) 0x6A81);
                        } else {
                            //不会进来
                            ISOException.throwIt((short) 0x6A86);
                        }
                    }
                    SystemException.throwIt(se.getReason());
                }
                // The reply is a single byte holding the new channel number, written at offset 0
                // of the APDU buffer.
                if (managedChannel == BASIC_CHANNEL) {
                    WDAPDUComm.setOutgoingLength((short) 1);
                    theAPDUBuffer[0] = newChannel;
                    WDAPDUComm.sendBytes((short) 0, (short) 1);
                }
                break;
            default:
                ISOException.throwIt((short) 0x6A81);
        }
    }

    /**
     * Handles SELECT by DF name for channels 0 to 3: it finds the target app by partial AID match
     * according to the P2 occurrence bits, checks it can be selected, and moves the channel to it,
     * or to the default channel app when P2 asks for termination.
     */
    static void selectAPDU() throws ISOException {
        if (theAPDUBuffer[(short) 2] != P1_SELECT_DFBYNAME) {
            return;
        }
        // P2 bits 0x80 and 0x10 must both be clear, otherwise 0x6B00.
        if ((theAPDUBuffer[3] & 0x90) != 0) {
            ISOException.throwIt((short) 0x6B00);
        }
        byte curApduClass = theAPDUBuffer[0];
        // The CLA is tested as a signed byte, so any class byte with the top bit set fails here as
        // well, e.g. 0x80 is -128.
        if (curApduClass < BASIC_CHANNEL || curApduClass > 3) {
            ISOException.throwIt((short) 0x6E00);
        }
        if (NativeMethods.getChannelStatus(curApduClass) == CHANNEL_CLOSED) {
            ISOException.throwIt((short) 0x6881);
        }
        byte curApduP2 = theAPDUBuffer[3];
        byte curApduLc = theAPDUBuffer[4];
        // Bits 5 and 6 of P2 must be 00 (activate) or 10 (terminate); the other two combinations
        // fail with 0x6B00.
        byte p2Active = (byte) (curApduP2 & SELECT_P2_ACTIVE_MASK);
        if (p2Active != SELECT_P2_ACTIVE && p2Active != SELECT_P2_TERMINATE) {
            ISOException.throwIt((short) 0x6B00);
        }
        WDAPDUComm.setIncomingAndReceive();
        // Both the channel's current app and its recorded type-3 app are read before any change,
        // for the PREVIOUS and default occurrence cases.
        byte oldAppId = ChannelMgr.contextBuf[(short) (39 + curApduClass)];
        byte oldAdfAppId = chlByteEepBuf[(short) (curApduClass)];
        byte newAppId = -1;

        switch (GPSystem.getCardState()) {
            // In this card state the channel is emptied (basic channel) or closed (others) before
            // 0x6D00 is thrown, so no break is needed after it.
            case (byte) 0xFF: // TERMINATED
                PrivAccess.deselectOnly(curApduClass);
                if (curApduClass == 0) {
                    NativeMethods.setChannelContext(curApduClass, (short) 0, false);
                } else {
                    NativeMethods.channelManage(curApduClass, OP_CHANNEL_CLOSE);
                }
                ISOException.throwIt((short) 0x6D00);
            case 0x7F: // LOCKED
                // In this card state only the basic channel may select, and only app 0, after the
                // native layer has selected app 0 on it; a SELECT with no AID data does nothing.
                if (curApduClass != 0) {
                    PrivAccess.deselectOnly(curApduClass);
                    NativeMethods.channelManage(curApduClass, OP_CHANNEL_CLOSE);
                    ISOException.throwIt((short) 0x6A81);
                }
                if (curApduLc != 0) {
                    PrivAccess.selectApplet(curApduClass, (byte) 0);
                    // Only bits 2 to 4 of P2 set means a first-or-only activate, which restarts
                    // the occurrence search.
                    if ((curApduP2 & ~0x1C) == 0) {
                        SharedObjects.firstSelect = 1;
                        SharedObjects.selectStartIndex = 0;
                    }
                    newAppId = AppletMgr.findPartialEqualApplet(theAPDUBuffer, curApduLc);
                    if (newAppId != 0) {
                        ISOException.throwIt((short) 0x6A81);
                    }
                    NativeMethods.undoIncomingAndReceive();
                    return;
                }
                break;
            default:
                try {
                    // Occurrence bits: 0 first or only, 2 next, 3 previous; value 1 is handled by
                    // the default case, which reuses the channel's current or recorded app.
                    switch (curApduP2 & SELECT_P2_OCCURRENCE_MASK) {
                        case SELECT_FIRSTORONLY:
                        case SELECT_NEXT:
                            if ((curApduP2 & SELECT_P2_OCCURRENCE_MASK) == SELECT_NEXT) {
                                // A NEXT is allowed only after an earlier select started a search;
                                // it then breaks out of the switch at once, skipping the search
                                // reset below.
                                if (SharedObjects.firstSelect != 0) {
                                    if (curApduLc == 0) {
                                        newAppId = 0;
                                        break;
                                    } else {
                                        newAppId = AppletMgr.findPartialEqualApplet(theAPDUBuffer, curApduLc);
                                        SharedObjects.selectStartIndex = (byte) (newAppId + 1);
                                        break;
                                    }
                                } else {
                                    ISOException.throwIt((short) 0x6A82);
                                }
                            }
                            SharedObjects.firstSelect = 1;
                            SharedObjects.selectStartIndex = 0;
                            if ((curApduP2 & SELECT_P2_OCCURRENCE_MASK) == SELECT_NEXT) {
                                if (curApduLc != 0) {
                                    if (Util.arrayCompare(theAPDUBuffer, (short) 4, SharedObjects.rtrBytes, (short) 0, (short) (curApduLc + 1)) == 0) {
                                        newAppId = SharedObjects.firstSelect;
                                    } else {
                                        ISOException.throwIt((short) 0x6A86);
                                    }
                                }
                            }
                            // Keeps P3 and the AID bytes, Lc + 1 bytes from offset 4, in rtrBytes
                            // as the record of this search.
                            Util.arrayCopyNonAtomic(theAPDUBuffer, (short) 4, SharedObjects.rtrBytes, (short) 0, (short) (curApduLc + 1));
                            // With no AID data app 0 is chosen; selectStartIndex is set one past
                            // the found id, so -1 leaves it at 0.
                            if (newAppId == -1) {
                                if (curApduLc == 0) {
                                    newAppId = 0;
                                } else {
                                    newAppId = AppletMgr.findPartialEqualApplet(theAPDUBuffer, curApduLc);
                                }
                            }
                            SharedObjects.selectStartIndex = (byte) (newAppId + 1);
                            break;
                        case SELECT_PREVIOUS:
                            // Searches backwards from the id just below the channel's current app;
                            // with app 0 or no app there is nothing earlier, so 0x6A82.
                            if (oldAppId > BASIC_CHANNEL) {
                                newAppId = findPartEqualAppId((byte) (oldAppId - 1), theAPDUBuffer, (short) 5, curApduLc, (short) -1);
                            } else {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            break;
                        default:
                            if (oldAppId == ERR_NO_CHANNEL_AVAILABLE) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            // A current app of type 3 is reselected; otherwise the type-3 app
                            // recorded for this channel is used, and it must still exist, have an
                            // AID matching the data and be selectable.
                            if (AppletMgr.getAppType(oldAppId) == 3) {
                                newAppId = oldAppId;
                            } else {
                                newAppId = oldAdfAppId;
                            }
                            if (newAppId == ERR_NO_CHANNEL_AVAILABLE) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            AppTableEntry theEntry = AppletMgr.theAppTable[newAppId];
                            if (theEntry == null) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            AID newAID = AppletMgr.getAppIdAID(newAppId);
                            if (newAID == null) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            if (!newAID.partialEquals(theAPDUBuffer, (short) 5, curApduLc)) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            if (!isAppSelectable(newAppId)) {
                                ISOException.throwIt((short) 0x6A82);
                            }
                            break;
                    }
                    // A first-or-only select that matches nothing is left for the applet dispatch
                    // in processApdu, after undoing the receive; other occurrence modes fail with
                    // 0x6A82.
                    if (newAppId == ERR_NO_CHANNEL_AVAILABLE) {
                        if ((curApduP2 & SELECT_P2_OCCURRENCE_MASK) == SELECT_FIRSTORONLY) {
                            NativeMethods.undoIncomingAndReceive();
                            return;
                        } else {
                            ISOException.throwIt((short) 0x6A82);
                        }
                    }
                    if (p2Active != SELECT_P2_TERMINATE) {
                        // 当前应用不可选时，再查找一次匹配的应用
                        while (!isAppSelectable(newAppId) && newAppId != 0) {
                            switch (curApduP2 & SELECT_P2_OCCURRENCE_MASK) {
                                case SELECT_FIRSTORONLY:
                                case SELECT_NEXT:
                                    if (SharedObjects.selectStartIndex <= newAppId) {
                                        SharedObjects.selectStartIndex = (byte) (newAppId + 1);
                                        continue;
                                    }
                                    newAppId = AppletMgr.findPartialEqualApplet(theAPDUBuffer, curApduLc);
                                    SharedObjects.selectStartIndex = (byte) (newAppId + 1);
                                    // isAppSelectable left the refusal reason in byte 260 of the
                                    // APDU buffer: 1 when multi-selection was refused (0x6985), 0
                                    // for any other reason (0x6A82).
                                    if (newAppId == -1) {
                                        SharedObjects.firstSelect = 0;
                                        if (theAPDUBuffer[260] == 0) {
                                            ISOException.throwIt((short) 0x6A82);
                                        } else if (theAPDUBuffer[260] == 1) {
                                            ISOException.throwIt((short) 0x6985);
                                        }
                                    }
                                    break;
                                case SELECT_PREVIOUS:
                                    if (newAppId < 0) {
                                        ISOException.throwIt((short) 0x6A82);
                                    } else {
                                        newAppId = findPartEqualAppId(--newAppId, theAPDUBuffer, (short) 5, curApduLc, (short) -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // && binds tighter than ||, so app 1 is refused only in the run phase,
                        // while -1 and apps that are not selectable are always refused.
                        if (newAppId == -1 || newAppId == 1 && Care.inRunPhase() == true || !isAppSelectable(newAppId)) {
                            ISOException.throwIt((short) 0x6A82);
                        }
                        setSelectChannel(newAppId, curApduClass);
                    } else {
                        // Termination is allowed only for the app already selected on this
                        // channel, which is then replaced by Care.getDefaultChlAppId().
                        if (newAppId != oldAppId) {
                            ISOException.throwIt((short) 0x6A82);
                        }
                        newAppId = Care.getDefaultChlAppId();
                        setSelectChannel(newAppId, curApduClass);
                    }
                    // Data received at the start is undone only when the command carried an AID,
                    // so processApdu can pass it on.
                    if (curApduLc != 0) {
                        NativeMethods.undoIncomingAndReceive();
                    }
                } catch (SystemException se) {
                    if (curApduClass != 0) {
                        NativeMethods.channelManage(curApduClass, OP_CHANNEL_CLOSE);
                    }
                    if (se.getReason() == 5) {
                        ISOException.throwIt((short) 0x6881);
                    }
                    SystemException.throwIt(se.getReason());
                }
        }
    }

    /**
     * Scans the applet table circularly from beginIndex by findWay, checking each index at most
     * once, and returns the first id whose AID partially matches the given bytes, or -1 when a
     * full cycle finds none.
     */
    public static byte findPartEqualAppId(byte beginIndex, byte[] buffer, short offset, byte length, short findWay) {
        short i = (short) (beginIndex & 0xFF);
        short endIndex = (short) (beginIndex & 0xFF);

        do {
            AppTableEntry theEntry = AppletMgr.theAppTable[i];
            if (theEntry != null) {
                AID theAID = AppletMgr.getAppIdAID((byte) i);
                if (theAID != null) {
                    if (theAID.partialEquals(buffer, offset, length)) {
                        return (byte) i;
                    }
                }
            }
            // With findWay -1 the index wraps from 0 to 127, e.g. starting at 2 it checks 2, 1, 0,
            // 127 and so on down to 3, then stops on returning to 2.
            i += findWay;
            if (i == -1) {
                i = 127;
            }
            if (i == findWay) {
                i = 0;
            }
        } while (i != endIndex);
        return -1;
    }

    /**
     * App 0 is selectable unless its state is 0xFF; any other app needs the low three state bits
     * all set, the top bit clear and a passing multi-selection check.
     */
    private static boolean isAppSelectable(byte appID) {
        byte appState = AppletMgr.getAppState(appID);
        if (appID == 0) {
            if (appState != -1) {
                return true;
            }
        } else {
            // The state byte is sign-extended, so the second test fails only when bit 7 is set,
            // e.g. 0x07 passes and 0x87 does not.
            if ((appState & 0x07) == 0x07) {
                if ((appState & 0xFFFFFF80) != 0xFFFFFF80) {
                    if (!PrivAccess.checkMultiSelection(appID)) {
                        // Byte 260 of the APDU buffer tells selectAPDU why selection failed: 1 for
                        // a refused multi-selection, 0 for any other reason.
                        theAPDUBuffer[260] = 1;
                        return false;
                    }
                    return true;
                }
            }
        }
        theAPDUBuffer[260] = 0;
        return false;
    }

    /**
     * Card setup: exception objects are created and registered first, theAPDU must already be set
     * because its buffer is read here, and setCardInitialized runs only after every other init
     * step.
     */
    public static void cardInit() {
        initSystemExceptions();
        Exception ex = new CardException((short) 0);
        NativeMethods.setJCREentry(ex, true);
        ex = new PINException((short) 0);
        NativeMethods.setJCREentry(ex, true);
        ex = new UserException((short) 0);
        NativeMethods.setJCREentry(ex, true);
        theAPDUBuffer = theAPDU.getBuffer();
        NativeMethods.setJCREentry(theAPDUBuffer, true);
        initLoop();
        Care.initCare();
        DownLinkPp.initDownLinkPp();
        DownLinkCb.initDownLinkCb();
        PrivAccess.initialize(theAPDU);
        NativeMethods.setCardInitialized();
    }

    /**
     * Creates one instance of each runtime and card exception type and registers each with
     * setJCREentry; the security exception is also given to SecurityExceptionHelper.initSE.
     */
    private static void initSystemExceptions() {
        arrayIndexOutOfBoundsException = new ArrayIndexOutOfBoundsException();
        NativeMethods.setJCREentry(arrayIndexOutOfBoundsException, true);
        negativeArraySizeException = new NegativeArraySizeException();
        NativeMethods.setJCREentry(negativeArraySizeException, true);
        nullPointerException = new NullPointerException();
        NativeMethods.setJCREentry(nullPointerException, true);
        classCastException = new ClassCastException();
        NativeMethods.setJCREentry(classCastException, true);
        arithmeticException = new ArithmeticException();
        NativeMethods.setJCREentry(arithmeticException, true);
        securityException = new SecurityException();
        NativeMethods.setJCREentry(securityException, true);
        SecurityExceptionHelper.initSE(securityException);
        arrayStoreException = new ArrayStoreException();
        NativeMethods.setJCREentry(arrayStoreException, true);
        Exception ex = new CardRuntimeException((short) 0);
        NativeMethods.setJCREentry(ex, true);
        systemException = new SystemException((short) 0);
        NativeMethods.setJCREentry(systemException, true);
        transactionException = new TransactionException((short) 0);
        NativeMethods.setJCREentry(transactionException, true);
        apduException = new APDUException((short) 0);
        NativeMethods.setJCREentry(apduException, true);
        isoException = new ISOException((short) 0);
        NativeMethods.setJCREentry(isoException, true);
        cryptoException = new CryptoException((short) 0);
        NativeMethods.setJCREentry(cryptoException, true);
        toolkitException = new ToolkitException((short) 0);
        NativeMethods.setJCREentry(toolkitException, true);
        simViewException = new SIMViewException((short) 0);
        NativeMethods.setJCREentry(simViewException, true);
        uiccException = new UICCException((short) 0);
        NativeMethods.setJCREentry(uiccException, true);
        adminException = new AdminException((short) 0);
        NativeMethods.setJCREentry(adminException, true);
    }
}
