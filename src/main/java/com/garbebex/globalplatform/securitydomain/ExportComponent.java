/*
 * Handles the Export component (tag 10) of a package being loaded. process passes its segments to
 * the shared loader, and postProcess then rewrites each class, static field and static method
 * offset in the loaded table into a registered reference. getReference later walks the same table
 * to return a rewritten entry for a class token plus a field or method token, as the constant pool
 * linker does for external static references.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

/****************************************************************************************/
/* Subject:        Export Component Handler																								*/
/****************************************************************************************/
class ExportComponent extends Component {

	byte process() throws InstallerException {
		resetSegmentProcessor();
		// A new tag is read only when continuing the same block or after the previous component
		// finished; stepping the offset back lets load see the tag byte again, and any other valid
		// tag ends this segment with status 2.
		if (theSameBlock || g_loadComplete[pre_tag] != 0) {
			byte tag = getByte(); // get the next tag
			if (tag < 1 || tag > 10) {
				InstallerException.throwIt((short) 25654);
			}
			if (tag != 10) { // Is it a Export Component
				g_offset--; // Reset the offset and return segment completed status
				return 2;
			}
			g_offset--; // Verify if the order of APDU is correct
			Installer.verifyAPDUOrder(tag);
			pre_tag = tag;
		}
		return load();
	}

	void postProcess() throws InstallerException {
		short classCount, staticFieldCount, staticMethodCount;
		int runningAddr = g_componentAddresses[10];
		// The first byte is the class count; each class entry is a 2-byte class offset, a field
		// count, a method count, then 2 bytes per static field and per static method.
		classCount = (short) (NativeMethods.readByte(runningAddr++, (short) 0) & 0xFF);
		for (short i = 0; i < classCount; i++) {
			resolveAndAddReference(runningAddr, (byte) 6);
			staticFieldCount = (short) (NativeMethods.readByte(runningAddr, (short) 2) & 0xFF);
			staticMethodCount = (short) (NativeMethods.readByte(runningAddr, (short) 3) & 0xFF);
			runningAddr += 4;
			for (short j = 0; j < staticFieldCount; j++) {
				resolveAndAddReference(runningAddr, (byte) 8);
				runningAddr += 2;
			}
			for (short j = 0; j < staticMethodCount; j++) {
				resolveAndAddReference(runningAddr, (byte) 7);
				runningAddr += 2;
			}
		}
	    setComplete((short) 10);
	}

	/**
	 * The stored offset is read unsigned, added to the base of the given component and registered
	 * under the new package; a zero result aborts with 25636, otherwise the entry is overwritten
	 * in place.
	 */
	void resolveAndAddReference(int addr, byte componentTag) throws InstallerException {
		int ref = NativeMethods.readShort(addr, (short) 0);
		ref &= 0xFFFF;
		short resolved = NativeMethods.addReferenceAddress(ref + g_componentAddresses[componentTag],
		PackageMgr.g_newPackageIdentifier);
		if (resolved == 0) {
			InstallerException.throwIt((short) 25636);
		}
		NativeMethods.writeShort(addr, (short) 0, resolved);
	}

	static short getReference(int exportAddr, short classToken, short token, byte mode) throws InstallerException {
		short offset = 0;
		short classCount = (short) (NativeMethods.readByte(exportAddr, offset) & 0xFF);
		if (classToken >= classCount) {
			InstallerException.throwIt((short) 25671);
		}
		offset++;
		short fieldCount, methodCount, size;
		/**
		 * walk each class descriptor until we find the class we need
		 */
		for (short i = 0; i < classToken; i++) {
			fieldCount = (short) (NativeMethods.readByte(exportAddr, (short) (offset + 2)) & 0xFF);
			methodCount = (short) (NativeMethods.readByte(exportAddr, (short) (offset + 3)) & 0xFF);
			size = (short) (fieldCount + methodCount);
			size *= 2;
			size += 4;
			offset += size;
		}
		fieldCount = (short) (NativeMethods.readByte(exportAddr, (short) (offset + 2)) & 0xFF);
		methodCount = (short) (NativeMethods.readByte(exportAddr, (short) (offset + 3)) & 0xFF);
		// Mode 2 picks a field entry, while mode 3 skips all field entries to pick a method; any
		// other mode reads the class entry itself.
		if (mode == 2) {
			offset += (short) (4 + (short) (token * 2));
		} else if (mode == 3) {
			offset += (short) (4 + (short) (fieldCount * 2) + (short) (token * 2));
		}
		return NativeMethods.readShort(exportAddr, offset);
	}

}  // end of class ExportComponent
