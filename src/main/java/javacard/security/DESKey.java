package javacard.security;

/**
 * A DES key of 8, 16 or 24 bytes (single DES, two-key and three-key triple DES).
 */
public interface DESKey extends Key {

    void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException,
            ArrayIndexOutOfBoundsException;

    /** Copies the key value out and returns its length in bytes. */
    byte getKey(byte[] keyData, short kOff) throws CryptoException;
}
