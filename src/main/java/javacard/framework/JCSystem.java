package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

/**
 * Runtime services for the OS and its applets: transient arrays, transactions, the AIDs of the
 * applets and their shareable objects. Transient arrays and the transaction journal live in the
 * card VM, so those members are natives.
 */
public final class JCSystem {

	public static final byte NOT_A_TRANSIENT_OBJECT = 0;
	/** Cleared at every card reset. */
	public static final byte CLEAR_ON_RESET = 1;
	/** Cleared when the owning applet is deselected (and at reset). */
	public static final byte CLEAR_ON_DESELECT = 2;

	private static final byte GC_REQUESTED_FLAG = 2;
	private static final byte MAX_CHANNELS = 4;

	/** The runtime's privileged entry point, created by Dispatcher at the first power-up. */
	public static PrivAccess thePrivAccess;

	private JCSystem() {
	}

	public static native byte[] makeTransientByteArray(short length, byte event)
			throws NegativeArraySizeException, SystemException;

	public static native short[] makeTransientShortArray(short length, byte event)
			throws NegativeArraySizeException, SystemException;

	public static native Object[] makeTransientObjectArray(short length, byte event)
			throws NegativeArraySizeException, SystemException;

	/**
	 * Returns CLEAR_ON_RESET or CLEAR_ON_DESELECT for a transient array, otherwise
	 * NOT_A_TRANSIENT_OBJECT.
	 */
	public static native byte isTransient(Object theObj);

	public static native void beginTransaction() throws TransactionException;

	public static native void commitTransaction() throws TransactionException;

	/**
	 * Rolls back what the atomic array writes (Util.arrayCopy, Util.setShort) stored since
	 * beginTransaction.
	 */
	public static native void abortTransaction() throws TransactionException;

	public static native byte getTransactionDepth();

	/**
	 * The AID of the applet whose code is running.
	 */
	public static AID getAID() {
		return AppletMgr.getAppIdAID(NativeMethods.getCurrentAppID());
	}

	/**
	 * The AID object of the installed applet with exactly this AID, or null.
	 */
	public static AID lookupAID(byte[] buffer, short offset, byte length) {
		return thePrivAccess.getAID(buffer, offset, length);
	}

	/**
	 * The logical channel the running applet is selected on: the channel of the current command
	 * when it is selected there, else the first channel it is selected on, else 0.
	 */
	public static byte getAssignedChannel() {
		byte appId = NativeMethods.getCurrentAppID();
		byte channel = APDU.getCLAChannel();
		if (channel < MAX_CHANNELS && PrivAccess.getSelectedAppID(channel) == appId) {
			return channel;
		}
		for (channel = 0; channel < MAX_CHANNELS; channel++) {
			if (PrivAccess.getSelectedAppID(channel) == appId) {
				return channel;
			}
		}
		return 0;
	}

	/**
	 * Asks the server applet for its shareable object on behalf of the running applet; null when
	 * no selectable applet has that AID or it shares nothing.
	 */
	public static Shareable getAppletShareableInterfaceObject(AID serverAID, byte parameter) {
		byte serverId = AppletMgr.findApplet(serverAID);
		if (serverId == -1) {
			return null;
		}
		Applet server = AppletMgr.getApplet(serverId);
		if (server == null) {
			return null;
		}
		return server.getShareableInterfaceObject(getAID(), parameter);
	}

	/**
	 * The objects left unreferenced are reclaimed after the current command.
	 */
	public static void requestObjectDeletion() {
		NativeMethods.setFlag(GC_REQUESTED_FLAG, true);
	}
}
