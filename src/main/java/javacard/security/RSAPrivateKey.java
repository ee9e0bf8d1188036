package javacard.security;

/**
 * An RSA private key: a modulus and an exponent, each big-endian.
 */
public interface RSAPrivateKey extends Key {

    void setModulus(byte[] buffer, short offset, short length) throws CryptoException;

    void setExponent(byte[] buffer, short offset, short length) throws CryptoException;

    /** Copies the modulus out and returns its length in bytes. */
    short getModulus(byte[] buffer, short offset);

    /** Copies the exponent out and returns its length in bytes. */
    short getExponent(byte[] buffer, short offset);
}
