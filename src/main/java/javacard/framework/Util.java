/*
 * Static byte-array helpers. Copy, fill, compare and short writes are native, while makeShort and
 * getShort build big-endian shorts in Java.
 */
package javacard.framework;

public class Util {

	/**
	 * The constructor is package-private, so code outside javacard.framework cannot instantiate
	 * Util.
	 */
	Util() {
		return;
	}

	public static final native short arrayCopy(byte[] src, short srcOff, byte[] dest,
			short destOff, short length)
			throws ArrayIndexOutOfBoundsException, NullPointerException,
			TransactionException;

	public static final native short arrayCopyNonAtomic(byte[] src, short srcOff,
			byte[] dest, short destOff, short length)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	public static final native short arrayFillNonAtomic(byte[] bArray,
			short bOff, short bLen, byte bValue)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	public static final native byte arrayCompare(byte[] src, short srcOff,
			byte[] dest, short destOff, short length)
			throws ArrayIndexOutOfBoundsException, NullPointerException;

	/**
	 * Masking b2 keeps its sign out of the sum: makeShort(0x12, (byte) 0x80) gives 0x1280, whereas
	 * adding -128 unmasked would give 0x1180.
	 */
	public static final short makeShort(byte b1, byte b2) {
		return (short) ((b1 << 8) + (b2 & 0xff));
	}

	public static final short getShort(byte[] bArray, short bOff)
			throws NullPointerException, ArrayIndexOutOfBoundsException {
		// Reads bArray[bOff] as the high byte and masks the next byte the same way makeShort does.
		return (short) ((bArray[bOff] << 8) + (bArray[(short) (bOff + 1)] & 0xff));
	}


	public static final native short setShort(byte[] bArray, short bOff,
			short sValue) throws TransactionException, NullPointerException,
			ArrayIndexOutOfBoundsException;
}
