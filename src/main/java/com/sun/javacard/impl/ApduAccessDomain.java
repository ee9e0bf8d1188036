package com.sun.javacard.impl;

/**
 * Represents an access domain used to access the APDU interface.
 */
public class ApduAccessDomain extends AccessDomain {
    public final static short APDU_ADD_LENGTH = 2;
    public ApduAccessDomain(byte[] buffer, short offset, short length){
        // The first byte is the access domain parameter. Length still includes it.
        super(buffer[offset], AccessDomain.APDU_ACCESS);
        offset++;
        processAccessDomain(buffer, offset, length, AccessDomain.APDU_ACCESS, ApduAccessDomain.APDU_ADD_LENGTH);
	
    }
}
