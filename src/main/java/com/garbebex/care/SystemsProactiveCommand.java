package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.File;
import com.garbebex.file.SIMMethod;

import javacard.framework.ISOException;
import javacard.framework.Util;

import uicc.toolkit.TerminalProfile;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitRegistry;

/**
 * Implementation of card Proactive Command.
 */
public abstract class SystemsProactiveCommand implements ToolkitRegistry {

	// Proactive Command Type
	/** Proactive Command: SET UP EVENT LIST. */
	static final byte PRO_CMD_SET_UP_EVENT_LIST = (byte) 0x05;
	/** Proactive Command: POLL INTERVAL. */
	static final byte PRO_CMD_POLL_INTERVAL = (byte) 0x03;
	/** Proactive Command: POLLING OFF. */
	static final byte PRO_CMD_POLLING_OFF = (byte) 0x04;
	/** Proactive Command: SET UP MENU. */
	static final byte PRO_CMD_SET_UP_MENU = (byte) 0x25;

	// Comprehension TLV Tag
	/** Comprehension TLV Tag: ITEM. */
	static final byte TAG_ITEM = (byte) 0x8F;
	/** Comprehension TLV Tag: ITEMS NEXT ACTION INDICATOR. */
	static final byte TAG_ITEMS_NEXT_ACTION_INDICATOR = (byte) 0x18;
	/** Comprehension TLV Tag: ITEM ICON IDENTIFIER LIST. */
	static final byte TAG_ITEM_ICON_IDENTIFIER_LIST = (byte) 0x1F;
	/** Comprehension TLV Tag: ITEM TEXT ATTRIBUTE LIST. */
	static final byte TAG_ITEM_TEXT_ATTRIBUTE_LIST = (byte) 0xD1;
	/** Comprehension TLV Tag: ALPHA IDENTIFIER. */
	static final byte TAG_ALPHA_IDENTIFIER = (byte) 0x85;
	/** Comprehension TLV Tag: ICON IDENTIFIER. */
	static final byte TAG_ICON_IDENTIFIER = (byte) 0x9E;
	/** Comprehension TLV Tag: TEXT ATTRIBUTE TAG. */
	static final byte TAG_TEXT_ATTRIBUTE_TAG = (byte) 0x50;

	/** Item Icon qualifier: SELF_EXPLANATORY. */
	static final byte SELF_EXPLANATORY = (byte) 0x00;
	/** Item Icon qualifier: NOT_SELF_EXPLANATORY. */
	static final byte NOT_SELF_EXPLANATORY = (byte) 0x01;
	/** Item Icon Identifier : NO_ICON_ID. */
	static final byte NO_ICON_ID = (byte) 0x00;

	/** GET_QUALIFIER. */
	static final byte GET_QUALIFIER = (byte) 0x9C;

	/**
	 * Proactive Command: SET UP EVENT LIST.
	 */
	static void setUpEventList() {
		// Only built when the terminal profile reports support; reason 9 from the profile check
		// also counts as unsupported.
		if (!proactiveCommandEnable((short) 32)) {
			return;
		}
		Handler.ph.init(PRO_CMD_SET_UP_EVENT_LIST, (byte) 0x00, (byte) 0x82);
		// The codes are written into Care.workBuf from offset 0 and appended straight from there,
		// so nothing may use the work buffer between these two lines.
		short eventAmount = getSetUpEventListdata();
		Handler.ph.appendTLV((byte)0x99, Care.workBuf, (short)0, eventAmount);
		Event.sendCareProactiveCmd();
	}

	/**
	 * Collects the event list of the selectable applets into the work buffer.
	 * 
	 * @return The number of events stored in the work buffer.
	 */
	public static short getSetUpEventListdata() {
		short eventAmount = 0;
		byte eventCode = 0;
		// Codes 0 to 8 use the same event table index; the result lists codes in ascending order,
		// one byte each, at most 16.
		while (eventCode <= 8) {
			if (checkEvent(eventCode)) {
				Care.workBuf[eventAmount++] = eventCode;
			}
			eventCode++;
		}
		// the event table index differs from the event list value for the following events
		while (eventCode <= 10) {
			// Codes 9 and 10 read table indexes 23 and 24.
			if (checkEvent((byte) (eventCode + 14))) {
				Care.workBuf[eventAmount++] = eventCode;
			}
			eventCode++;
		}
		while (eventCode <= 12) {
			// Codes 11 and 12 read table indexes 9 and 10.
			if (checkEvent((byte) (eventCode - 2))) {
				Care.workBuf[eventAmount++] = eventCode;
			}
			eventCode++;
		}
		
		// Code 13 comes from the local connection count, not the event table; both branches
		// advance the code so the last loop starts at 14.
		if(Event.getLocalConnectEventNum() != 0) {
			Care.workBuf[eventAmount++] = eventCode++;
		} else {
			eventCode++;
		}

		while (eventCode <= 15) {
			// Codes 14 and 15 read table indexes 11 and 12.
			if (checkEvent((byte) (eventCode - 3))) {
				Care.workBuf[eventAmount++] = eventCode;
			}
			eventCode++;
		}
		return eventAmount;
	}

