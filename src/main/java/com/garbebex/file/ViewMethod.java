/*
 * Checks and performs binary, record and increase operations on an elementary file, and reports
 * range and record-selection failures as short status codes instead of throwing. On success the
 * code is 0. A binary range outside the file gives 7, a range outside the record gives 8, a
 * missing record gives 9, and a rejected mode or structure gives 10. simViewCheckEx and
 * fileViewCheckEx turn any nonzero code into a SIMViewException or a UICCException. The record
 * methods resolve a record number through APDUMethod.getRecNum, starting from the current record
 * held in context[0]. For cyclic files they map it through the last-update pointer, and they can
 * write the new current record back into context[0].
 */
package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.garbebex.care.SystemsProactiveCommand;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import sim.access.SIMViewException;

import uicc.access.UICCException;

public class ViewMethod {
    /**
     * Success code; both check methods treat any other value as an exception reason.
     */
    public static final short EXP_NO_ERR = 0x0000;

    static void simViewCheckEx(short ex) {
        if (ex != EXP_NO_ERR) {
            SIMViewException.throwIt(ex);
        }
    }

    static void fileViewCheckEx(short ex) {
        if (ex != EXP_NO_ERR) {
            UICCException.throwIt(ex);
        }
    }

    /**
     * Uses the ID of the applet that made the call. It throws ISOException reason 3 unless that
     * applet's type is 4 and it has non-null tel info.
     */
    static byte checkContext() {
        byte appId;
        appId = PrivAccess.getPreviousAppID();
        if (AppletMgr.getAppType(appId) != 4) {
            ISOException.throwIt((short) 3);
        }
        if (AppletMgr.getTelInfo(appId) == null) {
            ISOException.throwIt((short) 3);
        }
        return appId;
    }

    /**
     * Only reads buf[0], buf[offset] and buf[offset+len-1], or buf[len] when len is not positive,
     * so that an out-of-range index raises ArrayIndexOutOfBoundsException; the values read are
     * discarded.
     */
    static void checkArrayParameter(short[] buf, short offset, short len) {
        short tmp;//contrast check data
        tmp = buf[(short) 0];
        tmp = buf[(short) offset];
        if (len > 0) {
            tmp = buf[(short) (offset + len - 1)];
        } else {
            tmp = buf[(short) len];
        }
    }

    /**
     * The response buffer bounds are checked first. The sum fileOffset + respLength is computed as
     * an int, so it cannot wrap; for example, a 20-byte file with offset 15 and length 6 gives 21
     * > 20 and returns 7.
     */
    public static short readBinary(File currentEf, short fileOffset, byte[] resp,
        short respOffset, short respLength) {
        NativeMethods.checkArrayArgs(resp, respOffset, respLength);
        if (fileOffset < 0) {
            return 7;
        }
        if (fileOffset + respLength > currentEf.getEfFileSize()) {
            return 7;
        }
        File.readBin(currentEf, fileOffset, respLength, resp, respOffset);
        return EXP_NO_ERR;
    }

    static short updateBinary(File currentEf, short fileOffset, byte[] data,
        short dataOffset, short dataLength) {
        short efSize;

        NativeMethods.checkArrayArgs(data, dataOffset, dataLength);
        if (fileOffset < 0) {
            return 7;
        }
        efSize = currentEf.getEfFileSize();
        if (fileOffset + dataLength > efSize) {
            return 7;
        }
        File.writeBin(currentEf, fileOffset, dataLength, data, dataOffset);
        // Runs only after a successful write, because range failures return before this point.
        SystemsProactiveCommand.checkFileForSysProCmd(currentEf);
        return EXP_NO_ERR;
    }

    /**
     * Only modes 2 and 3 count as moving the current record; both record methods use this to
     * decide whether to rewrite context[0].
     */
    static boolean isRecChange(byte mode) {
        switch (mode) {
        case 2:
        case 3:
            return true;
        default:
            return false;
        }
    }

