package card.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * J33 and J34 through CryptoApplet, installed by the ISD: the card's answers against vectors
 * computed here with the JDK.
 */
class CryptoTest {
	private static final String AID = "F043525950540001";
	private static final byte[] K8 = Hex.decode("0123456789ABCDEF");
	private static final byte[] K16 = Hex.decode("404142434445464748494A4B4C4D4E4F");
	private static final byte[] K24 = Hex.decode("505152535455565758595A5B5C5D5E5F6061626364656667");
	private static final byte[] IV = Hex.decode("0001020304050607");
	private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

	@BeforeAll
	static void install() {
		Rom.add("F0435259505400", AID, "card.crypto.CryptoApplet");
		Card.powerUp();
		ok("00A4040008A000000151000000");
		ok("80E60C0020 07F0435259505400 08" + AID + " 08" + AID + " 0100 02C900 00");
		ok("00A4040008" + AID);
	}

	@Test
	void desAndTripleDesCipherMatchTheJdk() throws Exception {
		byte[] data = Arrays.copyOf(TEXT, 20);
		// 3DES two keys, CBC with an IV, ISO 9797 method 2 padding
		byte[] padded = Arrays.copyOf(data, 24);
		padded[20] = (byte) 0x80;
		assertEquals(hex(jdk("DESede/CBC/NoPadding", K16, IV, padded)),
				ok(cmd(0x42, 3, 2, lv(K16), lv(IV), data)));
		// single DES, ECB, no padding
		byte[] blocks = Arrays.copyOf(TEXT, 16);
		assertEquals(hex(jdk("DES/ECB/NoPadding", K8, null, blocks)), ok(cmd(0x42, 5, 2, lv(K8), lv(), blocks)));
		// 3DES three keys, ECB, PKCS#5: decrypting gives the text back
		byte[] cipher = jdk("DESede/ECB/PKCS5Padding", K24, null, TEXT);
		assertEquals(hex(TEXT), ok(cmd(0x42, 8, 1, lv(K24), lv(), cipher)));
		// AES-128 CBC
		byte[] iv16 = Arrays.copyOf(IV, 16);
		byte[] text32 = Arrays.copyOf(TEXT, 32);
		assertEquals(hex(jdk("AES/CBC/NoPadding", K16, iv16, text32)), ok(cmd(0x42, 13, 2, lv(K16), lv(iv16), text32)));
		// init(key, mode) after an init with an IV restarts from a zero IV: the first block is the ECB one
		assertEquals(hex(jdk("AES/ECB/NoPadding", K16, null, text32)).substring(0, 32),
				ok(cmd(0x42, 13, 0x12, lv(K16), lv(iv16), text32)).substring(0, 32));
	}

