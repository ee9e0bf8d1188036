/*
 * Declares the write side of a toolkit handler: clear empties the TLV list and each append adds to
 * its end, so TLVs keep the order in which they were appended since the last clear.
 */
package uicc.toolkit;

/**
 * The <code>EditHandler</code> interface: a <code>ViewHandler</code> whose TLV list can be
 * cleared and appended to.
 */
public interface EditHandler extends ViewHandler {

	public void clear() throws ToolkitException;

	/**
	 * Takes length bytes from buffer at offset as they are, while the appendTLV overloads below
	 * build the TLV from a tag and value parts.
	 */
	public void appendArray(byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void appendTLV(byte tag, byte[] value, short valueOffset, short valueLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void appendTLV(byte tag, byte value) throws ToolkitException;

	public void appendTLV(byte tag, short value) throws ToolkitException;

	public void appendTLV(byte tag, byte value1, byte value2) throws ToolkitException;

	public void appendTLV(byte tag, byte value1, short value2) throws ToolkitException;

	public void appendTLV(byte tag, short value1, short value2) throws ToolkitException;

	public void appendTLV(byte tag, byte value1, byte[] value2, short value2Offset, short value2Length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public void appendTLV(byte tag, byte[] value1, short value1Offset, short value1Length, byte[] value2,
			short value2Offset, short value2Length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
}
