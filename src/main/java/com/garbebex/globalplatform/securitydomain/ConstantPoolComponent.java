package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.JCSystem;
import javacard.framework.Util;

/****************************************************************************************/
/* Subject:        ConstantPool Component Handler																								*/
/****************************************************************************************/
class ConstantPoolComponent extends Component {

	/**
	 * The address and size of the component 5 buffer are set inside one transaction, so a tear
	 * cannot leave PackageMgr with one field updated and not the other.
	 */
	void init() throws InstallerException {
		super.init();
		JCSystem.beginTransaction();
		PackageMgr.g_tempMemoryAddress = allocate((byte) 5);
		PackageMgr.g_tempMemorySize = g_requiredSize[5];
		JCSystem.commitTransaction();
	}

	byte process() throws InstallerException {
		resetSegmentProcessor();
		// The tag is read only at the start of a block or after the previous component has
		// finished loading. Otherwise load() continues the component already in progress.
		if (theSameBlock || g_loadComplete[pre_tag] != 0) {
			byte tag = getByte(); // get the next tag
			if (tag < 1 || tag > 10) {
				InstallerException.throwIt((short) 25654);
			}
			if (tag != 5) { // Is it a ConstantPool Component
				// The tag byte is pushed back so that the handler for that tag reads it again.
				g_offset--; // Reset the offset and return segment completed status
				return 2;
			}
			// The tag byte is left unconsumed, so load() starts from it.
			g_offset--; // Verify if the order of APDU is correct
			Installer.verifyAPDUOrder(tag);
			pre_tag = tag;
		}
		return load();
	}

	void postProcess() throws InstallerException {
		// Layout: a 2-byte count, then 4-byte entries (tag, b1, b2, b3). Entry i starts at offset
		// 2 + 4*i, so entry 3 starts at 14.
		int addr = g_componentAddresses[5];
		short count = NativeMethods.readShort(addr, (short) 0);
		short offset = 2;
		for (short i = 0; i < count; i++) {
			short linked = linkOneConstant(
		      NativeMethods.readByte(addr, offset), 
					NativeMethods.readByte(addr, (short) (offset + 1)),
		   	  NativeMethods.readByte(addr, (short) (offset + 2)), 
		      NativeMethods.readByte(addr, (short) (offset + 3)));
			// The linked value overwrites the tag and b1 in place. b2 and b3 are left as they
			// were.
			NativeMethods.writeShort(addr, offset, linked);
			offset += 4;
		}
		setComplete((short) 5);
	}

	/**
	 * Calculates the "linked" value of this particular constant pool entry.
	 * 
	 * @param tag tag of constant pool entry
	 * @param b1 byte1 of constant pool entry
	 * @param b2 byte2 of constant pool entry
	 * @param b3 byte3 of constant pool entry
	 * @return 16-bit linked value of this constant
	 */
	static short linkOneConstant(byte tag, byte b1, byte b2, byte b3) throws InstallerException {

		boolean isExternalAddress = false;
		int address;
		short offset;
		byte componentTag;
		// tag: 1-CONSTANT_Integer
		// 2-CONSTANT_ObjectInstanceCount
		// 3-CONSTANT_VirtualMethodref
		// 4-CONSTANT_SuperMethodRef
		// 5-CONSTANT_Static_FieldRef
		// 6-CONSTANT_Static_MethodRef
		int classCompAddress = g_componentAddresses[6];

		// External refs and tags other than 5 and 6 take b1:b2 as an offset into component 6.
		// Internal static refs take b2:b3 into component 8 for fields or 7 for methods.
		if (isExternal(b1) || (tag != 5 && tag != 6)) {// reference to class, CONSTANT_Static_FieldRef or
			offset = Util.makeShort(b1, b2); // CONSTANT_Static_MethodRef
			componentTag = 6;
		} else {
			offset = Util.makeShort(b2, b3);
			componentTag = (tag == 5) ? (byte) 8 : (byte) 7;
		}

		if (isExternal(b1)) {
			offset = calculateExternalReference(componentTag, offset);
			address = NativeMethods.getReferenceAddress(offset);
			isExternalAddress = true;
		} else if (tag == 6) {
			// Internal CONSTANT_Static_MethodRef with an offset above 0x7FFF:
			// register the method address as a new reference and keep that reference.
			if ((offset & 0xFFFF) > 32767) {
				int methodAddress = g_componentAddresses[7] + (offset & 0xFFFF);
				offset = NativeMethods.addReferenceAddress(methodAddress, PackageMgr.g_newPackageIdentifier);
				if (offset == 0) {
					// A zero result from addReferenceAddress is treated as failure.
					InstallerException.throwIt((short) 25636);
				}
				address = 0;
			} else {
				address = offset + g_componentAddresses[componentTag];
			}
		} else {
			address = offset + g_componentAddresses[componentTag];
		}

		switch (tag) {
			case 1 :
				return offset; // CONSTANT_Integer
			case 2 : // CONSTANT_ObjectInstanceCount
				if (isExternalAddress) {
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(address);
				}
				// The high byte is 0 and the low byte is the size that calcInstanceSize returns.
				return Util.makeShort((byte) 0, ClassComponent.calcInstanceSize(address, b3, classCompAddress));
			case 3 : // CONSTANT_VirtualMethodref
				short methodRef = ClassComponent.getVirtualMethodReference(address, b3, isExternalAddress,
						g_componentAddresses[6]);
				if (isExternal(methodRef)) {
					address = NativeMethods.getReferenceAddress(methodRef);
				} else {
					address = methodRef + g_componentAddresses[7];
				}
				// A b3 with its top bit set is replaced before packing. The result is nargs in the
				// high byte and the token in the low byte.
				if ((byte)(b3 & 0x80) != 0) {
					b3 = (byte) ClassComponent.getFixedPkgMethodToken(b3, offset);
				}
				return Util.makeShort(MethodComponent.getNArgs(address), b3); // nargs
			case 4 : // CONSTANT_SuperMethodRef
				short superClassRef = NativeMethods.readShort(address, (short) 1);
				int superClassAddr;
				if (isExternalAddress) {
					// For an external class, the component base switches to that class's own
					// component, so an internal superclass offset is resolved against it.
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(address);
					isExternalAddress = false;
				}
				if (isExternal(superClassRef)) {
					superClassAddr = NativeMethods.getReferenceAddress(superClassRef);
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(superClassAddr);
					isExternalAddress = true;
				} else {
					superClassAddr = superClassRef + classCompAddress;
				}
				return ClassComponent.getVirtualMethodReference(superClassAddr, b3, isExternalAddress,
						classCompAddress);
			case 5 : // CONSTANT_Static_FieldRef
			case 6 : // CONSTANT_Static_MethodRef
				if (!isExternal(b1)) {
					return offset;
				}
				// The top bit is stripped to get the import index. b2 is the class token and b3 is
				// the field or method token. Mode 2 selects fields and mode 3 selects methods.
				b1 = ImportComponent.getPkgID((byte) (b1 & 0x7f));
				int exportAddr = NativeMethods.getPackageExportComponent(b1);
				return ExportComponent.getReference(exportAddr, (short) (b2 & 0xFF), (short) (b3 & 0xFF), (tag == 5)
						? (byte) 2
						: (byte) 3);
			// Tags outside 1..6 link to 0.
			default :
				return 0;
		}
	}

}  // end of class ConstantPoolComponent
