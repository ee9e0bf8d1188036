/*
 * Implements one card-wide PIN as a GlobalPlatform CVM. getInstance creates it lazily, and its
 * static fields hold a single shared value, try limit and try counter. verify lowers the
 * persistent try counter before comparing the candidate, either byte for byte (formats 1 and 3) or
 * as packed BCD (format 2). It records the outcome in a transient state byte. update, blockState,
 * resetAndUnblockState and setTryLimit first pass isCVMPrivileged. A try counter of zero is the
 * blocked state tested by isSubmitted, resetState and verify.
 */
package com.garbebex.globalplatform.securitydomain.impl;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

import javacard.framework.JCSystem;
import javacard.framework.Util;

import org.globalplatform.CVM;

public class GlobalPin implements CVM {

    private static final byte STATE_NOT_SUBMITTED = 0x00;

    private static final byte STATE_VALIDATED = 0x01;

    private static final byte STATE_INVALID_SUBMISSION = 0x02;

    /**
     * Capacity of value; update rejects any longer PIN.
     */
    private static final byte maxPINSize = 12;

    /**
     * Level that the try counter is refilled to by update, resetAndUnblockState, setTryLimit and a
     * successful verify.
     */
    private static byte tryLimit;

    /**
     * One-byte persistent array, so it can be written with Util.arrayFillNonAtomic; zero means
     * blocked.
     */
    private static byte[] triesLeft;

    /**
     * Stored PIN bytes, of which only the first length count; format 2 input is kept here as ASCII
     * digits, each digit plus 0x30.
     */
    private static byte[] value;

    private static byte length;

    private static byte format;

    /**
     * Transient byte cleared on reset, so after a reset the PIN is not submitted again; holds one
     * of the STATE_ constants.
     */
    private static byte[] submitted;

    private static GlobalPin globalPinInst = null;

    /**
     * Reached only through getInstance; seeds a five-byte format 1 default with three tries and
     * gives the three arrays the same object context as the instance.
     */
    private GlobalPin() {
        value = new byte[maxPINSize];
        triesLeft = new byte[1];
        submitted = JCSystem.makeTransientByteArray((short) 1,
                JCSystem.CLEAR_ON_RESET);
        value[0] = (byte) 0x31;
        value[1] = (byte) 0x32;
        value[2] = (byte) 0x33;
        value[3] = (byte) 0x34;
        value[4] = (byte) 0x35;
        length = 5;
        tryLimit = (byte) 0x03;
        triesLeft[0] = (byte) 0x03;
        format = 1;

        com.sun.javacard.impl.NativeMethods.setObjectContext(value,
                (short) 0x1300);
        com.sun.javacard.impl.NativeMethods.setObjectContext(triesLeft,
                (short) 0x1300);
        com.sun.javacard.impl.NativeMethods.setObjectContext(submitted,
                (short) 0x1300);
    }

    public static GlobalPin getInstance() {
        if (globalPinInst == null) {
            globalPinInst = new GlobalPin();
            com.sun.javacard.impl.NativeMethods.setObjectContext(globalPinInst,
                    (short) 0x1300);
        }
        return globalPinInst;
    }

    public boolean isActive() {

        return true;
    }

