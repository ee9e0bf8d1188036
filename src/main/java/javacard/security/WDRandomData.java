/*
 * Random data generator that records the requested algorithm type and produces its output through
 * the native generateData.
 */
package javacard.security;

import com.sun.javacard.impl.NativeMethods;

class WDRandomData
    extends RandomData
{

    
    private byte RandomType;
    

    /**
     * The type is stored unchecked; RandomData.getInstance passes only its two defined constants.
     */
    WDRandomData(byte randtype)
    {
        this.RandomType = randtype;
    }


    public native void generateData(
        byte[] buffer,
        short offset,
        short length)
        throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException;


    public void setSeed(
        byte[] buffer,
        short offset,
        short length)
        throws CryptoException,
            NullPointerException,
            ArrayIndexOutOfBoundsException
    	{
    	// Only checks that the range lies within buffer; the seed bytes themselves are not used.
    	NativeMethods.checkArrayArgs(buffer, offset, length);
    }

}
