package com.garbebex.care;

import com.sun.javacard.impl.PrivAccess;

import uicc.toolkit.ToolkitException;
import uicc.usim.toolkit.USATEnvelopeHandler;

/**
 * USATEnvelopeHandler APIs data access class.
 * All the APIs get TPDU/TLV data from the buffer of theHandler.
 */
public class USATEnvelopeHandlerData extends EnvelopeHandlerData implements
		USATEnvelopeHandler {
	
	/**
	 * Retrieves the object used to get and set information 
	 * in the current USATEnvelopeHandler object. 
	 * 
	 * @return An instance of the USATEnvelopeHandler interface.
	 * @throws ToolkitException if no event is being processed.
	 */
	public static USATEnvelopeHandler getUSATEnvelopeHandler() throws ToolkitException {
		// Reason 2 is thrown when no envelope handler is available for the current event.
		if (!Event.isCurEHAvailable()) {
			ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
		}
		// Care.isLoop1() selects which of the two handler instances is returned.
		if (Care.isLoop1()) {
			return Handler.uehFront;
		} else {
			return Handler.uehBack;
		}
	}
	
	/**
	 * Get the TPDU parameter offset to access the TPDU parameter within 
	 * the byte array used by the current event in the ToolkitInterface 
	 * buffer. 
	 * @return the TPDU parameter offset
	 * @throws ToolkitException if no event is being processed.
	 */
	@Override
	public short getTPUDLOffset() throws ToolkitException {
		return theHandler.getTPUDLOffset();
	}
	
	//offsets within APDU
	/**
	 * Gets the offset within the APDU buffer of the secured data 
	 * received inside a Class explicit secured Remote Management SMS. 
	 * 
	 * @return the offset within the APDU buffer. 
	 * @throws ToolkitException if no event is being processed.
	 */
	@Override
	public short getSecuredDataOffset() throws ToolkitException {
		return theHandler.getSecuredDataOffset();
	}
	/**
	 * Get the length of the secured data within the APDU byte array
	 * @return the length
	 * @throws ToolkitException if no event is being processed.
	 */
	@Override
	public short getSecuredDataLength() throws ToolkitException  {
		return theHandler.getSecuredDataLength();
	}
	
	/**
	 * Retrieves the user data length within the envelope handler data. 
	 * @return the user data length within the envelope handler buffer
	 * @throws ToolkitException if no event is being processed.
	 */
	@Override
	public short getUserDataLength() throws ToolkitException {
		return theHandler.getUserDataLength();
	}
	
	//offsets within EH when event is SmsPP
	/**
	 * Retrieves the offset to access the SMS short message in the envelope 
	 * data when the event is any of the SmsPP events.
	 * 
	 * @return the offset to access the SMS short message in the envelope data when the event is any of the SmsPP events 
	 * @throws ToolkitException if no event is being processed or 
	 * if the event is not any of the SmsPP events
	 */
	@Override
	public short getShortMessageOffset() throws ToolkitException {
		byte curEventId = Event.getCurEventId();
		// Checked first, so non-SmsPP events never reach the handler lookups.
		throwNotSmsPpCb(curEventId);
		// For events 24 and 6 the short message starts at the fixed offset 6; other SmsPP events
		// use the offset kept by the handler.
		if (curEventId== Event.EVENT_ID_FORMAT_SMS_CB ||curEventId== Event.EVENT_ID_UNFORMAT_SMS_CB) {
	        theHandler.getEhTagOffInBuf(Event.TAG_CB_PAGE);
	        return 6;        	
	    }
		return theHandler.getPpEhApiOff((byte)2);
	}
	
	/**
	 * Get the length of the SMS short message in the envelope data when the event is any of the SmsPP events.
	 * 	 
	 * @return the length of the SMS short message in the envelope data
	 * @throws ToolkitException if no event is being processed or 
	 * if the event is not any of the SmsPP events
	 */
	@Override
	public short getShortMessageLength() throws ToolkitException  {
		byte curEventId = Event.getCurEventId();
		throwNotSmsPpCb(curEventId);
		if (curEventId== Event.EVENT_ID_FORMAT_SMS_CB ||curEventId== Event.EVENT_ID_UNFORMAT_SMS_CB) {
	        short offset=theHandler.getEhTagOffInBuf(Event.TAG_CB_PAGE);
	        byte[] buf=theHandler.buffer;
	        // Value length of the 0x0C TLV minus 6 bytes; e.g. a 30-byte TLV with a 2-byte header
	        // gives 30 - 2 - 6 = 22.
	        return (short)(CareUtil.getCurTlvSize(buf,offset)-CareUtil.getTlSizeForCurTlv(buf,offset)-6);
		}
		return theHandler.getPpEhApiLen((byte)2);
	}
    
    private static boolean isSmsPpCb(byte before_evt) {
        // Event ids 2, 3, 4, 5, 6 and 24 count as SmsPP events.
        if (before_evt == Event.EVENT_ID_FORMAT_SMS_PP_ENV || 
        	before_evt == Event.EVENT_ID_FORMAT_SMS_PP_UPD ||
            before_evt == Event.EVENT_ID_UNFORMAT_SMS_PP_ENV ||
            before_evt == Event.EVENT_ID_UNFORMAT_SMS_PP_UPD ||
            before_evt == Event.EVENT_ID_FORMAT_SMS_CB ||
            before_evt == Event.EVENT_ID_UNFORMAT_SMS_CB) {
        	return true;
        }
        return false;
    }
    
    /**
     * Throws new ToolkitException with reason SmsPpFacilityNotAvailable
     * if the event is not any of the SmsPP events.
     */
    public static void throwNotSmsPpCb (byte before_evt) {
        // Reason 3 is raised through PrivAccess, not ToolkitException.throwIt.
        if (!isSmsPpCb(before_evt)) {
        	//USIM Toolkit facility : SmsPpFacilityNotAvailable
            PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
        }
    }
}
