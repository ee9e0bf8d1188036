/*
 * Keeps PIN data in two flat byte tables. One is a head table of 5-byte entries (type, id, update
 * byte, PUK id, body index), searched linearly by type and id. The other is a body table of
 * 10-byte entries (valid flag, retry byte, 8-byte value), addressed by the 1-based body index
 * stored in the head. Callers resolve a body index with getPinBodyIndex and then read or change
 * the flag, the counter or the value through it. A head slot whose type byte is 0 counts as free.
 * getPinStore chooses the store of the current DF or of the MF.
 */
package com.garbebex.file;

import com.garbebex.care.Care;

import javacard.framework.ISOException;
import javacard.framework.Util;

public class WDPinStore {
    public static final byte PIN_VALUE_LEN = 8;
    // PIN Status
    public static final byte PIN_STATUS_VALID = 0x01;
    public static final byte PIN_STATUS_INVALID = 0x00;
    /**
     * Equals a zero valid flag with bit 0x80 set, which is the bit setPinReplaceFlag adds.
     */
    public static final byte PIN_STATUS_INVALID_REPLACE = -128;
    public static final byte TYPE_2G_PIN = 0x2A;
    public static final byte TYPE_2G_PUK = 0x2B;
    public static final byte TYPE_3G_PIN = 0x3A;
    public static final byte TYPE_3G_PUK = 0x3B;
    public static final byte MAX_PIN_REC = 3;
    public static final byte MAX_PUK_REC = 10; 
    // PIN Struct
    public static final byte PIN_HEAD_SIZE = 5;
    /**
     * One flag byte, one retry byte and PIN_VALUE_LEN value bytes; getBodyPost hardcodes the
     * multiply-by-10.
     */
    public static final byte PIN_BODY_SIZE = 10;
    // Head Struct
    public static final byte HEAD_OFFSET_TYPE = 0x0;
    public static final byte HEAD_OFFSET_ID = 0x1;
    public static final byte HEAD_OFFSET_UPDATE = 0x2;
    public static final byte HEAD_OFFSET_PUKID = 0x3;
    public static final byte HEAD_OFFSET_BODYINDEX = 0x4;
    // Body Struct
    public static final byte BODY_OFFSET_VALIDFLAG = 0x0;
    public static final byte BODY_OFFSET_MAX_REC = 0x1;
    public static final byte BODY_OFFSET_VALUE = 0x2;
    private byte[] headStore;//PIN head table
    private byte[] bodyStore;//PIN body table
    /**
     * Number of head slots; every head search scans all of them.
     */
    private short headCount;

    /**
     * Table sizes are cast to short and the arguments are not checked.
     */
    WDPinStore(short pinHeadNum, short pinBodyNum) {
        headStore = new byte[(short) (PIN_HEAD_SIZE * pinHeadNum)];
        bodyStore = new byte[(short) (PIN_BODY_SIZE * pinBodyNum)];
        headCount = pinHeadNum;
    }

    /**
     * index*5 computed as (index<<2)+index; for example, index 3 gives 12+3 = 15.
     */
    private short getHeadPost(short index) {
        return (short) ((index << 2) + index);
    }

    /**
     * index*10 computed as (index<<3)+2*index; for example, index 2 gives 16+4 = 20.
     */
    private short getBodyPost(short index) {
        return (short) ((index << 3) + index + index);
    }

    /**
     * Returns the PUK id of the first head matching type and id, or -1 if none matches.
     */
    byte getPukID(byte type, byte id) {
        for (short i = 0; i < headCount; i++) {
            short tmpHeadPost = getHeadPost(i);
            if ((headStore[(short) (tmpHeadPost + HEAD_OFFSET_TYPE)] == type)
                && (headStore[(short) (tmpHeadPost + HEAD_OFFSET_ID)] == id)) {
                return headStore[(short) (tmpHeadPost + HEAD_OFFSET_PUKID)];
            }
        }
        return -1;
    }

    /**
     * Throws 0x6983 when no head matches.
     */
    byte getPinBodyIndex(byte type, byte id) throws ISOException {
        byte index = getPinBodyIndexNoExcep(type, id);
        if (index == -1) {
            ISOException.throwIt((short) 0x6983);
        }
        return index;
    }

    byte getPinBodyIndexNoExcep(byte type, byte id) {
        for (short i = 0; i < headCount; i++) {
            short tmpHeadPost = getHeadPost(i);
            if ((headStore[(short) (tmpHeadPost + HEAD_OFFSET_TYPE)] == type)
                && (headStore[(short) (tmpHeadPost + HEAD_OFFSET_ID)] == id)) {
                return headStore[(short) (tmpHeadPost + HEAD_OFFSET_BODYINDEX)];
            }
        }
        return -1;
    }

