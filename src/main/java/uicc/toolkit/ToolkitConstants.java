package uicc.toolkit;

/**
 * The <code>ToolkitConstants</code> interface: the event, tag and data coding scheme codes of ETSI
 * TS 102 241 that callers of the toolkit API use.
 */
public interface ToolkitConstants {
	// events
	public static final short EVENT_MENU_SELECTION = 7;
	public static final short EVENT_CALL_CONTROL_BY_NAA = 9;
	public static final short EVENT_MO_SHORT_MESSAGE_CONTROL_BY_NAA = 10;
	public static final short EVENT_TIMER_EXPIRATION = 11;
	public static final short EVENT_EVENT_DOWNLOAD_USER_ACTIVITY = 16;
	public static final short EVENT_STATUS_COMMAND = 19;
	public static final short EVENT_EXTERNAL_FILE_UPDATE = 124;

	// comprehension TLV tags
	public static final byte TAG_ALPHA_IDENTIFIER = (byte) 0x05;
	public static final byte TAG_EVENT_LIST = (byte) 0x19;
	public static final byte TAG_TIMER_IDENTIFIER = (byte) 0x24;
	public static final byte TAG_FILE_UPDATE_INFORMATION = (byte) 0x3B;

	// data coding scheme
	public static final byte DCS_8_BIT_DATA = (byte) 0x04;
}
