package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J4 CREATE FILE, J6 administration (both before the run phase), J5 CREATE PIN and the phase
 * switch, then TERMINATE CARD USAGE in the run phase.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest extends FileCard {
	/** Every administration needs ADM (key reference 0A). */
	private static final String SA_ADM = tlv("AB", "80017F A406830 10A 950108");
	private static final String LCSI = tlv("8A", "05");

	@BeforeAll
	static void card() {
		personalise(false);
	}

	@Test
	@Order(1)
	void createFileBuildsEveryKindOfFile() {
		// the personalisation created them (each CREATE FILE answered 9000): their FCPs
		assertTrue(ok("00A40004023F00").contains("82027821" + "83023F00"));
		assertTrue(ok("00A40804047F206F07").contains("82020121" + "83026F07"));
		assertTrue(ok("00A40804047F106F3A").contains("82050221001C0A"));
		assertTrue(ok("00A40804047F206F39").contains("82050621000305"));
		assertTrue(ok(apdu("00A40404", USIM)).contains(tlv("84", USIM)));
		// a mapped file (C2: the ADF 7FF0, then its EF_IMSI) shares the body of its target
		ok("00A4000C023F00");
		String mapped = tlv("62", tlv("82", "0121") + tlv("83", "2F07") + LCSI + tlv("8C", "030000")
				+ tlv("80", "0009") + tlv("C2", "7FF06F07"));
		ok(apdu("00E00000", mapped));
		ok("00D6000001 09");
		ok(apdu("00A4040C", USIM));
		assertEquals("092980103254769810", ok("00B0870009"));
		// a DF whose FCP is longer than 127 bytes: created, and its FCP length coded 81 xx
		ok("00A4000C023F00");
		ok(apdu("00E00000", tlv("62", tlv("82", "7821") + tlv("83", "7F31") + tlv("A5", tlv("83", "11".repeat(100)))
				+ LCSI + SA_ADM + tlv("81", "FFFF") + tlv("C6", "900100830101"))));
		assertTrue(ok("00A40004027F31").startsWith("628188"));
		// the same FID again, and an FCP without its life cycle status
		ok("00A4000C023F00");
		sw("6A89", apdu("00E00000", mapped));
		sw("6A80", apdu("00E00000", tlv("62", tlv("82", "0121") + tlv("83", "2F08") + tlv("8C", "030000")
				+ tlv("80", "0009"))));
	}

	@Test
	@Order(2)
	void administrationResizesActivatesTerminatesAndDeletes() {
		ok("00A4000C023F00");
		ok(apdu("00E00000", tlv("62", tlv("82", "0121") + tlv("83", "2F05") + LCSI + SA_ADM + tlv("80", "0004"))));
		ok(apdu("00D40000", tlv("62", tlv("83", "2F05") + tlv("80", "0008"))));
		assertEquals("FFFFFFFFFFFFFFFF", ok("00B0000008"));
		// sizes of 0x8000 or more are refused, on resize as on create, and the file keeps its size
		sw("6A84", apdu("00D40000", tlv("62", tlv("83", "2F05") + tlv("80", "FFFF"))));
		sw("6A84", apdu("00E00000", tlv("62", tlv("82", "0121") + tlv("83", "2F06") + LCSI + SA_ADM + tlv("80", "8000"))));
		assertEquals("FFFFFFFFFFFFFFFF", ok("00B0000008"));
		ok("00040000022F05");
		assertTrue(ok("00A40004022F05").contains("8A0104"));
		ok("00440000022F05");
		assertTrue(ok("00A40004022F05").contains("8A0105"));
		ok("00E8000000");
		assertTrue(ok("00A40004022F05").contains("8A010C"));
		ok("00E40000022F05");
		sw("6A82", "00A4000C022F05");
		// TERMINATE DF acts on the current DF
		ok(apdu("00E00000", tlv("62", tlv("82", "7821") + tlv("83", "7F30") + LCSI + SA_ADM + tlv("81", "FFFF")
				+ tlv("C6", "900100830101"))));
		ok("00E6000000");
		assertTrue(ok("00A40004027F30").contains("8A010C"));
	}

	@Test
	@Order(3)
	void createPinAndPhaseSwitch() {
		ok("00A4000C023F00");
		sw("6A86", "00020500 00");
		sw("6700", "00020000 03 080600");
		// AA P1 01 gives the basic channel back to the UICC application (no ADF)
		ok(apdu("00A4040C", USIM));
		assertEquals(tlv("84", USIM), ok("80F2000100"));
		ok("00AA010000");
		sw("6A86", "80F2000100");
		ok("00AA000000");
		// the run phase: no more PINs, no 2G (C1) files, no second switch
		sw("6985", "00020000 02 0806");
		sw("6A80", apdu("00E00000", tlv("62", tlv("82", "0121") + tlv("83", "2F09") + LCSI + tlv("8C", "030000")
				+ tlv("80", "0002") + tlv("C1", "0100000000"))));
		sw("6A81", "00AA000000");
		// the PINs apply
		usim();
		sw("6982", "00B0870009");
		ok("0020000108" + PIN1);
		ok("00B0870009");
	}

	@Test
	@Order(4)
	void terminateCardUsageNeedsAdmThenLeavesOnlyStatus() {
		usim();
		sw("6982", "00FE000000");
		ok("002000 0A 08" + ADM);
		ok("00FE000000");
		sw("6D00", "00A4000C023F00");
		assertTrue(ok("80F2000000").startsWith("62"));
	}
}
