package javacard.security;

/**
 * Abstract CRC checksum; getInstance always returns a WDChecksum, which rejects any algorithm
 * except the two constants below.
 */
public abstract class Checksum {
 
    /**
     * Checksum algorithm ALG_ISO3309_CRC16
     *
     */
    public static final byte ALG_ISO3309_CRC16 = 1;
    /**
     * Checksum algorithm ALG_ISO3309_CRC32
     *
     */
    public static final byte ALG_ISO3309_CRC32 = 2;    
    
    /**
    * Returns a Checksum instance of the selected algorithm
    * @param algorithm - the desired CRC algorithm
    * @param externalAccess - the desired Memory Space.
    * @return the checksum instance needed
    * @throws CryptoException with the following reason codes:
    * CryptoException.NO_SUCH_ALGORITHM is thrown if the requested algorithm
    * unavailable
    */
    public static final Checksum getInstance(byte algorithm,
        boolean externalAccess)
        throws CryptoException {
        // externalAccess only picks when the transient CRC register is cleared, at card reset
        // rather than at applet deselect.
        return new WDChecksum(algorithm, externalAccess);
    }

    protected Checksum() {
    }


    /**
     * WDChecksum requires bLen to equal the CRC length, 2 or 4 bytes.
     */
    public abstract void init(
        byte[] bArray,
        short bOff,
        short bLen) throws CryptoException;


    public abstract byte getAlgorithm();


    public abstract short doFinal(
        byte[] inBuff,
        short inOffset,
        short inLength,
        byte[] outBuff,
        short outOffset);


    public abstract void update(
        byte[] inBuff,
        short inOffset,
        short inLength);
}
