package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;

/**
 * J14: EF_EST of the USIM follows the state of EF_ADN (FDN, service 3 of EF_SST), and at power-up
 * EF_ADN follows EF_EST; an update of an EF_ADN record is mirrored into the EF_PBC of each EF_PBR record.
 */
class FdnPhonebookTest extends FileCard {
	private static final String ADN = "4A6F686EFFFFFFFFFFFFFFFFFFFF0681214365870900FFFFFFFFFFFF";

	@BeforeAll
	static void card() {
		personalise(false);
		// a second EF_PBR record names a second EF_PBC, 4F0A
		ok("00A4000C024F30");
		ok("00D40000 0A 620883024F3080020020");
		ok("00DC0204 10 A804C5024F0AFFFFFFFFFFFFFFFFFFFF");
		ok("00E00000 18 621682040221000283024F0A8A01058C0303111180020014");
		ok("00AA000000");
		Card.reset();
	}

	@Test
	void deactivatingAdnEnablesFdnInEst() {
		usim();
		ok("0020000108" + PIN1);
		ok("00A4080C04 7F106F3A");
		ok("00040000026F3A");
		ok("00A4000C027FFF");
		assertEquals("01", ok("00B0960001"));
		// selecting the deactivated EF_ADN warns 6283
		sw("6283", "00A4080C04 7F106F3A");
		ok("00440000026F3A");
		ok("00A4000C027FFF");
		assertEquals("00", ok("00B0960001"));
		// GSM: invalidating EF_ADN sets FDN; at the next power-up EF_ADN is deactivated for UICC too
		gsm();
		ok("A020000108" + PIN1);
		ok("A0A40000027F10");
		ok("A0A40000026F3A");
		ok("A004000000");
		usim();
		ok("0020000108" + PIN1);
		assertEquals("01", ok("00B0960001"));
		assertTrue(ok("00A40804047F106F3A").contains("8A0104"));
	}

	@Test
	void anAdnUpdateIsMirroredInPbc() {
		usim();
		ok("0020000108" + PIN1);
		ok("00A4080C067F105F3A4F09");
		assertEquals("FFFF", ok("00B2020402"));
		send("00A4080C04 7F106F3A"); // 9000, or 6283 where another test left EF_ADN deactivated
		ok("00440000026F3A");
		ok(apdu("00DC0204", ADN));
		ok("00A4080C067F105F3A4F09");
		assertEquals("0100", ok("00B2020402"));
		ok("00A4080C067F105F3A4F0A");
		assertEquals("0100", ok("00B2020402"));
	}
}
