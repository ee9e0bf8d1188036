package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;

/****************************************************************************************/
/* Subject:        Directory Component Handler																							*/
/****************************************************************************************/
/**
 * directory_component: u2 component_sizes[11] (CAP 2.1; 12 in CAP 2.2), static_field_size_info
 * { u2 image_size, u2 array_init_count, u2 array_init_size }, u1 import_count, u1 applet_count,
 * u1 custom_count, custom_component_info[]. The sizes tell the linkers how much memory each
 * component takes; custom components are not supported.
 */
class DirectoryComponent extends Component {

	byte process() throws InstallerException {
		return processTag((byte) 2);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[2];
		for (short tag = 1; tag <= 10; tag++) {
			g_requiredSize[tag] = NativeMethods.readShort(addr, (short) (2 * (tag - 1)));
		}
		// sizes (11 or 12), static field size info (6), import and applet counts, then custom count
		short customCountOffset = (short) ((g_capMinor == 1 ? 22 : 24) + 6 + 2);
		if (NativeMethods.readByte(addr, customCountOffset) != 0) {
			InstallerException.throwIt((short) 0x6A80);
		}
		setComplete((short) 2);
	}
}
