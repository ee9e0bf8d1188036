package card.ota;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import chip.Hex;

/**
 * The sending entity's side of OTA, computed here with the JDK: SCP80 command packets (ETSI TS
 * 102 225) laid out as GPSecureChannel.unpack reads them, their SMS-DELIVER TPDU (TS 23.040) and
 * the ENVELOPE (SMS-PP DOWNLOAD, TS 31.111) that carries them, and the check of the PoR the card
 * answers.
 */
final class Ota {

	/** The OTA key set 1 (KIc, KID, DEK) the tests put into the ISD. */
	static final byte[] KIC = Hex.decode("404142434445464748494A4B4C4D4E4F");
	static final byte[] KID = Hex.decode("505152535455565758595A5B5C5D5E5F");
	static final byte[] DEK = Hex.decode("606162636465666768696A6B6C6D6E6F");

	/** KIc/KID for key set 1: 3DES two keys in CBC mode; as KID for an RC it asks for CRC32. */
	static final int KEYS_3DES = 0x15;

	private Ota() {
	}

	/**
	 * A command packet from CPL on: CPL CHL SPI KIc KID TAR CNTR PCNTR [RC|CC] data [padding].
	 * The RC (CRC32) or the CC (3DES CBC-MAC, ISO 9797-1 padding 1) covers CPL to PCNTR followed
	 * by the data and padding; with ciphering, CNTR to the end is then ciphered with KIc.
	 */
	static byte[] packet(int spi1, int spi2, int kic, int kid, String tar, long counter, byte[] data) {
		int check = (spi1 & 3) == 1 ? 4 : (spi1 & 3) == 2 ? 8 : 0;
		int pad = (spi1 & 4) != 0 ? (8 - (6 + check + data.length) % 8) % 8 : 0;
		int chl = 13 + check;
		int cpl = 1 + chl + data.length + pad;
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(cpl >> 8);
		h.write(cpl);
		h.write(chl);
		h.write(spi1);
		h.write(spi2);
		h.write(kic);
		h.write(kid);
		h.writeBytes(Hex.decode(tar));
		for (int i = 4; i >= 0; i--) {
			h.write((int) (counter >> (8 * i)));
		}
		h.write(pad);
		byte[] header = h.toByteArray();
		byte[] body = Arrays.copyOf(data, data.length + pad);
		byte[] sum = check == 4 ? crc32(cat(header, body)) : check == 8 ? mac(KID, cat(header, body)) : new byte[0];
		byte[] p = cat(header, sum, body);
		if ((spi1 & 4) != 0) {
			byte[] c = des(Cipher.ENCRYPT_MODE, KIC, Arrays.copyOfRange(p, 10, p.length));
			System.arraycopy(c, 0, p, 10, c.length);
		}
		return p;
	}

	/** An SMS-DELIVER from 1234 with UDHI set, PID 7F, DCS F6 (8-bit class 2) and the user data. */
	static byte[] deliver(byte[] userData) {
		return cat(Hex.decode("4004912143 7F F6 32107021000000"), new byte[] { (byte) userData.length }, userData);
	}

	/** The user data of a single SMS: UDH 02 70 00 (command packet) and the packet. */
	static byte[] single(byte[] packet) {
		return cat(Hex.decode("027000"), packet);
	}

	/** ENVELOPE (SMS-PP DOWNLOAD): device identities, service centre address and the TPDU. */
	static String envelope(byte[] tpdu) {
		byte[] body = cat(Hex.decode("82028381 0604812143F5"), tlv(0x8B, tpdu));
		byte[] d1 = tlv(0xD1, body);
		return "80C20000" + String.format("%02X", d1.length) + Hex.encode(d1);
	}

	static byte[] tlv(int tag, byte[] value) {
		byte[] len = value.length > 127 ? new byte[] { (byte) 0x81, (byte) value.length } : new byte[] { (byte) value.length };
		return cat(new byte[] { (byte) tag }, len, value);
	}

	/** A PoR read back: TAR, counter, status and the additional data without the padding. */
	static final class Por {
		String tar;
		long counter;
		int status;
		byte[] data;
	}

	/**
	 * Reads 02 71 00 RPL RHL TAR CNTR PCNTR status [RC|CC] data: deciphers CNTR to the end when
	 * SPI2 asks for a ciphered PoR, and checks the RC/CC RHL announces, over everything from 02 on
	 * but the RC/CC itself. A PoR without the RC/CC SPI2 asks for (status 06 or 09) is in clear.
	 */
	static Por por(byte[] r, int spi2) {
		assertEquals("027100", Hex.encode(r, 0, 3));
		assertEquals(r.length, 5 + ((r[3] & 0xFF) << 8 | (r[4] & 0xFF)), "RPL");
		int check = (r[5] & 0xFF) - 10;
		if ((spi2 & 0x10) != 0 && check > 0) {
			byte[] c = des(Cipher.DECRYPT_MODE, KIC, Arrays.copyOfRange(r, 9, r.length));
			System.arraycopy(c, 0, r, 9, c.length);
		}
		byte[] covered = cat(Arrays.copyOf(r, 16), Arrays.copyOfRange(r, 16 + check, r.length));
		byte[] sum = Arrays.copyOfRange(r, 16, 16 + check);
		if (check == 4) {
			assertArrayEquals(crc32(covered), sum, "RC of the PoR");
		} else if (check == 8) {
			assertArrayEquals(mac(KID, covered), sum, "CC of the PoR");
		}
		Por p = new Por();
		p.tar = Hex.encode(r, 6, 3);
		for (int i = 9; i < 14; i++) {
			p.counter = p.counter << 8 | (r[i] & 0xFF);
		}
		p.status = r[15] & 0xFF;
		p.data = Arrays.copyOfRange(r, 16 + check, r.length - (r[14] & 0xFF));
		return p;
	}

	static byte[] crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		long v = crc.getValue();
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** 3DES CBC-MAC with a zero IV over the data padded with zeros to a multiple of 8. */
	static byte[] mac(byte[] key, byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] c = des(Cipher.ENCRYPT_MODE, key, padded);
		return Arrays.copyOfRange(c, c.length - 8, c.length);
	}

	/** 3DES (two keys) CBC, zero IV, no padding. */
	static byte[] des(int mode, byte[] key16, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(cat(key16, Arrays.copyOf(key16, 8)), "DESede"), new IvParameterSpec(new byte[8]));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key check value: the first 3 bytes of 8 zero bytes enciphered with the key. */
	static byte[] kcv(byte[] key16) {
		return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key16, new byte[8]), 3);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.writeBytes(p);
		}
		return o.toByteArray();
	}
}
