package chip;

import javacardx.external.ExternalException;

/**
 * The chip's stand-in: the Mifare memory behind javacardx.external.WDMemory, kept by the chip (it
 * survives card resets). 16 sectors of 4 blocks of 16 bytes; the last block of each sector is
 * its trailer: key A (6 bytes), access bits (4), key B (6), delivered as FF..FF, FF0780 69, FF..FF.
 * Each access presents a 6-byte key, which must be the sector's key A or key B. Block 0 of sector
 * 0 is the manufacturer block and cannot be written.
 */
public final class WDMemory {

	private static final int SECTORS = 16;
	private static final int BLOCKS = 4;
	private static final int BLOCK_SIZE = 16;
	private static final int KEY_LENGTH = 6;

	private static final byte[] MEMORY = new byte[SECTORS * BLOCKS * BLOCK_SIZE];

	static {
		byte[] trailer = Hex.decode("FFFFFFFFFFFF FF078069 FFFFFFFFFFFF");
		for (int s = 0; s < SECTORS; s++) {
			System.arraycopy(trailer, 0, MEMORY, (s * BLOCKS + BLOCKS - 1) * BLOCK_SIZE, BLOCK_SIZE);
		}
	}

	private WDMemory() {
	}

	/** The size of the memory in bytes. */
	public static short getMifareSize() {
		return (short) MEMORY.length;
	}

	public static synchronized short memoryReadData(byte[] buffer, short offset, byte[] dataFilter, short bOff1,
			short bLen1, short wMUnit, short recNumPos, short dSize) {
		int at = address(dataFilter, bOff1, bLen1, wMUnit, recNumPos, dSize);
		System.arraycopy(MEMORY, at, buffer, offset, dSize);
		return dSize;
	}

	public static synchronized boolean memoryWriteData(byte[] buffer, short offset, short bLen, byte[] tokens,
			short bOff1, short bLen1, short wMUnit, short recNumPos) {
		if (bLen % BLOCK_SIZE != 0) {
			ExternalException.throwIt(ExternalException.INVALID_PARAM);
		}
		int at = address(tokens, bOff1, bLen1, wMUnit, recNumPos, bLen);
		if (at == 0) {
			return false;
		}
		System.arraycopy(buffer, offset, MEMORY, at, bLen);
		return true;
	}

	/**
	 * Checks the range (len bytes from the block, within its sector) and the key; returns the
	 * address of the block.
	 */
	private static int address(byte[] key, short keyOff, short keyLen, short sector, short block, short len) {
		if (sector < 0 || sector >= SECTORS || block < 0 || block >= BLOCKS || len <= 0
				|| len > (BLOCKS - block) * BLOCK_SIZE || keyLen != KEY_LENGTH) {
			ExternalException.throwIt(ExternalException.INVALID_PARAM);
		}
		int trailer = (sector * BLOCKS + BLOCKS - 1) * BLOCK_SIZE;
		byte[] k = new byte[KEY_LENGTH];
		System.arraycopy(key, keyOff, k, 0, KEY_LENGTH);
		if (!java.util.Arrays.equals(k, 0, KEY_LENGTH, MEMORY, trailer, trailer + KEY_LENGTH)
				&& !java.util.Arrays.equals(k, 0, KEY_LENGTH, MEMORY, trailer + 10, trailer + 16)) {
			ExternalException.throwIt(ExternalException.INTERNAL_ERROR);
		}
		return (sector * BLOCKS + block) * BLOCK_SIZE;
	}
}
