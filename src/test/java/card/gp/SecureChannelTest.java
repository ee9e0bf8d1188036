package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.ok;
import static card.gp.Gp.sw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * J24 and J29: SCP02 sessions with the ISD (the card cryptogram checked against the test's own
 * computation, then C-MAC and command encryption on the commands that follow), and PUT KEY of
 * secure channel and OTA key sets under a session.
 */
class SecureChannelTest {

	/** The ISD's initial key set (version FF): three zero keys. */
	static final String ZERO = "00000000000000000000000000000000";

	/** The static keys of the ISD's default key set, changed by PUT KEY. */
	static String[] keys = { ZERO, ZERO, ZERO };

	static final String CHANNEL_APPLET = "F0000001E10001";

	@BeforeAll
	static void card() {
		Rom.add("F0000001E100", CHANNEL_APPLET, "card.gp.ChannelApplet");
		Card.powerUp();
		ok("00A4040008" + Gp.ISD);
		ok(Gp.install("F0000001E100", CHANNEL_APPLET, CHANNEL_APPLET, "C900"));
	}

	static Scp02 session(int securityLevel) {
		return new Scp02(keys[0], keys[1], keys[2]).open(0, securityLevel);
	}

	@Test
	void cmacSessionRunsTheCommandsThatFollow() {
		Scp02 sc = session(1);
		assertEquals("08" + Gp.ISD, ok(sc.wrap(Gp.getStatus("80", ""))).substring(0, 18));
		assertEquals("420411223344", ok(sc.wrap("80CA004200")));
	}

	@Test
	void encryptedCommandDataIsDecrypted() {
		Scp02 sc = session(3);
		ok(sc.wrap(apdu("80E28000", "DF21020A0B")));
		assertEquals("DF21020A0B", ok(sc.wrap("80CADF2100")));
	}

	@Test
	void anApplicationEncryptsDataWithTheSessionDek() {
		ok("00A4040007" + CHANNEL_APPLET);
		Scp02 sc = session(0);
		String data = "00112233445566778899AABBCCDDEEFF";
		assertEquals(Hex.encode(sc.encryptKey(Hex.decode(data))), ok(apdu("80300000", data)));
		ok("00A4040008" + Gp.ISD);
	}

	@Test
	void aWrongHostCryptogramIsRefused() {
		Scp02 sc = new Scp02(keys[0], keys[1], keys[2]);
		byte[] host = sc.initializeUpdate(0);
		host[0] ^= 1;
		assertEquals("6300", sc.externalAuthenticate(host, 1));
	}

	@Test
	void aBadMacEndsTheSession() {
		Scp02 sc = session(1);
		String command = sc.wrap("80CA004200");
		String bad = command.substring(0, command.length() - 2) + (command.endsWith("00") ? "01" : "00");
		assertEquals("6982", sw(bad));
		// the session is over: the next C-MAC is not accepted either
		assertEquals("6985", sw(sc.wrap("80CA004200")));
	}

	@Test
	void aCardResetEndsTheSession() {
		session(1);
		Card.reset();
		assertEquals("420411223344", ok("80CA004200"));
	}

	@Test
	void putKeyReplacesTheSecureChannelKeysAndAddsOtaKeys() {
		Scp02 sc = session(1);
		String[] fresh = { "404142434445464748494A4B4C4D4E4F", "505152535455565758595A5B5C5D5E5F",
				"606162636465666768696A6B6C6D6E6F" };
		StringBuilder data = new StringBuilder("20");
		StringBuilder answer = new StringBuilder("20");
		for (String k : fresh) {
			byte[] key = Hex.decode(k);
			String kcv = Hex.encode(Scp02.kcv(key));
			data.append("8010").append(Hex.encode(sc.encryptKey(key))).append("03").append(kcv);
			answer.append(kcv);
		}
		assertEquals(answer.toString(), ok(sc.wrap(apdu("80D80081", data.toString()))));
		keys = fresh;
		// OTA key set 1 (KIc, KID, DEK)
		String ota = data.toString().replaceFirst("^20", "01");
		assertEquals(answer.toString().replaceFirst("^20", "01"), ok(sc.wrap(apdu("80D80081", ota))));

		// the new key set opens the next session and is listed with the OTA keys
		Scp02 next = new Scp02(keys[0], keys[1], keys[2]).open(0x20, 1);
		assertEquals("20", Hex.encode(next.init, 10, 1));
		assertEquals("E024C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010",
				ok(next.wrap("80CA00E000")));
	}
}
