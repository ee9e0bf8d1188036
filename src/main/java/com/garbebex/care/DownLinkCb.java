/*
 * Receives cell broadcast pages from envelope TLV lists, checks each page, and turns them into a
 * toolkit envelope event for the application chosen from the message identifier. A single page is
 * copied straight into a small envelope handler. Multi-page messages are collected page by page in
 * the static cbDownLinkBuf, while the reception status, a received-page bitmap and the serial
 * number are kept in Care.byteRamBuf. Once every page has arrived, the envelope header is built
 * backwards in front of the collected data and the event is set; trigConcateCb can set it again
 * later from the stored length and start offset. initDownLinkCb must run before any multi-page
 * message is stored.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.globalplatform.securitydomain.impl.SCP80;

import javacard.framework.Util;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

public final class DownLinkCb {
	/**
	 * Cell broadcast
	 */
	static public final short CBDL_CONCAT_MAX_NUM = 15;
	/**
	 * These are offsets into Care.byteRamBuf: a status byte, then a two-byte page bitmap (99 for
	 * pages 1-8, 100 for pages 9-15), then the two-byte serial number of the message being
	 * collected.
	 */
	static public final short CB_STATUS_OFF = 98;
	static public final short CB_BITMAP_OFF = 99;
	static public final short CB_BITMAP_LEN = 2;
	static public final short CB_SN_OFF = 101;
	static public final short CB_SN_LEN = 2;

	/**
	 * These are the values of the status byte; while CB_FIN_RECEIVE is set, new pages are dropped
	 * and trigConcateCb sets the event again.
	 */
	static public final byte CB_NO_RECEIVE = 0;
	static public final byte CB_RECEIVING = 1;
	static public final byte CB_FIN_RECEIVE = 2;

	/**
	 * Page n is stored at CBDL_HEADER_LENGTH + (n-1)*82, and the 14 bytes in front leave room for
	 * the header built backwards, so the buffer is 14 + 82*15 = 1244 bytes.
	 */
	public static final short CBDL_HEADER_LENGTH = 14;
	public static final short CBDL_SC_OFF = 8;
	public static final short CBDL_BLOCK_LENGTH = 82;
	public static final short CBDL_BUF_LENGTH = CBDL_HEADER_LENGTH + CBDL_BLOCK_LENGTH * CBDL_CONCAT_MAX_NUM;
	private static byte cbDownLinkBuf[] = null;
	private static byte cbEventId;
	private static byte cbTriggerId;
	private static short cbEhLength;
	/**
	 * Length and start of the reassembled envelope in cbDownLinkBuf, kept so that trigConcateCb
	 * can set the event again.
	 */
	private static short cbStartOff;

	private DownLinkCb() {
	}

	static void initDownLinkCb() {
		if (cbDownLinkBuf == null) {
			cbDownLinkBuf = new byte[CBDL_BUF_LENGTH];
			NativeMethods.setJCREentry(cbDownLinkBuf, false);
		}
	}

	static void envelopeCbDownload(short tlvListOff, short tlvListLen) {
		byte buf[] = Loop.theAPDUBuffer;
		// 94 bytes is 4 device identity bytes, plus the tag and length bytes, plus the full
		// 88-byte page.
		if (tlvListLen < 94) {
			return;
		}
		if (!CareUtil.checkDeviceIdTL(buf, tlvListOff)) {
			return;
		}
		short offset = (short) (tlvListOff + 4);
		// The mask ignores the top bit of the tag byte, so TAG_CB_PAGE matches with that bit set
		// or clear.
		if ((byte) (buf[offset] & 0x7f) != Event.TAG_CB_PAGE) {
			return;
		}
		offset++;
		if ((short) (buf[offset] & 0xff) != 88) {
			return;
		}
		offset++;
		// The page starts with the serial number in bytes 0-1, the message identifier in bytes 2-3
		// and the page parameter in byte 5; offset then moves past these 6 bytes to the page
		// content.
		byte pageParam = buf[(short) (offset + 5)];
		byte snHigh = buf[offset];
		byte snLow = buf[(short) (offset + 1)];
		short midValue = Util.getShort(buf, (short) (offset + 2));

		offset += 6;
		// 页参数为0时按单页处理
		if (pageParam == 0) {
			pageParam = 0x11;
		}
		// The high nibble is the page number and the low nibble the total, e.g. 0x23 is page 2 of
		// 3.
		byte pageNum = (byte) ((pageParam & 0xf0) >> 4);
		byte totalNum = (byte) (pageParam & 0x0f);
		if (pageNum == 0 || pageNum > totalNum) {
			return;
		}
		if (totalNum > CBDL_CONCAT_MAX_NUM) {
			return;
		}
		// While a completed multi-page message is held, every new page is dropped here.
		if (Care.byteRamBuf[CB_STATUS_OFF] == CB_FIN_RECEIVE) {
			return;
		}
		// 根据消息标识选择触发事件
		if (pageNum == 1) {
			byte eventId;
			byte triggerId;
			// midValue is signed, so identifiers from 0x8000 upward are negative and reach the
			// final return.
			if (midValue >= 0x1080 && midValue <= 0x109F) {
				eventId = Event.EVENT_ID_FORMAT_SMS_CB;
				triggerId = Event.getTarAppId(buf, (short) (offset + 7));
				if (triggerId == -1) {
					return;
				}
			} else if ((midValue >= 0x0000 && midValue <= 0x03e7) || (midValue >= 0x1000 && midValue <= 0x107F) || (midValue >= 0x10a0 && midValue <= 0x10ff)) {
				eventId = Event.EVENT_ID_UNFORMAT_SMS_CB;
				triggerId = Event.findAppListId(Event.EVENT_ID_UNFORMAT_SMS_CB);
				if (triggerId == -1) {
					return;
				}
			} else {
				return;
			}
			if (totalNum == 1) {// 单页
				EnvelopeHandlerData tmpEh;
				short ehLen;
				if (eventId == Event.EVENT_ID_FORMAT_SMS_CB) {
					if (!formatCbUnpack(buf, offset, triggerId)) {
						return;
					}
					// After unpacking, the two bytes at offset hold the unpacked data length;
					// adding 14 (4 device identity bytes, tag, length, 6 page header bytes and the
					// 2-byte length field) covers everything from tlvListOff.
					ehLen = (short) (Util.getShort(buf, offset) + CBDL_HEADER_LENGTH);
					if (!Event.isAppIdHaveSetToEvent(triggerId, Event.WDEVENT_ID_FORMATTED_SMS_CB)) {
						return;
					}
				} else {
					// 94 bytes is the whole TLV list, including the full 88-byte page.
					ehLen = (short) (CBDL_BLOCK_LENGTH + 12);
				}
				// A single page goes into a small handler sized ehLen, copied from tlvListOff;
				// cbDownLinkBuf is not used.
				tmpEh = Handler.initCurEhSmall(ehLen);
				Util.arrayCopyNonAtomic(buf, tlvListOff,
						tmpEh.theHandler.buffer, (short) 0, ehLen);
				Event.setCurEventIdTrigIdEhTag(eventId, triggerId,
						Event.TAG_CB_DOWNLOAD);
				return;
			} else {
				// Only page 1 sets these, so later pages of the same message reuse its event and
				// application.
				cbEventId = eventId;
				cbTriggerId = triggerId;
			}
		}
		// A different serial number, or no reception in progress, starts a new message: the bitmap
		// is cleared before this page is stored, and completion is checked only in the else
		// branch.
		if (Care.byteRamBuf[CB_STATUS_OFF] != CB_RECEIVING
				|| snHigh != Care.byteRamBuf[CB_SN_OFF] || snLow != Care.byteRamBuf[CB_SN_OFF + 1]) {
			Care.byteRamBuf[CB_STATUS_OFF] = CB_RECEIVING;
			Care.byteRamBuf[CB_SN_OFF] = snHigh;
			Care.byteRamBuf[CB_SN_OFF + 1] = snLow;
			Care.byteRamBuf[CB_BITMAP_OFF] = 0;
			Care.byteRamBuf[CB_BITMAP_OFF + 1] = 0;
			storeCbPageData();
		} else {
			storeCbPageData();
			if (isFinish(totalNum)) {
				short ehLen;
				if (cbEventId == Event.EVENT_ID_FORMAT_SMS_CB) {
					if (!formatCbUnpack(cbDownLinkBuf, CBDL_HEADER_LENGTH,
							cbTriggerId)) {
						return;
					}
					// The length field plus the unpacked data.
					ehLen = (short) (Util.getShort(cbDownLinkBuf,
							CBDL_HEADER_LENGTH) + 2);
					if (!Event
							.isAppIdHaveSetToEvent(cbTriggerId, Event.WDEVENT_ID_FORMATTED_SMS_CB)) {
						return;
					}
				} else {
					ehLen = (short) (CBDL_BLOCK_LENGTH * totalNum);
				}
				// Copies the current page's 6-byte header just in front of the data, at offsets 8
				// to 13.
				Util.arrayCopyNonAtomic(buf, (short) (tlvListOff + 2 + 4),
						cbDownLinkBuf, CBDL_SC_OFF, (short) 6);
				ehLen += 6;
				// Going backwards from offset 8, this places the BER length, then tag 0x8C, then
				// the 4 device identity bytes. For example, with 3 unformatted pages ehLen = 246 +
				// 6 = 252; if the length takes 2 bytes, the tag lands at 5, the identity at 1-4,
				// and ehLen ends at 259.
				byte lenSize = DownLinkPp.setBerLenInBufFront(cbDownLinkBuf, CBDL_SC_OFF, ehLen);
				short startOff = (short) (CBDL_SC_OFF - lenSize);
				ehLen += lenSize;
				cbDownLinkBuf[--startOff] = (byte) 0x8C;
				ehLen++;
				startOff -= 4;
				Util.arrayCopyNonAtomic(buf, tlvListOff, cbDownLinkBuf, startOff, (short) 4);
				ehLen += 4;
				Care.byteRamBuf[CB_STATUS_OFF] = CB_FIN_RECEIVE;
				cbEhLength = ehLen;
				cbStartOff = startOff;

				setTrigConcateCb();
			}
		}
	}
	private static void setTrigConcateCb() {
		initCurEhCb(cbEhLength, cbStartOff);
		Event.setCurEventIdTrigIdEhTag(cbEventId, cbTriggerId,
				Event.TAG_CB_DOWNLOAD);
	}

	
	/**
	 * Unpacks in place through the SCP80 secure channel; a non-zero status also drops any partial
	 * message by setting the status to CB_NO_RECEIVE.
	 */
	private static boolean formatCbUnpack(byte cpBuf[], short cpOff,byte appId) {
		SecureChannel theSecChannel = GPSystem.getSecureChannel();
		byte respStatusCode = ((SCP80) theSecChannel).unpack(cpBuf, cpOff,
				appId, DownLinkPp.TAG_CMD_PACKET);
		if (respStatusCode != 0)
			{
			Care.byteRamBuf[CB_STATUS_OFF] = CB_NO_RECEIVE;
			return false;
			}
		return true;
	}

	private static void storeCbPageData() {
		// Reads the page parameter and the page content at fixed APDU offsets 18 and 19, which
		// match envelopeCbDownload's positions when tlvListOff is 7. A page already marked in the
		// bitmap is not copied again.
		byte pageNum = (byte) ((Loop.theAPDUBuffer[18] & 0xf0) >> 4);
		if (!isCurPageSet(pageNum)) {
			Util.arrayCopyNonAtomic(Loop.theAPDUBuffer, (short) 19, cbDownLinkBuf, (short) (CBDL_HEADER_LENGTH + (short) (pageNum - 1) * CBDL_BLOCK_LENGTH), CBDL_BLOCK_LENGTH);
			setCurPageStored(pageNum);
		}
	}

	/**
	 * Page n maps to bit (n-1)&7 of bitmap byte (n-1)>>3; e.g. page 10 is bit 1 of the second
	 * byte.
	 */
	private static boolean isCurPageSet(byte pageNum) {
		pageNum--;
		byte byteIndex = (byte) (pageNum >> 3);
		byte moveIndex = (byte) (pageNum & 7);
		if ((Care.byteRamBuf[(short) (CB_BITMAP_OFF + byteIndex)] & (byte) (1 << moveIndex)) != 0) {
			return true;
		}
		return false;
	}

	private static void setCurPageStored(byte pageNum) {
		pageNum--;
		byte byteIndex = (byte) (pageNum >> 3);
		byte moveIndex = (byte) (pageNum & 7);
		Care.byteRamBuf[(short) (CB_BITMAP_OFF + byteIndex)] |= (byte) (1 << moveIndex);
	}

	private static boolean isFinish(byte totalNum) {
		// The low byte of bitMap is byte 99, so bit i stands for page i+1, and all of the first
		// totalNum bits must be set.
		short bitMap = Util.makeShort(Care.byteRamBuf[CB_BITMAP_OFF + 1], Care.byteRamBuf[CB_BITMAP_OFF]);
		for (byte i = 0; i < totalNum; i++) {
			if ((short) (bitMap & ((short) (1 << i))) == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Points the front handler (loop 1) or the back handler at cbDownLinkBuf, records the buffer
	 * type, and sets the used length and start offset so the envelope is read from startOff.
	 */
	private static EnvelopeHandlerData initCurEhCb(short usedLen,
			short startOff) {
		if (Care.isLoop1()) {
			if (Handler.ehFront.theHandler.buffer != cbDownLinkBuf) {
				Handler.ehFront.theHandler.buffer = cbDownLinkBuf;
			}
			Care.byteRamBuf[Event.FRONT_EH_STORE_OFF] = Event.EH_BUF_TYPE_CB;
			Handler.initHlUseLenCurOffStartOff((byte) 0,
					usedLen, startOff);
			return Handler.ehFront;
		}
		if (Handler.ehBack.theHandler.buffer != cbDownLinkBuf) {
			Handler.ehBack.theHandler.buffer = cbDownLinkBuf;
		}
		Care.byteRamBuf[Event.BACK_EH_STORE_OFF] = Event.EH_BUF_TYPE_CB;
		Handler.initHlUseLenCurOffStartOff((byte) 1, usedLen,
				startOff);
		return Handler.ehBack;
	}
	
	/**
	 * Sets the completed message's event again when one is held, and returns whether it did.
	 */
	static boolean trigConcateCb() {
		if (Care.byteRamBuf[CB_STATUS_OFF] == CB_FIN_RECEIVE) {
			setTrigConcateCb();
			return true;
		}
		return false;
	}
}
