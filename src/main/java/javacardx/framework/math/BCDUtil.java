/*
 * Converts between BCD and hex byte layouts and checks whether bytes are valid BCD. Each public
 * method passes its arguments, in the same order, to a package-private native routine that does
 * the work.
 */
package javacardx.framework.math;

final public class BCDUtil {

    public static short getMaxBytesSupported() {
        // A constant of 8 bytes is reported, and nothing in this class checks lengths against it.
        return 8;
    }

    public static short convertToHex(byte[] bcdArray, short bOff, short bLen, byte[] hexArray, short outOff) {
        return convertToHex1(bcdArray, bOff, bLen, hexArray, outOff);
    }

    public static short convertToBCD(byte[] hexArray, short bOff, short bLen, byte[] bcdArray, short outOff) {
        return convertToBCD1(hexArray, bOff, bLen, bcdArray, outOff);
    }

    public static boolean isBCDFormat(byte[] bcdArray, short bOff, short bLen) {
        return isBCDFormat1(bcdArray, bOff, bLen);
    }

    static native short convertToBCD1(byte[] hexBuf, short bOff, short bCnt, byte[] bcdBuf, short bcdOff);

    static native short convertToHex1(byte[] bcdBuf, short bOff, short bCnt, byte[] hexBuf, short hOff);

    static native boolean isBCDFormat1(byte[] bcdBuf, short bOff, short bCnt);
}
