package org.globalplatform;

import com.garbebex.globalplatform.securitydomain.impl.GPSecureChannel;
import com.garbebex.globalplatform.securitydomain.impl.GlobalPin;
import com.sun.javacard.impl.AppletMgr;

/**
 * The GlobalPlatform services of the card (GlobalPlatform Card API): the card life cycle state,
 * the secure channel and the cardholder verification methods.
 */
public class GPSystem {

	/** Card life cycle states: the life cycle state of the ISD. */
	public static final byte CARD_OP_READY = (byte) 0x01;
	public static final byte CARD_INITIALIZED = (byte) 0x07;
	public static final byte CARD_SECURED = (byte) 0x0F;
	public static final byte CARD_LOCKED = (byte) 0x7F;
	public static final byte CARD_TERMINATED = (byte) 0xFF;

	/** The global PIN. */
	public static final byte CVM_GLOBAL_PIN = (byte) 0x11;

	private GPSystem() {
	}

	/**
	 * Returns the card life cycle state, which is the life cycle state of the ISD (application
	 * 0).
	 */
	public static byte getCardState() {
		return AppletMgr.getAppState((byte) 0);
	}

	/** Returns the secure channel of the security domain. */
	public static SecureChannel getSecureChannel() {
		return GPSecureChannel.getInstance();
	}

	/** Returns the CVM with this identifier, or null when the card has no such CVM. */
	public static CVM getCVM(byte bCVMIdentifier) {
		if (bCVMIdentifier == CVM_GLOBAL_PIN) {
			return GlobalPin.getInstance();
		}
		return null;
	}
}
