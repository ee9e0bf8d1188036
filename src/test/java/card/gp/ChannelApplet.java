package card.gp;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

/**
 * A test applet using its security domain's secure channel: INITIALIZE UPDATE and EXTERNAL
 * AUTHENTICATE go to processSecurity; INS 32 answers the security level the last install saw;
 * any other command answers its data as encryptData gives it back.
 */
public class ChannelApplet extends Applet {

	private static byte installLevel;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		installLevel = GPSystem.getSecureChannel().getSecurityLevel();
		new ChannelApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		SecureChannel sc = GPSystem.getSecureChannel();
		short len;
		if (buf[ISO7816.OFFSET_INS] == 0x32) {
			buf[ISO7816.OFFSET_CDATA] = installLevel;
			len = 1;
		} else if (buf[ISO7816.OFFSET_INS] == 0x50 || buf[ISO7816.OFFSET_INS] == (byte) 0x82) {
			len = sc.processSecurity(apdu);
		} else {
			len = sc.encryptData(buf, ISO7816.OFFSET_CDATA, apdu.setIncomingAndReceive());
		}
		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
	}
}
