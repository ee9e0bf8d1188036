/*
 * Unchecked counterpart of CardException that stores its reason code the same way. The first
 * instance built while the app ID is 0 is shared and reused by throwIt.
 */
package javacard.framework;

public class CardRuntimeException extends RuntimeException {
	private byte [] theSw;

	private static CardRuntimeException systemInstance;

	public CardRuntimeException(short reason) {
		if (com.sun.javacard.impl.NativeMethods.getCurrentAppID() == (short)0) {
			if (systemInstance == null) {
				systemInstance = this;
			}
			// Reason storage owned by the runtime is transient and cleared on reset, so the shared
			// instance's reason does not survive a reset.
			theSw =  JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
		} else {
			theSw = new byte[2];
		}
			Util.setShort(theSw, (short) 0, reason);
	  }
	  
	  public short getReason() {
			return Util.getShort(theSw, (short) 0);
	  }

	  public void setReason(short reason) {
			Util.arrayFillNonAtomic(theSw, (short) 0, (short) 1, (byte) (reason >>> 8));
			Util.arrayFillNonAtomic(theSw, (short) 1, (short) 1, (byte) reason);
	  }
	  
	  public static void throwIt(short reason)
	      throws CardRuntimeException {
			// Overwrites the shared instance's reason, so any earlier holder of that object sees
			// the new code too.
			systemInstance.setReason(reason);
			throw (systemInstance);
	  }

}
