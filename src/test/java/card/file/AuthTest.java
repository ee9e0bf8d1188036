package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J13: AUTHENTICATE of the USIM (Milenage, 3G and GSM contexts), RUN GSM ALGORITHM and GET
 * CHALLENGE. The key files hold K and OPc of 3GPP TS 35.208 test set 1, whose RAND, AUTN and
 * outputs (RES, CK, IK; SRES and Kc of the GSM conversion) are used here.
 */
class AuthTest extends FileCard {
	private static final String RAND = "23553CBE9637A89D218AE64DAE47BF35";
	/** SQN ff9bb4d0b607 xor AK, AMF b9b9, MAC-A. */
	private static final String AUTN = "55F328B43577B9B94A9FFAC354DFAFB3";
	private static final String RES = "A54211D5E3BA50BF";
	private static final String CK = "B40BA9A3C58B2A05BBF0D987B21BF8CB";
	private static final String IK = "F769BCD751044604127672711C6D3441";
	private static final String SRES = "46F8416A";
	private static final String KC = "EAE4BE823AF9A08B";

	@BeforeAll
	static void card() {
		personalise(true);
	}

	@Test
	void akaAnswersResCkIkThenRefusesAReplayAndABadMac() {
		usim();
		sw("6982", apdu("00880081", "10" + RAND + "10" + AUTN));
		ok("0020000108" + PIN1);
		assertEquals("DB08" + RES + "10" + CK + "10" + IK + "08" + KC, ok(apdu("00880081", "10" + RAND + "10" + AUTN)));
		// the same SQN again: synchronisation failure, AUTS = SQNms xor AK* || MAC-S
		String auts = ok(apdu("00880081", "10" + RAND + "10" + AUTN));
		assertEquals("DC0E" + "BA853F3C123C", auts.substring(0, 16));
		sw("9862", apdu("00880081", "10" + RAND + "10" + AUTN.substring(0, 30) + "B4"));
		// GSM context: SRES and Kc
		assertEquals("04" + SRES + "08" + KC, ok(apdu("00880080", "10" + RAND)));
		sw("6700", apdu("00880081", "10" + RAND));
	}

	@Test
	void runGsmAlgorithmAnswersSresAndKcUnderDfGsm() {
		gsm();
		sw("9804", apdu("A0880000", RAND));
		ok("A020000108" + PIN1);
		assertEquals(SRES + KC, ok(apdu("A0880000", RAND)));
		ok("A0A40000023F00");
		sw("9408", apdu("A0880000", RAND));
	}

	@Test
	void getChallengeAnswersRandomBytes() {
		usim();
		String a = ok("0084000008");
		assertEquals(16, a.length());
		assertNotEquals(a, ok("0084000008"));
	}
}
