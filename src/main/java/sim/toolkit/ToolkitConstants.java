package sim.toolkit;

/**
 * The <code>ToolkitConstants</code> interface: the event and data coding scheme codes of 3GPP TS
 * 43.019 that callers of the sim.toolkit API use.
 */
public interface ToolkitConstants {
	// events
	public static final byte EVENT_MENU_SELECTION = 7;
	public static final byte EVENT_EVENT_DOWNLOAD_IDLE_SCREEN_AVAILABLE = 17;

	// data coding scheme
	public static final byte DCS_8_BIT_DATA = (byte) 0x04;
}
