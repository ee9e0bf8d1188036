package uicc.toolkit;

/**
 * The <code>ProactiveHandler</code> interface: builds a proactive command and sends it to the
 * terminal. The singleton of the application is returned by
 * <code>ProactiveHandlerSystem.getTheHandler()</code>.
 */
public interface ProactiveHandler extends EditHandler {

	public void init(byte command, byte qualifier, byte deviceIdentity);

	public void initCloseChannel(byte channelId);

	public void initDisplayText(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void initGetInkey(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void initGetInput(byte qualifier, byte dcs, byte[] buffer, short offset, short length,
			short minRespLength, short maxRespLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void initMoreTime();

	public byte send() throws ToolkitException;
}
