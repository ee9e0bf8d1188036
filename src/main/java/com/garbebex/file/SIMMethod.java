/*
 * Handles 2G (GSM SIM) APDU commands against the file tree and CHV (PIN) store. SIMprocessApdu
 * dispatches on the instruction byte held in ChannelMgr. Each handler reads P1/P2/P3 from
 * ChannelMgr and command data from Loop.theAPDUBuffer, then writes response bytes back into that
 * buffer starting at offset 5. Handlers return the number of bytes to send. File handlers rely on
 * the channel's current DF, current EF and record pointer, which they also update. Any
 * ISOException raised on the way is converted to a 2G status word before it is rethrown.
 */
package com.garbebex.file;

import com.garbebex.care.Care;
import com.garbebex.care.Loop;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import sim.access.SIMViewException;

/**
 * 2G（GSM SIM）APDU命令处理：文件选择、读写、查找、增量、CHV管理等。
 */
public class SIMMethod {

    // sw1 sw2
    public static final short SW_NO_CHV = (short) 0x9802;
    /**
     * The ISO7816 ones map onto these 2G status words in the SIMprocessApdu catch block, and
     * handlers here also throw them directly.
     */
    public static final short SW_NO_EF_SELECT = (short) 0x9400;
    public static final short SW_FILE_INCONSISTENT = (short) 0x9408;
    public static final short SW_FILE_ID_NOT_FOUND = (short) 0x9404;
    public static final short SW_ACCESS_NOT_FULFILLED = (short) 0x9804;
    public static final short SW_INVALID_STATS = (short) 0x9810;
    public static final short SW_INCREASE_MAX_VALUE = (short) 0x9850;
    public static final short SW_OUT_OF_RANGE = (short) 0x9402;
    public static final short SW_UNKNOWN_ERR = (short) 0x6f00;

    /**
     * Instruction bytes matched against ChannelMgr.g_apduIns in SIMprocessApdu; INS_SLEEP1 has the
     * same value as INS_SLEEP and is not used in the dispatch.
     */
    public static final byte INS_GET_RESPONSE = (byte) 0xc0;
    public static final byte INS_VERIFY_CHV = (byte) 0x20;
    public static final byte INS_CHANGE_CHV = (byte) 0x24;
    public static final byte INS_DISABLE_CHV = (byte) 0x26;
    public static final byte INS_ENABLE_CHV = (byte) 0x28;
    public static final byte INS_UNBLOCK_CHV = (byte) 0x2c;
    public static final byte INS_AUTHENTICATE = (byte) 0x88;
    public static final byte INS_INVALIDATE_FILE = (byte) 0x04;
    public static final byte INS_REHABILITATE_FILE = (byte) 0x44;
    public static final byte INS_SELECT_FILE = (byte) 0xa4;
    public static final byte INS_STATUS = (byte) 0xf2;
    public static final byte INS_READ_BINARY = (byte) 0xb0;
    public static final byte INS_UPDATE_BINARY = (byte) 0xd6;
    public static final byte INS_READ_RECORD = (byte) 0xb2;
    public static final byte INS_UPDATE_RECORD = (byte) 0xdc;
    public static final byte INS_SEEK = (byte) 0xa2;
    public static final byte INS_INCREASE = (byte) 0x32;
    public static final byte INS_SLEEP = (byte) 0xfa;
    public static final byte INS_SLEEP1 = (byte) 0xfa;

    public static final short OFF_APDU_BUF = (short) (0);

    // 未选择EF（2G）
    final static short SW_NO_EF_SELECTED = (short) 0x9400;

