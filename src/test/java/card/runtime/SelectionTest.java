package card.runtime;

import static card.runtime.RuntimeCard.ISD;
import static card.runtime.RuntimeCard.PKG;
import static card.runtime.RuntimeCard.install;
import static card.runtime.RuntimeCard.RT1;
import static card.runtime.RuntimeCard.RT2;
import static card.runtime.RuntimeCard.ok;
import static card.runtime.RuntimeCard.select;
import static card.runtime.RuntimeCard.sw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Rom;

/** J2: SELECT by AID and MANAGE CHANNEL, with the SIM and UICC applets (apps 1, 2) and an MF. */
class SelectionTest {

	private static final String BUSY_MODULE = "F05254000002";
	private static final String BUSY = "F05254010001";

	@BeforeAll
	static void powerUp() {
		Rom.add(PKG, BUSY_MODULE, BusyApplet.class.getName());
		RuntimeCard.powerUpWithMf();
	}

	@Test
	void selectFirstNextPreviousAndTerminate() {
		ok(select("00", "00", PKG));
		assertEquals(RT1, ok("8040000006"));
		ok(select("00", "02", PKG));
		assertEquals(RT2, ok("8040000006"));
		// the next occurrence moves past RT2, the last one
		assertEquals("6A82", Card.send(select("00", "02", PKG)));
		ok(select("00", "03", PKG));
		assertEquals(RT1, ok("8040000006"));
		// the previous occurrence of the first one wraps to the last one
		ok(select("00", "03", PKG));
		assertEquals(RT2, ok("8040000006"));
		ok(select("00", "03", PKG));
		// terminate: only the current application, which gives the channel back to the UICC applet
		assertEquals("6A82", Card.send(select("00", "40", RT2)));
		ok(select("00", "40", RT1));
		assertNotEquals("9000", sw(Card.send("8040000006")));
	}

	@Test
	void manageChannelOpensAndClosesChannelsOneToThree() {
		assertEquals("01", ok("0070000001"));
		assertEquals("02", ok("0070000001"));
		assertEquals("03", ok("0070000001"));
		assertEquals("6A81", Card.send("0070000001"));
		ok(select("02", "00", RT2));
		assertEquals(RT2, ok("8240000006"));

		ok("0070800200");
		assertEquals("6200", Card.send("0070800200"));
		assertEquals("6881", Card.send("8240000006"));
		assertEquals("6881", Card.send(select("02", "00", RT2)));
		assertEquals("6A81", Card.send("0070800000"));
		ok("0070800100");
		ok("0070800300");
	}

	@Test
	void anAppletActiveOnAnotherChannelMustBeMultiSelectable() {
		ok(select(RT1));
		assertEquals("01", ok("0070000001"));
		assertEquals("6985", Card.send(select("01", "00", RT1)));
		ok(select("01", "00", RT2));
		ok("0070800100");
		// the ISD, opened on channel 1 from channel 0, answers there as on channel 0
		ok(select(ISD));
		assertEquals("01", ok("0070000001"));
		assertEquals(ok("80CA006600"), ok("81CA006600"));
		ok("0070800100");
	}

	@Test
	void aChannelWhoseAppletFailsToSelectIsNotReportedOpen() {
		ok(select(ISD));
		ok(install(PKG, BUSY_MODULE, BUSY, "00"));
		assertEquals("01", ok("0070000001"));
		ok(select("01", "00", BUSY));
		// issue 21, find 58: the applet's SystemException closes channel 2 and is answered
		assertEquals("6F00", Card.send("0170000001"));
		assertEquals("6200", Card.send("0070800200"));
		ok("0070800100");
	}
}
