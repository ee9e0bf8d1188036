package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J7 navigation, J8 binary, J9 records and J10 INCREASE in the UICC context (CLA 00/80), with
 * the refusal of out-of-range offsets and records.
 */
class UiccFileTest extends FileCard {
	private static final String ADN = "4A6F686EFFFFFFFFFFFFFFFFFFFF0681214365870900FFFFFFFFFFFF";

	@BeforeAll
	static void card() {
		personalise(true);
	}

	@BeforeEach
	void pin1() {
		usim();
		ok("0020000108" + PIN1);
	}

	@Test
	void selectByFidPathParentAndChildThenStatus() {
		assertTrue(ok("00A40004023F00").contains("83023F00"));
		assertTrue(ok("00A40104027F10").contains("83027F10"));
		assertTrue(ok("00A4030400").contains("83023F00"));
		assertTrue(ok("00A40904047F106F3A").contains("83026F3A"));
		// STATUS gives the FCP of the current DF, or the AID of the current application
		assertTrue(ok("80F2000000").contains("83027F10"));
		assertEquals(tlv("84", USIM), ok("80F2000100"));
		assertTrue(ok("00A40004027FFF").contains(tlv("84", USIM)));
		sw("6A82", "00A40004026F99");
		// the child form selects DFs only
		sw("6A82", "00A4010402 6F56");
	}

	@Test
	void readAndUpdateBinaryByOffsetAndSfi() {
		ok("002000 0A 08" + ADM);
		ok("00D6870102 AABB");
		assertEquals("08AABB103254769810", ok("00B0870009"));
		assertEquals("AABB", ok("00B0000102"));
		ok("00D6000102 2980");
		// past the end of the 9-byte EF_IMSI
		sw("6A86", "00B0000901");
		assertEquals("6C03", raw("00B0000605"));
		sw("6700", "00D6000802 AABB");
	}

	@Test
	void readUpdateAndSearchRecords() {
		ok("00A4080C04 7F106F3A");
		ok(apdu("00DC0204", ADN));
		assertEquals(ADN, ok("00B202041C"));
		// next from no current record is record 1, then 2; previous goes back to 1
		assertEquals("FF", ok("00B200021C").substring(0, 2));
		assertEquals(ADN, ok("00B200021C"));
		assertEquals("FF", ok("00B200031C").substring(0, 2));
		assertEquals("02", ok("00A2010404 4A6F686E"));
		sw("6A83", "00A2010404 4A6F686F");
		// records out of range, and a length that is not the record length
		sw("6A83", "00B20B041C");
		sw("6700", "00B202041B");
		sw("671C", "00DC02041B" + ADN.substring(2));
		// cyclic EF_ACM: an update goes to the previous record, the newest is record 1
		ok("00A4080C04 7F206F39");
		ok("00DC000303 000020");
		assertEquals("000020", ok("00B2010403"));
		assertEquals("000010", ok("00B2020403"));
	}

	@Test
	void increaseAddsToTheNewestRecordOfACyclicFile() {
		ok("00A4080C04 7F206F39");
		int before = Integer.parseInt(ok("00B2010403"), 16);
		String sum = String.format("%06X", before + 5);
		assertEquals(sum + "000005", ok("0032000003 000005"));
		assertEquals(sum, ok("00B2010403"));
		sw("9850", "0032000003 FFFFFF");
	}
}
