package uicc.toolkit;

/**
 * The <code>ViewHandler</code> interface: read access to a TLV list kept by a toolkit handler.
 * Offsets given to the value methods are relative to the value field of the current TLV, the one
 * selected by the last successful <code>findTLV</code>.
 */
public interface ViewHandler {

	public short getLength() throws ToolkitException;

	public short copy(byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte findTLV(byte tag, byte occurrence) throws ToolkitException;

	public short getValueLength() throws ToolkitException;

	public byte getValueByte(short valueOffset) throws ToolkitException;

	public short getValueShort(short valueOffset) throws ToolkitException;

	public short copyValue(short valueOffset, byte[] dstBuffer, short dstOffset, short dstLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte compareValue(short valueOffset, byte[] compareBuffer, short compareOffset, short compareLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public short findAndCopyValue(byte tag, byte[] dstBuffer, short dstOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public short findAndCopyValue(byte tag, byte occurrence, short valueOffset, byte[] dstBuffer, short dstOffset,
			short dstLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte findAndCompareValue(byte tag, byte[] compareBuffer, short compareOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public byte findAndCompareValue(byte tag, byte occurrence, short valueOffset, byte[] compareBuffer,
			short compareOffset, short compareLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

	public short getCapacity() throws ToolkitException;
}
