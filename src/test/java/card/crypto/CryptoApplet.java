package card.crypto;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Checksum;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;
import javacardx.external.ExternalException;
import javacardx.external.Memory;
import javacardx.external.MemoryAccess;
import javacardx.framework.math.BCDUtil;
import uicc.system.UICCPlatform;

/**
 * A test applet that calls the crypto and utility APIs as an applet does. P1 is the algorithm
 * (or the operation); the data carries the key and the input; the response is the output.
 * Data that is processed is passed in two calls (update, then doFinal or sign), split in the
 * middle. A CryptoException answers 6F1r, an ExternalException 6F2r, an ArithmeticException
 * 6F30 (r: the reason).
 * <ul>
 * <li>42 Cipher: P2 mode (plus 10: init again, without the IV); data: key length (0: a key never
 * set), key, IV length, IV, input. RSA uses the keys of 50, the public one to encrypt.
 * <li>50 RSA keys of 1024 bits: P1 0 builds them and sets the modulus (data); P1 1 sets the
 * exponents (data: public exponent length, public exponent, private exponent).
 * <li>44 Signature: data: key length, key, input; answers the MAC and 01 if it verifies.
 * <li>46 MessageDigest, 48 Checksum (register FF..FF): data: input.
 * <li>4A RandomData: data: the length.
 * <li>4C BCDUtil: P1 0 convertToBCD, 1 convertToHex, 2 isBCDFormat.
 * <li>4E Mifare memory: P1 0 read, 1 write; P2 sector; data: block, 6-byte key, then the
 * length to read or the data to write.
 * <li>40 UICCPlatform volatile buffer: copies the data to it; answers its first 16 bytes.
 * </ul>
 */
public class CryptoApplet extends Applet {
	private final byte[] work = new byte[300];
	private final DESKey des8;
	private final DESKey des16;
	private final DESKey des24;
	private final AESKey aes;
	private final DESKey blank;
	private RSAPublicKey rsaPublic;
	private RSAPrivateKey rsaPrivate;

