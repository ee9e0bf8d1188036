package card.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import chip.Card;
import chip.Rom;

/**
 * The SIM toolkit as a terminal sees it (J15-J18, J30, J31): TkApplet (instances 1 and 2) and
 * SimTkApplet, installed with EA toolkit parameters, answer the events with proactive commands.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolkitTest {
	/** SIM and UICC applets (apps 1, 2), the test applets (menu items 1, 2, 3), MF, EF 2FE2, EF_SUME. */
	private static final String[] PERSONALISE = {
			"00A4040008A000000151000000",
			"80E60C001E06F0474258010007F047425801000107F0474258010001010003C9010100",
			"80E60C001E06F0474258020007F047425802000107F0474258020001010003C9010200",
			"80E60C002C06A0000000AA1007A0000000AA100107A0000000AA1001010011C90100EA0C800A010110010101000000000000",
			"80E60C002D06A0000000AA1007A0000000AA100108A0000000AA100102010011C90101EA0C800A010110010202000000000000",
			"80E60C002B06A0000000AA2007A0000000AA200107A0000000AA2001010010C900EA0C800A010010010303000000000000",
			"00E000002A62288202782183023F00A5008A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100",
			"00020000020806",
			"00E000001662148202012183022FE28A01058C030300008002000A",
			"00E000002862268202782183027F108A0105AB0B80017FA40683010A9501088102FFFFC606900100830101C100",
			"00E000001662148202012183026F548A01058C0303000080020010",
			"00D600000685044D656E75",
			"00AA000000" };
	private static final String DISPLAY_TEXT = "8103012180820281028D";

	@BeforeAll
	static void personalise() {
		Rom.add("A0000000AA10", "A0000000AA1001", TkApplet.class.getName());
		Rom.add("A0000000AA20", "A0000000AA2001", SimTkApplet.class.getName());
		Card.powerUp();
		for (String command : PERSONALISE) {
			assertEquals("9000", sw(Card.send(command)), command);
		}
		Card.reset();
		assertEquals("9000", sw(Card.send("00A4000C023F00")));
	}

	private static String sw(String response) {
		return response.substring(response.length() - 4);
	}

	/** Sends the command, which must open a proactive session (or takes its 91xx), and FETCHes. */
	private static String fetch(String command) {
		String sw = command.startsWith("91") ? command : Card.send(command);
		assertEquals("91", sw.substring(0, 2), command + " -> " + sw);
		String proactive = Card.send("80120000" + sw.substring(2));
		assertEquals("9000", sw(proactive));
		return proactive.substring(0, proactive.length() - 4);
	}

	/** TERMINAL RESPONSE to DISPLAY TEXT with the given general result. */
	private static String terminalResponse(String result) {
		return Card.send("801400000C8103012100820282818301" + result);
	}

	private static String displayText(String text) {
		return String.format("D0%02X%s%02X04%s", 12 + text.length() / 2, DISPLAY_TEXT, 1 + text.length() / 2, text);
	}

	@Test
	@Order(1)
	void terminalProfileStartsTheSetUpMenuSession() {
		// the profile has SET UP MENU only (byte 4, bit 6); EF_SUME gives the alpha identifier
		assertEquals("D01F81030125008202818285044D656E758F0301546B8F0302546B8F040353696D",
				fetch("801000000400000020"));
		assertEquals("9000", Card.send("801400000C810301250082028281830100"));
	}

	@Test
	@Order(20)
	void fiveArgumentBuilderAnswersNullWhenNoHandlerIsFree() {
		// last, as it leaves SimTkApplet selected: it builds the 30 handlers (instance 1 deleted
		// freed its two), then the builder with source data answers null
		assertEquals("9000", sw(Card.send("00A4040007A0000000AA2001")));
		assertEquals("1E019000", Card.send("0001000002"));
	}

	@Test
	@Order(2)
	void menuSelectionReachesItsApplet() {
		// FETCH of another length, TERMINAL RESPONSE to another command: refused
		assertEquals("9117", Card.send("80C2000009D30782020181900101"));
		assertEquals("6700", Card.send("8012000001"));
		// item 1, refused envelope response handler (2), profile bit 29 set, timer 1, user activity set
		assertEquals(displayText("07010201FF01000001"), fetch("9117"));
		assertEquals("6A80", Card.send("801400000C810301250082028281830100"));
		assertEquals("9000", terminalResponse("12"));
		// the proactive response handler gave the applet the general result 12
		assertEquals(displayText("070102011201000001"), fetch("80C2000009D30782020181900101"));
		assertEquals("9000", terminalResponse("00"));
	}

	@Test
	@Order(3)
	void secondRegistrationsAreRefused() {
		// instance 2: call control owned by instance 1 (7), a second menu entry (5), its own events (none)
		assertEquals(displayText("07020201FF00070500"), fetch("80C2000009D30782020181900102"));
		assertEquals("9000", terminalResponse("00"));
	}

	@Test
	@Order(4)
	void eventDownloadReachesTheRegisteredApplet() {
		// user activity; two built handlers keep their own lengths (3, 4)
		assertEquals(displayText("10020403040211"), fetch("80C2000009D60719010482028281"));
		assertEquals("9000", terminalResponse("00"));
		// MT call: nobody registered
		assertEquals("9000", Card.send("80C2000009D60719010082028281"));
	}

	@Test
	@Order(5)
	void timerExpirationReachesTheTimerOwner() {
		assertEquals(displayText("0B01"), fetch("80C200000ED70C82028281A40101A503000001"));
		assertEquals("9000", terminalResponse("00"));
		assertEquals("9000", Card.send("80C200000ED70C82028281A40102A503000001"));
	}

	@Test
	@Order(6)
	void callAndMoSmsControlArePosted() {
		assertEquals("0004050209D49000", Card.send("80C200000BD409820282818603912143"));
		assertEquals("000405020AD59000", Card.send("80C200000BD509820282818603912143"));
	}

	@Test
	@Order(7)
	void statusAndFileUpdateEventsReachTheApplet() {
		// STATUS: no envelope handler outside an envelope event (2)
		assertEquals(displayText("1302"), fetch("80F2000C00"));
		assertEquals("9000", terminalResponse("00"));
		assertEquals("9000", Card.send("00A4000C022FE2"));
		// UPDATE BINARY of 2FE2 at offset 2, 3 bytes: intra-UICC envelope D8
		assertEquals(displayText("7CD80203"), fetch("00D6000203AABBCC"));
		assertEquals("9000", terminalResponse("00"));
	}

	@Test
	@Order(8)
	void simToolkitAppletRegistersAndClearsEvents() {
		// MEProfile sees bit 29; sim.toolkit.ToolkitException 5 (menu entry) and 11 (timer)
		assertEquals(displayText("070301FF050B"), fetch("80C2000009D30782020181900103"));
		assertEquals("9000", terminalResponse("00"));
		// idle screen: set, then cleared by the applet, so the second one reaches nobody
		assertEquals(displayText("110100"), fetch("80C2000009D60719010582028281"));
		// a TERMINAL RESPONSE with a text string ('AB'): ProactiveResponseHandler copies it
		assertEquals("9000", Card.send("8014000011810301210082028281830100" + "8D03044142"));
		assertEquals("9000", Card.send("80C2000009D60719010582028281"));
		assertEquals(displayText("07030100050B4142"), fetch("80C2000009D30782020181900103"));
		assertEquals("9000", terminalResponse("00"));
	}

	@Test
	@Order(9)
	void deletingAnAppletRemovesItsMenuEntry() {
		assertEquals("9000", sw(Card.send("00A4040008A000000151000000")));
		// DELETE of instance 1 answers 00, and the card sends the menu again without its item
		assertEquals("00911C", Card.send("80E40000094F07A0000000AA1001"));
		assertEquals("D01A81030125008202818285044D656E758F0302546B8F040353696D", fetch("911C"));
	}

	/**
	 * INSTALL of TkApplet in mode 2 as instance A0000000AA1001nn, with one channel and the given
	 * menu entries (position, id): its menu entries are never initialised.
	 */
	private static String installMode2(int n, String entries) {
		String ea = "010110" + String.format("%02X", entries.length() / 4) + entries + "01000000";
		String params = "C90102" + String.format("EA%02X80%02X", ea.length() / 2 + 2, ea.length() / 2) + ea;
		String data = String.format("06A0000000AA1007A0000000AA100108A0000000AA1001%02X0100%02X", n, params.length() / 2) + params + "00";
		return String.format("80E60C00%02X", data.length() / 2) + data;
	}

	/** ENVELOPE event download of the location status, whose value is the instance and the operation. */
	private static String location(int instance, int op) {
		return String.format("80C200000DD60B990103820282811B02%02X%02X", instance, op);
	}

	@Test
	@Order(10)
	void fileEventsOfOtherAppletsAndAFullTable() {
		// the menu sent after the deletion is answered; instances 3 and 4 in mode 2
		assertEquals("9000", Card.send("801400000C810301250082028281830100"));
		assertEquals("9000", sw(Card.send("00A4040008A000000151000000")));
		assertEquals("009000", Card.send(installMode2(3, "")));
		assertEquals("009000", Card.send(installMode2(4, "")));
		// 3 registers 3F00 and 3F00 2F06 and clears them, 4 registers 3F00 2F05: 3 is not set
		assertEquals("9000", Card.send(location(3, 1)));
		assertEquals("9000", Card.send(location(4, 2)));
		assertEquals(displayText("0F00"), fetch(location(3, 4)));
		assertEquals("9000", terminalResponse("00"));
		// 199 bytes hold 21 more paths and 3 under 3F00 2F05, then BUFFER_FULL (3), which also
		// reaches an applet inside its own transaction
		assertEquals(displayText("0F1603"), fetch(location(3, 5)));
		assertEquals("9000", terminalResponse("00"));
		assertEquals("9000", Card.send(location(3, 3)));
		assertEquals(displayText("0F1603"), fetch(location(3, 6)));
		assertEquals("9000", terminalResponse("00"));
	}

	@Test
	@Order(11)
	void helpRequestAndChannelEventsOfOtherApplets() {
		// instance 5 puts its menu entries 0 to 3 first: its entry number 3 is not applet 3's id
		assertEquals("9000", sw(Card.send("00A4040008A000000151000000")));
		assertEquals("009000", Card.send(installMode2(5, "0100010001000100")));
		assertEquals(displayText("0F00"), fetch(location(3, 7)));
		assertEquals("9000", terminalResponse("00"));
		// instance 3 opens channel 1; nobody is registered for data available on it
		assertEquals("D01081030140018202818235010339020400", fetch(location(3, 0)));
		assertEquals("9000", Card.send("80140000178103014001820282818301003802810035010339020400"));
		assertEquals("9000", Card.send("80C2000010D60E99010982028281380281003701FF"));
	}
}
