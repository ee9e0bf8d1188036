package javacard.security;

import javacard.framework.Util;

/**
 * An RSA public or private key (TYPE_RSA_PUBLIC, TYPE_RSA_PRIVATE). The modulus and the exponent
 * each hold up to keyLength/8 bytes; a length of 0 marks a part not set.
 */
class WDRSAKey implements RSAPublicKey, RSAPrivateKey {

    private byte keyType;
    private short keyLength;
    private byte[] modulus;
    private byte[] exponent;
    private short modulusLength;
    private short exponentLength;

    WDRSAKey(byte keyType, short keyLength) {
        this.keyType = keyType;
        this.keyLength = keyLength;
        this.modulus = new byte[(short) (keyLength / 8)];
        this.exponent = new byte[(short) (keyLength / 8)];
    }

    public void clearKey() {
        modulusLength = 0;
        exponentLength = 0;
        Util.arrayFillNonAtomic(modulus, (short) 0, (short) modulus.length, (byte) 0);
        Util.arrayFillNonAtomic(exponent, (short) 0, (short) exponent.length, (byte) 0);
    }

    /** True once both the modulus and the exponent are set. */
    public boolean isInitialized() {
        return modulusLength != 0 && exponentLength != 0;
    }

    public byte getType() {
        return keyType;
    }

    public short getSize() {
        return keyLength;
    }

    public void setModulus(byte[] buffer, short offset, short length) throws CryptoException {
        modulusLength = copyIn(buffer, offset, length, modulus);
    }

    public void setExponent(byte[] buffer, short offset, short length) throws CryptoException {
        exponentLength = copyIn(buffer, offset, length, exponent);
    }

    public short getModulus(byte[] buffer, short offset) {
        return copyOut(modulus, modulusLength, buffer, offset);
    }

    public short getExponent(byte[] buffer, short offset) {
        return copyOut(exponent, exponentLength, buffer, offset);
    }

    /** ILLEGAL_VALUE for an empty part or one longer than the key. */
    private static short copyIn(byte[] src, short offset, short length, byte[] part) {
        if (length <= 0 || length > part.length) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        Util.arrayCopy(src, offset, part, (short) 0, length);
        return length;
    }

    /** UNINITIALIZED_KEY for a part not set. */
    private static short copyOut(byte[] part, short length, byte[] buffer, short offset) {
        if (length == 0) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        Util.arrayCopy(part, (short) 0, buffer, offset, length);
        return length;
    }
}
