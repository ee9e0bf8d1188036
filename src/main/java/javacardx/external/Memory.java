package javacardx.external;

// A Java card application or framework will use this class to support
// operations on an external memory type, e.g. Mifare sectors and blocks.
final public class Memory {
    public static final byte MEMORY_TYPE_MIFARE = ((byte) 1);
    public static final byte MEMORY_TYPE_EXTENDED_STORE = ((byte) 2);

    Memory() {
    }

    /**
     * Only MEMORY_TYPE_MIFARE yields an instance; every other type, MEMORY_TYPE_EXTENDED_STORE
     * included, gets null, so callers must check.
     */
    public static final MemoryAccess getMemoryAccessInstance(byte memoryType, short[] memorySize, short memorySizeOffset) throws ExternalException {
        if (memoryType == MEMORY_TYPE_MIFARE) {
            return new WDMemory(memoryType, memorySize, memorySizeOffset);
        } else {
            return null;
        }
    }
}
