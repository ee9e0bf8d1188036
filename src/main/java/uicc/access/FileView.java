package uicc.access;

/**
 * The <code>FileView</code> interface is an applet's access to the UICC file system
 * (ETSI TS 102 241), rooted at the MF (UICC view) or at an ADF (AID view). Views are built by
 * <code>UICCSystem</code>; each keeps its own current DF/EF and record pointer.
 */
public interface FileView {

	/** readRecord / updateRecord modes, as P2 of READ / UPDATE RECORD. */
	public static final byte REC_ACC_MODE_NEXT = (byte) 0x02;
	public static final byte REC_ACC_MODE_PREVIOUS = (byte) 0x03;
	public static final byte REC_ACC_MODE_ABSOLUTE_CURRENT = (byte) 0x04;

	/** searchRecord modes, as P2 of SEARCH RECORD. */
	public static final byte SEARCH_FORWARD_FROM_REC_NUMBER = (byte) 0x04;
	public static final byte SEARCH_BACKWARD_FROM_REC_NUMBER = (byte) 0x05;
	public static final byte SEARCH_ENHANCED = (byte) 0x06;

	public void select(byte sfi) throws UICCException;

	public void select(short fid) throws UICCException;

	public short select(short fid, byte[] fcp, short fcpOffset, short fcpLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public short status(byte[] fcp, short fcpOffset, short fcpLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public short readBinary(short fileOffset, byte[] resp, short respOffset, short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public void updateBinary(short fileOffset, byte[] data, short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public short readRecord(short recNumber, byte mode, short recOffset, byte[] resp,
			short respOffset, short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public void updateRecord(short recNumber, byte mode, short recOffset, byte[] data,
			short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public short increase(byte[] incr, short incrOffset, short incrLength, byte[] resp,
			short respOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public short searchRecord(byte mode, short recordNum, short searchIndication, byte[] patt,
			short pattOffset, short pattLength, short[] response, short respOffset,
			short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

	public void activateFile() throws UICCException;

	public void deactivateFile() throws UICCException;
}
