package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.ISOException;

/**
 * Base of the installer and of the CAP component linkers. A CAP file arrives in LOAD blocks; each
 * linker reads its component (tag u1, size u2, info[size]) from the blocks into the chip's memory,
 * where its info item is kept without the tag and size, and links it there once it is complete.
 * Component addresses, sizes and completion are indexed by the component tag of the CAP format
 * (1 Header ... 10 Export).
 */
class Component {

	/** The APDU buffer: LOAD block data starts at offset 5. */
	static byte[] g_buffer;

	/** Absolute offset in g_buffer of the next byte to read, and the end of the block's data. */
	static short g_offset;
	static short g_max;

	/** Offset, from the start of the block's data, of the first CAP byte not yet processed. */
	static short gp_offset;

	/** The length of the block's data. */
	static short g_dataSize;

	/** The linker in progress (index into Installer.f_linkers) and whether it was initialised. */
	static byte gp_componentNum = 1;
	static byte inited;

	/** 0 while a component's tag and size are read, 1 while its info item is copied. */
	static byte saveComp;

	/** Absolute offset in g_buffer where the info bytes of this block start. */
	static short comp_offset;

	/** The info bytes of the current component not yet copied before this block. */
	static short g_componentSize;

	/** The bytes of the current component's tag and size read so far, and their values. */
	static byte g_headerRead;
	static byte g_compTag;
	static short g_compSize;

	/** The P2 (block number) of the previous LOAD, and the tag of the last component begun. */
	static byte pre_p2 = -1;
	static byte pre_tag;

	/** True while a LOAD block goes on with the components after a completed one. */
	static boolean theSameBlock = true;

	/** Per component tag: complete (1) or not, address of its info in memory, size of its info. */
	static byte[] g_loadComplete = new byte[12];
	static int[] g_componentAddresses = new int[12];
	static short[] g_requiredSize = new short[12];

	/** The header's flags (0x02 ACC_EXPORT, 0x04 ACC_APPLET) and minor CAP format version. */
	static byte g_capFlags;
	static byte g_capMinor;

	/** The installer's state: 0 idle, 4 installing, -1 after an error. */
	static byte g_currentState;

	/** The AID of the load file named by INSTALL [for load]. */
	static byte[] g_pkgAID = new byte[16];
	static byte g_pkgAIDLength;

	/** Whether a DAP is verified over the LOAD blocks. */
	static boolean dapVerify;

	/** The security domain INSTALL [for load] associates the load file with (0: the ISD). */
	static byte associateSD;

	/** A scratch area for copies between memory blocks. */
	private static byte[] f_scratch = new byte[32];

	/** Prepares the linker for a new component. */
	void init() throws InstallerException {
		saveComp = 0;
		g_headerRead = 0;
	}

	/** Processes the linker's component in the current block; see load for the results. */
	byte process() throws InstallerException {
		return 2;
	}

	/** Links the component once it is complete. */
	void postProcess() throws InstallerException {
	}

	/**
	 * The process of a linker: at the start of a block or after a complete component it reads the
	 * next tag; a tag that is not its own is left for the next linker (2). Otherwise it loads its
	 * component.
	 */
	byte processTag(byte myTag) throws InstallerException {
		resetSegmentProcessor();
		if (theSameBlock || g_loadComplete[pre_tag] != 0) {
			byte tag = getByte();
			if (tag < 1 || tag > 10) {
				InstallerException.throwIt((short) 0x6436);
			}
			g_offset--;
			if (tag != myTag) {
				return 2;
			}
			Installer.verifyAPDUOrder(tag);
			pre_tag = tag;
		}
		return load();
	}

	/** Positions the reading at the first unprocessed CAP byte of the current block. */
	static void resetSegmentProcessor() {
		g_offset = (short) (gp_offset + 5);
		g_max = (short) (g_dataSize + 5);
	}

	static byte getByte() {
		return g_buffer[g_offset++];
	}

