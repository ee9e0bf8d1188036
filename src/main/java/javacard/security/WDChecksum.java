/*
 * Computes ISO 3309 CRC-16 or CRC-32 checksums, keeping the running value in a transient array
 * whose size matches the checksum width (2 or 4 bytes). init presets that value, the native update
 * is called on the input, and doFinal runs a last update, then writes the complement of each byte
 * of initData to the output. It then zeroes the array, so the next checksum starts from zero
 * unless init is called again. The array is cleared on reset when externalAccess is true,
 * otherwise on applet deselect.
 */
package javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;

class WDChecksum extends Checksum {

    private byte algorithm;
    private byte[] initData;
    /**Length of various checksum algorithms, in bytes. */
    private static final short LENGTH_CRC_16 = 2;
    private static final short LENGTH_CRC_32 = 4;

    
    /**
     * Any algorithm other than the two CRC constants throws NO_SUCH_ALGORITHM before allocation,
     * so an accepted instance never has a zero-length array.
     */
    WDChecksum(byte CRCAlgo, boolean externalAccess) {
        short length = 0;

        switch (CRCAlgo) {
            case ALG_ISO3309_CRC16:
                length = LENGTH_CRC_16;
                break;
            case ALG_ISO3309_CRC32:
                length = LENGTH_CRC_32;
                break;
            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }

        this.algorithm = CRCAlgo;        
        if (externalAccess) {
            initData = JCSystem.makeTransientByteArray(length, JCSystem.CLEAR_ON_RESET);
        } else {
            initData = JCSystem.makeTransientByteArray(length, JCSystem.CLEAR_ON_DESELECT);
        }
        // The running value starts as all zero bytes.
        Util.arrayFillNonAtomic(initData, (short) 0, (short) initData.length, (byte) 0);
    }

    public void init(byte[] bArray, short bOff, short bLen) throws CryptoException {
        // Any algorithm other than CRC16 is treated as CRC32, which holds because the constructor
        // accepts only those two.
        short length = (ALG_ISO3309_CRC16 == algorithm) ? LENGTH_CRC_16 : LENGTH_CRC_32;
        // The preset must be exactly the checksum width: for example, a 4-byte preset on a CRC16
        // instance throws ILLEGAL_VALUE.
        if (length != bLen) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        Util.arrayCopy(bArray, bOff, this.initData, (short) 0, bLen);
    }

    public byte getAlgorithm() {
        return algorithm;
    }


    public short doFinal(
            byte[] inBuff,
            short inOffset,
            short inLength,
            byte[] outBuff,
            short outOffset) {
		try {
	        update(inBuff, inOffset, inLength);
	
	        // Each output byte is the bitwise complement of the running byte, e.g. 0x0F becomes
	        // 0xF0.
	        if (ALG_ISO3309_CRC16 == algorithm) {
	        	NativeMethods.checkArrayArgs(outBuff, outOffset, LENGTH_CRC_16);
	            outBuff[(short)(outOffset+0)] = (byte) ~initData[0];
	            outBuff[(short)(outOffset+1)] = (byte) ~initData[1];
	            return LENGTH_CRC_16;
	        } else {
	        	NativeMethods.checkArrayArgs(outBuff, outOffset, LENGTH_CRC_32);
	            outBuff[(short)(outOffset+0)] = (byte) ~initData[0];
	            outBuff[(short)(outOffset+1)] = (byte) ~initData[1];
	            outBuff[(short)(outOffset+2)] = (byte) ~initData[2];
	            outBuff[(short)(outOffset+3)] = (byte) ~initData[3];
	            return LENGTH_CRC_32;
	        }
		}
		finally {
			// This runs in finally, so the running value is zeroed even when update or the bounds
			// check throws.
			Util.arrayFillNonAtomic(this.initData, (short) 0, (short) this.initData.length, (byte) 0);
		}
    }

    public native void update(byte[] inBuff, short inOffset, short inLength);
}
