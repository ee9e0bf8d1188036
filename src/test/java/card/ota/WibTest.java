package card.ota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * The WIB message path: a TAR listed in DF 2700's EF 6F1A sends the message to the applet of TAR
 * 'WIB', with the security of EF 6F1B and the progress kept in EF 6F7A.
 */
class WibTest {

	static final String WIB_TAR = "5749A1";

	@BeforeAll
	static void card() {
		Rom.add("F0000000BB01", "F0000000BB0101", "card.ota.WibApplet");
		Card.powerUp();
		OtaCard.personalise(
				// DF 2700
				"00E000002862268202782183022700" + "8A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100",
				// EF 6F1A, the WIB application TARs: type 01, TAR, security entry 1
				"00E000001A6218820402210005" + "83026F1A8A01058C0303000080020005" + "8800",
				"00DC010405015749A101",
				// EF 6F1B, the security entries: counter record 1 at 5, two entries at 13: SPI 0000 and
				// SPI 1001 (counter higher, PoR), KIc/KID 0; then KIc and KID set 0 at record 0
				"00E00000186216820201218302" + "6F1B8A01058C030300008002001E" + "8800",
				"00D600001E" + "000000000001000000000000000800000000100100008302000084020000",
				// EF 6FD7 and 6FD0, the KIc and KID: 1 record of 16 bytes
				"00E000001A6218820402210010" + "83026FD78A01058C0303000080020010" + "8800",
				"00E000001A6218820402210010" + "83026FD08A01058C0303000080020010" + "8800",
				// EF 6F7A: type, TAR record, SMS received and total, error, status
				"00E00000186216820201218302" + "6F7A8A01058C0303000080020006" + "8800",
				"00D6000006000000000000",
				// EF 6F06, the counters: 1 record of 5 bytes
				"00E000001A6218820402210005" + "83026F068A01058C0303000080020005" + "8800",
				"00DC0104050000000000");
		OtaCard.ok(OtaCard.SELECT_ISD);
		OtaCard.ok(OtaCard.install("F0000000BB01", "F0000000BB0101", "F0000000BB0101", "C900" + "EA0D" + OtaCard.toolkit("574942")));
		Card.reset();
	}

	@Test
	void wibMessageReachesTheWibApplet() {
		byte[] packet = Ota.packet(0x00, 0x00, 0x00, 0x00, WIB_TAR, 0, Hex.decode("0102030405"));
		assertEquals("9000", OtaCard.send(Ota.envelope(Ota.deliver(Ota.single(packet)))).sw);
		assertEquals(2, WibApplet.event);
		String tpdu = Hex.encode(WibApplet.tpdu, 0, WibApplet.tpduLength);
		assertEquals(Hex.encode(Ota.single(packet)), tpdu.substring(tpdu.length() - 2 * (packet.length + 3)));
		// 6F7A: type 03 (normal), TAR record 1, SMS 1 of 1, no error, status 00
		OtaCard.ok("00A4000C023F00");
		OtaCard.ok("00A4000C022700");
		OtaCard.ok("00A4000C026F7A");
		OtaCard.Rsp r = OtaCard.send("00B0000006");
		assertEquals("030101010000", r.data);

		// SPI 1001: the counter 0 is not higher than the stored one; one PoR, status 02, answers
		packet = Ota.packet(0x10, 0x01, 0x00, 0x00, WIB_TAR, 0, Hex.decode("0102030405"));
		r = OtaCard.send(Ota.envelope(Ota.deliver(Ota.single(packet))));
		assertTrue(r.firstSw.startsWith("62"), r.firstSw);
		assertEquals(2, Ota.por(r.bytes(), 0x01).status);
	}

	@Test
	void newWibMessageOrRefreshDropsAPendingWibBatchStoredAfterAShortOne() {
		byte[] normal = Ota.packet(0x00, 0x00, 0x00, 0x00, "574942", 0, Hex.decode("0102030405"));
		byte[] wib = Ota.packet(0x00, 0x00, 0x00, 0x00, WIB_TAR, 0, Hex.decode("0102030405"));
		// part 1 of 2 of reference 21 (TAR 'WIB', not a WIB TAR) takes blocks 0 to 3, part 1 of 2
		// of the WIB message 22 blocks 4 to 7
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.cat(Hex.decode("0700032102017000"), Arrays.copyOf(normal, 20)))));
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.cat(Hex.decode("0700032202017000"), Arrays.copyOf(wib, 20)))));
		// a new WIB message drops the pending WIB message 22, so its part 2 completes nothing
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.single(wib))));
		WibApplet.event = 0;
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.cat(Hex.decode("050003220202"), Arrays.copyOfRange(wib, 20, wib.length)))));
		assertEquals(0, WibApplet.event);

		// part 1 of 2 of the WIB message 23 takes blocks 8 to 11; a REFRESH that the applet sends
		// on an unformatted cell broadcast page drops it too
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.cat(Hex.decode("0700032302017000"), Arrays.copyOf(wib, 20)))));
		assertEquals("9000", OtaCard.send("801000000400000020").sw);
		byte[] d2 = Ota.tlv(0xD2, Ota.cat(Hex.decode("82028381"), Ota.tlv(0x8C, Ota.cat(Hex.decode("00131000F611"), new byte[82]))));
		WibApplet.refresh = true;
		assertEquals("910B", Card.send("80C20000" + String.format("%02X", d2.length) + Hex.encode(d2)));
		WibApplet.refresh = false;
		assertEquals("D0098103010100820281829000", Card.send("801200000B"));
		assertEquals("9000", Card.send("801400000C810301010082028281830100"));
		WibApplet.event = 0;
		OtaCard.ok(Ota.envelope(Ota.deliver(Ota.cat(Hex.decode("050003230202"), Arrays.copyOfRange(wib, 20, wib.length)))));
		assertEquals(0, WibApplet.event);
	}
}