	@Test
	void rsaPublicEncryptionAndPrivateDecryptionMatchTheJdk() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		ok(cmd(0x50, 0, 0, mag(pub.getModulus())));
		byte[] d = mag(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent());
		ok(cmd(0x50, 1, 0, lv(mag(pub.getPublicExponent())), d));
		byte[] text = Arrays.copyOf(TEXT, 128);
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, pub);
		byte[] sealed = c.doFinal(text);
		assertEquals(hex(sealed), ok(cmd(0x42, 12, 2, lv(), lv(), text)));
		assertEquals(hex(text), ok(cmd(0x42, 12, 1, lv(), lv(), sealed)));
	}

	@Test
	void retailMacAndTripleDesCbcMac() throws Exception {
		// ISO 9797-1 MAC algorithm 3, padding 2: DES with K1 over all blocks, the last one then
		// deciphered with K2 and enciphered with K1
		byte[] padded = Arrays.copyOf(TEXT, 48);
		padded[TEXT.length] = (byte) 0x80;
		byte[] k1 = Arrays.copyOf(K16, 8);
		byte[] k2 = Arrays.copyOfRange(K16, 8, 16);
		byte[] h = Arrays.copyOfRange(jdk("DES/CBC/NoPadding", k1, new byte[8], padded), 40, 48);
		byte[] mac = jdk("DES/ECB/NoPadding", k1, null, jdk2("DES/ECB/NoPadding", k2, h));
		assertEquals(hex(mac) + "01", ok(cmd(0x44, 0x14, 0, lv(K16), TEXT)));
		// 3DES CBC-MAC, ISO 9797 method 1 padding, MAC of 8 bytes
		byte[] zeros = Arrays.copyOf(TEXT, 48);
		byte[] cbc = jdk("DESede/CBC/NoPadding", K16, new byte[8], zeros);
		assertEquals(hex(Arrays.copyOfRange(cbc, 40, 48)) + "01", ok(cmd(0x44, 4, 0, lv(K16), TEXT)));
	}

	@Test
	void digestsChecksumsAndRandom() {
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ok(cmd(0x46, 1, 0, abc)));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", ok(cmd(0x46, 2, 0, abc)));
		CRC32 crc = new CRC32();
		crc.update(TEXT);
		assertEquals(String.format("%08X", crc.getValue()), ok(cmd(0x48, 2, 0, TEXT)));
		// CRC16 of ISO 3309 (X.25): the check value of "123456789"
		assertEquals("906E", ok(cmd(0x48, 1, 0, "123456789".getBytes(StandardCharsets.US_ASCII))));
		String random = ok(cmd(0x4A, 2, 0, new byte[] { 16 }));
		assertEquals(32, random.length());
		assertNotEquals(random, ok(cmd(0x4A, 1, 0, new byte[] { 16 })));
	}

	@Test
	void errorPaths() {
		// NOPAD with a partial block: ILLEGAL_USE
		assertEquals("6F15", Card.send(cmd(0x42, 5, 2, lv(K8), lv(), Arrays.copyOf(TEXT, 9))));
		// a key never set: UNINITIALIZED_KEY
		assertEquals("6F12", Card.send(cmd(0x42, 1, 2, lv(), lv(), Arrays.copyOf(TEXT, 8))));
		assertEquals("6F12", Card.send(cmd(0x44, 2, 0, lv(), TEXT)));
		// unknown algorithms: NO_SUCH_ALGORITHM
		assertEquals("6F13", Card.send(cmd(0x42, 0x63, 2, lv(K8), lv(), TEXT)));
		assertEquals("6F13", Card.send(cmd(0x44, 0x63, 0, lv(K8), TEXT)));
		assertEquals("6F13", Card.send(cmd(0x46, 0x63, 0, TEXT)));
		assertEquals("6F13", Card.send(cmd(0x48, 0x63, 0, TEXT)));
	}

	@Test
	void bcdMifareMemoryAndVolatileBuffer() {
		assertEquals("123456", ok(cmd(0x4C, 0, 0, Hex.decode("0001E240"))));
		assertEquals("01E240", ok(cmd(0x4C, 1, 0, Hex.decode("123456"))));
		assertEquals("00", ok(cmd(0x4C, 2, 0, Hex.decode("12A4"))));
		assertEquals("6F30", Card.send(cmd(0x4C, 1, 0, Hex.decode("12A4"))));
		// Mifare: write two blocks of sector 1 with the delivered key, read them back
		byte[] key = Hex.decode("FFFFFFFFFFFF");
		byte[] blocks = Arrays.copyOf(TEXT, 32);
		assertEquals("01", ok(cmd(0x4E, 1, 1, new byte[] { 1 }, key, blocks)));
		assertEquals(hex(Arrays.copyOf(TEXT, 20)), ok(cmd(0x4E, 0, 1, new byte[] { 1 }, key, new byte[] { 20 })));
		// a wrong key is refused
		assertEquals("6F23", Card.send(cmd(0x4E, 0, 1, new byte[] { 1 }, new byte[6], new byte[] { 20 })));
		// the volatile buffer keeps what the previous use left
		assertEquals(hex(Arrays.copyOf(TEXT, 16)), ok(cmd(0x40, 0, 0, Arrays.copyOf(TEXT, 16))));
		assertEquals("AA" + hex(Arrays.copyOfRange(TEXT, 1, 16)), ok(cmd(0x40, 0, 0, new byte[] { (byte) 0xAA })));
	}

	/** Sends the command, checks 9000 and returns the data. */
	private static String ok(String apdu) {
		String r = Card.send(apdu);
		assertEquals("9000", r.substring(r.length() - 4), r);
		return r.substring(0, r.length() - 4);
	}

	private static String cmd(int ins, int p1, int p2, byte[]... parts) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			data.writeBytes(p);
		}
		return String.format("80%02X%02X%02X%02X", ins, p1, p2, data.size()) + hex(data.toByteArray());
	}

	private static byte[] lv(byte[]... v) {
		byte[] b = v.length == 0 ? new byte[0] : v[0];
		byte[] out = new byte[b.length + 1];
		out[0] = (byte) b.length;
		System.arraycopy(b, 0, out, 1, b.length);
		return out;
	}

	/** The unsigned big-endian bytes of v. */
	private static byte[] mag(BigInteger v) {
		byte[] b = v.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private static String hex(byte[] b) {
		return Hex.encode(b);
	}

	private static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		String alg = transformation.substring(0, transformation.indexOf('/'));
		if (key.length == 16 && alg.equals("DESede")) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance(transformation);
		SecretKeySpec k = new SecretKeySpec(key, alg);
		if (iv == null) {
			c.init(Cipher.ENCRYPT_MODE, k);
		} else {
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	/** Deciphers one block. */
	private static byte[] jdk2(String transformation, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		return c.doFinal(data);
	}
}