    /**
     * 处理APDU命令。
     * 
     * 
     * @return 如果apdu是读取类操作，返回要发送出去的数据长度，其他返回0
     */
    public static short SIMprocessApdu() {
        // The current DF is read once before dispatch, so every handler that takes currentDf sees
        // the DF as it was when the command arrived, even if the handler changes the channel's
        // current file.
        try {
            File currentDf = ChannelMgr.getCurChDf();
            short sendLen = 0;
            switch (ChannelMgr.g_apduIns) {
            case (INS_INVALIDATE_FILE):
                stdActivateDeactivateFile(currentDf, File.INVALIDATE);
                break;

            case (INS_REHABILITATE_FILE):
                stdActivateDeactivateFile(currentDf, File.NOT_INVALIDATED);
                break;
            case (INS_SELECT_FILE):
                sendLen = stdSelect(currentDf);
                break;
            case (INS_READ_BINARY):
                sendLen = stdReadBinary();
                break;
            case (INS_READ_RECORD):
                sendLen = stdReadRecord(currentDf);
                break;
            case (INS_GET_RESPONSE):
                sendLen = stdGetResponse();
                break;
            case (INS_SEEK):
                sendLen = stdSearchRecord();
                break;
            case (INS_UPDATE_BINARY):
                stdUpdateBinary();
                break;
            case (INS_INCREASE):
                sendLen = stdIncrease();
                break;
            case (INS_UPDATE_RECORD):
                stdUpdateRecord(currentDf);
                break;
            case (INS_VERIFY_CHV):
                stdVerifyCHV();
                break;
            case (INS_DISABLE_CHV):
                // DISABLE CHV moves CHV1 to the invalid status and ENABLE CHV moves it to the
                // valid status; both use the same handler.
                stdChangeCHVStatus(WDPinStore.PIN_STATUS_INVALID);
                break;
            case (INS_ENABLE_CHV):
                stdChangeCHVStatus(WDPinStore.PIN_STATUS_VALID);
                break;
            case (INS_CHANGE_CHV):
                stdChangeCHV();
                break;
            case (INS_UNBLOCK_CHV):
                stdUnblockCHV();
                break;
            case (INS_SLEEP):
                stdSleep();
                break;
            case (INS_STATUS):
                sendLen = stdStatus(currentDf);
                break;
            case (INS_AUTHENTICATE):
                // The authenticate handler works on the raw APDU buffer and returns its own
                // response length.
                sendLen = SimAuth.SIMauthenticate(Loop.theAPDUBuffer);
                break;
            default:
                // An unknown instruction lands in the catch below; its status word has no mapping
                // entry, so it is rethrown unchanged.
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                break;
            }
            return sendLen;
        } catch (ISOException e) {
            // 将ISO7816状态字转换为GSM 2G状态字
            short reason = e.getReason();
            // Only the listed ISO7816 reasons are translated, and three different ones collapse to
            // the same 2G word. Any other reason, including the 2G words thrown directly by
            // handlers, passes through as is. Exceptions that are not ISOException, such as
            // SIMViewException, are not caught here.
            switch (reason) {
            case ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED:
                reason = SW_ACCESS_NOT_FULFILLED;
                break;
            case ISO7816.SW_FILE_INVALID:
                reason = (short) 0x9840;
                break;
            case ISO7816.SW_DATA_INVALID:
            case ISO7816.SW_CONDITIONS_NOT_SATISFIED:
            case ISO7816.SW_FUNC_NOT_SUPPORTED:
                reason = (short) 0x9808;
                break;
            case ISO7816.SW_RECORD_NOT_FOUND:
                reason = SW_OUT_OF_RANGE;
                break;
            default:
                break;
            }

            ISOException.throwIt(reason);
        }

        return 0;
    }

    // p2 p2对应CHV的号码找出来
    private static byte pinGetChvIdbyP2() {
        // P2 is a signed byte, so values from 0x80 upward are negative and rejected. The accepted
        // CHV numbers are 1, 2 and 4 to 14. For example, P2=3 gives SW_WRONG_P1P2, while P2=4 is
        // returned as CHV 4.
        byte pinId = ChannelMgr.g_apduP2;
        if (pinId <= 0 || pinId >= 15 || pinId == 3) {
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        return pinId;
    }

    // Verify pin
    static void stdVerifyCHV() {
        // P1 must be 0. Lc must be exactly 8, the length of one CHV value; the comparison against
        // the store is done in subVerify.
        APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);
        byte pinId = pinGetChvIdbyP2();

        WDPinStore pin = WDPinStore.getPinStore(null, WDPinStore.TYPE_2G_PIN, pinId);
        APDUMethod.checkLc((byte) 8);
        APDUMethod.subVerify(pin, WDPinStore.TYPE_2G_PIN, pinId);
    }

