/*
 * Computes SHA or MD5 digests, with the hashing itself done by the native update and doFinal1. The
 * constructor allocates an 84-byte working array and a 4-byte array, both transient, cleared on
 * reset when externalAccess is true or on deselect otherwise. doFinal passes its last input to
 * update, writes the digest with doFinal1, and then calls reset, which zeroes the 4-byte array.
 */
package javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;

class WDMessageDigest extends MessageDigest {

    private static final byte STATE_CLEAR = (byte)0x00;
    private static final byte STATE_UPDATE = (byte)0x02;

    private byte[] transientData;
    private byte algorithm;
    private byte[] transientData1;
    private boolean externalAccess;


    /**
     * Constructor. Type of digest object instantiated is determined by the
     * argument to constructor.
     * @param tHashtype - implementation type of the MessageDigest instance
     * @param externalAccess - true if this implementation can be accessed
     * outside the applet firewall context.
     */
    WDMessageDigest(
            byte tHashtype, boolean externalAccess) {
        //check the supported algorithms
        switch (tHashtype) {
            // Both supported algorithms use the same 84-byte working array; any other type throws
            // NO_SUCH_ALGORITHM.
            case MessageDigest.ALG_SHA:
                this.transientData1 = JCSystem.makeTransientByteArray((short)84, (externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT));
             	break;
            case MessageDigest.ALG_MD5:
            	this.transientData1 = JCSystem.makeTransientByteArray((short)84, (externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT));
			break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }

        this.algorithm = tHashtype;
        this.externalAccess = externalAccess;
        transientData = JCSystem.makeTransientByteArray((short) 4, externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT);
    }


    public byte getAlgorithm() {
        return this.algorithm;
    }


    /**
     * Digest size in bytes: 20 for SHA and 16 for MD5. The 0 case cannot arise for an instance the
     * constructor accepted.
     */
    public byte getLength() {
        if (this.algorithm == MessageDigest.ALG_SHA) {
            return 20;
        } else if (this.algorithm == MessageDigest.ALG_MD5) {
            return 16;
        } else {
            return 0;
        }
    }


    public short doFinal(
            byte[] inBuff,
            short inOffset,
            short inLength,
            byte[] outBuff,
            short outOffset)
            throws NullPointerException,
            ArrayIndexOutOfBoundsException {
        // reset runs in finally, so the 4-byte array is zeroed even when update or doFinal1
        // throws.
        try{
	        update(inBuff, inOffset, inLength);
	        return doFinal1(outBuff, outOffset);
        }
        finally{
        	reset();
        }
    }


    public native void update(
            byte[] inBuff,
            short inOffset,
            short inLength)
            throws NullPointerException,
            ArrayIndexOutOfBoundsException;


    /**
     * Only the 4-byte array is zeroed; transientData1 keeps its contents.
     */
    public void reset() {
        Util.arrayFillNonAtomic(this.transientData, (short) 0, (short) this.transientData.length, (byte) 0);
    }


    public native short doFinal1(
            byte[] outBuff,
            short outOffset)
            throws NullPointerException,
            ArrayIndexOutOfBoundsException;



}
