package chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javacard.framework.SystemException;
import javacard.framework.TransactionException;

/**
 * The chip's stand-in: the card VM's RAM for transient arrays and its transaction journal. A
 * transient array is recorded with its clear event and owner; the chip clears CLEAR_ON_RESET
 * arrays at reset and an applet's CLEAR_ON_DESELECT arrays when it is deselected. During a
 * transaction the atomic writes of the chip's natives (Util.arrayCopy, Util.setShort,
 * NativeMethods.arrayCopyEx) journal the old bytes of persistent arrays, and an abort writes them
 * back. The NonAtomic copies and fills write past the journal, as the Java Card API specifies.
 */
public final class JCSystem {

	static final byte NOT_A_TRANSIENT_OBJECT = 0;
	static final byte CLEAR_ON_RESET = 1;
	static final byte CLEAR_ON_DESELECT = 2;

	/** A transient array's clear event and the application that created it. */
	private static final class Transient {
		final byte event;
		final byte owner;

		Transient(byte event, byte owner) {
			this.event = event;
			this.owner = owner;
		}
	}

	/** Arrays compare by identity, so a weak map keys them as the VM's RAM table would. */
	private static final Map<Object, Transient> TRANSIENTS = new WeakHashMap<>();

	/** One journal record: the array, the offset and the bytes it held before the write. */
	private static final class Record {
		final byte[] array;
		final int offset;
		final byte[] old;

		Record(byte[] array, int offset, byte[] old) {
			this.array = array;
			this.offset = offset;
			this.old = old;
		}
	}

	private static final List<Record> JOURNAL = new ArrayList<>();
	private static byte depth;

	private JCSystem() {
	}

	private static <T> T transientArray(T array, byte event) {
		if (event != CLEAR_ON_RESET && event != CLEAR_ON_DESELECT) {
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
		TRANSIENTS.put(array, new Transient(event, NativeMethods.getCurrentAppID()));
		return array;
	}

	public static byte[] makeTransientByteArray(short length, byte event) {
		return transientArray(new byte[length], event);
	}

	public static short[] makeTransientShortArray(short length, byte event) {
		return transientArray(new short[length], event);
	}

	public static Object[] makeTransientObjectArray(short length, byte event) {
		return transientArray(new Object[length], event);
	}

	public static byte isTransient(Object theObj) {
		Transient t = TRANSIENTS.get(theObj);
		return t == null ? NOT_A_TRANSIENT_OBJECT : t.event;
	}

	public static void beginTransaction() {
		if (depth != 0) {
			TransactionException.throwIt(TransactionException.IN_PROGRESS);
		}
		depth = 1;
	}

	public static void commitTransaction() {
		if (depth == 0) {
			TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
		}
		JOURNAL.clear();
		depth = 0;
	}

	public static void abortTransaction() {
		if (depth == 0) {
			TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
		}
		rollBack();
	}

	public static byte getTransactionDepth() {
		return depth;
	}

	/**
	 * Called by an atomic write before it changes array[offset..offset+length): during a
	 * transaction the old bytes of a persistent array are journaled.
	 */
	static void journal(byte[] array, int offset, int length) {
		if (depth == 0 || length <= 0 || TRANSIENTS.containsKey(array)) {
			return;
		}
		JOURNAL.add(new Record(array, offset, Arrays.copyOfRange(array, offset, offset + length)));
	}

	private static void rollBack() {
		for (int i = JOURNAL.size() - 1; i >= 0; i--) {
			Record r = JOURNAL.get(i);
			System.arraycopy(r.old, 0, r.array, r.offset, r.old.length);
		}
		JOURNAL.clear();
		depth = 0;
	}

	private static void clear(Object array) {
		if (array instanceof byte[]) {
			Arrays.fill((byte[]) array, (byte) 0);
		} else if (array instanceof short[]) {
			Arrays.fill((short[]) array, (short) 0);
		} else if (array instanceof Object[]) {
			Arrays.fill((Object[]) array, null);
		}
	}

	/** Deselection of the applet: its CLEAR_ON_DESELECT arrays are cleared. */
	static void clearOnDeselect(byte owner) {
		for (Map.Entry<Object, Transient> e : TRANSIENTS.entrySet()) {
			if (e.getValue().event == CLEAR_ON_DESELECT && e.getValue().owner == owner) {
				clear(e.getKey());
			}
		}
	}

	/**
	 * Card reset: a transaction cut short is rolled back, and every transient array is cleared.
	 */
	static void reset() {
		if (depth != 0) {
			rollBack();
		}
		for (Object array : TRANSIENTS.keySet()) {
			clear(array);
		}
	}
}
