/*
 * Constants shared by the framework and runtime: the offsets index a command APDU in the buffer,
 * and the status words are what ISOException.throwIt carries, so PrivAccess answers
 * SW_APPLET_SELECT_FAILED on a refused selection and SW_WRONG_DATA for a bad AID length.
 */
package javacard.framework;

/**
 * ISO 7816 constants: the offsets of the command APDU header and the status words the OS answers.
 */
public interface ISO7816 {

	public static final byte OFFSET_CLA = 0;
	public static final byte OFFSET_INS = 1;
	public static final byte OFFSET_P1 = 2;
	public static final byte OFFSET_P2 = 3;
	public static final byte OFFSET_LC = 4;
	/**
	 * Command data starts right after the one-byte Lc, so a command with Lc 16 fills offsets 5 to
	 * 20.
	 */
	public static final byte OFFSET_CDATA = 5;

	public static final short SW_UNKNOWN = (short) 0x6F00;
	public static final short SW_WRONG_LENGTH = (short) 0x6700;
	public static final short SW_SECURITY_STATUS_NOT_SATISFIED = (short) 0x6982;
	public static final short SW_FILE_INVALID = (short) 0x6983;
	public static final short SW_DATA_INVALID = (short) 0x6984;
	public static final short SW_CONDITIONS_NOT_SATISFIED = (short) 0x6985;
	public static final short SW_COMMAND_NOT_ALLOWED = (short) 0x6986;
	/**
	 * selectOnly answers this when the applet is missing or its select returns false.
	 */
	public static final short SW_APPLET_SELECT_FAILED = (short) 0x6999;
	public static final short SW_WRONG_DATA = (short) 0x6A80;
	public static final short SW_FUNC_NOT_SUPPORTED = (short) 0x6A81;
	public static final short SW_FILE_NOT_FOUND = (short) 0x6A82;
	public static final short SW_RECORD_NOT_FOUND = (short) 0x6A83;
	public static final short SW_FILE_FULL = (short) 0x6A84;
	public static final short SW_INCORRECT_P1P2 = (short) 0x6A86;
	public static final short SW_WRONG_P1P2 = (short) 0x6B00;
	public static final short SW_INS_NOT_SUPPORTED = (short) 0x6D00;
	public static final short SW_CLA_NOT_SUPPORTED = (short) 0x6E00;
}
