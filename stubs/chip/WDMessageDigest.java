package chip;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

import javacard.security.MessageDigest;

/**
 * The chip's stand-in: the hash engine behind javacard.security.WDMessageDigest, through
 * java.security (SHA-1, MD5). The running hash of each digest object is kept by the chip; the
 * object's transientData[0] marks a hash in progress, so its reset() or the clearing of its
 * transient array starts a new one. The receiver is an Object because its class is not public.
 */
public final class WDMessageDigest {

	private static final byte STATE_UPDATE = 0x02;

	private static final Map<Object, java.security.MessageDigest> RUNNING = new WeakHashMap<>();

	private WDMessageDigest() {
	}

	public static void update(Object md, byte[] inBuff, short inOffset, short inLength) {
		java.security.MessageDigest hash = running(md);
		hash.update(inBuff, inOffset, inLength);
		((byte[]) WDCipher.field(md, "transientData"))[0] = STATE_UPDATE;
	}

	public static short doFinal1(Object md, byte[] outBuff, short outOffset) {
		java.security.MessageDigest hash = running(md);
		byte[] digest = hash.digest();
		System.arraycopy(digest, 0, outBuff, outOffset, digest.length);
		((byte[]) WDCipher.field(md, "transientData"))[0] = 0;
		return (short) digest.length;
	}

	/** The hash in progress of md, or a new one. */
	private static synchronized java.security.MessageDigest running(Object md) {
		java.security.MessageDigest hash = RUNNING.get(md);
		if (hash == null) {
			try {
				hash = java.security.MessageDigest.getInstance(
						((MessageDigest) md).getAlgorithm() == MessageDigest.ALG_MD5 ? "MD5" : "SHA-1");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			RUNNING.put(md, hash);
		}
		if (((byte[]) WDCipher.field(md, "transientData"))[0] != STATE_UPDATE) {
			hash.reset();
		}
		return hash;
	}
}
