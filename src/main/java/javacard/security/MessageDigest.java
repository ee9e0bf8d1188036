package javacard.security;

/**
 * Hash algorithms. getInstance returns a WDMessageDigest, which holds SHA-1 and MD5.
 */
public abstract class MessageDigest {

    public static final byte ALG_SHA = 1;
    public static final byte ALG_MD5 = 2;

    protected MessageDigest() {
    }

    /**
     * @param externalAccess true to keep the state until card reset rather than applet deselect.
     * @throws CryptoException NO_SUCH_ALGORITHM for any algorithm but ALG_SHA and ALG_MD5.
     */
    public static final MessageDigest getInstance(byte algorithm, boolean externalAccess)
            throws CryptoException {
        return new WDMessageDigest(algorithm, externalAccess);
    }

    public abstract byte getAlgorithm();

    /** The digest length in bytes. */
    public abstract byte getLength();

    public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff,
            short outOffset);

    public abstract void update(byte[] inBuff, short inOffset, short inLength);

    public abstract void reset();
}
