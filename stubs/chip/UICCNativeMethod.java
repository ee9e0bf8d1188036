package chip;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.garbebex.care.Loop;

import javacard.framework.ISOException;

/**
 * The chip's stand-in: the authentication algorithm of the chip. It computes Milenage
 * (3GPP TS 35.206) from the key files' contents and the RAND/AUTN in the APDU buffer, and its GSM
 * conversion (c2, c3 of 3GPP TS 33.102) for the 2G answers. The answer is written to the APDU
 * buffer from offset 5, and its length to the length byte at offset 4.
 *
 * Key file layouts (the chip's own):
 * - AKA file (ADF EF 0006): byte 0 the algorithm (2: the 2G algorithm, read by UsimAuth), bytes
 *   1-16 K, bytes 17-32 OPc.
 * - EF_Ki (DF GSM EF 0001): bytes 0-1 not read, byte 2 the algorithm configuration (read by
 *   SimAuth), bytes 3-18 Ki, bytes 19-34 OPc.
 * - SQN file (ADF EF 0007): bytes 0-5 the highest SQN accepted so far; the chip updates it.
 *
 * Modes: 0x11 with the UST (the USIM's AUTHENTICATE, P2 80 GSM context or 81 3G context);
 * 4 (virtual 2G: K and OPc of the AKA file, the third object); any other (K and OPc of EF_Ki).
 * The 2G modes answer SRES at 5 and Kc at 9 (RUN GSM ALGORITHM, 12 bytes).
 */
public final class UICCNativeMethod {

	private static final short SW_AUTH_MAC_FAILURE = (short) 0x9862;
	private static final short SW_CONTEXT_NOT_SUPPORTED = (short) 0x9864;
	private static final short SW_WRONG_DATA = (short) 0x6A80;

	private UICCNativeMethod() {
	}

	public static void authenticate_alg(Object AKIContent, Object contentB, Object contentC, byte mode) {
		byte[] buf = Loop.theAPDUBuffer;
		if (mode == (byte) 0x11 && contentC != null) {
			usim((byte[]) AKIContent, (byte[]) contentB, (byte[]) contentC, buf);
			return;
		}
		byte[] k;
		byte[] opc;
		if (mode == (byte) 0x04) {
			byte[] aka = (byte[]) contentC;
			k = slice(aka, 1, 16);
			opc = slice(aka, 17, 16);
		} else {
			byte[] ki = (byte[]) AKIContent;
			k = slice(ki, 3, 16);
			opc = slice(ki, 19, 16);
		}
		byte[] rand = slice(buf, 5, 16);
		byte[][] out = milenage(k, opc, rand, new byte[6], new byte[2]);
		byte[] sres = c2(out[1]);
		byte[] kc = c3(out[2], out[3]);
		System.arraycopy(sres, 0, buf, 5, 4);
		System.arraycopy(kc, 0, buf, 9, 8);
		buf[4] = 12;
	}

	/** AUTHENTICATE of the USIM: data at 5 is L RAND [L AUTN]. */
	private static void usim(byte[] aka, byte[] sqnFile, byte[] ust, byte[] buf) {
		byte[] k = slice(aka, 1, 16);
		byte[] opc = slice(aka, 17, 16);
		byte[] rand = slice(buf, 6, 16);
		if ((buf[3] & 0x07) == 0) {
			// GSM security context (service 38 of the UST)
			if (!service(ust, 38)) {
				ISOException.throwIt(SW_CONTEXT_NOT_SUPPORTED);
			}
			byte[][] out = milenage(k, opc, rand, new byte[6], new byte[2]);
			buf[5] = 4;
			System.arraycopy(c2(out[1]), 0, buf, 6, 4);
			buf[10] = 8;
			System.arraycopy(c3(out[2], out[3]), 0, buf, 11, 8);
			buf[4] = 14;
			return;
		}
		if ((buf[3] & 0x07) != 1) {
			ISOException.throwIt(SW_CONTEXT_NOT_SUPPORTED);
		}
		byte[] autn = slice(buf, 23, 16);
		byte[] amf = slice(autn, 6, 2);
		byte[] mac = slice(autn, 8, 8);
		// AK = f5(RAND) does not depend on SQN/AMF
		byte[][] out = milenage(k, opc, rand, new byte[6], amf);
		byte[] sqn = slice(autn, 0, 6);
		for (int i = 0; i < 6; i++) {
			sqn[i] ^= out[4][i];
		}
		byte[] xmac = slice(milenage(k, opc, rand, sqn, amf)[0], 0, 8);
		if (!java.util.Arrays.equals(xmac, mac)) {
			ISOException.throwIt(SW_AUTH_MAC_FAILURE);
		}
		byte[] sqnMs = slice(sqnFile, 0, 6);
		if (compare(sqn, sqnMs) <= 0) {
			// synchronisation failure: AUTS = SQNms xor AK* || MAC-S
			byte[][] resync = milenage(k, opc, rand, sqnMs, new byte[2]);
			buf[5] = (byte) 0xDC;
			buf[6] = 14;
			for (int i = 0; i < 6; i++) {
				buf[7 + i] = (byte) (sqnMs[i] ^ resync[5][i]);
			}
			System.arraycopy(resync[0], 8, buf, 13, 8);
			buf[4] = 16;
			return;
		}
		System.arraycopy(sqn, 0, sqnFile, 0, 6);
		int off = 5;
		buf[off++] = (byte) 0xDB;
		buf[off++] = 8;
		System.arraycopy(out[1], 0, buf, off, 8);
		off += 8;
		buf[off++] = 16;
		System.arraycopy(out[2], 0, buf, off, 16);
		off += 16;
		buf[off++] = 16;
		System.arraycopy(out[3], 0, buf, off, 16);
		off += 16;
		// Kc only where GSM access (service 27) is available
		if (service(ust, 27)) {
			buf[off++] = 8;
			System.arraycopy(c3(out[2], out[3]), 0, buf, off, 8);
			off += 8;
		}
		buf[4] = (byte) (off - 5);
	}

