package card.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chip.Card;
import chip.Rom;

/**
 * The terminal side of the runtime tests: the card with RuntimeApplet in ROM, and two instances
 * of it installed through the ISD.
 */
final class RuntimeCard {

	static final String ISD = "A000000151000000";
	static final String PKG = "F052540000";
	static final String MODULE = "F05254000001";
	static final String RT1 = "F05254000011";
	static final String RT2 = "F05254000012";

	private RuntimeCard() {
	}

	/** Powers up with the SIM and UICC applets installed (apps 1 and 2) and an MF, then RT1, RT2. */
	static void powerUpWithMf() {
		powerUp(install("F04742580100", "F0474258010001", "F0474258010001", "01"),
				install("F04742580200", "F0474258020001", "F0474258020001", "02"),
				"00E000002A62288202782183023F00A5008A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100");
	}

	/** Powers up, sends the given commands to the ISD, then installs RT1 and RT2. */
	static void powerUp(String... first) {
		Rom.add(PKG, MODULE, RuntimeApplet.class.getName());
		Card.powerUp();
		ok(select(ISD));
		for (String apdu : first) {
			ok(apdu);
		}
		ok(select(ISD));
		ok(install(PKG, MODULE, RT1, "00"));
		ok(install(PKG, MODULE, RT2, "00"));
	}

	static String hex(int n) {
		return String.format("%02X", n);
	}

	static String lv(String hex) {
		return hex(hex.length() / 2) + hex;
	}

	/** SELECT by DF name on the channel of the CLA, with the occurrence in P2. */
	static String select(String cla, String p2, String aid) {
		return cla + "A404" + p2 + lv(aid);
	}

	static String select(String aid) {
		return select("00", "00", aid);
	}

	/** INSTALL [for install and make selectable] of a ROM module, C9 = params. */
	static String install(String pkg, String module, String instance, String params) {
		String d = lv(pkg) + lv(module) + lv(instance) + "0100" + lv("C9" + lv(params)) + "00";
		return "80E60C00" + lv(d);
	}

	/** The status word of a response. */
	static String sw(String response) {
		return response.substring(response.length() - 4);
	}

	/** Sends and checks 9000; returns the data. */
	static String ok(String apdu) {
		String r = Card.send(apdu);
		assertEquals("9000", sw(r), apdu);
		return r.substring(0, r.length() - 4);
	}
}
