package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.lv;
import static card.gp.Gp.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;

/**
 * J20 and J28: the ISD's GET DATA sent to RAM (TAR 000000) in an SMS-PP command packet without
 * security (SPI 00 01, ETSI TS 102 225), its response data and SW read back from the PoR.
 */
class RamDataTest {

	@BeforeAll
	static void card() {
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

	/** The PoR data (commands run, SW, response data) of one command sent to RAM. */
	static String ram(String command) {
		String packet = String.format("%04X", 14 + command.length() / 2) + "0D" + "0001" + "0000" + "000000"
				+ "0000000000" + "00" + command;
		String tpdu = "40049121437FF632107021000000" + lv("027000" + packet);
		String por = ok(apdu("80C20000", "D1" + lv("820283810604812143F5" + "8B" + lv(tpdu))));
		assertEquals("027100", por.substring(0, 6));
		return por.substring(32);
	}

	@Test
	void getDataOfATagEndingIn1FAnswersItsDataInThePor() {
		ok("00A4040008" + Gp.ISD);
		ok(apdu("80E28000", "DF1F020A0B"));
		assertEquals("019000" + "DF1F020A0B", ram("80CADF1F00"));
	}
}
