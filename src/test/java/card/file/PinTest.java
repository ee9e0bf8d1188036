package card.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J12: VERIFY, CHANGE, DISABLE, ENABLE and UNBLOCK on the UICC PIN1 and the GSM CHV1 (which share
 * one PIN body), their retry counters, and the file access conditions they open. Each test leaves
 * PIN1 at 1234 with 3 tries.
 */
class PinTest extends FileCard {
	private static final String WRONG = "31323335FFFFFFFF";
	private static final String NEW = "35363738FFFFFFFF";

	@BeforeAll
	static void card() {
		personalise(true);
	}

	@Test
	void aWrongPinDecrementsTheCounterAndTheRightOneResetsIt() {
		usim();
		sw("63C3", "0020000100");
		sw("63C2", "0020000108" + WRONG);
		sw("63C1", "0020000108" + WRONG);
		sw("63C1", "0020000100");
		ok("0020000108" + PIN1);
		sw("63C3", "0020000100");
	}

	@Test
	void threeWrongPinsBlockUntilUnblockWithThePuk() {
		usim();
		sw("63C2", "0020000108" + WRONG);
		sw("63C1", "0020000108" + WRONG);
		sw("63C0", "0020000108" + WRONG);
		sw("6983", "0020000108" + PIN1);
		sw("63C9", "002C000110 3131313131313131" + PIN1);
		ok("002C000110" + PUK1 + PIN1);
		ok("0020000108" + PIN1);
	}

	@Test
	void changePin() {
		usim();
		ok("0024000110" + PIN1 + NEW);
		sw("63C2", "0020000108" + PIN1);
		ok("0020000108" + NEW);
		ok("0024000110" + NEW + PIN1);
	}

	@Test
	void aDisabledPinIsNotAskedFor() {
		usim();
		ok("0026000108" + PIN1);
		sw("6984", "0026000108" + PIN1);
		usim();
		assertEquals("082980103254769810", ok("00B0870009"));
		ok("0028000108" + PIN1);
		usim();
		sw("6982", "00B0870009");
	}

	@Test
	void accessConditionsRefuseWhatTheVerifiedPinsDoNotCover() {
		usim();
		sw("6982", "00B0870009");
		ok("0020000108" + PIN1);
		ok("00B0870009");
		// EF_IMSI is updated with ADM only; the AKA key file is never read
		sw("6982", "00D6870001 08");
		ok("0020000A08" + ADM);
		ok("00D6870001 08");
		ok("00A4000C02 0006");
		sw("6982", "00B0000001");
		// a compact SA of 126 bytes: each entry reads always and updates never
		ok(apdu("00E00000", tlv("62", tlv("82", "0121") + tlv("83", "6F99") + tlv("8A", "05")
				+ tlv("8C", "03FF00".repeat(42)) + tlv("80", "0001"))));
		ok("00B0000001");
		sw("6982", "00D6000001 00");
	}

	@Test
	void gsmChvBlocksAndIsUnblocked() {
		gsm();
		ok("A0A40000026F07");
		sw("9804", "A0B0000009");
		sw("9804", "A020000108" + WRONG);
		sw("9804", "A020000108" + WRONG);
		sw("9840", "A020000108" + WRONG);
		sw("9840", "A020000108" + PIN1);
		ok("A02C000010" + PUK1 + PIN1);
		ok("A0B0000009");
	}
}
