package chip;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.SecretKeySpec;

import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacardx.crypto.Cipher;

/**
 * The chip's stand-in: the crypto coprocessor behind com.sun.javacard.impl.WDCipher, through
 * javax.crypto. DES (8-, 16- and 24-byte keys) and AES in ECB and CBC, with no padding, ISO 9797
 * method 1 or 2, or PKCS#5; RSA with no padding or PKCS#1. The cipher's state lives in its own
 * arrays, read by reflection as the VM does: transientData holds a flag at [0], the buffered
 * length at [1..2] and the buffered bytes after it; transientData1 holds the CBC chaining value,
 * or the RSA input. Also holds the reflection and key helpers the other crypto natives share.
 */
public final class WDCipher {

	private WDCipher() {
	}

	public static short update1(com.sun.javacard.impl.WDCipher c, byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		byte alg = c.getAlgorithm();
		boolean encrypt = (Byte) field(c, "mode") == Cipher.MODE_ENCRYPT;
		Key key = (Key) field(c, "key");
		byte[] state = (byte[]) field(c, "transientData");
		byte[] chain = (byte[]) field(c, "transientData1");
		int bs = blockSize(alg);
		byte[] data = buffered(key, state, inBuff, inOffset, inLength);
		int pad = padding(alg);
		// a padded decryption holds its last block back, for doFinal to strip the padding
		int done = (!encrypt && (pad == PAD_M2 || pad == PAD_PKCS5)) ? ((data.length - 1) / bs) * bs
				: (data.length / bs) * bs;
		byte[] next = chain == null ? null : chain.clone();
		byte[] out = crypt(key, alg, encrypt, next, data, done);
		System.arraycopy(out, 0, outBuff, outOffset, done);
		// the state moves on only once the output is written
		commit(chain, next);
		keep(state, data, done);
		return (short) done;
	}

