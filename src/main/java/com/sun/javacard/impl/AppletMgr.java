package com.sun.javacard.impl;

import com.garbebex.care.Care;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.Util;

/**
 * The application table: one entry per installed applet, indexed by its application ID (0 is the
 * ISD, 1 the SIM applet, 2 the UICC applet). Every getter answers a default (null, 0) for an ID
 * with no entry, and every setter ignores it, as the file and toolkit code ask about IDs freely.
 */
public final class AppletMgr {

	public static final short MAX_APPLETS = 128;

	private static final byte PROCESS_METHOD_FLAG = 1;
	private static final byte PRIVILEGE_DEFAULT_SELECTED = 0x04;
	static final byte TYPE_TOOLKIT = 4;

	public static AppTableEntry[] theAppTable = new AppTableEntry[MAX_APPLETS];

	/** The applet selected on the basic channel at reset (the ISD until another takes it). */
	static byte defaultApplet = 0;

	/** The package and executable module the next createApplet instantiates. */
	private static byte currentPkgId = -1;
	private static byte[] currentModuleAID = new byte[16];
	private static byte currentModuleAIDLength = 0;

	/** The entry that a running install method registers into, -1 outside an install. */
	private static byte installingAppId = -1;

	private AppletMgr() {
	}

	private static AppTableEntry entry(byte appId) {
		if (appId < 0 || appId >= MAX_APPLETS) {
			return null;
		}
		return theAppTable[appId];
	}

	/**
	 * The card VM runs the static install(byte[], short, byte) of the applet class of a module of
	 * a ROM package, with the new application's ID as the current context. Returns false when the
	 * package is not in ROM.
	 */
	private static native boolean installRomApplet(byte pkgId, byte[] moduleAID, byte moduleAIDLength,
			byte[] bArray, short bOffset, byte bLength, byte appId);

	/**
	 * Remembers which module of which package the next createApplet instantiates.
	 */
	public static void setCurrentAppletIndex(byte[] buffer, short offset, byte length, byte pkgId) {
		PrivAccess.checkAIDLength(length);
		Util.arrayCopyNonAtomic(buffer, offset, currentModuleAID, (short) 0, length);
		currentModuleAIDLength = length;
		currentPkgId = pkgId;
	}

	/**
	 * Installs an instance of the current module. buffer[offset] starts the install data as
	 * INSTALL [for install] carries it after the load file AID: module AID, application AID,
	 * privileges and application parameters, each length-prefixed. The applet's install method gets
	 * the part from the application AID on. Returns the new application's ID, or -1 when the
	 * applet did not register.
	 */
	public static byte createApplet(byte[] buffer, short offset, byte length, byte context, Object telInfo,
			byte state) {
		byte appId = getUnusedAppEntry();
		if (appId == -1) {
			return -1;
		}
		short appAIDOffset = (short) (offset + 1 + buffer[offset]);
		short privilegeOffset = (short) (appAIDOffset + 1 + buffer[appAIDOffset]);

		AppTableEntry newEntry = new AppTableEntry();
		newEntry.theContext = context;
		newEntry.setState(state);
		newEntry.setTelInfo(telInfo);
		if (telInfo != null) {
			newEntry.setType(TYPE_TOOLKIT);
		}
		if (buffer[privilegeOffset] > 0) {
			newEntry.setPrivilege(buffer[(short) (privilegeOffset + 1)]);
		}
		theAppTable[appId] = newEntry;

		// The toolkit registry reads the installing applet's ID from here while install runs.
		Care.byteRamBuf[Care.INSTALL_APPID_OFF] = appId;
		Care.byteRamBuf[Care.CARE_CTL2_OFF] |= Care.SET_IN_INSTALL;
		installingAppId = appId;
		boolean installed = false;
		try {
			installed = installRomApplet(currentPkgId, currentModuleAID, currentModuleAIDLength, buffer,
					appAIDOffset, (byte) (length - (appAIDOffset - offset)), appId);
		} finally {
			installingAppId = -1;
			Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_IN_INSTALL;
			if (!installed || newEntry.theApplet == null) {
				theAppTable[appId] = null;
			}
		}
		if (theAppTable[appId] == null) {
			return -1;
		}
		// The install succeeded: what the installer's transaction wrote stays.
		if (JCSystem.getTransactionDepth() != 0) {
			JCSystem.commitTransaction();
		}
		return appId;
	}

	/**
	 * Applet.register: binds the applet to the entry its install is filling, under the AID at
	 * bOffset.
	 */
	public static void register(Applet applet, byte[] bArray, short bOffset, byte bLength) {
		AppTableEntry theEntry = entry(installingAppId);
		if (theEntry == null || theEntry.theApplet != null) {
			SystemException.throwIt(SystemException.ILLEGAL_AID);
		}
		if (bLength < 5 || bLength > 16 || findApplet(bArray, bOffset, bLength) != -1) {
			SystemException.throwIt(SystemException.ILLEGAL_AID);
		}
		theEntry.theAID = new AID(bArray, bOffset, bLength);
		theEntry.theApplet = applet;
	}

