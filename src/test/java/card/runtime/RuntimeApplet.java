package card.runtime;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

/**
 * A test applet calling the runtime services. INS 20 writes the command data into a persistent
 * array with Util.arrayCopy inside a transaction and one marker byte with arrayCopyNonAtomic,
 * then commits (P1 00) or aborts (P1 01); INS 22 reads the array. INS 30 fills a CLEAR_ON_RESET
 * and a CLEAR_ON_DESELECT array with P1; INS 32 reads them. INS 40 returns the applet's AID.
 * INS 50 takes the counter of the applet whose AID is the command data, through its shareable
 * object. INS 60 returns the protocol. INS 70 accepts any data.
 */
public class RuntimeApplet extends Applet implements Counter {

	private final byte[] store = new byte[9];
	private final byte[] resetBuf;
	private final byte[] deselectBuf;
	private short counter;

	private RuntimeApplet() {
		resetBuf = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
		deselectBuf = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new RuntimeApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public short next() {
		return ++counter;
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return clientAID == null ? null : this;
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short len = 0;
		switch (buf[ISO7816.OFFSET_INS]) {
		case 0x20:
			short lc = apdu.setIncomingAndReceive();
			JCSystem.beginTransaction();
			Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, store, (short) 0, lc);
			Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_P2, store, (short) 8, (short) 1);
			if (buf[ISO7816.OFFSET_P1] == 1) {
				JCSystem.abortTransaction();
			} else {
				JCSystem.commitTransaction();
			}
			return;
		case 0x22:
			len = Util.arrayCopyNonAtomic(store, (short) 0, buf, (short) 0, (short) store.length);
			break;
		case 0x30:
			Util.arrayFillNonAtomic(resetBuf, (short) 0, (short) 2, buf[ISO7816.OFFSET_P1]);
			Util.arrayFillNonAtomic(deselectBuf, (short) 0, (short) 2, buf[ISO7816.OFFSET_P1]);
			return;
		case 0x32:
			Util.arrayCopyNonAtomic(resetBuf, (short) 0, buf, (short) 0, (short) 2);
			Util.arrayCopyNonAtomic(deselectBuf, (short) 0, buf, (short) 2, (short) 2);
			buf[4] = JCSystem.isTransient(deselectBuf);
			len = 5;
			break;
		case 0x40:
			len = JCSystem.getAID().getBytes(buf, (short) 0);
			break;
		case 0x50:
			AID server = JCSystem.lookupAID(buf, ISO7816.OFFSET_CDATA, (byte) apdu.setIncomingAndReceive());
			if (server == null) {
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			}
			Counter c = (Counter) JCSystem.getAppletShareableInterfaceObject(server, (byte) 0);
			len = Util.setShort(buf, (short) 0, c.next());
			break;
		case 0x60:
			buf[0] = APDU.getProtocol();
			len = 1;
			break;
		case 0x70:
			apdu.setIncomingAndReceive();
			return;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend((short) 0, len);
	}
}
