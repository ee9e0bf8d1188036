/*
 * Loads the component tagged 7 and then patches it. process checks the tag at the start of a block
 * before loading, and postProcess rewrites zero catch-type entries and registers the exception
 * table for the newly loaded package. getNArgs reads a method's argument count from its header.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.JCSystem;

class MethodComponent extends Component {

	byte process() throws InstallerException {
		resetSegmentProcessor();

		// parse tag first
		if (theSameBlock || (g_loadComplete[pre_tag] != 0)) {
			byte tag = getByte();
			// A tag outside 1 to 10 is rejected, and any tag other than 7 rewinds the byte just
			// read and returns 2 without loading.
			if ((tag < 1) || (tag > 10))
				InstallerException.throwIt((short) 0x6436);

			if (tag != 7) {
				g_offset -= 1;
				return 2;
			}

			g_offset -= 1;
			Installer.verifyAPDUOrder(tag);
			pre_tag = tag;
		}

		return load();
	}

	void postProcess() throws InstallerException {
		short offset = 0;
		int addr = g_componentAddresses[7];
		short handlerCount = NativeMethods.readByte(addr,
				offset);
		handlerCount &= 0xff;
		offset += 1;

		// Skips the count byte and three 2-byte fields, so the first handler's catch-type short is
		// at offset 7 and the next at 15, each handler taking 8 bytes.
		offset += (2 + 2 + 2);

		short catchTypeIndex = 0;
		for (short i = 0; i < handlerCount; i++) {
			catchTypeIndex = NativeMethods.readShort(addr, offset);
			if (catchTypeIndex == 0) {
				NativeMethods.writeShort(addr, offset, (short) 0xffff);
			}
			offset += (8);
		}

		// The table is registered only when at least one handler exists, inside one transaction.
		if (handlerCount > 0) {
			JCSystem.beginTransaction();
			NativeMethods.addExcTable(PackageMgr.g_newPackageIdentifier);
			JCSystem.commitTransaction();
		}

		setComplete((short) 7);
	}

	  static byte getNArgs (int methodAddr){
		    // Bit 0x80 of the first header byte picks the layout; otherwise nargs is the high
		    // nibble of byte 1, e.g. 0x32 gives 3.
		    if ((NativeMethods.readByte (methodAddr, (short)0)
		         & (byte) 0x80) != (byte)0)
		      // this is a public/protected method, get the nargs field
		      return NativeMethods.readByte(methodAddr,(short)2);  // get the nargs variable
		    // this is a private/package method, get nargs from its HeaderInfo
		     return (byte)
		      ((NativeMethods.readByte (methodAddr, (short)1) >> 4) & 0x0f);
		  }
}
