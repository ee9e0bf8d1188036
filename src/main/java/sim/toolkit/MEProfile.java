package sim.toolkit;

import com.garbebex.care.HandlerImplement;

/**
 * Static facade only; every call goes to HandlerImplement.
 */
public final class MEProfile {
    private MEProfile() { }
    
    /**
     * The byte mask is sign-extended to short before the shared check. For example, 0x7F stays
     * 0x007F, but 0x80 becomes 0xFF80 (-128).
     */
    public static boolean check(byte mask) throws ToolkitException {
        return HandlerImplement.check(mask);
    }
    
    public static boolean check(byte[] mask, short offset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        return HandlerImplement.check(mask, offset, length);
    }
    
    public static boolean check(short mask) throws ToolkitException {
        return HandlerImplement.check(mask);
    }
    
    public static short getValue(short freeMemID, short prefMode) throws ToolkitException {
        return HandlerImplement.getValue(freeMemID, prefMode);
    }
    
    public static short copy(short freeMemID, byte[] dstBuffer, short offset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, ToolkitException {
        return HandlerImplement.copy(freeMemID, dstBuffer, offset, length);
    }
}
