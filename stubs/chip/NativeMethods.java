package chip;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import com.sun.javacard.impl.GarbageCollector;

import javacard.framework.Applet;
import javacard.framework.ISOException;

/**
 * The chip's stand-in for com.sun.javacard.impl.NativeMethods, the card VM's interface: the
 * runtime flags, the contexts of the running applets, the logical channels, the array helpers,
 * the APDU loop's hand-over to the terminal (completeAndverifyLe) and the call of the selected
 * applet's process method. The memory members are the chip's memory (chip.Memory).
 *
 * The current context is the application whose code runs: the applet being installed while its
 * install runs, else the innermost applet on the call stack (the VM switches to an applet's
 * context when it calls the applet's methods), else the runtime (0). The stand-in does not
 * enforce the firewall; setJCREentry and setObjectContext mark nothing.
 */
public final class NativeMethods {

	static final byte MAX_CHANNELS = 4;
	private static final byte PROCESS_METHOD_FLAG = 1;
	private static final byte GC_REQUESTED_FLAG = 2;

	private static final boolean[] FLAGS = new boolean[8];
	private static boolean cardInitialized;

	/** The application being installed, -1 outside an install. */
	static byte installContext = -1;
	/** The applet whose process method runs. */
	private static byte processContext = 0;

	/** The logical channels: open, the applet context selected on each, and the command's channel. */
	private static final boolean[] CHANNEL_OPEN = new boolean[MAX_CHANNELS];
	private static final boolean[] CHANNEL_SELECTED = new boolean[MAX_CHANNELS];
	private static final short[] CHANNEL_CONTEXT = new short[MAX_CHANNELS];
	static byte currentChannel;

	private static final StackWalker STACK = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	static {
		CHANNEL_OPEN[0] = true;
	}

	private NativeMethods() {
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/** Card reset: the RAM state of the VM starts over; the card stays initialised. */
	static void reset() {
		Arrays.fill(FLAGS, false);
		installContext = -1;
		processContext = 0;
		Arrays.fill(CHANNEL_OPEN, false);
		CHANNEL_OPEN[0] = true;
		Arrays.fill(CHANNEL_SELECTED, false);
		Arrays.fill(CHANNEL_CONTEXT, (short) 0);
		currentChannel = 0;
	}

	// ----- runtime entry points, flags and contexts -----

	public static void setJCREentry(Object obj, boolean isTemporary) {
		// the firewall is not modelled
	}

	public static void setFlag(byte flag, boolean value) {
		FLAGS[flag] = value;
	}

	public static boolean getFlag(byte flag) {
		return FLAGS[flag];
	}

	public static void setObjectContext(Object obj, short context) {
		// the firewall is not modelled
	}

	/**
	 * The ID of the installed applet that owns this code, or -1: of the instances of its class, the
	 * one whose process method runs, else the one whose toolkit method runs (the OS's trigger app
	 * id), else the first.
	 */
	private static byte appletOf(Class<?> c) {
		byte found = -1;
		byte trigger = com.garbebex.care.Care.byteRamBuf == null ? -1 : com.garbebex.care.Event.getCurTriggerAppId();
		com.sun.javacard.impl.AppTableEntry[] table = com.sun.javacard.impl.AppletMgr.theAppTable;
		for (int i = 0; i < table.length; i++) {
			Applet applet = table[i] == null ? null : com.sun.javacard.impl.AppletMgr.getApplet((byte) i);
			if (applet != null && c.isInstance(applet)) {
				if (i == processContext) {
					return (byte) i;
				}
				if (found == -1 || i == trigger) {
					found = (byte) i;
				}
			}
		}
		return found;
	}

	public static byte getCurrentAppID() {
		if (installContext != -1) {
			return installContext;
		}
		return STACK.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(c -> c != Applet.class && Applet.class.isAssignableFrom(c))
				.map(NativeMethods::appletOf).filter(id -> id != -1).findFirst()).orElse((byte) 0);
	}

