package card.gp;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;

import org.globalplatform.CVM;
import org.globalplatform.GPSystem;

/**
 * A test applet using the global PIN through GPSystem's CVM: INS 20 verifies the ASCII PIN in
 * the data (63Cx on failure, x tries left); INS 22 answers verified (01/00) and the tries left;
 * INS 24 updates the PIN to the data in the format P1 (6A80 when refused).
 */
public class PinApplet extends Applet {

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new PinApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		CVM pin = GPSystem.getCVM(GPSystem.CVM_GLOBAL_PIN);
		switch (buf[1]) {
		case 0x20:
			short lc = apdu.setIncomingAndReceive();
			if (pin.verify(buf, (short) 5, (byte) lc, (byte) 1) != 0) {
				ISOException.throwIt((short) (0x63C0 | pin.getTriesRemaining()));
			}
			break;
		case 0x22:
			buf[0] = pin.isVerified() ? (byte) 1 : 0;
			buf[1] = pin.getTriesRemaining();
			apdu.setOutgoingAndSend((short) 0, (short) 2);
			break;
		case 0x24:
			lc = apdu.setIncomingAndReceive();
			if (!pin.update(buf, (short) 5, (byte) lc, buf[2])) {
				ISOException.throwIt((short) 0x6A80);
			}
			break;
		default:
			ISOException.throwIt((short) 0x6D00);
		}
	}
}
