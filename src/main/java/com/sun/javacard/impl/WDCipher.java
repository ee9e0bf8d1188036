package com.sun.javacard.impl;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

/**
 * transientData holds a state flag at [0] and a buffered length short at [1..2], followed by
 * blockSize bytes. transientData1 holds the CBC IV or the buffered RSA input.
 */
public class WDCipher extends Cipher {
    private static final short DES_IV_LENGTH = 8;
    private static final short AES_IV_LENGTH = 16;
    private static final short DES_BLOCK_SIZE = 8;
    private static final short AES_BLOCK_SIZE = 16;
    private static final short MAX_RSA_BLOCK_SIZE = 256;
    
    private byte algorithm;
    private Key key;
    private byte mode;
    private byte[] transientData;
    private byte[] transientData1;

    /**
     * Cipher constructor
     * @param algorithm the algorithm code
     * @param externalAccess true to allocate the transient data as cleared
     *     on reset, false to allocate it as cleared on deselect.
     */
    public WDCipher(byte algorithm, boolean externalAccess)
    {
        // Allocate transient storage for algorithms that use IVs or padding
        // or for those that have multi-block modes.
        byte eventCode;
        short blockSize = 0;
        
        // true keeps the state until card reset; false loses it when the applet is deselected.
        if (externalAccess == true)
            eventCode = JCSystem.CLEAR_ON_RESET;
        else
            eventCode = JCSystem.CLEAR_ON_DESELECT;
        
        // Which algorithm do they want?
        switch (algorithm)
        {
        // Any other algorithm code fails here, so later switches only ever see the codes listed
        // below.
        default:
        	CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        	break;
        	
        case Cipher.ALG_DES_CBC_NOPAD:
        case Cipher.ALG_DES_CBC_ISO9797_M1:
        case Cipher.ALG_DES_CBC_ISO9797_M2:
        case Cipher.ALG_DES_CBC_PKCS5:
            // Falls through so that CBC variants get the IV array and also take the DES block
            // size.
            transientData1 = JCSystem.makeTransientByteArray(DES_IV_LENGTH, eventCode);
            
        case Cipher.ALG_DES_ECB_NOPAD:
        case Cipher.ALG_DES_ECB_ISO9797_M1:
        case Cipher.ALG_DES_ECB_ISO9797_M2:
        case Cipher.ALG_DES_ECB_PKCS5:
            blockSize = DES_BLOCK_SIZE;
            break;
            
        case Cipher.ALG_RSA_NOPAD:
        case Cipher.ALG_RSA_PKCS1:
        	blockSize = 0;
        	// The RSA buffer is a persistent array, not a transient one. 256 bytes fits a modulus
        	// of up to 2048 bits.
        	transientData1 = new byte[MAX_RSA_BLOCK_SIZE];
        	break;

        case Cipher.ALG_AES_BLOCK_128_CBC_NOPAD:
            // Falls through to pick up the 16-byte AES block size.
            transientData1 = JCSystem.makeTransientByteArray(AES_IV_LENGTH, eventCode);

        case Cipher.ALG_AES_BLOCK_128_ECB_NOPAD:
            blockSize = AES_BLOCK_SIZE;
            break;
        }
        // plus 3 for the state flag and the buffered data length
        transientData = JCSystem.makeTransientByteArray((short) (blockSize + 3), eventCode);
        this.algorithm = algorithm;
    }
    
