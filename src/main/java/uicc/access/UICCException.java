package uicc.access;

import javacard.framework.CardRuntimeException;

/**
 * The <code>UICCException</code> is thrown by the methods of <code>FileView</code>
 * (ETSI TS 102 241). One shared instance is thrown by throwIt, so throwing allocates nothing.
 */
public class UICCException extends CardRuntimeException {

	private static UICCException systemInstance = null;

	public static final short NO_EF_SELECTED = 1;
	public static final short FILE_INCONSISTENT = 2;
	public static final short SECURITY_STATUS_NOT_SATISFIED = 3;
	public static final short FILE_NOT_FOUND = 4;
	public static final short INTERNAL_ERROR = 5;
	public static final short COMMAND_NOT_ALLOWED = 6;
	public static final short OUT_OF_FILE_BOUNDARIES = 7;
	public static final short OUT_OF_RECORD_BOUNDARIES = 8;
	public static final short RECORD_NOT_FOUND = 9;
	public static final short INVALID_MODE = 10;
	public static final short MAX_VALUE_REACHED = 12;
	public static final short FILE_TERMINATED = 14;

	public UICCException(short reason) {
		super(reason);
		// Only the first constructed instance becomes the shared one.
		if (systemInstance == null) systemInstance = this;
	}

	/**
	 * An instance must be constructed first (Loop.cardInit does it at power-up).
	 */
	public static void throwIt(short reason) throws UICCException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
