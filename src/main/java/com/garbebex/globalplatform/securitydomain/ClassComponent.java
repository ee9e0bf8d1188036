package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        Class Component Handler																								*/
/****************************************************************************************/
/**
 * class_component: (CAP 2.2: u2 signature_pool_length, signature_pool[]) then interfaces and
 * classes.
 * <ul>
 * <li>interface_info: u1 bitfield (0x80 ACC_INTERFACE, low nibble interface_count),
 * class_ref superinterfaces[interface_count].
 * <li>class_info: u1 bitfield, class_ref super_class_ref (0xFFFF for java.lang.Object),
 * u1 declared_instance_size, u1 first_reference_token, u1 reference_count,
 * u1 public_method_table_base, u1 public_method_table_count, u1 package_method_table_base,
 * u1 package_method_table_count, u2 public_virtual_method_table[], u2 package_virtual_method_table[],
 * implemented_interface_info interfaces[interface_count] { class_ref interface, u1 count,
 * u1 index[count] }.
 * </ul>
 * Linking turns each external class_ref (0x80 | package token, class token) into the reference of
 * that class, so that the VM and later packages follow it with getReferenceAddress. Once the
 * package's own constant pool is linked, the public virtual method tables are turned from offsets
 * into the method component into references, so that subclasses in other packages reach them.
 */
class ClassComponent extends Component {

	private static final short NULL_CLASS_REF = (short) 0xFFFF;

	byte process() throws InstallerException {
		return processTag((byte) 6);
	}

	void postProcess() throws InstallerException {
		int addr = g_componentAddresses[6];
		short size = g_requiredSize[6];
		short offset = firstClassOffset(addr);
		while (offset < size) {
			byte bitfield = NativeMethods.readByte(addr, offset);
			short interfaceCount = (short) (bitfield & 0x0F);
			if ((bitfield & 0x20) != 0) {
				// remote interfaces and classes (ACC_REMOTE) are not supported
				InstallerException.throwIt((short) 0x6A80);
			}
			if ((bitfield & 0x80) != 0) {
				offset++;
				for (short i = 0; i < interfaceCount; i++) {
					linkClassRef(addr, offset);
					offset += 2;
				}
			} else {
				linkClassRef(addr, (short) (offset + 1));
				offset += (short) (10 + 2 * (NativeMethods.readByte(addr, (short) (offset + 7)) & 0xFF)
						+ 2 * (NativeMethods.readByte(addr, (short) (offset + 9)) & 0xFF));
				for (short i = 0; i < interfaceCount; i++) {
					linkClassRef(addr, offset);
					offset += (short) (3 + (NativeMethods.readByte(addr, (short) (offset + 2)) & 0xFF));
				}
			}
		}
		setComplete((short) 6);
	}

	/** The offset of the first interface or class: after the signature pool in CAP 2.2. */
	private static short firstClassOffset(int addr) {
		if (g_capMinor == 1) {
			return 0;
		}
		return (short) (2 + NativeMethods.readShort(addr, (short) 0));
	}

	/** Turns the external class_ref at this offset into the reference of its class. */
	private static void linkClassRef(int addr, short offset) throws InstallerException {
		short ref = NativeMethods.readShort(addr, offset);
		if (ref != NULL_CLASS_REF && isExternal(ref)) {
			NativeMethods.writeShort(addr, offset, calculateExternalReference((byte) 6, ref));
		}
	}

	/**
	 * Turns the public virtual method table entries of the package's classes (offsets into its
	 * method component) into references to the methods.
	 */
	static void linkVirtualMethodTables() throws InstallerException {
		int addr = g_componentAddresses[6];
		short size = g_requiredSize[6];
		short offset = firstClassOffset(addr);
		while (offset < size) {
			byte bitfield = NativeMethods.readByte(addr, offset);
			short interfaceCount = (short) (bitfield & 0x0F);
			if ((bitfield & 0x80) != 0) {
				offset += (short) (1 + 2 * interfaceCount);
				continue;
			}
			short publicCount = (short) (NativeMethods.readByte(addr, (short) (offset + 7)) & 0xFF);
			short packageCount = (short) (NativeMethods.readByte(addr, (short) (offset + 9)) & 0xFF);
			for (short i = 0; i < publicCount; i++) {
				short entry = (short) (offset + 10 + 2 * i);
				short method = NativeMethods.readShort(addr, entry);
				if (method != (short) 0xFFFF && !isExternal(method)) {
					short ref = NativeMethods.addReferenceAddress(g_componentAddresses[7] + (method & 0xFFFF),
							PackageMgr.g_newPackageIdentifier);
					if (ref == 0) {
						InstallerException.throwIt((short) 25636);
					}
					NativeMethods.writeShort(addr, entry, ref);
				}
			}
			offset += (short) (10 + 2 * publicCount + 2 * packageCount);
			for (short i = 0; i < interfaceCount; i++) {
				offset += (short) (3 + (NativeMethods.readByte(addr, (short) (offset + 2)) & 0xFF));
			}
		}
	}

