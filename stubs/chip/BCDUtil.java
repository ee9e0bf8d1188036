package chip;

import java.math.BigInteger;

/**
 * The chip's stand-in: the BCD conversions behind javacardx.framework.math.BCDUtil. Hexadecimal
 * values are unsigned and big-endian, of 1 to 8 bytes; BCD values hold two digits a byte, right
 * justified, with a leading 0 digit when the number of digits is odd. An input out of these bounds,
 * or BCD data with a digit above 9, throws an ArithmeticException.
 */
public final class BCDUtil {

	private static final int MAX_BYTES = 8;

	private BCDUtil() {
	}

	/** Converts hexBuf's bCnt bytes to BCD at bcdOff; returns the number of BCD bytes written. */
	public static short convertToBCD1(byte[] hexBuf, short bOff, short bCnt, byte[] bcdBuf, short bcdOff) {
		if (bCnt <= 0 || bCnt > MAX_BYTES) {
			throw new ArithmeticException();
		}
		byte[] hex = new byte[bCnt];
		System.arraycopy(hexBuf, bOff, hex, 0, bCnt);
		String digits = new BigInteger(1, hex).toString();
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] bcd = new byte[digits.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
		}
		System.arraycopy(bcd, 0, bcdBuf, bcdOff, bcd.length);
		return (short) bcd.length;
	}

	/** Converts bcdBuf's bCnt BCD bytes to hex at hOff; returns the number of hex bytes written. */
	public static short convertToHex1(byte[] bcdBuf, short bOff, short bCnt, byte[] hexBuf, short hOff) {
		if (bCnt <= 0 || !isBCDFormat1(bcdBuf, bOff, bCnt)) {
			throw new ArithmeticException();
		}
		BigInteger value = new BigInteger(Hex.encode(bcdBuf, bOff, bCnt));
		byte[] hex = value.toByteArray();
		int skip = hex.length > 1 && hex[0] == 0 ? 1 : 0;
		int len = hex.length - skip;
		if (len > MAX_BYTES) {
			throw new ArithmeticException();
		}
		System.arraycopy(hex, skip, hexBuf, hOff, len);
		return (short) len;
	}

	/** True if every digit of the bCnt bytes is 0 to 9. */
	public static boolean isBCDFormat1(byte[] bcdBuf, short bOff, short bCnt) {
		if (bCnt < 0 || bOff < 0 || bOff + bCnt > bcdBuf.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		for (int i = bOff; i < bOff + bCnt; i++) {
			if ((bcdBuf[i] & 0xF0) > 0x90 || (bcdBuf[i] & 0x0F) > 0x09) {
				return false;
			}
		}
		return true;
	}
}
