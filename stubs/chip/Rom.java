package chip;

import java.util.ArrayList;
import java.util.List;

/**
 * The chip's stand-in: the ROM image's package table. Each ROM package has an AID and modules;
 * each module has an AID and the Java class whose static install(byte[], short, byte) the chip
 * calls on INSTALL [for install]. Tests add their own applets with {@link #add} before power-up.
 */
public final class Rom {

	/** A module of a ROM package: its AID and the name of its applet class. */
	public static final class Module {
		public final byte[] aid;
		public final String className;

		Module(byte[] aid, String className) {
			this.aid = aid;
			this.className = className;
		}
	}

	/** A ROM package: its AID and its modules. */
	public static final class Package {
		public final byte[] aid;
		public final List<Module> modules = new ArrayList<>();

		Package(byte[] aid) {
			this.aid = aid;
		}
	}

	public static final List<Package> PACKAGES = new ArrayList<>();

	/** The AID of the ISD instance that the chip installs at the first power-up. */
	public static final String ISD_AID = "A000000151000000";

	static {
		add("A0000001515350", "A000000151535041", "com.garbebex.globalplatform.securitydomain.GPSD");
		add("F04742580100", "F0474258010001", "com.garbebex.globalplatform.securitydomain.SimApplet");
		add("F04742580200", "F0474258020001", "com.garbebex.globalplatform.securitydomain.UiccApplet");
		add("F04742580300", "F0474258030001", "com.garbebex.globalplatform.securitydomain.UsimApplet");
		add("F04742580400", "F0474258040001", "com.garbebex.globalplatform.securitydomain.RfmApplet");
		add("F04742580500", "F0474258050001", "com.garbebex.globalplatform.securitydomain.RAMApplet");
	}

	private Rom() {
	}

	/** Adds a module, and its package if the package is new, to the ROM table. */
	public static void add(String packageAid, String moduleAid, String className) {
		byte[] pkgAid = Hex.decode(packageAid);
		Package pkg = null;
		for (Package p : PACKAGES) {
			if (java.util.Arrays.equals(p.aid, pkgAid)) {
				pkg = p;
			}
		}
		if (pkg == null) {
			pkg = new Package(pkgAid);
			PACKAGES.add(pkg);
		}
		pkg.modules.add(new Module(Hex.decode(moduleAid), className));
	}
}
