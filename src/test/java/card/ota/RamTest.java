package card.ota;

import static card.ota.OtaCard.RAM_TAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/** RAM over SMS-PP: the ISD's commands sent to the RAM TAR, answered in the PoR. */
class RamTest {

	@BeforeAll
	static void card() {
		Rom.add("F0000000AA01", "F0000000AA0101", "card.ota.PlainApplet");
		Card.powerUp();
		OtaCard.personalise();
		OtaCard.putOtaKeys();
		OtaCard.installRam();
		Card.reset();
	}

	static Ota.Por ram(String command) {
		byte[] packet = Ota.packet(0x00, 0x01, 0x00, 0x00, RAM_TAR, 0, Hex.decode(command));
		OtaCard.Rsp r = OtaCard.send(Ota.envelope(Ota.deliver(Ota.single(packet))));
		assertEquals("9000", r.sw);
		Ota.Por p = Ota.por(r.bytes(), 0x01);
		assertEquals(RAM_TAR, p.tar);
		assertEquals(0, p.status);
		return p;
	}

	@Test
	void getStatusAndInstallOverRam() {
		// one command run, 9000, the ISD's entry
		String status = Hex.encode(ram("80F28000024F00").data);
		assertTrue(status.startsWith("01900008A000000151000000"), status);

		// one command run; INSTALL's response byte is announced as 6101
		String install = OtaCard.install("F0000000AA01", "F0000000AA0101", "F0000000AA0101", "C900");
		assertEquals("016101", Hex.encode(ram(install).data));
		OtaCard.ok("00A4040007F0000000AA0101");
	}

	@Test
	void longPorGoesInTwoSmsSubmitsEachWithTheAddresses() {
		// SPI2 21: the PoR by SMS-SUBMIT; the load files and modules do not fit one SMS
		byte[] packet = Ota.packet(0x00, 0x21, 0x00, 0x00, RAM_TAR, 0, Hex.decode("80F21000024F00"));
		String sw = OtaCard.send(Ota.envelope(Ota.deliver(Ota.single(packet)))).sw;
		for (int part = 1; part <= 2; part++) {
			assertTrue(sw.startsWith("91"), sw);
			String submit = OtaCard.send("80120000" + sw.substring(2)).data;
			// each part: the SC address of the ENVELOPE, then TP-MR 00 and TP-DA 1234 (the TP-OA)
			assertTrue(submit.matches("D0.*830604812143F58B(81)?..410004912143.*"), part + ": " + submit);
			sw = OtaCard.send("801400000C810301130082028281830100").sw;
		}
		assertEquals("9000", sw);
	}
}
