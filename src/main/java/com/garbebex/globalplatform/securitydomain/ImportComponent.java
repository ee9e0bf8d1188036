package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        Import Component Handler																								*/
/****************************************************************************************/
/**
 * import_component: u1 count, package_info packages[count] { u1 minor_version, u1 major_version,
 * u1 AID_length, u1 AID[] }. Each imported package must be on the card with the same major and at
 * least the minor version; the import token (index) maps to its package id.
 */
class ImportComponent extends Component {

	/** The package id of each import token of the package being loaded. */
	static byte[] f_pkgIDs = new byte[128];
	static short f_count;

	private static byte[] f_aid = new byte[16];

	byte process() throws InstallerException {
		return processTag((byte) 4);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[4];
		f_count = (short) (NativeMethods.readByte(addr, (short) 0) & 0xFF);
		short offset = 1;
		byte[] imports = new byte[f_count];
		for (short i = 0; i < f_count; i++) {
			byte minor = NativeMethods.readByte(addr, offset);
			byte major = NativeMethods.readByte(addr, (short) (offset + 1));
			byte aidLength = NativeMethods.readByte(addr, (short) (offset + 2));
			offset += 3;
			for (short j = 0; j < aidLength; j++) {
				f_aid[j] = NativeMethods.readByte(addr, offset++);
			}
			byte pkgID = PackageMgr.findPkgID(f_aid, (short) 0, aidLength);
			if (pkgID == -1) {
				InstallerException.throwIt((short) 0x6438);
			}
			short version = PackageMgr.getPkgVersion(pkgID);
			if (version != -1 && ((byte) (version >> 8) != major || (minor & 0xFF) > (version & 0xFF))) {
				InstallerException.throwIt((short) 0x6438);
			}
			f_pkgIDs[i] = pkgID;
			imports[i] = pkgID;
		}
		PackageMgr.g_newImports = imports;
		setComplete((short) 4);
	}

	/** Returns the package id of an import token. */
	static byte getPkgID(byte token) throws InstallerException {
		if (token >= f_count) {
			InstallerException.throwIt((short) 0x6438);
		}
		return f_pkgIDs[token];
	}
}
