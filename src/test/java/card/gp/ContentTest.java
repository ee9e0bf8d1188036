package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.install;
import static card.gp.Gp.lv;
import static card.gp.Gp.ok;
import static card.gp.Gp.sw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * J25 and J27: INSTALL of the ROM applets and of a supplementary security domain, with C9, EF
 * and EA parameters; GET STATUS, SET STATUS and DELETE; PUT KEY of OTA keys into the
 * supplementary domain (J29).
 */
class ContentTest {

	static final String SSD_PKG = "A0000001515350";
	static final String SSD_MODULE = "A000000151535041";
	static final String SSD = "A000000151534401";
	static final String KEY = "404142434445464748494A4B4C4D4E4F";

	@BeforeAll
	static void card() {
		// twelve more ROM load files, with 16-byte AIDs, for the next occurrences of GET STATUS
		for (int i = 0; i < 12; i++) {
			String pkg = String.format("F00000011122334455667788990000%02X", i);
			Rom.add(pkg, pkg.substring(0, 30) + "FF", "card.gp.PinApplet");
		}
		Card.powerUp();
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void romAppletsAndASecurityDomainInstallWithTheirParameters() {
		// SIM with memory quotas (EF: C8 non-volatile, C7 volatile); RFM and RAM with their UICC
		// toolkit parameters (EA/80) and RFM's access to the file system (EA/81); an SSD whose
		// C9 asks for SCP80
		String toolkitRfm = "800B0100000000" + "00" + "03B00010" + "00";
		String toolkitRam = "800B0100000000" + "00" + "03000000" + "00";
		String[][] apps = {
				{ "F04742580100", "F0474258010001", "F0474258010001", "C90101EF08C8020400C7020100" },
				{ "F04742580200", "F0474258020001", "F0474258020001", "C90102" },
				{ "F04742580300", "F0474258030001", "A0000000871002FF49FF0589", "C90103" },
				{ "F04742580400", "F0474258040001", "F0474258040001", "C9020002EA13" + toolkitRfm + "810400010000" },
				{ "F04742580500", "F0474258050001", "F0474258050001", "C900EA0D" + toolkitRam },
				{ SSD_PKG, SSD_MODULE, SSD, "C90481028000" } };
		for (String[] a : apps) {
			assertEquals("00", ok(install(a[0], a[1], a[2], a[3])));
		}
		for (String[] a : apps) {
			assertEquals(lv(a[2]) + "0700", ok(Gp.getStatus("40", a[2])));
		}
		ok("00A4040008" + SSD);
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void installChecksItsData() {
		// no C9
		assertEquals("6A80", sw(install(SSD_PKG, SSD_MODULE, "A000000151534402", "")));
		// the module is not in that load file
		assertEquals("6A88", sw(install("F04742580100", SSD_MODULE, "A000000151534402", "C900")));
		// [for install] only, then [for make selectable]
		String aid = "A000000151534403";
		ok(apdu("80E60400", lv(SSD_PKG) + lv(SSD_MODULE) + lv(aid) + "0100" + lv("C900") + "00"));
		assertEquals(lv(aid) + "0300", ok(Gp.getStatus("40", aid)));
		assertEquals("6A82", sw("00A4040008" + aid));
		ok(apdu("80E60800", "0000" + lv(aid) + "0100" + "0000"));
		ok("00A4040008" + aid);
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void setStatusLocksAndUnlocksAnApplication() {
		String aid = "A000000151534404";
		ok(install(SSD_PKG, SSD_MODULE, aid, "C900"));
		ok(apdu("80F04080", aid));
		assertEquals(lv(aid) + "8700", ok(Gp.getStatus("40", aid)));
		assertEquals("6A82", sw("00A4040008" + aid));
		ok(apdu("80F04000", aid));
		ok(apdu("80F0400F", aid));
		assertEquals(lv(aid) + "0F00", ok(Gp.getStatus("40", aid)));
		assertEquals("6A86", sw(apdu("80F04003", aid)));
		ok("00A4040008" + aid);
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void cardLifeCycleOnlyGoesForward() {
		// the run phase (AA), which needs the MF
		ok("00E000002A62288202782183023F00A5008A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100");
		ok("00AA000000");
		ok("00A4040008" + Gp.ISD);
		assertEquals("08" + Gp.ISD + "019E", ok(Gp.getStatus("80", "")));
		ok("80F0800700");
		ok("80F0800F00");
		assertEquals("6A86", sw("80F0800700"));
		assertEquals("08" + Gp.ISD + "0F9E", ok(Gp.getStatus("80", "")));
	}

	@Test
	void deleteRemovesApplicationsButNotTheIsdOrRomLoadFiles() {
		String aid = "A000000151534405";
		ok(install(SSD_PKG, SSD_MODULE, aid, "C900"));
		assertEquals("00", ok(apdu("80E40000", "4F" + lv(aid))));
		assertEquals("6A88", sw(Gp.getStatus("40", aid)));
		assertEquals("6A82", sw("00A4040008" + aid));
		assertEquals("6A80", sw(apdu("80E40000", "4F" + lv(Gp.ISD))));
		assertEquals("6985", sw(apdu("80E40000", "4F" + lv("F04742580100"))));
		assertEquals("6A88", sw(apdu("80E40000", "4F" + lv("F0474258FFFF"))));
	}

	@Test
	void getStatusGoesOnWithTheNextOccurrence() {
		String first = Gp.send(Gp.getStatus("10", "F000000111"));
		assertTrue(first.endsWith("6310"), first);
		String next = Gp.send("80F21001024F05F000000111");
		assertTrue(next.endsWith("9000"), next);
		String all = first.substring(0, first.length() - 4) + next.substring(0, next.length() - 4);
		for (int i = 0; i < 12; i++) {
			String pkg = String.format("F00000011122334455667788990000%02X", i);
			assertTrue(all.contains("10" + pkg + "01000110" + pkg.substring(0, 30) + "FF"), pkg);
		}
		assertEquals(12 * 37 * 2, all.length());
	}

	@Test
	void putKeyGivesTheSecurityDomainItsOtaKeys() {
		String aid = "A000000151534406";
		ok(install(SSD_PKG, SSD_MODULE, aid, "C90481028000"));
		ok("00A4040008" + aid);
		byte[] key = Hex.decode(KEY);
		String kcv = Hex.encode(Scp02.kcv(key));
		String k = "8010" + KEY + "03" + kcv;
		assertEquals("01" + kcv + kcv + kcv, ok(apdu("80D80081", "01" + k + k + k)));
		assertEquals("E012C00401018010C00402018010C00403018010", ok("80CA00E000"));
		// a wrong check value
		assertEquals("9485", sw(apdu("80D80081", "02" + k + k + "8010" + KEY + "03000000")));
		// a secure channel key set of its own opens the domain's session
		ok(apdu("80D80081", "20" + k + k + k));
		// a fourth key is added to the set alone, then replaced alone
		assertEquals("20" + kcv, ok(apdu("80D80004", "20" + k)));
		assertEquals("20" + kcv, ok(apdu("80D82004", "20" + k)));
		new Scp02(KEY, KEY, KEY).open(0x20, 1);
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void aSecurityDomainReadsEachSystemParameterAndOpensAnScp01Session() {
		// C9: SCP80 support (81 02 8000), then SCP01 (81 02 0105)
		String aid = "A000000151534407";
		ok(install(SSD_PKG, SSD_MODULE, aid, "C908" + "81028000" + "81020105"));
		ok("00A4040008" + aid);
		String[] keys = { KEY, "505152535455565758595A5B5C5D5E5F", "606162636465666768696A6B6C6D6E6F" };
		StringBuilder set = new StringBuilder("20");
		for (String key : keys) {
			set.append("8010").append(key).append("03").append(Hex.encode(Scp02.kcv(Hex.decode(key))));
		}
		ok(apdu("80D80081", set.toString()));
		assertEquals("9000", new Scp02(keys[0], keys[1], keys[2]).openScp01(0x20));
		ok("00A4040008" + Gp.ISD);
	}
}
