package card.toolkit;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.Util;

import sim.toolkit.EnvelopeHandler;
import sim.toolkit.MEProfile;
import sim.toolkit.ProactiveHandler;
import sim.toolkit.ProactiveResponseHandler;
import sim.toolkit.ToolkitConstants;
import sim.toolkit.ToolkitException;
import sim.toolkit.ToolkitInterface;
import sim.toolkit.ToolkitRegistry;

import uicc.system.HandlerBuilder;

/**
 * A sim.toolkit applet for the tests: a menu entry and the idle screen event, each answered with a
 * DISPLAY TEXT saying what it saw (with the refusals of a second menu entry and of a timer, and
 * the text string of the last TERMINAL RESPONSE). The idle screen event is cleared once received.
 * Any command to the selected applet builds handlers until none is free, then asks the builder
 * with source data for one more; it answers how many it built and 01 if that one was null.
 */
public class SimTkApplet extends Applet implements ToolkitInterface, ToolkitConstants {
	private static final byte[] MENU = { 'S', 'i', 'm' };

	private final byte[] text = new byte[8];
	private final byte[] answer = new byte[2];
	private short answerLen;
	private byte lastResult = -1;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		SimTkApplet applet = new SimTkApplet();
		applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		ToolkitRegistry reg = ToolkitRegistry.getEntry();
		reg.initMenuEntry(MENU, (short) 0, (short) MENU.length, (byte) 0, false, (byte) 0, (short) 0);
		reg.setEvent(EVENT_EVENT_DOWNLOAD_IDLE_SCREEN_AVAILABLE);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short n = 0;
		while (HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short) 2) != null) {
			n++;
		}
		buf[0] = (byte) n;
		buf[1] = HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short) 2, buf, (short) 0, (short) 2) == null
				? (byte) 1 : 0;
		apdu.setOutgoingAndSend((short) 0, (short) 2);
	}

	public void processToolkit(byte event) {
		short len = 0;
		text[len++] = event;
		ToolkitRegistry reg = ToolkitRegistry.getEntry();
		if (event == EVENT_MENU_SELECTION) {
			text[len++] = EnvelopeHandler.getTheHandler().getItemIdentifier();
			text[len++] = (byte) (MEProfile.check((byte) 29) ? 1 : 0);
			text[len++] = lastResult;
			// a second menu entry (5) and a timer (11) are more than its EA parameters allow
			try {
				reg.initMenuEntry(MENU, (short) 0, (short) MENU.length, (byte) 0, false, (byte) 0, (short) 0);
			} catch (ToolkitException e) {
				text[len++] = (byte) e.getReason();
			}
			try {
				reg.allocateTimer();
			} catch (ToolkitException e) {
				text[len++] = (byte) e.getReason();
			}
			len = Util.arrayCopyNonAtomic(answer, (short) 0, text, len, answerLen);
		} else {
			text[len++] = (byte) (reg.isEventSet(event) ? 1 : 0);
			reg.clearEvent(event);
			text[len++] = (byte) (reg.isEventSet(event) ? 1 : 0);
		}
		ProactiveHandler ph = ProactiveHandler.getTheHandler();
		ph.initDisplayText((byte) 0x80, DCS_8_BIT_DATA, text, (short) 0, len);
		ph.send();
		ProactiveResponseHandler prh = ProactiveResponseHandler.getTheHandler();
		lastResult = prh.getGeneralResult();
		answerLen = prh.findTLV((byte) 0x0D, (byte) 1) == 0 ? 0 : prh.copyTextString(answer, (short) 0);
	}
}
