package javacard.framework;

public class TransactionException extends CardRuntimeException {

	/**
	 * Shared object thrown by throwIt, so throwing allocates nothing.
	 */
	private static TransactionException systemInstance;

	public static final short IN_PROGRESS = 1;
	public static final short NOT_IN_PROGRESS = 2;
	public static final short BUFFER_FULL = 3;

	public TransactionException(short reason) {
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
	public static void throwIt(short reason) throws TransactionException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