	public static short doFinal(com.sun.javacard.impl.WDCipher c, byte[] outBuff, short outOffset) {
		byte alg = c.getAlgorithm();
		boolean encrypt = (Byte) field(c, "mode") == Cipher.MODE_ENCRYPT;
		Key key = (Key) field(c, "key");
		byte[] state = (byte[]) field(c, "transientData");
		byte[] data1 = (byte[]) field(c, "transientData1");
		if (alg == Cipher.ALG_RSA_NOPAD || alg == Cipher.ALG_RSA_PKCS1) {
			return rsa(c, key, alg, encrypt, state, data1, outBuff, outOffset);
		}
		int bs = blockSize(alg);
		byte[] rest = buffered(key, state, null, (short) 0, (short) 0);
		int pad = padding(alg);
		byte[] next = data1 == null ? null : data1.clone();
		byte[] out;
		if (encrypt) {
			byte[] last = pad(rest, bs, pad, false);
			out = crypt(key, alg, true, next, last, last.length);
		} else {
			if ((pad == PAD_M2 || pad == PAD_PKCS5) ? rest.length != bs : rest.length != 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			out = unpad(crypt(key, alg, false, next, rest, rest.length), pad);
		}
		System.arraycopy(out, 0, outBuff, outOffset, out.length);
		commit(data1, next);
		keep(state, rest, rest.length);
		return (short) out.length;
	}

	// --- padding

	static final int PAD_NONE = 0;
	static final int PAD_M1 = 1;
	static final int PAD_M2 = 2;
	static final int PAD_PKCS5 = 3;

	private static int padding(byte alg) {
		switch (alg) {
		case Cipher.ALG_DES_CBC_ISO9797_M1:
		case Cipher.ALG_DES_ECB_ISO9797_M1:
			return PAD_M1;
		case Cipher.ALG_DES_CBC_ISO9797_M2:
		case Cipher.ALG_DES_ECB_ISO9797_M2:
			return PAD_M2;
		case Cipher.ALG_DES_CBC_PKCS5:
		case Cipher.ALG_DES_ECB_PKCS5:
			return PAD_PKCS5;
		default:
			return PAD_NONE;
		}
	}

	/**
	 * Pads the last, partial data to whole blocks. With emptyBlock, method 1 pads empty data to one
	 * block of zeros (ISO 9797-1), as a MAC needs.
	 */
	static byte[] pad(byte[] rest, int bs, int pad, boolean emptyBlock) {
		int len;
		switch (pad) {
		case PAD_M1:
			len = (rest.length + bs - 1) / bs * bs;
			if (len == 0 && emptyBlock) {
				len = bs;
			}
			break;
		case PAD_M2:
		case PAD_PKCS5:
			len = (rest.length / bs + 1) * bs;
			break;
		default:
			if (rest.length % bs != 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			len = rest.length;
		}
		byte[] out = new byte[len];
		System.arraycopy(rest, 0, out, 0, rest.length);
		if (pad == PAD_M2) {
			out[rest.length] = (byte) 0x80;
		} else if (pad == PAD_PKCS5) {
			for (int i = rest.length; i < len; i++) {
				out[i] = (byte) (len - rest.length);
			}
		}
		return out;
	}

	private static byte[] unpad(byte[] data, int pad) {
		int len = data.length;
		if (pad == PAD_M2) {
			while (len > 0 && data[len - 1] == 0) {
				len--;
			}
			if (len == 0 || data[len - 1] != (byte) 0x80) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			len--;
		} else if (pad == PAD_PKCS5) {
			int n = data.length == 0 ? 0 : data[len - 1] & 0xFF;
			if (n < 1 || n > 8) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			for (int i = len - n; i < len; i++) {
				if ((data[i] & 0xFF) != n) {
					CryptoException.throwIt(CryptoException.ILLEGAL_USE);
				}
			}
			len -= n;
		}
		byte[] out = new byte[len];
		System.arraycopy(data, 0, out, 0, len);
		return out;
	}

	// --- block ciphers

	private static int blockSize(byte alg) {
		return (alg == Cipher.ALG_AES_BLOCK_128_CBC_NOPAD || alg == Cipher.ALG_AES_BLOCK_128_ECB_NOPAD) ? 16 : 8;
	}

	/** The buffered bytes of state followed by the new input. */
	static byte[] buffered(Key key, byte[] state, byte[] in, short inOffset, short inLength) {
		if (key == null) {
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}
		if (!key.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		int n = ((state[1] & 0xFF) << 8) | (state[2] & 0xFF);
		if (inLength < 0) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		byte[] data = new byte[n + inLength];
		System.arraycopy(state, 3, data, 0, n);
		if (inLength > 0) {
			System.arraycopy(in, inOffset, data, n, inLength);
		}
		return data;
	}

	static void commit(byte[] chain, byte[] next) {
		if (chain != null) {
			System.arraycopy(next, 0, chain, 0, chain.length);
		}
	}

	/** Keeps the bytes of data after done as the buffered bytes of state. */
	static void keep(byte[] state, byte[] data, int done) {
		int n = data.length - done;
		System.arraycopy(data, done, state, 3, n);
		state[0] = (byte) (n == 0 ? 0 : 1);
		state[1] = (byte) (n >> 8);
		state[2] = (byte) n;
	}

	/** ECB or CBC (chain non-null) over the first len bytes of data; the chain is updated. */
	private static byte[] crypt(Key key, byte alg, boolean encrypt, byte[] chain, byte[] data, int len) {
		javax.crypto.Cipher ecb = ecb(keyBytes(key), alg == Cipher.ALG_AES_BLOCK_128_CBC_NOPAD
				|| alg == Cipher.ALG_AES_BLOCK_128_ECB_NOPAD, encrypt);
		int bs = blockSize(alg);
		byte[] out = new byte[len];
		byte[] block = new byte[bs];
		for (int i = 0; i < len; i += bs) {
			System.arraycopy(data, i, block, 0, bs);
			if (chain == null) {
				System.arraycopy(run(ecb, block), 0, out, i, bs);
			} else if (encrypt) {
				for (int j = 0; j < bs; j++) {
					block[j] ^= chain[j];
				}
				System.arraycopy(run(ecb, block), 0, chain, 0, bs);
				System.arraycopy(chain, 0, out, i, bs);
			} else {
				byte[] plain = run(ecb, block);
				for (int j = 0; j < bs; j++) {
					out[i + j] = (byte) (plain[j] ^ chain[j]);
				}
				System.arraycopy(block, 0, chain, 0, bs);
			}
		}
		return out;
	}

	/**
	 * A block cipher in ECB for the key: AES, single DES for 8 bytes, triple DES for 16 (K1 K2 K1)
	 * and 24 bytes.
	 */
	static javax.crypto.Cipher ecb(byte[] k, boolean aes, boolean encrypt) {
		try {
			String name;
			if (aes) {
				name = "AES";
			} else if (k.length == 8) {
				name = "DES";
			} else {
				name = "DESede";
				if (k.length == 16) {
					byte[] k3 = new byte[24];
					System.arraycopy(k, 0, k3, 0, 16);
					System.arraycopy(k, 0, k3, 16, 8);
					k = k3;
				}
			}
			javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance(name + "/ECB/NoPadding");
			ecb.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new SecretKeySpec(k, name));
			return ecb;
		} catch (GeneralSecurityException e) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			return null;
		}
	}

	static byte[] run(javax.crypto.Cipher ecb, byte[] block) {
		try {
			return ecb.doFinal(block);
		} catch (GeneralSecurityException e) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			return null;
		}
	}