    // change pin
    static void stdChangeCHV() {
        APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);
        byte pinId = pinGetChvIdbyP2();
        // Lc of 16 carries the old and the new CHV value, 8 bytes each.
        APDUMethod.checkLc((byte) 16);
        WDPinStore pin = WDPinStore.getPinStore(null, WDPinStore.TYPE_2G_PIN, pinId);
        APDUMethod.subChangePin(pin, WDPinStore.TYPE_2G_PIN, pinId);
    }

    // disable/enable pin
    static void stdChangeCHVStatus(byte desState) {
        APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);
        // Only CHV1 can be enabled or disabled, so P2 must be 1. The 8 data bytes are the CHV1
        // value checked by subChangePinStatus.
        APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP2, (byte) 1);
        APDUMethod.checkLc((byte) 8);
        WDPinStore pin = WDPinStore.getPinStore(null, WDPinStore.TYPE_2G_PIN, (byte) 1);
        APDUMethod.subChangePinStatus(pin, WDPinStore.TYPE_2G_PIN, (byte) 1, desState);
        Wdss.upDfListPsdo();
    }

    // unblock pin
    static void stdUnblockCHV() {
        byte pinId = ChannelMgr.g_apduP2;

        APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);
        // Only P2=0 and P2=2 are accepted. Case 0 increments pinId to 1 and then falls through
        // into the break of case 2. P2=1 is therefore rejected here, although P2=0 unblocks CHV1.
        switch (pinId) {
        case 0:
            // P2为0时按CHV1处理
            pinId++;
        case 2:
            break;
        default:
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
            break;
        }
        // The 16 data bytes hold the unblock key and the new CHV value.
        APDUMethod.checkLc((byte) 16);

        WDPinStore pin = WDPinStore.getPinStore(null, WDPinStore.TYPE_2G_PIN, pinId);
        APDUMethod.subUnblockPin(pin, WDPinStore.TYPE_2G_PIN, pinId);
        Wdss.upDfListPsdo();

    }

    // invalidate/rehabilitate SIM file
    static void stdActivateDeactivateFile(File currentDF, byte newStatus) {
        byte apduData[] = Loop.theAPDUBuffer;
        APDUMethod.checkP1P2EqualZero();
        File efObject = null;
        // P3 selects the target. With 0, the command acts on the channel's current EF. With 2, the
        // two data bytes are a FID looked up under the current DF. Any other length is rejected.
        switch (ChannelMgr.g_apduP3) {
        case (byte) 0:
            efObject = ChannelMgr.getCurChEf();
            if (efObject == null) {
                ISOException.throwIt(SW_NO_EF_SELECT);
            }
            break;
        case (byte) 2:
            short efFid = Util.makeShort(apduData[ISO7816.OFFSET_CDATA],
                    apduData[ISO7816.OFFSET_CDATA + 1]);

            efObject = File.selectByFid(currentDF, efFid);
            if (efObject == null) {
                ISOException.throwIt(SW_FILE_ID_NOT_FOUND);
            }
            break;
        default:
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            break;
        }
        // Asking for the status the file already has is refused before access rights are checked.
        if (File.getFileStatus2G(efObject) == newStatus) {
            ISOException.throwIt(SW_INVALID_STATS);
        }
        byte am;
        // Rehabilitation and invalidation are guarded by different access conditions, so the
        // access mode checked depends on the direction of the change.
        if (newStatus == File.NOT_INVALIDATED) {
            am = Wdss.WDSS_SIM_AM_REHABILITATE;
        } else {
            am = Wdss.WDSS_SIM_AM_INVALID;
        }
        if (Wdss.checkSimAccessMode(efObject, am) != Wdss.WDSS_OK) {
            ISOException.throwIt(SW_ACCESS_NOT_FULFILLED);
        }
        File.setFileStatus2G(efObject, newStatus);
        // After a successful change the target file becomes the channel's current EF, even if it
        // was addressed by FID and not selected before.
        ChannelMgr.setCurChFile(currentDF, efObject);
        // 0x6F3A: EF_ADN
        if (File.getFid(efObject) == FdnBdn.SIM_EF_ADN) {
            // The instruction byte is passed so the resync can tell an invalidate from a
            // rehabilitate.
            FdnBdn.resynUsimEfEST(apduData[ISO7816.OFFSET_INS]);
        }

    }

    /**
     * Resolves a select path of FIDs, two bytes each, starting at cDataStart, walking from either
     * the MF or the current DF as nodeType says. It returns null when a child is missing or the
     * walk passes through a non-2G node. A path that names its own starting DF is rejected.
     */
    public static File selectImplement(File curDf, byte[] buf,
            short cDataStart, short dataLen, byte nodeType)
            throws ISOException {
        File tmpfile;
        short fileId;
        // The path length must be even and non-zero. For example, dataLen=3 or 0 gives
        // SW_WRONG_DATA.
        if ((dataLen & 1) == 1 || dataLen == 0) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        // Only the first FID is read here, to reject paths that begin with the start node itself.
        // The loop below reads that same FID again as the first child to descend into.
        fileId = Util.getShort(buf, cDataStart);
        tmpfile = null;
        if (nodeType == File.PATH_BEGIN_CURDF) {
            if ((fileId == File.getFid(curDf)) || (fileId == File.CUR_ACTIVE_ADF)) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            tmpfile = curDf;
        } else if (nodeType == File.PATH_BEGIN_MF) {
            if ((fileId == File.MF_FID) || (fileId == File.CUR_ACTIVE_ADF)) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            } else {
                tmpfile = Care.mf;
            }
        } else {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        /*
         * 多级选择处理
         */
        for (; tmpfile != null && dataLen != 0; dataLen -= 2) {
            /*
             * 路径上的节点必须是2G文件
             */
            if (!(File.is2G(tmpfile))) {
                return null;
            }
            tmpfile = File.selectChild(tmpfile, Util.getShort(buf, cDataStart));
            cDataStart += 2;
        }
        return tmpfile;
    }

    // select file
    static short stdSelect(File currentDF) {

        byte apduData[] = Loop.theAPDUBuffer;
        byte p1 = ChannelMgr.g_apduP1;
        short lc = ChannelMgr.g_apduP3;

        // On the RFM channel only the low two bits of P2 must be zero. Other channels go through
        // checkP1P2EqualZero.
        if (ChannelMgr.g_chNo == ChannelMgr.RFM_CHANNEL_NO) {
            APDUMethod.checkP1P2EqualExpValue(
                    (byte) (ChannelMgr.g_apduP2 & 3), (byte) 0);

        } else {
            APDUMethod.checkP1P2EqualZero();
        }
        File selectFile = null;
        short fid;

        // P1=0 selects a single FID under the current DF with Lc=2. P1=8 and P1=9 take a path of
        // even, positive length. Any other P1 leaves selectFile null and ends in
        // SW_FILE_ID_NOT_FOUND.
        switch (p1) {
        case 0:
            if (lc != 2) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            fid = Util.getShort(apduData, (short) 5);
            selectFile = File.selectByFid(currentDF, fid);
            break;
        case 8:
        case 9:
            if (lc <= 0 || (lc & 1) != 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            // A path whose first FID is the MF FID is refused for both path modes before
            // selectImplement runs.
            if (Util.getShort(apduData, (short) 5) == File.MF_FID) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            // P1=8: 从MF开始的路径; P1=9: 从当前DF开始的路径
            if (p1 == 8) {
                selectFile = selectImplement(currentDF, apduData,
                        (short) 5, lc, File.PATH_BEGIN_MF);
            } else {
                selectFile = selectImplement(currentDF, apduData,
                        (short) 5, lc, File.PATH_BEGIN_CURDF);
            }
            break;
        default:
            break;
        }
        if (selectFile == null) {
            ISOException.throwIt(SW_FILE_ID_NOT_FOUND);
        }

        if (!File.is2G(selectFile)) {
            ISOException.throwIt(SW_FILE_INCONSISTENT);
        }
        // The 2G FCI overwrites the APDU buffer from offset 5, and its length is returned as the
        // response length.
        short retLength = File.getFCI_2G(selectFile, Loop.theAPDUBuffer, (short) 5);
        // Selecting a directory makes it the current DF with no current EF. Selecting an EF keeps
        // the current DF and sets the EF.
        if (File.isDir(selectFile)) {
            ChannelMgr.setCurChFile(selectFile, null);

        } else {
            ChannelMgr.setCurChFile(currentDF, selectFile);
        }
        return retLength;
    }

    // status
    static short stdStatus(File currentDF) {

        APDUMethod.checkP1P2EqualZero();
        short lengthExpWanted;
        // P3 is treated as the unsigned expected length. 0 means the full 23 bytes, and 1 to 23
        // truncate the response. For example, P3=0x20 is refused with the length-error status.
        lengthExpWanted = (short) (ChannelMgr.g_apduP3 & 0x00ff);
        if (lengthExpWanted == 0) {
            lengthExpWanted = 23;
        } else if (lengthExpWanted > 23) {
            ISOException.throwIt((short) 0x6717);
        }
        // The FCI length returned by getFCI_2G is ignored; the requested length is sent instead.
        File.getFCI_2G(currentDF, Loop.theAPDUBuffer, (short) 5);
        return lengthExpWanted;
    }

    // get resposne
    static short stdGetResponse() {
        // GET RESPONSE is allowed only after the first command has arrived and in the run phase.
        // It always answers with the MF status, using the same P1/P2/P3 rules as STATUS.
        if (!(Care.isFirstCmdCome()) || !(Care.inRunPhase())) {
            ISOException.throwIt(SW_UNKNOWN_ERR);
        }
        return stdStatus(Care.mf);
    }

    /**
     * Common precondition check for EF access. The order is: an EF is selected, its type matches,
     * its validity status allows the operation, and the SIM access condition is met. The first
     * failing check decides the status word.
     */
    private static void contextCheck(File currentEf, short fileType,
            byte am, boolean needRW) {

        if (currentEf == null) {
            ISOException.throwIt(SW_NO_EF_SELECT);
        }
        if (!File.checkFileType(currentEf, fileType)) {
            ISOException.throwIt(SW_FILE_INCONSISTENT);
        }
        // Read and update use ableReadWrite2G. Seek and increase only require that the file is not
        // invalidated.
        if (needRW) {
            if (!File.ableReadWrite2G(currentEf)) {
                ISOException.throwIt(SW_INVALID_STATS);

            }
        } else {
            if (File.getFileStatus2G(currentEf) == File.INVALIDATE) {
                ISOException.throwIt(SW_INVALID_STATS);
            }
        }
        if (Wdss.checkSimAccessMode(currentEf, am) != Wdss.WDSS_OK) {
            ISOException.throwIt(SW_ACCESS_NOT_FULFILLED);
        }
    }

    private static File getAccessFileByP1() {
        // (byte)(~0x7f) is 0x80, so any P1 with the top bit set (for example 0x81) is rejected.
        // The rest of P1 is left to the read/update implementation.
        if ((ChannelMgr.g_apduP1 & (byte) (~0x7f)) != 0) {
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        return ChannelMgr.getCurChEf();
    }

    // read binary
    static short stdReadBinary() {
        File readEf = getAccessFileByP1();
        contextCheck(readEf, File.FILE_TYPE_EF_BIN, Wdss.WDSS_SIM_AM_READ, true);
        return (short) APDUMethod.readBinaryImplement(readEf);
    }

    // update binary
    static void stdUpdateBinary() {
        File writeEf = getAccessFileByP1();

        contextCheck(writeEf, File.FILE_TYPE_EF_BIN, Wdss.WDSS_SIM_AM_UPDATE, true);
        APDUMethod.updateBinaryImplement(writeEf);
    }

    // read record
    static short stdReadRecord(File currentDF) {
        File readEf = ChannelMgr.getCurChEf();
        contextCheck(readEf, File.FILE_TYPE_EF_REC, Wdss.WDSS_SIM_AM_READ, true);
        // P2: 2 下一条, 3 上一条, 4 绝对/当前模式
        switch (ChannelMgr.g_apduP2) {
        case 2:
        case 3:
        case 4:
            break;
        default:
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        return APDUMethod.readRecordImplement(currentDF, readEf,
                ChannelMgr.g_apduP1, ChannelMgr.g_apduP2, ChannelMgr.g_apduP3, true);
    }

    // update record
    static void stdUpdateRecord(File currentDF) {
        File writeEf = ChannelMgr.getCurChEf();

        contextCheck(writeEf, File.FILE_TYPE_EF_REC, Wdss.WDSS_SIM_AM_UPDATE, true);
        APDUMethod.updateRecordImplement(writeEf,
                ChannelMgr.g_apduP1, ChannelMgr.g_apduP2, ChannelMgr.g_apduP3);
        // When P2 has any bit set outside its low three bits, the EF is registered again as the
        // channel's current file after the update.
        if ((ChannelMgr.g_apduP2 & ~7) != 0) {
            ChannelMgr.setCurChFile(currentDF, writeEf);
        }

    }

    /**
     * @return searchedRecNo //如果没寻找到就抛出异常
     */
    static short seekRecordImplement(File currentEf, short currentRec,
            short recOff, byte mode, byte[] patt, short pattOffset,
            short pattLength, boolean isApdu) {
        // searchNo is the 1-based record where the search starts, and deltaRec is the step: +1
        // forwards, -1 backwards.
        short deltaRec, totalRec, recLen, searchNo;

        searchNo = 1;
        deltaRec = 1;
        totalRec = currentEf.getEfRecNum();
        recLen = currentEf.getEfRecLen();
        // For example, with 5 records, mode 1 starts at record 5. Mode 2 starts at currentRec+1,
        // or at 1 when there is no current record. Mode 3 starts at currentRec-1, or at the last
        // record.
        switch (mode) {
        case 0:
            /*
             * 按照递增模式
             */
            searchNo = 1;
            deltaRec = 1;
            break;
        case 1:
            /*
             * 按照递减模式
             */
            searchNo = totalRec;
            deltaRec = (short) (-1);
            break;
        case 2:
            /*
             * 按照当前纪录号递增模式
             */
            if (currentRec == 0) {
                searchNo = 1;
            } else {
                searchNo = (short) (currentRec + 1);
            }
            deltaRec = 1;
            break;
        case 3:
            /*
             * 按照当前纪录号递减模式
             */
            if (currentRec == 0) {
                searchNo = totalRec;
            } else {
                searchNo = (short) (currentRec - 1);

            }
            deltaRec = (short) (-1);
            break;
        default:
            // isApdu chooses between ISO status words for APDU callers and SIMViewException codes
            // for the other callers; the same choice is made for every error below.
            if (isApdu) {
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
            } else {
                SIMViewException.throwIt(SIMViewException.INVALID_MODE);
            }
            break;
        }

        // A start outside 1..totalRec means nothing is left to search. For example, mode 3 with
        // currentRec=1 gives 0, and mode 2 with currentRec=totalRec gives totalRec+1; both report
        // not found.
        if (searchNo <= 0 || searchNo > totalRec) {
            if (isApdu) {
                ISOException.throwIt(SW_FILE_ID_NOT_FOUND);
            } else {
                SIMViewException.throwIt(SIMViewException.PATTERN_NOT_FOUND);
            }

        }
        if (pattLength > recLen) {
            if (isApdu) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            } else {
                SIMViewException.throwIt(SIMViewException.OUT_OF_RECORD_BOUNDARIES);
            }

        }
        // searchRec takes a 0-based start index. A non-zero result means a match, and the 1-based
        // record number is written to Care.workBuf[0] and read back as an unsigned byte.
        searchNo--;
        if (File.searchRec(currentEf, deltaRec, searchNo, recOff, patt,
                pattOffset, pattLength, Care.workBuf, (short) 0, (short) 1) != 0) {
            searchNo = (short) (Care.workBuf[0] & 0xff);
        }
        // 如果没找到就抛出异常
        else {
            if (isApdu) {
                ISOException.throwIt(SW_FILE_ID_NOT_FOUND);
            } else {
                SIMViewException.throwIt(SIMViewException.PATTERN_NOT_FOUND);
            }
        }
        return searchNo;
    }

    // seek record
    static short stdSearchRecord() {
        byte p2 = ChannelMgr.g_apduP2;
        short lc = ChannelMgr.g_apduP3;
        File searchEf = null;
        // P1 must be 0, and P2 may only use bits 0x13. The low two bits are the seek mode (0 to
        // 3), and 0x10 asks for the found record number to be returned.
        if (ChannelMgr.g_apduP1 != 0 || (p2 & (byte) (~0x13)) != 0) {
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        // The pattern is 1 to 16 bytes; seekRecordImplement also rejects a pattern longer than the
        // record.
        if (lc < 1 || lc > 16) {
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        }

        searchEf = ChannelMgr.getCurChEf();
        // Seek requires a record-type EF and only a non-invalidated status, not full read/write
        // status.
        contextCheck(searchEf, File.FILE_TYPE_EF_FIX, Wdss.WDSS_SIM_AM_SEEK, false);

        short searchNo = seekRecordImplement(searchEf, ChannelMgr.getCurChRecPointer(),
                (short) 0x0400, (byte) (p2 & (byte) 0x0f),
                Loop.theAPDUBuffer, ISO7816.OFFSET_CDATA, lc, true);
        // The found record becomes the channel's record pointer, so the next relative seek or read
        // continues from it.
        ChannelMgr.setCurChRecPointer(searchNo);
        Loop.theAPDUBuffer[ISO7816.OFFSET_CDATA] = (byte) searchNo;
        // For example, P2=0x12 seeks in mode 2 and returns 1, sending the record number stored at
        // the data offset. P2=0x02 returns 0 and sends nothing.
        if ((p2 & 0x00f0) == 0x0010) {
            return 1;
        } else {
            return 0;
        }
    }

    // increase
    static short stdIncrease() {
        APDUMethod.checkP1P2EqualZero();

        File increaseEf = ChannelMgr.getCurChEf();

        contextCheck(increaseEf, File.FILE_TYPE_EF_CYC, Wdss.WDSS_SIM_AM_INCREASE, false);
        byte fci[] = File.getFciBuf(increaseEf);
        // Bit 0x80 of FCI byte 4 must be set for INCREASE to be allowed on this EF; otherwise
        // access is refused.
        if ((fci[4] & 0x80) != 0x80) {
            ISOException.throwIt(SW_ACCESS_NOT_FULFILLED);

        }
        // The increment value is exactly 3 bytes.
        if (ChannelMgr.g_apduP3 != 3) {
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

        }
        // The result is written back over the command data in the APDU buffer. A return value of
        // -1 means the increase would pass the maximum value.
        short retLength = APDUMethod.increaseImplement(increaseEf,
                Loop.theAPDUBuffer, ISO7816.OFFSET_CDATA, ChannelMgr.g_apduP3,
                Loop.theAPDUBuffer, ISO7816.OFFSET_CDATA, true);
        if (retLength == -1) {
            ISOException.throwIt(SW_INCREASE_MAX_VALUE);
        }
        // The record pointer is reset to record 1 after a successful increase.
        ChannelMgr.setCurChRecPointer((short) 1);
        return retLength;
    }

    static void stdSleep() {
        // SLEEP only validates that P1 and P2 are zero and that Lc is 0; it changes no state.
        APDUMethod.checkP1P2EqualZero();
        APDUMethod.checkLc((byte) 0);
    }

}
