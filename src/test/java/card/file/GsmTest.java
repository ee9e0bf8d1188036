package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The GSM context (CLA A0, GSM 11.11): J7 SELECT, STATUS and GET RESPONSE with the GSM
 * response, J9 records and SEEK, J10 INCREASE, J11 INVALIDATE / REHABILITATE and SLEEP.
 */
class GsmTest extends FileCard {

	@BeforeAll
	static void card() {
		personalise(true);
	}

	@BeforeEach
	void chv1() {
		gsm();
		ok("A020000108" + PIN1);
	}

	@Test
	void selectStatusAndGetResponseGiveTheGsmResponse() {
		// DF: file size FFFF, FID, type 02 (DF), ..., 0 child DFs and 3 EFs of DF GSM
		String df = ok("A0A40000027F20");
		assertEquals("0000FFFF7F2002", df.substring(0, 14));
		assertEquals("0003", df.substring(28, 32));
		// GET RESPONSE of a part: the rest announced with 9Fxx; a P3 past the rest answers 67xx
		assertEquals("9F17", raw("A0A40000027F20"));
		assertEquals(df.substring(0, 30) + "9F08", raw("A0C000000F"));
		assertEquals("6708", raw("A0C0000020"));
		// EF: size 0009, FID, type 04, access 1A FF AA (read CHV1, update ADM), status 01
		assertEquals("000000096F0704001AFFAA01020000", ok("A0A40000026F07"));
		assertEquals(df, ok("A0F2000017"));
		// GET RESPONSE with nothing waiting answers the MF
		assertEquals("0000FFFF3F0001", ok("A0C0000017").substring(0, 14));
		sw("9404", "A0A40000026F99");
	}

	@Test
	void recordsAndSeek() {
		ok("A0A40000027F10");
		ok("A0A40000026F3A");
		String rec = "414243" + "FF".repeat(25);
		ok("A0DC03041C" + rec);
		assertEquals(rec, ok("A0B203041C"));
		// SEEK type 2 answers the record found; type 1 only moves to it
		assertEquals("03", ok("A0A2001003 414243"));
		ok("A0A2000003 414243");
		sw("9404", "A0A2001003 414244");
		// out of range, and a length that is not the record length
		sw("9402", "A0B20B041C");
		sw("6700", "A0B203041B");
	}

	@Test
	void increaseOnTheCyclicFile() {
		ok("A0A40000026F39");
		int before = Integer.parseInt(ok("A0B2010403"), 16);
		String sum = String.format("%06X", before + 1);
		assertEquals(sum + "000001", ok("A032000003 000001"));
		sw("9850", "A032000003 FFFFFF");
	}

	@Test
	void invalidateAndRehabilitateNeedTheirAccessConditions() {
		ok("A0A40000026F07");
		sw("9804", "A004000000");
		ok("A020000A08" + ADM);
		ok("A004000000");
		sw("9810", "A0B0000009");
		sw("9810", "A004000000");
		ok("A044000000");
		assertEquals("082980103254769810", ok("A0B0000009"));
		ok("A0FA000000");
	}
}
