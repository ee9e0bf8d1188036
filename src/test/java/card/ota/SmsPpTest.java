/*
 * Drives the card as a terminal would: RFM and a toolkit applet registered to TAR 'WIB' are
 * installed once, then RFM command strings built by rfm are wrapped into SCP80 packets,
 * SMS-DELIVER TPDUs and ENVELOPEs, and the proof of receipt in the response is decoded and
 * checked. The card and EF 2F10 are shared by all tests, and so is counter, which each ciphered
 * test raises before use so the card sees a fresh, higher value. Refusals still return a PoR, but
 * with a first status word 62xx, and the PoR status gives the reason.
 */
package card.ota;

import static card.ota.OtaCard.RFM_TAR;
import static card.ota.OtaCard.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * OTA to RFM: SMS-PP download (ENVELOPE D1) with SCP80 at each security level, a concatenated
 * SMS, cell broadcast (ENVELOPE D2) and an SMS written to EF_SMS; the PoR and its error statuses.
 */
class SmsPpTest {

	/** RFM commands: SELECT EF 2F10 from the MF, UPDATE BINARY of the value, READ BINARY of it. */
	static byte[] rfm(String value) {
		// n is the byte count of the value, so for "A1A2A3" both UPDATE BINARY and READ BINARY use
		// length 03 and the READ returns exactly the bytes written.
		int n = value.length() / 2;
		return Hex.decode("00A4000C022F10" + String.format("00D60000%02X", n) + value + String.format("00B00000%02X", n));
	}

	/**
	 * Pre-incremented by each packet that uses a counter; the replay test depends on sending one
	 * value twice.
	 */
	private static long counter = 0x100;

	@BeforeAll
	static void card() {
		Rom.add("F0000000BB01", "F0000000BB0101", "card.ota.WibApplet");
		Card.powerUp();
		OtaCard.personalise();
		OtaCard.putOtaKeys();
		OtaCard.installRfm();
		OtaCard.ok(OtaCard.install("F0000000BB01", "F0000000BB0101", "F0000000BB0101", "C900" + "EA0D" + OtaCard.toolkit("574942")));
		Card.reset();
	}

	/**
	 * Only for single-part downloads whose PoR comes back in the ENVELOPE response with 9000; spi2
	 * must match the SPI2 the packet was built with.
	 */
	static Ota.Por por(byte[] packet, int spi2) {
		OtaCard.Rsp r = send(Ota.envelope(Ota.deliver(Ota.single(packet))));
		assertEquals("9000", r.sw);
		return Ota.por(r.bytes(), spi2);
	}

	@Test
	void rfmWithoutSecurityAnswersThePor() {
		Ota.Por p = por(Ota.packet(0x00, 0x01, 0x00, 0x00, RFM_TAR, 0, rfm("A1A2A3")), 0x01);
		assertEquals(RFM_TAR, p.tar);
		assertEquals(0, p.status);
		// The PoR data is 03 for the three commands run, 9000 for the last status, then the bytes
		// READ BINARY returned.
		assertEquals("039000A1A2A3", Hex.encode(p.data));
	}

	@Test
	void redundancyCheckOnCommandAndPor() {
		Ota.Por p = por(Ota.packet(0x01, 0x05, 0x00, Ota.KEYS_3DES, RFM_TAR, 0, rfm("B1B2")), 0x05);
		assertEquals(0, p.status);
		assertEquals("039000B1B2", Hex.encode(p.data));
	}

	@Test
	void cryptographicChecksumWithCipheringAndCounter() {
		long c = ++counter;
		Ota.Por p = por(Ota.packet(0x16, 0x19, Ota.KEYS_3DES, Ota.KEYS_3DES, RFM_TAR, c, rfm("C1C2C3C4C5")), 0x19);
		assertEquals(0, p.status);
		// The PoR echoes the counter of the command packet.
		assertEquals(c, p.counter);
		assertEquals("039000C1C2C3C4C5", Hex.encode(p.data));
	}

	@Test
	void concatenatedSmsIsJoinedBeforeUnpacking() {
		byte[] packet = Ota.packet(0x00, 0x01, 0x00, 0x00, RFM_TAR, 0, rfm("D1D2D3D4D5D6D7D8"));
		// The first part's header holds the concatenation element (reference 47, part 1 of 2) and
		// element 70 with no data; the second part carries only the concatenation element, part 2
		// of 2, and the rest of the packet from byte 20.
		byte[] first = Ota.cat(Hex.decode("0700034702017000"), Arrays.copyOf(packet, 20));
		byte[] second = Ota.cat(Hex.decode("050003470202"), Arrays.copyOfRange(packet, 20, packet.length));
		OtaCard.Rsp r = send(Ota.envelope(Ota.deliver(first)));
		// The first part alone gives no response data: the packet is unpacked only once part 2
		// arrives.
		assertEquals("", r.data);
		assertEquals("9000", r.sw);
		r = send(Ota.envelope(Ota.deliver(second)));
		Ota.Por p = Ota.por(r.bytes(), 0x01);
		assertEquals(0, p.status);
		assertEquals("039000D1D2D3D4D5D6D7D8", Hex.encode(p.data));
	}

