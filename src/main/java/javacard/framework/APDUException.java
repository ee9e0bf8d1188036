package javacard.framework;

public class APDUException extends CardRuntimeException {

	/**
	 * Shared object thrown by throwIt, so throwing allocates nothing.
	 */
	private static APDUException systemInstance;

	public static final short BUFFER_BOUNDS = 2;
	public static final short BAD_LENGTH = 3;

	public APDUException(short reason) {
		super(reason);
		// Only the first constructed instance (Loop.cardInit builds it at power-up) becomes the
		// shared one.
		if (systemInstance == null) {
			systemInstance = this;
		}
	}

	/**
	 * An instance must be constructed first, or this dereferences null.
	 */
	public static void throwIt(short reason) throws APDUException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
