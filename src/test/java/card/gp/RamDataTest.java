package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.lv;
import static card.gp.Gp.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Rom;

/**
 * J20: the ISD's commands sent to RAM (TAR 000000) in SMS-PP command packets (ETSI TS 102 225)
 * with no security or with ciphering only, their response data and SW read back from the PoR.
 */
class RamDataTest {

	@BeforeAll
	static void card() {
		Rom.add("F0000001E100", SecureChannelTest.CHANNEL_APPLET, "card.gp.ChannelApplet");
		Card.powerUp();
		ok("00A4040008" + Gp.ISD);
		// the MF, the run phase, OTA key set 1 and RAM with its toolkit parameters (EA/80)
		ok("00E000002A62288202782183023F00A5008A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100");
		ok("00AA000000");
		ok("00A4040008" + Gp.ISD);
		String k = "8010" + ContentTest.KEY + "03" + Hex.encode(Scp02.kcv(Hex.decode(ContentTest.KEY)));
		ok(apdu("80D80081", "01" + k + k + k));
		ok(Gp.install("F04742580500", "F0474258050001", "F0474258050001", "C900EA0D" + "800B0100000000" + "00" + "03000000" + "00"));
		Card.reset();
	}

	/**
	 * The PoR data (commands run, SW, response data) of one command sent to RAM. With SPI1 04,
	 * CNTR to the end of the packet is padded to whole blocks and ciphered with KIc (key set 1,
	 * 3DES CBC: KIc 15).
	 */
	static String ram(int spi1, String command) {
		int pad = spi1 == 4 ? (8 - (6 + command.length() / 2) % 8) % 8 : 0;
		String secured = "0000000000" + String.format("%02X", pad) + command + "00".repeat(pad);
		if (spi1 == 4) {
			secured = Hex.encode(Scp02.cbc(Hex.decode(ContentTest.KEY), Hex.decode(secured)));
		}
		String packet = String.format("%04X0D%02X01%s00000000", 8 + secured.length() / 2, spi1, spi1 == 4 ? "15" : "00")
				+ secured;
		String tpdu = "40049121437FF632107021000000" + lv("027000" + packet);
		String por = ok(apdu("80C20000", "D1" + lv("820283810604812143F5" + "8B" + lv(tpdu))));
		assertEquals("027100", por.substring(0, 6));
		return por.substring(32);
	}

	@Test
	void getDataOfATagEndingIn1FAnswersItsDataInThePor() {
		ok("00A4040008" + Gp.ISD);
		ok(apdu("80E28000", "DF1F020A0B"));
		assertEquals("019000" + "DF1F020A0B", ram(0, "80CADF1F00"));
	}

	@Test
	void anApplicationInstalledByACipheredCommandSeesTheCommandDecryptionLevel() {
		// ChannelApplet keeps the security level its install saw: command decryption (02) only
		String aid = "F0000001E10002";
		assertEquals("016101", ram(4, Gp.install("F0000001E100", SecureChannelTest.CHANNEL_APPLET, aid, "C900")));
		ok("00A4040007" + aid);
		assertEquals("02", ok("8032000001"));
		ok("00A4040008" + Gp.ISD);
	}
}