    /**
     * Checks the mode, the key and the key type against the algorithm family. It stores nothing,
     * so a failed check leaves the previous key and mode in place.
     */
    private void initCommon(Key theKey, byte theMode) 
    {
        // Check the arguments.
        if (theMode != MODE_DECRYPT && theMode != MODE_ENCRYPT)
        	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        // Must come before isInitialized, which would fail on a null key.
        if (theKey == null)
        	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        if (!theKey.isInitialized())
        	CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
                
        // Check that the key matches the algorithm
        switch(algorithm)
        {
        case Cipher.ALG_DES_CBC_NOPAD:
        case Cipher.ALG_DES_CBC_ISO9797_M1:
        case Cipher.ALG_DES_CBC_ISO9797_M2:
        case Cipher.ALG_DES_CBC_PKCS5:
        case Cipher.ALG_DES_ECB_ISO9797_M1:
        case Cipher.ALG_DES_ECB_ISO9797_M2:
        case Cipher.ALG_DES_ECB_NOPAD:
        case Cipher.ALG_DES_ECB_PKCS5:
            if (theKey.getType() != KeyBuilder.TYPE_DES &&
            	theKey.getType() != KeyBuilder.TYPE_DES_TRANSIENT_RESET &&
            	theKey.getType() != KeyBuilder.TYPE_DES_TRANSIENT_DESELECT) {
            	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            break;
            
        case Cipher.ALG_RSA_NOPAD:
        case Cipher.ALG_RSA_PKCS1:
            if (theKey.getType() != KeyBuilder.TYPE_RSA_PRIVATE &&
            	theKey.getType() != KeyBuilder.TYPE_RSA_PUBLIC &&
            	theKey.getType() != KeyBuilder.TYPE_RSA_CRT_PRIVATE) {
            	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            break;

        case Cipher.ALG_AES_BLOCK_128_CBC_NOPAD:
        case Cipher.ALG_AES_BLOCK_128_ECB_NOPAD:
            if (theKey.getType() != KeyBuilder.TYPE_AES &&
            	theKey.getType() != KeyBuilder.TYPE_AES_TRANSIENT_DESELECT &&
            	theKey.getType() != KeyBuilder.TYPE_AES_TRANSIENT_RESET) {
            	CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            break;
            
        // Default is handled on switch in constructor.
        }
    }

    /**
     * Initializes the cipher object.
     * @param theKey the key object used for encryption
     * @param theMode one of MODE_DECRYPT or MODE_ENCRYPT
     * @throws CryptoException with the following reason codes:
     *  <li>CryptoException.ILLEGAL_VALUE if the mode argument
     *  does not match one of the values specified above.</li>
     *  <li>CryptoException.UNINITIALIZED_KEY if the key object
     *  has not been initialized.</li>
     */
    public void init(Key theKey, byte theMode) throws CryptoException
    {
        // Validate before storing anything. Zeroing transientData drops any buffered data and the
        // RSA flag.
        initCommon(theKey, theMode);
        this.key = theKey;
        this.mode = theMode;
        Util.arrayFillNonAtomic(transientData, (short) 0, (short) transientData.length, (byte) 0);
        
        // DES and AES CBC restart with an all-zero IV when none is supplied.
        if ((algorithm == Cipher.ALG_DES_CBC_NOPAD ||
            algorithm == Cipher.ALG_AES_BLOCK_128_CBC_NOPAD ||
            algorithm == Cipher.ALG_DES_CBC_ISO9797_M1 ||
            algorithm == Cipher.ALG_DES_CBC_ISO9797_M2 ||
            algorithm == Cipher.ALG_DES_CBC_PKCS5) &&
            transientData1 != null) {
            Util.arrayFillNonAtomic(transientData1, (short) 0, (short) transientData1.length, (byte) 0);
        }        
    }
    
    /**
     * Initializes the cipher object.
     * @param theKey the key object used for encryption
     * @param theMode one of MODE_DECRYPT or MODE_ENCRYPT
     * @param bArray the byte array containing algorithm specific
     *  initialization info.
     * @param bOff the offset into bArray.
     * @param bLen the byte length to be used within bArray.
     * @throws CryptoException with the following reason codes:
     *  <li>CryptoException.ILLEGAL_VALUE if the mode argument
     *  does not match one of the values specified above,
     *  if bLen does not match the IV length or if the
     *  algorithm does not take initialisation data.</li>
     *  <li>CryptoException.UNINITIALIZED_KEY if the key object
     *  has not been initialized.</li>
     * @throws NullPointerException if the bArray reference is invalid.
     * @throws ArrayIndexOutOfBoundsException if bOff or the bOff + bLen
     *  results in an out of bounds array reference.
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
    throws CryptoException, NullPointerException,
    ArrayIndexOutOfBoundsException
    {
	initCommon(theKey, theMode);

	if ((algorithm == Cipher.ALG_AES_BLOCK_128_CBC_NOPAD ))
    {
		// The IV must be exactly 16 bytes, the array size made in the constructor.
		if (bLen != transientData1.length) {CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);}
		Util.arrayCopy(bArray,bOff, transientData1, (short) 0, bLen);		
    }
	else if ((algorithm == Cipher.ALG_DES_CBC_ISO9797_M1 ||
	        algorithm == Cipher.ALG_DES_CBC_ISO9797_M2 ||
	        algorithm == Cipher.ALG_DES_CBC_NOPAD ||
	        algorithm == Cipher.ALG_DES_CBC_PKCS5)) { 
		// The IV must be exactly 8 bytes.
		if (bLen != transientData1.length) {CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);}
		Util.arrayCopy(bArray,bOff, transientData1, (short) 0, bLen); 	
	}
	else if ((algorithm == Cipher.ALG_RSA_NOPAD) || (algorithm == Cipher.ALG_RSA_PKCS1))
	{
		// RSA accepts no initialisation data.
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	} 
	
	// ECB modes never allocate transientData1, so they reject initialisation data here.
	if (transientData1 == null) CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);

    this.key = theKey;
    this.mode = theMode;
    Util.arrayFillNonAtomic(transientData, (short) 0, (short) transientData.length, (byte) 0);

    }
    
    /**
     * Get the algorithm code used for this Cipher
     */
    public byte getAlgorithm()
    {
        return algorithm;
    }
     
    protected void clear()
    {
        Util.arrayFillNonAtomic(transientData, (short) 0, (short) transientData.length, (byte) 0);
        // Only transient IV arrays are zeroed. The persistent RSA buffer is skipped, but with the
        // flag reset the next update overwrites it from offset 0.
        if (JCSystem.isTransient(transientData1) != JCSystem.NOT_A_TRANSIENT_OBJECT) {
            Util.arrayFillNonAtomic(transientData1, (short) 0, (short) transientData1.length, (byte) 0);        	
        }
    }

    
    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
    throws CryptoException, NullPointerException,
    ArrayIndexOutOfBoundsException
    {
        short len;
        
        // clear runs in finally, so the state is reset even when update or the final step throws.
        try {
            len = update(inBuff, inOffset, inLength, outBuff, outOffset);
            // Final output goes right after the update output. If update wrote 16 bytes, it is
            // written at outOffset + 16.
            len += doFinal(outBuff, (short)(outOffset + len));
        }
        finally {
            clear();
        }
        return len;
        
    }
    
    // For RSA this method just stashes away the data until doFinal
    public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
    throws CryptoException, NullPointerException,
    ArrayIndexOutOfBoundsException
    {
	    	if (algorithm != Cipher.ALG_RSA_PKCS1 &&
	    			algorithm != Cipher.ALG_RSA_NOPAD) {
	    		return update1(inBuff, inOffset, inLength, outBuff, outOffset);
	    	}
    		// A null key means init was never called.
    		if (key == null) {CryptoException.throwIt(CryptoException.INVALID_INIT);}
	    		// Size in bytes. A 1024-bit key allows 128 bytes of input in total.
	    		short maxLength = getKeyLength();
	    		
	    		if (transientData[0] == 1) {
	    			short offset = Util.getShort(transientData, (short) 1);
	    			// With 100 bytes already buffered and inLength 40, dataLen is 140, which
	    			// exceeds 128 and throws.
	    			short dataLen = (short) (offset + inLength);
		    		if (dataLen > maxLength) {CryptoException.throwIt(CryptoException.ILLEGAL_USE);}
		    		
		    		Util.setShort(transientData, (short) 1, dataLen);
		    	    		        
		    		Util.arrayCopyNonAtomic(inBuff, inOffset, transientData1, offset, inLength);
	    		}
	    		else {
		    		if (inLength > maxLength) {CryptoException.throwIt(CryptoException.ILLEGAL_USE);}
		    	    		        
		    		transientData[0] = 1;
		    		Util.setShort(transientData, (short) 1, inLength);
		    	    		        
		    		Util.arrayCopyNonAtomic(inBuff, inOffset, transientData1, (short) 0, inLength);
	    		}
	    
	    		// RSA produces no output until doFinal.
	    		return 0;
    }
    
    private native short update1(byte [] inBuff, short inOffset, short inLength, byte [] outBuff, short outOffset)        
    throws CryptoException, NullPointerException,
	    		    ArrayIndexOutOfBoundsException;
    
    private native short doFinal(byte [] outBuff, short outOffset)
    throws CryptoException, NullPointerException,
    ArrayIndexOutOfBoundsException;
    
    /**
     * Requires a key set by init. getSize is in bits, so 2048 >> 3 gives 256.
     */
    public short getKeyLength() {
        // This returns the operational key size in *bytes*.  
        return (short) (key.getSize() >> 3);
    }
	
	
}
