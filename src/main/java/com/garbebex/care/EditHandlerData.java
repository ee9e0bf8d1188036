/*
 * Implements the toolkit edit operations over theHandler. Most methods forward directly. The
 * short-valued appendTLV forms instead reserve a header with appendTLVHeader, write the value
 * bytes big-endian into theHandler.buffer at the returned offset, and then call
 * setStoreUseLenToCurHandler to record the new length.
 */
package com.garbebex.care;

import javacard.framework.Util;

import uicc.toolkit.EditHandler;
import uicc.toolkit.ToolkitConstants;
import uicc.toolkit.ToolkitException;

public class EditHandlerData extends ViewHandlerData implements
		ToolkitConstants, EditHandler {

	@Override
	public void clear() throws ToolkitException {
		theHandler.clear();
	}

	@Override
	public void appendArray(byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		theHandler.appendArray(buffer, offset, length);
	}

	@Override
	public void appendTLV(byte tag, byte[] value, short valueOffset,
			short valueLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.appendTLV(tag, value, valueOffset, valueLength);
	}

	@Override
	public void appendTLV(byte tag, byte value) throws ToolkitException {
		theHandler.appendTLV(tag, value);
	}

	@Override
	public void appendTLV(byte tag, short value) throws ToolkitException {
		// appendTLVHeader returns the offset where the 2-byte value is written.
		Util.setShort(theHandler.buffer,
				theHandler.appendTLVHeader(tag, (short) 2), value);
		theHandler.setStoreUseLenToCurHandler();
	}

	@Override
	public void appendTLV(byte tag, byte value1, byte value2)
			throws ToolkitException {
		theHandler.appendTLV(tag, value1, value2);
	}

	@Override
	public void appendTLV(byte tag, byte value1, short value2)
			throws ToolkitException {
		// The value is 3 bytes: value1, then value2 big-endian.
		short destOffset = theHandler.appendTLVHeader(tag, (short) 3);
		byte[] buffer = theHandler.buffer;
		short valueOffset = destOffset;
		destOffset = (short) (valueOffset + 1);
		buffer[valueOffset] = value1;
		Util.setShort(theHandler.buffer, destOffset, value2);
		theHandler.setStoreUseLenToCurHandler();
	}

	@Override
	public void appendTLV(byte tag, short value1, short value2)
			throws ToolkitException {
		short destOffset = theHandler.appendTLVHeader(tag, (short) 4);
		// setShort returns the offset just past the written short, so value2 follows value1
		// directly.
		destOffset = Util.setShort(theHandler.buffer, destOffset, value1);
		Util.setShort(theHandler.buffer, destOffset, value2);
		theHandler.setStoreUseLenToCurHandler();
	}

	@Override
	public void appendTLV(byte tag, byte value1, byte[] value2,
			short value2Offset, short value2Length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.appendTLV(tag, value1, value2, value2Offset, value2Length);
	}

	@Override
	public void appendTLV(byte tag, byte[] value1, short value1Offset,
			short value1Length, byte[] value2, short value2Offset,
			short value2Length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		// A combined length over 255 is rejected only when both parts are non-empty.
		if (value1Length > 0 && value2Length > 0
				&& (short) (value1Length + value2Length) > 255) {
			ToolkitException.throwIt(ToolkitException.BAD_INPUT_PARAMETER);
		}
		// The inner copy writes value1 after the header and returns its end offset, which is where
		// value2 is copied; e.g. lengths 3 and 4 give a 7-byte value.
		Util.arrayCopyNonAtomic(
				value2,
				value2Offset,
				theHandler.buffer,
				Util.arrayCopyNonAtomic(
						value1,
						value1Offset,
						theHandler.buffer,
						theHandler.appendTLVHeader(tag,
								(short) (value1Length + value2Length)),
						value1Length), value2Length);
		// Records the length after the direct writes, as the other direct-write forms do.
		theHandler.setStoreUseLenToCurHandler();
	}

}
