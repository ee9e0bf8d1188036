package chip;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

/**
 * The chip's stand-in: the card and the terminal it talks to.
 *
 * The card runs on a thread of its own: power-up calls the package-private
 * javacard.framework.Dispatcher.main() by reflection, as the VM does, and the OS's main loop then
 * hands each response over and waits for the next command in NativeMethods.completeAndverifyLe.
 * A reset calls Dispatcher.main() again on a new card thread: persistent objects survive, while
 * the transient arrays, the @RamField(RTR) statics and the VM's RAM state are cleared.
 *
 * The terminal side: {@link #transmit} exchanges one command APDU for its response (data and SW)
 * as T=0 delivers it; {@link #send} also fetches announced data with GET RESPONSE and re-sends a
 * command refused with 6Cxx; {@link #main} runs an APDU script.
 */
public final class Card {

	private static final long TIMEOUT_MS = 60_000;
	private static final Object LOCK = new Object();
	/** The event of the contactless field coming up, passed to the card thread as a command. */
	private static final byte[] CONTACTLESS = new byte[0];
	private static final byte SELECTING_APPLET_FLAG = 0;

	private static Thread cardThread;
	private static boolean ready;
	private static byte[] command;
	private static byte[] response;
	private static Throwable failure;
	private static List<Field> ramFields;

	private Card() {
	}

	// ----- the card -----

	/** Powers the card up and returns once it waits for the first command. */
	public static void powerUp() {
		synchronized (LOCK) {
			if (cardThread != null) {
				throw new IllegalStateException("the card is already powered");
			}
			failure = null;
			ready = false;
			command = null;
			response = null;
			cardThread = new Thread(Card::run, "card");
			cardThread.setDaemon(true);
			cardThread.start();
			await(() -> ready, "power-up");
		}
	}

