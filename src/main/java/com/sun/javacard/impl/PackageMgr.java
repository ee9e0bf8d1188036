package com.sun.javacard.impl;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The package table. The ROM packages come first, with the package ids 0..n-1 of the chip's ROM
 * table; the packages LOADed since take the free ids after them. INSTALL [for load] reserves an id
 * for the package to load (reset); the installer commits it when the load is complete, and restore
 * drops it when the load fails or the card is reset before it completes.
 * <p>
 * A package's context, the one its applet instances run in, is its package id.
 */
public final class PackageMgr {

	public static final byte MAX_PACKAGES = 32;

	/** Per package id: 0 free, 1 loaded. */
	public static byte[] thePkgState;

	/** Per package id: its AID (byte[]), its modules (Object[] of byte[] AIDs), its security
	 * domain, its version (major << 8 | minor; -1 for ROM packages) and its imported package ids. */
	private static Object[] thePkgAID;
	private static Object[] thePkgModules;
	private static byte[] thePkgSD;
	private static short[] thePkgVersion;
	private static Object[] thePkgImports;
	private static byte romCount;

	/** The id of the package being loaded, -1 when no load is in progress. */
	public static byte g_packageInProcess = -1;

	/** The id reserved for the package to load, -1 when the table is full. */
	public static byte g_newPackageIdentifier = -1;

	/** What the linkers learn of the package being loaded: AID, version, modules, imports. */
	public static byte[] g_newPackage;
	public static short g_newPackageVersion;
	public static Object[] g_newModules;
	public static byte[] g_newImports;

	/** The temporary memory of a load (the constant pool until the bytecodes are linked). */
	public static int g_tempMemoryAddress;
	public static short g_tempMemorySize;

	private PackageMgr() {
	}

	/** Builds the table from the chip's ROM package table at the first use. */
	private static void init() {
		if (thePkgState != null) {
			return;
		}
		thePkgState = new byte[MAX_PACKAGES];
		thePkgAID = new Object[MAX_PACKAGES];
		thePkgModules = new Object[MAX_PACKAGES];
		thePkgSD = new byte[MAX_PACKAGES];
		thePkgVersion = new short[MAX_PACKAGES];
		thePkgImports = new Object[MAX_PACKAGES];
		romCount = romPackageCount();
		byte[] aid = new byte[16];
		for (byte i = 0; i < romCount; i++) {
			thePkgAID[i] = copy(aid, romPackageAID(i, aid, (short) 0));
			byte count = romModuleCount(i);
			Object[] modules = new Object[count];
			for (byte j = 0; j < count; j++) {
				modules[j] = copy(aid, romModuleAID(i, j, aid, (short) 0));
			}
			thePkgModules[i] = modules;
			thePkgVersion[i] = -1;
			thePkgState[i] = 1;
		}
	}

	private static byte[] copy(byte[] src, byte length) {
		byte[] aid = new byte[length];
		Util.arrayCopyNonAtomic(src, (short) 0, aid, (short) 0, length);
		return aid;
	}

	private static boolean matches(Object aid, byte[] buffer, short offset, byte length) {
		byte[] a = (byte[]) aid;
		return a != null && a.length == length
				&& Util.arrayCompare(a, (short) 0, buffer, offset, length) == 0;
	}

	/** Reserves an id for a new package and starts its load, dropping any load in progress. */
	public static void reset() {
		restore();
		g_newPackageIdentifier = -1;
		for (byte i = romCount; i < MAX_PACKAGES; i++) {
			if (thePkgState[i] == 0) {
				g_newPackageIdentifier = i;
				break;
			}
		}
		g_packageInProcess = g_newPackageIdentifier;
	}

	/** Drops the package being loaded, if any, with the memory the chip gave it. */
	public static void restore() {
		init();
		if (g_packageInProcess != -1) {
			thePkgState[g_packageInProcess] = 0;
			freePackage(g_packageInProcess);
			g_packageInProcess = -1;
		}
		g_tempMemoryAddress = 0;
		g_tempMemorySize = 0;
		g_newPackage = null;
		g_newModules = null;
		g_newImports = null;
	}

