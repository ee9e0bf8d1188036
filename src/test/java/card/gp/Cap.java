package card.gp;

import java.io.ByteArrayOutputStream;

import chip.Hex;

/**
 * A small CAP file (Java Card VM specification 2.1 format) made for the tests: each component's
 * info item is given in hex; the header, directory and import components and the component
 * tags and sizes are filled in here. Components come in the load order: Header, Directory,
 * Import, Applet, Class, Method, StaticField, Export, ConstantPool, ReferenceLocation.
 */
final class Cap {

	static final int HEADER = 1, DIRECTORY = 2, APPLET = 3, IMPORT = 4, CONSTANT_POOL = 5, CLASS = 6,
			METHOD = 7, STATIC_FIELD = 8, REFERENCE_LOCATION = 9, EXPORT = 10;
	static final int[] LOAD_ORDER = { HEADER, DIRECTORY, IMPORT, APPLET, CLASS, METHOD, STATIC_FIELD, EXPORT,
			CONSTANT_POOL, REFERENCE_LOCATION };

	final String aid;
	final String[] info = new String[11];
	int flags;
	String imports = "";
	int importCount;
	int appletCount;
	int imageSize;

	Cap(String aid) {
		this.aid = aid;
	}

	/** Imports a package of major version 1 (minor 0). */
	Cap imports(String packageAid) {
		imports += "0001" + Gp.lv(packageAid);
		importCount++;
		return this;
	}

	Cap component(int tag, String hex) {
		info[tag] = hex.replace(" ", "");
		return this;
	}

	/** The load file: C4, its length, then the components. */
	byte[] loadFile() {
		info[IMPORT] = String.format("%02X", importCount) + imports;
		flags = (info[EXPORT] != null ? 0x02 : 0) | (info[APPLET] != null ? 0x04 : 0);
		appletCount = info[APPLET] == null ? 0 : Integer.parseInt(info[APPLET].substring(0, 2), 16);
		imageSize = Integer.parseInt(info[STATIC_FIELD].substring(0, 4), 16);
		// CAP format 2.1, the flags, package version 1.0, the AID
		info[HEADER] = "DECAFFED0102" + String.format("%02X", flags) + "0001" + Gp.lv(aid);
		info[DIRECTORY] = directory();
		ByteArrayOutputStream cap = new ByteArrayOutputStream();
		for (int tag : LOAD_ORDER) {
			if (info[tag] != null) {
				byte[] b = Hex.decode(info[tag]);
				cap.write(tag);
				cap.write(b.length >> 8);
				cap.write(b.length);
				cap.writeBytes(b);
			}
		}
		int n = cap.size();
		String length = n < 128 ? String.format("%02X", n) : n < 256 ? String.format("81%02X", n) : String.format("82%04X", n);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Hex.decode("C4" + length));
		out.writeBytes(cap.toByteArray());
		return out.toByteArray();
	}

	private String directory() {
		StringBuilder d = new StringBuilder();
		for (int tag = 1; tag <= 11; tag++) {
			int size = tag == DIRECTORY ? 31 : (tag <= 10 && info[tag] != null) ? info[tag].length() / 2 : 0;
			d.append(String.format("%04X", size));
		}
		// static field size info (no array init), import, applet and custom component counts
		d.append(String.format("%04X00000000%02X%02X00", imageSize, importCount, appletCount));
		return d.toString();
	}
}
