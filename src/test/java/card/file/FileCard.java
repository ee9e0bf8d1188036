package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import chip.Card;
import chip.Hex;

/**
 * The terminal side of the file system tests: the card personalised by the commands of the
 * README's example (examples/personalise.apdu, up to its first reset), then APDUs.
 */
public abstract class FileCard {
	protected static final String USIM = "A0000000871002FF49FF0589";
	protected static final String PIN1 = "31323334FFFFFFFF";
	protected static final String PUK1 = "3132333435363738";
	protected static final String ADM = "3838383838383838";

	/**
	 * Powers the card up and sends the personalisation of the example, each command answering
	 * 9000; the phase switch (AA) and the reset after it only if runPhase.
	 */
	protected static void personalise(boolean runPhase) {
		Card.powerUp();
		try {
			for (String line : Files.readAllLines(Path.of("examples/personalise.apdu"))) {
				String text = line.replaceAll("#.*", "").replaceAll("\\s", "");
				if (text.equals("reset")) {
					break;
				}
				if (text.isEmpty() || (!runPhase && text.startsWith("00AA"))) {
					continue;
				}
				ok(text);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (runPhase) {
			Card.reset();
		}
	}

	/** Data and SW in hex; announced data is fetched with GET RESPONSE. */
	protected static String send(String apdu) {
		return Card.send(apdu.replaceAll("\\s", ""));
	}

	protected static void sw(String expected, String apdu) {
		String r = send(apdu);
		assertEquals(expected, r.substring(r.length() - 4), apdu);
	}

	/** The response (data and SW, hex) as the card gives it, without GET RESPONSE or re-send. */
	protected static String raw(String apdu) {
		return Hex.encode(Card.transmit(Hex.decode(apdu.replaceAll("\\s", ""))));
	}

	/** A BER-TLV with a one-byte tag and its length computed. */
	protected static String tlv(String tag, String value) {
		value = value.replaceAll("\\s", "");
		int len = value.length() / 2;
		return tag + (len > 127 ? "81" : "") + String.format("%02X", len) + value;
	}

	/** A command APDU of case 3/4: the header, then Lc computed and the data. */
	protected static String apdu(String header, String data) {
		data = data.replaceAll("\\s", "");
		return header + String.format("%02X", data.length() / 2) + data;
	}

	/** The card after a reset, the USIM selected on the basic channel (UICC context). */
	protected static void usim() {
		Card.reset();
		ok(apdu("00A4040C", USIM));
	}

	/** The card after a reset, GSM context (CLA A0 first), DF GSM selected. */
	protected static void gsm() {
		Card.reset();
		ok("A0A40000027F20");
	}

	/** The data of a command that must answer 9000. */
	protected static String ok(String apdu) {
		String r = send(apdu);
		assertEquals("9000", r.substring(r.length() - 4), apdu);
		return r.substring(0, r.length() - 4);
	}
}
