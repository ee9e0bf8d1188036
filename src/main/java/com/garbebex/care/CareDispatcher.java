/*
 * Handles the card toolkit commands FETCH, TERMINAL RESPONSE, TERMINAL PROFILE and ENVELOPE, plus
 * external file update and STATUS events, by checking the command bytes in Loop.theAPDUBuffer and
 * then recording an event id and a triggering applet id through Event. The low two bits of
 * Care.g_careControl track a proactive command exchange: value 1 lets cmdFetch send the pending
 * command and moves to 2, and value 2 lets cmdTerminalResponse accept a matching response, clear
 * both bits and set bit 0x04. Envelope bodies reach applets through a small envelope handler
 * filled by copyApduBufDataToEhSmall. processFileUpdate reads the position and length stored by
 * setUpdateParam, so that call must come first.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.file.APDUMethod;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.UICCMethod;
import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.Util;

import sim.toolkit.ToolkitConstants;

public class CareDispatcher implements CareSystemConstants, ToolkitConstants {
	/**
	 * FETCH指令处理
	 * @throws ISOException
	 */
	static void cmdFetch() throws ISOException {
		checkCatCmd();
		// P3 is the expected response length; a zero byte means 256, as in short APDUs.
		short fetchLength = (short) (Loop.theAPDUBuffer[4] & 0xff);
		if (fetchLength == 0) {
			fetchLength = 256;
		}
		// Only a pending proactive command (state 1) is sent; a P3 that differs from the exact TLV
		// size fails with 0x6700, and the state moves to 2 before sending so a later TERMINAL
		// RESPONSE is accepted.
		if ((Care.g_careControl & 3) == 1) {
			// must equal to the fetch data length
			if (getFetchDataLength() != fetchLength) {
				ISOException.throwIt((short) 0x6700);
			}
			Care.g_careControl &= (~3);
			Care.g_careControl |= 2;
			Event.sendProaCmdUsePhData();
		}
	}

	/**
	 * 获取P命令数据的长度
	 * @return 长度
	 */
	static short getFetchDataLength() {
		// Handler 3's use length is the value size; above 127 the BER length needs the 0x81 prefix
		// byte, and 2 more bytes cover the tag and length byte, so 130 gives 133 and 20 gives 22.
		short tlvListLength = Handler.getHandlerUseLength((byte) 3);
		if (tlvListLength > 127) {
			tlvListLength++;
		}
		return (short)(tlvListLength + 2);
	}

	/**
	 * 检查命令是不是CATCommand命令
	 * @throws ISOException
	 */
	static void checkCatCmd() throws ISOException {
		byte classByte = Loop.theAPDUBuffer[0];
		// The GSM flag selects class 0xA0, otherwise 0x80 is required; any other class fails with
		// 0x6E00, then P1 and P2 must both be zero.
		if (NativeMethods.getFlag(Loop.IN_GSM_FLAG)) {
			if (classByte != (byte) 0xA0) {
				ISOException.throwIt((short) 0x6E00);
			}
		} else {
			if (classByte != (byte) 0x80) {
				ISOException.throwIt((short) 0x6E00);
			}
		}
		APDUMethod.checkP1P2EqualZero();
	}

	/**
	 * 抛出异常
	 */
	private static void throwFor2G3GTr() {
		// 芯片移植时RP模式下分终端为2G终端和3G终端，2G终端抛错误码为6F00，3G终端抛错误码为6A80
		if (Loop.theAPDUBuffer[0] == (byte) 0xA0) {
			ISOException.throwIt((short) 0x6F00);
		} else {
			ISOException.throwIt((short)0x6A80);
		}
	}

	/**
	 * 处理终端响应命令
	 */
	static void cmdTerminalResponse() {
		checkCatCmd();
		// A response arriving while no fetched command awaits one (state not 2) is ignored without
		// error.
		if ((Care.g_careControl & 3) != 2) {
			return;
		}
		short length = WDAPDUComm.setIncomingAndReceive();
		// must be comprehension tlv list
		if (!CareUtil.isComTlvList(Loop.theAPDUBuffer, (short) 5, length)) {
			throwFor2G3GTr();
		}
		// must start with the command details
		if (!CareUtil.checkLittleTL(Loop.theAPDUBuffer, (short) 5,
				(byte) 1, (byte) 3)) {
			throwFor2G3GTr();
		}
		// The command details TLV sits at offset 5 (tag, length 3, number, type, qualifier), so
		// byte 8 is the command type, compared with the type stored when the command was sent;
		// device identities then start at offset 10.
		if (Loop.theAPDUBuffer[8] != Care.byteRamBuf[Care.SEND_PROA_CMD_TYPE_OFF]) {
			throwFor2G3GTr();
		}
		if (!CareUtil.checkDeviceIdTL(Loop.theAPDUBuffer, (short) 10)) {
			throwFor2G3GTr();
		}
		// Clearing the exchange bits and setting 0x04 records that the response for the fetched
		// command has arrived.
		Care.g_careControl &= (~3);
		Care.g_careControl |= 4;
	}

	/**
	 * 处理终端概要命令
	 */
	static void cmdTerminalProfile() {
		checkCatCmd();
		short lc = WDAPDUComm.setIncomingAndReceive();
		// The profile is kept at exactly 40 bytes: longer ones are cut, shorter ones zero-padded
		// so bytes from an earlier profile do not remain; Lc 20 copies 20 bytes and zeroes 20.
		if (lc > 40) {
			lc = 40;
		}
		Util.arrayCopyNonAtomic(Loop.theAPDUBuffer, (short) 5,
			Event.eventByteEepBuf, (short)0,
				lc);
		if (lc < 40) {
			Util.arrayFillNonAtomic(Event.eventByteEepBuf, lc,
				(short)(40 - lc), (byte) 0);
		}
		// Bit 0x10 and the terminal profile flag are set only while Care.isTpCome returns false.
		if (!Care.isTpCome()) {
			Care.g_careControl |= 0x10;
			SystemsProactiveCommand.setTerminalProfileFlag();
		}
		// A return of -1 means no applet registered for profile download, so no event is raised.
		byte appList = Event.findAppListId(Event.EVENT_ID_PROFILE_DOWNLOAD);
		if (appList != -1) {
			Event.setCurEventIdTrigId(Event.EVENT_ID_PROFILE_DOWNLOAD, appList);
		}
		Care.getWibFileBody();
	}

	/**
	 * Envelope命令处理
	 */
	static void cmdEnvelope() {
		byte[] buf = Loop.theAPDUBuffer;
		// check it
		checkCatCmd();
		UICCMethod.recvData();
		// The length comes from P3 rather than from recvData's result; a body that is not one
		// exact BER TLV is silently dropped.
		short len = (short)(Loop.theAPDUBuffer[4] & 0xff);
		// must be ber tlv of the envelope body
		if (!CareUtil.isBerTlvList(buf, (short) 5, len)) {
			return;
		}
		// len becomes the value length and vfOffset skips the tag and length: for D3 09 with P3
		// 11, len is 9 and vfOffset is 7.
		len -= (short)CareUtil.getTlSizeForCurTlv(buf, (short) 5);
		// point to value field
		short vfOffset = (short)(5 + CareUtil.getTlSizeForCurTlv
			(buf, (short) 5));
		byte envType = buf[5];
		// Dispatch is on the BER tag: D6 event download, D3 menu selection, D4 call control, D5 MO
		// SMS control, D7 timer expiration, D1 SMS-PP download, D2 cell broadcast download.
		switch (envType) {
		case (byte) 0xD6:
			envelopeEventDownload(vfOffset, len);
			break;
		case (byte) 0xD3:
			envelopeMenuSelection(vfOffset, len);
			break;
		case (byte) 0xD4:
			if (Event.CallControlAppId != (byte)-1) {
				Event.setCurEventIdTrigIdEhTag(EVENT_CALL_CONTROL_BY_NAA,
					Event.CallControlAppId, (byte) 0xD4);
				copyApduBufDataToEhSmall(vfOffset, len);
			}
			break;
		case (byte) 0xD5:
			if (Event.MoSmsControlAppId != (byte)-1) {
				Event.setCurEventIdTrigIdEhTag(Event.EVENT_ID_MO_SMS_CONTROL,
					Event.MoSmsControlAppId, (byte) 0xD5);
				copyApduBufDataToEhSmall(vfOffset, len);
			}
			break;
		case (byte) 0xD7:
			envelopeTimerExpiration(vfOffset, len);
			break;
		case (byte) 0xD1:
            DownLinkPp.envelopePpDownload(vfOffset, len);
			break;
		case (byte) 0xD2:
            DownLinkCb.envelopeCbDownload(vfOffset, len);
			break;
		default:
			// Unknown tags go to applets registered for unrecognized envelopes, and the real tag
			// is kept so they can read it.
			byte appList = Event.findAppListId(Event.EVENT_ID_UNRECOGNIZED_ENV);
			if (appList != -1) {
				Event.setCurEventIdTrigIdEhTag(Event.EVENT_ID_UNRECOGNIZED_ENV, appList, envType);
				copyApduBufDataToEhSmall(vfOffset, len);
			}
		}
	}

	private static void copyApduBufDataToEhSmall(short offInApduBuf, short dataLen) {
		// The handler is sized to the value length and receives only the value field, from handler
		// offset 0.
		EnvelopeHandlerData eh = Handler.initCurEhSmall(dataLen);
		Util.arrayCopyNonAtomic(Loop.theAPDUBuffer, offInApduBuf,
			eh.theHandler.buffer, (short)0, dataLen);
	}

	private static void envelopeMenuSelection(short tlvListOff, short tlvListLen) {
		byte[] buf = Loop.theAPDUBuffer;
		// must be the minimum length for menu selection tag
		if (tlvListLen < 7) { // at least contain 7 bytes for the mandatory tag
			return;
		}
		// must be Device Id
		if (!CareUtil.checkDeviceIdTL(buf, tlvListOff)) {
			return;
		}
		short offset = (short)(tlvListOff + 4); // point to item id tag
		// must be item identifier tag
		if (!CareUtil.checkLittleTL(buf, offset, (byte) 0x10,
			(byte) 1)) {
			return;
		}
		offset += 2; // point to item id value
		byte menuId = buf[offset];
		offset++;
		byte event;
		// Bytes after those seven are searched for the first help request tag 0x15; a match
		// selects the help event.
		short length = (short) (tlvListLen - 7);
		if (length > 0) {
			// look for a help request tag
			offset = CareUtil.findTagInTlvList(buf, offset, length,
				(byte) 0x15, (byte) 1);
			if (offset == -1) {
				event = Event.EVENT_ID_MENU_SEL;
			} else {
				event = Event.EVENT_ID_MENU_SEL_HELP;
			}
		} else {
			event = Event.EVENT_ID_MENU_SEL;
		}
		byte appId = Event.findMenuSelAppId(menuId);
		// An unknown menu id is ignored, as is a help request for an entry that does not declare
		// help.
		if (appId != (byte)-1) {
			if ((event == Event.EVENT_ID_MENU_SEL_HELP)
				&& (!checkHelpSupport(appId, menuId))) {
				return;
			}
			Event.setCurEventIdTrigIdEhTag(event, appId, (byte) 0xD3);
			copyApduBufDataToEhSmall(tlvListOff, tlvListLen);
		}
	}

      public static boolean checkHelpSupport(byte currentAppletid, byte menuId){
        ToolKitAppletInfo objectTelInfo = (ToolKitAppletInfo)AppletMgr.getTelInfo(currentAppletid);
        short maxMenuEntries = objectTelInfo.maxMenuEntries;
        short entryBufOff = 0;
        // Menu entries are fixed records of 12 + maxMenuLength elements holding the id first and
        // the help flag at +4; with maxMenuLength 20 records start at 0, 32 and 64, and scanning
        // continues past a matching id whose flag is zero.
        for (short entryNum = 0; entryNum < maxMenuEntries; entryNum++) {
            short entryId = objectTelInfo.menuEntries[entryBufOff];
            if (entryId == menuId) {
				byte helpSupported = objectTelInfo.menuEntries[(short) (entryBufOff + 4)];
				if (helpSupported != 0) {
					return true;
				}
			}
            // advance to the next menu entry
            entryBufOff += (12 + objectTelInfo.maxMenuLength);
        }
        return false;
    }
	private static void envelopeTimerExpiration(short tlvListOff, short tlvListLen) {
		byte[] buf = Loop.theAPDUBuffer;
		// A list holding only device identities and the timer identifier (7 bytes) is rejected;
		// the timer identifier tag is 0x24 with length 1.
		if (tlvListLen <= 7) {
			return;
		}
		if (!CareUtil.checkDeviceIdTL(buf, tlvListOff)) {
			return;
		}
		short offset = (short)(tlvListOff + 4);
		if (!CareUtil.checkLittleTL(buf, offset, (byte) 0x24,
			(byte) 1)) {
			return;
		}
		offset += 2; // point to timer id
		byte timerId = buf[offset];
		// Timer id 0xFF is never looked up.
		if (timerId != (byte)-1) {
			byte appId = Event.findTimerAppId(timerId);
			if (appId != (byte)-1) {
				Event.setCurEventIdTrigIdEhTag(Event.EVENT_ID_TIMER_EXPIRATION,
					appId, (byte) 0xD7);
				copyApduBufDataToEhSmall(tlvListOff, tlvListLen);
			}
		}
	}

	private static void envelopeEventDownload(short tlvListOff, short tlvListLen) {
		byte[] buf = Loop.theAPDUBuffer;
		// The event list TLV (0x19, length 1) comes first here, followed by device identities, and
		// the raw event must be 0 to LAST_SUPPORTED_EVENT_DOWNLOAD.
		if (tlvListLen < 7) {
			return;
		}
		if (!CareUtil.checkLittleTL(buf, tlvListOff,
			(byte) 0x19, (byte) 1)) {
			return;
		}
		short offset = (short)(tlvListOff + 2);
		byte eventId = buf[offset];
		if ((eventId > LAST_SUPPORTED_EVENT_DOWNLOAD) || (eventId < 0)) {
			return;
		}
		offset++;
		if (!CareUtil.checkDeviceIdTL(buf, offset)) {
			return;
		}
		offset += 4;
		//EVENT_EXT_EVT_LOCAL_CONNECTION会导致CEvtId跳变，不能直接++
		// 所以上层应用在判断CEvtId时注意一下
		if (eventId >= EVENT_DOWNLOAD_ACCESS_TECHNOLOGY_CHANGE_ID) {
			eventId += 14;
		} else if (eventId >= EVENT_DOWNLOAD_LANGUAGE_SELECTION_ID) {
			eventId += 13;
		} else {
			eventId += 12;
		}

		byte trigId;
		switch (eventId) {
		case Event.EVENT_ID_EVENTDOWN_DATA_AVAIL:
		case Event.EVENT_ID_EVENTDOWN_CHANNEL_STATUS:
			// Both channel events need a channel status TLV (0x38, length 2); the low three bits
			// of its first value byte give the channel id.
			if (!CareUtil.checkLittleTL(buf, offset, (byte) 0x38,
				(byte) 2)) {
				return;
			}
			offset += 2;
			byte channelID = (byte)(buf[offset] & 7);
			byte wdEventId;
			if (eventId == Event.EVENT_ID_EVENTDOWN_DATA_AVAIL) {
				wdEventId = Event.WDEVENT_ID_EVENTDOWN_DATA_AVAIL;
			} else {
				wdEventId = Event.WDEVENT_ID_EVENTDOWN_CHANNEL_STATUS;
			}
			trigId = Event.findBipChannelAppId(channelID, wdEventId);
			break;
		case EVENT_EVENT_DOWNLOAD_LOCAL_CONNECTION:
			// Local connection requires a 0x41 TLV right after device identities and reads the
			// service identifier three bytes into it.
			if ((byte)(buf[offset] & 0x7f) != (byte) 0x41) {
				return;
			}
			byte serviceID = buf[(short)(offset + 3)]; // the service identifier
			trigId = Event.findServiceAppId(serviceID);
			break;
		default :
			trigId = Event.findAppListId(eventId);
			break;
		}
		// Only when an applet is found is the event recorded and the whole TLV list copied.
		if (trigId != (byte)-1) {
			Event.setCurEventIdTrigIdEhTag(eventId, trigId, (byte) 0xD6);
			copyApduBufDataToEhSmall(tlvListOff, tlvListLen);
		}
	}

	public static void setUpdateParam(short post, short len) {
		// Stored for processFileUpdate, which reads them when it builds the envelope.
		g_updatePost = post;
		g_updateLen = len;
	}

	static void processFileUpdate() {
		short updatePos = g_updatePost;
		short updateLen = g_updateLen;
		byte[] buf = Care.workBuf;
		// Builds in Care.workBuf a device identities TLV with source 0x82 and destination 0x81,
		// then file list tag 0x12 whose length byte is patched once the path is known.
		short offset = Util.setShort(buf, (short)0,
			(short) 0x0202);
		offset = Util.setShort(buf, offset, (short) 0x8281);
		buf[offset++] = 0x12;
		short lenOffset = offset++;
		// number of files
		buf[offset++] = 1;
		// current dir path
		short filePathOff = offset;
		offset = ChannelMgr.getCurrentPath(APDU.getCLAChannel(), offset, buf);
		short filePathLen = (short)(offset - filePathOff);
		// The file list length counts the path plus the number-of-files byte.
		buf[lenOffset] = (byte)(filePathLen + 1); // path length plus the number-of-files byte
		byte[] aidBuf = null;
		byte aidBufOff = 0;
		byte aidLen = 0;
		// The path's second file id being 0x7FFF marks an ADF path; aidBufOff skips one byte after
		// the 0x2F tag, so aidLen counts only the bytes after it.
		if (Util.getShort(buf, (short)(filePathOff+2)) == 0x7FFF) {
			// path starts at the ADF, append its AID
			buf[offset++] = CareSystemConstants.TAG_AID;
			aidBuf = buf;
			aidBufOff = (byte)(offset + 1);
			offset = ChannelMgr.getCurrentChannelAID(buf, offset);
			aidLen = (byte)(offset - aidBufOff);
		}
		// match the event table bytes
		byte[] outBuf = (byte[]) Event.EventTableBuf[Event.WDEVENT_ID_EXT_FILE_UPDATE];
		short dataLen = ToolkitRegistryData.readFileEventTable
			(EVENT_EXTERNAL_FILE_UPDATE, buf, filePathOff, filePathLen,
				aidBuf, aidBufOff, aidLen, outBuf, (short) 0);
		// Zero bytes matched means no applet registered for this file, so no event is raised.
		if (dataLen == 0){
			return;
		}
		if (dataLen < 10) {
			// Fewer than 10 matches are terminated with -1 in the event table.
			outBuf[dataLen] = -1;
		}
		// Appends tag 0x3B length 4 holding the update position and update length.
		offset = Util.setShort(buf, offset,
			(short) 0x3B04);
		offset = Util.setShort(buf, offset, updatePos);
		offset = Util.setShort(buf, offset, updateLen);
		// create handler to run on card
		EnvelopeHandlerData localeh = Handler.initCurEhSmall(ENVELOPE_BUFFER_SIZE);
		Util.arrayCopy(buf, (short)0, localeh.theHandler.buffer, (short)0, offset);

		Handler.setHandlerUseLength(localeh.theHandler.handlerIndex, offset);
		Handler.setHandlerTag(localeh.theHandler.handlerIndex, (byte) 0xD8);
		Event.setCurEventIdTrigId((byte)EVENT_EXTERNAL_FILE_UPDATE, Event.WDEVENT_ID_EXT_FILE_UPDATE);
	}

	static void processStatus() {
		// A -1 result means no applet registered for STATUS, so no event is set.
		byte appList = Event.findAppListId(Event.EVENT_ID_STATUS_COMMAND);
		if (appList != -1) {
			Event.setCurEventIdTrigId(Event.EVENT_ID_STATUS_COMMAND, appList);
		}
	}

	@RamField(type = RamFieldType.RTR)
	static short g_updatePost;

	@RamField(type = RamFieldType.RTR)
	static short g_updateLen;
}
