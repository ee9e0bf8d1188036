package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        StaticField Component Handler																					*/
/****************************************************************************************/
/**
 * static_field_component: u2 image_size, u2 reference_count, u2 array_init_count,
 * array_init_info array_init[] { u1 type, u2 count, u1 values[count] }, u2 default_value_count,
 * u2 non_default_value_count, u1 non_default_values[]. Linking builds the static field image:
 * reference fields (2 bytes each; the first array_init_count refer to their initialised arrays),
 * then the default-valued fields (zero), then the non-default values. Static field offsets then
 * refer to this image.
 */
class StaticFieldComponent extends Component {

	byte process() throws InstallerException {
		return processTag((byte) 8);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[8];
		short imageSize = NativeMethods.readShort(addr, (short) 0);
		short referenceCount = NativeMethods.readShort(addr, (short) 2);
		short arrayInitCount = NativeMethods.readShort(addr, (short) 4);
		int image = allocateBlock((byte) 8, imageSize);
		short offset = 6;
		for (short i = 0; i < arrayInitCount; i++) {
			// the array: its type, its byte count and its values
			short count = NativeMethods.readShort(addr, (short) (offset + 1));
			int array = allocateBlock((byte) 8, (short) (3 + count));
			copyMemory(addr, offset, array, (short) 0, (short) (3 + count));
			short ref = NativeMethods.addReferenceAddress(array, PackageMgr.g_newPackageIdentifier);
			if (ref == 0) {
				InstallerException.throwIt((short) 25636);
			}
			NativeMethods.writeShort(image, (short) (2 * i), ref);
			offset += (short) (3 + count);
		}
		short defaultCount = NativeMethods.readShort(addr, offset);
		short nonDefaultCount = NativeMethods.readShort(addr, (short) (offset + 2));
		offset += 4;
		copyMemory(addr, offset, image, (short) (2 * referenceCount + defaultCount), nonDefaultCount);
		g_componentAddresses[8] = image;
		setComplete((short) 8);
	}
}
