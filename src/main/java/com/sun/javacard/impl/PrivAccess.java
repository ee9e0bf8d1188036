package com.sun.javacard.impl;

import com.garbebex.globalplatform.securitydomain.impl.OTAKeyInterface;
import com.garbebex.globalplatform.securitydomain.impl.SDInterface;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.MultiSelectable;

/**
 * The runtime's privileged entry point: applet selection on the logical channels, the contexts of
 * the running applets, and the services the OS code reaches through JCSystem.thePrivAccess.
 */
public class PrivAccess {

	private static final byte MAX_CHANNELS = 4;
	private static final byte SELECTING_APPLET_FLAG = 0;
	private static final byte PROCESS_METHOD_FLAG = 1;

	/**
	 * Per logical channel, 1 + the ID of the applet selected there; 0 when none is. Cleared at
	 * reset, when no applet is selected anywhere.
	 */
	private static byte[] selectedApp;

	public PrivAccess() {
	}

	public static PrivAccess getPrivAccess() {
		return JCSystem.thePrivAccess;
	}

	/**
	 * The card VM writes the install data of the ISD held in its ROM at offset (module AID,
	 * instance AID, privileges, empty application parameters) and returns its length.
	 */
	private static native short getIsdInstallData(byte[] buffer, short offset);

	/**
	 * The card VM clears the CLEAR_ON_DESELECT arrays owned by the applet.
	 */
	private static native void clearTransientOnDeselect(byte appId);