	/**
	 * Reads the component from the current block: its tag and size (allocating its memory), then
	 * its info bytes into memory. Returns 0 when the block ends before the component does, 1 when
	 * the component is complete and the block goes on, 3 when both end together.
	 */
	static byte load() throws InstallerException {
		if (saveComp == 0) {
			while (g_headerRead < 3) {
				if (g_offset >= g_max) {
					return 0;
				}
				byte b = getByte();
				if (g_headerRead == 0) {
					g_compTag = b;
				} else if (g_headerRead == 1) {
					g_compSize = (short) ((b & 0xFF) << 8);
				} else {
					g_compSize |= (short) (b & 0xFF);
				}
				g_headerRead++;
			}
			g_headerRead = 0;
			if (g_componentAddresses[g_compTag] == 0) {
				if (g_requiredSize[g_compTag] != 0 && g_requiredSize[g_compTag] != g_compSize) {
					InstallerException.throwIt((short) 0x6A80);
				}
				g_requiredSize[g_compTag] = g_compSize;
				allocate(g_compTag);
			} else if (g_requiredSize[g_compTag] != g_compSize) {
				InstallerException.throwIt((short) 0x6A80);
			}
			g_componentSize = g_compSize;
			saveComp = 1;
			comp_offset = g_offset;
		}
		short available = (short) (g_max - g_offset);
		short length = available < g_componentSize ? available : g_componentSize;
		PackageMgr.writeBytes(g_componentAddresses[g_compTag],
				(short) (g_requiredSize[g_compTag] - g_componentSize), g_buffer, g_offset, length);
		g_offset += length;
		if (length < g_componentSize) {
			return 0;
		}
		gp_offset = (short) (g_offset - 5);
		return (g_offset >= g_max) ? (byte) 3 : (byte) 1;
	}

	/** Marks a component complete. */
	static void setComplete(short tag) {
		g_loadComplete[tag] = 1;
	}

	/** Allocates the memory of a component of the package being loaded and returns its address. */
	static int allocate(byte tag) throws InstallerException {
		int address = allocateBlock(tag, g_requiredSize[tag]);
		g_componentAddresses[tag] = address;
		return address;
	}

	/** Allocates a block of memory for the package being loaded. */
	static int allocateBlock(byte tag, short size) throws InstallerException {
		int address = PackageMgr.allocate(PackageMgr.g_newPackageIdentifier, tag, size);
		if (address == 0) {
			InstallerException.throwIt((short) 0x6A84);
		}
		return address;
	}

	/** Copies bytes from one place of the memory to another. */
	static void copyMemory(int src, short srcOff, int dest, short destOff, short length) {
		while (length > 0) {
			short n = length < (short) f_scratch.length ? length : (short) f_scratch.length;
			for (short i = 0; i < n; i++) {
				f_scratch[i] = NativeMethods.readByte(src, (short) (srcOff + i));
			}
			PackageMgr.writeBytes(dest, destOff, f_scratch, (short) 0, n);
			srcOff += n;
			destOff += n;
			length -= n;
		}
	}

	/** A reference byte (class_ref high byte, constant pool b1) with the top bit is external. */
	static boolean isExternal(byte b) {
		return (b & 0x80) != 0;
	}

	/** An external class_ref, or a reference registered in the chip, has the top bit set. */
	static boolean isExternal(short s) {
		return (s & (short) 0x8000) != 0;
	}

	/**
	 * Resolves an external class_ref (0x80 | package token, class token) to the reference the
	 * imported package's export component holds for that class.
	 */
	static short calculateExternalReference(byte componentTag, short classRef) throws InstallerException {
		byte pkgID = ImportComponent.getPkgID((byte) ((classRef >> 8) & 0x7F));
		int exportAddr = NativeMethods.getPackageExportComponent(pkgID);
		if (exportAddr == 0) {
			InstallerException.throwIt((short) 0x6438);
		}
		return ExportComponent.getReference(exportAddr, (short) (classRef & 0xFF), (short) 0, (byte) 1);
	}

	/** Prepares the linker for a new CAP file (INSTALL [for load]). */
	static void resetLinker() {
		gp_componentNum = 1;
		inited = 0;
		saveComp = 0;
		g_headerRead = 0;
		g_componentSize = 0;
		comp_offset = 5;
		gp_offset = 0;
		g_offset = 0;
		theSameBlock = true;
		g_capFlags = 0;
		g_capMinor = 0;
		g_currentState = 0;
		for (short i = 0; i < 12; i++) {
			g_loadComplete[i] = 0;
			g_componentAddresses[i] = 0;
			g_requiredSize[i] = 0;
		}
	}

	static void setInstallerState(byte state) {
		g_currentState = state;
	}

	/** Ends the command with this status word. */
	static void echoError(short sw) {
		g_currentState = -1;
		ISOException.throwIt(sw);
	}
}
