/*
 * Facade for the proactive response handler: each read is passed to the HandlerImplement that
 * Handler.initHandler sets in theHandler over prhBuf. getTheHandler returns the shared Handler.prh
 * only when the handler status allows it. getChannelStatus searches the response TLVs itself,
 * using the inherited value accessors.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;

import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ToolkitException;

public class ProactiveResponseHandlerData extends ViewHandlerData implements ProactiveResponseHandler
{
	private ProactiveResponseHandlerData() {
		// nothing
	}

	static ProactiveResponseHandlerData initPRHData()
	{
		ProactiveResponseHandlerData thePRHData = new ProactiveResponseHandlerData();
		NativeMethods.setJCREentry(thePRHData,true);
		return thePRHData;
	}
	
	/**
	 * Status bit 0x08 must be set, otherwise HANDLER_NOT_AVAILABLE is thrown; every successful
	 * call returns the same Handler.prh.
	 */
	public ProactiveResponseHandler getTheHandler() throws ToolkitException
	{
		if((Event.getCurHandlerStatus()&8) != 8)
		{
			ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
		}
		
		return Handler.prh;
	}
	
	public byte getGeneralResult() throws ToolkitException
	{
		return theHandler.getGeneralResult();
	}
	
	public short getAdditionalInformationLength() throws ToolkitException
	{
		return theHandler.getAdditionalInformationLength();
	}
	
	public short copyAdditionalInformation(byte[] prhBuf, short bufOffset, short dataLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		return theHandler.copyAdditionalInformation(prhBuf, bufOffset, dataLength);
	}
	
	public byte getItemIdentifier() throws ToolkitException
	{
		return theHandler.getItemIdentifier();
	}
	
	public short getTextStringLength() throws ToolkitException
	{
		return theHandler.getTextStringLength();
	}
	
	public byte getTextStringCodingScheme() throws ToolkitException
	{
		return theHandler.getTextStringCodingScheme();
	}
	
	public short copyTextString(byte[] prhBuf, short bufOffset) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		return theHandler.copyTextString(prhBuf, bufOffset);
	}
	
	public byte getChannelIdentifier() throws ToolkitException
	{
		return theHandler.getChannelIdentifier();
	}
	
	/**
	 * Walks the occurrences of tag 56, skipping any whose value length is 0. The low 3 bits of the
	 * first value byte are compared with the requested id, so 0x81 matches id 1. Since occur is a
	 * byte, the loop ends when it wraps to 0 after 255 occurrences.
	 */
	public short getChannelStatus(byte channelIdentifier) throws ToolkitException
	{
		for(byte occur=1;occur!=0;occur++)
		{
			// The value reads below act on whichever TLV this call leaves current.
			theHandler.isCurrentTLVFound(Event.TAG_CHANNEL_STATUS,occur);//是对TLV_LIST操作的
			if(getValueLength() == 0)
			{
				continue;
			}
			
			byte channelId = getValueByte((short)0);
			//channelId取CHANNEL_ID与curCmdChannelId比较
			channelId = (byte)(channelId&0x07);
			if(channelId != channelIdentifier)
			{
				continue;
			}
			else
			{
				break;
			}
		}
		
		// After the loop, the current TLV is the one that matched or the last one tried. A 2-byte
		// value bound is checked before the short is read.
		theHandler.isValueLengthOutOfBoundaries((short)2);//其实不用判nextTlvOff,这里只是调用theHandler.isValueLengthOutOfBoundaries
		return getValueShort((short)0);
	}
	
	public short copyChannelData(byte[] prhBuf, short bufOffset, short dataLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		return theHandler.copyChannelData(prhBuf, bufOffset, dataLength);
	}
}
