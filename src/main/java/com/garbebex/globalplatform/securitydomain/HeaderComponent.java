package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        Header Component Handler																								*/
/****************************************************************************************/
/**
 * header_component: u4 magic (DECAFFED), u1 minor_version, u1 major_version, u1 flags,
 * package_info { u1 minor_version, u1 major_version, u1 AID_length, u1 AID[] }. The CAP format
 * version must be 2.1 or 2.2, and the package AID the one INSTALL [for load] named.
 */
class HeaderComponent extends Component {

	byte process() throws InstallerException {
		return processTag((byte) 1);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[1];
		if (NativeMethods.readShort(addr, (short) 0) != (short) 0xDECA
				|| NativeMethods.readShort(addr, (short) 2) != (short) 0xFFED) {
			InstallerException.throwIt((short) 0x6A80);
		}
		byte minor = NativeMethods.readByte(addr, (short) 4);
		if (NativeMethods.readByte(addr, (short) 5) != 2 || minor < 1 || minor > 2) {
			InstallerException.throwIt((short) 0x6A80);
		}
		g_capMinor = minor;
		g_capFlags = NativeMethods.readByte(addr, (short) 6);

		// the package AID must be the load file AID of INSTALL [for load]
		byte aidLength = NativeMethods.readByte(addr, (short) 9);
		if (aidLength != g_pkgAIDLength) {
			InstallerException.throwIt((short) 0x6A80);
		}
		byte[] aid = new byte[aidLength];
		for (short i = 0; i < aidLength; i++) {
			aid[i] = NativeMethods.readByte(addr, (short) (10 + i));
			if (aid[i] != g_pkgAID[i]) {
				InstallerException.throwIt((short) 0x6A80);
			}
		}
		PackageMgr.g_newPackage = aid;
		PackageMgr.g_newPackageVersion = (short) (((NativeMethods.readByte(addr, (short) 8) & 0xFF) << 8)
				| (NativeMethods.readByte(addr, (short) 7) & 0xFF));
		setComplete((short) 1);
	}
}
