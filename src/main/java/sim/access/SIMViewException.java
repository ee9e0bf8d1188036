package sim.access;

import javacard.framework.CardRuntimeException;

/**
 * The <code>SIMViewException</code> is thrown by the methods of <code>SIMView</code>
 * (3GPP TS 43.019). One shared instance is thrown by throwIt, so throwing allocates nothing.
 */
public class SIMViewException extends CardRuntimeException {

	private static SIMViewException systemInstance = null;

	public static final short NO_EF_SELECTED = 1;
	public static final short FILE_INCONSISTENT = 2;
	public static final short AC_NOT_FULFILLED = 3;
	public static final short FILE_NOT_FOUND = 4;
	public static final short INTERNAL_ERROR = 5;
	public static final short INVALIDATION_STATUS_CONTRADICTION = 6;
	public static final short OUT_OF_FILE_BOUNDARIES = 7;
	public static final short OUT_OF_RECORD_BOUNDARIES = 8;
	public static final short RECORD_NUMBER_NOT_AVAILABLE = 9;
	public static final short INVALID_MODE = 10;
	public static final short PATTERN_NOT_FOUND = 11;
	public static final short MAX_VALUE_REACHED = 12;

	public SIMViewException(short reason) {
		super(reason);
		// Only the first constructed instance becomes the shared one.
		if (systemInstance == null) systemInstance = this;
	}

	/**
	 * An instance must be constructed first (Loop.cardInit does it at power-up).
	 */
	public static void throwIt(short reason) throws SIMViewException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
