/*
 * Implements DES and AES MACs on top of WDSignature, which handles mode checks and the one-shot
 * sign and verify paths. The constructor sizes two transient buffers from the algorithm. init
 * checks the key type against the algorithm and then records the key and mode. The native update
 * and sign compute the MAC. transientData1 holds the IV and also receives the computed MAC during
 * verify; transientData is three bytes longer, for padding.
 */
package javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;

class WDDESSignature extends WDSignature {


    /**
     * For AES MAC the IV buffer is 8 + 8 = 16 bytes; for every other algorithm it is 8, so the
     * padded buffer is 19 or 11 bytes. Both buffers clear on reset when externalAccess is true,
     * otherwise on deselect.
     */
    WDDESSignature(byte algorithm, boolean externalAccess) {

        short blockSize = 0;
        if (algorithm == ALG_AES_MAC_128_NOPAD) {
            blockSize = DES_IV_LENGTH;
        }
        //else leave it 0

        //reserve one DES block
        blockSize += DES_BLOCK_SIZE;

        //used to hold IVs, intermediate and final signature data
        transientData1 = JCSystem.makeTransientByteArray(
                blockSize,
                externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT);

        //reserve 3 bytes needed for the data padding scheme
        transientData = JCSystem.makeTransientByteArray((short)(blockSize + 3),
                externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT);
        this.algorithm = algorithm;

    }

    /**
     * Zeroes both buffers, including the IV in transientData1, so a later operation without a new
     * IV starts from zeros.
     */
    protected void clear() {
        Util.arrayFillNonAtomic(this.transientData, (short) 0, (short) this.transientData.length, (byte) 0);
        Util.arrayFillNonAtomic(this.transientData1, (short) 0, (short) this.transientData1.length, (byte) 0);
    }


    public void init(
            Key theKey,
            byte theMode) throws CryptoException {
        // The base rejects a null or uninitialized key and an invalid mode, and zeroes both
        // buffers, before any algorithm-specific check.
        super.init(theKey,
                theMode);

        switch (algorithm) {
            case ALG_DES_MAC4_ISO9797_1_M2_ALG3:
            case ALG_DES_MAC8_ISO9797_1_M2_ALG3:
            case ALG_DES_MAC4_ISO9797_1_M1_ALG3:
            case ALG_DES_MAC8_ISO9797_1_M1_ALG3:
                // ISO 9797-1 algorithm 3 needs a two-key triple-DES key; after this size check,
                // control falls through to the DES key type check.
                if (theKey.getSize() != KeyBuilder.LENGTH_DES3_2KEY) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
            case ALG_DES_MAC4_NOPAD:
            case ALG_DES_MAC8_NOPAD:
            case ALG_DES_MAC4_ISO9797_M1:
            case ALG_DES_MAC8_ISO9797_M1:
            case ALG_DES_MAC4_ISO9797_M2:
            case ALG_DES_MAC8_ISO9797_M2:
            case ALG_DES_MAC4_PKCS5:
            case ALG_DES_MAC8_PKCS5:

                if ((theKey.getType() != KeyBuilder.TYPE_DES) &&
                        (theKey.getType() != KeyBuilder.TYPE_DES_TRANSIENT_DESELECT) &&
                        (theKey.getType() != KeyBuilder.TYPE_DES_TRANSIENT_RESET)) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                break;
            case ALG_AES_MAC_128_NOPAD:
                if ((theKey.getType() != KeyBuilder.TYPE_AES) &&
                        (theKey.getType() != KeyBuilder.TYPE_AES_TRANSIENT_DESELECT) &&
                        (theKey.getType() != KeyBuilder.TYPE_AES_TRANSIENT_RESET)) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                break;

            // Algorithms not listed here are accepted without any key type check.
            default:
                break;
        }
        //save the key and mode for future use
        key = theKey;
        mode = theMode;
    }

    public void init(
            Key theKey,
            byte theMode,
            byte[] bArray,
            short bOff,
            short bLen) throws CryptoException {
    	//the IV length must match the IV buffer
        if (bLen != transientData1.length) {
            // The IV must be 8 bytes for DES MACs or 16 for AES. The check runs before init, so a
            // wrong length leaves the previous key and mode in place.
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        this.init(theKey, theMode);

        // The IV is copied only after init, because init zeroes transientData1 and would erase an
        // IV written earlier.
        Util.arrayCopy(bArray,
                bOff,
                transientData1,
                (short) 0,
                bLen);
    }

    public boolean verify(
            byte[] sigBuff,
            short sigOffset,
            short sigLength)
            throws CryptoException {

        //compute the expected signature into the IV buffer
        short len = sign(transientData1, (short) 0);

        // On a length mismatch the caller's range is still bounds checked, so an out-of-range
        // sigBuff throws instead of returning false.
        if (len != sigLength) {
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);
            return false;
        }

        // The expected MAC now occupies the IV buffer and is compared byte by byte with the
        // supplied one.
        if (Util.arrayCompare(sigBuff,
                sigOffset,
                transientData1,
                (short) 0,
                sigLength) == 0) {
            return true;
        }

        return false;
    }


    public native void update(
            byte[] inBuff,
            short inOffset,
            short inLength)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException;

    public native short sign(
            byte[] sigBuff,
            short sigOffset)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException;
}
