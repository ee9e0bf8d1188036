package card.runtime;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.MultiSelectable;
import javacard.framework.SystemException;

/**
 * A MultiSelectable test applet that runs out of transient space (SystemException
 * NO_TRANSIENT_SPACE) when it is selected on a further channel while active on another.
 */
public class BusyApplet extends Applet implements MultiSelectable {

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new BusyApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public boolean select(boolean appInstAlreadyActive) {
		SystemException.throwIt(SystemException.NO_TRANSIENT_SPACE);
		return false;
	}

	public void deselect(boolean appInstStillActive) {
	}

	public void process(APDU apdu) {
	}
}