    /**
     * Body indices are 1-based; an index of 0 yields offset -10 and an
     * ArrayIndexOutOfBoundsException.
     */
    byte getPinValidFlag(short pinBodyIndex) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        return bodyStore[(short) (tmpBodyPost + BODY_OFFSET_VALIDFLAG)];
    }

    void setPinValidFlag(short pinBodyIndex, byte validFlag) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_VALIDFLAG);
        bodyStore[index] = validFlag;
    }

    void setPinReplaceFlag(short pinBodyIndex) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_VALIDFLAG);
        // Sets bit 7 and keeps the lower bits; clearPinReplaceFlag masks the bit off again.
        bodyStore[index] |= (byte) 0x80;
    }

    void clearPinReplaceFlag(short pinBodyIndex) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_VALIDFLAG);
        bodyStore[index] = (byte) (bodyStore[index] & 0x7F);
    }

    /**
     * A zero retry counter is checked first and gives 0x6983. Then any flag other than exactly
     * 0x01, including one with the replace bit set, gives 0x6984.
     */
    void checkPinUsable(short pinBodyIndex) {
        if (getPinRec(pinBodyIndex) == 0) {
            ISOException.throwIt((short) 0x6983);
        }
        if (getPinValidFlag(pinBodyIndex) != PIN_STATUS_VALID) {
            ISOException.throwIt((short) 0x6984);
        }
    }

    byte getPinRec(short pinBodyIndex) { //get rec in pinbody
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_MAX_REC);
        // The counter lives in the low nibble; setPinRec preserves the high nibble.
        return (byte) (bodyStore[index] & 0x0F);
    }

    void setPinRec(short pinBodyIndex, byte rec) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_MAX_REC);
        byte maxrec = bodyStore[index];
        // rec is added, not ORed, so it must stay in 0–15 or it carries into the high nibble; for
        // example, 0x35 with rec 2 becomes 0x30+2 = 0x32.
        bodyStore[index] = (byte) ((maxrec & 0xF0) + rec);
    }

    void setPinValue(byte[] data, short offset, short pinBodyIndex) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_VALUE);
        Util.arrayCopy(data, offset, bodyStore, index, PIN_VALUE_LEN);
    }

    boolean comparePinValue(byte[] refValue, short offset, short pinBodyIndex) {
        short tmpBodyPost = getBodyPost((short) (pinBodyIndex - 1));
        short index = (short) (tmpBodyPost + BODY_OFFSET_VALUE);
        byte compFlag = (byte) 1;
        // All eight bytes are always compared, with no early exit; the result is true only if
        // every byte matched.
        for (short i = 0; i < PIN_VALUE_LEN; i++) {
            if (bodyStore[(short) (index + i)] != refValue[(short) (offset + i)]) {
                compFlag = (byte) 0;
            }
        }
        if (compFlag == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies a whole PIN body entry (valid flag, retry counter, PIN value)
     * into the body table.
     * 
     * @param data
     *            PIN body data
     * @param offset
     *            offset of the PIN body in data
     * @param pinBodyIndex
     *            1-based index of the PIN body
     */
    void setPINbody(byte[] data, short offset, short pinBodyIndex) { //set pin in pinobject
        short index;
        index = getBodyPost((short) (pinBodyIndex - 1));
        // The copy is non-atomic, so the flag, counter and value are written as one unprotected
        // block.
        Util.arrayCopyNonAtomic(data, offset, bodyStore, index, PIN_BODY_SIZE);
    }

    /**
     * Copies a whole PIN head entry into the head table.
     */
    void setPINhead(byte[] data, short offset, short headIndex) {//set pin in head table
        short index;
        index = getHeadPost(headIndex);
        Util.arrayCopyNonAtomic(data, offset, headStore, index, PIN_HEAD_SIZE);
    }

    /**
     * Find the appropriate table entry space to insert the information.
     */
    byte findFreeHeadIndex() {
        // Returns the first slot whose type byte is 0, or -1 when every slot is occupied.
        for (byte i = 0; i < headCount; i++) {
            short index = getHeadPost(i);
            if (headStore[index] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * access to the number of pins
     * 
     * @param pinType
     *            the type of pin
     * @return Number of corresponding pins
     */
    short getPinCount(byte pinType) {
        byte count = 0;
        for (short i = 0; i < headCount; i++) {
            // Indexes with i*PIN_HEAD_SIZE directly rather than through getHeadPost.
            if (headStore[(short) (i * PIN_HEAD_SIZE + HEAD_OFFSET_TYPE)] == pinType)
                count++;
        }
        return count;
    }

    /**
     * A 3G PIN whose id has bit 0x80 set uses the current DF's store; every other PIN type or id
     * uses the MF's store. A missing store throws 0x6983.
     */
    static WDPinStore getPinStore(File currentDf, byte pinType, byte pinId) {
        WDPinStore pinObject = null;
        if (pinType == TYPE_3G_PIN) {
            if ((pinId & 0x80) == 0x80) {
                pinObject = File.getDfPinObj(currentDf);
            } else {
                pinObject = File.getDfPinObj(Care.mf);
            }
        } else {
            pinObject = File.getDfPinObj(Care.mf);
        }
        if (pinObject == null) {
            ISOException.throwIt((short) 0x6983);
        }
        return pinObject;
    }
}
