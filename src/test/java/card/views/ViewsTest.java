package card.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import card.file.FileCard;
import chip.Card;
import chip.Rom;

/**
 * J32 the file views as an applet sees them: ViewApplet installed as a SIM toolkit applet
 * (SIMView) and as a UICC toolkit applet (UICC view, USIM ADF view, UICC admin view), both with
 * full access, on the card personalised by the example. SW 64xx/65xx/66xx carry the reason of a
 * SIMViewException / UICCException / AdminException.
 */
class ViewsTest extends FileCard {
	private static final String PKG = "F056494557";
	private static final String SIMV = PKG + "01";
	private static final String UICCV = PKG + "02";

	private static String lv(String hex) {
		return String.format("%02X", hex.length() / 2) + hex;
	}

	private static String install(String instance, String params) {
		return "80E60C00" + lv(lv(PKG) + lv(PKG + "00") + lv(instance) + "0100" + lv(params) + "00");
	}

	@BeforeAll
	static void card() {
		Rom.add(PKG, PKG + "00", ViewApplet.class.getName());
		personalise(false);
		ok("00A4040008A000000151000000");
		// EF: C8/C7 memory, CA SIM toolkit parameters (access domain 00: full access, no menu)
		ok(install(SIMV, "C90101" + "EF" + lv("C8020000C7020000CA" + lv("0100" + "01001000" + "000000"))));
		// EA: 80 toolkit parameters, 81 access to the UICC file system and to the USIM ADF, 82
		// administrative access to the UICC file system, all with access domain 00
		ok(install(UICCV, "C90102" + "EA" + lv("80" + lv("0100100000000000")
				+ "81" + lv("00010000" + lv(USIM) + "010000") + "82" + lv("00010000"))));
		ok("00AA000000");
	}

	/** After a reset, the SIMView applet selected. */
	private static void sim() {
		Card.reset();
		ok(apdu("00A40400", SIMV));
	}

	/** After a reset, the UICC applet selected, its UICC and admin views on the MF. */
	private static void uicc() {
		Card.reset();
		ok(apdu("00A40400", UICCV));
		ok("80A4010002 3F00");
		ok("80A4030002 3F00");
	}

	@Test
	void simViewSelectsReadsAndUpdates() {
		sim();
		// the GSM response of EF_IMSI (15 bytes of the 22 asked): size 9, FID 6F07, EF
		assertEquals("000000096F0704001AFFAA01020000", ok("80A4001604 7F20 6F07"));
		ok("80D0000002 0811");
		assertEquals("082980103254769811", ok("80B0000901 00"));
		ok("80D0000002 0810");
		// EF_ADN: UPDATE RECORD 1, READ RECORD, SEEK from the beginning (found, not found)
		ok("80A4000006 3F00 7F10 6F3A");
		ok("80DE000007 010400 4A6F686E");
		assertEquals("4A6F686E", ok("80B2000403 010400"));
		assertEquals("01", ok("80A2000005 00 4A6F686E"));
		sw("640B", "80A2000005 00 4A6F6800");
		// INCREASE of EF_ACM gives the new value of its newest record
		ok("80A4000004 7F20 6F39");
		assertEquals("000011", ok("8030000003 000001"));
	}

	@Test
	void simViewRefusals() {
		sim();
		sw("6404", "80A4000004 7F20 6F99");
		// EF 0001 has no 2G part
		sw("6404", "80A4000002 0001");
		sw("6401", "80B0000901 00");
		ok("80A4000002 6F39");
		sw("6402", "80B0000101 00");
		ok("80A4000002 6F07");
		sw("6407", "80B0000201 08");
		// INVALIDATE: reading is refused, and so is a second INVALIDATE, until REHABILITATE
		ok("8004000000");
		sw("6406", "80B0000101 00");
		sw("6406", "8004000000");
		ok("8044000000");
		assertEquals("08", ok("80B0000101 00"));
	}

	@Test
	void fileViewSelectsReadsUpdatesAndSearches() {
		uicc();
		// the FCP of EF 2F03, whole, then cut to the TLVs that fit in 10 bytes
		assertEquals("62138202012183022F038A01058C02010080020003", ok("80A4014002 2F03"));
		assertEquals("62138202012183022F03", ok("80A4010A02 2F03"));
		assertEquals("7FF000", ok("80B0010301 00"));
		// EF_DIR by its SFI 1E
		ok("80A4010001 1E");
		assertEquals("610E4F0C" + USIM, ok("80B2011003 010400"));
		// SEARCH RECORD forward from record 1 and backward from record 10
		ok("80A4010004 7F10 6F3A");
		ok("80DE010007 020400 5061756C");
		ok("80DE010007 040400 5061756C");
		assertEquals("0204", ok("80A2010806 04 01 5061756C"));
		assertEquals("0402", ok("80A2010806 05 0A 5061756C"));
		// the USIM ADF view: EF_IMSI, and 7FFF is the ADF
		ok("80A4020002 6F07");
		ok("80D0020002 0811");
		assertEquals("082980103254769811", ok("80B0020901 00"));
		ok("80D0020002 0810");
		assertTrue(ok("80A4024002 7FFF").contains(tlv("84", USIM)));
	}

	@Test
	void fileViewRefusals() {
		uicc();
		sw("6504", "80A4010002 6F99");
		sw("6504", "80A4010002 7FFF");
		sw("6504", "80A4020002 3F00");
		sw("6501", "80B0010101 00");
		ok("80A4010002 2F03");
		sw("6507", "80B0010401 00");
		// 2F03 may only be read
		sw("6503", "8004010000");
		ok("80A4010004 7F10 6F3A");
		sw("6502", "80B0010101 00");
		// the key file 0006 of the ADF is never readable
		ok("80A4020002 0006");
		sw("6503", "80B0020101 00");
	}

	@Test
	void adminFileViewCreatesResizesAndDeletes() {
		uicc();
		ok(apdu("80E00300", "82020121 83026F99 8A0105 8C03030000 80020004"));
		// the new EF is the current EF
		ok("80D0030005 00 01020304");
		assertEquals("01020304", ok("80B0030401 00"));
		ok(apdu("80D40300", "83026F99 80020008"));
		assertEquals("01020304FFFFFFFF", ok("80B0030801 00"));
		ok("80E4030002 6F99");
		sw("6504", "80A4030002 6F99");
	}

	@Test
	void recordPointerBeyond127() {
		uicc();
		// a linear fixed EF of 130 one-byte records; previous from no record gives 130, then 129
		ok(apdu("80E00300", "820402210001 83026F97 8A0105 8C03030000 80020082"));
		ok("80DE030004 000300 82");
		ok("80DE030004 000300 81");
		assertEquals("81", ok("80B2030103 000400"));
		assertEquals("82", ok("80B2030103 000200"));
		ok("80E4030002 6F97");
	}

	@Test
	void adminFileViewRefusals() {
		uicc();
		sw("6602", apdu("80E00300", "82020121 83022F03 8A0105 8C03030000 80020004"));
		sw("6601", apdu("80E00300", "83026F98 8A0105 8C03030000 80020004"));
		sw("6603", apdu("80E00300", "82027821 83027FF2 84" + lv(USIM) + "8A0105 8C03030000 8102FFFF C606900100830101"));
		sw("6504", "80E4030002 6F98");
		// an EF in its creation state (8A 01) cannot be deactivated
		ok(apdu("80E00300", "82020121 83026F98 8A0101 8C03030000 80020004"));
		sw("6506", "8004030000");
	}
}