	/**
	 * Check whether an event is registered.
	 * 
	 * @param eventCode
	 *            The event code
	 * @return True if registered. False if not registered.
	 */
	private static boolean checkEvent(byte eventCode) {
		// A table entry lists applet ids, ended by 0xFF or the array end; null means no applet is
		// registered for that index.
		byte[] appList = (byte[]) Event.EventTableBuf[eventCode];
		if (appList == null) {
			return false;
		} else {
			// One selectable applet is enough for the event to be listed.
			for (short i = 0; (i < appList.length) && (appList[i] != (byte) 0xFF); i++) {
				if (isAppletSelectable(appList[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Check whether an applet is selectable.
	 * 
	 * @param appId
	 *            The application id.
	 * @return True if the applet is selectable.
	 */
	static boolean isAppletSelectable(byte appId) {
		byte appletState = AppletMgr.getAppState(appId);
		// State 7 and above counts as selectable; the menu, event and poll checks all use this
		// same threshold.
		if (appletState >= 7) 
			return true;
		return false;
	}

	/**
	 * Proactive Command: POLL INTERVAL or POLLING OFF.
	 */
	static void pollIntervalOrOff() {
		// Zero means no selectable applet asked for polling, so POLLING OFF is sent instead.
		short duration = getPollIntervalInfo();
		if (duration == 0) {
			if(proactiveCommandEnable((short) 22)) {
				Handler.ph.init(PRO_CMD_POLLING_OFF, (byte) 0x00, (byte) 0x82);
				Event.sendCareProactiveCmd();
			}
		} else if (proactiveCommandEnable((short) 21)) {
				Handler.ph.init(PRO_CMD_POLL_INTERVAL, (byte) 0x00, (byte) 0x82);
				byte timeUnit = 1;
				// Durations above 255 do not fit the one-byte field, so they are divided by 60 and
				// sent with unit 0 instead of 1; e.g. 300 becomes 5 and 299 truncates to 4.
				// getPollIntervalInfo never returns more than 15300, so the result is at most 255.
				if (duration > 255) {
					duration /= 60;
					timeUnit = 0;
				}
				Handler.ph.appendTLV((byte) 0x04, timeUnit, (byte) duration);
				Event.sendCareProactiveCmd();
		}
	}

	/**
	 * Proactive Command: SET UP MENU.
	 */
	static void setupMenu() {
		if(!proactiveCommandEnable((short) 29))
			return;

		// Cleared first because the qualifier scan only writes this byte when it finds an active
		// entry; with none, the qualifier stays 0.
		Care.workBuf[0] = (byte) 0;
		// get the qualifier (help information)
		getInfoFromMenuOrderBuf(GET_QUALIFIER);

		// The qualifier must be known before init; the steps below then append TLVs in command
		// order, and each EF step rereads the file into the work buffer, overwriting what the
		// previous step left there.
		Handler.ph.init(PRO_CMD_SET_UP_MENU, Care.workBuf[0], (byte) 0x82);
		// step 1
		// get Alpha ID from EF
		boolean infoResult = getInfoFromEFSUME(TAG_ALPHA_IDENTIFIER);
		// The command built so far is left unsent.
		if (!infoResult) {
			// the alph Id is not set,don't send set up menu proactive command
			return;
		}
		// step 2
		// get items
		getInfoFromMenuOrderBuf(TAG_ITEM);

		// step 3
		// get items next action indicator
		getInfoFromMenuOrderBuf(TAG_ITEMS_NEXT_ACTION_INDICATOR);

		// step 4
		// get icon identify
		getInfoFromEFSUME(TAG_ICON_IDENTIFIER);

		// step5
		// get Item Icon Identifier List & icon qualifier
		getInfoFromMenuOrderBuf(TAG_ITEM_ICON_IDENTIFIER_LIST);

		// step6
		// get text attribute from EF
		getInfoFromEFSUME(TAG_TEXT_ATTRIBUTE_TAG);

		// step7
		// get item text attribute from buffer;
		getInfoFromMenuOrderBuf(TAG_ITEM_TEXT_ATTRIBUTE_LIST);

		Event.sendCareProactiveCmd();
	}
	
	/**
	 * Get the length of the used part of the menu order buffer (up to the first 0xFF entry).
	 * 
	 * @return The used length.
	 */
	static short getDataLenInMenuOrderBuf() {
		// The buffer holds (applet id, entry number) pairs in menu order; e.g. with pairs at 0 and
		// 2 and 0xFF at 4, the result is 4, i.e. two entries.
		byte[] tmpBuf = Menu.MenuOrderBuf;
		short bufOff;
		for (bufOff = 0; bufOff<tmpBuf.length; bufOff += 2) {
			if (tmpBuf[bufOff] == (byte)0xFF) {
				return bufOff;
			}
		}
		return (short) tmpBuf.length;
	}

	/**
	 * Get item information back from the buffer which stores menu order
	 * information.
	 * 
	 * @param OpType
	 *            The information type, item or Items Next Action Indicator.
	 */
	private static void getInfoFromMenuOrderBuf(byte OpType) {
		short bufUsed = 0;  // length of the data in the menu order buffer
		short dataLen = 0;  // used to indicate the length of info store in buffer
		short bufOff = 0;
		byte appletId;
		byte entryNum;
		byte entryState;
		byte strLen;
		byte appletState;
		byte iconId;
		boolean needAppendTLV = false;
		byte[] workBuf = Care.workBuf; 
		byte[] tmpBuf = Menu.MenuOrderBuf;

		bufUsed = getDataLenInMenuOrderBuf();

		// Only entries of selectable applets whose entry state byte is 1 take part, in menu order.
		while (bufOff < bufUsed) {
			appletId = tmpBuf[bufOff++];
			entryNum = tmpBuf[bufOff++];
			entryState = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 1);
			appletState = AppletMgr.getAppState(appletId);
			if (appletState < 7) {
				continue;
			}
			if (entryState != 1) {
				continue;
			}
			switch (OpType) {
			case TAG_ITEM:
				// One ITEM TLV per entry: the entry id at workBuf[0], then the text copied from
				// offset 12 of the entry record.
				workBuf[0] = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 0);
				// get the text string of the menu entry
				strLen = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 2);
				dataLen = getEntryBufString(appletId, entryNum, (short) 12, strLen, workBuf, (byte) 1);
				// append the TLV to proactive command
				Handler.ph.appendTLV(TAG_ITEM, workBuf, (short) 0, dataLen);
				break;
			case TAG_ITEMS_NEXT_ACTION_INDICATOR:
				// One byte per active entry; the TLV is appended only if at least one is nonzero.
				workBuf[dataLen] = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 3);
				needAppendTLV |= (workBuf[dataLen++] != 0);
				break;
			case TAG_ITEM_ICON_IDENTIFIER_LIST:
				needAppendTLV = true;
				// workBuf[0] is the icon qualifier, ORed over all entries; icon ids follow from
				// offset 1.
				if (dataLen == 0) {
					workBuf[dataLen++] = (byte) 0;
				}
				workBuf[0] |= AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 5);
				iconId = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 7);
				if (iconId == NO_ICON_ID) {
					// One entry without an icon drops the whole list: the method returns before
					// anything is appended.
					return;
				}
				workBuf[dataLen++] = iconId;
				break;
			case GET_QUALIFIER:
				byte helpSupported = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 4);
				// One entry with help support is enough to set the qualifier to 0x80; nothing is
				// appended for this type.
				if (helpSupported != 0) {
					workBuf[0] = (byte) 0x80;
					return;
				}
				workBuf[0] = (byte) 0;
				break;
			case TAG_ITEM_TEXT_ATTRIBUTE_LIST:
				// Four attribute bytes per entry, taken from offset 8 of the entry record and
				// packed one after another.
				dataLen = getEntryBufString(appletId, entryNum, (short) 8, (byte) 4, workBuf, (byte) dataLen);
				break;
			default:
				ToolkitException.throwIt(ToolkitException.BAD_INPUT_PARAMETER);
			}
		}
		if (OpType == TAG_ITEM_TEXT_ATTRIBUTE_LIST) {
			// The list is appended only if some 4-byte group differs from 00 00 03 90.
			for(bufOff = 0; bufOff < dataLen;) {
				if (workBuf[bufOff++] != (byte) 0 || workBuf[bufOff++] != (byte) 0 || 
					workBuf[bufOff++] != (byte) 3 || workBuf[bufOff++] != (byte) 0x90) {
					needAppendTLV = true;
					break;
				}
			}
		}
		// No active entry leaves dataLen at 0, and an empty ITEM TLV is appended; otherwise every
		// item was already appended in the loop.
		if (OpType == TAG_ITEM && dataLen == 0) {
			needAppendTLV = true;
		}
		if (needAppendTLV)
			Handler.ph.appendTLV(OpType, workBuf, (short) 0, dataLen);
		return;
	}

	/**
	 * Select EF SUME.
	 * 
	 * @return The selected file, or null if it can't be selected.
	 */
	private static File selectAlphaIdFile() {
		File efSume =null;
		short fileId = 0x6F54;
		byte[] workBuf =Care.workBuf;
		// Writes a 4-byte path into workBuf[0..3], the DF id then 6F54; callers lose whatever
		// those bytes held.
		Util.setShort(workBuf, (short) 2, fileId);
		// The parent DF and the select routine depend on whether the channel is in GSM context.
		if (ChannelMgr.isInGsmContext()) {
			Util.setShort(workBuf, (short) 0, (short) 0x7F20);
			try {
				efSume = SIMMethod.selectImplement(null, workBuf, (short) 0, (short) 4, (byte) (0x01));
			} catch (ISOException e) {
				efSume = null;
			}
		} else {
			Util.setShort(workBuf, (short) 0, (short) 0x7F10);
			try {
				efSume = File.selectByPath(null, workBuf, (short) 0, (short) 4, (byte) (0x01));
			} catch (ISOException e) {
				efSume = null;
			}
		}
	     return efSume;
	}
	
	/**
	 * Check if a selected file is EF SUME, and set setupMenuFlag. If yes, the flag will be set.
	 * Otherwise, nothing will be done.
	 * @param curFile The file to check.
	 */
	public static void checkFileForSysProCmd(File curFile) {
		// Overwrites workBuf[0..3].
		File efSume = selectAlphaIdFile();
		// Reference comparison: the flag is raised only when curFile is the very object the
		// selection returns.
		if (efSume == curFile) {
			Care.needSendSetupMenu();
		}
	}
	
	/**
	 * Get information from EF(SUME), including alpha identifier, icon identifier
	 * and text attribute.
	 * 
	 * @param OpType
	 *            The information type: alpha identifier, icon identifier or text
	 *            attribute.
	 * @return True, if successfully get information, otherwise false
	 */
	private static boolean getInfoFromEFSUME(byte OpType) {
		short totalLength = 0;
		byte tlSize;
		short tlvSize;
		short tagOffset;
		byte[] workBuf =Care.workBuf;
		
		totalLength = readEFSUME();
		// An empty file gives 0 and a failed selection -1; both count as no information.
		if (totalLength <= 0) {
			return false;
		}
		// The tag is searched with its top bit cleared, so 0x85 is looked up as 0x05 and 0x9E as
		// 0x1E, while the TLV is appended under the full OpType.
		tagOffset = CareUtil.findTagInTlvList(workBuf, (short) 0, totalLength, (byte)(OpType & (byte)0x7f), (byte) 1);
		// there is no tag corresponding the OpType
		if (tagOffset < 0) {
			return false;
		}
		else {
			tlSize = CareUtil.getTlSizeForCurTlv(workBuf, tagOffset);
			tlvSize = CareUtil.getCurTlvSize(workBuf, tagOffset);
			// Only the value part is appended; the tag and length bytes from the file are skipped.
			Handler.ph.appendTLV(OpType, workBuf, (short)(tagOffset + tlSize), (short)(tlvSize - tlSize));
		}
		return true;
	}

	/**
	 * Read EF[SUME] into the work buffer.
	 * 
	 * @return The number of bytes read, or -1 if the file can't be selected.
	 */
	private static short readEFSUME() {
		byte[] workBuf = Care.workBuf;
		File curFile = selectAlphaIdFile();
		if (curFile==null) {
			return -1;
		}
		
		short fileLen = curFile.getEfFileSize();
		// The last byte of the work buffer is never filled, and longer files are cut at that
		// length.
		short readLen = (short) (workBuf.length - 1);
		if (fileLen < readLen) {
			readLen = fileLen;
		}
		
		File.readBin(curFile, 0, readLen, workBuf, (short) 0);
		return readLen;
	}

	/**
	 * Get the text string read from the EF Menu. (get the item text/text
	 * attribute list from EFMenu)
	 * 
	 * @param appletId
	 *            The applet id
	 * @param entryNum
	 *            The menu entry number of the applet
	 * @param entryOffset
	 *            Offset in the entry buffer
	 * @param strLen
	 *            The length of the read text string.
	 * @param buf
	 *            The buffer to store the text string.
	 * @param destOff
	 *            The store position of string in the buffer array
	 * @return The offset following the stored text string.
	 */
	private static byte getEntryBufString(byte appletId, short entryNum, short entryOffset, byte strLen, byte[] buf, byte destOff) {
		ToolKitAppletInfo toolKitApplet = (ToolKitAppletInfo) AppletMgr.getTelInfo(appletId);
		// Each entry record is 12 bytes plus maxMenuLength; e.g. with maxMenuLength 20, entry 2's
		// text at offset 12 begins at 12 + 2 * 32 = 76.
		short recordLen=(short)(12+toolKitApplet.maxMenuLength);
		entryOffset += recordLen * entryNum;
		Util.arrayCopy(toolKitApplet.menuEntries, entryOffset, buf, destOff,
				strLen);
		destOff += strLen;
		return destOff;
	}

	/**
	 * Get the smallest poll interval requested by the selectable toolkit applets.
	 * @return The poll interval, or 0 if none is requested.
	 */
	public static short getPollIntervalInfo() {
		ToolKitAppletInfo toolkitInfo;
		byte appletType;
		byte appletState;
		// 0x3BC5 (15301) is a sentinel; an interval of 15301 or more is never chosen.
		short duration = (short) 0x3BC5;
		// Scans applet ids 0 to 127; only type 4 applets in a selectable state count, and the
		// smallest nonzero interval wins.
		for (short appletId = 0; appletId < 128; appletId++) {
			appletType = AppletMgr.getAppType((byte) appletId);
			if (appletType == 4) {
				appletState = AppletMgr.getAppState((byte) appletId);
				if (appletState >= 7) {
					toolkitInfo = (ToolKitAppletInfo) AppletMgr.getTelInfo((byte) appletId);
					if ((toolkitInfo.pollInterval != 0) && (toolkitInfo.pollInterval < duration)) {
						duration = toolkitInfo.pollInterval;
					}
				}
			}
		}
		if (duration == (short) 0x3BC5) {
			return 0;
		}
		return duration;
	}

	/**
	 * Check if the proactive command is enable.
	 * 
	 * @param cmType
	 *            The proactive command type.
	 * @return True if the command is enable. False if not.
	 */
	private static boolean proactiveCommandEnable(short cmType) {
		try {
			return TerminalProfile.check(cmType);
		} catch (ToolkitException e) {
			// Reason 9 is treated as not supported; any other reason is rethrown with the same
			// code.
			if (e.getReason() != ToolkitException.TERMINAL_PROFILE_NOT_AVAILABLE) {
				ToolkitException.throwIt(e.getReason());
			}
			return false;
		}
	}

	/**
	 * Raises the send flag for each system proactive command that has content: SET UP MENU when an
	 * active entry exists, the event list when it is not empty, POLL INTERVAL when some applet
	 * asks for one. POLLING OFF is never flagged here.
	 */
	static void setTerminalProfileFlag() {
		byte appletId;
		byte entryNum;
		byte entryState;
		byte appletState;

		byte[] tmpBuf = Menu.MenuOrderBuf;
		short bufUsed = 0;
		short bufOff = 0;

		bufUsed = getDataLenInMenuOrderBuf();

		while (bufOff < bufUsed) {
			appletId = tmpBuf[bufOff++];
			entryNum = tmpBuf[bufOff++];
			appletState = AppletMgr.getAppState(appletId);
			if (appletState < 7) {
				continue;
			}
			entryState = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 1);
			if (entryState == 1) {
				Care.needSendSetupMenu();
				// One active entry is enough; the scan stops there.
				break;
			}
		}

		if (getSetUpEventListdata() != 0) {
			Care.needSendEventList();
		}

		if (getPollIntervalInfo() != 0) {
			Care.needSendPollIntervalOrOff();
		}
	}
}
