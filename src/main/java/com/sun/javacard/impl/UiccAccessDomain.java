/*
 * Builds a UICC access domain from buffer bytes and keeps the supplied AID.
 */
package com.sun.javacard.impl;

import javacard.framework.AID;

public class UiccAccessDomain extends AccessDomain {

    public static final short UICC_ADD_LENGTH = 3;
    AID aid;

    public UiccAccessDomain(AID uiccAID, byte[] buf, short ofs, short len){
        super(buf[ofs], AccessDomain.UICC_ACCESS);

        // Parsing skips the byte at ofs, which was already handed to the superclass constructor.
        processAccessDomain(buf, (short) (ofs+1), len, AccessDomain.UICC_ACCESS, UICC_ADD_LENGTH);

        aid = uiccAID;
    }

    public AID getAID() {
        return aid;
    }
}
