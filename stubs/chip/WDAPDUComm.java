package chip;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javacard.framework.APDUException;

/**
 * The chip's stand-in: T=0 APDU I/O. It holds the APDU buffer, the command the terminal sent and
 * the response data the OS sends. A command that carries data (case 3/4) has its response data
 * announced with the status word set by setStatusWord (61xx, 9Fxx, ...) and handed out on GET
 * RESPONSE (INS C0); a command without data (case 2) gets its data at once, or 6Cxx when P3 does
 * not match their length.
 */
public final class WDAPDUComm {

	/** The APDU buffer: header, up to 255 data bytes, and the byte at 260 the OS keeps a flag in. */
	static final byte[] BUFFER = new byte[261];

	static final byte STATE_INITIAL = 0;
	static final byte STATE_FULL_INCOMING = 2;
	static final byte STATE_OUTGOING = 3;
	static final byte STATE_OUTGOING_LENGTH_KNOWN = 4;
	static final byte STATE_PARTIAL_OUTGOING = 5;
	static final byte STATE_FULL_OUTGOING = 6;

	/** The protocol byte: T=0 on the contacts, T=CL type A once the contactless field is up. */
	static final byte PROTOCOL_T0 = 0x00;
	static final byte PROTOCOL_CONTACTLESS_A = (byte) 0x81;
	static byte protocol = PROTOCOL_T0;

	/** The command as the terminal sent it. */
	private static byte[] command = new byte[5];
	private static boolean received;
	private static byte state;
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** The status word announcing response data: 6100 or 9F00 per channel, set by the OS. */
	private static short procWord = 0x6100;
	/** A status word set for the current command only (9E00, 6200, 6283, ...), 0 when none. */
	private static short commandWord;

	/** Response data waiting for GET RESPONSE, and the status word that follows them. */
	private static byte[] pending;
	private static short pendingSw;

	private WDAPDUComm() {
	}

	// ----- the chip's side: a command in, a response out -----

	/** A new command: its header goes into the APDU buffer, its data wait for a receive. */
	static void load(byte[] cmd) {
		command = cmd;
		Arrays.fill(BUFFER, 0, 5, (byte) 0);
		System.arraycopy(cmd, 0, BUFFER, 0, Math.min(5, cmd.length));
		received = false;
		state = STATE_INITIAL;
		out.reset();
		commandWord = 0;
	}

	/** The command carried data: case 3 or 4, whose response data are fetched by GET RESPONSE. */
	private static boolean hasData() {
		return command.length > 5 || received;
	}

	private static byte[] sw(short sw, byte[] data, int offset, int length) {
		byte[] r = Arrays.copyOfRange(data, offset, offset + length + 2);
		r[length] = (byte) (sw >> 8);
		r[length + 1] = (byte) sw;
		return r;
	}

