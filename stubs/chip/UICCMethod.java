package chip;

/**
 * The chip's stand-in: the "up speed buffer", two bytes of chip RAM holding the CLA and INS of the
 * last command that ended without an exception. The OS's Loop writes it (chip.Loop.setUpSpeedBuf)
 * and the file commands read it here (cmpUpSpeedBuf) to skip the access check when the same
 * command is repeated on the same EF. A failed command writes zeros.
 */
public final class UICCMethod {

	/** [0] the CLA, [1] the INS of the last command that succeeded. */
	public static final byte[] upSpeedBuf = new byte[2];

	private UICCMethod() {
	}

	public static boolean cmpUpSpeedBuf(short off, byte equalVal) {
		return upSpeedBuf[off] == equalVal;
	}
}
