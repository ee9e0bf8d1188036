package javacard.framework;

public class SystemException extends CardRuntimeException {

	/**
	 * Shared object thrown by throwIt, so throwing allocates nothing.
	 */
	private static SystemException systemInstance;

	public static final short ILLEGAL_VALUE = 1;
	public static final short NO_TRANSIENT_SPACE = 2;
	public static final short ILLEGAL_TRANSIENT = 3;
	public static final short ILLEGAL_AID = 4;
	public static final short NO_RESOURCE = 5;

	public SystemException(short reason) {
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
	public static void throwIt(short reason) throws SystemException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
