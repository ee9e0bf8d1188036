package uicc.toolkit;

import com.garbebex.care.HandlerImplement;

/**
 * The <code>TerminalProfile</code> class: read access to the TERMINAL PROFILE the terminal has
 * sent, as the card stored it.
 */
public final class TerminalProfile {

	/**
	 * Private constructor: the class only exposes static methods.
	 */
	private TerminalProfile() {
	}

	/**
	 * Checks one facility of the terminal profile. Facility n is bit (n &amp; 7) of profile byte
	 * n &gt;&gt; 3, so SET UP MENU (byte 4, bit 6) is 29.
	 *
	 * @param index the number of the facility
	 * @return true if the terminal supports the facility
	 * @throws ToolkitException <code>TERMINAL_PROFILE_NOT_AVAILABLE</code> before any TERMINAL
	 *         PROFILE; <code>BAD_INPUT_PARAMETER</code> for a negative index
	 */
	public static boolean check(short index) throws ToolkitException {
		return HandlerImplement.check(index);
	}
}