	private static byte[] sw(short sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	/** The status word announcing length bytes: the prefix with the length, or a full word as is. */
	private static short announce(short word, int length) {
		if ((word & 0xFF) != 0) {
			return word;
		}
		return (short) ((word & 0xFF00) | (Math.min(length, 256) & 0xFF));
	}

	/**
	 * The response to the command just processed, ending with the status word sw.
	 */
	static byte[] complete(short sw) {
		byte[] data = out.toByteArray();
		short word = commandWord != 0 ? commandWord : procWord;
		pending = null;
		if (data.length == 0) {
			// a warning the OS set for this command (6283, 6285) ends it when nothing else did
			boolean warning = ((commandWord >> 8) == 0x62 || (commandWord >> 8) == 0x63) && (commandWord & 0xFF) != 0;
			return sw(sw == (short) 0x9000 && warning ? commandWord : sw);
		}
		if (!hasData()) {
			if (sw == (short) 0x9000 && data.length != expectedLe()) {
				return sw((short) (0x6C00 | (data.length & 0xFF)));
			}
			return sw(sw, data, 0, data.length);
		}
		int sw1 = (sw >> 8) & 0xFF;
		if (sw != (short) 0x9000 && sw1 != 0x91 && sw1 != 0x62 && sw1 != 0x63) {
			return sw(sw);
		}
		pending = data;
		pendingSw = sw;
		return sw(announce(word, data.length));
	}

	/** Data are waiting for GET RESPONSE. */
	static boolean hasPending() {
		return pending != null;
	}

	/**
	 * GET RESPONSE of the data waiting, answered by the chip itself; null when cmd is not a GET
	 * RESPONSE of waiting data (the waiting data are then dropped) and goes to the OS.
	 */
	static byte[] getResponse(byte[] cmd) {
		if (pending == null) {
			return null;
		}
		if (cmd.length < 2 || cmd[1] != (byte) 0xC0) {
			pending = null;
			return null;
		}
		int p3 = cmd.length > 4 ? cmd[4] & 0xFF : 0;
		int length = p3 == 0 ? Math.min(256, pending.length) : p3;
		// a GSM terminal (CLA A0) knows no 61xx or 6Cxx: 67xx, and the prefix the OS set (GSM 11.11)
		boolean gsm = cmd[0] == (byte) 0xA0;
		if (length > pending.length) {
			return sw((short) ((gsm ? 0x6700 : 0x6C00) | pending.length));
		}
		byte[] rest = Arrays.copyOfRange(pending, length, pending.length);
		byte[] r;
		if (rest.length == 0) {
			r = sw(pendingSw, pending, 0, length);
			pending = null;
		} else {
			r = sw(announce(gsm ? procWord : (short) 0x6100, rest.length), pending, 0, length);
			pending = rest;
		}
		return r;
	}

	/** Card reset: no command, no data waiting. */
	static void reset() {
		load(new byte[5]);
		Arrays.fill(BUFFER, (byte) 0);
		pending = null;
		procWord = 0x6100;
		protocol = PROTOCOL_T0;
	}

	/** P3 of the command (the OS may have written over the buffer's header since). */
	private static int p3() {
		return command.length > 4 ? command[4] & 0xFF : 0;
	}

	/** CLA of the command. */
	static byte cla() {
		return command[0];
	}

	private static short expectedLe() {
		int p3 = p3();
		return (short) (hasData() || p3 == 0 ? 256 : p3);
	}

	static byte channelOf(byte cla) {
		if (cla == (byte) 0xFF) {
			return 0;
		}
		if ((cla & 0x40) == 0) {
			return (byte) (cla & 0x03);
		}
		return (byte) ((cla & 0x0F) + 4);
	}

	// ----- the natives of com.sun.javacard.impl.WDAPDUComm -----

	public static byte getCLAChannel() {
		return channelOf(cla());
	}

	public static void waitExtension() {
		// T=0 sends a NULL procedure byte; nothing waits on it here
	}

	public static byte[] getBuffer() {
		return BUFFER;
	}

	public static short getInBlockSize() {
		return (short) (protocol == PROTOCOL_T0 ? 1 : 254);
	}

	public static short getOutBlockSize() {
		return (short) (protocol == PROTOCOL_T0 ? 258 : 254);
	}

	public static byte getProtocol() {
		return protocol;
	}

	public static byte getNAD() {
		return 0;
	}

	/**
	 * Le: 256 for a command that carried data (T=0 case 4), else P3 (0 meaning 256).
	 */
	public static short setOutgoing() {
		state = STATE_OUTGOING;
		return expectedLe();
	}

	public static short setOutgoingNoChaining() {
		return setOutgoing();
	}

	public static void setOutgoingLength(short length) {
		if (length < 0) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		state = STATE_OUTGOING_LENGTH_KNOWN;
	}

	/** setIncomingAndReceive has received all the data: nothing is left. */
	public static short receiveBytes(short bOff) {
		return 0;
	}

	/**
	 * Receives the command data into the buffer at offset 5 and returns P3, the length T=0 reads.
	 */
	public static short setIncomingAndReceive() {
		int lc = p3();
		int available = Math.min(command.length - 5, lc);
		if (available > 0) {
			System.arraycopy(command, 5, BUFFER, 5, available);
		}
		received = true;
		state = STATE_FULL_INCOMING;
		return (short) lc;
	}

	/** Undoes setIncomingAndReceive: the command counts as not received yet. */
	static void undoIncomingAndReceive() {
		received = false;
		state = STATE_INITIAL;
	}

	public static void sendBytes(short bOff, short length) {
		sendBytesLong(BUFFER, bOff, length);
	}

	public static void sendBytesLong(byte[] outData, short bOff, short length) {
		if (bOff < 0 || length < 0 || bOff + length > outData.length) {
			APDUException.throwIt(APDUException.BUFFER_BOUNDS);
		}
		out.write(outData, bOff, length);
		state = STATE_PARTIAL_OUTGOING;
	}

	public static void setOutgoingAndSend(short bOff, short length) {
		setOutgoing();
		setOutgoingLength(length);
		sendBytes(bOff, length);
		state = STATE_FULL_OUTGOING;
	}

	public static byte getCurrentState() {
		return state;
	}

	public static byte[] getCurrentAPDUBuffer() {
		return BUFFER;
	}

	public static short getIncomingLength() {
		return (short) p3();
	}

	public static boolean isValidCLA() {
		return cla() != (byte) 0xFF;
	}

	public static boolean isCommandChainingCLA() {
		return cla() != (byte) 0xFF && (cla() & 0x10) != 0;
	}

	public static boolean isSecureMessagingCLA() {
		byte cla = cla();
		if (cla == (byte) 0xFF) {
			return false;
		}
		return (cla & 0x40) == 0 ? (cla & 0x0C) != 0 : (cla & 0x20) != 0;
	}

	public static boolean isISOInterindustryCLA() {
		return (cla() & 0x80) == 0;
	}

	public static void setProcByte(byte value) {
		// the procedure bytes of T=0 are not modelled: the terminal side exchanges whole APDUs
	}

	/**
	 * 6100 and 9F00 set the prefix that announces response data on the channel; any other word
	 * (9E00, 6200, a warning 62xx) is used for the current command only.
	 */
	public static void setStatusWord(short sw) {
		if (sw == (short) 0x6100 || sw == (short) 0x9F00) {
			procWord = sw;
			commandWord = 0;
		} else {
			commandWord = sw;
		}
	}
}
