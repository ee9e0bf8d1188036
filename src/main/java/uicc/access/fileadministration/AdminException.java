package uicc.access.fileadministration;

import javacard.framework.CardRuntimeException;

/**
 * The <code>AdminException</code> is thrown by the methods of <code>AdminFileView</code>
 * (ETSI TS 102 241). One shared instance is thrown by throwIt, so throwing allocates nothing.
 */
public class AdminException extends CardRuntimeException {

	private static AdminException systemInstance = null;

	public static final short INCORRECT_PARAMETER = 1;
	public static final short FILE_ID_ALREADY_EXISTS = 2;
	public static final short DF_NAME_ALREADY_EXISTS = 3;
	public static final short NOT_ENOUGH_MEMORY_SPACE = 4;
	public static final short CONDITIONS_OF_USE_NOT_SATISFIED = 5;

	public AdminException(short reason) {
		super(reason);
		// Only the first constructed instance becomes the shared one.
		if (systemInstance == null) systemInstance = this;
	}

	/**
	 * An instance must be constructed first (Loop.cardInit does it at power-up).
	 */
	public static void throwIt(short reason) throws AdminException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