	/** Service n of a UST: byte (n-1)/8, bit (n-1)%8. */
	private static boolean service(byte[] ust, int n) {
		int i = (n - 1) / 8;
		return i < ust.length && (ust[i] & (1 << ((n - 1) % 8))) != 0;
	}

	/**
	 * Milenage: returns {f1||f1* (16 bytes), RES f2 (8), CK f3 (16), IK f4 (16), AK f5 (6),
	 * AK f5* (6)}.
	 */
	static byte[][] milenage(byte[] k, byte[] opc, byte[] rand, byte[] sqn, byte[] amf) {
		byte[] temp = aes(k, xor(rand, opc));
		byte[] in1 = new byte[16];
		System.arraycopy(sqn, 0, in1, 0, 6);
		System.arraycopy(amf, 0, in1, 6, 2);
		System.arraycopy(sqn, 0, in1, 8, 6);
		System.arraycopy(amf, 0, in1, 14, 2);
		// OUT1 = E_K(TEMP xor rot(IN1 xor OPc, r1) xor c1) xor OPc, r1 = 64, c1 = 0
		byte[] out1 = xor(aes(k, xor(temp, rot(xor(in1, opc), 8))), opc);
		byte[] tOpc = xor(temp, opc);
		byte[] out2 = outN(k, opc, tOpc, 0, 1);
		byte[] out3 = outN(k, opc, tOpc, 4, 2);
		byte[] out4 = outN(k, opc, tOpc, 8, 4);
		byte[] out5 = outN(k, opc, tOpc, 12, 8);
		return new byte[][] { out1, slice(out2, 8, 8), out3, out4, slice(out2, 0, 6), slice(out5, 0, 6) };
	}

	/** OUTn = E_K(rot(TEMP xor OPc, r) xor c) xor OPc; r in bytes, c the last byte of cn. */
	private static byte[] outN(byte[] k, byte[] opc, byte[] tOpc, int rBytes, int c) {
		byte[] in = rot(tOpc, rBytes);
		in[15] ^= (byte) c;
		return xor(aes(k, in), opc);
	}

	/** c2: SRES = RES[0..3] xor RES[4..7] (64-bit RES). */
	private static byte[] c2(byte[] res) {
		byte[] sres = new byte[4];
		for (int i = 0; i < 4; i++) {
			sres[i] = (byte) (res[i] ^ res[i + 4]);
		}
		return sres;
	}

	/** c3: Kc = CK1 xor CK2 xor IK1 xor IK2. */
	private static byte[] c3(byte[] ck, byte[] ik) {
		byte[] kc = new byte[8];
		for (int i = 0; i < 8; i++) {
			kc[i] = (byte) (ck[i] ^ ck[i + 8] ^ ik[i] ^ ik[i + 8]);
		}
		return kc;
	}

	private static byte[] aes(byte[] k, byte[] in) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return c.doFinal(in);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	/** Cyclic rotation left by n bytes. */
	private static byte[] rot(byte[] a, int n) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = a[(i + n) % a.length];
		}
		return r;
	}

	private static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			int d = (a[i] & 0xFF) - (b[i] & 0xFF);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** A copy of len bytes at off; a key file too short for its layout is refused. */
	private static byte[] slice(byte[] a, int off, int len) {
		if (a == null || a.length < off + len) {
			ISOException.throwIt(SW_WRONG_DATA);
		}
		byte[] r = new byte[len];
		System.arraycopy(a, off, r, 0, len);
		return r;
	}
}
