package card.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import chip.Hex;

/**
 * The host side of SCP02 (GlobalPlatform Card Specification 2.2, appendix E), computed here with
 * the JDK: session keys derived from the static keys and the sequence counter, the card and host
 * cryptograms (full 3DES MAC, ISO 9797-1 padding method 2) and the C-MAC (ISO 9797-1 MAC
 * algorithm 3 with the ICV encrypted by the first DES key), with command data encrypted by
 * S-ENC at the security level 03. Also the host side of an SCP01 session (appendix D of
 * version 2.1.1).
 */
final class Scp02 {

	final byte[] enc;
	final byte[] mac;
	final byte[] dek;
	byte[] sEnc;
	byte[] sMac;
	byte[] sDek;
	byte[] icv;
	int level;
	/** The INITIALIZE UPDATE response data. */
	byte[] init;

	Scp02(String enc, String mac, String dek) {
		this.enc = Hex.decode(enc);
		this.mac = Hex.decode(mac);
		this.dek = Hex.decode(dek);
	}

	/**
	 * INITIALIZE UPDATE of key set kvn: checks the card cryptogram and derives the session keys.
	 * Returns the host cryptogram.
	 */
	byte[] initializeUpdate(int kvn) {
		byte[] host = new byte[8];
		new SecureRandom().nextBytes(host);
		init = Hex.decode(Gp.ok(String.format("8050%02X00", kvn) + Gp.lv(Hex.encode(host))));
		assertEquals(28, init.length);
		assertEquals(0x02, init[11]);
		byte[] seq = Arrays.copyOfRange(init, 12, 14);
		byte[] card = Arrays.copyOfRange(init, 14, 20);
		sEnc = derive(enc, 0x0182, seq);
		sMac = derive(mac, 0x0101, seq);
		sDek = derive(dek, 0x0181, seq);
		assertEquals(Hex.encode(fullMac(sEnc, cat(host, seq, card))), Hex.encode(init, 20, 8), "card cryptogram");
		return fullMac(sEnc, cat(seq, card, host));
	}

	/** EXTERNAL AUTHENTICATE with this host cryptogram at the security level; returns the SW. */
	String externalAuthenticate(byte[] hostCryptogram, int securityLevel) {
		byte[] command = cat(Hex.decode(String.format("8482%02X0010", securityLevel)), hostCryptogram);
		byte[] cmac = retailMac(sMac, new byte[8], command);
		String sw = Gp.sw(Hex.encode(cat(command, cmac)));
		if (sw.equals("9000")) {
			icv = cmac;
			level = securityLevel;
		}
		return sw;
	}

	/** Opens a session on key set kvn at the security level. */
	Scp02 open(int kvn, int securityLevel) {
		assertEquals("9000", externalAuthenticate(initializeUpdate(kvn), securityLevel));
		return this;
	}

	/**
	 * An SCP01 session on key set kvn: INITIALIZE UPDATE, whose key version, SCP identifier and
	 * card cryptogram are checked, then EXTERNAL AUTHENTICATE at the security level 00 with the
	 * C-MAC of S-MAC (full triple DES MAC, zero ICV). Returns the SW of EXTERNAL AUTHENTICATE.
	 */
	String openScp01(int kvn) {
		byte[] host = new byte[8];
		new SecureRandom().nextBytes(host);
		byte[] r = Hex.decode(Gp.ok(String.format("8050%02X00", kvn) + Gp.lv(Hex.encode(host))));
		assertEquals(String.format("%02X01", kvn), Hex.encode(r, 10, 2));
		byte[] card = Arrays.copyOfRange(r, 12, 20);
		// card challenge 4-7, host challenge 0-3, card challenge 0-3, host challenge 4-7
		byte[] d = cat(Arrays.copyOfRange(card, 4, 8), Arrays.copyOf(host, 4), Arrays.copyOf(card, 4),
				Arrays.copyOfRange(host, 4, 8));
		sEnc = crypt("DESede/ECB/NoPadding", key24(enc), null, d);
		sMac = crypt("DESede/ECB/NoPadding", key24(mac), null, d);
		assertEquals(Hex.encode(fullMac(sEnc, cat(host, card))), Hex.encode(r, 20, 8), "card cryptogram");
		byte[] command = cat(Hex.decode("8482000010"), fullMac(sEnc, cat(card, host)));
		return Gp.sw(Hex.encode(cat(command, fullMac(sMac, command))));
	}

	/** The command with its C-MAC (and its data encrypted at level 03). */
	String wrap(String apdu) {
		byte[] c = Hex.decode(apdu.replace(" ", ""));
		byte[] data = Arrays.copyOfRange(c, 5, c.length);
		byte[] header = { (byte) (c[0] | 0x04), c[1], c[2], c[3], (byte) (data.length + 8) };
		icv = retailMac(sMac, des(Arrays.copyOf(sMac, 8), icv), cat(header, data));
		if (level == 3 && data.length > 0) {
			data = cbc(sEnc, pad(data));
			header[4] = (byte) (data.length + 8);
		}
		return Hex.encode(cat(header, data, icv));
	}

	/** A key value encrypted with the session DEK, as PUT KEY carries it. */
	byte[] encryptKey(byte[] key) {
		return crypt("DESede/ECB/NoPadding", key24(sDek), null, key);
	}

	/** The key check value: the first 3 bytes of 8 zero bytes encrypted with the key. */
	static byte[] kcv(byte[] key) {
		return Arrays.copyOf(crypt("DESede/ECB/NoPadding", key24(key), null, new byte[8]), 3);
	}

	static byte[] derive(byte[] key, int constant, byte[] seq) {
		byte[] d = new byte[16];
		d[0] = (byte) (constant >> 8);
		d[1] = (byte) constant;
		d[2] = seq[0];
		d[3] = seq[1];
		return cbc(key, d);
	}

	/** Full triple DES CBC MAC with a zero ICV over the padded data. */
	static byte[] fullMac(byte[] key, byte[] data) {
		byte[] c = cbc(key, pad(data));
		return Arrays.copyOfRange(c, c.length - 8, c.length);
	}

	/** ISO 9797-1 MAC algorithm 3: single DES (first key) CBC, triple DES on the last block. */
	static byte[] retailMac(byte[] key, byte[] icv, byte[] data) {
		byte[] p = pad(data);
		byte[] h = icv.clone();
		byte[] k1 = Arrays.copyOf(key, 8);
		for (int i = 0; i < p.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				h[j] ^= p[i + j];
			}
			h = (i + 8 < p.length) ? des(k1, h) : crypt("DESede/ECB/NoPadding", key24(key), null, h);
		}
		return h;
	}

	static byte[] pad(byte[] data) {
		byte[] p = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		p[data.length] = (byte) 0x80;
		return p;
	}

	static byte[] des(byte[] k8, byte[] block) {
		return crypt("DES/ECB/NoPadding", k8, null, block);
	}

	static byte[] cbc(byte[] key, byte[] data) {
		return crypt("DESede/CBC/NoPadding", key24(key), new byte[8], data);
	}

	static byte[] key24(byte[] k16) {
		return cat(k16, Arrays.copyOf(k16, 8));
	}

	static byte[] crypt(String alg, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(alg);
			SecretKeySpec k = new SecretKeySpec(key, alg.substring(0, alg.indexOf('/')));
			if (iv == null) {
				c.init(Cipher.ENCRYPT_MODE, k);
			} else {
				c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}
}
