package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        Applet Component Handler																								*/
/****************************************************************************************/
/**
 * applet_component: u1 count, applets[count] { u1 AID_length, u1 AID[], u2 install_method_offset }.
 * The applet AIDs become the modules of the package; each must have the package's RID (the first
 * 5 bytes of its AID).
 */
class AppletComponent extends Component {

	byte process() throws InstallerException {
		return processTag((byte) 3);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[3];
		short count = (short) (NativeMethods.readByte(addr, (short) 0) & 0xFF);
		short offset = 1;
		Object[] modules = new Object[count];
		for (short i = 0; i < count; i++) {
			byte aidLength = NativeMethods.readByte(addr, offset++);
			if (aidLength < 5 || aidLength > 16) {
				InstallerException.throwIt((short) 0x6A80);
			}
			byte[] aid = new byte[aidLength];
			for (short j = 0; j < aidLength; j++) {
				aid[j] = NativeMethods.readByte(addr, offset++);
				if (j < 5 && aid[j] != g_pkgAID[j]) {
					InstallerException.throwIt((short) 0x6A80);
				}
			}
			modules[i] = aid;
			offset += 2; // install_method_offset
		}
		PackageMgr.g_newModules = modules;
		setComplete((short) 3);
	}
}
