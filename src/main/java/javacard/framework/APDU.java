/*
 * Gives applets the APDU interface for reading commands and sending responses. Nearly every method
 * forwards to static methods of WDAPDUComm, which holds the buffer, the transfer state and the
 * protocol details. Each constructor call records the new object in theAPDU. getCurrentAPDU
 * returns that object and getCurrentAPDUBuffer returns its buffer, but only after an access check.
 * The constants describe transfer states, protocol and media codes, and class-byte masks.
 */
package javacard.framework;

public final class APDU {
	
	public static final byte STATE_INITIAL                = 0;
	public static final byte STATE_PARTIAL_INCOMING       = 1;
	public static final byte STATE_FULL_INCOMING          = 2;
	public static final byte STATE_OUTGOING               = 3;
	public static final byte STATE_OUTGOING_LENGTH_KNOWN  = 4;
	public static final byte STATE_PARTIAL_OUTGOING       = 5;
	public static final byte STATE_FULL_OUTGOING          = 6;
	
	/**
	 * These error states are cast from 0xFC to 0xFF, so as signed bytes they are -4 to -1, below
	 * every non-error state from 0 to 6.
	 */
	public static final byte STATE_ERROR_NO_T0_GETRESPONSE = (byte) 0xFF;
	public static final byte STATE_ERROR_T1_IFD_ABORT      = (byte) 0xFE;
	public static final byte STATE_ERROR_IO                = (byte) 0xFD;
	public static final byte STATE_ERROR_NO_T0_REISSUE     = (byte) 0xFC;
	
	/**
	 * A protocol byte holds the media in the high nibble and the transport type in the low nibble.
	 * For example, 0x81 masked with PROTOCOL_MEDIA_MASK gives 0x80 (contactless type A), and
	 * masked with PROTOCOL_TYPE_MASK gives 0x01 (T1).
	 */
	public static final byte PROTOCOL_MEDIA_MASK = (byte) 0xF0;
	public static final byte PROTOCOL_TYPE_MASK = 0x0F;
	
	public static final byte PROTOCOL_T0 = 0x00;
	public static final byte PROTOCOL_T1 = 0x01;
	public static final byte PROTOCOL_MEDIA_DEFAULT = 0x00;
	public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_A = (byte) 0x80;
	public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_B = (byte) 0x90;
	
	public static final byte PROTOCOL_MEDIA_USB = (byte) 0xA0;

	static final byte LOGICAL_CHN_MASK_TYPE4 = 0x03;
	static final byte LOGICAL_CHN_MASK_TYPE16 = 0x0F;
	static final byte APDU_ISOCLASS_MASK = (byte) 0x80;
	static final byte APDU_TYPE_MASK = (byte) 0x40;
	static final byte APDU_SM_MASK_TYPE4 = 0x0C;
	static final byte APDU_SM_MASK_TYPE16 = 0x20;
	static final byte APDU_CHAINING_MASK = (byte) 0x10;
	static final byte APDU_INVALID_TYPE4_MASK = (byte) 0x20;

	static final byte PROTOCOL_TCL = (byte) 0x91;

	private static APDU theAPDU;

	private native void initIO();
	
	/**
	 * Native I/O setup runs only for the first instance, while theAPDU is still null. Each later
	 * construction skips it but still replaces theAPDU, so the most recent instance becomes the
	 * current one.
	 */
	APDU() {
		if (theAPDU == null) {
			initIO();
		} 
		theAPDU = this;
	}
	
	/**
	 * This delegates to WDAPDUComm without passing this object, so the buffer returned does not
	 * depend on which APDU instance is called.
	 */
	public byte[] getBuffer() {
		return com.sun.javacard.impl.WDAPDUComm.getBuffer();
	}

	public static short getInBlockSize() {
		return com.sun.javacard.impl.WDAPDUComm.getInBlockSize();
	}

	public static short getOutBlockSize() {
		return com.sun.javacard.impl.WDAPDUComm.getOutBlockSize();
	}

