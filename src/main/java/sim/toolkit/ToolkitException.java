/*
 * Defines the reason codes of the toolkit exception and throws them through one shared object: the
 * first ToolkitException constructed becomes systemInstance, and throwIt sets its reason and
 * throws it, so throwing allocates nothing after that first construction.
 */
package sim.toolkit;

import javacard.framework.CardRuntimeException;

/**
 * The exception of the sim.toolkit API, with the reason codes of uicc.toolkit.ToolkitException.
 */
public class ToolkitException extends CardRuntimeException
{

	/**
	 * Holds the first instance constructed; later constructions never replace it.
	 */
	private static CardRuntimeException systemInstance = null;

	public static final short HANDLER_OVERFLOW = 1;
	public static final short HANDLER_NOT_AVAILABLE = 2;
	public static final short UNAVAILABLE_ELEMENT = 3;
	public static final short MENU_ENTRY_NOT_FOUND = 4;
	public static final short REGISTRY_ERROR = 5;
	public static final short EVENT_NOT_SUPPORTED = 6;
	public static final short EVENT_ALREADY_REGISTERED = 7;
	public static final short OUT_OF_TLV_BOUNDARIES = 8;
	public static final short ME_PROFILE_NOT_AVAILABLE = 9;
	public static final short ALLOWED_LENGTH_EXCEEDED = 10;
	public static final short NO_TIMER_AVAILABLE = 11;
	public static final short INVALID_TIMER_ID = 12;
	public static final short EVENT_NOT_ALLOWED = 13;
	public static final short BAD_INPUT_PARAMETER = 14;

	public ToolkitException(short reason)
	{
		super(reason);
		// A later instance is not kept here, but it still carries its own reason when thrown
		// directly.
		if (systemInstance == null) systemInstance = this;
	}

	/**
	 * An instance must be constructed first (Handler.initHandler does), or this dereferences null.
	 */
	public static void throwIt(short reason)
	throws ToolkitException
	{
		// The reason changes on the shared object, so a caller still holding an earlier caught
		// exception sees the new reason.
		systemInstance.setReason(reason);
		throw systemInstance;
	}

}
