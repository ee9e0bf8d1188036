/*
 * Declares read access to fields of the terminal's answer, each reached through its own getter or
 * copy method. Single-byte fields come back as a byte, while variable-length fields have a length
 * getter and a copy method that writes into a caller buffer.
 */
package uicc.toolkit;

/**
 * The <code>ProactiveResponseHandler</code> interface: the TERMINAL RESPONSE to the last
 * proactive command sent. The singleton of the application is returned by
 * <code>ProactiveResponseHandlerSystem.getTheHandler()</code>.
 */
public interface ProactiveResponseHandler extends ViewHandler {

	public byte getGeneralResult() throws ToolkitException;

	public short getAdditionalInformationLength() throws ToolkitException;

	public short copyAdditionalInformation(byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte getItemIdentifier() throws ToolkitException;

	public short getTextStringLength() throws ToolkitException;

	public byte getTextStringCodingScheme() throws ToolkitException;

	/**
	 * Unlike the other copy methods it takes no length, so the caller sizes dstBuffer from
	 * getTextStringLength before calling.
	 */
	public short copyTextString(byte[] dstBuffer, short dstOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte getChannelIdentifier() throws ToolkitException;

	public short getChannelStatus(byte channelIdentifier) throws ToolkitException;

	public short copyChannelData(byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
}
