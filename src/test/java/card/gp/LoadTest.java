package card.gp;

import static card.gp.Gp.apdu;
import static card.gp.Gp.lv;
import static card.gp.Gp.ok;
import static card.gp.Gp.sw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import chip.Card;
import chip.Hex;
import chip.Memory;

/**
 * J26: INSTALL [for load] and LOAD of two small CAP files made here, a library and an applet
 * package that imports it; the linker's work is read back from the chip's memory. Then the rules
 * of LOAD and of deleting load files.
 */
class LoadTest {

	static final String LIB = "F0000001A001";
	static final String APP = "F0000001A002";
	static final String MODULE = "F0000001A00201";

	/**
	 * The library: class C (root class, one instance field, public virtual method m1 at method
	 * offset 5), static method get (offset 1) and a static short field of value 002A, all exported.
	 */
	static Cap lib(String aid) {
		return new Cap(aid)
				.component(Cap.CLASS, "00 FFFF 01 FF 00 00 01 00 00 0005")
				.component(Cap.METHOD, "00 0100 04 78 0110 03 78")
				.component(Cap.STATIC_FIELD, "0002 0000 0000 0000 0002 002A")
				.component(Cap.EXPORT, "01 0000 01 01 0000 0001")
				.component(Cap.CONSTANT_POOL, "0000")
				.component(Cap.REFERENCE_LOCATION, "0000 0000");
	}

	/**
	 * The applet package: class D extends the library's C and adds one instance field; its install
	 * method (offset 1) calls C.get, reads C's static field, creates a D, calls m1 on it and reads
	 * D's field. The constant pool: 0 static method C.get, 1 virtual method token 0 of D, 2 static
	 * field of C, 3 class D, 4 instance field token 0 of D; the reference locations name the
	 * operands at method offsets 4, 8, 12, 15 (2-byte indices) and 19 (1-byte index).
	 */
	static Cap app(String aid, String lib) {
		return new Cap(aid).imports(lib)
				.component(Cap.APPLET, "01" + lv(aid + "01") + "0001")
				.component(Cap.CLASS, "00 8000 01 FF 00 01 00 00 00")
				.component(Cap.METHOD, "00 0230 8D0000 3B 7D0002 3B 8F0003 8B0001 3B AF04 3B 7A")
				.component(Cap.STATIC_FIELD, "0000 0000 0000 0000 0000")
				.component(Cap.CONSTANT_POOL, "0005 06800000 03000000 05800000 01000000 02000000")
				.component(Cap.REFERENCE_LOCATION, "0001 13 0004 04040403");
	}

	@BeforeAll
	static void card() {
		Card.powerUp();
		ok("00A4040008" + Gp.ISD);
	}

	static String installForLoad(String aid) {
		return apdu("80E60200", lv(aid) + "00000000");
	}

	/** INSTALL [for load], then LOAD of the load file in blocks of blockSize bytes. */
	static void load(Cap cap, int blockSize) {
		assertEquals("00", ok(installForLoad(cap.aid)));
		byte[] file = cap.loadFile();
		for (int off = 0, block = 0; off < file.length; off += blockSize, block++) {
			int n = Math.min(blockSize, file.length - off);
			String p1 = off + n == file.length ? "80" : "00";
			ok(apdu(String.format("80E8%s%02X", p1, block), Hex.encode(file, off, n)));
		}
	}

	@SuppressWarnings("unchecked")
	static int[] components(String aid) throws Exception {
		java.lang.reflect.Field f = Memory.class.getDeclaredField("DEBUG_INFO");
		f.setAccessible(true);
		return ((Map<String, int[]>) f.get(null)).get(aid);
	}

	@Test
	void loadedPackagesAreLinkedAndListed() throws Exception {
		load(lib(LIB), 40);
		load(app(APP, LIB), 23);
		assertEquals("06" + LIB + "0100" + "00" + "06" + APP + "0100" + "01" + lv(MODULE),
				ok(Gp.getStatus("10", "F0000001A0")));

		int[] l = components(LIB);
		int[] a = components(APP);
		int code = a[Cap.METHOD];
		// C.get and C's static field, reached through references to the library's memory
		assertEquals(l[Cap.METHOD] + 1, Memory.getReferenceAddress(Memory.readShort(code, (short) 4)));
		int field = Memory.getReferenceAddress(Memory.readShort(code, (short) 8));
		assertEquals(0x2A, Memory.readShort(field, (short) 0));
		// class D at offset 0; m1 found in the superclass C: 1 argument, token 0
		assertEquals(0x0000, Memory.readShort(code, (short) 12));
		assertEquals(0x0100, Memory.readShort(code, (short) 15));
		// D's field comes after C's one
		assertEquals(0x01, Memory.readByte(code, (short) 19));
	}

	@Test
	void blocksOutOfOrderEndTheLoad() {
		ok(installForLoad("F0000001B001"));
		byte[] file = lib("F0000001B001").loadFile();
		ok(apdu("80E80000", Hex.encode(file, 0, 20)));
		assertEquals("6A86", sw(apdu("80E80002", Hex.encode(file, 40, 20))));
		assertEquals("6985", sw(apdu("80E80001", Hex.encode(file, 20, 20))));
	}

	@Test
	void loadFilesInUseAreKeptUntilTheirUsersAreDeleted() {
		String lib = "F0000001C001";
		String app = "F0000001C002";
		load(lib(lib), 255);
		load(app(app, lib), 255);
		// the card VM does not run loaded bytecode here, so an instance of a loaded applet never
		// registers
		assertEquals("6444", sw(Gp.install(app, app + "01", app + "01", "C900")));
		assertEquals("6985", sw(apdu("80E40000", "4F" + lv(lib))));
		assertEquals("00", ok(apdu("80E40000", "4F" + lv(app))));
		ok(apdu("80E40000", "4F" + lv(lib)));
		assertEquals("6A88", sw(Gp.getStatus("20", "F0000001C0")));
	}
}
