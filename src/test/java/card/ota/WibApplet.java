package card.ota;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.Shareable;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistrySystem;

/**
 * A test applet in the WIB's place (TAR 'WIB'): registered to formatted SMS-PP envelopes, it keeps
 * the event and the SMS-TPDU of the last envelope it is triggered with. It is also registered to
 * unformatted cell broadcast, and keeps the length of each envelope. A test may have it answer
 * with REFRESH.
 */
public class WibApplet extends Applet implements ToolkitInterface {

	/** EVENT_FORMATTED_SMS_PP_ENV and EVENT_UNFORMATTED_SMS_CB of ETSI TS 102 241. */
	static final short EVENT_FORMATTED_SMS_PP_ENV = 2;
	static final short EVENT_UNFORMATTED_SMS_CB = 6;

	static short event;
	static final byte[] tpdu = new byte[180];
	static short tpduLength;
	static short length;
	/** When set, the applet answers each event with REFRESH (NAA initialization and full file change). */
	static boolean refresh;

	private WibApplet(byte[] bArray, short bOffset) {
		register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		ToolkitRegistrySystem.getEntry().setEvent(EVENT_FORMATTED_SMS_PP_ENV);
		ToolkitRegistrySystem.getEntry().setEvent(EVENT_UNFORMATTED_SMS_CB);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new WibApplet(bArray, bOffset);
	}

	public void process(APDU apdu) {
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return clientAID == null && parameter == (byte) 1 ? this : null;
	}

	public void processToolkit(short e) {
		event = e;
		EnvelopeHandler eh = EnvelopeHandlerSystem.getTheHandler();
		length = eh.getLength();
		if (e == EVENT_FORMATTED_SMS_PP_ENV) {
			tpduLength = eh.findAndCopyValue((byte) 0x0B, tpdu, (short) 0);
		}
		if (refresh) {
			ProactiveHandler ph = ProactiveHandlerSystem.getTheHandler();
			ph.init((byte) 0x01, (byte) 0x00, (byte) 0x82);
			ph.send();
		}
	}
}