    /**
     * True for both validated and invalid submissions, but false whenever the counter is zero,
     * even after a submission.
     */
    public boolean isSubmitted() {
        if (isBlocked() || (submitted[0] == STATE_NOT_SUBMITTED)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isVerified() {
        if (submitted[0] == STATE_VALIDATED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBlocked() {
        if (triesLeft[0] == 0x00) {
            return true;
        } else {
            return false;
        }
    }

    public byte getTriesRemaining() {

        return triesLeft[0];
    }

    /**
     * Formats 1 and 3 are copied verbatim, while format 2 is unpacked from BCD into ASCII digits
     * and stored as format 1.
     */
    public boolean update(byte[] baBuffer, short sOffset, byte bLength,
            byte bFormat) {
        if (!isCVMPrivileged()) {
            return false;
        }
        if ((bFormat == 1)
                || (bFormat == 3)) {
            if (bLength > maxPINSize) {
                return false;
            }
            Util.arrayCopy(baBuffer, sOffset, value, (short) 0, (short) bLength);
            length = bLength;
            format = bFormat;
        } else if (bFormat == 2) {
            // Two digits per byte, less one when the final low nibble is 0xF padding; for example,
            // bLength 3 with bytes 12 34 5F gives passLen 5 and digits 1 to 5.
            byte passLen = (byte) (bLength << 1);
            if ((baBuffer[(short) (sOffset + bLength - 1)] & 0x0F) == 0x0F) {
                passLen--;
            }
            if (passLen > maxPINSize) {
                return false;
            }
            // Every digit is checked before the stored PIN is overwritten.
            for (byte i = 0; i < passLen; i++) {
                byte digits = baBuffer[(short) (sOffset + (i >> 1))];
                if ((((i % 2) == 0 ? (digits >> 4) : digits) & 0x0F) > 9) {
                    return false;
                }
            }
            // Takes the high nibble, then the low nibble, of each byte, advancing sOffset only
            // after the low one.
            byte idx = 0;
            while (idx < passLen) {
                byte digit;
                if ((idx % 2) == 0) {
                    digit = (byte) ((baBuffer[sOffset] & 0xF0) >>> 4);
                } else {
                    digit = (byte) (baBuffer[sOffset] & 0x0F);
                    sOffset++;
                }
                // If this happens, it's bad BCD data.
                if (digit > 9) {
                    return false;
                }
                value[idx] = (byte) (digit + 0x30);
                idx++;
            }
            format = 1;
            length = passLen;
        }
        // An accepted update clears the verified state, so an earlier successful verify no longer
        // counts.
        submitted[0] = STATE_NOT_SUBMITTED;
        Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1, tryLimit);

        return true;
    }

    /**
     * A previous applet ID of 0 passes without a check; any other caller must satisfy
     * AppletMgr.isPrivileged with argument 2.
     */
    private boolean isCVMPrivileged() {
        byte previousID = PrivAccess.getPreviousAppID();
        if (previousID != 0) {
            if (!AppletMgr.isPrivileged(previousID, (byte) 2)) {
                return false;
            }
        }
        return true;
    }

    public boolean resetState() {
        // If the CVM has entered the Locked State, or the CRS
        // did not receive form the user the authentication data
        // required to complete the verification, then the CRS
        // does not change state.
        if (isBlocked()) {
            return false;
        }
        // In all other cases the CVM enters the Unlocked State and the
        // Current State is reset.
        submitted[0] = STATE_NOT_SUBMITTED;
        return true;
    }

    public boolean blockState() {
        if (!isCVMPrivileged()) {
            return false;
        }
        Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1, (byte) 0);
        return true;
    }

    public boolean resetAndUnblockState() {
        if (!isCVMPrivileged()) {
            return false;
        }
        submitted[0] = STATE_NOT_SUBMITTED;
        Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1, tryLimit);
        return true;
    }

    /**
     * The counter is refilled at once, so a limit of 0 leaves the PIN blocked straight away.
     */
    public boolean setTryLimit(byte bTryLimit) {
        if (!isCVMPrivileged()) {
            return false;
        }
        tryLimit = bTryLimit;
        Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1, tryLimit);
        return true;
    }

    /**
     * Returns 0 on a match and -1 otherwise; when already blocked the counter is left as it is.
     */
    public short verify(byte[] baBuffer, short sOffset, byte bLength,
            byte bFormat) {
        if (isBlocked()) {
            submitted[0] = STATE_INVALID_SUBMISSION;
            return -1;
        }
        // The try counter drops before the comparison, so that a card torn during it has
        // already counted the try; a successful verification sets it back to the try limit.
        Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1,
                (byte) (triesLeft[0] - 1));
        boolean retVal = true;
        switch (bFormat) {
            case 1:
            case 3:
                // Formats 1 and 3 must match both the stored format and the stored length before
                // the bytes are compared.
                if ((format != bFormat) || (bLength != length)) {
                    retVal = false;
                    break;
                }
                if (Util.arrayCompare(baBuffer, sOffset, value, (short) 0,
                        (short) bLength) != 0) {
                    retVal = false;
                }
                break;
            case 2:
                // BCD input can only match a PIN held as ASCII digits, which update stores as
                // format 1.
                if (format != 1) {
                    retVal = false;
                    break;
                }
                byte passLen = (byte) (bLength << 1);
                if ((baBuffer[(short) (sOffset + bLength - 1)] & 0x0F) == 0x0F) {
                    passLen--;
                }
                if (passLen != length) {
                    retVal = false;
                    break;
                }
                byte idx = 0;
                while (idx < passLen) {
                    byte digit;
                    if ((idx % 2) == 0) {
                        digit = (byte) ((baBuffer[sOffset] & 0xF0) >>> 4);
                    } else {
                        digit = (byte) (baBuffer[sOffset] & 0x0F);
                        sOffset++;
                    }
                    // Compares each unpacked nibble with the stored ASCII digit; a nibble above 9
                    // simply fails to match.
                    if ((value[idx] - 0x30) != digit) {
                        retVal = false;
                        break;
                    }
                    idx++;
                }
                break;
            // An unknown format still costs a try, since the counter has already dropped.
            default:
                retVal = false;
        }
        if (retVal) {
            // This is successful verification case.
            submitted[0] = STATE_VALIDATED;
            Util.arrayFillNonAtomic(triesLeft, (short) 0, (short) 1, tryLimit);
            return 0;
        }
        // This is all other cases than successful verification.
        submitted[0] = STATE_INVALID_SUBMISSION;
        return -1;
    }
}
