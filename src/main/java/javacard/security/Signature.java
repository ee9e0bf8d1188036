package javacard.security;

/**
 * Signature and MAC algorithms. getInstance returns a WDDESSignature, which computes the DES and
 * AES MACs.
 */
public abstract class Signature {

    public static final byte ALG_DES_MAC4_NOPAD = 1;
    public static final byte ALG_DES_MAC8_NOPAD = 2;
    public static final byte ALG_DES_MAC4_ISO9797_M1 = 3;
    public static final byte ALG_DES_MAC8_ISO9797_M1 = 4;
    public static final byte ALG_DES_MAC4_ISO9797_M2 = 5;
    public static final byte ALG_DES_MAC8_ISO9797_M2 = 6;
    public static final byte ALG_DES_MAC4_PKCS5 = 7;
    public static final byte ALG_DES_MAC8_PKCS5 = 8;
    public static final byte ALG_AES_MAC_128_NOPAD = 18;
    /** ISO 9797-1 MAC algorithm 3 (retail MAC) with padding method 2, on a two-key DES key. */
    public static final byte ALG_DES_MAC4_ISO9797_1_M2_ALG3 = 19;
    public static final byte ALG_DES_MAC8_ISO9797_1_M2_ALG3 = 20;

    public static final byte MODE_SIGN = 1;
    public static final byte MODE_VERIFY = 2;

    protected Signature() {
    }

    /**
     * @param externalAccess true to keep the state until card reset rather than applet deselect.
     * @throws CryptoException NO_SUCH_ALGORITHM for an algorithm WDDESSignature does not compute.
     */
    public static final Signature getInstance(byte algorithm, boolean externalAccess)
            throws CryptoException {
        switch (algorithm) {
            case ALG_DES_MAC4_NOPAD:
            case ALG_DES_MAC8_NOPAD:
            case ALG_DES_MAC4_ISO9797_M1:
            case ALG_DES_MAC8_ISO9797_M1:
            case ALG_DES_MAC4_ISO9797_M2:
            case ALG_DES_MAC8_ISO9797_M2:
            case ALG_DES_MAC4_PKCS5:
            case ALG_DES_MAC8_PKCS5:
            case ALG_AES_MAC_128_NOPAD:
            case ALG_DES_MAC4_ISO9797_1_M2_ALG3:
            case ALG_DES_MAC8_ISO9797_1_M2_ALG3:
            case WDSignature.ALG_DES_MAC4_ISO9797_1_M1_ALG3:
            case WDSignature.ALG_DES_MAC8_ISO9797_1_M1_ALG3:
                return new WDDESSignature(algorithm, externalAccess);
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        return null;
    }

    public abstract void init(Key theKey, byte theMode) throws CryptoException;

    public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
            throws CryptoException;

    public abstract byte getAlgorithm();

    /** The signature length in bytes. */
    public abstract short getLength() throws CryptoException;

    public abstract void update(byte[] inBuff, short inOffset, short inLength)
            throws CryptoException;

    public abstract short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff,
            short sigOffset) throws CryptoException;

    public abstract boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff,
            short sigOffset, short sigLength) throws CryptoException;
}
