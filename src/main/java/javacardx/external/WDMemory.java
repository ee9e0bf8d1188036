/*
 * Gives Mifare memory access by handing every read and write straight to static native routines.
 * Building an instance also reports the memory size to the caller through the array it supplies.
 */
package javacardx.external;

class WDMemory implements MemoryAccess {

    private byte memoryType;

    WDMemory(byte memoryType, short[] wSize, short offset) {
        this.memoryType = memoryType;
        // The native size is stored in the caller's array at the given offset, so wSize must have
        // a slot there or the array store throws.
        wSize[offset] = getMifareSize();
    }

    @Override
    public short readData(byte[] dest, short destOff, byte[] authKey, short authKeyOff, short authKeyBlen, short otherSector, short otherBlock, short otherLen) throws ExternalException {
        // Arguments pass unchanged, in order, to the native routine.
        return memoryReadData(dest, destOff, authKey, authKeyOff, authKeyBlen, otherSector, otherBlock, otherLen);
    }

    @Override
    public boolean writeData(byte[] src, short srcOff, short srcBlen, byte[] authKey, short authKeyOff, short authKeyBlen, short otherSector, short otherBlock) throws ExternalException {
        // The native routine's boolean result is returned unchanged, and any ExternalException it
        // raises passes through to the caller.
        return memoryWriteData(src, srcOff, srcBlen, authKey, authKeyOff, authKeyBlen, otherSector, otherBlock);
    }

    public static native short getMifareSize();

    public static native short memoryReadData(byte[] dest, short destOff, byte[] authKey, short authKeyOff, short authKeyBlen, short otherSector, short otherBlock, short otherLen) throws ExternalException;

    public static native boolean memoryWriteData(byte[] src, short srcOff, short srcBlen, byte[] authKey, short authKeyOff, short authKeyBlen, short otherSector, short otherBlock) throws ExternalException;
}
