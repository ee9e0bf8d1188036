/*
 * Sends RuntimeApplet's commands to the instances RT1 and RT2 that RuntimeCard.powerUp installs,
 * and checks the answers against JCSystem's rules. The card is powered up once for all tests, so
 * each test first selects the applet it talks to.
 */
package card.runtime;

import static card.runtime.RuntimeCard.RT1;
import static card.runtime.RuntimeCard.RT2;
import static card.runtime.RuntimeCard.lv;
import static card.runtime.RuntimeCard.ok;
import static card.runtime.RuntimeCard.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;

/** J35: JCSystem transactions, transient arrays, AIDs and shareable objects, called by an applet. */
class JCSystemTest {

	@BeforeAll
	static void powerUp() {
		RuntimeCard.powerUp();
	}

	@Test
	void abortRollsBackTheAtomicWritesOnly() {
		ok(select(RT1));
		ok("802000AA" + "020102");
		// After the commit both the data and the P2 marker AA are kept; the aborted write of 0304
		// is rolled back, while its marker BB, written with arrayCopyNonAtomic, stays.
		assertEquals("0102000000000000" + "AA", ok("8022000009"));
		ok("802001BB" + "020304");
		assertEquals("0102000000000000" + "BB", ok("8022000009"));
	}

	@Test
	void transientArraysAreClearedOnDeselectAndReset() {
		ok(select(RT1));
		ok("80300500");
		// The trailing 02 is isTransient's answer for the CLEAR_ON_DESELECT array; selecting RT2
		// clears only that array of RT1, and a reset clears both.
		assertEquals("0505" + "0505" + "02", ok("8032000005"));
		ok(select(RT2));
		ok(select(RT1));
		assertEquals("0505" + "0000" + "02", ok("8032000005"));
		Card.reset();
		ok(select(RT1));
		assertEquals("0000" + "0000" + "02", ok("8032000005"));
	}

	@Test
	void aidsAndShareableObjects() {
		ok(select(RT1));
		assertEquals(RT1, ok("8040000006"));
		// Each call raises RT2's own counter by one, and RT1's counter starts at 0001 when RT2
		// asks for it; an AID no applet has gives 6A82.
		assertEquals("0001", ok("80500000" + lv(RT2)));
		assertEquals("0002", ok("80500000" + lv(RT2)));
		assertEquals("6A82", Card.send("80500000" + lv("F05254000013")));
		ok(select(RT2));
		assertEquals("0001", ok("80500000" + lv(RT1)));
	}
}