    static short readRecord(File currentEf, short recNumber, byte mode,
        short recOffset, byte[] resp, short respOffset, short respLength,
        byte[] context, boolean is2G) {
        boolean updateFlag;

        NativeMethods.checkArrayArgs(resp, respOffset, respLength);
        updateFlag = false;
        // A read in mode 4 with record number 0 also stores the resolved record as current.
        if ((mode == 4) && (recNumber == 0)) {
            updateFlag = true;
        }
        try {
            // context[0] is masked to read the current record as unsigned, 0 to 255.
            recNumber = APDUMethod.getRecNum(currentEf, (short) (context[0] & 0xFF), recNumber,
                mode, is2G, false, false);
        } catch (ISOException e) {
            // Only these ISOException reasons become status codes; any other reason is rethrown
            // unchanged.
            short sw = e.getReason();
            if ((sw == ISO7816.SW_WRONG_P1P2)
                || (sw == ISO7816.SW_INCORRECT_P1P2)
                || (sw == UICCMethod.SW_INCORRECT_FILE_STR)) {
                return 10;
            } else if (sw == ISO7816.SW_RECORD_NOT_FOUND) {
                return 9;
            }
            throw e;
        }
        if (recOffset < 0) {
            return 8;
        }
        // For example, with a record length of 10, offset 8 and length 3 give 11 > 10, so the
        // method returns 8.
        if (recOffset + respLength > currentEf.getEfRecLen()) {
            return 8;
        }
        // For a cyclic file the logical number is rotated by the last-update pointer. For example,
        // with pointer 2 and 5 records, record 4 gives (2+3)%5 = slot 0.
        short readNo = (short) (recNumber - 1);
        if (File.isCycRecStr(currentEf) == true) {
            readNo = (short) ((currentEf.getEfLastUpdatePointer() + readNo)
                % (currentEf.getEfRecNum()));
        }

        File.readRec(currentEf, readNo, recOffset, respLength, resp,
            respOffset);
        // context[0] changes only after the read succeeded.
        if (isRecChange(mode) || updateFlag) {
            context[0] = (byte) recNumber;
        }
        return EXP_NO_ERR;
    }

    static short updateRecord(File currentEf, short recNumber, byte mode,
        short recOffset, byte[] data, short dataOffset, short dataLength,
        byte[] context) {
        // Same resolution path as readRecord, but with is2G false and the last getRecNum flag
        // true.
        NativeMethods.checkArrayArgs(data, dataOffset, dataLength);
        try {
            recNumber = APDUMethod.getRecNum(currentEf, (short) (context[0] & 0xFF), recNumber,
                mode, false, false, true);
        } catch (ISOException e) {
            short sw = e.getReason();
            if ((sw == ISO7816.SW_WRONG_P1P2)
                || (sw == ISO7816.SW_INCORRECT_P1P2)
                || (sw == UICCMethod.SW_INCORRECT_FILE_STR)) {
                return 10;
            } else if (sw == ISO7816.SW_RECORD_NOT_FOUND) {
                return 9;
            }
            throw e;
        }
        if (recOffset < 0) {
            return 8;
        }
        if (recOffset + dataLength > currentEf.getEfRecLen()) {
            return 8;
        }
        short updateNo = (short) (recNumber - 1);
        if (File.isCycRecStr(currentEf) == true) {
            updateNo = (short) ((currentEf.getEfLastUpdatePointer() + updateNo)
                % (currentEf.getEfRecNum()));
        }
        File.writeRec(currentEf, updateNo, recOffset, dataLength, data,
            dataOffset);
        // For a cyclic file, the pointer moves to the slot just written and context[0] becomes 1.
        // Record 1 then maps to (pointer+0)%n, which is that same slot.
        if (isRecChange(mode)) {
            if (File.isCycRecStr(currentEf) == true) {
                currentEf.setEfLastUpdatePointer(updateNo);
                context[0] = (byte) 1;
            } else {
                context[0] = (byte) recNumber;
            }
        }
        return EXP_NO_ERR;
    }

    /**
     * The response area is bounds-checked with incrLength, so it must hold at least that many
     * bytes. A -1 result from increaseImplement raises MAX_VALUE_REACHED through the UICC or SIM
     * exception, chosen by isUicc. In that case context[0] is left untouched.
     */
    static short increase(boolean isUicc, File currentEf, byte[] incr,
        short incrOffset, short incrLength, byte[] resp, short respOffset,
        byte[] context) {
        short respLen;

        NativeMethods.checkArrayArgs(incr, incrOffset, incrLength);
        NativeMethods.checkArrayArgs(resp, respOffset, incrLength);
        respLen = APDUMethod.increaseImplement(currentEf, incr, incrOffset,
            incrLength, resp, respOffset, false);
        if (respLen == -1) {
            if (isUicc) {
                UICCException.throwIt(UICCException.MAX_VALUE_REACHED);
            } else {
                SIMViewException.throwIt(SIMViewException.MAX_VALUE_REACHED);
            }
        }
        context[0] = (byte) 1;
        return respLen;
    }

}