	/** The value of a DES or AES key (a WDKey), read from its keyData. */
	static byte[] keyBytes(Key key) {
		if (!key.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		byte[] keyData = (byte[]) field(key, "keyData");
		byte[] k = new byte[key.getSize() / 8];
		System.arraycopy(keyData, 0, k, 0, k.length);
		return k;
	}

	// --- RSA

	private static short rsa(com.sun.javacard.impl.WDCipher c, Key key, byte alg, boolean encrypt, byte[] state,
			byte[] data1, byte[] outBuff, short outOffset) {
		if (key == null) {
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}
		if (!key.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		int len = state[0] == 1 ? ((state[1] & 0xFF) << 8) | (state[2] & 0xFF) : 0;
		byte[] in = new byte[len];
		System.arraycopy(data1, 0, in, 0, len);
		int size = c.getKeyLength();
		if (alg == Cipher.ALG_RSA_NOPAD && len != size) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		byte[] out = null;
		try {
			BigInteger n = new BigInteger(1, keyPart(key, "getModulus"));
			BigInteger e = new BigInteger(1, keyPart(key, "getExponent"));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			java.security.Key k;
			if (key.getType() == KeyBuilder.TYPE_RSA_PUBLIC) {
				k = kf.generatePublic(new RSAPublicKeySpec(n, e));
			} else if (key.getType() == KeyBuilder.TYPE_RSA_PRIVATE) {
				k = kf.generatePrivate(new RSAPrivateKeySpec(n, e));
			} else {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				return 0;
			}
			javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(
					alg == Cipher.ALG_RSA_NOPAD ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
			rsa.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, k);
			out = rsa.doFinal(in);
		} catch (GeneralSecurityException ex) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		// no padding keeps the modulus length, leading zeros included
		if (alg == Cipher.ALG_RSA_NOPAD && out.length < size) {
			byte[] full = new byte[size];
			System.arraycopy(out, 0, full, size - out.length, out.length);
			out = full;
		}
		System.arraycopy(out, 0, outBuff, outOffset, out.length);
		state[0] = 0;
		state[1] = 0;
		state[2] = 0;
		return (short) out.length;
	}

	/** A part of an RSA key through its accessor, e.g. getModulus(byte[], short). */
	private static byte[] keyPart(Key key, String getter) {
		try {
			Method m = key.getClass().getMethod(getter, byte[].class, short.class);
			m.setAccessible(true);
			byte[] buf = new byte[512];
			short len = (Short) m.invoke(key, buf, (short) 0);
			byte[] part = new byte[len];
			System.arraycopy(buf, 0, part, 0, len);
			return part;
		} catch (ReflectiveOperationException e) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			return null;
		}
	}

	// --- reflection

	/** The value of a field of o, declared in its class or a superclass. */
	static Object field(Object o, String name) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no field " + name + " in " + o.getClass());
	}
}
