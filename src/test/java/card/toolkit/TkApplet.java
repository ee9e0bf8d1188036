package card.toolkit;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;
import javacard.framework.TransactionException;

import uicc.system.HandlerBuilder;
import uicc.toolkit.EditHandler;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.EnvelopeResponseHandler;
import uicc.toolkit.EnvelopeResponseHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ProactiveResponseHandlerSystem;
import uicc.toolkit.TerminalProfile;
import uicc.toolkit.ToolkitConstants;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;

/**
 * A uicc.toolkit applet for the tests. Mode 0 (first byte of the C9 parameters) registers a menu
 * entry, event download, call control, MO SMS control, a timer, a file event and a poll interval;
 * mode 1 only a menu entry, and records why its second registrations are refused. Each event is
 * answered with a DISPLAY TEXT whose text says what the applet saw (call and MO SMS control with
 * a posted envelope response instead). Mode 2 has no menu entry and registers only the location
 * status event, whose value tells it what to do (see locationStatus).
 */
public class TkApplet extends Applet implements ToolkitInterface, ToolkitConstants {
	private static final short EVENT_MENU_SELECTION_HELP_REQUEST = 8;
	private static final short EVENT_EVENT_DOWNLOAD_LOCATION_STATUS = 15;
	private static final byte TAG_LOCATION_STATUS = (byte) 0x1B;
	private static final byte[] MENU = { 'T', 'k' };
	private static final byte[] FILES = { 1, 0x3F, 0x00, 0x2F, (byte) 0xE2 };
	private static final byte[] PATHS = { 2, 0x3F, 0x00, 0x3F, 0x00, 0x2F, 0x06 };
	private static final byte[] FILE_2F05 = { 1, 0x3F, 0x00, 0x2F, 0x05 };

	private final byte[] text = new byte[12];
	private final byte mode;
	private byte instance;
	private byte timerId;
	private byte refused1;
	private byte refused2;
	private byte lastResult = -1;
	private EditHandler h1;
	private EditHandler h2;

	private TkApplet(byte mode) {
		this.mode = mode;
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		short off = (short) (bOffset + 1 + bArray[bOffset]);
		off += (short) (1 + bArray[off]);
		byte mode = bArray[off] > 0 ? bArray[(short) (off + 1)] : 0;
		TkApplet applet = new TkApplet(mode);
		applet.instance = bArray[(short) (bOffset + bArray[bOffset])];
		applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		applet.init();
	}

