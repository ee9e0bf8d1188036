package uicc.toolkit;

/**
 * The <code>EnvelopeHandler</code> interface: the data of the current ENVELOPE command. The
 * singleton of the application is returned by <code>EnvelopeHandlerSystem.getTheHandler()</code>.
 */
public interface EnvelopeHandler extends BERTLVViewHandler {

	public byte getItemIdentifier() throws ToolkitException;

	public byte getChannelIdentifier() throws ToolkitException;

	public short getChannelStatus(byte channelIdentifier) throws ToolkitException;
}
