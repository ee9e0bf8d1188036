package javacard.security;

/**
 * An AES key of 16, 24 or 32 bytes.
 */
public interface AESKey extends Key {

    void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException,
            ArrayIndexOutOfBoundsException;

    /** Copies the key value out and returns its length in bytes. */
    byte getKey(byte[] keyData, short kOff) throws CryptoException;
}
