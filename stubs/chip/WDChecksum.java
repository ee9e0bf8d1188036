package chip;

import javacard.security.Checksum;

/**
 * The chip's stand-in: the CRC engine behind javacard.security.WDChecksum. CRC16 of ISO 3309
 * (polynomial x^16+x^12+x^5+1) and CRC32 of ISO 3309 (the polynomial of IEEE 802.3), both bit
 * reflected. The register is the object's initData, most significant byte first, read by
 * reflection; doFinal outputs its ones' complement. The receiver is an Object because its class
 * is not public.
 */
public final class WDChecksum {

	private WDChecksum() {
	}

	public static void update(Object checksum, byte[] inBuff, short inOffset, short inLength) {
		byte[] reg = (byte[]) WDCipher.field(checksum, "initData");
		boolean crc16 = ((Checksum) checksum).getAlgorithm() == Checksum.ALG_ISO3309_CRC16;
		int poly = crc16 ? 0x8408 : 0xEDB88320;
		int crc = 0;
		for (byte b : reg) {
			crc = (crc << 8) | (b & 0xFF);
		}
		if (inLength < 0 || inOffset < 0 || inOffset + inLength > inBuff.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		for (int i = inOffset; i < inOffset + inLength; i++) {
			crc ^= inBuff[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
			}
		}
		for (int i = reg.length - 1; i >= 0; i--) {
			reg[i] = (byte) crc;
			crc >>>= 8;
		}
	}
}
