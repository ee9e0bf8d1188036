/*
 * Holds three OTA keys (KIc, KID, DEK) in one 78-byte array of three 26-byte slots, plus a 5-byte
 * big-endian counter. Each slot is an id byte with bit 7 set once written, a length byte and up to
 * 24 key bytes. initDefaultData must run first because it allocates both arrays. setRAMKeyValue or
 * cardInit_setRAMKeyValue then fills slots and zeroes the counter. The getters copy a slot out,
 * getKeyInfo lists the written slots, and the counter methods compare an incoming counter with the
 * stored one or store it.
 */
package com.garbebex.globalplatform.securitydomain.impl;

import com.garbebex.care.Loop;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class OTAKey implements OTAKeyInterface {

    public static final short COUNTER_BYTE_NUM = 5;

    public static final short TOTAL_LENGTH_KEY_VALUE = 24;

    private static final short OFFSET_ID_KIC = 0;

    private static final short OFFSET_LENGTH_KIC = 1;

    private static final short OFFSET_VALUE_KIC = 2;

    private static final short OFFSET_ID_KID = 26;

    private static final short OFFSET_LENGTH_KID = 27;

    private static final short OFFSET_VALUE_KID = 28;

    private static final short OFFSET_ID_DEK = 52;

    private static final short OFFSET_LENGTH_DEK = 53;

    private static final short OFFSET_VALUE_DEK = 54;

    private static final short LENGTH_DATA = 78;

    private static final short KIC_ID = 0x01;

    private static final short DEK_ID = 0x03;

    private static final short LENGTH_1KEY_DATA = 26;

    /**
     * Fits a byte as 0x80; stored in type and reported by getKeyInfo and getKeyType.
     */
    private static final short KEY_TYPE_DES = -128;

    byte[] counter;

    byte[] data;

    byte type;

    /**
     * keyVersion is not used; the fresh zero arrays leave no slot marked written and the counter
     * at zero.
     */
    public void initDefaultData(byte keyVersion) {
        type = (byte) KEY_TYPE_DES;
        counter = new byte[COUNTER_BYTE_NUM];
        data = new byte[LENGTH_DATA];
    }

    public boolean initialized() {
        // Only the KIc and KID slots are tested; their id bytes are negative once a key load sets
        // bit 7.
        if (data[0] < 0 && data[LENGTH_1KEY_DATA] < 0) {
            return true;
        }
        return false;
    }

    @Override
    public short getKIc(byte[] buffer, short offset) {
        // Copies 25 bytes, the length byte plus the whole 24-byte value area whatever the key
        // length, and always returns 0.
        Util.arrayCopyNonAtomic(data, OFFSET_LENGTH_KIC, buffer, offset,
                (short) 25);

        return 0;

    }

    @Override
    public short getKID(byte[] buffer, short offset) {
        Util.arrayCopyNonAtomic(data, OFFSET_LENGTH_KID, buffer, offset,
                (short) 25);

        return 0;
    }

    @Override
    public short getDEK(byte[] buffer, short offset) {
        Util.arrayCopyNonAtomic(data, OFFSET_LENGTH_DEK, buffer, offset,
                (short) 25);

        return 0;
    }

    /**
     * Blocked means every counter byte is 0xFF, the largest value, so no higher counter can
     * follow.
     */
    @Override
    public boolean isCounterBlocked() {
        for (short i = 0; i < COUNTER_BYTE_NUM; i++) {
            if (counter[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCounterHigher(byte[] buffer, short offset) {
        // Unsigned big-endian comparison, decided at the first byte that differs.
        for (short i = 0; i < COUNTER_BYTE_NUM; i++) {
            if ((buffer[(short) (offset + i)] & 0xFF) < (counter[i] & 0xFF)) {
                return false;
            } else if ((buffer[(short) (offset + i)] & 0xFF) > (counter[i] & 0xFF)) {
                return true;
            }
        }
        // Equal counters are not higher.
        return false;
    }

    @Override
    public boolean isCounterOneHigher(byte[] buffer, short offset) {
        // Checks that buffer equals counter plus one, walking from the last byte with a carry;
        // counter 00 00 00 00 FF matches buffer 00 00 00 01 00 because FF+1 wraps to 00 and the
        // carry moves into byte 3.
        boolean carried = true;
        for (short i = (short) (COUNTER_BYTE_NUM - 1); i >= 0; i--) {
            if (carried) {
                if ((byte) (counter[i] + 1) != buffer[(short) (offset + i)]) {
                    return false;
                }
            } else {
                if (counter[i] != buffer[(short) (offset + i)]) {
                    return false;
                }
            }
            // The carry comes from the stored byte after the comparison, so it continues only past
            // bytes that were 0xFF.
            carried &= (counter[i] == (byte) 0xFF);
        }
        return true;
    }

    @Override
    public void updateCounter(byte[] buffer, short offset) {
        // Util.arrayCopy writes the new counter atomically.
        Util.arrayCopy(buffer, offset, counter, (short) 0, COUNTER_BYTE_NUM);
    }

    public void resetCounter() {
        Util.arrayFillNonAtomic(counter, (short) 0, COUNTER_BYTE_NUM, (byte) 0);

    }

    public void setRAMKeyValue(byte[] buffer, short offset, byte keynumbers) {
        // Key id from the low nibble of byte 3; the keys fill consecutive slots from it, so kid 2
        // with two keys writes KID and DEK, while kid 3 with two keys gives 4 and is rejected.
        byte kid = (byte) (buffer[3] & 0x0F);

        if ((byte) (kid + keynumbers - 1) > 3) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        // The cardInit path reads byte 3 whole, so it takes over only when that byte is 0 and its
        // state check passes.
        if (cardInit_setRAMKeyValue(buffer, offset)) {
            return;
        }
        if (kid < 1) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        // Each entry begins with a length byte of 8, 16 or 24; that byte and the value go into the
        // slot after its id byte, and five more bytes after the value are skipped.
        for (byte i = 0; i < keynumbers; i++) {
            short offKeyLen = offset;
            short keyLen = buffer[offset];
            offset++;
            if ((keyLen != 8) && (keyLen != 16) && (keyLen != 24)) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            Util.arrayCopy(buffer, offKeyLen, data,
                    (short) ((short) (kid - 1) * LENGTH_1KEY_DATA + 0x01),
                    (short) (keyLen + 1));
            offset += keyLen;
            // Setting bit 7 marks the slot as written for initialized and getKeyInfo.
            data[(short) ((short) (kid - 1) * LENGTH_1KEY_DATA)] = (byte) (kid | 0x80);
            offset += 4;
            offset++;
            kid++;
        }
        // Only reset counter after all data is set.
        resetCounter();
    }

    public boolean cardInit_setRAMKeyValue(byte[] buffer, short offset) {
        byte kid = buffer[3];

        short keyLen;
        // Loads all three slots at once, reading entries back to back with no bytes skipped.
        if ((kid == 0) && (Loop.isdTableEntry.getState() == 0)) {
            for (kid = 0x01; kid <= 3; kid++) {
                short offKeyLen = offset;
                keyLen = buffer[offset];
                offset++;
                if ((keyLen != 8) && (keyLen != 16) && (keyLen != 24)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
                data[(short) ((short) (kid - 1) * LENGTH_1KEY_DATA)] = (byte) (kid | 0x80);
                Util.arrayCopy(buffer, offKeyLen, data,
                        (short) ((short) (kid - 1) * LENGTH_1KEY_DATA + 0x01),
                        (short) (keyLen + 1));
                offset += keyLen;
            }
            // only kid =0x01,0x02,0x03 will be accepted
            resetCounter();
            return true;
        }
        return false;
    }

    public short getKeyInfo(byte keyVersion, byte[] bArray, short bOffset) {
        // Each written slot adds six bytes: tag C0, length 04, key id, version, type and key
        // length; with no written slot, bOffset comes back unchanged.
        for (short i = 0; i < 3; i++) {
            if (data[(short) (LENGTH_1KEY_DATA * i)] < 0) {
                bArray[bOffset++] = (byte) 0xC0;
                bArray[bOffset++] = (byte) 0x04;
                bArray[bOffset++] = (byte) (data[(short) (LENGTH_1KEY_DATA * i)] & 0x7F);
                bArray[bOffset++] = keyVersion;
                bArray[bOffset++] = type;
                bArray[bOffset++] = data[(short) (LENGTH_1KEY_DATA * i + 0x01)];
            }
        }
        return bOffset;
    }

    @Override
    public byte getKeyType() {
        return type;
    }

}
