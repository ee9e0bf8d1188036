/*
 * Base for the signature classes, holding the algorithm, mode, key and two transient buffers that
 * subclasses allocate. init validates the key and mode and zeroes the buffers; subclass init then
 * records the key and mode. The one-shot sign and verify check the mode, pass the input to update,
 * and finish with the two-argument sign or the three-argument verify. They call clear in finally,
 * so it runs on every exit, including a throw. getLength maps each algorithm to its MAC size.
 */
package javacard.security;

import javacard.framework.Util;

/**
 * Base implementation, never instantiated
 *
 */
abstract class WDSignature extends Signature {
	
	 /**Constant defining the ALG_DES_MAC4_ISO9797_1_M2_ALG3 mode.*/
    protected static final byte ALG_DES_MAC4_ISO9797_1_M2_ALG3 = 0x13;
    /**Constant defining the ALG_DES_MAC8_ISO9797_1_M2_ALG3 mode.*/
    protected static final byte ALG_DES_MAC8_ISO9797_1_M2_ALG3 = 0x14;    
    /**Constant defining the ALG_DES_MAC4_ISO9797_1_M1_ALG3 mode.*/
    protected static final byte ALG_DES_MAC4_ISO9797_1_M1_ALG3 = 0x2f;
    /**Constant defining the ALG_DES_MAC8_ISO9797_1_M1_ALG3 mode.*/
    protected static final byte ALG_DES_MAC8_ISO9797_1_M1_ALG3 = 0x30;
    
    
    /**
     * IV and block sizes are in bytes.
     */
    protected static final short DES_IV_LENGTH = 8;
	
    protected static final short AES_IV_LENGTH = 16;
    
    protected static final short AES_BLOCK_SIZE = 16;
    
    protected static final short DES_BLOCK_SIZE = 8;
    
    protected static final byte RSA_DIGEST_LENGTH = 20;
    
    /**Maximum length of RSA blocks.*/
    protected static final short MAX_RSA_BLOCK_SIZE = 256;    
    
    /**
     * MAC output lengths in bytes, returned by getLength.
     */
    protected static final short SIG_DES_MAC4_LENGTH = 4;
    
    protected static final short SIG_DES_MAC8_LENGTH = 8;
    
    protected static final short SIG_AES_MAC_LENGTH = 16;
    
    protected static final byte STATE_INIT = (byte)0x00;
    
    protected static final byte STATE_UPDATE = (byte)0x02;

    /**
     * Set by subclass constructors; it selects the buffer sizes, the key checks and the MAC
     * length.
     */
    protected byte algorithm;
     
    /**
     * Recorded by subclass init; the one-shot sign and verify throw INVALID_INIT unless it matches
     * their operation.
     */
    protected byte mode;     

    
    /**
     * Null until a subclass init completes; getLength throws INVALID_INIT while it is null.
     */
    protected Key key;

    protected byte[] transientData;
    
    
    /**
     * May be null in a subclass, so init zeroes it only when it is present.
     */
    protected byte[] transientData1;
     
    protected MessageDigest msgDigest;
    
    
    /**
     * Clears the transient working data.
     */    
    protected abstract void clear();


    public void init(
        Key theKey,
        byte theMode)
            throws CryptoException {
        // The checks run in order: null key, then uninitialized key, then mode. A null key
        // therefore gives ILLEGAL_VALUE before isInitialized is ever called on it.
        if (theKey == null) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        } // if (theKey == null)

        if (!theKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        } // if(!theKey.isInitialized())

        // Only MODE_VERIFY and MODE_SIGN pass; any other value reaches the throw.
        if (theMode == MODE_VERIFY || theMode == MODE_SIGN) {
        } else {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // transientData is filled unconditionally, so the subclass must allocate it before init is
        // called.
        Util.arrayFillNonAtomic(this.transientData, (short) 0, (short) this.transientData.length, (byte) 0);

        if (this.transientData1 != null) {
            Util.arrayFillNonAtomic(this.transientData1, (short) 0, (short) this.transientData1.length, (byte) 0);
        }
    }


    public byte getAlgorithm() {
        return this.algorithm;
    }


    public short getLength() throws CryptoException {
        if (this.key == null) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        
        // The key is checked again here because it can be cleared after init.
        if (!this.key.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        switch (this.algorithm) {
            case ALG_DES_MAC4_NOPAD:
            case ALG_DES_MAC4_ISO9797_M1:
            case ALG_DES_MAC4_ISO9797_M2:
            case ALG_DES_MAC4_PKCS5:
            case ALG_DES_MAC4_ISO9797_1_M2_ALG3:
            case ALG_DES_MAC4_ISO9797_1_M1_ALG3:
                return SIG_DES_MAC4_LENGTH;

            case ALG_DES_MAC8_NOPAD:
            case ALG_DES_MAC8_ISO9797_M1:
            case ALG_DES_MAC8_ISO9797_M2:
            case ALG_DES_MAC8_PKCS5:
            case ALG_DES_MAC8_ISO9797_1_M2_ALG3:
            case ALG_DES_MAC8_ISO9797_1_M1_ALG3:
                return SIG_DES_MAC8_LENGTH;

            case ALG_AES_MAC_128_NOPAD:
                return SIG_AES_MAC_LENGTH;

            default:
                // Algorithms outside the listed DES and AES MACs give -1.
                return (short) -1;
        }
    }


    public abstract short sign(
        byte[] sigBuff,
        short sigOffset)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException;


    public short sign(
        byte[] inBuff,
        short inOffset,
        short inLength,
        byte[] sigBuff,
        short sigOffset)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException
    {
        try{
        	// The mode check is inside try, so even a call in the wrong mode runs clear and wipes
        	// the working buffers.
        	if (MODE_SIGN != mode) {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }
        
            update(inBuff, inOffset, inLength);
        
            return sign(sigBuff, sigOffset);
        }
        finally{
        	clear();
        }

    }


    public abstract boolean verify(
        byte[] sigBuff,
        short sigOffset,
        short sigLength)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException;


    public boolean verify(
        byte[] inBuff,
        short inOffset,
        short inLength,
        byte[] sigBuff,
        short sigOffset,
        short sigLength)
            throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException {
        
    	try{
    		// A verify on an instance set up for signing throws INVALID_INIT, and clear still
    		// runs.
    		if (MODE_VERIFY != mode) {
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            }

            update(inBuff, inOffset, inLength);

            return verify(sigBuff, sigOffset, sigLength);
        }
        finally{
        	clear();
        }
    	
    }
}
