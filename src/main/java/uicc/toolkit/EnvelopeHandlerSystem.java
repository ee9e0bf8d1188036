package uicc.toolkit;

import com.garbebex.care.Handler;

/**
 * The <code>EnvelopeHandlerSystem</code> class
 * One UICC Application has its own singleton EnvelopeHandler
 */
public final class EnvelopeHandlerSystem {

	/**
	 * Private constructor: the class only exposes the static accessor.
	 */
	private EnvelopeHandlerSystem() {
	}

    /**
     * return the singleton EnvelopeHandler of the current application.
     * 
     * @return the EnvelopeHandler of the current application
     * @throws ToolkitException with the following reason codes:
     *         <ul>
     *         <li><code>NOT_AVAILABLE</code> if the handler is not 
     *         available.</li>
     *         </ul>
     */
	public static EnvelopeHandler getTheHandler() throws ToolkitException {
		
		// Returns what Handler.ehFront supplies. NOT_AVAILABLE is raised by that call, not here.
		return Handler.ehFront.getEnvelopeHandler();
	}
}
