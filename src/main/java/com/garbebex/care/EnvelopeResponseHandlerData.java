/*
 * Envelope response handler in which every operation first calls
 * theHandler.throwEnvelopeResponseHandlerNotAvailable, then forwards to theHandler or to the
 * inherited EditHandlerData or ViewHandlerData version. Instances come only from initERHData.
 * getTheHandler gives out the shared Handler.erh only when it is not in use and a current one is
 * available. post and postAsBERTLV both go through postUicc, which builds the post data and then
 * clears the current take.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.APDUException;

import uicc.toolkit.EnvelopeResponseHandler;
import uicc.toolkit.ToolkitException;

public class EnvelopeResponseHandlerData extends EditHandlerData implements
EnvelopeResponseHandler {
	/**
	 * Private, so instances are created only by initERHData.
	 */
	private EnvelopeResponseHandlerData() {

	}

	public EnvelopeResponseHandler getTheHandler() throws ToolkitException {
		// Throws HANDLER_NOT_AVAILABLE when the handler is in use or none is available; the object
		// returned is Handler.erh, which need not be this instance.
		if (Event.isERHUsing() || !Event.isCurERHAvailable()) {
			ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
			
		}
		return Handler.erh;
	}

	public static EnvelopeResponseHandlerData initERHData() {
		EnvelopeResponseHandlerData theERHData = new EnvelopeResponseHandlerData();
		// Registered with setJCREentry(true), as envelope handler data is.
		NativeMethods.setJCREentry(theERHData, true);
		return theERHData;
	}

	@Override
	public void post(boolean value) throws APDUException, ToolkitException {
		// Uses type 0 with a zero tag, whereas postAsBERTLV uses type 1 and the caller's tag.
		postUicc((byte) 0, value,(byte) 0);
	}

	@Override
	public void postAsBERTLV(boolean value, byte tag) throws APDUException, ToolkitException {
		postUicc((byte) 1, value, tag);
	}

	/**
	 * The boolean is passed on as 1 or 0. clearCurErhTake runs only after buildPostData returns,
	 * so an exception while building skips it.
	 */
	void postUicc(byte type, boolean value,byte tag) {
			theHandler.throwEnvelopeResponseHandlerNotAvailable();
			byte valueByte;
			if (value) {
				valueByte = 1;
			}else{
				valueByte = 0x00;
			}
			theHandler.buildPostData(type,valueByte,tag);
			theHandler.clearCurErhTake();
	}

	@Override
	public short copy(byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		// Each method here calls this check before touching theHandler; the EditHandlerData
		// methods being overridden do not make this check themselves.
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.copy(dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte findTLV(byte tag, byte occurrence) throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.findTLV(tag, occurrence);
	}

	@Override
	public short getLength() throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.getLength();
	}

	@Override
	public short getValueLength() throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.getValueLength();
	}

	@Override
	public byte getValueByte(short valueOffset) throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.getValueByte(valueOffset);
	}

	@Override
	public short getValueShort(short valueOffset) throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		// Goes to the inherited implementation rather than to theHandler.
		return super.getValueShort(valueOffset);
	}

	@Override
	public short copyValue(short valueOffset, byte[] dstBuffer,
			short dstOffset, short dstLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.copyValue(valueOffset, dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte compareValue(short valueOffset, byte[] compareBuffer,
			short compareOffset, short compareLength)
					throws NullPointerException, ArrayIndexOutOfBoundsException,
					ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.compareValue(valueOffset, compareBuffer, compareOffset, compareLength);
	}

	@Override
	public short findAndCopyValue(byte tag, byte[] dstBuffer, short dstOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.findAndCopyValue(tag, dstBuffer, dstOffset);
	}

	@Override
	public short findAndCopyValue(byte tag, byte occurrence, short valueOffset,
			byte[] dstBuffer, short dstOffset, short dstLength)
					throws NullPointerException, ArrayIndexOutOfBoundsException,
					ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.findAndCopyValue(tag, occurrence, valueOffset, dstBuffer, dstOffset, dstLength);
	}

	@Override
	public byte findAndCompareValue(byte tag, byte[] compareBuffer,
			short compareOffset) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.findAndCompareValue(tag, compareBuffer, compareOffset);
	}

	@Override
	public byte findAndCompareValue(byte tag, byte occurrence,
			short valueOffset, byte[] compareBuffer, short compareOffset,
			short compareLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		return theHandler.findAndCompareValue(tag, occurrence, valueOffset, compareBuffer, compareOffset, compareLength);
	}

	@Override
	public short getCapacity() throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		// The reported capacity is fixed at 256, whatever the handler's buffer size.
		return 256;
	}

	@Override
	public void clear() throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.clear();
	}

	@Override
	public void appendArray(byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.appendArray(buffer, offset, length);
	}

	@Override
	public void appendTLV(byte tag, byte[] value, short valueOffset,
			short valueLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.appendTLV(tag, value, valueOffset, valueLength);
	}

	@Override
	public void appendTLV(byte tag, byte value) throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.appendTLV(tag, value);
	}

	@Override
	public void appendTLV(byte tag, short value) throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		// super runs EditHandlerData's direct write into theHandler.buffer, after the check above.
		super.appendTLV(tag, value);
	}

	@Override
	public void appendTLV(byte tag, byte value1, byte value2)
			throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.appendTLV(tag, value1, value2);
	}

	@Override
	public void appendTLV(byte tag, byte value1, short value2)
			throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		// Also uses EditHandlerData's direct write, after the check, for the 3-byte value.
		super.appendTLV(tag, value1, value2);
	}

	@Override
	public void appendTLV(byte tag, short value1, short value2)
			throws ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		super.appendTLV(tag, value1, value2);
	}

	@Override
	public void appendTLV(byte tag, byte value1, byte[] value2,
			short value2Offset, short value2Length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		theHandler.appendTLV(tag, value1, value2, value2Offset, value2Length);
	}

	@Override
	public void appendTLV(byte tag, byte[] value1, short value1Offset,
			short value1Length, byte[] value2, short value2Offset,
			short value2Length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		theHandler.throwEnvelopeResponseHandlerNotAvailable();
		// super also applies the 255-byte limit on the combined value of the two arrays.
		super.appendTLV(tag, value1, value1Offset, value1Length, value2,
				value2Offset, value2Length);
	}
}
