package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.ok;
import static card.gp.Gp.sw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Rom;

/** J28: GET DATA and STORE DATA of the ISD. J35: the global PIN through GPSystem's CVM. */
class DataAndPinTest {

	static final String PIN_APPLET = "F0000001E00001";

	@BeforeAll
	static void card() {
		Rom.add("F0000001E000", PIN_APPLET, "card.gp.PinApplet");
		Card.powerUp();
		ok("00A4040008" + Gp.ISD);
		// privileges 02: the applet may update the global PIN
		ok(apdu("80E60C00", Gp.lv("F0000001E000") + Gp.lv(PIN_APPLET) + Gp.lv(PIN_APPLET) + "0102" + Gp.lv("C900") + "00"));
	}

	@Test
	void getDataAnswersTheDataStoreAndTheKeyInformation() {
		assertEquals("420411223344", ok("80CA004200"));
		assertEquals("4502303A", ok("80CA004500"));
		assertEquals("00CF0A00000000000000000000", ok("80CA00CF00"));
		// the initial secure channel key set: version FF, keys 01-03, DES, 16 bytes
		assertEquals("E012C00401FF8010C00402FF8010C00403FF8010", ok("80CA00E000"));
		assertEquals("6A88", sw("80CA9F7F00"));
	}

	@Test
	void storeDataKeepsWhatGetDataReads() {
		String recognition = "660C730A06082A864886FC6B0401";
		// recognition data longer than 127 bytes is refused, and the next store still fits
		assertEquals("6A80", sw(apdu("80E28000", "668180" + "00".repeat(128))));
		ok(apdu("80E28000", recognition));
		assertEquals(recognition, ok("80CA006600"));
		// a proprietary tag, then the identification number longer than it may be
		ok(apdu("80E28001", "DF2003010203"));
		assertEquals("DF2003010203", ok("80CADF2000"));
		assertEquals("6A80", sw(apdu("80E28002", "420711223344556677")));
		// a supplementary domain has no room for the recognition data
		ok(Gp.install(ContentTest.SSD_PKG, ContentTest.SSD_MODULE, ContentTest.SSD, "C900"));
		ok("00A4040008" + ContentTest.SSD);
		assertEquals("6A88", sw(apdu("80E28000", "6603010203")));
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void globalPinIsVerifiedThroughTheCvm() {
		ok("00A4040007" + PIN_APPLET);
		assertEquals("0003", ok("8022000002"));
		assertEquals("63C2", sw(apdu("80200000", "3131313131")));
		assertEquals("0002", ok("8022000002"));
		ok(apdu("80200000", "3132333435"));
		assertEquals("0103", ok("8022000002"));
		// a packed-digit update with a bad digit (A) after good ones leaves the PIN as it was
		assertEquals("6A80", sw(apdu("80240200", "67A9")));
		ok(apdu("80200000", "3132333435"));
		ok("00A4040008" + Gp.ISD);
	}
}
