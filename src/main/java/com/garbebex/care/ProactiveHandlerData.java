/*
 * Facade for the proactive handler: each command-building call is passed to the HandlerImplement
 * that Handler.initHandler sets in theHandler over the PH buffer. getProactiveHandler gates access
 * by the current handler status.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;

import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ToolkitException;

public class ProactiveHandlerData extends EditHandlerData implements ProactiveHandler
{
	private ProactiveHandlerData() {
		// nothing
	}

	static ProactiveHandlerData initPHData()
	{
		ProactiveHandlerData thePHData = new ProactiveHandlerData();
		NativeMethods.setJCREentry(thePHData,true);
		return thePHData;
	}
	
	/**
	 * Returns the single shared Handler.ph instance, and only when the current status has every
	 * MASK_CAN_GET_PH bit set; otherwise it throws HANDLER_NOT_AVAILABLE.
	 */
	public ProactiveHandler getProactiveHandler() throws ToolkitException
	{
		if((Event.getCurHandlerStatus()&Event.MASK_CAN_GET_PH) != Event.MASK_CAN_GET_PH)
		{
			ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
		}
		
		return Handler.ph;
	}
	
	public void init(byte command, byte qualifier, byte deviceIdentity)
	{
		theHandler.init(command,qualifier,deviceIdentity);
	}
	
	public void initCloseChannel(byte channelId)
	{
		theHandler.initCloseChannel(channelId);
	}
	
	public void initDisplayText(byte qualifier, byte dcs, byte[] bytes, short offset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		theHandler.initDisplayText(qualifier, dcs, bytes, offset, length);
	}
	
	public void initGetInkey(byte qualifier, byte dcs, byte[] text, short textOffset, short textLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		theHandler.initGetInkey(qualifier, dcs, text, textOffset, textLength);
	}
	
	public void initGetInput(byte qualifier, byte dcs, byte[] text, short textOffset, short textLength, short minLength, short maxLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
	{
		theHandler.initGetInput(qualifier, dcs, text, textOffset, textLength, minLength, maxLength);
	}
	
	/**
	 * Builds the more-time command through init, using command 0x02, qualifier 0 and device
	 * identity 0x82.
	 */
	public void initMoreTime()
	{
		init((byte)0x02, (byte)0x00, (byte)0x82);
	}
	
	public byte send() throws ToolkitException
	{
		return theHandler.send();
	}
}
