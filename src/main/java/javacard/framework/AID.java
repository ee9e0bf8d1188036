package javacard.framework;

/**
 * An application identifier of 5 to 16 bytes: the first 5 bytes are the RID, the rest the PIX.
 */
public class AID {

	private final byte[] theAID;

	public AID(byte[] bArray, short offset, byte length) throws SystemException {
		if (length < 5 || length > 16) {
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
		theAID = new byte[length];
		Util.arrayCopyNonAtomic(bArray, offset, theAID, (short) 0, length);
	}

	/**
	 * Writes the AID bytes at offset and returns their count.
	 */
	public final byte getBytes(byte[] dest, short offset) {
		Util.arrayCopyNonAtomic(theAID, (short) 0, dest, offset, (short) theAID.length);
		return (byte) theAID.length;
	}

	public final boolean equals(Object anObject) {
		if (!(anObject instanceof AID)) {
			return false;
		}
		AID other = (AID) anObject;
		return equals(other.theAID, (short) 0, (byte) other.theAID.length);
	}

	/**
	 * True when the length and every byte match.
	 */
	public final boolean equals(byte[] bArray, short offset, byte length) {
		if (bArray == null || length != theAID.length) {
			return false;
		}
		return Util.arrayCompare(bArray, offset, theAID, (short) 0, length) == 0;
	}

	/**
	 * True when the given bytes are a prefix of this AID (a right-truncated AID, as SELECT by DF
	 * name sends it); a length of 0 matches every AID.
	 */
	public final boolean partialEquals(byte[] bArray, short offset, byte length) {
		if (bArray == null || length < 0 || length > theAID.length) {
			return false;
		}
		return Util.arrayCompare(bArray, offset, theAID, (short) 0, length) == 0;
	}
}
