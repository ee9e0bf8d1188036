/*
 * Declares static native entry points for APDU exchange: buffer access, block sizes, protocol and
 * NAD queries, CLA checks, incoming and outgoing transfer, and setting the status word or
 * procedure byte. The class has no fields, so any state these calls share lives on the native
 * side. Most transfer methods declare APDUException; getCurrentAPDUBuffer and sendBytesLong also
 * declare SecurityException.
 */
package com.sun.javacard.impl;

import javacard.framework.APDUException;

public class WDAPDUComm {

	
	public static native byte getCLAChannel();
	
	
	public static native void waitExtension()
	        throws APDUException;
	
	
	public static native byte[] getBuffer();
	
	
	public static native short getInBlockSize();
	
	
	public static native short getOutBlockSize();
	
	
	public static native byte getProtocol();
	
	
	public static native byte getNAD();
	
	
	public static native short setOutgoing()
	        throws APDUException;
	
	
	public static native short setOutgoingNoChaining()
	        throws APDUException;
	
	
	public static native void setOutgoingLength(short length)
	        throws APDUException;
	
	
	/**
	 * Only a destination offset is passed; no target array is named in the call.
	 */
	public static native short receiveBytes(short bOff)
	        throws APDUException;
	
	
	public static native short setIncomingAndReceive()
	        throws APDUException;
	
	
	public static native void sendBytes(short bOff, short length)
	        throws APDUException;
	
	
	/**
	 * Unlike sendBytes, which takes just an offset and length, this names its source array.
	 */
	public static native void sendBytesLong(byte[] outData,
	        short bOff, short length)
	        throws APDUException, SecurityException;
	
	
	public static native void setOutgoingAndSend(short bOff, short length)
	        throws APDUException;
	
	
	public static native byte getCurrentState();
	
	
	public static native byte[] getCurrentAPDUBuffer()
	        throws SecurityException;
	
	
	public static native short getIncomingLength();
	
	
	public static native boolean isValidCLA();
	
	
	public static native boolean isCommandChainingCLA();
	
	
	public static native boolean isSecureMessagingCLA();
	
	
	public static native boolean isISOInterindustryCLA();
	
	
	public static native void setProcByte(byte value);
	
	
	public static native void setStatusWord(short sw);

}
