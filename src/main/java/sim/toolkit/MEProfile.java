package sim.toolkit;

import com.garbebex.care.HandlerImplement;

/**
 * Static facade only; every call goes to HandlerImplement.
 */
public final class MEProfile {
    private MEProfile() { }
    
    /**
     * The byte index is sign-extended to short before the shared check. For example, 0x7F stays
     * 0x007F, but 0x80 becomes 0xFF80 (-128).
     */
    public static boolean check(byte index) throws ToolkitException {
        return HandlerImplement.check(index);
    }
    
    public static boolean check(byte[] mask, short offset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        return HandlerImplement.check(mask, offset, length);
    }
    
    public static boolean check(short index) throws ToolkitException {
        return HandlerImplement.check(index);
    }
    
    public static short getValue(short indexMSB, short indexLSB) throws ToolkitException {
        return HandlerImplement.getValue(indexMSB, indexLSB);
    }
    
    public static short copy(short startOffset, byte[] dstBuffer, short offset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, ToolkitException {
        return HandlerImplement.copy(startOffset, dstBuffer, offset, length);
    }
}
