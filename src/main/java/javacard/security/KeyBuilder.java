/*
 * Checks a requested key type against the bit lengths allowed for it and builds the key object.
 * DES and AES cases break to one shared WDKey construction after the switch, while the RSA public
 * and private case returns a WDRSAKey from inside it. Every rejected pair throws the shared
 * CryptoException with NO_SUCH_ALGORITHM.
 */
package javacard.security;

/**
 * Key factory. DES and AES keys are WDKeys; RSA public and private keys are WDRSAKeys.
 */
public class KeyBuilder {

    public static final byte TYPE_DES_TRANSIENT_RESET = 1;
    public static final byte TYPE_DES_TRANSIENT_DESELECT = 2;
    public static final byte TYPE_DES = 3;
    public static final byte TYPE_RSA_PUBLIC = 4;
    public static final byte TYPE_RSA_PRIVATE = 5;
    public static final byte TYPE_RSA_CRT_PRIVATE = 6;
    public static final byte TYPE_AES_TRANSIENT_RESET = 13;
    public static final byte TYPE_AES_TRANSIENT_DESELECT = 14;
    public static final byte TYPE_AES = 15;

    /** Key lengths in bits. */
    public static final short LENGTH_DES = 64;
    public static final short LENGTH_DES3_2KEY = 128;
    public static final short LENGTH_DES3_3KEY = 192;
    public static final short LENGTH_AES_128 = 128;
    public static final short LENGTH_AES_192 = 192;
    public static final short LENGTH_AES_256 = 256;
    public static final short LENGTH_RSA_1024 = 1024;

    KeyBuilder() {
    }

    /**
     * Builds an uninitialized key of the given type and length in bits.
     * @throws CryptoException NO_SUCH_ALGORITHM for a type or length that WDKey or WDRSAKey does
     *     not hold.
     */
    public static Key buildKey(byte keyType, short keyLength, boolean keyEncryption)
            throws CryptoException {
        switch (keyType) {
            case TYPE_DES_TRANSIENT_RESET:
            case TYPE_DES_TRANSIENT_DESELECT:
            case TYPE_DES:
                if (keyLength != LENGTH_DES && keyLength != LENGTH_DES3_2KEY
                        && keyLength != LENGTH_DES3_3KEY) {
                    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                }
                // For example, TYPE_DES with 128 passes here and becomes a two-key triple DES
                // WDKey.
                break;
            case TYPE_AES_TRANSIENT_RESET:
            case TYPE_AES_TRANSIENT_DESELECT:
            case TYPE_AES:
                // AES 128 and DES3_2KEY share the value 128, but each case checks only its own
                // lengths, so TYPE_AES with 64 is rejected.
                if (keyLength != LENGTH_AES_128 && keyLength != LENGTH_AES_192
                        && keyLength != LENGTH_AES_256) {
                    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                }
                break;
            case TYPE_RSA_PUBLIC:
            case TYPE_RSA_PRIVATE:
                if (keyLength != LENGTH_RSA_1024) {
                    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                }
                // keyEncryption is not passed to RSA keys.
                return new WDRSAKey(keyType, keyLength);
            // TYPE_RSA_CRT_PRIVATE has no case, so it lands here and is rejected.
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        // Reached only after a DES or AES case breaks, since throwIt never returns.
        return new WDKey(keyType, keyLength, keyEncryption);
    }
}