	/**
	 * The lowest free application ID, which the next createApplet takes; -1 when the table is full.
	 */
	public static byte getUnusedAppEntry() {
		for (short i = 0; i < MAX_APPLETS; i++) {
			if (theAppTable[i] == null) {
				return (byte) i;
			}
		}
		return -1;
	}

	/**
	 * The ID of the applet whose AID is exactly the given bytes, or -1.
	 */
	public static byte findApplet(byte[] buffer, short offset, byte length) {
		for (short i = 0; i < MAX_APPLETS; i++) {
			AppTableEntry theEntry = theAppTable[i];
			if (theEntry != null && theEntry.theAID != null && theEntry.theAID.equals(buffer, offset, length)) {
				return (byte) i;
			}
		}
		return -1;
	}

	public static byte findApplet(AID theAID) {
		for (short i = 0; i < MAX_APPLETS; i++) {
			AppTableEntry theEntry = theAppTable[i];
			if (theEntry != null && theEntry.theAID != null && theEntry.theAID.equals(theAID)) {
				return (byte) i;
			}
		}
		return -1;
	}

	/**
	 * The first applet from SharedObjects.selectStartIndex on whose AID starts with the lc bytes
	 * of SELECT data in the APDU buffer, or -1.
	 */
	public static byte findPartialEqualApplet(byte[] apduBuffer, byte lc) {
		for (short i = SharedObjects.selectStartIndex; i < MAX_APPLETS; i++) {
			AppTableEntry theEntry = theAppTable[i];
			if (theEntry != null && theEntry.theAID != null
					&& theEntry.theAID.partialEquals(apduBuffer, ISO7816.OFFSET_CDATA, lc)) {
				return (byte) i;
			}
		}
		return -1;
	}

	public static Applet getApplet(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? null : theEntry.theApplet;
	}

	public static AID getAppIdAID(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? null : theEntry.getAID();
	}

	public static byte getAppState(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? 0 : theEntry.getState();
	}

	public static void setAppState(byte appId, byte state) {
		AppTableEntry theEntry = entry(appId);
		if (theEntry != null) {
			theEntry.setState(state);
		}
	}

	/**
	 * The ISD's state is the card's life cycle: 0 before the run phase.
	 */
	public static void setISDState(byte state) {
		setAppState((byte) 0, state);
	}

	public static byte getAppType(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? 0 : theEntry.getType();
	}

	public static void setAppType(byte appId, byte type) {
		AppTableEntry theEntry = entry(appId);
		if (theEntry != null) {
			theEntry.setType(type);
		}
	}

	public static Object getTelInfo(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? null : theEntry.getTelInfo();
	}

	public static void setTelInfo(byte appId, Object telInfo) {
		AppTableEntry theEntry = entry(appId);
		if (theEntry != null) {
			theEntry.setTelInfo(telInfo);
		}
	}

	/**
	 * True when the applet holds every privilege bit of mask.
	 */
	public static boolean isPrivileged(byte appId, byte mask) {
		AppTableEntry theEntry = entry(appId);
		return theEntry != null && (theEntry.getPrivilege() & mask) == mask;
	}

	/**
	 * Sets the privileges from the first byte of the length bytes at offset.
	 */
	public static void setAppPrivilege(byte appId, byte[] buffer, short offset, byte length) {
		AppTableEntry theEntry = entry(appId);
		if (theEntry != null && length > 0) {
			theEntry.setPrivilege(buffer[offset]);
		}
	}

	/**
	 * Makes the applet the one selected at reset, if it holds the default-selected privilege.
	 */
	public static void setDefaultSelected(byte appId) {
		if (isPrivileged(appId, PRIVILEGE_DEFAULT_SELECTED)) {
			defaultApplet = appId;
		}
	}

	/**
	 * True while the runtime is inside an applet's process method.
	 */
	public static boolean isAppInProcess() {
		return NativeMethods.getFlag(PROCESS_METHOD_FLAG);
	}

	/**
	 * A byte of a toolkit applet's menu entry record.
	 */
	public static byte getEntryBufByte(byte appId, short entryNum, byte offInRecord) {
		return ToolKitAppletInfo.getTelInfoMenuBufByte((ToolKitAppletInfo) getTelInfo(appId), entryNum,
				offInRecord);
	}

	public static byte getAppMSL(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? 0 : theEntry.getMSL();
	}

	public static byte getAppOTADefaultKeyVersion(byte appId) {
		AppTableEntry theEntry = entry(appId);
		return theEntry == null ? 0 : theEntry.getOTADefaultKeyVersion();
	}

	/**
	 * Refuses (6982) a key set version the applet's toolkit parameters do not allow.
	 */
	public static void checkAppOTAKeyVersion(byte appId, byte keyVersion) {
		AppTableEntry theEntry = entry(appId);
		if (theEntry == null || !theEntry.checkOTAKeyVersion(keyVersion)) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
	}
}
