package card.toolkit;

import javacard.framework.APDU;
import javacard.framework.Applet;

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
 * a posted envelope response instead).
 */
public class TkApplet extends Applet implements ToolkitInterface, ToolkitConstants {
	private static final byte[] MENU = { 'T', 'k' };
	private static final byte[] FILES = { 1, 0x3F, 0x00, 0x2F, (byte) 0xE2 };

	private final byte[] text = new byte[12];
	private final byte mode;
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
		applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		applet.init();
	}

	private void init() {
		ToolkitRegistry reg = ToolkitRegistrySystem.getEntry();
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
