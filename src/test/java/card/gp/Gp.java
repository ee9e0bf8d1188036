package card.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chip.Card;

/** The terminal side of the card manager tests: APDUs to the ISD as hex text. */
final class Gp {

	static final String ISD = "A000000151000000";

	private Gp() {
	}

	/** Sends a command (61xx answered with GET RESPONSE) and returns data and SW as hex. */
	static String send(String apdu) {
		return Card.send(apdu.replace(" ", ""));
	}

	static String sw(String apdu) {
		String r = send(apdu);
		return r.substring(r.length() - 4);
	}

	/** Sends a command that must answer 9000 and returns its data. */
	static String ok(String apdu) {
		String r = send(apdu);
		assertEquals("9000", r.substring(r.length() - 4), apdu);
		return r.substring(0, r.length() - 4);
	}

	static String lv(String hex) {
		hex = hex.replace(" ", "");
		return String.format("%02X", hex.length() / 2) + hex;
	}

	static String apdu(String header, String data) {
		return header + lv(data);
	}

	/** INSTALL [for install and make selectable] of a module, privileges 00. */
	static String install(String pkg, String module, String instance, String params) {
		return apdu("80E60C00", lv(pkg) + lv(module) + lv(instance) + "0100" + lv(params) + "00");
	}

	/** GET STATUS of P1 with the AID prefix as search criteria. */
	static String getStatus(String p1, String aidPrefix) {
		return "80F2" + p1 + "00" + lv("4F" + lv(aidPrefix));
	}
}
