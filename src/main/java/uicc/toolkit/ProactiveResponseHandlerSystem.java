package uicc.toolkit;

import com.garbebex.care.Handler;

/**
 * The <code>ProactiveResponseHandlerSystem</code> class
 * The singleton of an UICC Application.
 */
public final class ProactiveResponseHandlerSystem {

	/**
	 * Private constructor: the class only exposes the static accessor.
	 */
	private ProactiveResponseHandlerSystem() {
	}

    /**
     * return the singleton ProactiveResponseHandler of the current application.
     * 
     * @return the ProactiveResponseHandler of the current application
     * @throws ToolkitException with the following reason codes:
     *         <ul>
     *         <li><code>NOT_AVAILABLE</code> if the handler is not 
     *         available.</li>
     *         </ul>
     */
	public static ProactiveResponseHandler getTheHandler() throws ToolkitException{
		// Returns what Handler.prh supplies. Any NOT_AVAILABLE comes from that call, not from this
		// class.
		return Handler.prh.getTheHandler();
	}
}