	private CryptoApplet() {
		des8 = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_DESELECT, KeyBuilder.LENGTH_DES, false);
		des16 = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
		des24 = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET, KeyBuilder.LENGTH_DES3_3KEY, false);
		aes = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
		blank = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new CryptoApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short len = apdu.setIncomingAndReceive();
		byte p1 = buf[2];
		byte p2 = buf[3];
		short n = 0;
		try {
			switch (buf[1]) {
			case 0x42:
				n = cipher(buf, p1, p2);
				break;
			case 0x44:
				n = signature(buf, p1);
				break;
			case 0x50:
				if (p1 == 0) {
					short size = KeyBuilder.LENGTH_RSA_1024;
					rsaPublic = (RSAPublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC, size, false);
					rsaPrivate = (RSAPrivateKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PRIVATE, size, false);
					rsaPublic.setModulus(buf, (short) 5, len);
					rsaPrivate.setModulus(buf, (short) 5, len);
				} else {
					rsaPublic.setExponent(buf, (short) 6, buf[5]);
					rsaPrivate.setExponent(buf, (short) (6 + buf[5]), (short) (len - 1 - buf[5]));
				}
				break;
			case 0x46: {
				MessageDigest md = MessageDigest.getInstance(p1, false);
				md.update(buf, (short) 5, (short) (len / 2));
				n = md.doFinal(buf, (short) (5 + len / 2), (short) (len - len / 2), work, (short) 0);
				break;
			}
			case 0x48: {
				Checksum crc = Checksum.getInstance(p1, false);
				short size = p1 == Checksum.ALG_ISO3309_CRC16 ? (short) 2 : (short) 4;
				Util.arrayFillNonAtomic(work, (short) 0, size, (byte) 0xFF);
				crc.init(work, (short) 0, size);
				crc.update(buf, (short) 5, (short) (len / 2));
				n = crc.doFinal(buf, (short) (5 + len / 2), (short) (len - len / 2), work, (short) 0);
				break;
			}
			case 0x4A:
				n = buf[5];
				RandomData.getInstance(p1).generateData(work, (short) 0, n);
				break;
			case 0x4C:
				if (p1 == 0) {
					n = BCDUtil.convertToBCD(buf, (short) 5, len, work, (short) 0);
				} else if (p1 == 1) {
					n = BCDUtil.convertToHex(buf, (short) 5, len, work, (short) 0);
				} else {
					work[0] = BCDUtil.isBCDFormat(buf, (short) 5, len) ? (byte) 1 : (byte) 0;
					n = 1;
				}
				break;
			case 0x4E: {
				short[] size = new short[1];
				MemoryAccess mem = Memory.getMemoryAccessInstance(Memory.MEMORY_TYPE_MIFARE, size, (short) 0);
				if (p1 == 0) {
					n = mem.readData(work, (short) 0, buf, (short) 6, (short) 6, p2, buf[5], buf[12]);
				} else {
					work[0] = mem.writeData(buf, (short) 12, (short) (len - 7), buf, (short) 6, (short) 6, p2, buf[5])
							? (byte) 1 : (byte) 0;
					n = 1;
				}
				break;
			}
			case 0x40: {
				byte[] vol = UICCPlatform.getTheVolatileByteArray();
				Util.arrayCopyNonAtomic(buf, (short) 5, vol, (short) 0, len);
				n = Util.arrayCopyNonAtomic(vol, (short) 0, work, (short) 0, (short) 16);
				break;
			}
			default:
				ISOException.throwIt((short) 0x6D00);
			}
		} catch (CryptoException e) {
			ISOException.throwIt((short) (0x6F10 | e.getReason()));
		} catch (ExternalException e) {
			ISOException.throwIt((short) (0x6F20 | e.getReason()));
		} catch (ArithmeticException e) {
			ISOException.throwIt((short) 0x6F30);
		}
		Util.arrayCopyNonAtomic(work, (short) 0, buf, (short) 0, n);
		apdu.setOutgoingAndSend((short) 0, n);
	}

	/** The key of the given length at buf[off], set into the matching key object. */
	private Key key(byte[] buf, short off, byte alg) {
		byte kl = buf[off];
		if (kl == 0) {
			return blank;
		}
		if (alg == Cipher.ALG_AES_BLOCK_128_CBC_NOPAD || alg == Cipher.ALG_AES_BLOCK_128_ECB_NOPAD
				|| alg == Signature.ALG_AES_MAC_128_NOPAD) {
			aes.setKey(buf, (short) (off + 1));
			return aes;
		}
		DESKey k = kl == 8 ? des8 : kl == 16 ? des16 : des24;
		k.setKey(buf, (short) (off + 1));
		return k;
	}

	private short cipher(byte[] buf, byte alg, byte mode) {
		Cipher c = Cipher.getInstance(alg, false);
		Key k = alg != Cipher.ALG_RSA_NOPAD ? key(buf, (short) 5, alg)
				: mode == Cipher.MODE_ENCRYPT ? (Key) rsaPublic : rsaPrivate;
		short ivOff = (short) (6 + buf[5]);
		byte ivLen = buf[ivOff];
		byte m = (byte) (mode & 0x0F);
		if (ivLen == 0) {
			c.init(k, m);
		} else {
			c.init(k, m, buf, (short) (ivOff + 1), ivLen);
		}
		if (m != mode) {
			c.init(k, m);
		}
		short in = (short) (ivOff + 1 + ivLen);
		short len = (short) (5 + (buf[4] & 0xFF) - in);
		short n = c.update(buf, in, (short) (len / 2), work, (short) 0);
		return (short) (n + c.doFinal(buf, (short) (in + len / 2), (short) (len - len / 2), work, n));
	}

	private short signature(byte[] buf, byte alg) {
		Signature s = Signature.getInstance(alg, false);
		Key k = key(buf, (short) 5, alg);
		short in = (short) (6 + buf[5]);
		short len = (short) (5 + (buf[4] & 0xFF) - in);
		s.init(k, Signature.MODE_SIGN);
		s.update(buf, in, (short) (len / 2));
		short n = s.sign(buf, (short) (in + len / 2), (short) (len - len / 2), work, (short) 0);
		s.init(k, Signature.MODE_VERIFY);
		work[n] = s.verify(buf, in, len, work, (short) 0, n) ? (byte) 1 : (byte) 0;
		return (short) (n + 1);
	}
}