	/** The context that called into the runtime: the running applet's. */
	public static short getPreviousContext() {
		return getCurrentAppID();
	}

	public static void setCardInitialized() {
		cardInitialized = true;
	}

	public static boolean isCardInitialized() {
		return cardInitialized;
	}

	/** The JVM reclaims unreferenced objects itself; the sweep ends at once. */
	public static void startGC() {
		FLAGS[GC_REQUESTED_FLAG] = false;
		GarbageCollector.sweepStarted = false;
	}

	/**
	 * Garbage collection of a table of objects: an entry that nothing else references is set to
	 * null. The entries are held weakly while the JVM collects.
	 */
	public static void uiccGc(Object[] buffer) {
		@SuppressWarnings("unchecked")
		WeakReference<Object>[] refs = new WeakReference[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			refs[i] = buffer[i] == null ? null : new WeakReference<>(buffer[i]);
			buffer[i] = null;
		}
		System.gc();
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = refs[i] == null ? null : refs[i].get();
		}
	}

	// ----- APDU I/O -----

	/**
	 * Sends the response to the last command, ending with sw (nothing after the ATR, sw 0), and
	 * waits for the next command. A GET RESPONSE of data waiting is answered here.
	 */
	public static void completeAndverifyLe(short sw) {
		byte[] response = sw == 0 ? null : WDAPDUComm.complete(sw);
		while (true) {
			byte[] command = Card.exchange(response);
			response = WDAPDUComm.getResponse(command);
			if (response == null) {
				WDAPDUComm.load(command);
				return;
			}
		}
	}

	public static void undoIncomingAndReceive() {
		WDAPDUComm.undoIncomingAndReceive();
	}

	/**
	 * Calls process of the applet selected on the command's channel, in that applet's context;
	 * 6881 when the channel is closed, 6999 when no applet is selected on it. The runtime is out of
	 * the process method when it returns.
	 */
	public static void checkAppletAndCallProcess() {
		byte channel = currentChannel;
		if (channel >= MAX_CHANNELS || !CHANNEL_OPEN[channel]) {
			ISOException.throwIt((short) 0x6881);
		}
		byte appId = (byte) CHANNEL_CONTEXT[channel];
		Applet applet = CHANNEL_SELECTED[channel] ? com.sun.javacard.impl.AppletMgr.getApplet(appId) : null;
		if (applet == null) {
			ISOException.throwIt((short) 0x6999);
		}
		byte previous = processContext;
		processContext = appId;
		try {
			applet.process(APDU.theAPDU);
		} finally {
			processContext = previous;
			FLAGS[PROCESS_METHOD_FLAG] = false;
		}
	}

	// ----- logical channels -----

	/**
	 * operation 0 closes the channel, 1 opens it, 2 opens the first closed channel; returns the
	 * channel, or -1 when none could be opened.
	 */
	public static byte channelManage(byte channel, byte operation) {
		switch (operation) {
		case 0:
			if (channel > 0 && channel < MAX_CHANNELS) {
				CHANNEL_OPEN[channel] = false;
				CHANNEL_SELECTED[channel] = false;
			}
			return channel;
		case 1:
			if (channel > 0 && channel < MAX_CHANNELS && !CHANNEL_OPEN[channel]) {
				CHANNEL_OPEN[channel] = true;
				return channel;
			}
			return -1;
		case 2:
			for (byte c = 1; c < MAX_CHANNELS; c++) {
				if (!CHANNEL_OPEN[c]) {
					CHANNEL_OPEN[c] = true;
					return c;
				}
			}
			return -1;
		default:
			return -1;
		}
	}

	/** 2 (open) or 0 (closed). */
	public static byte getChannelStatus(byte channel) {
		return (byte) (channel >= 0 && channel < MAX_CHANNELS && CHANNEL_OPEN[channel] ? 2 : 0);
	}

	public static byte getCurrentlySelectedChannel() {
		return currentChannel;
	}

	public static byte getMaxChannels(byte media) {
		return MAX_CHANNELS;
	}

	public static void setChannelContext(byte channel, short context, boolean selected) {
		CHANNEL_CONTEXT[channel] = context;
		CHANNEL_SELECTED[channel] = selected;
	}

	// ----- array helpers -----

	public static void checkArrayArgs(Object array, short offset, short length) {
		Util.check(array, offset, length, array == null ? 0 : java.lang.reflect.Array.getLength(array));
	}

	public static short arrayCopyEx(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
		return Util.arrayCopy(src, srcOff, dest, destOff, length);
	}

	/**
	 * Copies length bytes of the VM's memory: a byte array holds one byte per element, an array of
	 * shorts or references two.
	 */
	public static short arrayCopyNonAtomicEx(Object src, short srcOff, Object dest, short destOff, short length) {
		int size = src instanceof byte[] ? 1 : 2;
		int from = srcOff / size;
		int to = destOff / size;
		int count = length / size;
		Util.check(src, from, count, src == null ? 0 : java.lang.reflect.Array.getLength(src));
		Util.check(dest, to, count, dest == null ? 0 : java.lang.reflect.Array.getLength(dest));
		System.arraycopy(src, from, dest, to, count);
		return (short) (destOff + length);
	}

	public static short arrayFillNonAtomicEx(byte[] array, short offset, short length, byte value) {
		return Util.arrayFillNonAtomic(array, offset, length, value);
	}

	public static byte arrayCompareEx(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
		return Util.arrayCompare(src, srcOff, dest, destOff, length);
	}

	/**
	 * result = value + incr, both big-endian and right-aligned, in resultLen bytes; returns 1 when
	 * the sum does not fit (the carry), else 0.
	 */
	public static byte arrayIncreaseEx(byte[] value, short valueOff, short valueLen, byte[] incr, short incrOff,
			short incrLen, byte[] result, short resultOff, short resultLen) {
		Util.check(value, valueOff, valueLen, value == null ? 0 : value.length);
		Util.check(incr, incrOff, incrLen, incr == null ? 0 : incr.length);
		Util.check(result, resultOff, resultLen, result == null ? 0 : result.length);
		byte[] sum = new byte[resultLen];
		int carry = 0;
		for (int k = 0; k < resultLen; k++) {
			int v = k < valueLen ? value[valueOff + valueLen - 1 - k] & 0xFF : 0;
			int a = k < incrLen ? incr[incrOff + incrLen - 1 - k] & 0xFF : 0;
			int s = v + a + carry;
			sum[resultLen - 1 - k] = (byte) s;
			carry = s >> 8;
		}
		for (int k = resultLen; k < Math.max(valueLen, incrLen); k++) {
			if ((k < incrLen && incr[incrOff + incrLen - 1 - k] != 0)
					|| (k < valueLen && value[valueOff + valueLen - 1 - k] != 0)) {
				carry = 1;
			}
		}
		System.arraycopy(sum, 0, result, resultOff, resultLen);
		return (byte) carry;
	}

	// ----- the VM's memory, references and loaded packages (chip.Memory) -----

	public static byte readByte(int address, short offset) {
		return Memory.readByte(address, offset);
	}

	public static short readShort(int address, short offset) {
		return Memory.readShort(address, offset);
	}

	public static void writeShort(int address, short offset, short value) {
		Memory.writeShort(address, offset, value);
	}

	public static int getReferenceAddress(short reference) {
		return Memory.getReferenceAddress(reference);
	}

	public static short addReferenceAddress(int address, byte packageId) {
		return Memory.addReferenceAddress(address, packageId);
	}

	public static int getPackageExportComponent(byte packageToken) {
		return Memory.getPackageExportComponent(packageToken);
	}

	public static void addExcTable(byte packageId) {
		Memory.addExcTable(packageId);
	}

	public static void installDebugInfo(byte aidLength, byte[] aid, int[] componentAddresses) {
		Memory.installDebugInfo(aidLength, aid, componentAddresses);
	}
}
