package card.runtime;

import static card.runtime.RuntimeCard.PKG;
import static card.runtime.RuntimeCard.RT1;
import static card.runtime.RuntimeCard.ok;
import static card.runtime.RuntimeCard.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;

/** J1: power-up, the main loop, reset and the contactless start. */
class PowerUpTest {

	@BeforeAll
	static void powerUp() {
		RuntimeCard.powerUp();
	}

	@Test
	void resetKeepsPersistentStateAndClearsRamFields() {
		ok(select(RT1));
		ok("80200000" + "02CAFE");
		// SELECT next occurrence continues the previous SELECT, which a reset forgets (RAM field)
		ok(select("00", "00", PKG));

		Card.reset();

		// the ISD is the default applet again, so the applet's command does not reach the applet
		assertNotEquals(RT1 + "9000", Card.send("8040000006"));
		assertEquals("6A82", Card.send(select("00", "02", PKG)));
		ok(select(RT1));
		assertEquals("CAFE000000000000" + "00", ok("8022000009"));
	}

	@Test
	void contactlessStartSelectsTheDefaultApplet() {
		ok(select(RT1));
		assertEquals("00", ok("8060000001"));

		Card.powerUpContactless();
		// the first command after it is a command, not the ISD's SELECT
		assertEquals("6600", ok("80CA006600"));

		assertNotEquals(RT1 + "9000", Card.send("8040000006"));
		ok(select(RT1));
		assertEquals("81", ok("8060000001"));
	}
}
