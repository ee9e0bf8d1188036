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
		int m_constAddr = g_componentAddresses[5];
		short count = NativeMethods.readShort(m_constAddr, (short) 0);
		short m_offset = 2;
		for (short i = 0; i < count; i++) {
			short linked = linkOneConstant(
		      NativeMethods.readByte(m_constAddr, m_offset), 
					NativeMethods.readByte(m_constAddr, (short) (m_offset + 1)),
		   	  NativeMethods.readByte(m_constAddr, (short) (m_offset + 2)), 
		      NativeMethods.readByte(m_constAddr, (short) (m_offset + 3)));
			// The linked value overwrites the tag and b1 in place. b2 and b3 are left as they
			// were.
			NativeMethods.writeShort(m_constAddr, m_offset, linked);
			m_offset += 4;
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
		int m_addr;
		short m_offset;
		byte m_b1;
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
			m_offset = Util.makeShort(b1, b2); // CONSTANT_Static_MethodRef
			m_b1 = 6;
		} else {
			m_offset = Util.makeShort(b2, b3);
			m_b1 = (tag == 5) ? (byte) 8 : (byte) 7;
		}

		if (isExternal(b1)) {
			m_offset = calculateExternalReference(m_b1, m_offset);
			m_addr = NativeMethods.getReferenceAddress(m_offset);
			isExternalAddress = true;
		} else if (tag == 6) {
			// Internal CONSTANT_Static_MethodRef with an offset above 0x7FFF:
			// register the method address as a new reference and keep that reference.
			if ((m_offset & 0xFFFF) > 32767) {
				int methodAddress = g_componentAddresses[7] + (m_offset & 0xFFFF);
				m_offset = NativeMethods.addReferenceAddress(methodAddress, PackageMgr.g_newPackageIdentifier);
				if (m_offset == 0) {
					// A zero result from addReferenceAddress is treated as failure.
					InstallerException.throwIt((short) 25636);
				}
				m_addr = 0;
			} else {
				m_addr = m_offset + g_componentAddresses[m_b1];
			}
		} else {
			m_addr = m_offset + g_componentAddresses[m_b1];
		}

		switch (tag) {
			case 1 :
				return m_offset; // CONSTANT_Integer
			case 2 : // CONSTANT_ObjectInstanceCount
				if (isExternalAddress) {
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(m_addr);
				}
				// The high byte is 0 and the low byte is the size that calcInstanceSize returns.
				return Util.makeShort((byte) 0, ClassComponent.calcInstanceSize(m_addr, b3, classCompAddress));
			case 3 : // CONSTANT_VirtualMethodref
				short methodRef = ClassComponent.getVirtualMethodReference(m_addr, b3, isExternalAddress,
						g_componentAddresses[6]);
				if (isExternal(methodRef)) {
					m_addr = NativeMethods.getReferenceAddress(methodRef);
				} else {
					m_addr = methodRef + g_componentAddresses[7];
				}
				// A b3 with its top bit set is replaced before packing. The result is nargs in the
				// high byte and the token in the low byte.
				if ((byte)(b3 & 0x80) != 0) {
					b3 = (byte) ClassComponent.getFixedPkgMethodToken(b3, m_offset);
				}
				return Util.makeShort(MethodComponent.getNArgs(m_addr), b3); // nargs
			case 4 : // CONSTANT_SuperMethodRef
				short m_superClassRef = NativeMethods.readShort(m_addr, (short) 1);
				int m_superClassAddr;
				if (isExternalAddress) {
					// For an external class, the component base switches to that class's own
					// component, so an internal superclass offset is resolved against it.
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(m_addr);
					isExternalAddress = false;
				}
				if (isExternal(m_superClassRef)) {
					m_superClassAddr = NativeMethods.getReferenceAddress(m_superClassRef);
					classCompAddress = ClassComponent.getClassCompAddressForClassAddress(m_superClassAddr);
					isExternalAddress = true;
				} else {
					m_superClassAddr = m_superClassRef + classCompAddress;
				}
				return ClassComponent.getVirtualMethodReference(m_superClassAddr, b3, isExternalAddress,
						classCompAddress);
			case 5 : // CONSTANT_Static_FieldRef
			case 6 : // CONSTANT_Static_MethodRef
				if (!isExternal(b1)) {
					return m_offset;
				}
				// The top bit is stripped to get the import index. b2 is the class token and b3 is
				// the field or method token. Mode 2 selects fields and mode 3 selects methods.
				b1 = ImportComponent.getPkgID((byte) (b1 & 0x7f));
				int m_pkgExpAddr = NativeMethods.getPackageExportComponent(b1);
				return ExportComponent.getReference(m_pkgExpAddr, (short) (b2 & 0xFF), (short) (b3 & 0xFF), (tag == 5)
						? (byte) 2
						: (byte) 3);
			// Tags outside 1..6 link to 0.
			default :
				return 0;
		}
	}

}  // end of class ConstantPoolComponent
