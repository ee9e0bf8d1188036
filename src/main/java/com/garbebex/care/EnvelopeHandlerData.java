/*
 * Envelope handler view over theHandler, with a factory and a lookup that returns the shared front
 * or back handler depending on Care.isLoop1().
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;

import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.ToolkitException;

public class EnvelopeHandlerData extends BERTLVViewHandlerData implements
EnvelopeHandler {

	static EnvelopeHandlerData initEHData() {
		EnvelopeHandlerData theEHData = new EnvelopeHandlerData();
		NativeMethods.setJCREentry(theEHData, true);
		return theEHData;
	}

	public EnvelopeHandler getEnvelopeHandler() throws ToolkitException {
		if (!Event.isCurEHAvailable()) {
			ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
		}
		if (Care.isLoop1()) {

			return Handler.ehFront;
		} else {
			return Handler.ehBack;
		}
	}

	@Override
	public byte getItemIdentifier() throws ToolkitException {
		return theHandler.getItemIdentifier();
	}

	@Override
	public byte getChannelIdentifier() throws ToolkitException {
		return theHandler.getChannelIdentifier();
	}

	@Override
	public short getChannelStatus(byte channelIdentifier)
			throws ToolkitException {
		// Scans occurrences 1, 2 and onward of the channel status TLV, where the channel id is the
		// low 3 bits of the first value byte. The loop ends only by a return or by an exception
		// from the calls inside it.
		for (byte occur = 1; true; occur++) {
			theHandler.isCurrentTLVFound(Event.TAG_CHANNEL_STATUS,
					occur);
			byte doValue = getValueByte((short) 0);
			byte curChannelId = (byte) (doValue & 7);
			if (channelIdentifier == curChannelId) {
				theHandler.isValueLengthOutOfBoundaries((short) 2);
				return getValueShort((short) 0);
			}
		}
	}


}