	public static byte getProtocol() {
		return com.sun.javacard.impl.WDAPDUComm.getProtocol();
	}

	public byte getNAD() {
		return com.sun.javacard.impl.WDAPDUComm.getNAD();
	} 

	public short setOutgoing() throws APDUException, ISOException {
		return com.sun.javacard.impl.WDAPDUComm.setOutgoing();
	}

	public short setOutgoingNoChaining() throws APDUException, ISOException {
		return com.sun.javacard.impl.WDAPDUComm.setOutgoingNoChaining();
	}

	public void setOutgoingLength(short len) throws APDUException {
		com.sun.javacard.impl.WDAPDUComm.setOutgoingLength(len);
	}

	public short receiveBytes(short bOff) throws APDUException {
		return com.sun.javacard.impl.WDAPDUComm.receiveBytes(bOff);
	}

	public short setIncomingAndReceive() throws APDUException {
		return com.sun.javacard.impl.WDAPDUComm.setIncomingAndReceive();
	}

	public void sendBytes(short bOff, short len) throws APDUException {
		com.sun.javacard.impl.WDAPDUComm.sendBytes(bOff, len);
	}

	public void sendBytesLong(byte[] outData, short bOff, short len) throws APDUException,SecurityException {
		com.sun.javacard.impl.WDAPDUComm.sendBytesLong(outData, bOff, len);
	}

	public void setOutgoingAndSend(short bOff, short len) throws APDUException {
		com.sun.javacard.impl.WDAPDUComm.setOutgoingAndSend(bOff, len);
	}

	public byte getCurrentState() {
		return com.sun.javacard.impl.WDAPDUComm.getCurrentState();
	}

	/**
	 * Throws the shared Loop.securityException unless the applet selected on the currently
	 * selected channel is the applet now running and PrivAccess reports that a process method is
	 * in progress.
	 */
	private static void checkAPDUObjectAccess() throws SecurityException {
		byte channel = com.sun.javacard.impl.NativeMethods.getCurrentlySelectedChannel();
		if (com.sun.javacard.impl.PrivAccess.getSelectedAppID(channel) != com.sun.javacard.impl.NativeMethods.getCurrentAppID() ||
				!com.sun.javacard.impl.PrivAccess.getPrivAccess().inProcessMethod()) {
			throw com.garbebex.care.Loop.securityException;
		}
	}

	/**
	 * Returns theAPDU only after checkAPDUObjectAccess passes, and it is null if no APDU has been
	 * constructed.
	 */
	public static APDU getCurrentAPDU() throws SecurityException {
		checkAPDUObjectAccess();
		return theAPDU;
	}

	public static byte[] getCurrentAPDUBuffer() throws SecurityException {
		checkAPDUObjectAccess();
		return com.sun.javacard.impl.WDAPDUComm.getCurrentAPDUBuffer();
	}
	
	public static byte getCLAChannel() {
		return com.sun.javacard.impl.WDAPDUComm.getCLAChannel();
	}

	public static void waitExtension() throws APDUException {
		com.sun.javacard.impl.WDAPDUComm.waitExtension();
	}

	public boolean isCommandChainingCLA() {
		return com.sun.javacard.impl.WDAPDUComm.isCommandChainingCLA();
	}

	public boolean isSecureMessagingCLA() {
		return com.sun.javacard.impl.WDAPDUComm.isSecureMessagingCLA();
	}

	public boolean isISOInterindustryCLA() {
		return com.sun.javacard.impl.WDAPDUComm.isISOInterindustryCLA();
	}

	public boolean isValidCLA() {
		return com.sun.javacard.impl.WDAPDUComm.isValidCLA();
	}

	public short getIncomingLength() {
		return com.sun.javacard.impl.WDAPDUComm.getIncomingLength();
	}

	/**
	 * Returns the fixed ISO7816.OFFSET_CDATA constant without consulting the incoming command.
	 */
	public short getOffsetCdata() {
		return ISO7816.OFFSET_CDATA;
	}

}
