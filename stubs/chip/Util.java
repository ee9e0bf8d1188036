package chip;

/**
 * The chip's stand-in for the natives of javacard.framework.Util. The atomic writes (arrayCopy,
 * setShort) journal what they overwrite while a transaction is in progress (chip.JCSystem); the
 * NonAtomic ones do not. Null arrays and out-of-range offsets or lengths throw
 * NullPointerException and ArrayIndexOutOfBoundsException.
 */
public final class Util {

	private Util() {
	}

	static void check(Object array, int offset, int length, int arrayLength) {
		if (array == null) {
			throw new NullPointerException();
		}
		if (offset < 0 || length < 0 || offset + length > arrayLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
		check(src, srcOff, length, src == null ? 0 : src.length);
		check(dest, destOff, length, dest == null ? 0 : dest.length);
		JCSystem.journal(dest, destOff, length);
		System.arraycopy(src, srcOff, dest, destOff, length);
		return (short) (destOff + length);
	}

	public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
		check(src, srcOff, length, src == null ? 0 : src.length);
		check(dest, destOff, length, dest == null ? 0 : dest.length);
		System.arraycopy(src, srcOff, dest, destOff, length);
		return (short) (destOff + length);
	}

	public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte bValue) {
		check(bArray, bOff, bLen, bArray == null ? 0 : bArray.length);
		java.util.Arrays.fill(bArray, bOff, bOff + bLen, bValue);
		return (short) (bOff + bLen);
	}

	/**
	 * 0 when equal, else -1 or 1 as the first differing byte (signed) of src is less or greater.
	 */
	public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
		check(src, srcOff, length, src == null ? 0 : src.length);
		check(dest, destOff, length, dest == null ? 0 : dest.length);
		for (int i = 0; i < length; i++) {
			byte a = src[srcOff + i];
			byte b = dest[destOff + i];
			if (a != b) {
				return (byte) (a < b ? -1 : 1);
			}
		}
		return 0;
	}

	public static short setShort(byte[] bArray, short bOff, short sValue) {
		check(bArray, bOff, 2, bArray == null ? 0 : bArray.length);
		JCSystem.journal(bArray, bOff, 2);
		bArray[bOff] = (byte) (sValue >> 8);
		bArray[bOff + 1] = (byte) sValue;
		return (short) (bOff + 2);
	}
}
