package uicc.toolkit;

import com.garbebex.care.Handler;

/**
 * The <code>ProactiveHandlerSystem</code> class
 * The singleton of an UICC Application.
 */
public final class ProactiveHandlerSystem {

	/**
	 * Private constructor: the class only exposes the static accessor.
	 */
	private ProactiveHandlerSystem() {
	}

    /**
     * return the singleton ProactiveHandler of the current application.
     * 
     * @return the ProactiveHandler of the current application
     * @throws ToolkitException with the following reason codes:
     *         <ul>
     *         <li><code>NOT_AVAILABLE</code> if the handler is not 
     *         available.</li>
     *         </ul>
     */
	public static ProactiveHandler getTheHandler() throws ToolkitException{
		// Returns what Handler.ph supplies. NOT_AVAILABLE is raised by that call, not here.
		return Handler.ph.getProactiveHandler();
	}
}
