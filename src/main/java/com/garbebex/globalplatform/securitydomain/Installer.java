/*
 * Handles the GlobalPlatform INSTALL and LOAD commands for a security domain, reading each command
 * from the shared APDU buffer g_buffer. INSTALL with P1 0x02 resets the linker and the package
 * manager and arms the block counter. Each LOAD block is then fed to the component linkers in
 * f_linkers, one component number at a time, and the block marked last commits the package inside
 * a transaction. The other INSTALL variants parse the TLV-coded command data, check privileges and
 * create or update applets through AppletMgr. Any failure restores PackageMgr and reports a status
 * word through echoError.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.garbebex.care.Event;
import com.garbebex.care.ToolKitAppInstaller;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public class Installer extends Component {
	/**
	 * Index of the native flag that load and install clear while they run; load sets it back to
	 * true at its end, install restores the value it found.
	 */
	public static final byte PROCESS_METHOD_FLAG = 1;
	/**
	 * Linker per CAP component number: the constructor fills slots 1 to 10 and slot 0 stays null,
	 * so gp_componentNum must stay within 1..10 when processComponent indexes it.
	 */
	static Component[] f_linkers;
	static byte f_downloadTag[] = { 0, 1, 2, 4, 3, 6, 7, 8, 10, 5, 9, 0 };

	/**
	 * download order.
	 */
	static byte f_downloadOrder[] = { 0, 1, 2, 4, 3, 9, 5, 6, 7, 10, 8, 0 };

	/**
	 * Toolkit data built while parsing install parameters; it stays null unless SIM or UICC
	 * toolkit parameters create it.
	 */
	private ToolKitAppletInfo telInfo;

	/**
	 * Registers an InstallerException instance with the runtime as an entry object and builds the
	 * linker table; the buffer is stored in the shared g_buffer that every parser here reads.
	 */
	Installer(byte[] buffer) {
		NativeMethods.setJCREentry(new InstallerException((short) 0), true);
		g_buffer = buffer;
		f_linkers = new Component[11];
		f_linkers[1] = new HeaderComponent();
		f_linkers[2] = new DirectoryComponent();
		f_linkers[3] = new ImportComponent();
		f_linkers[4] = new AppletComponent();
		f_linkers[5] = new ClassComponent();
		f_linkers[6] = new MethodComponent();
		f_linkers[7] = new StaticFieldComponent();
		f_linkers[8] = new ExportComponent();
		f_linkers[9] = new ConstantPoolComponent();
		f_linkers[10] = new ReferenceLocationComponent();
	}

	/**
	 * Single shared instance, created lazily by getInstaller.
	 */
	static Installer myInstaller;

	/**
	 * Get installer object.
	 *
	 * @param buffer
	 *            APDU buffer
	 * @return installer
	 */
	public static Installer getInstaller(byte[] buffer) {
		// The buffer argument only matters on the first call; later calls return the existing
		// instance and ignore it.
		if (myInstaller == null)
			myInstaller = new Installer(buffer);

		return myInstaller;
	}

	/**
	 * Load process. Process load command. If any error occurred, then load
	 * operation will be aborted and reset the state.
	 *
	 * @param buf
	 *            APDU buffer
	 * @param len
	 *            length of data
	 */
	public void load(byte[] buf, short len) {
		NativeMethods.setFlag(PROCESS_METHOD_FLAG, false);

		try {
			// check p1,p2
			boolean is_lastOne = false;
			// P1 marks the last block (0x80) or a further block (0x00); P2 is the block number,
			// which must start at zero and rise by one per block.
			byte P1 = g_buffer[2];
			byte P2 = g_buffer[3];

			g_dataSize = len;

			// must select a package before
			if (PackageMgr.g_packageInProcess == -1)
				ISOException
						.throwIt((short) 0x6985);

			if (P1 == (byte) 128)
				is_lastOne = true;
			else if (P1 == 0x00)
				is_lastOne = false;
			else
				ISOException
						.throwIt((short) 0x6A86);

			// must be zero before.
			if ((pre_p2 == -1) && (P2 != 0x00))
				ISOException
						.throwIt((short) 0x6A86);

			// The first block carries the load file header: the scan looks from the data field
			// start for tag 0xC4 and leaves gp_offset just past its length field, counted from the
			// data field and not from the APDU start. For example, 0xC4 at APDU offset 5 with a
			// one-byte length gives 5 - 5 + 2 = 2; the 0x81 and 0x82 length forms add one and two
			// bytes more. A first length byte of 0, 0x80 or 0x83 upward is rejected.
			if (P2 == 0x00) {
				gp_offset = 5;
				// check tag C4 and then skip it.

				preDAPVerify();

				while (true) {
					if ((byte) 0xC4 == g_buffer[gp_offset]) {
						// skip tag C4's size
						if (g_buffer[gp_offset + 1] >= 1
								&& g_buffer[gp_offset + 1] <= 127)
							gp_offset = (short) (gp_offset - 5 + 2);
						else if ((byte) 0x81 == g_buffer[gp_offset + 1])
							gp_offset = (short) (gp_offset - 5 + 3);
						else if ((byte) 0x82 == g_buffer[gp_offset + 1])
							gp_offset = (short) (gp_offset - 5 + 4);
						else
							ISOException
									.throwIt((short) 0x6A80);
						break;
					} else {
						// Fails with 6A80 once the last data byte has been checked without finding
						// 0xC4.
						if ((gp_offset >= 5 + len - 1))
							ISOException
									.throwIt((short) 0x6A80);
						gp_offset++;
					}
				}
				pre_p2 = P2;
			} else {
				// neither one nor zero.
				gp_offset = 0;

				// Later blocks start at data offset zero and must be numbered exactly one above
				// the previous block; the byte cast lets the counter wrap from 127 to -128.
				if (P2 != (byte) (pre_p2 + 1))
					ISOException
							.throwIt((short) 0x6A86);
				pre_p2 = P2;
			}

			if (dapVerify)
				DAPVerify(is_lastOne);

			boolean complete = false;
			// A component that finishes lets the loop move on within the same block; one that
			// needs more data ends the loop until the next block arrives.
			while (gp_componentNum <= 10) {
				complete = processComponent();
				if (complete) {
					g_componentSize = 0;

					saveComp = 0;
					theSameBlock = true;
				} else {
					// Before the next block, offsets restart at zero; when saveComp is 1,
					// g_componentSize drops by g_max - comp_offset (for example 200 - 120 = 80)
					// and comp_offset goes back to 5.
					if (!is_lastOne) {
						theSameBlock = false;
						gp_offset = 0;

						if (1 == saveComp) {
							g_componentSize -= (short) (g_max - comp_offset);
							comp_offset = 5;
						}
					}
					break;
				}
			}

			// Only P1 decides completion: the last block resets the component counter and offsets
			// for the next load and commits, whichever component the loop stopped at.
			if (is_lastOne) {
				gp_componentNum = 1;
				gp_offset = 0;
				g_offset = 0;
				complete = true;
			} else
				complete = false;

			if (complete) {
				// CAP file is loaded successfully.
				boolean toCommit = false;

				if (PackageMgr.g_tempMemoryAddress != 0)
					PackageMgr.freeTempMemory();

				// A transaction is opened only when none is active, and only the one opened here
				// is committed, so the package state change and PackageMgr.commit run inside one
				// transaction.
				if (JCSystem.getTransactionDepth() == 0) {
					JCSystem.beginTransaction();
					toCommit = true;
				}

				// change the package state to Inited.
				PackageMgr.thePkgState[PackageMgr.g_newPackageIdentifier] = 1;

				pkgAssociateSD();

				if (PackageMgr.g_newPackage != null) {
					NativeMethods.installDebugInfo(g_pkgAIDLength,
							g_pkgAID, g_componentAddresses);
				}

				PackageMgr.commit();

				if (toCommit)
					JCSystem.commitTransaction();
				g_currentState = 0;
			}
		} catch (ISOException e) {
			PackageMgr.restore();
			echoError(e.getReason());
		} catch (InstallerException e) {
			inited = 0;
			PackageMgr.restore();
			echoError(e.getReason());
		} catch (Exception e) {
			inited = 0;
			PackageMgr.restore();
			echoError((short) 0x6982);
		}

		// Set back to true, not to its earlier value as install does.
		NativeMethods.setFlag(PROCESS_METHOD_FLAG, true);
	}

	/**
	 * Hook called while committing a loaded package; does nothing in this class.
	 */
	public void pkgAssociateSD() {
	}

	/**
	 * Hook called after an applet is created, with the new applet number and the security domain
	 * of its package; does nothing in this class.
	 */
	public void appAssociateSD(byte appID, byte sdID) {
	}

	/**
	 * Install process. Process install command. If any error occurred, then
	 * install operation will be aborted and reset the state.
	 *
	 * @param buffer
	 *            APDU buffer
	 */
	void install(byte[] buffer) {
		// The previous flag value is kept and restored at the end, so install also works while the
		// flag is already cleared.
		boolean inProcess = NativeMethods.getFlag(PROCESS_METHOD_FLAG);
		NativeMethods.setFlag(PROCESS_METHOD_FLAG, false);

		try {
			byte ins = g_buffer[1];
			byte p1 = g_buffer[2];

			if (ins != SD.INS_INSTALL)
				return;

			// Any other P1 passes through with no action.
			switch (p1) {
			case 0x02:
				// Starts a new load. pre_p2 = -1 forces the first LOAD block to carry P2 zero, and
				// pre_tag = 0 makes verifyAPDUOrder skip its order check for the first component.
				resetLinker();
				PackageMgr.reset();
				if (PackageMgr.g_newPackageIdentifier == -1)
					InstallerException
							.throwIt((short) 0x6437);
				pre_p2 = (byte) (-1);
				pre_tag = 0;
				break;

			// Both P1 values share one path; installForInstallAndSelectable reads P1 again to
			// choose the initial applet state.
			case 0x0C:
			case 0x04:
				installForInstallAndSelectable(buffer);
				break;

			case 0x10:
				installForExtradition(buffer);
				break;

			case 0x08:
				installForMakeSelectable(buffer);
				break;
			}
		} catch (ISOException e) {
			PackageMgr.restore();
			echoError(e.getReason());
		} catch (InstallerException e) {
			inited = 0;
			PackageMgr.restore();
			echoError(e.getReason());
		} catch (Exception e) {
			inited = 0;
			PackageMgr.restore();
			// Unexpected exceptions report 6424 here, unlike 6982 in load.
			echoError((short) 0x6424);
		}

		NativeMethods.setFlag(PROCESS_METHOD_FLAG, inProcess);
	}

	/**
	 * Hook for P1 0x10; does nothing in this class.
	 */
	public void installForExtradition(byte[] buffer) {
	}

	/**
	 * Install for make selectable. Checks the command data and sets the
	 * applet state to selectable.
	 *
	 * @param buffer
	 *            APDU buffer
	 */
	public void installForMakeSelectable(byte[] buffer) {
		// The data expected from offset 5: a zero load file AID length, a zero module AID length,
		// the application AID as LV, a one-byte privilege LV, then zero parameter and token
		// lengths.
		byte[] theISO7816Data = g_buffer;
		byte theOffset = 5;
		byte testData = g_buffer[theOffset++];

		// check data segment, 00
		if (testData != 0) {
			ISOException
					.throwIt((short) 0x6A80);
		}

		testData = g_buffer[theOffset++];
		if (testData != 0) {
			ISOException
					.throwIt((short) 0x6A80);
		}

		byte theAIDLength = theISO7816Data[theOffset++];
		PrivAccess.checkAIDLength(theAIDLength);
		// The lookup runs before the privilege length check, but an unknown AID (-1) is reported
		// only after that check, with 6A88.
		byte appletIdentifier = AppletMgr.findApplet(theISO7816Data, theOffset,
				theAIDLength);
		theOffset += theAIDLength;

		// privilege length
		testData = theISO7816Data[theOffset++];
		if (testData != 1) { // privileges must be one byte
			ISOException
					.throwIt((short) 0x6A80);
		}

		if (-1 == appletIdentifier)
			ISOException.throwIt((short) 0x6A88);

		// the applet must be in state 3.
		if (AppletMgr.getAppState(appletIdentifier) != 3)
			ISOException
					.throwIt((short) 0x6A80);

		// Privilege bit 0x04 is granted only while applet 0 holds it. Applet 0's privilege byte is
		// then overwritten with 0x9A (-102), and the target becomes the default selected applet.
		// Without the bit, no privilege is set.
		if ((g_buffer[theOffset] & 0x04) == 0x04) {
			if (AppletMgr.isPrivileged((byte) 0, (byte) 0x04))
				AppletMgr.theAppTable[0].privilege = (byte) -102;
			else
				ISOException.throwIt((short) 0x6985);

			// set the requested privilege
			AppletMgr.setAppPrivilege(appletIdentifier,
					theISO7816Data, theOffset, testData);
			// then it can be selected as default one.
			AppletMgr.setDefaultSelected(appletIdentifier);
		}

		// Skips the single privilege byte. The || reads the token length only when the parameter
		// length is zero, and either nonzero byte gives 6A80.
		theOffset += testData;
		// check application parameters, 00.
		testData = theISO7816Data[theOffset++];
		if ((testData != 0)
				|| ((testData = theISO7816Data[theOffset++]) != 0)) {
			ISOException
					.throwIt((short) 0x6A80);
		}

		AppletMgr.setAppState(appletIdentifier, (byte) 7);
	}

	/**
	 * Validates INSTALL for install data up to the token and returns the offset of the install
	 * parameters length byte. The load file AID and the module AID must resolve to the same
	 * package, else 6A88; the application AID must match no existing package or applet. For
	 * example, AID lengths 5, 6 and 6 put the privilege length at 25, the privilege at 26 and the
	 * returned offset at 27.
	 */
	private short checkInstallForInstall() {
		byte[] theISO7816Data = g_buffer;
		short theOffset;
		byte theLength;
		byte loadFileIdentifier;
		byte modulePackageIdentifier;

		byte temp;

		theOffset = 5; // start of the command data

		// Executable Load File AID
		theLength = theISO7816Data[theOffset++];
		PrivAccess.checkAIDLength(theLength);
		loadFileIdentifier = PackageMgr.findPkgID(theISO7816Data,
				theOffset, theLength);
		theOffset += theLength;

		// Executable Module AID
		theLength = theISO7816Data[theOffset++];
		PrivAccess.checkAIDLength(theLength);
		temp = PackageMgr.getAppletInfo(theISO7816Data, theOffset,
				theLength, (byte) 2);
		theOffset += theLength;

		// Application AID
		theLength = theISO7816Data[theOffset++];
		PrivAccess.checkAIDLength(theLength);
		modulePackageIdentifier = temp;

		if (-1 == modulePackageIdentifier)
			ISOException.throwIt((short) 0x6A88);
		if (loadFileIdentifier != modulePackageIdentifier)
			ISOException.throwIt((short) 0x6A88);

		// check applet is already exist or not.
		short pkgID = PackageMgr.findPkgID(theISO7816Data, theOffset, theLength);
		if (pkgID != -1)
			invalidParaCheck();

		pkgID = AppletMgr.findApplet(theISO7816Data, theOffset, theLength);
		if (pkgID != -1)
			invalidParaCheck();

		// Check application privileges
		theOffset += theLength;
		theLength = theISO7816Data[theOffset++];
		if (theLength != 1)
			ISOException
					.throwIt((short) 0x6A80);
		temp = PackageMgr.getPkgContext(modulePackageIdentifier);
		privilegeCheck(theOffset, temp);

		theOffset += theLength;
		short installParametersStartOffset = theOffset;
		// Install parameter

		// Install parameter length
		theLength = theISO7816Data[theOffset++];
		// The length byte is signed, so values above 127 read as negative and are rejected.
		if (theLength < 0)
			ISOException
					.throwIt((short) 0x6A80);

		theOffset += theLength;

		// Install token data, value equals to zero.
		theLength = theISO7816Data[theOffset++];
		if (theLength != 0)
			ISOException
					.throwIt((short) 0x6A80);

		return installParametersStartOffset;
	}

	/**
	 * Reads an unsigned length at off and fails with 6A80 when the value's last byte, off + L,
	 * lies past boundary. For example, off 10 and L 5 pass with boundary 15 and fail with 14.
	 * Callers pass the offset of the length byte and step past it themselves.
	 */
	private short checkLV(short off, short boundary) {
		short L = (short) (g_buffer[off] & 0xFF);
		if ((short) (off + L) > boundary) {
			ISOException.throwIt((short) 0x6A80);
		}

		return L;
	}

	/**
	 * Called after each TLV; fails with 6A80 once parsing has moved past boundary.
	 */
	private void postProcessLV(short off, short boundary) {
		if (off > boundary) {
			ISOException
					.throwIt((short) 0x6A80);
		}
	}

	/**
	 * Walks the system parameter TLVs from off for bound bytes. A memory tag with length 0 is
	 * accepted but not recorded; otherwise its value must be two bytes. If the SIM tag is present,
	 * both memory tags must also be present with two-byte values (checkBit 0x07). Unknown tags are
	 * skipped using their signed length byte.
	 */
	private short processInstallSystemPara(short off, short bound) {
		short boundary = (short) (off + bound);
		short offset = off;
		short L; // temp for Length.
		short checkBit = 0;

		while (offset < boundary) {
			switch (g_buffer[offset++]) {
			case TAG_SIM_PARAMETER:
				// checkLV reads the length byte and offset++ steps past it, so processPara
				// receives the value start and the length.
				L = checkLV(offset++, boundary);
				offset = processPara(offset, L, true);
				checkBit |= 0x04;
				break;
			case TAG_NONVOLATILE_MEMORY_PARAMETER:
				L = g_buffer[offset++];
				if (L == 0)
					break;
				if (L != 2)
					ISOException
							.throwIt((short) 0x6A80);
				else
					offset += 2;
				checkBit |= 0x01;
				break;
			case TAG_VOLATILE_MEMORY_PARAMETER:
				L = g_buffer[offset++];
				if (L == 0)
					break;
				if (L != 2)
					ISOException
							.throwIt((short) 0x6A80);
				else
					offset += 2;
				checkBit |= 0x02;
				break;
			default:
				L = g_buffer[offset++];
				offset += L;
			}
			postProcessLV(offset, boundary);
		}

		if ((checkBit & 0x0004) == 0x04) {
			if ((checkBit & 0x07) != 0x07)
				ISOException
						.throwIt((short) 0x6A80);
		}

		return offset;
	}

	/**
	 * Parses the install parameters field starting at off, the byte after its length. Applet
	 * parameters (C9) are required and only the last C9 is kept; EF and EA go to their own
	 * parsers, and any other tag gives 6A80.
	 */
	private short processInstallForInstallPara(short off, short bound) {
		short appParaOff = -1;
		short appParaL = 0;
		short L = 0;
		short boundary = (short) (off + bound);
		short offset = off;

		telInfo = null;

		while (offset < boundary) {
			switch (g_buffer[offset++]) {
			case TAG_INSTALL_APPLET_PARAMETER:
				appParaOff = offset;
				appParaL = checkLV(offset++, boundary);
				offset += appParaL;
				break;
			case TAG_INSTALL_SYSTEM_PARAMETER:
				L = checkLV(offset++, boundary);
				offset = processInstallSystemPara(offset, L);
				break;
			case TAG_INSTALL_UICC_SYSTEM_PARAMETER:
				L = checkLV(offset++, boundary);
				offset = processInstallUiccPara(offset, L);
				break;
			default:
				ISOException
						.throwIt((short) 0x6A80);
			}
			postProcessLV(offset, boundary);

		}

		if (appParaOff == -1)
			ISOException
					.throwIt((short) 0x6A80);

		// Moves the C9 length and value over the install parameters length byte at off - 1, so the
		// applet parameters follow the privilege field directly as an LV. The result, off +
		// appParaL, is one past the copied value: with off 28 and a three-byte value, bytes 27..30
		// hold the LV and 31 is returned.
		Util.arrayCopyNonAtomic(g_buffer, appParaOff, g_buffer,
				(short) (off - 1), (short) (1 + appParaL));
		offset = (short) (off + appParaL);

		return offset;
	}

	/**
	 * Install process. If any error occurred, then install operation will be
	 * aborted and reset the state.
	 *
	 * @param buffer
	 *            APDU buffer
	 */
	public void installForInstallAndSelectable(byte[] buffer)
			throws InstallerException {
		short theOffset = checkInstallForInstall();
		short theLength;

		short length = (short) (g_buffer[4] & 0xFF);
		length += 4; // plus the Lc offset, giving the end of the data field

		// Bounded by Lc + 4, the offset of the last data byte; theOffset then moves to the first
		// parameter byte.
		theLength = checkLV(theOffset++, length);
		theOffset = processInstallForInstallPara(theOffset, theLength);

		// telInfo is still null here when no SIM or UICC toolkit parameters were present.
		ToolKitAppletInfo.checkTelInfoParam(telInfo);

		byte AIDLength;
		short AIDOffset = 5;
		AIDLength = g_buffer[AIDOffset];
		AIDOffset++;
		// The data starts with the load file AID LV at offset 5, so appletOffset lands on the
		// module AID length byte.
		short appletOffset = (short) (AIDOffset + AIDLength);

		setInstallerState((byte) 4);
		// install the applet.
		AIDLength = PackageMgr.findPkgID(g_buffer, AIDOffset,
				AIDLength);
		// AIDLength now holds the load file's package number, not a length; below it is reused
		// again for the new applet number.
		AppletMgr.setCurrentAppletIndex(g_buffer, (short)(appletOffset + 1), g_buffer[appletOffset], AIDLength);

		byte sdID = PackageMgr.getPkgAssociateSD(AIDLength);

		// P1 0x04 creates the applet in state 3, and P1 0x0C creates it in state 7.
		byte status = 3;
		if ((byte) 0x0c == g_buffer[2])
			status = 7;

		// The span passed runs from the module AID length byte to the end of the copied applet
		// parameters: module AID, application AID, privileges and applet parameters as consecutive
		// LVs. In the example layout this is 11 up to 31, giving length 20.
		AIDLength = AppletMgr
				.createApplet(
						g_buffer,
						appletOffset,
						(byte) (theOffset - appletOffset),
						PackageMgr.getPkgContext(AIDLength),
						telInfo, status);
		if (AIDLength != -1) {
			AppletMgr.setDefaultSelected(AIDLength);
			appAssociateSD(AIDLength, sdID);
		} else {
			InstallerException.throwIt((short) 0x6444);
		}

		setInstallerState((byte) 0);

		// processPara and processInstallUiccPara begin a transaction when they create telInfo, and
		// nothing here commits it; any transaction still open is aborted.
		if (JCSystem.getTransactionDepth() != 0)
			JCSystem.abortTransaction();
	}

	/**
	 * Runs init on the first call for a component (inited 0), then process. A result of 0 means
	 * more data is needed. A result of 1 runs postProcess and advances. A result of 3 also runs
	 * postProcess, advances and clears saveComp, but stops the current block. Any other result
	 * advances without postProcess. Returns true only when the caller may continue within the same
	 * block.
	 */
	boolean processComponent() throws Exception {
		boolean retValue = false;
		byte result = 0;

		if (1 == inited) { // has been initiated by init()
			result = f_linkers[gp_componentNum].process();
			if (result == 0) {
				retValue = false;
			} else if (1 == result) { // this component complete.
				f_linkers[gp_componentNum].postProcess();
				inited = 0;
				gp_componentNum++;
				retValue = true;
			} else if (3 == result) {// new blocks, but the gp_offset is
				// still zero.
				f_linkers[gp_componentNum].postProcess();
				inited = 0;
				saveComp = 0;

				gp_componentNum++;
				retValue = false;
			} else {
				inited = 0;
				gp_componentNum++;
				retValue = true;
			}
			return retValue;
		} else {
			f_linkers[gp_componentNum].init();
			inited = 1;
			result = f_linkers[gp_componentNum].process();
			if (result == 0) {
				retValue = false;
			} else if (1 == result) { // this component complete.
				f_linkers[gp_componentNum].postProcess();
				inited = 0;
				gp_componentNum++;
				retValue = true;
			} else if (3 == result) {// new blocks, but the gp_offset is
				// still zero.
				f_linkers[gp_componentNum].postProcess();
				inited = 0;
				saveComp = 0;
				gp_componentNum++;
				retValue = false;
			} else {
				inited = 0;
				gp_componentNum++;
				retValue = true;
			}
		}

		return retValue;
	}

	/**
	 * Checks command order before each component, using g_currentState and the completion flags in
	 * g_loadComplete. A state of -1 always fails with 6421, after first clearing entries 1 and 9
	 * when a last block carries tag 0x0a. INS 0xB8 needs state 0 and equal entries 1 and 9.
	 */
	static void verifyAPDUOrder(byte current_tag) throws InstallerException {
		byte ins = g_buffer[1];

		if (g_currentState == -1) {
			if ((g_buffer[2] == (byte) 0x80) && (current_tag == 0x0a)) {
				g_loadComplete[1] = 0;
				g_loadComplete[9] = 0;
			}
			InstallerException
					.throwIt((short) 0x6421);
		}

		switch (ins) {
		case (byte) 0xbe:
			break;

		case (byte) 0xb8:
			if (g_currentState != 0
					|| (g_loadComplete[1] != g_loadComplete[9])) {
				InstallerException
						.throwIt((short) 0x6425);
			}
			g_currentState = 0;
			break;

		case SD.INS_LOAD:
			if (pre_tag < 1)
				break;
			// f_downloadOrder maps each tag to a rank. A lower rank than the previous tag fails.
			// The same or the next rank requires the previous tag to be complete. A jump of more
			// than one fails, as with previous rank 4 and current rank 6, except in the two cases
			// below.
			if (f_downloadOrder[current_tag] < f_downloadOrder[pre_tag])
				InstallerException
						.throwIt((short) 0x6422);

			else if (f_downloadOrder[current_tag] > (byte)(f_downloadOrder[pre_tag] + 1)) {

				// Tag 6 may skip ahead when the next expected rank is 4 and g_capFlags bit 0x04 is
				// clear; tag 5 may when it is 8 and bit 0x02 is clear.
				if (current_tag == 6
						&& (byte)(f_downloadOrder[pre_tag] + 1) == 4
						&& (g_capFlags & 0x04) == 0)
					break;
				else if (current_tag == 5
						&& (byte)(f_downloadOrder[pre_tag] + 1) == 8
						&& (g_capFlags & 0x02) == 0)
					break;
				InstallerException
						.throwIt((short) 0x6422);
			} else {
				if (g_loadComplete[pre_tag] == 0)
					InstallerException
							.throwIt((short) 0x6422);
			}

			break;

		default:
			// all other instructions are not supported.
			InstallerException.throwIt((short) 0x6D00);
			break;
		}
	}

	/**
	 * Rejects privilege bits 0x80, 0x40, 0x20 and 0x01 with 6A80. Bit 0x04 passes only while
	 * applet 0 holds it, and then applet 0's privilege byte is rewritten to 0x9A before the new
	 * applet exists.
	 */
	public void privilegeCheck(short theOffset, byte pkgContext) {
		byte privileges = g_buffer[theOffset];

		if ((privileges & (byte) 0x80) == (byte) 0x80)
			ISOException
					.throwIt((short) 0x6A80);

		if ((privileges & (byte) 0x40) == 0x40)
			ISOException
					.throwIt((short) 0x6A80);

		if ((privileges & (byte) 0x20) == 0x20)
			ISOException
					.throwIt((short) 0x6A80);

		if ((privileges & 0x04) == 0x04) {
			if (AppletMgr.isPrivileged((byte) 0, (byte) 0x04))
				AppletMgr.theAppTable[0].privilege = (byte) -102;
			else
				invalidParaCheck();
		}

		if ((privileges & (byte) 0x01) == 0x01)
			ISOException
					.throwIt((short) 0x6A80);
	}

	/**
	 * Verification hooks: the first runs on each block with P2 zero, the second on every block
	 * when dapVerify is set; both are empty in this class.
	 */
	public void preDAPVerify() {
	}

	public void DAPVerify(boolean isLastOne) {
	}

	/**
	 * Always throws 6A80; it is public and non-final, so it can be overridden.
	 */
	public void invalidParaCheck() {
		ISOException
				.throwIt((short) 0x6A80);
	}

	/**
	 * Fails if SIM parameters or an earlier EA entry already created telInfo; otherwise it opens a
	 * transaction and creates it. Tags 0x80, 0x81 and 0x82 fill telInfo, a C3 entry must be empty,
	 * and other tags are skipped.
	 */
	private short processInstallUiccPara(short uiccParaOff, short uiccParaLen) {
		short offset = uiccParaOff;
		short boundary = (short) (offset + uiccParaLen);

		if (telInfo != null)
			ISOException
					.throwIt((short) 0x6A80);

		JCSystem.beginTransaction();

		telInfo = new ToolKitAppletInfo();

		while (offset < boundary) {
			switch (g_buffer[offset++]) {
			case TAG_INSTALL_UICC_TOOLKIT_PARAMETER:
				// Arguments are evaluated left to right: offset + 1 is taken while offset still
				// points at the length byte, then checkLV reads that byte and advances past it.
				offset = processPara((short) (offset + 1), checkLV(offset++, boundary),
						false);
				break;
			case TAG_INSTALL_UICC_ACCESS_APPLICATION_PARAMETER:
				uiccParaLen = checkLV(offset++, boundary);
				telInfo.initUiccAccessDomain(g_buffer, offset, uiccParaLen);
				offset += uiccParaLen;
				break;
			case TAG_INSTALL_UICC_ADMIN_ACCESS_APPLICATION_PARAMETER:
				uiccParaLen = checkLV(offset++, boundary);
				telInfo.initUiccAdminAccessDomain(g_buffer, offset,
						uiccParaLen);
				offset += uiccParaLen;
				break;
			case (byte) 0xC3: // DAP
				if (g_buffer[offset++] != 0)
					ISOException
							.throwIt((short) 0x6A80);
				break;
			default:
				uiccParaLen = checkLV(offset++, boundary);
				offset += uiccParaLen;
				break;
			}
			postProcessLV(offset, boundary);

		}

		return offset;
	}

	/**
	 * With flag set (the SIM path), creates telInfo under a new transaction and first reads an
	 * access domain LV; otherwise the caller has already created telInfo. Menu entries follow,
	 * then these optional fields in order: maximum channels (default 1), minimum security level,
	 * TAR list and, when flag is not set, maximum services.
	 */
	private short processPara(short off, short bound, boolean flag) {
		short boundary = (short) (off + bound);
		short offset = off;
		short L;
		if (flag) {
			if (telInfo != null) {
				ISOException
						.throwIt((short) 0x6A80);
			}

			JCSystem.beginTransaction();
			telInfo = new ToolKitAppletInfo();
			L = checkLV(offset++, boundary);
			telInfo.initApduAccessDomain(g_buffer, offset, L);
			offset += L;
			postProcessLV(offset, boundary);
		}

		offset = ToolKitAppInstaller.setupMenuEntry(telInfo, g_buffer, offset);
		postProcessLV(offset, boundary);

		if (offset < boundary)
			telInfo.maxChannels = g_buffer[offset++];
		else
			telInfo.maxChannels = 1;

		if (offset < boundary) {
			L = g_buffer[offset++];
			// A nonzero length must be 2 with a first byte of 01; the second byte becomes msl.
			if (L > 0) {
				if (L != 2)
					ISOException
							.throwIt((short) 0x6A80);
				if (g_buffer[offset++] != 1) // must be 01
					ISOException
							.throwIt((short) 0x6A80);

				telInfo.msl = g_buffer[offset++];
			}
		}

		if (offset < boundary) {
			L = g_buffer[offset++];
			// TAR values take three bytes each; for example, a length of 6 adds two TARs for the
			// entry returned by AppletMgr.getUnusedAppEntry.
			if ((L % 3) != 0)
				ISOException
						.throwIt((short) 0x6A80);
			if (L > 0) {
				Event.addTar(AppletMgr.getUnusedAppEntry(), g_buffer, offset,
						L);
				offset += L;
			}

			if (!flag) {
				telInfo.maxServices = g_buffer[offset++];
			}
			postProcessLV(offset, boundary);
		}

		return offset;
	}

	/**
	 * Tags read from the install parameters field and from its system and UICC sub-fields.
	 */
	public static final byte TAG_INSTALL_SYSTEM_PARAMETER = (byte) 0xEF;
	public static final byte TAG_INSTALL_APPLET_PARAMETER = (byte) 0xC9;

	public static final byte TAG_NONVOLATILE_CODE_MEMORY_PARAMETER = (byte) 0xC6;
	public static final byte TAG_NONVOLATILE_MEMORY_PARAMETER = (byte) 0xC8;
	public static final byte TAG_VOLATILE_MEMORY_PARAMETER = (byte) 0xC7;

	public static final byte TAG_INSTALL_UICC_SYSTEM_PARAMETER = (byte) 0xEA;
	public static final byte TAG_SIM_PARAMETER = (byte) 0xCA;

	public static final byte TAG_INSTALL_UICC_TOOLKIT_PARAMETER = (byte) 0x80;
	public static final byte TAG_INSTALL_UICC_TOOLKIT_PARAMETER_DAP = (byte) 0xC3;
	public static final byte TAG_INSTALL_UICC_ACCESS_APPLICATION_PARAMETER = (byte) 0x81;
	public static final byte TAG_INSTALL_UICC_ADMIN_ACCESS_APPLICATION_PARAMETER = (byte) 0x82;
}
