package card.runtime;

import static card.runtime.RuntimeCard.RT1;
import static card.runtime.RuntimeCard.RT2;
import static card.runtime.RuntimeCard.hex;
import static card.runtime.RuntimeCard.ok;
import static card.runtime.RuntimeCard.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import chip.Card;

/** J3: the command log (INS FD) and the OS checksum; issue 8, a session longer than 128 bytes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceCommandTest {

	private static final String CHECKSUM = "A020000B08" + "3030303030303030";

	@BeforeAll
	static void powerUp() {
		RuntimeCard.powerUpWithMf();
	}

	/** The number of commands in the log: the first P1 that INS FD refuses. */
	private static int logged() {
		int n = 0;
		while (!"6B00".equals(Card.send("00FD" + hex(n) + "0000"))) {
			n++;
		}
		return n;
	}

	@Test
	@Order(1)
	void longSessionKeepsAnsweringAndFdReturnsTheNthCommand() {
		int first = logged();
		for (int i = 0; i < 40; i++) {
			ok(select(RT1));
		}
		String longCommand = "80700000" + hex(150) + "11".repeat(150);
		ok(longCommand);
		ok(select(RT2));

		assertEquals(first + 42, logged());
		assertEquals("6B00", Card.send("00FD800000"));
		assertEquals(select(RT1), ok("00FD" + hex(first + 39) + "0000"));
		assertEquals(longCommand, ok("00FD" + hex(first + 40) + "0000"));
		assertEquals(select(RT2), ok("00FD" + hex(first + 41) + "0000"));
	}

	/**
	 * Last, as it switches the card to the run phase. Issue 21, find 3: the log holds the commands'
	 * data, PINs included, so INS FD is not answered in the run phase either.
	 */
	@Test
	@Order(2)
	void checksumAndCommandLogAreAnsweredBeforeTheRunPhaseOnly() throws Exception {
		Path root = Path.of(javacard.framework.JCSystem.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI());
		List<Path> classes;
		try (Stream<Path> walk = Files.walk(root)) {
			classes = walk.filter(f -> f.toString().endsWith(".class"))
					.filter(f -> !root.relativize(f).startsWith("chip")).sorted().collect(Collectors.toList());
		}
		CRC32 crc = new CRC32();
		for (Path f : classes) {
			crc.update(Files.readAllBytes(f));
		}
		String checksum = String.format("%04X", crc.getValue() & 0xFFFF);

		assertEquals(checksum, Card.send(CHECKSUM));
		assertNotEquals(checksum, Card.send("A020000B08" + "3030303030303031"));
		ok("00FD000000");
		ok("00AA000000");
		assertNotEquals(checksum, Card.send(CHECKSUM));
		assertEquals("6D00", Card.send("00FD000000"));
	}
}