	/**
	 * First power-up: installs the ISD held in ROM as application 0, from the APDU buffer as an
	 * INSTALL command would carry it.
	 */
	public static void initialize(APDU apdu) {
		selectedApp = JCSystem.makeTransientByteArray(MAX_CHANNELS, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setJCREentry(selectedApp, false);
		byte[] buffer = apdu.getBuffer();
		short length = getIsdInstallData(buffer, (short) 0);
		AppletMgr.setCurrentAppletIndex(buffer, (short) 1, buffer[0], (byte) 0);
		AppletMgr.createApplet(buffer, (short) 0, (byte) length, (byte) 0, null, (byte) 0);
	}

	/**
	 * The ID of the applet selected on the channel, or -1.
	 */
	public static byte getSelectedAppID(byte channel) {
		if (channel < 0 || channel >= MAX_CHANNELS) {
			return -1;
		}
		return (byte) (selectedApp[channel] - 1);
	}

	/**
	 * The ID of the applet whose code called into the runtime (0 for the runtime itself).
	 */
	public static byte getPreviousAppID() {
		return (byte) NativeMethods.getPreviousContext();
	}

	private static boolean isActiveElsewhere(byte appId, byte channel) {
		for (byte i = 0; i < MAX_CHANNELS; i++) {
			if (i != channel && getSelectedAppID(i) == appId) {
				return true;
			}
		}
		return false;
	}

	private static void setSelected(byte channel, byte appId, boolean selected) {
		selectedApp[channel] = selected ? (byte) (appId + 1) : 0;
		NativeMethods.setChannelContext(channel, (short) (selected ? appId : 0), selected);
	}

	/**
	 * Selects the applet on the channel and calls its select method (select(true) of a
	 * MultiSelectable applet already active on another channel). A refusal answers 6999; an
	 * exception the applet throws is passed on. Either way nothing stays selected there.
	 */
	public static void selectOnly(byte channel, byte appId) {
		Applet theApplet = AppletMgr.getApplet(appId);
		if (theApplet == null) {
			ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);
		}
		boolean alreadyActive = isActiveElsewhere(appId, channel);
		setSelected(channel, appId, true);
		boolean accepted = false;
		try {
			if (alreadyActive) {
				accepted = theApplet instanceof MultiSelectable && ((MultiSelectable) theApplet).select(true);
			} else {
				accepted = theApplet.select();
			}
		} finally {
			if (!accepted) {
				setSelected(channel, appId, false);
			}
		}
		if (!accepted) {
			ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);
		}
		NativeMethods.setFlag(SELECTING_APPLET_FLAG, true);
	}

	/**
	 * Records the applet as selected on the channel without calling it; the caller sets up the
	 * channel itself.
	 */
	public static void selectOnlySub(byte channel, byte appId) {
		setSelected(channel, appId, true);
	}

	/**
	 * Deselects the applet selected on the channel, if any: calls its deselect method (exceptions
	 * are ignored) and, unless it stays active on another channel, clears its CLEAR_ON_DESELECT
	 * arrays.
	 */
	public static void deselectOnly(byte channel) {
		byte appId = getSelectedAppID(channel);
		if (appId == -1) {
			return;
		}
		boolean stillActive = isActiveElsewhere(appId, channel);
		Applet theApplet = AppletMgr.getApplet(appId);
		try {
			if (theApplet instanceof MultiSelectable && stillActive) {
				((MultiSelectable) theApplet).deselect(true);
			} else if (theApplet != null) {
				theApplet.deselect();
			}
		} catch (Throwable e) {
			// errors raised by the applet are ignored
		}
		setSelected(channel, appId, false);
		if (!stillActive) {
			clearTransientOnDeselect(appId);
		}
	}

	/**
	 * Replaces the applet selected on the channel.
	 */
	public static void selectApplet(byte channel, byte appId) {
		deselectOnly(channel);
		selectOnly(channel, appId);
	}

	/**
	 * Selects the default applet on the channel; when it refuses or fails, no applet is selected
	 * there.
	 */
	public static void selectDefaultApplet(byte channel) {
		deselectOnly(channel);
		try {
			selectOnly(channel, AppletMgr.defaultApplet);
		} catch (Throwable e) {
			// the channel stays without a selected applet
		}
	}

	/**
	 * An AID is 5 to 16 bytes long; any other length answers 6A80.
	 */
	public static void checkAIDLength(byte length) {
		if (length < 5 || length > 16) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
	}

	/**
	 * False when the applet is active on another channel than the current command's and is not
	 * MultiSelectable.
	 */
	public static boolean checkMultiSelection(byte appId) {
		if (isActiveElsewhere(appId, NativeMethods.getCurrentlySelectedChannel())) {
			return AppletMgr.getApplet(appId) instanceof MultiSelectable;
		}
		return true;
	}

	public boolean inProcessMethod() {
		return NativeMethods.getFlag(PROCESS_METHOD_FLAG);
	}

	/**
	 * The AID object of the installed applet with exactly this AID, or null.
	 */
	public AID getAID(byte[] buffer, short offset, byte length) {
		byte appId = AppletMgr.findApplet(buffer, offset, length);
		if (appId == -1) {
			return null;
		}
		return AppletMgr.getAppIdAID(appId);
	}

	/**
	 * The security domain of the applet: the applet itself when it is one, else the domain it is
	 * associated with (the ISD by default).
	 */
	public SDInterface getSecureSD(byte appId) {
		byte sdId = appId;
		if (!(AppletMgr.getApplet(appId) instanceof SDInterface)) {
			AppTableEntry theEntry = appId < 0 ? null : AppletMgr.theAppTable[appId];
			sdId = theEntry == null ? 0 : theEntry.getAssociateSD();
		}
		Applet sd = AppletMgr.getApplet(sdId);
		if (sd == null) {
			return null;
		}
		return (SDInterface) sd.getShareableInterfaceObject(null, (byte) 0x01);
	}

	/**
	 * The OTA key set with this version of the applet's security domain, or null when that domain
	 * has none.
	 */
	public OTAKeyInterface getOTAKey(byte appId, byte keyVersion) {
		SDInterface sd = getSecureSD(appId);
		if (sd == null || !sd.hasOtaKey()) {
			return null;
		}
		return sd.getOtaKey(keyVersion);
	}

	/**
	 * Throws the toolkit exception of the current toolkit applet's API: sim.toolkit's to a
	 * sim.toolkit applet, else uicc.toolkit's.
	 */
	public void throwToolkitException(short reason) {
		Applet applet = AppletMgr.getApplet(ToolKitAppletInfo.getCurrentToolKitAppId());
		if (applet instanceof sim.toolkit.ToolkitInterface) {
			sim.toolkit.ToolkitException.throwIt(reason);
		}
		uicc.toolkit.ToolkitException.throwIt(reason);
	}
}
