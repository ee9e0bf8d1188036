package card.ota;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chip.Card;
import chip.Hex;

/**
 * The terminal side of the OTA tests: powers the card up, personalises it and installs the OTA
 * applets through the ISD, as a personalisation script would.
 */
final class OtaCard {

	static final String RFM_TAR = "B00010";
	static final String RAM_TAR = "000000";
	static final String SELECT_ISD = "00A4040008A000000151000000";

	private OtaCard() {
	}

	/** Data, SW and the first SW of a command; data announced with 61/62/9F/9E is fetched. */
	static final class Rsp {
		String data;
		String sw;
		String firstSw;

		byte[] bytes() {
			return Hex.decode(data);
		}
	}

	static Rsp send(String apdu) {
		byte[] c = Hex.decode(apdu);
		byte[] r = Card.transmit(c);
		Rsp rsp = new Rsp();
		rsp.firstSw = Hex.encode(r, r.length - 2, 2);
		int sw1 = r[r.length - 2] & 0xFF;
		if (r.length == 2 && (sw1 == 0x61 || sw1 == 0x62 || sw1 == 0x9F || sw1 == 0x9E)) {
			r = Card.transmit(new byte[] { (byte) (c[0] == (byte) 0xA0 ? 0xA0 : 0x00), (byte) 0xC0, 0, 0, r[r.length - 1] });
		}
		rsp.data = Hex.encode(r, 0, r.length - 2);
		rsp.sw = Hex.encode(r, r.length - 2, 2);
		return rsp;
	}

	static void ok(String apdu) {
		assertEquals("9000", send(apdu).sw, apdu);
	}

	/**
	 * The start of examples/personalise.apdu (the SIM and UICC applets, the MF and its PINs), then
	 * under the MF a shareable transparent EF 2F10 of 8 bytes and EF_SMS 6F3C (2 records of 176
	 * bytes), both read and updated always, the files given, the run phase and a reset.
	 */
	static void personalise(String... files) {
		String[] perso = {
				SELECT_ISD,
				"80E60C001E06F0474258010007F047425801000107F0474258010001010003C9010100",
				"80E60C001E06F0474258020007F047425802000107F0474258020001010003C9010200",
				"00E000002A62288202782183023F00A5008A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100",
				"00020000020806",
				"000202000F3A01000101013331323334FFFFFFFF",
				"00020400052A01000101",
				"000202000F3B0100000201AA3132333435363738",
				"00020400052B01000002",
				"00E000001662148202412183022F108A01058C0303000080020008",
				"00E000001862168204022100B083026F3C8A01058C0303000080020160" };
		for (String apdu : perso) {
			ok(apdu);
		}
		for (String apdu : files) {
			ok(apdu);
		}
		ok("00AA000000");
		Card.reset();
	}

	/** PUT KEY of OTA key set 1 into the ISD: KIc, KID and DEK, DES keys of 16 bytes, with their KCVs. */
	static void putOtaKeys() {
		ok(SELECT_ISD);
		StringBuilder d = new StringBuilder("01");
		for (byte[] k : new byte[][] { Ota.KIC, Ota.KID, Ota.DEK }) {
			d.append("8010").append(Hex.encode(k)).append("03").append(Hex.encode(Ota.kcv(k)));
		}
		ok("80D80081" + String.format("%02X", d.length() / 2) + d);
	}

	/** INSTALL [for install and make selectable] of a ROM module through the ISD. */
	static String install(String pkg, String module, String instance, String params) {
		String d = lv(pkg) + lv(module) + lv(instance) + "0100" + lv(params) + "00";
		return "80E60C00" + String.format("%02X", d.length() / 2) + d;
	}

	/**
	 * The UICC toolkit parameters (EA/80): priority 01, no timers, no menu entry, no channel, no
	 * minimum security level, the TAR and no service.
	 */
	static String toolkit(String tar) {
		return "800B0100000000" + "00" + "03" + tar + "00";
	}

	/** RFM on the UICC file system (C9: type 02) with full access to it (EA/81). */
	static void installRfm() {
		ok(SELECT_ISD);
		ok(install("F04742580400", "F0474258040001", "F0474258040001",
				"C9020002" + "EA13" + toolkit(RFM_TAR) + "8104" + "00010000"));
	}

	/** RAM, answering the ISD's commands. */
	static void installRam() {
		ok(SELECT_ISD);
		ok(install("F04742580500", "F0474258050001", "F0474258050001", "C900" + "EA0D" + toolkit(RAM_TAR)));
	}

	static String lv(String hex) {
		return String.format("%02X", hex.length() / 2) + hex;
	}
}