	private static void run() {
		Throwable stop;
		try {
			Method main = Class.forName("javacard.framework.Dispatcher").getDeclaredMethod("main");
			main.setAccessible(true);
			main.invoke(null);
			stop = new IllegalStateException("Dispatcher.main returned");
		} catch (InvocationTargetException e) {
			stop = e.getCause();
		} catch (ReflectiveOperationException e) {
			stop = e;
		}
		synchronized (LOCK) {
			if (Thread.currentThread() == cardThread) {
				failure = stop;
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Card reset: the card thread of the previous session is abandoned (it stays blocked), the RAM
	 * is cleared, and Dispatcher.main() runs again.
	 */
	public static void reset() {
		synchronized (LOCK) {
			if (cardThread == null) {
				throw new IllegalStateException("the card is not powered");
			}
			await(() -> ready, "reset");
			cardThread = null;
			LOCK.notifyAll();
		}
		JCSystem.reset();
		NativeMethods.reset();
		WDAPDUComm.reset();
		java.util.Arrays.fill(UICCMethod.upSpeedBuf, (byte) 0);
		clearRamFields();
		powerUp();
	}

	/**
	 * The contactless field comes up: the card (powered up first if it is not) switches to T=CL and
	 * runs Dispatcher.powerUpContactless(), which selects the default applet on the basic channel.
	 */
	public static void powerUpContactless() {
		synchronized (LOCK) {
			if (cardThread == null) {
				powerUp();
			}
			await(() -> ready, "contactless power-up");
			WDAPDUComm.protocol = WDAPDUComm.PROTOCOL_CONTACTLESS_A;
		}
		exchangeWithCard(CONTACTLESS);
	}

	/**
	 * Called by the card thread: hands the response over (none after the ATR) and returns the next
	 * command. A card thread of an earlier session blocks here for good.
	 */
	static byte[] exchange(byte[] resp) {
		while (true) {
			byte[] next;
			synchronized (LOCK) {
				if (resp != null) {
					checkCurrent();
					response = resp;
				}
				checkCurrent();
				ready = true;
				LOCK.notifyAll();
				while (command == null) {
					waitOnLock(0);
					checkCurrent();
				}
				next = command;
				command = null;
				ready = false;
			}
			if (next != CONTACTLESS) {
				return next;
			}
			contactlessStart();
			// the loop cleared the flag before it waited: the next command is not the applet's SELECT
			NativeMethods.setFlag(SELECTING_APPLET_FLAG, false);
			resp = new byte[0];
		}
	}

	private static void contactlessStart() {
		try {
			Method start = Class.forName("javacard.framework.Dispatcher").getDeclaredMethod("powerUpContactless");
			start.setAccessible(true);
			start.invoke(null);
		} catch (InvocationTargetException e) {
			NativeMethods.<RuntimeException>rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A card thread of an earlier session never runs again. */
	private static void checkCurrent() {
		while (Thread.currentThread() != cardThread) {
			waitOnLock(0);
		}
	}

	private static void waitOnLock(long ms) {
		try {
			LOCK.wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted", e);
		}
	}

	/** Waits on LOCK (held) until the condition holds; fails if the card stops or times out. */
	private static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			if (failure != null) {
				throw new IllegalStateException("the card stopped during " + what, failure);
			}
			if (condition.getAsBoolean()) {
				return;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new IllegalStateException("the card did not answer during " + what);
			}
			waitOnLock(left);
		}
	}

	private static byte[] exchangeWithCard(byte[] apdu) {
		synchronized (LOCK) {
			if (cardThread == null) {
				throw new IllegalStateException("the card is not powered");
			}
			await(() -> ready, "a command");
			response = null;
			command = apdu;
			LOCK.notifyAll();
			await(() -> response != null, "a command");
			byte[] r = response;
			response = null;
			return r;
		}
	}

	// ----- RAM statics -----

	/** The folder of the OS's classes (target/classes). */
	static Path osRoot() {
		try {
			return Path.of(javacard.framework.JCSystem.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The OS's class files, outside package chip, in path order. */
	static List<Path> osClassFiles() {
		Path root = osRoot();
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.filter(f -> f.toString().endsWith(".class"))
					.filter(f -> !root.relativize(f).startsWith("chip")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The static fields the OS marks @RamField(type = RTR). */
	private static List<Field> ramFields() {
		if (ramFields == null) {
			ramFields = new ArrayList<>();
			Path root = osRoot();
			for (Path f : osClassFiles()) {
				String name = root.relativize(f).toString().replace(java.io.File.separatorChar, '.');
				name = name.substring(0, name.length() - ".class".length());
				try {
					for (Field field : Class.forName(name, false, Card.class.getClassLoader()).getDeclaredFields()) {
						RamField ram = field.getAnnotation(RamField.class);
						if (ram != null && ram.type() == RamFieldType.RTR && Modifier.isStatic(field.getModifiers())) {
							field.setAccessible(true);
							ramFields.add(field);
						}
					}
				} catch (ClassNotFoundException | LinkageError e) {
					// a class the OS image cannot load holds no field in use
				}
			}
		}
		return ramFields;
	}

	private static void clearRamFields() {
		for (Field field : ramFields()) {
			Class<?> type = field.getType();
			try {
				if (type == boolean.class) {
					field.setBoolean(null, false);
				} else if (type == byte.class) {
					field.setByte(null, (byte) 0);
				} else if (type == short.class) {
					field.setShort(null, (short) 0);
				} else if (type == int.class) {
					field.setInt(null, 0);
				} else if (!type.isPrimitive()) {
					field.set(null, null);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ----- the terminal -----

	/**
	 * Sends one command APDU (header, then the data of case 3/4) and returns the response: data and
	 * SW as T=0 gives them (61xx/9Fxx announce data for GET RESPONSE).
	 */
	public static byte[] transmit(byte[] apdu) {
		if (apdu.length < 4) {
			throw new IllegalArgumentException("a command APDU has at least 4 bytes");
		}
		return exchangeWithCard(apdu.clone());
	}

	/**
	 * Sends the command (hex) and returns the response (hex, data then SW), after fetching the
	 * announced data with GET RESPONSE and re-sending the command with P3 = xx on 6Cxx.
	 */
	public static String send(String hex) {
		return Hex.encode(send(Hex.decode(hex), null));
	}

	private static byte[] exchangeLogged(byte[] apdu, PrintStream log) {
		byte[] r = transmit(apdu);
		if (log != null) {
			log.println("> " + Hex.encode(apdu));
			log.println("< " + Hex.encode(r, 0, r.length - 2) + (r.length > 2 ? " " : "")
					+ Hex.encode(r, r.length - 2, 2));
		}
		return r;
	}

	private static byte[] send(byte[] apdu, PrintStream log) {
		byte[] r = exchangeLogged(apdu, log);
		if ((r[r.length - 2] & 0xFF) == 0x6C && apdu.length == 5) {
			byte[] again = apdu.clone();
			again[4] = r[r.length - 1];
			r = exchangeLogged(again, log);
		}
		byte[] data = Arrays.copyOf(r, r.length - 2);
		while (true) {
			int sw1 = r[r.length - 2] & 0xFF;
			int sw2 = r[r.length - 1] & 0xFF;
			boolean announced = sw1 == 0x61 || sw1 == 0x9F;
			boolean warning = (sw1 == 0x9E || sw1 == 0x62 || sw1 == 0x63) && WDAPDUComm.hasPending();
			if (!announced && !warning) {
				break;
			}
			byte cla = apdu[0] == (byte) 0xA0 ? (byte) 0xA0 : (byte) (apdu[0] & 0x03);
			byte p3 = (byte) (sw1 == 0x62 || sw1 == 0x63 ? 0 : sw2);
			r = exchangeLogged(new byte[] { cla, (byte) 0xC0, 0, 0, p3 }, log);
			byte[] more = Arrays.copyOf(data, data.length + r.length - 2);
			System.arraycopy(r, 0, more, data.length, r.length - 2);
			data = more;
		}
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = r[r.length - 2];
		out[data.length + 1] = r[r.length - 1];
		return out;
	}

	/**
	 * Runs an APDU script: one command in hex per line (spaces allowed), '#' starts a comment, the
	 * line "reset" resets the card, the line "contactless" runs the contactless start. Each exchange
	 * is printed, the GET RESPONSEs included. Before the first command, a line "rom PACKAGE_AID
	 * MODULE_AID CLASS" adds an applet class on the class path (a test applet) to the ROM.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes chip.Card <script.apdu>");
			System.exit(2);
		}
		List<String> lines = Files.readAllLines(Path.of(args[0]));
		boolean powered = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			int comment = line.indexOf('#');
			String text = (comment >= 0 ? line.substring(0, comment) : line).trim();
			if (text.isEmpty()) {
				continue;
			}
			String[] rom = text.split("\\s+");
			if (!powered && rom.length == 4 && rom[0].equals("rom")) {
				Rom.add(rom[1], rom[2], rom[3]);
				continue;
			}
			if (!powered) {
				powerUp();
				System.out.println("power-up");
				powered = true;
			}
			if (text.equalsIgnoreCase("reset")) {
				reset();
				System.out.println("reset");
				continue;
			}
			if (text.equalsIgnoreCase("contactless")) {
				powerUpContactless();
				System.out.println("contactless");
				continue;
			}
			String hex = text.replaceAll("\\s", "");
			if (!hex.matches("([0-9A-Fa-f]{2}){4,}")) {
				throw new IllegalArgumentException(args[0] + ":" + (i + 1) + ": not a command APDU: " + text);
			}
			send(Hex.decode(hex), System.out);
		}
	}
}