	/** Returns the address of the class component holding the class at this address. */
	static int getClassCompAddressForClassAddress(int classAddr) {
		return PackageMgr.getBlockAddress(classAddr);
	}

	/**
	 * The linked offset of an instance field: the instance fields of the superclasses come first,
	 * so it is the sum of their declared_instance_size plus the field token.
	 */
	static byte calcInstanceSize(int classAddr, byte token, int classCompAddress) {
		short size = 0;
		short superRef = NativeMethods.readShort(classAddr, (short) 1);
		while (superRef != NULL_CLASS_REF) {
			if (isExternal(superRef)) {
				classAddr = NativeMethods.getReferenceAddress(superRef);
				classCompAddress = getClassCompAddressForClassAddress(classAddr);
			} else {
				classAddr = classCompAddress + (superRef & 0xFFFF);
			}
			size += (short) (NativeMethods.readByte(classAddr, (short) 3) & 0xFF);
			superRef = NativeMethods.readShort(classAddr, (short) 1);
		}
		return (byte) (size + (token & 0xFF));
	}

	/**
	 * Finds the virtual method table entry of a method token, in the class or the nearest
	 * superclass that declares it: a public token (top bit clear) in the public table, a package
	 * token in the package table. The entry is an offset into the method component of the
	 * package being linked, or a reference.
	 */
	static short getVirtualMethodReference(int classAddr, byte token, boolean isExternalAddress,
			int classCompAddress) throws InstallerException {
		boolean isPackageToken = (token & 0x80) != 0;
		short t = (short) (token & 0x7F);
		while (true) {
			short publicBase = (short) (NativeMethods.readByte(classAddr, (short) 6) & 0xFF);
			short publicCount = (short) (NativeMethods.readByte(classAddr, (short) 7) & 0xFF);
			if (isPackageToken) {
				short packageBase = (short) (NativeMethods.readByte(classAddr, (short) 8) & 0xFF);
				short packageCount = (short) (NativeMethods.readByte(classAddr, (short) 9) & 0xFF);
				if (t >= packageBase && (short) (t - packageBase) < packageCount) {
					return NativeMethods.readShort(classAddr,
							(short) (10 + 2 * publicCount + 2 * (t - packageBase)));
				}
			} else if (t >= publicBase && (short) (t - publicBase) < publicCount) {
				return NativeMethods.readShort(classAddr, (short) (10 + 2 * (t - publicBase)));
			}
			short superRef = NativeMethods.readShort(classAddr, (short) 1);
			if (superRef == NULL_CLASS_REF) {
				InstallerException.throwIt((short) 0x6A80);
			}
			if (isExternal(superRef)) {
				classAddr = NativeMethods.getReferenceAddress(superRef);
				classCompAddress = getClassCompAddressForClassAddress(classAddr);
			} else {
				classAddr = classCompAddress + (superRef & 0xFFFF);
			}
		}
	}

	/**
	 * The token of a package method (top bit set) as the VM dispatches it: package methods follow
	 * the public methods of the class, so it is the class's public_method_table_base plus
	 * public_method_table_count plus the package token.
	 */
	static short getFixedPkgMethodToken(byte token, short classRef) {
		int classAddr = g_componentAddresses[6] + (classRef & 0xFFFF);
		return (short) ((NativeMethods.readByte(classAddr, (short) 6) & 0xFF)
				+ (NativeMethods.readByte(classAddr, (short) 7) & 0xFF) + (token & 0x7F));
	}
}
