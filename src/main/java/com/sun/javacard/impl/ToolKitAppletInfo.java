/*
 * Holds one toolkit applet's install parameters and reads their encoded forms from APDU-style byte
 * buffers: access-domain lists, key-set permissions, resource limits and the menu-entry table.
 * initUiccAccessDomain and initUiccAdminAccessDomain run two passes: a counting pass that checks
 * the total length, then a pass that allocates and fills the array. The menu table in menuEntries
 * is a run of fixed-size records, each a 12-byte header followed by up to maxMenuLength string
 * bytes. The static helpers check limits, read single menu bytes and find the current toolkit
 * applet id.
 */
package com.sun.javacard.impl;

import com.garbebex.care.Care;
import com.garbebex.care.Menu;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class ToolKitAppletInfo {

	public AccessDomain ads[];
	public AccessDomain adminAds[];
	public byte priorityLevel;
	/**
	 * Each new instance takes the next value of Care's shared counter, which is incremented after
	 * the read.
	 */
	public short toolkitAppNum = Care.toolkitAppNum++;
	public short maxChannels;
	public short maxServices;
	public short maxTimers;
	public short pollInterval;
	public byte msl;
	public short maxMenuEntries;
	public short maxMenuLength;
	public byte menuEntries[];
	/**
	 * Bit n of this map allows key version n; the default -1 sign-extends to all ones, so every
	 * version is accepted.
	 */
	public short keySetMap = -1;
	public byte defaultKeySet = 0;

	public boolean checkKeyVersion(byte keyVersion) {
		// Example: keySetMap 0x0005 with keyVersion 2 gives 5 >>> 2 = 1, whose low bit is set, so
		// the result is true.
		if (((keySetMap >>> keyVersion) & 1) != 0)
			return true;
		return false;
	}

	public void initApduAccessDomain(byte buffer[], short offset, short length) {
		ads = (new AccessDomain[] { new ApduAccessDomain(buffer, offset, length) });
	}

	/**
	 * Walks the records and throws SW_WRONG_DATA unless the field lengths add up exactly to
	 * length. Example: field lengths 2, 3 and 1 use 3 + 4 + 2 = 9 bytes, so length 9 returns 1.
	 */
	private short getUiccAccessDomainNum(byte buffer[], short offset, short length) {
		short num = 0;
		do {
			if (length <= 0)
				break;
			// each access domain consists of three length-prefixed fields
			byte fields = 3;
			do {
				if (fields-- <= 0)
					break;
				short fieldLen = buffer[offset++];
				offset += fieldLen;
				length -= 1 + fieldLen;
			} while (true);
			num++;
		} while (true);
		if (length != 0)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		return num;
	}

	/**
	 * Assumes getUiccAccessDomainNum has already checked the layout and sized the array. The first
	 * field is an AID, left null when empty; the second becomes the domain data; the third is
	 * skipped.
	 */
	private void processUiccAccessDomain(UiccAccessDomain accessDomains[],
			byte buffer[], short offset, short length) {
		short num = 0;
		do {
			if (length <= 0)
				break;
			AID aid = null;
			short fieldLen = buffer[offset++];
			if (fieldLen != 0) {
				aid = PrivAccess.getPrivAccess().getAID(buffer, offset,
						(byte) fieldLen);
				if (aid == null)
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			offset += fieldLen;
			length -= 1 + fieldLen;
			fieldLen = buffer[offset++];
			accessDomains[num] = new UiccAccessDomain(aid, buffer, offset,
					fieldLen);
			offset += fieldLen;
			length -= 1 + fieldLen;
			fieldLen = buffer[offset++];
			offset += fieldLen;
			length -= 1 + fieldLen;
			num++;
		} while (true);
	}

	public void initUiccAccessDomain(byte buffer[], short offset, short length) {
		short num = getUiccAccessDomainNum(buffer, offset, length);
		ads = new UiccAccessDomain[num];
		processUiccAccessDomain((UiccAccessDomain[]) ads, buffer, offset, length);
	}

	public void initUiccAdminAccessDomain(byte buffer[], short offset, short length) {
		short num = getUiccAccessDomainNum(buffer, offset, length);
		adminAds = new UiccAccessDomain[num];
		processUiccAccessDomain((UiccAccessDomain[]) adminAds, buffer, offset, length);
	}

	public short getAppMenuPara(byte appId, byte buffer[], short offset,
			boolean getState) {
		short length = 0;
		short entry = 0;
		do {
			if (entry >= maxMenuEntries)
				break;
			// Records are maxMenuLength + 12 bytes apart. Example: maxMenuLength 10 and entry 2
			// give offset 44.
			short entryOffset = (short) (maxMenuLength + ENTRY_STRING_OFF);
			entryOffset *= entry;
			// Each entry writes its menu position and its ID byte at record offset 0, plus a 1/0
			// enabled flag when getState is set. The result is therefore 2 or 3 bytes per entry.
			buffer[offset++] = Menu.getPosition(appId, (byte) entry);
			buffer[offset++] = menuEntries[entryOffset];
			length += 2;
			if (getState) {
				buffer[offset] = (byte) (menuEntries[(short) (entryOffset + ENTRY_STATE_OFF)] == ENTRY_STATE_ENABLE ? 1 : 0);
				offset++;
				length++;
			}
			entry++;
		} while (true);
		return length;
	}

	/**
	 * A null info passes unchecked. Otherwise timers and services must be in 0..8 and channels in
	 * 0..7.
	 */
	public static void checkTelInfoParam(ToolKitAppletInfo telinfo) {
		if (telinfo == null)
			return;
		if (telinfo.maxTimers > MAX_TIMER_NUMBER
				|| telinfo.maxTimers < 0
				|| telinfo.maxServices > MAX_SERVICE_NUMBER
				|| telinfo.maxServices < 0
				|| telinfo.maxChannels > MAX_CHANNEL_NUMBER
				|| telinfo.maxChannels < 0)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	}

	public static byte getTelInfoMenuBufByte(ToolKitAppletInfo telinfo,
			short entryNum, byte offInRecord) {
		// Example: maxMenuLength 10, entryNum 1 and offInRecord ENTRY_STATE_OFF give (12 + 10) * 1
		// + 1 = 23.
		short entryOffset = ENTRY_STRING_OFF;
		entryOffset += telinfo.maxMenuLength;
		entryOffset *= entryNum;
		entryOffset += offInRecord;
		return telinfo.menuEntries[entryOffset];
	}

	public static byte getCurrentToolKitAppId() {
		byte appId;
		// bit 0x10 of status byte 1 marks a toolkit applet as current
		if ((Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_IN_INSTALL) == Care.SET_IN_INSTALL)
			appId = Care.byteRamBuf[Care.INSTALL_APPID_OFF];
		else
			appId = PrivAccess.getPreviousAppID();
		return appId;
	}

	public static final short DEFAULT_APPLICATION_CHANNEL_NUM = 1;
    public static final byte ATTRIBUTE_LENGTH = 4;

    public static final byte ENTRY_STATE_NULL = 0;
    public static final byte ENTRY_STATE_ENABLE = 1;
    public static final byte ENTRY_STATE_DISABLE = 2;

    /**
     * Byte offsets inside one menu record's 12-byte header, followed by the entry string at
     * ENTRY_STRING_OFF.
     */
    public static final byte ID_OFF = 0;
    public static final byte ID_LEN = 1;
    public static final byte ENTRY_STATE_OFF = 1;
    public static final byte ENTRY_STATE_LEN = 1;
    public static final byte STRING_LENGTH_OFF = 2;
    public static final byte STRING_LENGTH_LEN = 1;
    public static final byte NEXT_ACTION_OFF = 3;
    public static final byte NEXT_ACTION_LEN = 1;
    public static final byte HELP_SUPPORTED_OFF = 4;
    public static final byte HELP_SUPPORTED_LEN = 1;
    public static final byte ICON_QUALIFIER_OFF = 5;
    public static final byte ICON_QUALIFIER_LEN = 1;
    public static final byte ICON_IDENTIFIER_OFF = 6;
    public static final byte ICON_IDENTIFIER_LEN = 2;
    public static final byte TEXT_ATTRIBUTE_OFF = 8;
    public static final byte TEXT_ATTRIBUTE_LEN = 4;
    public static final byte ENTRY_STRING_OFF = 12;

    /**
     * These limits are not final, so other code can change the bounds that checkTelInfoParam
     * enforces.
     */
    public static short MAX_TIMER_NUMBER = 8;
    public static short MAX_SERVICE_NUMBER = 8;
    public static short MAX_CHANNEL_NUMBER = 7;
}