	/** Enters the loaded package in the table. */
	public static void commit() {
		byte id = g_packageInProcess;
		if (id == -1) {
			return;
		}
		if (g_newPackage == null) {
			// the load ended before the header component
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		thePkgAID[id] = g_newPackage;
		thePkgModules[id] = (g_newModules == null) ? new Object[0] : g_newModules;
		thePkgVersion[id] = g_newPackageVersion;
		thePkgImports[id] = g_newImports;
		thePkgState[id] = 1;
		g_packageInProcess = -1;
		g_newPackage = null;
		g_newModules = null;
		g_newImports = null;
	}

	public static void freeTempMemory() {
		free(g_tempMemoryAddress);
		g_tempMemoryAddress = 0;
		g_tempMemorySize = 0;
	}

	/** Returns the id of the package with this AID, or -1. */
	public static byte findPkgID(byte[] buffer, short offset, byte length) {
		init();
		for (byte i = 0; i < MAX_PACKAGES; i++) {
			if (thePkgState[i] != 0 && matches(thePkgAID[i], buffer, offset, length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the module (applet class) with this AID. Returns the id of its package for mode 2, its
	 * index in its package for any other mode, or -1 when no package has it.
	 */
	public static byte getAppletInfo(byte[] buffer, short offset, byte length, byte mode) {
		init();
		for (byte i = 0; i < MAX_PACKAGES; i++) {
			if (thePkgState[i] == 0 || thePkgModules[i] == null) {
				continue;
			}
			Object[] modules = (Object[]) thePkgModules[i];
			for (byte j = 0; j < modules.length; j++) {
				if (matches(modules[j], buffer, offset, length)) {
					return (mode == 2) ? i : j;
				}
			}
		}
		return -1;
	}

	/** The context of a package's applet instances: its package id. */
	public static byte getPkgContext(byte pkgID) {
		return pkgID;
	}

	public static byte getPkgAssociateSD(byte pkgID) {
		return thePkgSD[pkgID];
	}

	public static void setPkgAssociateSD(byte pkgID, byte sdID) {
		thePkgSD[pkgID] = sdID;
	}

	/** The version of a package (major << 8 | minor), or -1 for a ROM package. */
	public static short getPkgVersion(byte pkgID) {
		return thePkgVersion[pkgID];
	}

	public static boolean isRomPackage(byte pkgID) {
		return pkgID < romCount;
	}

	/** Copies the AID of a package into buffer and returns its length. */
	public static byte getPkgAID(byte pkgID, byte[] buffer, short offset) {
		byte[] aid = (byte[]) thePkgAID[pkgID];
		Util.arrayCopyNonAtomic(aid, (short) 0, buffer, offset, (short) aid.length);
		return (byte) aid.length;
	}

	public static byte getModuleCount(byte pkgID) {
		return (byte) ((Object[]) thePkgModules[pkgID]).length;
	}

	/** Copies the AID of a module of a package into buffer and returns its length. */
	public static byte getModuleAID(byte pkgID, byte module, byte[] buffer, short offset) {
		byte[] aid = (byte[]) ((Object[]) thePkgModules[pkgID])[module];
		Util.arrayCopyNonAtomic(aid, (short) 0, buffer, offset, (short) aid.length);
		return (byte) aid.length;
	}

	/** True when a loaded package imports this one. */
	public static boolean isImported(byte pkgID) {
		for (byte i = 0; i < MAX_PACKAGES; i++) {
			byte[] imports = (byte[]) thePkgImports[i];
			if (thePkgState[i] != 0 && imports != null) {
				for (short j = 0; j < imports.length; j++) {
					if (imports[j] == pkgID) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Removes a loaded package from the table and frees its memory. */
	public static void deletePackage(byte pkgID) {
		thePkgState[pkgID] = 0;
		thePkgAID[pkgID] = null;
		thePkgModules[pkgID] = null;
		thePkgImports[pkgID] = null;
		freePackage(pkgID);
	}

	// the chip: its ROM package table and its memory

	private static native byte romPackageCount();

	private static native byte romPackageAID(byte pkgID, byte[] buffer, short offset);

	private static native byte romModuleCount(byte pkgID);

	private static native byte romModuleAID(byte pkgID, byte module, byte[] buffer, short offset);

	/** Allocates a block of memory for a component of a package; 0 when there is no room. */
	public static native int allocate(byte pkgID, byte tag, short size);

	public static native void free(int address);

	/** Frees the memory and the references of a package. */
	public static native void freePackage(byte pkgID);

	/** Copies bytes of an array into the memory. */
	public static native void writeBytes(int address, short offset, byte[] src, short srcOff, short length);

	/** Returns the address of the memory block holding this address. */
	public static native int getBlockAddress(int address);
}
