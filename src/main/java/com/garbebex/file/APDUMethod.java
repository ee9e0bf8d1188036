package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.care.Care;
import com.garbebex.care.CareDispatcher;
import com.garbebex.care.CareUtil;
import com.garbebex.care.Loop;
import com.garbebex.care.SystemsProactiveCommand;

import javacard.framework.AID;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * Static helpers behind the file and PIN commands. They read the current command header from
 * ChannelMgr (g_apduP1/P2/P3), find command data at offset 5 of Loop.theAPDUBuffer, and report
 * failures by throwing ISOException with a status word.
 */
public final class APDUMethod {

    static final byte UICC_MODE = 0;
    static final byte SIM_MODE  = 1;

    public  static final byte INS_READ_RECORD = (byte) 0xB2;

    private APDUMethod() {
    }

    // create MF file
    public static boolean createMF() {
        // Returns false only when a new MF is created now. It returns true if an MF already exists
        // or File.create returns null.
        if (Care.mf == null) {
            // check p1=0 & p2=0
            checkP1P2EqualZero();

            // P1 and P2 must be 0 and P3 non-zero before the data is received. File.create reads
            // that data from offset 5.
            if (ChannelMgr.g_apduP3 == 0) {
                ISOException.throwIt((short) 0x6700);
            }
            WDAPDUComm.setIncomingAndReceive();

            Care.mf = File.create(null, Loop.theAPDUBuffer, (byte) 5);

            if (Care.mf != null) {
                ChannelMgr.setBaseChannel2G3G();
                // store the MF file as tel info of applet 2
                AppletMgr.setTelInfo((byte) 2, Care.mf);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns -2 for an unknown applet or one whose type is not 3. It returns -1 if an ADF is
     * already attached, and 0 if one can be created.
     */
    static byte judgeCreateADF(byte[] buffer, short offset, byte len) {

        byte appId = AppletMgr.findApplet(buffer, offset, len);

        if (appId == -1) {
            return -2;
        }

        if (AppletMgr.getAppType(appId) != 3) {
            return -2;
        }

        Object telInfo = AppletMgr.getTelInfo(appId);

        if (telInfo != null) {
            return -1;
        }

        return 0;
    }

    static void clearAppletADF(byte[] buffer, short offset, byte len) {
        byte appId = AppletMgr.findApplet(buffer, offset, len);

        if (appId != -1) {
            AppletMgr.setTelInfo(appId, null);
        }
    }

    static void setAppletADF(byte[] buffer, short offset, byte len, File fileADF) {
        byte appId = AppletMgr.findApplet(buffer, offset, len);

        if (appId != -1) {
            AppletMgr.setTelInfo(appId, fileADF);
        }
    }

    // Open ADF by file ID
    public static File openAdfByFid(short fid) {
        // Scans applet IDs 0..127. Only type-3 applets can hold an ADF, and the first one with a
        // matching FID wins.
        for (short appId = 0; appId < AppletMgr.MAX_APPLETS; appId++) {
            if (AppletMgr.getAppType((byte) appId) == 3) {
                File fileObject = (File) AppletMgr.getTelInfo((byte) appId);
                if (fileObject != null && File.getFid(fileObject) == fid) {
                    return fileObject;
                }
            }
        }
        return null;
    }

    // open ADF by AID
    public static File openAdfByAID(byte[] buffer, short offset, byte len) {

        byte appId = AppletMgr.findApplet(buffer, offset, len);

        if (appId == -1) {
            return null;
        }
        if (AppletMgr.getAppType(appId) != 3) {
            return null;
        }
        return (File) AppletMgr.getTelInfo(appId);
    }

    static File openAdfByAID(AID theAID) {

        byte appId = AppletMgr.findApplet(theAID);

        if (appId == -1) {
            return null;
        }
        if (AppletMgr.getAppType(appId) != 3) {
            return null;
        }
        return (File) AppletMgr.getTelInfo(appId);
    }

    /**
     * check lc
     */
    static void checkLc(byte expLen) {

        if (ChannelMgr.g_apduP3 != expLen) {
            ISOException.throwIt((short) 0x6700);
        }
    }

    /**
     * check P1\P2 equal 0
     */
    public static void checkP1P2EqualZero() {

        if ((ChannelMgr.g_apduP1 != 0) || (ChannelMgr.g_apduP2 != 0)) {
            ISOException.throwIt((short) 0x6B00);
        }
    }

    /**
     * Checks whether the P1\P2 are equal with the given value
     */
    static void checkP1P2EqualExpValue(byte data, byte expValue) {

        if (data != expValue) {
            ISOException.throwIt((short) 0x6B00);
        }
    }

    /**
     * Compares the pin value.
     */
    private static short comparePinValue(WDPinStore pinObject, byte pinType, byte pinId) {

        // On a mismatch the try counter is decremented and stored, and the key is marked
        // unverified. Callers run checkPinUsable or a zero-counter check first.
        short pinBodyIndex = pinObject.getPinBodyIndex(pinType, pinId);

        // if not the same
        if (!pinObject.comparePinValue(Loop.theAPDUBuffer, (short) 5, pinBodyIndex)) {

            byte pinRec = pinObject.getPinRec(pinBodyIndex);

            // decrease the number 
            pinRec--;

            pinObject.setPinRec(pinBodyIndex, pinRec);

            ChannelMgr.setKeyStatus(pinType, pinId, false);

            // in gsm context 
            if (ChannelMgr.isInGsmContext()) {
                if (pinRec == 0) {
                    // SW VERIFY_BLOCKED_PIN  
                    return (short) 0x9840;
                }

                // SW VERIFY_INVALID_PIN 
                return (short) 0x9804;
            }

            // Outside GSM context the remaining tries go in the low nibble. For example, 2 tries
            // left gives 63C2.
            return (short) (0x63C0 + pinRec);
        }

        // set tries number of this pin
        if ((pinType != WDPinStore.TYPE_3G_PIN) && (pinType != WDPinStore.TYPE_2G_PIN)) {
            pinObject.setPinRec(pinBodyIndex, WDPinStore.MAX_PUK_REC);
        } else {
            pinObject.setPinRec(pinBodyIndex, WDPinStore.MAX_PIN_REC);
        }

        // mark the pin as verified
        ChannelMgr.setKeyStatus(pinType, pinId, true);

        return (short) 0x9000;
    }

    /**
     * sub implement for VERIFY
     */
    static void subVerify(WDPinStore pinObject, byte pinType, byte pinId) {

        short pinBodyIndex = pinObject.getPinBodyIndex(pinType, pinId);

        // check pin is useable
        pinObject.checkPinUsable(pinBodyIndex);
        // compare the pin value
        short sw = comparePinValue(pinObject, pinType, pinId);

        if (sw != (short) 0x9000) {
            ISOException.throwIt(sw);
        }
    }

    /**
     * Change pin implementation 
     **/
    static void subChangePin(WDPinStore pinObject, byte pinType, byte pinId) {

        short pinBodyIndex = pinObject.getPinBodyIndex(pinType, pinId);
        // check pin is useable
        pinObject.checkPinUsable(pinBodyIndex);

        boolean beginTrans = CareUtil.tryBeginTransaction();

        // compare the pin value with the secret in EF
        short sw = comparePinValue(pinObject, pinType, pinId);

        // if not success
        if (sw != (short) 0x9000) {
            // The commit happens before the throw, so the decremented try counter from
            // comparePinValue is kept. Aborting here would restore the old counter.
            CareUtil.tryCommitTransaction(beginTrans);
            ChannelMgr.syncSeID();
            ISOException.throwIt(sw);
        } else {
            // The data holds the old PIN in 8 bytes at offset 5, followed by the new PIN at offset
            // 13.
            pinObject.setPinValue(Loop.theAPDUBuffer, (short) (5 + 8), pinBodyIndex);
            CareUtil.tryCommitTransaction(beginTrans);
        }

    }

    /**
     * Change pin status implementation 
     **/
    static void subChangePinStatus(WDPinStore pinObject, byte pinType, byte pinId, byte pinStatus) {

        short pinBodyIndex = pinObject.getPinBodyIndex(pinType, pinId);

        // when the number of tries is zero, then return exception
        if (pinObject.getPinRec(pinBodyIndex) == 0) {
            ISOException.throwIt((short) 0x6983);
        }

        // check DF value is equal with that expected for the valid Flag
        if (pinObject.getPinValidFlag(pinBodyIndex) == pinStatus) {
            ISOException.throwIt((short) 0x6984);
        }

        boolean beginTrans = CareUtil.tryBeginTransaction();

        // compare the pin value with the secret in EF
        short sw = comparePinValue(pinObject, pinType, pinId);

        // if pin value matches
        if (sw == (short) 0x9000) {
            // The status is written only after the PIN value matches. The earlier checks reject a
            // PIN with no tries left and a status that is already set.
            pinObject.setPinValidFlag(pinBodyIndex, pinStatus);
            CareUtil.tryCommitTransaction(beginTrans);
        } else {
            CareUtil.tryCommitTransaction(beginTrans);
            ChannelMgr.syncSeID();
            ISOException.throwIt(sw);
        }

    }

    /**
     * Unblock PIN sub implementation 
     **/
    static void subUnblockPin(WDPinStore pinObject, byte pinType, byte pinId) {

        short pinBodyIndex = pinObject.getPinBodyIndex(pinType, pinId);

        // The PUK type is always the PIN type plus one. The PUK body is looked up with that type
        // and the ID from getPukID.
        byte pukType = (byte) (pinType + 1);
        byte pukId = pinObject.getPukID(pinType, pinId);

        // in some situation can't get pukID, return exception
        if (pukId == (byte) (-1)) {
            ISOException.throwIt((short) 0x6983);
        }

        {
            short pukBodyIndex = pinObject.getPinBodyIndex(pukType, pukId);

            // check PUK is usable
            pinObject.checkPinUsable(pukBodyIndex);

            // P3 must be the len of puk and new pin
            short pukLength = ChannelMgr.g_apduP3;

            // puk and new pin take 16 octets
            if (pukType == WDPinStore.TYPE_3G_PUK) {
                // For this PUK type, an empty command reports the remaining PUK tries as 63Cx
                // without checking anything. Otherwise P3 must be 16: an 8-byte PUK followed by an
                // 8-byte new PIN.
                if (pukLength == 0) {
                    ISOException.throwIt((short) (0x63C0 + pinObject.getPinRec(pukBodyIndex)));
                } else if (pukLength != 16) {
                    ISOException.throwIt((short) 0x6700);
                }
            } else if (pukLength != 16) {
                ISOException.throwIt((short) 0x6700);
            }
        }

        boolean beginTrans = CareUtil.tryBeginTransaction();
        // compare the pin value with the secret in DF
        short sw = comparePinValue(pinObject, pukType, pukId);

        // if pin value matches
        if (sw == (short) 0x9000) {
            // The new PIN replaces the old one, gets 3 tries, is marked verified and is enabled.
            // All of this happens inside the same transaction as the PUK check.
            pinObject.setPinValue(Loop.theAPDUBuffer, (short) (5 + 8), pinBodyIndex);
            pinObject.setPinRec(pinBodyIndex, WDPinStore.MAX_PIN_REC);
            // mark the pin as verified
            ChannelMgr.setKeyStatus(pinType, pinId, true);
            // valid this pin
            pinObject.setPinValidFlag(pinBodyIndex, WDPinStore.PIN_STATUS_VALID);
            CareUtil.tryCommitTransaction(beginTrans);
        } else {
            CareUtil.tryCommitTransaction(beginTrans);
            ChannelMgr.syncSeID();
            ISOException.throwIt(sw);
        }
    }

    private static void checkCurNumValid(short curRecNum, short totalRec) {

        // Allows 0 for "no current record", up to totalRec.
        if ((curRecNum < 0) || (curRecNum > totalRec)) {
            ISOException.throwIt((short) 0x6A83);
        }
    }

    private static short getNextRecNum(short curRecNum, short totalRec, boolean isCycRecStr) {
        // With no current record, next starts at record 1. Past the last record it wraps only in
        // cyclic files.
        if (curRecNum == 0) {
            return 1;
        }

        if (curRecNum == totalRec) {
            if (isCycRecStr) {
                return 1;
            } else {
                ISOException.throwIt((short) 0x6A83);
            }
        }
        return (short) (curRecNum + 1);
    }

    private static short getPreviousRecNum(short curRecNum, short totalRec, boolean isCycRecStr) {

        // With no current record, previous starts at the last record.
        if (curRecNum == 0) {
            return totalRec;
        }

        if (curRecNum == 1) {
            if (isCycRecStr) {
                return totalRec;
            } else {
                ISOException.throwIt((short) 0x6A83);
            }
        }
        return (short) (curRecNum - 1);
    }

    private static void throwWrongP1P2() {
        // The status word depends on context: 6B00 in GSM context, 6A86 otherwise.
        if (ChannelMgr.isInGsmContext()) {
            ISOException.throwIt((short) 0x6B00);
        } else {
            ISOException.throwIt((short) 0x6A86);
        }
    }

    /**
     * Resolves the record number for mode 2 (next), 3 (previous) or 4 (absolute). The current
     * pointer may be 0, meaning no current record, up to totalRec. Cyclic files reject next and
     * absolute updates.
     */
    public static short getRecNum(File currentEf, short curRecNum, short accRecNum, byte mode,
            boolean is2G, boolean isApdu, boolean isUpdate) {
        short totalRec = currentEf.getEfRecNum();
        boolean isCycRecStr = File.isCycRecStr(currentEf);

        switch (mode) {
            case 2:
                // next record
                checkCurNumValid(curRecNum, totalRec);
                if (isCycRecStr && isUpdate) {
                    if (ChannelMgr.isInGsmContext()) {
                        ISOException.throwIt((short) 0x6B00);
                    } else {
                        ISOException.throwIt((short) 0x6981);
                    }
                }
                // next of current
                accRecNum = getNextRecNum(curRecNum, totalRec, isCycRecStr);
                break;

            case 3:
                // previous record
                checkCurNumValid(curRecNum, totalRec);
                if (isCycRecStr && isUpdate) {
                    if (isApdu) {
                        // for a cyclic record the write pointer doesn't move,
                        // return the lastUpdateP of cycle record
                        accRecNum = currentEf.getEfLastUpdatePointer();
                        if (accRecNum == 0) {
                            accRecNum = totalRec;
                        }
                    } else {
                        // if it is stream mode, the provious of write pointer is the last record number in cycle
                        accRecNum = totalRec;
                    }
                } else {
                    accRecNum = getPreviousRecNum(curRecNum, totalRec, isCycRecStr);
                }
                break;

            case 4:
                // absolute record
                if (isCycRecStr && isUpdate) {
                    if (ChannelMgr.isInGsmContext()) {
                        ISOException.throwIt((short) 0x6B00);
                    } else {
                        ISOException.throwIt((short) 0x6981);
                    }
                }
                // Absolute record 0 means the current record. With no current record this gives
                // 6A83, except for a 2G read of a cyclic file, which gets record 1.
                if (accRecNum == 0) {
                    if (curRecNum == 0) {
                        if (isCycRecStr && is2G && !isUpdate) {
                            //  using 2G command to read the cycle file, defaults to the first record
                            accRecNum = 1;
                        } else {
                            ISOException.throwIt((short) 0x6A83);
                        }
                    } else {
                        accRecNum = curRecNum;
                    }
                }
                checkCurNumValid(accRecNum, totalRec);
                break;

            default:
                throwWrongP1P2();
                break;
        }

        return accRecNum;
    }

    static int getOffsetByP1P2(byte p1, byte p2) {
        int off = 0;
        if ((byte) (p1 & 0x80) == (byte) 0x80) {
            // SFI is in the higher bits of P1, not supported in GSM context
            if (ChannelMgr.isInGsmContext()) {
                ISOException.throwIt((short) 0x6B00);
            } else {
                off = p2 & 0xff;
            }
        } else {
            // Without the SFI bit, P1 and P2 form a 15-bit offset. For example, P1=0x01 and
            // P2=0x10 give 0x0110 = 272. With the SFI bit set, only P2 counts, so the offset is
            // 0..255.
            off = ((int) p1 << 8) | (p2 & 0xff);
        }
        return off;
    }

    static int readBinaryImplement(File readEf) {
        short p3, off, len;
        byte p1, p2;

        p1 = ChannelMgr.g_apduP1;
        p2 = ChannelMgr.g_apduP2;
        p3  = ChannelMgr.g_apduP3;

        off = (short) (getOffsetByP1P2(p1, p2) & 0xffff);
        len = p3;

        short efSize = readEf.getEfFileSize();

        // On channel 4 an empty Le reads the rest of the file. Elsewhere it means 256 bytes.
        if (p3 == 0) {
            if (ChannelMgr.g_chNo == ChannelMgr.RFM_CHANNEL_NO) {
                len = (short) (efSize - off);
            } else {
                // Le=0 means 256 octets read.
                len = 256;
            }
        }

        if (off >= efSize) {
            throwWrongP1P2();
        }

        // A request past the end reports the bytes that remain. With efSize 300 and off 100, an Le
        // of 256 throws 0x6CC8, or 0x67C8 in GSM context.
        if ((short) (off + len) > efSize) {
            len = (short) (efSize - off);
            if (ChannelMgr.isInGsmContext()) {
                ISOException.throwIt((short) (0x6700 + len));
            } else {
                ISOException.throwIt((short) (0x6C00 + len));
            }
        }

        // read data from transparent EF
        // when len>256, make sure buffer-data shouldn't >256
        if (len > 256) {
            File.readBin(readEf, off, (short) 256, Loop.theAPDUBuffer, (short) 5);
        } else {
            File.readBin(readEf, off, len, Loop.theAPDUBuffer, (short) 5);
        }

        return len;
    }

    static void updateBinaryImplement(File writeEf) {
        short p3, off, len;
        byte p1, p2;

        p1  = ChannelMgr.g_apduP1;
        p2  = ChannelMgr.g_apduP2;
        p3  = ChannelMgr.g_apduP3;

        // Lc must not be zero
        if (p3 == 0) {
            ISOException.throwIt((short) 0x6700);
        }

        off = (short) (getOffsetByP1P2(p1, p2) & 0xffff);

        len = p3;

        short efSize = writeEf.getEfFileSize();

        if (off >= efSize) {
            if (ChannelMgr.isInGsmContext()) {
                ISOException.throwIt((short) 0x6B00);
            } else {
                ISOException.throwIt((short) 0x6A86);
            }
        }

        // A write must fit entirely inside the file. Lc is not clipped to fit.
        if ((off + len) > efSize) {
            ISOException.throwIt((short) 0x6700);
        }

        File.writeBin(writeEf, off, len, Loop.theAPDUBuffer, (short) 5);

        // for proactive command
        CareDispatcher.setUpdateParam(off, p3);

        SystemsProactiveCommand.checkFileForSysProCmd(writeEf);
    }

    /*
     * Checks p1, p2. Returns false for absolute record mode, where the record pointer is kept.
     */
    static boolean checkRecordImplementP1P2(byte p1, byte p2) {
        // Modes 2 (next) and 3 (previous) require P1=0, except in GSM context where P1 is ignored.
        // Mode 4 (absolute) leaves the record pointer unchanged. Any other mode gives 6B00.
        switch (p2) {
            case 2:
            case 3:
                if (p1 != 0) {
                    if (!ChannelMgr.isInGsmContext()) {
                        ISOException.throwIt((short) 0x6A86);
                    }
                }
                break;

            case 4:
                return false;

            default:
                ISOException.throwIt((short) 0x6B00);
                break;
        }
        return true;
    }

    static short readRecordImplement(File currentDF, File readEf, byte p1, byte p2, short p3, boolean is2G) {
        short recLen = p3;
        short fileRecLen = readEf.getEfRecLen();

        if (recLen == 0) {
            // An empty Le on channels other than 4 is answered with the record length in the
            // status word. Only channel 4 falls back to reading a whole record.
            if (ChannelMgr.g_chNo != ChannelMgr.RFM_CHANNEL_NO) {
                if (ChannelMgr.isInGsmContext()) {
                    ISOException.throwIt((short) (0x6700 + fileRecLen));
                } else {
                    ISOException.throwIt((short) (0x6C00 + fileRecLen));
                }
            }
            recLen = fileRecLen;
        }

        // read records, length must equal EF record length
        if (recLen != fileRecLen) {
            // 6700h if length is wrong.
            ISOException.throwIt((short) 0x6700);
        }

        // check the reference control parameter do not contain other information
        boolean changeRecPointer = checkRecordImplementP1P2(p1, (byte) (p2 & 0x07));

        short recNo = getRecNum(readEf, ChannelMgr.getCurChRecPointer(), (short) (p1 & 0xFF), (byte) (p2 & 0x07), is2G, true, false);

        // Cyclic files map logical record numbers onto physical slots, starting from the last
        // update pointer. With 5 records and a pointer of 3, record 1 reads slot 3 and record 3
        // reads slot (3+2)%5 = 0.
        short readNo =  (short) (recNo - 1);
        if (File.isCycRecStr(readEf)) {
            readNo = (short) ((readEf.getEfLastUpdatePointer() + readNo) % readEf.getEfRecNum());
        }

        File.readRec(readEf, readNo, (short) 0, recLen, Loop.theAPDUBuffer, (short) 5);

        // when p2 doesn't point out how to select EF, (p2&0xf8) is equal to 0
        if ((p2 & 0xf8) != 0) {
            ChannelMgr.setCurChFile(currentDF, readEf);
        }

        if (changeRecPointer) {
            ChannelMgr.setCurChRecPointer(recNo);
        }

        return recLen;
    }

    static void updateRecordImplement(File currentEf, byte p1, byte p2, short p3) {
        // check the reference control parameter do not contain other information, same as readRecordImplement()
        boolean changeRecPointer = checkRecordImplementP1P2(p1, p2);

        if (p3 != currentEf.getEfRecLen()) {
            // 67xxh if length is wrong.
            ISOException.throwIt((short) (0x6700 + currentEf.getEfRecLen()));
        }

        short recNo = getRecNum(currentEf, ChannelMgr.getCurChRecPointer(), (short) (p1 & 0xFF), p2, false, true, true);

        boolean beginTransFlag = CareUtil.tryBeginTransaction();
        short writeNo =  (short) (recNo - 1);

        File.writeRec(currentEf, writeNo, (short) 0, p3, Loop.theAPDUBuffer, (short) 5);

        if (changeRecPointer) {
            // The cyclic file stores the slot just written as its last update pointer. That slot
            // then reads as record 1, so the channel pointer is reset to 1.
            if (File.isCycRecStr(currentEf)) {
                currentEf.setEfLastUpdatePointer(writeNo);
                ChannelMgr.setCurChRecPointer((short) 1);
            } else {
                ChannelMgr.setCurChRecPointer(recNo);
            }

        }

        // PHONEBook
        PHONEBook.synchronisation(currentEf, recNo);
        CareUtil.tryCommitTransaction(beginTransFlag);
        CareDispatcher.setUpdateParam(recNo, p3);
    }

    static short increaseImplement(File currentEf, byte[] incr, short incrOffset, short incrLength,
                                   byte[] resp, short respOffset, boolean isApdu) {
        short recNum = currentEf.getEfRecNum();
        short recNo = currentEf.getEfLastUpdatePointer();
        short recLen = currentEf.getEfRecLen();

        // Data error when increase length is 0x80 or more, or not positive
        if (incrLength >= 128 || incrLength <= 0) {
            ISOException.throwIt((short) 0x6700);
        }

        // leading zero bytes of the increase value are not counted in the real length
        short i;
        short realAddLen = incrLength;
        for (i = 0 ; i < incrLength; i++) {
            if (incr[(short) (incrOffset + i)] == (byte) 0x00) {
                realAddLen--;
            } else {
                break;
            }
        }

        // If record length is less than increase length value, return error
        if (recLen < realAddLen || recLen <= 0) {
            ISOException.throwIt((short) 0x6700);
        }

        File.readRec(currentEf, recNo, (short) 0, recLen, Care.workBuf, (short) 0);

        // Check record valid
        for (i = 0; i < recLen && Care.workBuf[i] == (byte) 0xFF; i++) {
        }

        // check is invalid record
        if (i == recLen) {
            // special return code if invalid record
            return -1;
        }

        // save the incrValue in the work buffer
        if (isApdu) {
            // The original increase value is kept at workBuf offset 0x80. Since incrLength is at
            // most 127, the copy ends by offset 0xFE. It is later appended to the response after
            // the new record value.
            Util.arrayCopyNonAtomic(incr, incrOffset, Care.workBuf, (short) 0x80, incrLength);
        }

        // Leading zero bytes of the increase value are skipped by passing the last realAddLen
        // bytes. For example, incr 00 00 05 with incrLength 3 gives realAddLen 1 at offset
        // incrOffset+2. A non-zero result means the sum overflowed the record, and the record is
        // left unwritten.
        byte ovf = NativeMethods.arrayIncreaseEx(Care.workBuf, (short) 0, recLen,
                                    incr, (short) (incrOffset + incrLength - realAddLen), realAddLen, resp, respOffset, recLen);

        // if overflow happen, special return code
        if (ovf != 0) {
            return -1;
        }

        // the write pointer moves to the previous record, wrapping to the last one
        if (recNo == 0) {
            recNo = (short) (recNum - 1);
        } else {
            recNo--;
        }

        boolean beginTransFlag = CareUtil.tryBeginTransaction();

        // just one transaction
        File.writeRec(currentEf, recNo, (short) 0, recLen, resp, respOffset);

        // save the write record pointer
        currentEf.setEfLastUpdatePointer(recNo);

        CareUtil.tryCommitTransaction(beginTransFlag);

        if (isApdu) {
            // record value + increase value
            Util.arrayCopyNonAtomic(Care.workBuf, (short) 0x80, resp, (short) (respOffset + recLen), incrLength);

            return ((short) (recLen + incrLength));
        }

        return recLen;
    }
}
