package card.ota;

import javacard.framework.APDU;
import javacard.framework.Applet;

/** A test applet of the ROM image that RAM installs: it only registers and answers 9000. */
public class PlainApplet extends Applet {

	private PlainApplet(byte[] bArray, short bOffset) {
		register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new PlainApplet(bArray, bOffset);
	}

	public void process(APDU apdu) {
	}
}
