/*
 * Checked exception carrying a two-byte reason code. When it is constructed while the current app
 * ID is 0, the first instance is kept as a shared object that throwIt refills and rethrows.
 */
package javacard.framework;

public class CardException extends Exception {
	private byte [] theSw;
	
	private static CardException systemInstance;
		
	public CardException(short reason) {
		if (com.sun.javacard.impl.NativeMethods.getCurrentAppID() == (short) 0) {
			// the first instance created by the runtime is reused by throwIt
			if (systemInstance ==  null){
				systemInstance = this;
			}
			theSw =  JCSystem.makeTransientByteArray((short) 2, 
					JCSystem.CLEAR_ON_RESET);
		} else {
			theSw = new byte[2];
		}
		Util.setShort(theSw, (short)0, reason);
	}
	
	public short getReason() {
		return Util.getShort(theSw, (short) 0);
	  }
	  
	  /**
	   * Writes the high byte, then the low byte, so 0x6A82 becomes {0x6A, 0x82}, which getReason
	   * reassembles.
	   */
	  public void setReason(short reason) {
		Util.arrayFillNonAtomic(theSw, (short) 0, (short) 1, (byte) (reason >>> 8));
		Util.arrayFillNonAtomic(theSw, (short) 1, (short) 1, (byte) reason);
	  }
	  
	  /**
	   * Needs a prior construction while the app ID is 0, since it reuses systemInstance instead
	   * of allocating.
	   */
	  public static void throwIt(short reason)
	      throws CardException {
			systemInstance.setReason(reason);
			throw (systemInstance);
	  }
	
}
