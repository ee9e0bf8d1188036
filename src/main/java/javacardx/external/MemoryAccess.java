package javacardx.external;

/**
 * Access to an external memory subsystem, e.g. the sectors and blocks of a Mifare memory. Each
 * access presents the sector's authentication key.
 */
public interface MemoryAccess {

    /**
     * Reads otherLen bytes from block otherBlock of sector otherSector into dest.
     * @return the number of bytes read.
     */
    short readData(byte[] dest, short destOff, byte[] authKey, short authKeyOff, short authKeyBlen,
            short otherSector, short otherBlock, short otherLen) throws ExternalException;

    /**
     * Writes srcBlen bytes of src to block otherBlock of sector otherSector.
     * @return true if the data was written.
     */
    boolean writeData(byte[] src, short srcOff, short srcBlen, byte[] authKey, short authKeyOff,
            short authKeyBlen, short otherSector, short otherBlock) throws ExternalException;
}
