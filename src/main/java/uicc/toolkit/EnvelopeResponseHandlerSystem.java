package uicc.toolkit;

import com.garbebex.care.Handler;

/**
 * The <code>EnvelopeResponseHandlerSystem</code> class
 * The singleton of an UICC Application.
 */
public final class EnvelopeResponseHandlerSystem {

	/**
	 * Private constructor: the class only exposes the static accessor.
	 */
	private EnvelopeResponseHandlerSystem() {
	}

    /**
     * return the singleton EnvelopeResponseHandler of the current application.
     * 
     * @return the EnvelopeResponseHandler of the current application
     * @throws ToolkitException with the following reason codes:
     *         <ul>
     *         <li><code>NOT_AVAILABLE</code> if the handler is not 
     *         available.</li>
     *         </ul>
     */
	public static EnvelopeResponseHandler getTheHandler() throws ToolkitException {
		// Returns what Handler.erh supplies. Any NOT_AVAILABLE comes from that call, not from this
		// class.
		return Handler.erh.getTheHandler();
	}
}
