package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;

/**
 * The base of every applet. A subclass defines a static install(byte[], short, byte) that builds
 * the instance and registers it, and process(APDU) that handles the commands of the channels it
 * is selected on.
 */
public abstract class Applet {

	private static final byte SELECTING_APPLET_FLAG = 0;

	protected Applet() {
	}

	public abstract void process(APDU apdu) throws ISOException;

	/**
	 * Called when the applet is selected; false refuses the selection.
	 */
	public boolean select() {
		return true;
	}

	public void deselect() {
	}

	/**
	 * Returns the object another context may use, or null when the applet shares nothing.
	 */
	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return null;
	}

	/**
	 * Registers this instance under the AID at bOffset in the application table entry that the
	 * installer reserved for it.
	 */
	protected final void register(byte[] bArray, short bOffset, byte bLength) throws SystemException {
		AppletMgr.register(this, bArray, bOffset, bLength);
	}

	/**
	 * True while the command being processed is the SELECT that selected this applet.
	 */
	protected final boolean selectingApplet() {
		return NativeMethods.getFlag(SELECTING_APPLET_FLAG);
	}
}
