package chip;

import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

/**
 * The chip's stand-in: the MACs of javacard.security.WDDESSignature, through javax.crypto. CBC-MACs
 * with DES (single DES for an 8-byte key, triple DES for 16 and 24 bytes) and AES, with no padding,
 * ISO 9797 method 1 or 2, or PKCS#5; and the ISO 9797-1 MAC algorithm 3 (retail MAC: single DES
 * with K1 on every block, then triple DES K1 K2 K1 on the last). The state lives in the object's
 * arrays, read by reflection: transientData holds a flag at [0], the buffered length at [1..2] and
 * up to one block of buffered bytes (the last block waits for sign); transientData1 holds the
 * chaining value. The receiver is an Object because its class is not public.
 */
public final class WDDESSignature {

	/** The values of WDSignature's ALG3 with method 1 constants, which Signature does not declare. */
	private static final byte ALG_DES_MAC4_ISO9797_1_M1_ALG3 = 0x2f;
	private static final byte ALG_DES_MAC8_ISO9797_1_M1_ALG3 = 0x30;

	private WDDESSignature() {
	}

	public static void update(Object sig, byte[] inBuff, short inOffset, short inLength) {
		Signature s = (Signature) sig;
		byte alg = s.getAlgorithm();
		Key key = (Key) WDCipher.field(sig, "key");
		byte[] state = (byte[]) WDCipher.field(sig, "transientData");
		byte[] chain = (byte[]) WDCipher.field(sig, "transientData1");
		byte[] data = WDCipher.buffered(key, state, inBuff, inOffset, inLength);
		int bs = alg == Signature.ALG_AES_MAC_128_NOPAD ? 16 : 8;
		// keep the last block (1 to bs bytes) for sign
		int done = data.length == 0 ? 0 : ((data.length - 1) / bs) * bs;
		javax.crypto.Cipher first = firstCipher(key, alg);
		for (int i = 0; i < done; i += bs) {
			chainBlock(first, chain, data, i, bs);
		}
		WDCipher.keep(state, data, done);
	}

	public static short sign(Object sig, byte[] sigBuff, short sigOffset) {
		Signature s = (Signature) sig;
		byte alg = s.getAlgorithm();
		Key key = (Key) WDCipher.field(sig, "key");
		byte[] state = (byte[]) WDCipher.field(sig, "transientData");
		byte[] chain = (byte[]) WDCipher.field(sig, "transientData1");
		byte[] rest = WDCipher.buffered(key, state, null, (short) 0, (short) 0);
		int bs = alg == Signature.ALG_AES_MAC_128_NOPAD ? 16 : 8;
		byte[] last = WDCipher.pad(rest, bs, padding(alg), true);
		javax.crypto.Cipher first = firstCipher(key, alg);
		javax.crypto.Cipher full = first;
		if (isAlg3(alg)) {
			full = WDCipher.ecb(WDCipher.keyBytes(key), false, true);
		}
		byte[] mac = new byte[bs];
		System.arraycopy(chain, 0, mac, 0, bs);
		for (int i = 0; i < last.length; i += bs) {
			chainBlock(i + bs < last.length ? first : full, mac, last, i, bs);
		}
		short len = s.getLength();
		System.arraycopy(mac, 0, sigBuff, sigOffset, len);
		WDCipher.keep(state, rest, rest.length);
		return len;
	}

	/** chain = E(chain xor block) */
	private static void chainBlock(javax.crypto.Cipher ecb, byte[] chain, byte[] data, int off, int bs) {
		byte[] block = new byte[bs];
		for (int j = 0; j < bs; j++) {
			block[j] = (byte) (data[off + j] ^ chain[j]);
		}
		System.arraycopy(WDCipher.run(ecb, block), 0, chain, 0, bs);
	}

	/** The cipher of every block but the last: single DES with K1 for ALG3, else the whole key. */
	private static javax.crypto.Cipher firstCipher(Key key, byte alg) {
		byte[] k = WDCipher.keyBytes(key);
		if (isAlg3(alg)) {
			byte[] k1 = new byte[8];
			System.arraycopy(k, 0, k1, 0, 8);
			k = k1;
		}
		return WDCipher.ecb(k, alg == Signature.ALG_AES_MAC_128_NOPAD, true);
	}

	private static boolean isAlg3(byte alg) {
		return alg == Signature.ALG_DES_MAC4_ISO9797_1_M2_ALG3 || alg == Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3
				|| alg == ALG_DES_MAC4_ISO9797_1_M1_ALG3 || alg == ALG_DES_MAC8_ISO9797_1_M1_ALG3;
	}

	private static int padding(byte alg) {
		switch (alg) {
		case Signature.ALG_DES_MAC4_ISO9797_M1:
		case Signature.ALG_DES_MAC8_ISO9797_M1:
		case ALG_DES_MAC4_ISO9797_1_M1_ALG3:
		case ALG_DES_MAC8_ISO9797_1_M1_ALG3:
			return WDCipher.PAD_M1;
		case Signature.ALG_DES_MAC4_ISO9797_M2:
		case Signature.ALG_DES_MAC8_ISO9797_M2:
		case Signature.ALG_DES_MAC4_ISO9797_1_M2_ALG3:
		case Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3:
			return WDCipher.PAD_M2;
		case Signature.ALG_DES_MAC4_PKCS5:
		case Signature.ALG_DES_MAC8_PKCS5:
			return WDCipher.PAD_PKCS5;
		default:
			return WDCipher.PAD_NONE;
		}
	}
}
