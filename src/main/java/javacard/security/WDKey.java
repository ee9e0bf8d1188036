/*
 * Holds a DES or AES secret key in a byte array of keyLength / 8 key bytes plus one trailing state
 * byte, which is 0xff once a key is set and 0x00 otherwise. The array is persistent, or transient
 * and cleared on deselect or reset, according to the key type. setKey stores key bytes through
 * saveSecData. That method copies them directly, or, when a cipher was set with setKeyCipher,
 * passes them through that cipher's doFinal into the key array. getKey copies them back out only
 * while the state byte is set.
 */
package javacard.security;

import com.sun.javacard.impl.WDCipher;

import javacard.framework.JCSystem;
import javacard.framework.Util;

import javacardx.crypto.Cipher;
import javacardx.crypto.KeyEncryption;

class WDKey implements DESKey, AESKey, KeyEncryption {

    private byte keyType;
    private short keyLength;
    private byte[] keyData;
    private Cipher cipher;

    private static final byte KEY_STATE_INITIALIZED = (byte) 0xff;
    private static final byte KEY_STATE_CLEAR = (byte) 0x00;
    private static final byte KEY_STATE_DES = (byte) 0xff;


    /**
     * keyLength is in bits: 128 gives 128 / 8 + 1 = 17 bytes, the last one being the state byte.
     * An unknown key type throws NO_SUCH_ALGORITHM before keyData is touched.
     */
    WDKey(byte keyType, short keyLength, boolean keyEncryption) {

        this.keyType = keyType;
        this.keyLength = keyLength;

        switch (keyType) {
            case KeyBuilder.TYPE_AES_TRANSIENT_DESELECT:
                keyData = JCSystem.makeTransientByteArray(
                        (short) ((keyLength / 8) + 1), JCSystem.CLEAR_ON_DESELECT);
                break;
            case KeyBuilder.TYPE_AES_TRANSIENT_RESET:
                this.keyData = JCSystem.makeTransientByteArray(
                        (short) ((keyLength / 8) + 1), JCSystem.CLEAR_ON_RESET);
                break;
            case KeyBuilder.TYPE_AES:
                this.keyData = new byte[(short) ((keyLength / 8) + 1)];
                //in both keytypes, extra byte for internal state
                break;
            case KeyBuilder.TYPE_DES_TRANSIENT_DESELECT:
                keyData = JCSystem.makeTransientByteArray(
                        (short) ((keyLength / 8) + 1), JCSystem.CLEAR_ON_DESELECT);
                break;
            case KeyBuilder.TYPE_DES_TRANSIENT_RESET:
                this.keyData = JCSystem.makeTransientByteArray(
                        (short) ((keyLength / 8) + 1), JCSystem.CLEAR_ON_RESET);
                break;
            case KeyBuilder.TYPE_DES:
                this.keyData = new byte[(short) ((keyLength / 8) + 1)];
                break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }

        // The last byte is the initialized flag. The constructor writes only this byte; clearKey
        // also zeroes the key bytes.
        this.keyData[(short) (this.keyData.length - 1)] = KEY_STATE_CLEAR;

    }


    /**
     * The state byte is reset first, then every byte before it is zeroed.
     */
    public void clearKey() {
        this.keyData[(short) (this.keyData.length - 1)] = KEY_STATE_CLEAR;
        Util.arrayFillNonAtomic(this.keyData, (short) 0, (short) (this.keyData.length - 1), (byte) 0);
    }


    public boolean isInitialized() {
        if (this.keyData[(short) (this.keyData.length - 1)] == KEY_STATE_INITIALIZED) {
            return true;
        }

        return false;
    }


    public byte getType() {
        return keyType;
    }


    public short getSize() {
        return this.keyLength;
    }


    public void setKey(byte[] keyData, short kOff)
                throws  CryptoException,
                        NullPointerException,
                        ArrayIndexOutOfBoundsException{
        // keyLength / 8 bytes are read from the caller, e.g. 16 for a 128-bit key. The state byte
        // is set only after saveSecData returns, so a failing cipher leaves it unchanged.
        saveSecData(keyData, kOff, this.keyData, (short) 0, (short) (keyLength / 8));
        this.keyData[(short) (this.keyData.length - 1)] = KEY_STATE_INITIALIZED;
    }


    public byte getKey(byte[] keyData, short kOff)
            throws CryptoException
            {
        if (!isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        // Copies keyLength / 8 bytes and returns that count as a byte, e.g. 16 for a 128-bit key.
        Util.arrayCopy(this.keyData, (short) 0, keyData, kOff, (short) (keyLength / 8));
        return ((byte) (keyLength / 8));
    }

    private void saveSecData(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        // With no key cipher, the key bytes are copied unchanged.
        if (this.cipher == null) {
            //copy the key
            Util.arrayCopy(src, srcOff, dest, destOff, length);
        } else {
            byte alg = this.cipher.getAlgorithm();
            // For these padded DES modes the input is read as 8 bytes longer than the key, e.g. 16
            // + 8 = 24 bytes for a 128-bit key.
            if ((alg == Cipher.ALG_DES_CBC_ISO9797_M2) || (alg == Cipher.ALG_DES_ECB_ISO9797_M2) || (alg == Cipher.ALG_DES_CBC_PKCS5) || (alg == Cipher.ALG_DES_ECB_PKCS5)) {
                length = (short) (length + 8);
            } else if ((alg == Cipher.ALG_RSA_PKCS1) || alg == Cipher.ALG_RSA_NOPAD) {
                // For the RSA modes the input length is the cipher's key length instead.
                length = ((WDCipher) this.cipher).getKeyLength();
            }

            try {
                // The cipher writes its output at destOff in the key array; any exception it
                // throws is turned into ILLEGAL_VALUE.
                this.cipher.doFinal(src, srcOff, length, dest, destOff);
            } catch (Exception e) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
        }
    }


    /**
     * Once a cipher is set, every later setKey goes through it; passing null restores plain
     * copying.
     */
    public void setKeyCipher(Cipher keyCipher) {
        this.cipher = keyCipher;
    }


    public Cipher getKeyCipher() {
        return this.cipher;
    }

}
