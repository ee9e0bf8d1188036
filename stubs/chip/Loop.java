package chip;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

/**
 * The chip's stand-in for the natives of com.garbebex.care.Loop: the channel of each command, the
 * OS checksum, and the "up speed buffer" (chip.UICCMethod) holding the CLA and INS of the last
 * command that succeeded.
 */
public final class Loop {

	private static short osCheckSum;
	private static boolean osCheckSumKnown;

	private Loop() {
	}

	/**
	 * Takes the logical channel of the command from its CLA; true for an ISO interindustry CLA.
	 */
	public static boolean setAPDUChannel() {
		byte cla = WDAPDUComm.cla();
		NativeMethods.currentChannel = WDAPDUComm.channelOf(cla);
		return (cla & 0x80) == 0;
	}

	/**
	 * The OS checksum: the low 16 bits of the CRC-32 of the OS image, its class files (outside
	 * package chip) in path order, the way the card sums its ROM code.
	 */
	public static short getOsCheckSum() {
		if (!osCheckSumKnown) {
			osCheckSum = (short) osImageCrc32();
			osCheckSumKnown = true;
		}
		return osCheckSum;
	}

	private static long osImageCrc32() {
		CRC32 crc = new CRC32();
		try {
			for (Path f : Card.osClassFiles()) {
				crc.update(Files.readAllBytes(f));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return crc.getValue();
	}

	public static void setUpSpeedBuf(short offset, byte value) {
		UICCMethod.upSpeedBuf[offset] = value;
	}
}
