package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        ReferenceLocation Component Handler																		*/
/****************************************************************************************/
/**
 * reference_location_component: u2 byte_index_count, u1 offsets_to_byte_indices[],
 * u2 byte2_index_count, u1 offsets_to_byte2_indices[]. Each offset is the distance from the
 * previous operand (the first from the start of the method component's info); 255 adds 255 and
 * names no operand. Linking writes the linked constant pool value over each constant pool index
 * in the bytecodes: the low byte for 1-byte indices, the whole value for 2-byte indices. The
 * constant pool is then no longer needed.
 */
class ReferenceLocationComponent extends Component {

	private static byte[] f_byte = new byte[1];

	byte process() throws InstallerException {
		return processTag((byte) 9);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[9];
		int methods = g_componentAddresses[7];
		int constantPool = g_componentAddresses[5];
		short constantCount = NativeMethods.readShort(constantPool, (short) 0);
		short offset = 0;
		for (byte size = 1; size <= 2; size++) {
			short count = NativeMethods.readShort(addr, offset);
			offset += 2;
			short location = 0;
			for (short i = 0; i < count; i++) {
				short delta = (short) (NativeMethods.readByte(addr, offset++) & 0xFF);
				location += delta;
				if (delta == 255) {
					continue;
				}
				short index = (size == 1) ? (short) (NativeMethods.readByte(methods, location) & 0xFF)
						: NativeMethods.readShort(methods, location);
				if (index < 0 || index >= constantCount) {
					InstallerException.throwIt((short) 0x6A80);
				}
				short linked = NativeMethods.readShort(constantPool, (short) (2 + 4 * index));
				if (size == 1) {
					f_byte[0] = (byte) linked;
					PackageMgr.writeBytes(methods, location, f_byte, (short) 0, (short) 1);
				} else {
					NativeMethods.writeShort(methods, location, linked);
				}
			}
		}
		ClassComponent.linkVirtualMethodTables();
		setComplete((short) 9);
	}
}
