package chip;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The chip's stand-in: the card VM's addressable memory, a byte array. The installer's linkers
 * allocate the components of a loaded CAP file here, read and write them by address, and register
 * the addresses other packages reach through references (a reference is 0x8000 plus an index into
 * the reference table, so it never looks like an internal offset). The chip also records the export
 * component and the exception table of each package, and the debug information of a loaded package.
 */
public final class Memory {

	/** The size of the memory; address 0 is never handed out, so 0 means "no memory". */
	static final int SIZE = 0x40000;

	static final byte[] MEM = new byte[SIZE];

	/** An allocated block: its size, its package and the tag of the component it holds. */
	static final class Block {
		final int size;
		final byte packageId;
		final byte tag;

		Block(int size, byte packageId, byte tag) {
			this.size = size;
			this.packageId = packageId;
			this.tag = tag;
		}
	}

	/** The allocated blocks by address. */
	static final TreeMap<Integer, Block> BLOCKS = new TreeMap<>();

	/** The reference table: index to address and to the package that added it; index 0 is unused. */
	static final int MAX_REFERENCES = 0x7FFF;
	static final int[] REF_ADDRESS = new int[MAX_REFERENCES + 1];
	static final byte[] REF_PACKAGE = new byte[MAX_REFERENCES + 1];

	/** The exception tables the VM knows of: package id to the address of its method component. */
	static final Map<Byte, Integer> EXC_TABLES = new HashMap<>();

	/** The debug information of the loaded packages: AID (hex) to component addresses. */
	static final Map<String, int[]> DEBUG_INFO = new HashMap<>();

	private Memory() {
	}

	public static byte readByte(int address, short offset) {
		return MEM[address + offset];
	}

	public static short readShort(int address, short offset) {
		int a = address + offset;
		return (short) (((MEM[a] & 0xFF) << 8) | (MEM[a + 1] & 0xFF));
	}

	public static void writeShort(int address, short offset, short value) {
		int a = address + offset;
		MEM[a] = (byte) (value >> 8);
		MEM[a + 1] = (byte) value;
	}

	/** Copies bytes of an array into the memory. */
	public static void writeBytes(int address, short offset, byte[] src, short srcOff, short length) {
		System.arraycopy(src, srcOff, MEM, address + offset, length & 0xFFFF);
	}

	/** Returns the address a reference stands for, or 0 for an unknown reference. */
	public static int getReferenceAddress(short reference) {
		int index = reference & 0x7FFF;
		if ((reference & 0x8000) == 0 || index == 0) {
			return 0;
		}
		return REF_ADDRESS[index];
	}

	/** Registers an address for a package and returns its reference, or 0 when the table is full. */
	public static short addReferenceAddress(int address, byte packageId) {
		for (int i = 1; i <= MAX_REFERENCES; i++) {
			if (REF_ADDRESS[i] == 0) {
				REF_ADDRESS[i] = address;
				REF_PACKAGE[i] = packageId;
				return (short) (0x8000 | i);
			}
		}
		return 0;
	}

	/** Returns the address of the export component of a package, or 0 when it has none. */
	public static int getPackageExportComponent(byte packageId) {
		for (Map.Entry<Integer, Block> e : BLOCKS.entrySet()) {
			if (e.getValue().packageId == packageId && e.getValue().tag == 10) {
				return e.getKey();
			}
		}
		return 0;
	}

	/** Registers the exception handler table of a package: the one in its method component. */
	public static void addExcTable(byte packageId) {
		for (Map.Entry<Integer, Block> e : BLOCKS.entrySet()) {
			if (e.getValue().packageId == packageId && e.getValue().tag == 7) {
				EXC_TABLES.put(packageId, e.getKey());
			}
		}
	}

	/** Records the debug information of a loaded package: its AID and its component addresses. */
	public static void installDebugInfo(byte aidLength, byte[] aid, int[] componentAddresses) {
		DEBUG_INFO.put(Hex.encode(aid, 0, aidLength), componentAddresses.clone());
	}

	/**
	 * Allocates a block of size bytes (unsigned) for a component of a package, first fit.
	 * Returns its address, or 0 when there is no room.
	 */
	public static int allocate(byte packageId, byte tag, short size) {
		int length = Math.max(1, size & 0xFFFF);
		int address = 0x10;
		for (Map.Entry<Integer, Block> e : BLOCKS.entrySet()) {
			if (e.getKey() - address >= length) {
				break;
			}
			address = e.getKey() + e.getValue().size;
		}
		if (address + length > SIZE) {
			return 0;
		}
		java.util.Arrays.fill(MEM, address, address + length, (byte) 0);
		BLOCKS.put(address, new Block(length, packageId, tag));
		return address;
	}

	/** Frees the block at this address. */
	public static void free(int address) {
		BLOCKS.remove(address);
	}

	/** Frees every block, reference and exception table of a package. */
	public static void freePackage(byte packageId) {
		BLOCKS.values().removeIf(b -> b.packageId == packageId);
		for (int i = 1; i <= MAX_REFERENCES; i++) {
			if (REF_ADDRESS[i] != 0 && REF_PACKAGE[i] == packageId) {
				REF_ADDRESS[i] = 0;
			}
		}
		EXC_TABLES.remove(packageId);
	}

	/** Returns the address of the block holding this address, or 0 when none does. */
	public static int getBlockAddress(int address) {
		Map.Entry<Integer, Block> e = BLOCKS.floorEntry(address);
		if (e == null || address >= e.getKey() + e.getValue().size) {
			return 0;
		}
		return e.getKey();
	}
}
