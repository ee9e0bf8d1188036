/*
 * Implements the toolkit ViewHandler interface by forwarding each call to a HandlerImplement,
 * which initViewHandler creates from an index and a buffer. initViewHandler must run before any
 * other call, since theHandler is null until then. getValueShort differs from the other methods:
 * it reads the handler's buffer directly at the offset that getElementOffset returns for a 2-byte
 * element.
 */
package com.garbebex.care;

import javacard.framework.Util;

import uicc.toolkit.ToolkitException;
import uicc.toolkit.ViewHandler;

public class ViewHandlerData implements ViewHandler {
	
	/**
	 * Delegate that every interface method uses; initViewHandler replaces it on each call.
	 */
	public HandlerImplement theHandler;
	
	public void initViewHandler(byte index, byte[] buf) {
		theHandler = HandlerImplement.initHandler(index, buf);
	}
	
	@Override
	public short getLength() throws ToolkitException {
		return theHandler.getLength();
	}

	@Override
	public short copy(byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.copy(dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte findTLV(byte tag, byte occurrence) throws ToolkitException {
		return theHandler.findTLV(tag, occurrence);
	}

	@Override
	public short getValueLength() throws ToolkitException {
		return theHandler.getValueLength();
	}

	@Override
	public byte getValueByte(short valueOffset) throws ToolkitException {
		return theHandler.getValueByte(valueOffset);
	}

	@Override
	public short getValueShort(short valueOffset) throws ToolkitException {
		// The element offset comes from getElementOffset with size 2, and Util.getShort reads the
		// two bytes there as a big-endian short.
		return Util.getShort(theHandler.buffer, theHandler.getElementOffset(valueOffset, (short) 2));
	}

	@Override
	public short copyValue(short valueOffset, byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.copyValue(valueOffset, dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte compareValue(short valueOffset, byte[] compareBuffer, short compareOffset, short compareLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.compareValue(valueOffset, compareBuffer, compareOffset, compareLength);
	}

	@Override
	public short findAndCopyValue(byte tag, byte[] dstBuffer, short dstOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.findAndCopyValue(tag, dstBuffer, dstOffset);
	}

	@Override
	public short findAndCopyValue(byte tag, byte occurrence, short valueOffset, byte[] dstBuffer, short dstOffset,
			short dstLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.findAndCopyValue(tag, occurrence, valueOffset, dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte findAndCompareValue(byte tag, byte[] compareBuffer, short compareOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.findAndCompareValue(tag, compareBuffer, compareOffset);
	}

	@Override
	public byte findAndCompareValue(byte tag, byte occurrence, short valueOffset, byte[] compareBuffer,
			short compareOffset, short compareLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
		return theHandler.findAndCompareValue(tag, occurrence, valueOffset, compareBuffer, compareOffset, compareLength);
	}

	@Override
	public short getCapacity() throws ToolkitException {
		return theHandler.getCapacity();
	}

}
