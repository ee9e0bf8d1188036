package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.garbebex.file.ChannelMgr;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.TransactionException;
import javacard.framework.Util;

/**
 * This class provide function to setup toolkit menu entry for the application
 * when it is installed.
 */
public abstract class ToolKitAppInstaller {

	/**
	 * This method collects the Menu info and stores it. Also it checks
	 * for valid input set.
	 * 
	 * @param telInfo
	 *            ToolKitAppletInfo entry point
	 * @param g_buffer
	 *            The buffer where the installation data is present.
	 * @param offset
	 *            The offset of the menu entries in the "install data" field.
	 * @return The offset of the install data.
	 */
	public static short setupMenuEntry(ToolKitAppletInfo telInfo, byte[] g_buffer, short offset) {
		// The install data starts with four bytes: priority level, max timers, max menu length and
		// max menu entries, then one (position, id) pair per entry.
		byte priorityLevel, maxTimers, maxMenuLength, maxMenuEntries;
		priorityLevel = g_buffer[offset++];
		maxTimers = g_buffer[offset++];
		maxMenuLength = g_buffer[offset++];
		maxMenuEntries = g_buffer[offset++];
		short freeEntry;
		{
			// Get the storage available in MenuOrderBuffer
			short orderBufUsed = SystemsProactiveCommand.getDataLenInMenuOrderBuf();
			// The shift binds after the subtraction, so this counts free pairs; e.g. a 100-byte
			// buffer with 20 used leaves 40.
			freeEntry = (short) (Menu.MenuOrderBuf.length - orderBufUsed >> 1);
			if (freeEntry < maxMenuEntries) {
				TransactionException.throwIt(TransactionException.BUFFER_FULL);
			}
		}	
		byte[] workBuf = Care.workBuf;
		byte[] orderBuf = Menu.MenuOrderBuf;
		short orderBufOff = 0;
		short orderBufUsed = SystemsProactiveCommand.getDataLenInMenuOrderBuf();
		short workBufOff = 0;
		// Collects the ids of all installed menu entries, so new ids can be checked against them.
		while (orderBufOff < orderBufUsed) {
			byte appletId = orderBuf[orderBufOff++];
			byte entryNum = orderBuf[orderBufOff++];
			workBuf[workBufOff++] = AppletMgr.getEntryBufByte(appletId, entryNum, (byte) 0);			
		}

		byte entryId;
		// each entry id follows its entry position byte
		short gBufferOff = (short) (offset + 1);
		// validate the menu entry data
		for (short entryIndex = 0; entryIndex < maxMenuEntries; ++entryIndex, gBufferOff += 2) {
			entryId = g_buffer[gBufferOff];
			// entryId is a byte, so only negative values fail here.
			if (entryId < 0 || entryId > 0x7F) { // Invalid menu entry identifier
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			if (entryId == 0) { // assign entry id
				// Id 0 asks for the first unused id from 0x80 upward; if all 128 are taken the
				// loop ends at 0 and the install is rejected.
				for (entryId = (byte) 0x80; entryId < 0; entryId++) {
					short i;
					for (i = 0; i < workBufOff; i++) {
						if (workBuf[i] == entryId) 
							break;
					}
					if(i >= workBufOff) {
						break;
					}
				}			
				if (entryId == 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				// The chosen id is written back so the second pass reads it.
				g_buffer[gBufferOff] = entryId;
			} else {
				for (short i = 0; i < workBufOff; i++) {
					if (workBuf[i] == entryId) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}
				}				
			}
			// Added to the used list, so duplicates within the same install data are rejected too.
			workBuf[workBufOff++] = entryId;
		}
		// Reached only when every entry passed, so a rejected install changes neither telInfo nor
		// the order buffer.
		telInfo.priorityLevel = priorityLevel;
		telInfo.maxTimers = maxTimers;
		telInfo.maxMenuLength = maxMenuLength;
		telInfo.maxMenuEntries = maxMenuEntries;
		short maxEntryLen = (short)(12 + telInfo.maxMenuLength);
		telInfo.menuEntries = new byte[(short) (telInfo.maxMenuEntries * maxEntryLen)];  // use the byte buffer to keep the pre menu entries
		// The used-id list in workBuf is replaced by a copy of the order buffer, edited there and
		// copied back.
		Util.arrayCopy(Menu.MenuOrderBuf, (short) 0, workBuf, (short) 0, orderBufUsed);
		short entryOffset = 0;
		short entryPos;
		for (byte curEntryNum = 0; curEntryNum < telInfo.maxMenuEntries; curEntryNum++) {
			entryPos = (short) (g_buffer[offset++] & 0xFF);
			entryId = g_buffer[offset++];
			// Position p is 1-based: nonzero p inserts before existing pair p, at offset 2p-2; 0
			// or a position past the end appends. E.g. position 1 puts the entry first.
			entryPos <<= 1;
			if (entryPos != 0) {
				entryPos -=  2;
			} else {
				entryPos =  orderBufUsed;
			}
			byte appId = AppletMgr.getUnusedAppEntry();
			if (orderBufUsed <= entryPos) {
				workBuf[orderBufUsed++] = appId;
				workBuf[orderBufUsed++] = curEntryNum;
			} else {
				// Shifts the later pairs up by two bytes to open the slot.
				Util.arrayCopy(workBuf, entryPos, workBuf, (short)(entryPos + 2), (short)(orderBufUsed - entryPos));
				workBuf[entryPos++] = appId;
				workBuf[entryPos] = curEntryNum;
				orderBufUsed += 2;
			}
			// Byte 0 of each entry record holds its id, which the ITEM TLV sends.
			telInfo.menuEntries[entryOffset] = entryId;
			entryOffset += maxEntryLen;
		}
		Util.arrayCopy(workBuf, (short) 0, Menu.MenuOrderBuf, (short) 0, orderBufUsed);
		return offset;
	}

	/**
	 * Removes the menu entries, event registrations, build handlers and file
	 * view entries of an applet.
	 * 
	 * @param appletId
	 *            the appletId
	 */
	public static void uninstallToolKitInfo(byte appletId) {
		byte[] workBuf = Care.workBuf;
		short entryDataLen = SystemsProactiveCommand.getDataLenInMenuOrderBuf();
		byte curAppId;
		Util.arrayCopy(Menu.MenuOrderBuf, (short) 0, workBuf, (short) 0, entryDataLen);
		short dataLen = entryDataLen;
		short bufOff = (short)(entryDataLen - 2);
		// Walking from the end means a removal only shifts pairs already visited.
		while (bufOff >= 0) {
			curAppId = workBuf[bufOff];
			if (curAppId == appletId) {
				Util.arrayCopy(workBuf, (short)(bufOff + 2), workBuf, bufOff, (short)(dataLen - bufOff - 2));
				dataLen -= 2;
				// The vacated last slot gets 0xFF, which ends the used part once copied back.
				Util.arrayFillNonAtomic(workBuf, dataLen, (short) 2, (byte) -1);
			}
			bufOff -= 2;
		}
		if (dataLen != entryDataLen) {
			// Copies the full old length so the 0xFF markers overwrite the stale tail pairs.
			Util.arrayCopy(workBuf, (short) 0, Menu.MenuOrderBuf, (short) 0, entryDataLen);
			Care.needSendSetupMenu();
		}		
		short setUpEventListdata = SystemsProactiveCommand.getSetUpEventListdata();
		Event.clearAppIdAllEvent(appletId);
		// The event list is flagged only if the event count changes after clearing the applet's
		// registrations.
		if (setUpEventListdata != SystemsProactiveCommand.getSetUpEventListdata()) {
			Care.needSendEventList();
		}
		ToolkitRegistryData.delAppIdFromFileEventTable(Event.EVENT_ID_EXT_FILE_UPDATE, appletId);
		Handler.delAppBuildHlr(appletId);
	
		ChannelMgr.clearAppIdFileViewTable(appletId);
	}

}
