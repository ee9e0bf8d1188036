package chip;

import java.security.SecureRandom;

import javacard.security.CryptoException;

/**
 * The chip's stand-in: the random number generator behind javacard.security.WDRandomData, a
 * java.security.SecureRandom for both the pseudo and the secure algorithm. The receiver is an
 * Object because its class is not public.
 */
public final class WDRandomData {

	private static final SecureRandom RANDOM = new SecureRandom();

	private WDRandomData() {
	}

	public static void generateData(Object randomData, byte[] buffer, short offset, short length) {
		if (length < 0) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		byte[] random = new byte[length];
		RANDOM.nextBytes(random);
		System.arraycopy(random, 0, buffer, offset, length);
	}
}
