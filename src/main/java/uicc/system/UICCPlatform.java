package uicc.system;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.garbebex.care.Event;
import com.garbebex.care.Loop;

import javacard.framework.APDU;
import javacard.framework.JCSystem;

public final class UICCPlatform
{
	private UICCPlatform() {
	}
	
	/**
	 * 256 bytes, one array shared by every caller of getTheVolatileByteArray.
	 */
	private static final short BUFLEN = 0x100;
	private static byte[] bufIns;
	
	/** 
	 * Return the byte[] representing the INS dedicated channel of UICC platform.
	 * The returned buffer is not cleared and all of its values are those remaining from
	 * the previous use of this buffer.
	 * Protection against misuse: only the UICC Application which is SELECTED for 
	 * the current logical channel, or the application currently triggered by an
	 * event, can call this method.
	 * @return      the INS volatile byte[].
	 * @exception   SecurityException if the caller application is neither the
	 *              SELECTED application nor the triggered application
	 */
	public static byte[] getTheVolatileByteArray()
	{
		// Created once, on the first call. CLEAR_ON_RESET zeroes it only on card reset, never
		// between callers, so old content stays visible.
		if (bufIns == null) {
			// create the new bIns: transient and CLEAR_ON_RESET
			bufIns = JCSystem.makeTransientByteArray(BUFLEN, JCSystem.CLEAR_ON_RESET);
			// set ownership to INS and permission to JCRE
			NativeMethods.setJCREentry(bufIns, true);
			NativeMethods.setObjectContext(bufIns, (short)0);
		}
		
		// check either caller is the selected application on the current command logical channel
		// or the application triggered by the current event.
		byte channel = APDU.getCLAChannel();
		byte applicationID = PrivAccess.getSelectedAppID(channel);		
		byte triggerAppId = Event.getCurTriggerAppId();
		byte currentAppId = NativeMethods.getCurrentAppID();
		
		// The caller must be the application selected on the logical channel from the current CLA,
		// or the one triggered by the current event. Creation above happens before this check.
		if ((currentAppId != applicationID) && (currentAppId != triggerAppId)) {
			// A pre-built exception instance is thrown, so a rejected call allocates no new
			// object.
			throw Loop.securityException;
		}
		
		return bufIns;
	}
}