	private void init() {
		ToolkitRegistry reg = ToolkitRegistrySystem.getEntry();
		if (mode == 2) {
			reg.setEvent(EVENT_EVENT_DOWNLOAD_LOCATION_STATUS);
			return;
		}
		reg.initMenuEntry(MENU, (short) 0, (short) MENU.length, (byte) 0, false, (byte) 0, (short) 0);
		if (mode == 0) {
			reg.setEvent(EVENT_EVENT_DOWNLOAD_USER_ACTIVITY);
			reg.setEvent(EVENT_CALL_CONTROL_BY_NAA);
			reg.setEvent(EVENT_MO_SHORT_MESSAGE_CONTROL_BY_NAA);
			reg.registerFileEvent(EVENT_EXTERNAL_FILE_UPDATE, FILES, (short) 0, (short) FILES.length, null,
					(short) 0, (byte) 0);
			reg.requestPollInterval((short) 30);
			timerId = reg.allocateTimer();
			h1 = (EditHandler) HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short) 20);
			h2 = (EditHandler) HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short) 20);
		} else {
			try {
				reg.setEvent(EVENT_CALL_CONTROL_BY_NAA);
			} catch (ToolkitException e) {
				refused1 = (byte) e.getReason();
			}
			try {
				reg.initMenuEntry(MENU, (short) 0, (short) MENU.length, (byte) 0, false, (byte) 0, (short) 0);
			} catch (ToolkitException e) {
				refused2 = (byte) e.getReason();
			}
		}
	}

	public void process(APDU apdu) {
	}

	public void processToolkit(short event) {
		EnvelopeHandler eh;
		short len = 0;
		text[len++] = (byte) event;
		switch (event) {
		case EVENT_MENU_SELECTION:
			eh = EnvelopeHandlerSystem.getTheHandler();
			text[len++] = eh.getItemIdentifier();
			text[len++] = refusedReason(false);
			text[len++] = (byte) (TerminalProfile.check((short) 29) ? 1 : 0);
			text[len++] = lastResult;
			text[len++] = timerId;
			text[len++] = refused1;
			text[len++] = refused2;
			text[len++] = (byte) (ToolkitRegistrySystem.getEntry().isEventSet(EVENT_EVENT_DOWNLOAD_USER_ACTIVITY) ? 1 : 0);
			break;
		case EVENT_EVENT_DOWNLOAD_USER_ACTIVITY:
			eh = EnvelopeHandlerSystem.getTheHandler();
			text[len++] = eh.findTLV(TAG_EVENT_LIST, (byte) 1);
			text[len++] = eh.getValueByte((short) 0);
			// two built handlers, each with its own TLV list
			h1.clear();
			h2.clear();
			h1.appendTLV((byte) 0x01, (byte) 0x11);
			h2.appendTLV((byte) 0x02, (byte) 0x22, (byte) 0x33);
			text[len++] = (byte) h1.getLength();
			text[len++] = (byte) h2.getLength();
			text[len++] = h1.findTLV((byte) 0x01, (byte) 1);
			text[len++] = h1.getValueByte((short) 0);
			break;
		case EVENT_TIMER_EXPIRATION:
			eh = EnvelopeHandlerSystem.getTheHandler();
			eh.findTLV(TAG_TIMER_IDENTIFIER, (byte) 1);
			text[len++] = eh.getValueByte((short) 0);
			break;
		case EVENT_CALL_CONTROL_BY_NAA:
		case EVENT_MO_SHORT_MESSAGE_CONTROL_BY_NAA:
			eh = EnvelopeHandlerSystem.getTheHandler();
			EnvelopeResponseHandler erh = EnvelopeResponseHandlerSystem.getTheHandler();
			text[len++] = eh.getTag();
			erh.appendTLV(TAG_ALPHA_IDENTIFIER, text, (short) 0, len);
			erh.postAsBERTLV(true, (byte) 0x00);
			return;
		case EVENT_EVENT_DOWNLOAD_LOCATION_STATUS:
			eh = EnvelopeHandlerSystem.getTheHandler();
			eh.findTLV(TAG_LOCATION_STATUS, (byte) 1);
			if (eh.getValueByte((short) 0) != instance) {
				return;
			}
			len = locationStatus(eh.getValueByte((short) 1), len);
			if (len == 0) {
				return;
			}
			break;
		case EVENT_STATUS_COMMAND:
			text[len++] = refusedReason(true);
			break;
		case EVENT_EXTERNAL_FILE_UPDATE:
			eh = EnvelopeHandlerSystem.getTheHandler();
			text[len++] = eh.getTag();
			eh.findTLV(TAG_FILE_UPDATE_INFORMATION, (byte) 1);
			text[len++] = eh.getValueByte((short) 1);
			text[len++] = eh.getValueByte((short) 3);
			break;
		default:
			break;
		}
		ProactiveHandler ph = ProactiveHandlerSystem.getTheHandler();
		ph.initDisplayText((byte) 0x80, DCS_8_BIT_DATA, text, (short) 0, len);
		ph.send();
		lastResult = ProactiveResponseHandlerSystem.getTheHandler().getGeneralResult();
	}

	/**
	 * Mode 2: the location status value names the instance (the last byte of its AID) and an
	 * operation. 0 sends OPEN CHANNEL; 1 registers the file event for 3F00 and 3F00 2F06, then
	 * clears it; 2 registers it for 3F00 2F05; 3 clears it; 4 tells whether it is set, 7 whether
	 * the help request event is; 5 (6: inside a transaction of its own) registers 3F00 2F00 to
	 * 3F00 2F1D until one is refused, and tells how many were registered and the
	 * TransactionException reason (FF: another exception). Returns the length of the text to
	 * display, 0 for none.
	 */
	private short locationStatus(byte op, short len) {
		ToolkitRegistry reg = ToolkitRegistrySystem.getEntry();
		switch (op) {
		case 0:
			// immediate link, default bearer, buffer size 1024
			ProactiveHandler ph = ProactiveHandlerSystem.getTheHandler();
			ph.init((byte) 0x40, (byte) 0x01, (byte) 0x82);
			ph.appendTLV((byte) 0x35, (byte) 0x03);
			ph.appendTLV((byte) 0x39, (short) 1024);
			ph.send();
			return 0;
		case 1:
			reg.registerFileEvent(EVENT_EXTERNAL_FILE_UPDATE, PATHS, (short) 0, (short) PATHS.length, null, (short) 0,
					(byte) 0);
			reg.clearEvent(EVENT_EXTERNAL_FILE_UPDATE);
			return 0;
		case 2:
			reg.registerFileEvent(EVENT_EXTERNAL_FILE_UPDATE, FILE_2F05, (short) 0, (short) FILE_2F05.length, null,
					(short) 0, (byte) 0);
			return 0;
		case 3:
			reg.clearEvent(EVENT_EXTERNAL_FILE_UPDATE);
			return 0;
		case 4:
			text[len++] = (byte) (reg.isEventSet(EVENT_EXTERNAL_FILE_UPDATE) ? 1 : 0);
			return len;
		case 7:
			text[len++] = (byte) (reg.isEventSet(EVENT_MENU_SELECTION_HELP_REQUEST) ? 1 : 0);
			return len;
		default:
			byte[] path = { 1, 0x3F, 0x00, 0x2F, 0x00 };
			byte reason = 0;
			if (op == 6) {
				JCSystem.beginTransaction();
			}
			try {
				for (; path[4] < 30; path[4]++) {
					reg.registerFileEvent(EVENT_EXTERNAL_FILE_UPDATE, path, (short) 0, (short) path.length, null,
							(short) 0, (byte) 0);
				}
			} catch (TransactionException e) {
				reason = (byte) e.getReason();
			} catch (RuntimeException e) {
				reason = (byte) 0xFF;
			}
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.commitTransaction();
			}
			text[len++] = path[4];
			text[len++] = reason;
			return len;
		}
	}

	/** The reason with which the envelope (response) handler is refused outside its event. */
	private static byte refusedReason(boolean envelope) {
		try {
			if (envelope) {
				EnvelopeHandlerSystem.getTheHandler();
			} else {
				EnvelopeResponseHandlerSystem.getTheHandler();
			}
		} catch (ToolkitException e) {
			return (byte) e.getReason();
		}
		return 0;
	}
}
