package javacard.framework;

public class UserException extends CardException {

	/**
	 * Shared object thrown by throwIt, so throwing allocates nothing.
	 */
	private static UserException systemInstance;

	public UserException(short reason) {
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
	public static void throwIt(short reason) throws UserException {
		systemInstance.setReason(reason);
		throw systemInstance;
	}
}