	@Test
	void wrongCcIsRefusedWithStatus01() {
		byte[] packet = Ota.packet(0x16, 0x19, Ota.KEYS_3DES, Ota.KEYS_3DES, RFM_TAR, ++counter, rfm("E1"));
		// Bytes 0 to 9 (CPL, CHL, SPI, KIc, KID, TAR) are in clear, so only the rest is
		// deciphered, altered and ciphered again, which leaves the padding and counter valid and
		// breaks only the CC.
		byte[] clear = Ota.des(Cipher.DECRYPT_MODE, Ota.KIC, Arrays.copyOfRange(packet, 10, packet.length));
		clear[6] ^= 1; // first CC byte, after CNTR and PCNTR
		System.arraycopy(Ota.des(Cipher.ENCRYPT_MODE, Ota.KIC, clear), 0, packet, 10, clear.length);
		OtaCard.Rsp r = send(Ota.envelope(Ota.deliver(Ota.single(packet))));
		assertTrue(r.firstSw.startsWith("62"), r.firstSw);
		assertEquals(1, Ota.por(r.bytes(), 0x19).status);
	}

	@Test
	void replayedCounterIsRefusedWithStatus02() {
		byte[] packet = Ota.packet(0x16, 0x19, Ota.KEYS_3DES, Ota.KEYS_3DES, RFM_TAR, ++counter, rfm("F1"));
		// The first send is accepted and the card keeps its counter; the identical second send is
		// then refused with no response data.
		assertEquals(0, por(packet, 0x19).status);
		OtaCard.Rsp r = send(Ota.envelope(Ota.deliver(Ota.single(packet))));
		assertTrue(r.firstSw.startsWith("62"), r.firstSw);
		Ota.Por p = Ota.por(r.bytes(), 0x19);
		assertEquals(2, p.status);
		assertEquals(0, p.data.length);
	}

	@Test
	void unknownTarIsAnsweredWithStatus09() {
		OtaCard.Rsp r = send(Ota.envelope(Ota.deliver(Ota.single(Ota.packet(0x00, 0x01, 0, 0, "B0FFFF", 0, rfm("01"))))));
		assertTrue(r.firstSw.startsWith("62"), r.firstSw);
		Ota.Por p = Ota.por(r.bytes(), 0x01);
		// The PoR names the unknown TAR as it was received.
		assertEquals("B0FFFF", p.tar);
		assertEquals(9, p.status);
	}

	/** Reads EF 2F10 through the terminal's own channel. */
	static String readEf(int n) {
		// The MF is selected first so that 2F10 is found from it whatever file an earlier test
		// left selected.
		OtaCard.ok("00A40004023F00");
		OtaCard.ok("00A4000C022F10");
		OtaCard.Rsp r = send(String.format("00B00000%02X", n));
		assertEquals("9000", r.sw);
		return r.data;
	}

	@Test
	void cellBroadcastPageReachesRfm() {
		byte[] packet = Ota.packet(0x00, 0x00, 0, 0, RFM_TAR, 0, Hex.decode("00A4000C022F10 00D6000003 C7C8C9"));
		// SPI 0000 asks for no PoR; the packet is padded with 2B to the 82 bytes of a cell
		// broadcast page.
		byte[] page = Arrays.copyOf(packet, 82);
		Arrays.fill(page, packet.length, 82, (byte) 0x2B);
		// serial number 0011, message identifier 1080 (formatted for the UICC), DCS, page 1 of 1
		byte[] d2 = Ota.tlv(0xD2, Ota.cat(Hex.decode("82028381"), Ota.tlv(0x8C, Ota.cat(Hex.decode("00111080F611"), page))));
		assertEquals("9000", send("80C20000" + String.format("%02X", d2.length) + Hex.encode(d2)).sw);
		assertEquals("C7C8C9", readEf(3));
	}

	@Test
	void unformattedCellBroadcastPageReachesItsApplet() {
		// message identifier 1000 (unformatted), page 1 of 1: the envelope is 4 + 2 + 88 bytes
		byte[] page = new byte[82];
		Arrays.fill(page, (byte) 0x2B);
		byte[] d2 = Ota.tlv(0xD2, Ota.cat(Hex.decode("82028381"), Ota.tlv(0x8C, Ota.cat(Hex.decode("00121000F611"), page))));
		assertEquals("9000", send("80C20000" + String.format("%02X", d2.length) + Hex.encode(d2)).sw);
		// Event 6 is EVENT_UNFORMATTED_SMS_CB; the length counts the envelope's value without the
		// D2 tag and length, and the 88 bytes are the 6 header bytes plus the 82-byte page.
		assertEquals(6, WibApplet.event);
		assertEquals(94, WibApplet.length);
	}

	@Test
	void smsWrittenToEfSmsReachesRfm() {
		byte[] tpdu = Ota.deliver(Ota.single(Ota.packet(0x00, 0x00, 0, 0, RFM_TAR, 0, Hex.decode("00A4000C022F10 00D6000003 5A5B5C"))));
		// The record is status 03, a service centre address of 5 bytes, then the TPDU, padded with
		// FF from offset 6 + tpdu.length to the 176 bytes (B0) UPDATE RECORD writes to record 1.
		byte[] record = Arrays.copyOf(Ota.cat(Hex.decode("03 0481214365"), tpdu), 176);
		Arrays.fill(record, 6 + tpdu.length, 176, (byte) 0xFF);
		OtaCard.ok("00A40004023F00");
		OtaCard.ok("00A4000C026F3C");
		assertEquals("9000", send("00DC0104B0" + Hex.encode(record)).sw);
		assertEquals("5A5B5C", readEf(3));
	}
}
