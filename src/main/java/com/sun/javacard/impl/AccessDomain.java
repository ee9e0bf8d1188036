/*
 * Holds an access domain parameter, checked on construction, plus optional access domain data. The
 * parameter must be full access, no access, or equal to the given type, or SW_WRONG_DATA is
 * thrown. processAccessDomain then copies exactly the expected number of data bytes when the
 * parameter equals the type, and requires no data otherwise.
 */
package com.sun.javacard.impl;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class AccessDomain {
    public final static byte FULL_ACCESS = (byte)0x00;
    public final static byte APDU_ACCESS = (byte)0x01;
    public final static byte UICC_ACCESS = (byte)0x02;
    public final static byte NO_ACCESS = (byte)0xFF;

    short value;
    byte  data[];
    
    public AccessDomain(short adp, byte type){
        checkValue(adp, type);
        value = adp;
    }
    
    public short getADP(){
	return value;
    }

    public byte[] getADD(){
	return data;
    }

    public void checkValue(short adp, byte type){

        if((adp != FULL_ACCESS) && (adp != NO_ACCESS) && (adp != type)){
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    //offset points to the access domain data following the parameter byte
    public void processAccessDomain(byte[] buffer, short offset, short adp_len, byte type, short add_data_len){
        
        // minus the access domain parameter byte
        adp_len--;
        // adp_len counted the parameter byte, so an APDU domain given length 3 leaves 2, matching
        // APDU_ADD_LENGTH.
        if(value == type){
	    if(adp_len != add_data_len)
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);

            data = new byte[add_data_len];
            Util.arrayCopyNonAtomic(buffer, offset, data, (short)0, add_data_len);
        } else{
	    // For full or no access, data stays null, so getADD returns null.
	    if(adp_len != 0)
		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	    return;
	}
    }
    
}
