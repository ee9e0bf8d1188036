package sim.access;

/**
 * The <code>SIMView</code> interface is an applet's access to the GSM file system
 * (3GPP TS 43.019). An applet gets its view from <code>SIMSystem.getTheSIMView()</code>; each
 * view keeps its own current DF/EF and current record.
 */
public interface SIMView {

	public static final short FID_MF = (short) 0x3F00;

	/** readRecord / updateRecord modes, as P2 of READ / UPDATE RECORD. */
	public static final byte REC_ACC_MODE_NEXT = (byte) 2;
	public static final byte REC_ACC_MODE_PREVIOUS = (byte) 3;
	public static final byte REC_ACC_MODE_ABSOLUTE_CURRENT = (byte) 4;

	/** seek modes, as the low nibble of P2 of SEEK. */
	public static final byte SEEK_FROM_BEGINNING_FORWARD = (byte) 0;
	public static final byte SEEK_FROM_END_BACKWARD = (byte) 1;
	public static final byte SEEK_FROM_NEXT_FORWARD = (byte) 2;
	public static final byte SEEK_FROM_PREVIOUS_BACKWARD = (byte) 3;

	public void select(short fid) throws SIMViewException;

	public short select(short fid, byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public short status(byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public short readBinary(short fileOffset, byte[] resp, short respOffset, short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public void updateBinary(short fileOffset, byte[] data, short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public short readRecord(short recNumber, byte mode, short recOffset, byte[] resp,
			short respOffset, short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public void updateRecord(short recNumber, byte mode, short recOffset, byte[] data,
			short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public short seek(byte mode, byte[] patt, short pattOffset, short pattLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public short increase(byte[] incr, short incrOffset, byte[] resp, short respOffset)
			throws NullPointerException, ArrayIndexOutOfBoundsException, SIMViewException;

	public void invalidate() throws SIMViewException;

	public void rehabilitate() throws SIMViewException;
}
