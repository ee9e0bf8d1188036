package chip;

/**
 * The chip's stand-in for the natives of com.sun.javacard.impl.PackageMgr: it reads the ROM
 * package table (chip.Rom: package ids 0..n-1 in table order) and hands the installer the chip's
 * memory (chip.Memory) for the components of a loaded package.
 */
public final class PackageMgr {

	private PackageMgr() {
	}

	/** The number of ROM packages. */
	public static byte romPackageCount() {
		return (byte) Rom.PACKAGES.size();
	}

	/** Copies the AID of a ROM package into buffer and returns its length. */
	public static byte romPackageAID(byte packageId, byte[] buffer, short offset) {
		byte[] aid = Rom.PACKAGES.get(packageId).aid;
		System.arraycopy(aid, 0, buffer, offset, aid.length);
		return (byte) aid.length;
	}

	/** The number of modules of a ROM package. */
	public static byte romModuleCount(byte packageId) {
		return (byte) Rom.PACKAGES.get(packageId).modules.size();
	}

	/** Copies the AID of a module of a ROM package into buffer and returns its length. */
	public static byte romModuleAID(byte packageId, byte module, byte[] buffer, short offset) {
		byte[] aid = Rom.PACKAGES.get(packageId).modules.get(module).aid;
		System.arraycopy(aid, 0, buffer, offset, aid.length);
		return (byte) aid.length;
	}

	public static int allocate(byte packageId, byte tag, short size) {
		return Memory.allocate(packageId, tag, size);
	}

	public static void free(int address) {
		Memory.free(address);
	}

	public static void freePackage(byte packageId) {
		Memory.freePackage(packageId);
	}

	public static void writeBytes(int address, short offset, byte[] src, short srcOff, short length) {
		Memory.writeBytes(address, offset, src, srcOff, length);
	}

	public static int getBlockAddress(int address) {
		return Memory.getBlockAddress(address);
	}
}
