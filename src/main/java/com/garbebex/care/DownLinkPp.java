/*
 * Receives SMS-PP downloads that arrive either as an UPDATE RECORD of an SMS record
 * (updateRecordSms) or as an ENVELOPE (envelopePpDownload). Both gather the device identity,
 * address and, for records, AID TLVs into Care.workBuf and hand the SMS-DELIVER TPDU to tpduV. A
 * message without a concatenation element becomes an envelope handler straight away through
 * buildCurSmsEhSmall, with any command packet first unpacked through SCP80. Concatenated parts are
 * kept in ppDownLinkBuf blocks, with per-batch state in ppByteEepBuf (status, order, event,
 * trigger) and ppShortEepBuf (reference, start block, part count, handler length and start); once
 * every part is in, concatAllBlock joins them and buildCurSmsEhBig builds the handler in front of
 * the joined data. trigConcatePp can later re-arm a finished batch, setPor writes Proof-of-Receipt
 * replies, and initDownLinkPp must run first because the three arrays start out null.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.File;
import com.garbebex.globalplatform.securitydomain.impl.SCP80;

import javacard.framework.Util;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

/**
 * PP的下行处理
 *
 */
public final class DownLinkPp {
	// カードアプリがCATに対して，連鎖拡張が可能なショートメッセージの最大個数は3個である。
	public static final byte PPDL_BATCH_MAX_NUM = 3;
	// 単一のバッチで連結できるショートメッセージの最大数は9
	public static final short PPDL_CONCAT_MAX_NUM = 9;
	// 3x9 = 27;
	public static final short PPDL_ALL_BATCH_BLOCK_MAX_NUM = PPDL_BATCH_MAX_NUM
			* PPDL_CONCAT_MAX_NUM;
	// 27 + 6 = 33;
	public static final short PPDL_BLOCK_MAX_NUM = PPDL_ALL_BATCH_BLOCK_MAX_NUM
			+ PPDL_BATCH_MAX_NUM * 2;

	// pp down link status
	public static final byte STATUS_NOT_USED = 0;
	/**
	 * A batch's status byte goes from STATUS_NOT_USED to STATUS_RECEIVING once its first part is
	 * stored, to STATUS_CONCATING while the parts are joined, and to STATUS_FINISH after its
	 * handler is built; isOldBatch refuses further parts for a batch in either of the last two
	 * states.
	 */
	public static final byte STATUS_RECEIVING = (byte) 0x01;
	public static final byte STATUS_CONCATING = (byte) 0x02;
	public static final byte STATUS_FINISH = (byte) 0x03;

	// 获取短信各部分偏移的类型
	public static final byte SMS_OFF_TYPE_TPUDL = 0x01;
	/**
	 * Selectors for getEhTpduDataOff, each naming the field whose offset it returns.
	 */
	public static final byte SMS_OFF_TYPE_SHORT_MSG = 0x02;
	public static final byte SMS_OFF_TYPE_SEC_DATA = 0x03;
	public static final byte SMS_OFF_TYPE_TPOA = 0x04;

	// spi1
	public static final byte MASK_SMS_TYPE = (byte) 0x03;
	/**
	 * The two low bits of the first TPDU byte must be 00 (SMS-DELIVER); bit 6 set marks a user
	 * data header.
	 */
	public static final byte SMS_DELIVERY = (byte) 0x00;
	public static final byte MASK_UDHI = (byte) 0x40;
	public static final byte HAVE_UDHI = (byte) 0x40;

	// spi2
	public static final byte MASK_POR_SEND = (byte) 0x03;
	/**
	 * Values of the two low SPI2 bits; setPor only replies for POR_NEED_SEND and POR_SEND_ERROR,
	 * and bit 5 (SEND_BY_SUBMIT) makes it queue the reply instead of sending it at once.
	 */
	public static final byte POR_NOT_SEND = 0;
	public static final byte POR_NEED_SEND = 1;
	public static final byte POR_SEND_ERROR = 2;
	public static final byte MASK_SEND_BY = (byte) 0x20;
	public static final byte SEND_BY_SUBMIT = (byte) 0x20;
	public static final byte CLEAR_SUBMIT = (byte) 0xDF; // (byte)(~SEND_BY_SUBMIT);

	// POR 响应状态码
	public static final byte STATUS_POR_OK = 0;
	// RC/CC/DS 校验失败
	public static final byte STATUS_RCCCDS_FAIL = 1;
	// 计数器的值低于
	public static final byte STATUS_CNTR_LOW = 2;
	// 计数器的值等于最大值
	public static final byte STATUS_CNTR_HIGH = 3;
	// 计数器被锁定
	public static final byte STATUS_CNTR_BLOCK = 4;
	// 需要验证加密算法来验证加密值并且该值不正确
	public static final byte STATUS_CIPHER_ERROR = 5;
	// 无法识别安全过程
	public static final byte STATUS_UNIDENTIFY_SEC_ERR = 6;
	// 存储空间不足，无法处理消息
	public static final byte STATUS_INSUFFICIENT_MEM = 7;
	// 需要更多的时间来处理消息
	public static final byte STATUS_MORE_TIME = 8;
	// 卡应用ID未找到
	public static final byte STATUS_TAR_UNKNOWN = 9;
	// 安全级别不足
	public static final byte STATUS_INSUFFICIENT_SEC_LEVEL = 10;
	// 用实际SW12数据
	public static final byte STATUS_ACTUAL_DATA_SUBMIT = 11;

	// workBuf 中各字段的偏移
	// 长度（Length）1Byte，其值为Value长度
	// 值（Value）N Bytes，数据值
	public static final short DEVICE_ID_LV_OFF = 0;
	/**
	 * workBuf layout: device identity at 0..9, address TLV at 10..29, AID TLV at 30..59, TPDU
	 * header at 60..99 and TP-UD from 100.
	 */
	public static final short DEVICE_ID_V_OFF = (short) (DEVICE_ID_LV_OFF + 1);

	public static final short TSSCA_LV_OFF = (short) (DEVICE_ID_V_OFF + 9);
	public static final short TSSCA_V_OFF = (short) (TSSCA_LV_OFF + 1);

	public static final short AID_LV_OFF = (short) (TSSCA_V_OFF + 19);
	public static final short AID_V_OFF = (short) (AID_LV_OFF + 1);

	public static final short TPDU_PART_LV_OFF = (short) (AID_V_OFF + 29);
	public static final short TPDU_PART_V_OFF = (short) (TPDU_PART_LV_OFF + 1);

	/**
	 * TPUD_CP_OFF sits 3 bytes past TPUD_V_OFF so a command packet copied there can be prefixed in
	 * place with the 02 70 00 header at 100..102.
	 */
	public static final short TPUD_V_OFF = (short) (TPDU_PART_V_OFF + 39);
	// TP-CPL + CHL
	public static final short TPUD_CP_OFF = (short) (TPUD_V_OFF + 3);

	// pp set_current_sms_envelope_handler TAG
	public static final byte NO_NEXT_PROCESS = 0;
	public static final byte RAM_BUILD_EH = 1;

	// 通过 UPDATE RECORD 收到的短信
	public static final byte TYPE_UPDATE_SMS = 0;
	// 通过 ENVELOPE 收到的短信
	public static final byte TYPE_ENVELOPE = 1;

	// PP中定义的三种编码
	public static final byte DCS_TYPE_8BIT = 0;
	public static final byte DCS_TYPE_UCS2 = 1;
	public static final byte DCS_TYPE_7BIT = 2;

	// spi2
	public static final byte SPI2_POR_NEED_MASK = 0x03;
	public static final byte SPI2_NO_POR = 0x00;
	public static final byte SPI2_POR_NEED = 0x01;
	public static final byte SPI2_POR_ERROR = 0x02;
	public static final byte SPI2_UPLINK_TYPE_MASK = 0x20;
	public static final byte SPI2_UPLINK_SUBMIT = 0x20;

	// 一个Block的长度；
	// 134字节 * 33 = 4422字节；
	public static final short PPDL_BLOCK_LEN = 134;
	/**
	 * ppDownLinkBuf holds 33 blocks of 134 bytes (4422 bytes). A batch of n parts takes n + 2
	 * consecutive blocks: the first holds one length byte per part (0xFF until that part arrives),
	 * the second is spare room that buildCurSmsEhBig fills backwards with handler headers, and
	 * part k is stored in block k + 1 of the run. Three batches of nine parts need exactly 3 × 11
	 * = 33 blocks, and 134 is the largest TP-UD left after the UDHL byte and a 5-byte 8-bit
	 * concatenation element (140 − 6).
	 */
	public static final short PPDL_BUF_LENGTH = (PPDL_BLOCK_MAX_NUM * PPDL_BLOCK_LEN);

	// TPUD开始偏移
	public static final short TPUD_START_OFF = (short) (1 + PPDL_BLOCK_LEN - 132);
	// TPUD实际长度偏移
	public static final short TPUD_LEN_OFF = (short) (1 + PPDL_BLOCK_LEN - 131);

	// 每个BATCH 4个字节，共3*4=12字节
	// PPDS contains：STATUS_xxx, order, EventId, triggerId(tarid)
	public static final short PP_DL_STATUS_OFF = 0;
	// 拼接顺序，以收到数据包的先后排序
	public static final short PP_DL_ORDER_OFF = (short) (PP_DL_STATUS_OFF + 1);

	// EventId (byte) 1字节
	public static final short PP_DL_EVENT_ID_OFF = (short) (PP_DL_ORDER_OFF + 1);
	// 触发应用 ID (byte) 1字节
	public static final short PP_DL_TRIGGER_ID_OFF = (short) (PP_DL_EVENT_ID_OFF + 1);

	/**
	 * Four bytes per batch in ppByteEepBuf: status, order, event ID and trigger ID, 12 bytes for
	 * three batches.
	 */
	public static final short PP_DL_BYTE_BATCH_LEN = 4;
	public static final short PP_BYTE_EEP_BUF_LEN = (PPDL_BATCH_MAX_NUM * PP_DL_BYTE_BATCH_LEN);

	// ppShortEepBuf
	// refno连接标志,block块首，最大需要拼接的个数
	public static final short PP_DL_REF_OFF = 0;
	// 在ppDownLinkBuf 中的起始块号
	public static final short PP_DL_BLOCK_ID_OFF = (short) (PP_DL_REF_OFF + 1);
	// 同一对象的最大短信个数，（1-9）
	public static final short PP_DL_MAX_NUM_OFF = (short) (PP_DL_BLOCK_ID_OFF + 1);

	// pp envelope handler
	public static final short PP_DL_EH_LENGTH = (short) (PP_DL_MAX_NUM_OFF + 1);
	public static final short PP_DL_EH_START_OFF = (short) (PP_DL_EH_LENGTH + 1);

	/**
	 * Five shorts per batch in ppShortEepBuf: reference, start block, part count, handler length
	 * and handler start; batch i starts at index i × 5.
	 */
	public static final short PP_DL_SHORT_BATCH_LEN = 5;
	public static final short PP_DL_SHORT_FIELD_LEN = 15;

	// short eep buf length
	public static final short SHORT_EEP_BUF_LENGTH = (PPDL_BATCH_MAX_NUM * PP_DL_SHORT_BATCH_LEN);

	// 1字节8-BIT concatenated short message 参考标志
	public static final byte TAG_CONCAT_8BIT = 0x00;
	// 2字节16-BIT concatenated short message 参考标志
	public static final byte TAG_CONCAT_16BIT = 0x08;
	/**
	 * The user data header element tagged 0x70 with length 0 marks a command packet; tags 0x00 and
	 * 0x08 carry 8-bit and 16-bit concatenation references.
	 */
	public static final byte TAG_CMD_PACKET = 0x70;

	public static final byte RESP_SC_TAR_UNKNOWN = 0x09;

	// EEPROM 中存储的PPDL_BATCH_MAX_NUM * PP_DL_BYTE_BATCH_LEN
	public static byte[] ppByteEepBuf;
	// EEPROM 中存储的PPDL_BATCH_MAX_NUM * PP_DL_SHORT_BATCH_LEN
	public static short[] ppShortEepBuf;

	// 用来存储PPDL_BLOCK_MAX_NUM * PPDL_BLOCK_LEN字节数据的Buffer
	// 只能使用EPROM变量
	public static byte[] ppDownLinkBuf = null;
	/**
	 * Last order number handed out by setBatchOrder; rearrangeOrder resets it to the number of
	 * receiving batches, so it stays small.
	 */
	private static byte ppConcateOrder = 0;

	private DownLinkPp() {

	}

	/**
	 * Allocates the three persistent arrays once; the null check on ppDownLinkBuf makes repeat
	 * calls do nothing.
	 */
	static void initDownLinkPp() {
		if (ppDownLinkBuf == null) {
			ppByteEepBuf = new byte[PP_BYTE_EEP_BUF_LEN];
			ppShortEepBuf = new short[SHORT_EEP_BUF_LENGTH];
			ppDownLinkBuf = new byte[PPDL_BUF_LENGTH];
			NativeMethods.setJCREentry(ppDownLinkBuf, false);
		}
	}

	/**
	 * The device identity value is 82 02, then CareDispatcher.g_updatePost, then the first command
	 * data byte (APDU offset 5); then come the address TLV from the record's service centre
	 * address and the AID TLV of the current channel's ADF, before the TPDU is parsed.
	 */
	static void updateRecordSms() {
		byte[] buf = Care.workBuf;
		buf[DEVICE_ID_LV_OFF] = 4;
		buf[DEVICE_ID_V_OFF] = (byte) 0x82;
		buf[(short) (DEVICE_ID_V_OFF + 1)] = (byte) 0x02;
		buf[(short) (DEVICE_ID_V_OFF + 2)] = (byte) CareDispatcher.g_updatePost;
		buf[(short) (DEVICE_ID_V_OFF + 3)] = Loop.theAPDUBuffer[5];

		// Byte 6 of the APDU is the address length; off stays on it so the copy below takes the
		// length byte and the address together.
		short addrLen = (short) (Loop.theAPDUBuffer[6] & 0xFF);
		short off = 6;

		// Lengths above 11 stop processing; the address TLV is stored as tag 0x86, length byte and
		// address, so its size is addrLen + 2, for example 9 for a 7-byte address.
		if (addrLen == 0) {
			buf[TSSCA_LV_OFF] = 0;
		} else if ((addrLen > 0x0B) || (addrLen < 0)) {
			return;
		}
		// This store runs for a zero length too, giving a 2-byte TLV of tag 0x86 and length 0.
		buf[TSSCA_LV_OFF] = (byte) (addrLen + 2);
		buf[TSSCA_V_OFF] = (byte) 0x86;
		// off then skips the length byte and address, landing on the first TPDU byte.
		Util.arrayCopyNonAtomic(Loop.theAPDUBuffer, off, buf, (short) (TSSCA_V_OFF + 1), (short) (addrLen + 1));
		off = (short) (off + addrLen + 1);

		// With no ADF on the current channel the AID length is 0 and both handler builders leave
		// the AID TLV out.
		File curAdf = ChannelMgr.getCurrentChannelADF();
		if (curAdf != null) {
			byte adfLen = File.getAdfAid(curAdf, buf, (short) (AID_V_OFF + 2));
			buf[AID_LV_OFF] = (byte) (adfLen + 2);
			buf[AID_V_OFF] = (byte) 0xAF;
			buf[(short) (AID_V_OFF + 1)] = adfLen;
		} else {
			buf[AID_LV_OFF] = 0;
		}

		tpduV(Loop.theAPDUBuffer, off, TYPE_UPDATE_SMS);
	}

	/**
	 * Expects the device identity TLV at off, an optional address TLV (tag 06 with or without bit
	 * 7) and a mandatory SMS-TPDU TLV (tag 0B); data after the TPDU TLV is kept for the handler.
	 * length counts bytes from off to the end of the envelope data, and each failed check returns
	 * without a reply.
	 */
	static void envelopePpDownload(short off, short length) {
		// 设备标识 TLV 后接可选的 AID TLV 和 SMS-TPDU TLV
		byte[] buf = Loop.theAPDUBuffer;
		if (!CareUtil.checkDeviceIdTL(buf, off)) {
			return;
		}
		// Only the 4-byte device identity TLV is copied, so its value slot holds tag, length,
		// source and destination.
		Util.arrayCopyNonAtomic(buf, off, Care.workBuf, (short) (DEVICE_ID_LV_OFF + 1), (short) 4);
		Care.workBuf[DEVICE_ID_LV_OFF] = 4;
		off = (short) (off + 4);
		length = (short) (length - 4);

		// 需要解析出AID
		byte tagType = buf[off];
		if (((tagType & 0x7F) == (byte) 0x06)) {
			short tlLen = CareUtil.getCurTlvSize(buf, off);
			// An address TLV over 13 bytes including tag and length ends processing.
			if (tlLen > 13) {
				return;
			}

			// The whole address TLV goes to workBuf, and its bytes after the tag go to
			// Care.byteRamBuf from 19; with no address, byteRamBuf[19] = 0 leaves a zero length
			// there.
			Util.arrayCopyNonAtomic(buf, off, Care.workBuf, TSSCA_V_OFF, tlLen);

			// 在邮箱中存放AID值
			Util.arrayCopyNonAtomic(buf, (short) (off + 1), Care.byteRamBuf, (short) 19, (short) (tlLen - 1));
			off = (short) (off + tlLen);
			Care.workBuf[TSSCA_LV_OFF] = (byte) tlLen;
			length = (short) (length - tlLen);
		} else {
			Care.workBuf[TSSCA_LV_OFF] = 0;
			Care.byteRamBuf[19] = 0;
		}

		// tpdu part，需要SMS-TPDU Tag
		if ((buf[off] & 0x7F) != 0x0b) {
			return;
		}
		// tlvLen is the full TPDU TLV size, so length now counts only the data after it;
		// Care.shortRamBuf[5] keeps that count for buildCurSmsEhSmall.
		short tlvLen = CareUtil.getCurTlvSize(buf, off);
		length = (short) (length - tlvLen);
		Care.shortRamBuf[5] = length;
		// 保留短信投递之后的剩余数据，用于构造EnvelopeHandler
		if (length > 0) {
			// getBeginBlockIndex uses this same Event.eventByteEepBuf area as a scratch map, so
			// the saved data is only read on the single-message path, which never calls it.
			Util.arrayCopyNonAtomic(buf, (short) (off + tlvLen), Event.eventByteEepBuf, Event.TEMP_BUF_OFF, length);
		}

		// 获取标签0x0B的TL长度
		short tlLen = getLenBeforeTpduV(buf, off, tlvLen);
		// getLenBeforeTpduV gives 0 when the TPDU value is shorter than 15 or longer than 166
		// bytes; otherwise off moves past the tag and length to the TPDU itself.
		if (tlLen == 0) {
			return;
		}

		off = (short) (off + tlLen);
		tpduV(buf, off, TYPE_ENVELOPE);
	}

	/**
	 * 解析TPDU_V
	 *
	 * @param buf
	 *            贮存短信内容的buf
	 * @param off
	 *            贮存短信内容offset
	 * @param type
	 *            短信类型
	 */
	private static void tpduV(byte[] buf, short off, byte type) {
		WIBCARE.MessageType = 0;
		byte eventId = 0;
		// 是否含有UDH
		byte haveUdh = (buf[off] & MASK_UDHI) == HAVE_UDHI ? (byte) 1 : 0;
		// 检查TP-MTI；
		if ((buf[off] & MASK_SMS_TYPE) != SMS_DELIVERY) {
			return;
		}

		// length is the running size of the TPDU header from off: first byte, TP-OA, TP-PID,
		// TP-DCS, the 7-byte TP-SCTS and TP-UDL; the whole header is later saved in workBuf.
		short length = 1;
		// TP-OA的值
		byte tempByte = getTpoaByteNum(buf, (short) (off + length));
		// getTpoaByteNum gives 0xFF for an address length over 20 digits.
		if (tempByte == (byte) 0xFF) {
			return;
		}
		// The TP-OA field (length byte, type and digits) is also copied to Care.byteRamBuf from
		// 32, with its size at 31.
		Util.arrayCopyNonAtomic(buf, (short) (off + length), Care.byteRamBuf, (short) 32, tempByte);
		Care.byteRamBuf[31] = tempByte;
		length = (short) (length + tempByte);
		// Skips TP-PID so the next byte read is TP-DCS.
		length++;
		// 编码方案
		byte dcsType = DCS_TYPE_8BIT;
		tempByte = buf[(short) (off + length)];
		// Only these six TP-DCS values are accepted, each pair mapped to one of the three coding
		// types; anything else ends processing.
		if ((tempByte == (byte) 0xF6) || (tempByte == (byte) 0x16)) {
			dcsType = DCS_TYPE_8BIT;
		} else if ((tempByte == (byte) 0xF2) || (tempByte == (byte) 0x12)) {
			dcsType = DCS_TYPE_7BIT;
		} else if ((tempByte == (byte) 0xFA) || (tempByte == (byte) 0x1A)) {
			dcsType = DCS_TYPE_UCS2;
		} else {
			return;
		}
		length++;

		// Skips the 7-byte TP-SCTS to reach TP-UDL.
		length = (short) (length + 7);

		// pp中定义 UINT8类型 0-255
		// 获取短信内容长度
		short tpudl = (short) (buf[(short) (off + length)] & 0xFF);
		// For 7-bit text TP-UDL counts septets, so it is turned into packed bytes; for example 160
		// septets become 140 bytes, and the 140-byte limit then applies to the byte count in every
		// coding.
		if (dcsType == DCS_TYPE_7BIT) {
			// 7bit字符数转换成字节数
			tpudl = getTpudByteNum(tpudl);
		}

		if (tpudl > 140) {
			return;
		}

		// length now includes TP-UDL, and off below moves to the first TP-UD byte.
		length++;

		// 保存TPDU头部分到workBuf
		Care.workBuf[TPDU_PART_LV_OFF] = (byte) length;
		// The TPDU header size is stored as a single byte before the header at TPDU_PART_LV_OFF.
		Util.arrayCopyNonAtomic(buf, off, Care.workBuf, TPDU_PART_V_OFF, length);
		off = (short) (off + length);

		// Without a header the whole TP-UD is the message: it is copied to TPUD_V_OFF, its size
		// put in Care.shortRamBuf[4] for buildCurSmsEhSmall, and the unformatted event goes to the
		// first application found for it; -1 means none is registered and nothing is done.
		if (haveUdh == 0) {

			// 不带拼接标签的短消息
			if (type == TYPE_UPDATE_SMS) {
				eventId = Event.EVENT_ID_UNFORMAT_SMS_PP_UPD;
			} else {
				eventId = Event.EVENT_ID_UNFORMAT_SMS_PP_ENV;
			}

			byte appListId = Event.findAppListId(eventId);
			if (appListId == -1) {
				return;
			}

			Care.shortRamBuf[4] = tpudl;
			// 把TPUD内容存入100;
			Util.arrayCopyNonAtomic(buf, off, Care.workBuf, TPUD_V_OFF, tpudl);

			// 创建EnvelopeHandler
			buildCurSmsEhSmall(type);

			// 设置 eventId, AppListId, tag
			Event.setCurEventIdTrigIdEhTag(eventId, appListId, Event.TAG_SMS_PP_DOWNLOAD);

			return;
		}
		// 有拼接标签的短信，只考虑8-BIT和UCS2编码格式
		if ((dcsType == DCS_TYPE_8BIT) || (dcsType == DCS_TYPE_UCS2)) {
			// A 7-bit message with a header falls past this block and is dropped. batchNum, max
			// and current come from the concatenation element; isCPH marks a command packet
			// element.
			short batchNum = 0;
			byte max = 0;
			byte current = 0;
			byte isConcate = 0;
			byte isCPH = 0;
			// The first TP-UD byte is the header length (UDHL); off moves past it so the element
			// offsets below are relative to the first element.
			short tpudHeadLen = (short) (buf[off] & 0xFF);
			off++;
			short offset = CareUtil.findTagInTlvList(buf, off, tpudHeadLen, DownLinkPp.TAG_CONCAT_8BIT, (byte) 1);
			if (offset != -1) {
				offset++;
				// The 8-bit concatenation element must have length 3: reference, part count, part
				// number.
				if (buf[(short) (off + offset)] != 0x03) {
					return;
				}
				offset++;
				batchNum = (short) (buf[(short) (off + offset)] & 0xFF);
				offset++;
				max = buf[(short) (off + offset)];
				offset++;
				current = buf[(short) (off + offset)];
				isConcate = 1;
			}
			// If a 16-bit element is also present, its 2-byte reference and counts overwrite those
			// of the 8-bit one.
			offset = CareUtil.findTagInTlvList(buf, off, tpudHeadLen, DownLinkPp.TAG_CONCAT_16BIT, (byte) 1);
			if (offset != -1) {
				offset++;
				if (buf[(short) (off + offset)] != 0x04) {
					return;
				}
				offset++;
				batchNum = Util.getShort(buf, (short) (off + offset));
				offset = (short) (offset + 2);
				max = buf[(short) (off + offset)];
				offset++;
				current = buf[(short) (off + offset)];
				isConcate = 1;
			}
			// cph包括在0x70号标签中

			offset = CareUtil.findTagInTlvList(buf, off, tpudHeadLen, DownLinkPp.TAG_CMD_PACKET, (byte) 1);
			// The command packet element must have length 0.
			if (offset != -1) {
				offset++;
				if (buf[(short) (off + offset)] != 0x00) {
					return;
				}
				isCPH = 1;
			}

			// A header with neither element is not handled.
			if ((isConcate == 0) && (isCPH == 0)) {
				return;
			}

			// 跳过UDH到达TP-UD的纯DATA
			off = (short) (off + tpudHeadLen);
			// 减掉UDH的长度，获得偏移后的准确TP-UD长度
			short dataLength = (short) (tpudl - tpudHeadLen - 1);
			// dataLength is TP-UD minus the UDHL byte and the header; for example tpudl 140 with a
			// 5-byte header leaves 134, exactly one block.
			if (dataLength < 0) {
				return;
			}

			byte triggerId = 0;
			// Fetched once and cast to SCP80 for every unpack below.
			SecureChannel theSecChannel = GPSystem.getSecureChannel();

			// A single message carrying a command packet is unpacked now, with no buffering.
			if ((isConcate == 0) && (isCPH == 1)) {

				// The command packet starts with CPL (2 bytes) and CHL (1 byte), which
				// isCplChlValid checks before anything is read from the header.
				if (!isCplChlValid(buf, off))
					return;

				// 处理单条带CPH的TPUD,
				byte[] pointData = buf;

				if (type == TYPE_ENVELOPE) {
					// For envelopes the 11 bytes from off + 4 go to Care.byteRamBuf from 8, where
					// setPor reads byteRamBuf[8] as SPI2; only envelopes reach setPor on this
					// path.
					Util.arrayCopyNonAtomic(buf, (short) (off + 4), Care.byteRamBuf, (short) 8, (short) 11);
				}
				// 短信信息整理
				Util.arrayCopyNonAtomic(pointData, off, Care.workBuf, TPUD_CP_OFF, dataLength);

				// 是WIB包时清零标志并写入文件
				byte wibtype = WIBCARE.instance.checkTAR(pointData, (short) (off + 7));
				// checkTAR reads the TAR at off + 7. Any non-zero result writes 0 into the first
				// byte of FID_EF_info under FID_DF_WIB, results 2 and 3 also set the PoR SMS
				// header, and result 1 clears WIB batches and takes the trigger from
				// WIBCARE.WIBTar instead of the packet.
				if (wibtype != 0) {
					WIBCARE.temp[0] = 0x00;
					File df = File.selectByFid(Care.mf, WIBCARE.FID_DF_WIB);
					File ef = File.selectByFid(df, WIBCARE.FID_EF_info);
					File.writeBin(ef, (short) 0, (short) 1, WIBCARE.temp, (short) 0);
				}
				if ((wibtype == (byte) 3) || (wibtype == (byte) 2)) {
					WIBCARE.instance.setPORsmsheader(Care.workBuf, TPDU_PART_LV_OFF, pointData, (short) (off + 7));
				}
				if (wibtype == (byte) 1) {
					clearWIBEnvelop();
					triggerId = Event.getTarAppId(WIBCARE.WIBTar, (short) 0);
					WIBCARE.refno = 0;
					WIBCARE.instance.setStatus((short) 0x05, (byte) 0);
				} else {
					triggerId = Event.getTarAppId(pointData, (short) (off + 7));
				}

				// 假如TP_UD里面的TAR找不到对应的应用
				if (triggerId == (byte) 0xFF) {
					// 0xFF means no application owns the TAR; envelopes get a PoR with status 9,
					// records get nothing.
					if (type == TYPE_ENVELOPE) {
						setPor(STATUS_TAR_UNKNOWN);
					}
					return;
				}
				// 处理单条带CPH的TPUD
				if (1 == wibtype) {
					WIBCARE.instance.setCurrentNo((byte) 1, (short) 1, (byte) 2);
				}
				// unpack works in place on workBuf from TPUD_CP_OFF and returns a PoR status, 0 on
				// success.
				byte respStatusCode = ((SCP80) theSecChannel).unpack(Care.workBuf, TPUD_CP_OFF, triggerId,
						TAG_CMD_PACKET);

				// On failure an envelope gets the error PoR; only for checkTAR result 1 does
				// processing go on, with the error recorded.
				if (respStatusCode != 0) {
					if (type == TYPE_ENVELOPE) {
						setPor(respStatusCode);
					}
					if (wibtype != 1) {
						return;
					}
					WIBCARE.instance.setErrorResult(respStatusCode);
				}

				byte wdEventId;
				if (type == TYPE_UPDATE_SMS) {
					eventId = Event.EVENT_ID_FORMAT_SMS_PP_UPD;
					wdEventId = Event.WDEVENT_ID_FORMATTED_SMS_PP_UPD;
				} else {
					eventId = Event.EVENT_ID_FORMAT_SMS_PP_ENV;
					wdEventId = Event.WDEVENT_ID_FORMATTED_SMS_PP_ENV;
				}

				// 判断返回数据的类型是否设置在触发事件中；
				if (!Event.isAppIdHaveSetToEvent(triggerId, wdEventId)) {
					// If the trigger application has not registered for the formatted event, an
					// envelope gets a success PoR and no event is raised.
					if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV) {
						setPor(STATUS_POR_OK);
					}
					return;
				}
				// the error PoR sent above is recorded, so that the event adds no second one
				if (respStatusCode != 0) {
					Event.setCurHandlerStatus(Event.HAVE_SEND_POR);
				}

				// 前置 02 70 00
				Care.workBuf[TPUD_V_OFF] = 0x02;
				// These three bytes at 100..102 sit just before the packet at 103, giving TP-UD
				// with a 2-byte header that holds the empty 0x70 element.
				Care.workBuf[TPUD_V_OFF + 1] = 0x70;
				Care.workBuf[TPUD_V_OFF + 2] = 0x00;

				// TP-UD size is the 3 header bytes, the 2-byte CPL and the CPL value itself; for
				// CPL 0x20 that is 37.
				Care.shortRamBuf[4] = (short) (2 + 3 + Util.getShort(Care.workBuf, TPUD_CP_OFF));

				// 创建curSmsEh，
				// 创建EnvelopeHandler
				buildCurSmsEhSmall(type);

				// 设置 eventId, AppListId, tag
				Event.setCurEventIdTrigIdEhTag(eventId, triggerId, Event.TAG_SMS_PP_DOWNLOAD);

				return;

			}
			// The part count must be 1..9 and the part number 1..count; anything else drops the
			// part.
			short maxSmsNum = (short) (max & 0xFF);
			if ((maxSmsNum <= 0) || ((short) (current & 0xFF) <= 0)) {
				return;
			}

			if (maxSmsNum > PPDL_CONCAT_MAX_NUM) {
				return;
			}

			if ((short) (current & 0xFF) > maxSmsNum) {
				return;
			}

			// 首条短信：确定事件和触发应用
			if (current == 1) {
				// Only the first part decides the event and trigger application; later parts leave
				// eventId and triggerId at 0, and setBatchEvent is skipped for them.
				if (isCPH == 1) {
					if (!isCplChlValid(buf, off))
						return;

					byte wdEventId;
					if (type == TYPE_UPDATE_SMS) {
						eventId = Event.EVENT_ID_FORMAT_SMS_PP_UPD;
						wdEventId = Event.WDEVENT_ID_FORMATTED_SMS_PP_UPD;
					} else {
						eventId = Event.EVENT_ID_FORMAT_SMS_PP_ENV;
						wdEventId = Event.WDEVENT_ID_FORMATTED_SMS_PP_ENV;
					}
					// Same TAR handling as the single-message path, except that result 1 also
					// records the batch reference in WIBCARE.refno and rewrites the info file from
					// WIBCARE.temp.
					byte wibtype = WIBCARE.instance.checkTAR(buf, (short) (off + 7));
					// 类型为2 3时，清零标志并写入文件
					if ((wibtype == (byte) 2) || (wibtype == (byte) 3)) {
						WIBCARE.temp[0] = 0x00;
						File df = File.selectByFid(Care.mf, WIBCARE.FID_DF_WIB);
						File ef = File.selectByFid(df, WIBCARE.FID_EF_info);
						File.writeBin(ef, (short) 0, (short) 1, WIBCARE.temp, (short) 0);
					}
					if (wibtype == (byte) 1) {
						clearWIBEnvelop();
						WIBCARE.refno = batchNum;
						File df = File.selectByFid(Care.mf, WIBCARE.FID_DF_WIB);
						File ef = File.selectByFid(df, WIBCARE.FID_EF_info);
						File.writeBin(ef, (short) 0, (short) 1, WIBCARE.temp, (short) 0);
					}

					// 设置POR头
					if ((wibtype == (byte) 3) || (wibtype == (byte) 2)) {
						WIBCARE.instance.setPORsmsheader(Care.workBuf, TPDU_PART_LV_OFF, buf, (short) (off + 7));
					}

					if ((int) wibtype == 1) {
						triggerId = Event.getTarAppId(WIBCARE.WIBTar, (short) 0);
					} else {
						triggerId = Event.getTarAppId(buf, (short) (off + 7));
					}
					if (triggerId == (byte) 0xFF) {
						// An unknown TAR discards any receiving batch with this reference;
						// envelopes copy the header fields first so setPor sees this message's
						// SPI2.
						delReceivingBatch(batchNum);
						if (type == TYPE_ENVELOPE) {
							Util.arrayCopyNonAtomic(buf, (short) (off + 4), Care.byteRamBuf, (short) 8, (short) 11);
							setPor(STATUS_TAR_UNKNOWN);
						}
						return;

					}
					if (wibtype == (byte) 1) {
						WIBCARE.instance.setFirstmessageinfo();
						// 设置 eventId, AppListId, tag
						Event.setCurEventIdTrigIdEhTag(eventId, triggerId, Event.TAG_SMS_PP_DOWNLOAD);
					}

				} else {
					// Unformatted concatenated text goes to the first application found for the
					// event; the batch is discarded when there is none.
					if (type == TYPE_UPDATE_SMS) {
						eventId = Event.EVENT_ID_UNFORMAT_SMS_PP_UPD;
					} else {
						eventId = Event.EVENT_ID_UNFORMAT_SMS_PP_ENV;
					}

					triggerId = Event.findAppListId(eventId);
					if (triggerId == -1) {
						delReceivingBatch(batchNum);
						return;
					}
				}

			}
			// 存储PPDL数据到ppDownLinkBuf中
			byte batchIndex = storeOneSms(batchNum, max, current, buf, off, dataLength);
			// storeOneSms returns -1 when the part can't be stored or its batch is already being
			// joined or finished.
			if (batchIndex == -1) {
				return;
			}

			// 如果是新建BATCH,要设置事件
			if (current == 1) {
				setBatchEvent(batchIndex, eventId, triggerId);
			}
			// The WIBCARE progress count moves on only for the batch whose reference is in
			// WIBCARE.refno, and not once it equals the part count.
			byte currentReceiveNo = WIBCARE.instance.getcurrentNo(batchIndex);
			if ((currentReceiveNo != 0) && (currentReceiveNo != (byte) maxSmsNum) && (WIBCARE.refno == batchNum)) {
				WIBCARE.instance.setCurrentNo(currentReceiveNo, maxSmsNum, (byte) 2);
			}
			// 判断是否所有短信都收齐
			if (isBatchReceiveAll(batchIndex)) {
				// 把所有短信都拼接在一起
				// 拼接多条短信的过程中，记得在响应数据前前置02 70 00，最后写Event TLV也如此。
				setConcatBatch(batchIndex, STATUS_CONCATING);
				// Setting STATUS_CONCATING first makes isOldBatch refuse any further part with
				// this reference while the batch is joined and used.
				concatAllBlock(batchIndex);
				short byteBufOff = (short) (batchIndex * PP_DL_BYTE_BATCH_LEN);

				eventId = ppByteEepBuf[(short) (byteBufOff + PP_DL_EVENT_ID_OFF)];
				// 拼接后数据的起始偏移
				short cpOff = Care.shortRamBuf[3];
				// 分析拼接后的命令包的TAR
				byte wibtype = WIBCARE.instance.checkTAR(ppDownLinkBuf, (short) (cpOff + 7));
				// 如果是wib，则setcurrentno
				if (wibtype == 1) {
					// 将状态改为初始化
					WIBCARE.instance.setStatus((short) 0x00, (byte) 0);
					// 设置拼接总数和当前
					WIBCARE.instance.setCurrentNo((byte) maxSmsNum, maxSmsNum, current);
				}

				if ((wibtype == (byte) 3) || (wibtype == (byte) 2)) {
					WIBCARE.instance.setPORsmsheader(Care.workBuf, TPDU_PART_LV_OFF, ppDownLinkBuf,
							(short) (cpOff + 7));
				}

				// 执行命令包
				triggerId = ppByteEepBuf[(short) (byteBufOff + PP_DL_TRIGGER_ID_OFF)];
				if ((eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV) || (eventId == Event.EVENT_ID_FORMAT_SMS_PP_UPD)) {
					// concatAllBlock left the joined packet's start in Care.shortRamBuf[3], so the
					// header fields and TAR are read at fixed offsets from it.
					Util.arrayCopyNonAtomic(ppDownLinkBuf, (short) (cpOff + 4), Care.byteRamBuf, (short) 8, (short) 11);

					// Unpacks in place in ppDownLinkBuf; on failure the batch is freed unless
					// checkTAR returned 1.
					byte respStatusCode = ((SCP80) theSecChannel).unpack(ppDownLinkBuf, cpOff, triggerId,
							TAG_CMD_PACKET);
					if (respStatusCode != 0) {
						if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV) {
							setPor(respStatusCode);
						}
						if (wibtype != 1) {
							setConcatBatch(batchIndex, STATUS_NOT_USED);
							return;
						}
						/* 设置拼接错误结果 */
						WIBCARE.instance.setErrorResult(respStatusCode);
					}

					// Same registration test as the single-message path; the batch is freed when
					// the event is not wanted.
					byte wdEventId = Event.convertToWdEventId(eventId);
					// 判断返回数据的类型是否设置在触发事件中；
					if (!Event.isAppIdHaveSetToEvent(triggerId, wdEventId)) {
						if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV) {
							setPor(STATUS_POR_OK);
						}
						// 释放对应BATCH
						setConcatBatch(batchIndex, STATUS_NOT_USED);
						return;
					}
					// the error PoR sent above is recorded, so that the event adds no second one
					if (respStatusCode != 0) {
						Event.setCurHandlerStatus(Event.HAVE_SEND_POR);
					}

				}

				// 只把TLV部分数据传到SM执行接口
				buildCurSmsEhBig(batchIndex, type);

				// 更新
				setConcatBatch(batchIndex, STATUS_FINISH);
			}

			// Also reached while parts are still missing: the part is stored and nothing else
			// happens until the last one arrives.
			return;
		}
	}

	/* 判断TPUD-CPL CHL之间是否合法 */
	private static boolean isCplChlValid(byte[] bufCp, short offCp) {
		// CPL must be at least 14 and CHL at least 13; CPL is read as a signed short, so a value
		// of 0x8000 or more counts as negative and fails too.
		short cpl = Util.getShort(bufCp, offCp);
		if (cpl < 0x0e) {
			return false;
		}
		short chl = (short) (bufCp[(short) (offCp + 2)] & 0xFF);
		if (chl < 0x0d) {
			return false;
		}
		return true;
	}

	// 根据TP-OA前面的字节，来计算TP-OA占用的字节数
	static byte getTpoaByteNum(byte[] buf, short offTpoa) {
		// TP-OA的值
		byte addrLen = buf[offTpoa];
		// TP-OA's first byte counts address digits; the field takes that length byte, a type byte
		// and the digits packed two per byte, so 11 digits give 2 + 5 + 1 = 8 bytes. Counts over
		// 20 return 0xFF.
		if ((short) (addrLen & 0xFF) > 0x14) {
			return (byte) 0xFF;
		}
		byte byteNum = 0x02;
		byteNum += (byte) (addrLen >> 1);
		byteNum += (byte) (addrLen & 0x01);
		return byteNum;
	}

	// 根据TP-UDL来计算TP-UD占用的字节数
	private static short getTpudByteNum(short charNum7Bit) {
		// Each full group of 8 septets packs into 7 bytes and r leftover septets take r bytes,
		// which equals rounding 7r bits up to whole bytes for r from 1 to 7; for example 10
		// septets give 7 + 2 = 9 bytes.
		byte restChars = (byte) (charNum7Bit & 0x07);
		return (short) ((short) (charNum7Bit >> 3) * 7 + restChars);
	}

	// 构造此条短信 EnvelopeHandler数据
	private static void buildCurSmsEhSmall(byte type) {
		// Compacts workBuf from offset 0 into the handler data: device identity, address TLV, AID
		// TLV for records, tag 0x8B with its length, TPDU header, TP-UD and, for envelopes, the
		// trailing data. Each piece is written below the region still to be read, so the in-place
		// copying never overwrites what comes next; Care.shortRamBuf[4] must hold the TP-UD size
		// beforehand.
		byte[] buf = Care.workBuf;

		// 设置 EnvelopeHandler，直接用workBuf的值，

		Util.arrayCopyNonAtomic(buf, DEVICE_ID_V_OFF, buf, DEVICE_ID_LV_OFF, (short) 4);
		short totalLen = 4;

		// An address TLV size of 0 leaves it out.
		short length = (short) (buf[TSSCA_LV_OFF] & 0xFF);
		Util.arrayCopyNonAtomic(buf, TSSCA_V_OFF, buf, totalLen, length);
		totalLen = (short) (totalLen + length);

		if (type == TYPE_UPDATE_SMS) {
			length = (short) (buf[AID_LV_OFF] & 0xFF);
			if (length > 0) {
				Util.arrayCopyNonAtomic(buf, AID_V_OFF, buf, totalLen, length);
				totalLen = (short) (totalLen + length);
			}
		}

		short tagOff = totalLen;
		totalLen++;
		buf[tagOff] = (byte) 0x8B;
		short tpduPartLen = (short) (buf[TPDU_PART_LV_OFF] & 0xFF);
		short tpudLen = Care.shortRamBuf[4];

		// 获取TPDU-V的总长
		short tpduVLen = (short) (tpduPartLen + tpudLen);

		// A TPDU value above 127 bytes gets the two-byte form 81 xx; a 23-byte header with 140
		// bytes of TP-UD gives 81 A3.
		if (tpduVLen > 0x7F) {
			short extLenOff = totalLen;
			totalLen++;
			// 长度超过0x7F时前置0x81
			buf[extLenOff] = (byte) 0x81;
		}

		short lenOff = totalLen;
		totalLen++;
		buf[lenOff] = (byte) tpduVLen;

		// 不需要前置TPUL，直接连接上区TPUD-V
		Util.arrayCopyNonAtomic(buf, TPDU_PART_V_OFF, buf, totalLen, tpduPartLen);
		totalLen = (short) (totalLen + tpduPartLen);

		// tpud
		Util.arrayCopyNonAtomic(buf, TPUD_V_OFF, buf, totalLen, tpudLen);
		totalLen = (short) (totalLen + tpudLen);

		// The trailing data is the copy envelopePpDownload saved at Event.TEMP_BUF_OFF, sized by
		// Care.shortRamBuf[5].
		if (type == TYPE_ENVELOPE) {
			length = Care.shortRamBuf[5];
			if (length > 0) {
				Util.arrayCopyNonAtomic(Event.eventByteEepBuf, Event.TEMP_BUF_OFF, buf, totalLen, length);
				totalLen = (short) (totalLen + length);
			}
		}

		// Create EnvelopeHandler
		EnvelopeHandlerData eh = Handler.initCurEhSmall(totalLen);
		// Handler.initCurEhSmall sizes the handler from totalLen, then the assembled bytes are
		// copied into its buffer.
		Util.arrayCopyNonAtomic(buf, (short) 0, eh.theHandler.buffer, (short) 0, totalLen);

		return;
	}

	// 构造拼接后短信的 EnvelopeHandler数据，从数据起始处向前填充
	private static void buildCurSmsEhBig(byte batchIndex, byte type) {

		// Builds the handler backwards from the start of the joined data, in the spare room before
		// it in ppDownLinkBuf, so the data is not moved again; the finished start and length go
		// into the batch's ppShortEepBuf fields.
		byte eventId = ppByteEepBuf[(short) (batchIndex * PP_DL_BYTE_BATCH_LEN + PP_DL_EVENT_ID_OFF)];

		short ehStartOff = Care.shortRamBuf[3];
		short ehLen;

		// 根据eventId上来确定TPUD是否需要前置02
		if ((eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV) || (eventId == Event.EVENT_ID_FORMAT_SMS_PP_UPD)) {
			// For formatted events the joined data starts with the CPL, so its size is CPL + 2,
			// and the 02 70 00 header goes in front.
			ehLen = (short) (Util.getShort(ppDownLinkBuf, ehStartOff) + 2);
			/* TPUD CPL CHL前置 02 70 00 */
			ppDownLinkBuf[--ehStartOff] = 0x00;
			ppDownLinkBuf[--ehStartOff] = 0x70;
			ppDownLinkBuf[--ehStartOff] = 0x02;
			ehLen += 3;
		} else {
			// Unformatted text gets a single 0x00 in front, counted in ehLen along with the joined
			// size from Care.shortRamBuf[4].
			ehLen = (short) (Care.shortRamBuf[4] + 1);
			ppDownLinkBuf[--ehStartOff] = 0x00;
		}

		byte[] buf = Care.workBuf;
		// The TPDU header is the one tpduV saved for the part just received, the last part of the
		// batch.
		short length = (short) (buf[TPDU_PART_LV_OFF] & 0xFF);
		ehStartOff = (short) (ehStartOff - length);
		Util.arrayCopyNonAtomic(buf, TPDU_PART_V_OFF, ppDownLinkBuf, ehStartOff, length);
		ehLen = (short) (ehLen + length);

		// setBerLenInBufFront writes the length just before ehStartOff and returns how many bytes
		// it took.
		length = setBerLenInBufFront(ppDownLinkBuf, ehStartOff, ehLen);
		ehStartOff = (short) (ehStartOff - length);
		ehLen = (short) (ehLen + length);

		// 8B，SMS-TPDU
		ppDownLinkBuf[--ehStartOff] = (byte) 0x8B;
		ehLen++;

		if (type == TYPE_UPDATE_SMS) {
			length = (short) (buf[AID_LV_OFF] & 0xFF);
			if (length > 0) {
				ehStartOff = (short) (ehStartOff - length);
				Util.arrayCopyNonAtomic(buf, AID_V_OFF, ppDownLinkBuf, ehStartOff, length);
				ehLen = (short) (ehLen + length);
			}
		}

		// Address TLV, then device identity, go in front, so the finished data reads device
		// identity, address, AID, then the 8B TLV.
		length = (short) (buf[TSSCA_LV_OFF] & 0xFF);
		ehStartOff = (short) (ehStartOff - length);
		Util.arrayCopyNonAtomic(buf, TSSCA_V_OFF, ppDownLinkBuf, ehStartOff, length);
		ehLen = (short) (ehLen + length);

		// device ID
		ehStartOff = (short) (ehStartOff - 4);
		Util.arrayCopyNonAtomic(buf, DEVICE_ID_V_OFF, ppDownLinkBuf, ehStartOff, (short) 4);
		ehLen = (short) (ehLen + 4);

		ppShortEepBuf[(short) (batchIndex * PP_DL_SHORT_BATCH_LEN + PP_DL_EH_LENGTH)] = ehLen;
		ppShortEepBuf[(short) (batchIndex * PP_DL_SHORT_BATCH_LEN + PP_DL_EH_START_OFF)] = ehStartOff;
		// Create EnvelopeHandler

		setTrigConcatePp(batchIndex);
		return;

	}

	/**
	 * Points the active envelope handler at this batch's stored data and raises its stored event
	 * for its stored trigger application; used right after building and again from trigConcatePp.
	 */
	private static void setTrigConcatePp(byte batchIndex) {
		/* Create EnvelopeHandler */
		short ps = (short) (batchIndex * PP_DL_SHORT_BATCH_LEN);
		initCurEhPp(batchIndex, ppShortEepBuf[(short) (ps + PP_DL_EH_LENGTH)],
				ppShortEepBuf[(short) (ps + PP_DL_EH_START_OFF)]);

		/* 根据EVENT_ID,AppListID 赋值Event */
		short pd = (short) (batchIndex * PP_DL_BYTE_BATCH_LEN);
		Event.setCurEventIdTrigIdEhTag(ppByteEepBuf[(short) (pd + PP_DL_EVENT_ID_OFF)],
				ppByteEepBuf[(short) (pd + PP_DL_TRIGGER_ID_OFF)], Event.TAG_SMS_PP_DOWNLOAD);
	}

	/**
	 * Writes a BER-TLV length that ends right before offset and returns its size: under 128 one
	 * byte, under 256 81 xx, otherwise 82 xx xx; 300 is written as 82 01 2C.
	 */
	static byte setBerLenInBufFront(byte[] buffer, short offset, short length) {
		byte byteNum;
		offset--;
		if (length >= 256) {
			offset--;
			Util.setShort(buffer, offset, length);
			offset--;
			buffer[offset] = (byte) 0x82;
			byteNum = 3;
		} else if (length >= 128) {
			buffer[offset--] = (byte) length;
			buffer[offset] = (byte) 0x81;
			byteNum = 2;
		} else {
			buffer[offset] = (byte) length;
			byteNum = 1;
		}
		return byteNum;
	}

	// 写入POR到应答缓冲区
	private static void setPor(byte respStatusCode) {
		// Nothing is sent while Event.isERHUsing() is true.
		if (Event.isERHUsing()) {
			return;
		}
		// Care.byteRamBuf[8] must hold the SPI2 of the current command header, copied there by
		// tpduV.
		byte spi2 = Care.byteRamBuf[8];
		byte porMode = (byte) (spi2 & MASK_POR_SEND);

		if ((porMode != POR_NEED_SEND) && (porMode != POR_SEND_ERROR)) {
			return;
		}
		// UpLink.getRespStatusCodeAndRp builds the PoR in the APDU buffer from offset 5 and
		// returns its own status; the short at offset 8 plus 5 is then taken as the reply length.
		byte packRespStatusCode = UpLink.getRespStatusCodeAndRp((byte) 0x00, Loop.theAPDUBuffer, (short) 5,
				respStatusCode, null, (short) 0, (short) 0);
		short tpudLen = (short) (Util.getShort(Loop.theAPDUBuffer, (short) 8) + 5);

		// With the submit bit set, the reply from offset 8 to its end is handed to UpLink for
		// later sending instead of going out as response data.
		if ((byte) (spi2 & SPI2_UPLINK_TYPE_MASK) == SPI2_UPLINK_SUBMIT) {
			UpLink.storeSmsPorToErhBuf(Loop.theAPDUBuffer, (short) 8, (short) (tpudLen - 3));

		} else {
			// 设置返回长度并发送POR
			WDAPDUComm.setOutgoingAndSend((short) 5, tpudLen);
			/* 仅在SM信息生成阶段失败或者SM数据包拆解失败（POR失败），才设置6200状态 */
			if ((respStatusCode != 0) || (packRespStatusCode != 0)) {
				// The 6200 procedure is set only when the unpack or the PoR build returned a
				// non-zero status.
				Care.setProc6200By2G3G();
			}
		}

	}

	/**
	 * Frees every receiving batch with this reference; batches being joined or finished are kept.
	 */
	private static void delReceivingBatch(short batchNum) {
		short ps;
		for (byte i = 0; i < PPDL_BATCH_MAX_NUM; i++) {
			ps = (short) (i * PP_DL_BYTE_BATCH_LEN);
			if (ppByteEepBuf[ps] == STATUS_RECEIVING) {
				if (ppShortEepBuf[(short) (i * PP_DL_SHORT_BATCH_LEN + PP_DL_REF_OFF)] == batchNum) {
					ppByteEepBuf[ps] = STATUS_NOT_USED;
				}
			}
		}
	}

	// 把多个block拼接到一起
	private static void concatAllBlock(byte batchIndex) {
		// Part 1 is moved to the end of its block so it meets part 2 at the start of the next, and
		// parts 3 onwards are copied right after part 2. For lengths 100, 120, 50 in a run at
		// block b: part 1 goes to (b + 3) × 134 − 100, part 2 stays at (b + 3) × 134, part 3 goes
		// to (b + 3) × 134 + 120; the total 270 ends in Care.shortRamBuf[4], the start in
		// Care.shortRamBuf[3].
		short ppLongBase = (short) (batchIndex * PP_DL_SHORT_BATCH_LEN);
		short maxNum = ppShortEepBuf[(short) (ppLongBase + PP_DL_MAX_NUM_OFF)];
		short block = ppShortEepBuf[(short) (ppLongBase + PP_DL_BLOCK_ID_OFF)];

		short base = (short) (block * PPDL_BLOCK_LEN);
		// 第[0]位置放的是第一个消息包的数据长度，第一个消息包移到其块的末尾，紧接第二个消息包
		short source = (short) (base + 2 * PPDL_BLOCK_LEN);

		short dataLen = (short) (ppDownLinkBuf[base] & 0xFF);
		// 保存拼接后的数据总长，用于new 出EnvelopeHandler
		Care.shortRamBuf[4] = dataLen;

		short destin = (short) (source + PPDL_BLOCK_LEN - dataLen);
		Util.arrayCopyNonAtomic(ppDownLinkBuf, source, ppDownLinkBuf, destin, dataLen);

		// 记录拼接后数据在Buf中的开始位置
		Care.shortRamBuf[3] = destin;

		source += PPDL_BLOCK_LEN;
		// a batch of one SMS has no second length byte; the byte at base + 1 was not reset
		dataLen = maxNum > 1 ? (short) (ppDownLinkBuf[(short) (base + 1)] & 0xFF) : 0;
		Care.shortRamBuf[4] += dataLen;

		// destin is now the end of part 2, and source points at part 3's block.
		destin = (short) (source + dataLen);
		source += PPDL_BLOCK_LEN;
		// 从第3块开始，依次拼接到第2块之后
		if (maxNum > 2) {
			short i = 2;
			while (i < maxNum) {
				dataLen = (short) (ppDownLinkBuf[(short) (base + i)] & 0xFF);
				Util.arrayCopyNonAtomic(ppDownLinkBuf, source, ppDownLinkBuf, destin, dataLen);
				destin = (short) (destin + dataLen);
				source += PPDL_BLOCK_LEN;

				Care.shortRamBuf[4] += dataLen;
				i++;
			}
		}
	}

	/**
	 * Records the event and trigger for the batch; only done when part 1 arrives.
	 */
	private static void setBatchEvent(byte batchIndex, byte eventId, byte triggerId) {
		short ppLongBase = (short) (batchIndex * PP_DL_BYTE_BATCH_LEN);
		ppByteEepBuf[(short) (ppLongBase + PP_DL_EVENT_ID_OFF)] = eventId;
		ppByteEepBuf[(short) (ppLongBase + PP_DL_TRIGGER_ID_OFF)] = triggerId;
	}

	// 设置拼接顺序
	private static void setBatchOrder(byte batchIndex) {
		// Each new batch gets the next number, so a smaller number means an older batch.
		ppConcateOrder++;
		short ppLongBase = (short) (batchIndex * PP_DL_BYTE_BATCH_LEN);
		ppByteEepBuf[(short) (ppLongBase + PP_DL_ORDER_OFF)] = ppConcateOrder;
	}

	// refno连接标志,block块首，最大需要拼接的个数
	private static void setBatchRefBlockMaxNum(byte batchIndex, short batchRefNo, short blockIndex, short sendNum) {
		short ppLongBase = (short) (batchIndex * PP_DL_SHORT_BATCH_LEN);
		ppShortEepBuf[(short) (ppLongBase + PP_DL_REF_OFF)] = batchRefNo;

		ppShortEepBuf[(short) (ppLongBase + PP_DL_BLOCK_ID_OFF)] = blockIndex;
		ppShortEepBuf[(short) (ppLongBase + PP_DL_MAX_NUM_OFF)] = sendNum;
	}

	// 判断所有block数据是否都收齐
	private static boolean isBatchReceiveAll(byte batchIndex) {
		// A part's length byte stays 0xFF until it arrives; real lengths are at most 134, so 0xFF
		// never marks a received part.
		short ppLongBase = (short) (batchIndex * PP_DL_SHORT_BATCH_LEN);

		short managedBlock = ppShortEepBuf[(short) (ppLongBase + PP_DL_BLOCK_ID_OFF)];
		short maxNum = ppShortEepBuf[(short) (ppLongBase + PP_DL_MAX_NUM_OFF)];

		short offset = (short) (managedBlock * PPDL_BLOCK_LEN);

		for (short i = 0; i < maxNum; i++) {
			// 长度为0xFF表示该条短信尚未收到
			if (ppDownLinkBuf[(short) (i + offset)] == (byte) 0xFF) {
				return false;
			}
		}
		return true;
	}

	// 存储下行数据
	// 1.首条消息，找到连续（maxSendNum）块来存储数据
	// 2.找到对应块，查IDX号，填入数据
	// 返回分配的Array Index，失败返回0xFF
	private static byte storeOneSms(short refno, byte maxSendNum, byte currentSendNum, byte[] buf, short startPoint,
			short length) {
		// 依据BatchRef号判断这个包是否属于已有批次
		// 返回此消息包所在BATCH下标加1的值，如果是新的拼接包，返回0；
		byte arrayNum = isOldBatch(refno);
		// isOldBatch gives 0 for a new reference, batch index + 1 for a batch still receiving, or
		// 0xFF for one being joined or finished.
		byte arrayIndex;
		short base;
		boolean isFirst = false;
		short maxnum = (short) (maxSendNum & 0xFF);
		if (arrayNum == (byte) 0xFF) {
			return (byte) 0xFF;
		} else if (arrayNum == (byte) 0) {
			// 尝试获取一块空BATCH
			arrayIndex = getFreeBatch();
			// With no free batch the oldest receiving one is evicted; if every batch is joining or
			// finished, the part is dropped.
			if (arrayIndex == (byte) 0xFF) {
				// 没有空的BATCH, 删除状态为STATUS_RECEIVING时间最久的BATCH
				if (!haveReceivingBatch()) {
					return (byte) 0xFF;
				}
				delOldestReceivingBatch();

				arrayIndex = getFreeBatch();
			}

			// 尝试获取一长段空BLOCK
			short block = getBeginBlockIndex(maxnum);
			// A run of maxnum + 2 free blocks is needed; if none exists, one receiving batch is
			// evicted and the search tried once more, and the batch slot is fetched again because
			// getFreeBatch returns the lowest free slot, which may now be the evicted one.
			if (block == (byte) 0xFF) {
				// 没有足够的BLOCK, 删除状态为STATUS_RECEIVING时间最久的BATCH
				if (!haveReceivingBatch()) {
					return (byte) 0xFF;
				}

				delOldestReceivingBatch();
				block = getBeginBlockIndex(maxnum);
				if (block == (byte) 0xFF) {
					return (byte) 0xFF;
				}
				// 重取BATCH
				arrayIndex = getFreeBatch();
			}

			// 拿到新的BATCH和对应的包数
			setBatchRefBlockMaxNum(arrayIndex, refno, block, maxnum);
			// 清空即将存放数据段内容
			base = (short) (block * PPDL_BLOCK_LEN);
			// Sets every length byte of the run to 0xFF to mark all parts missing; the status
			// stays STATUS_NOT_USED until a part is actually stored.
			Util.arrayFillNonAtomic(ppDownLinkBuf, base, maxnum, (byte) 0xFF);

			// 记录拼接顺序
			setBatchOrder(arrayIndex);
			isFirst = true;

		} else {
			// For a known batch the run start comes from its stored start block at index
			// arrayIndex × 5 + 1.
			arrayIndex = (byte) (arrayNum - 1);
			// 取该BATCH的block起始偏移
			base = (short) (ppShortEepBuf[(short) (arrayIndex * 5 + 1)] * PPDL_BLOCK_LEN);
		}

		short idx = (short) ((short) (currentSendNum & 0xFF) - 1);
		short batchMaxNum = ppShortEepBuf[(short) (arrayIndex * PP_DL_SHORT_BATCH_LEN + PP_DL_MAX_NUM_OFF)];
		// The part number is checked against the count stored when the batch was opened, not
		// against this message's count.
		if ((idx < 0) || (idx >= batchMaxNum)) {
			return (byte) 0xFF;
		}
		// 判断ppDownLinkBuf中是否已经存在。
		if (ppDownLinkBuf[(short) (base + idx)] == (byte) 0xFF) {
			// 放的位置必须和拼接的顺序一样
			Util.arrayCopyNonAtomic(buf, startPoint, ppDownLinkBuf, (short) (base + (2 + idx) * PPDL_BLOCK_LEN),
					length);
			// Part k goes to block k + 1 of the run, and its length to byte k − 1 of the first
			// block.
			ppDownLinkBuf[(short) (base + idx)] = (byte) length;

			// A new batch becomes STATUS_RECEIVING only now, and rearrangeOrder then renumbers the
			// receiving batches.
			if (isFirst == true) {
				setConcatBatch(arrayIndex, STATUS_RECEIVING);
				rearrangeOrder();
			}
		}

		// A part whose length byte was already set is a duplicate and is not stored, yet its batch
		// index is still returned.
		return arrayIndex;
	}

	private static byte getLenBeforeTpduV(byte[] buf, short offApduBuf, short tpduLength) {
		// Returns the tag-plus-length size of the TLV at offApduBuf, or 0 when its value is
		// outside 15..166 bytes.
		byte length = CareUtil.getTlSizeForCurTlv(buf, offApduBuf);
		short tpduVLen = (short) (tpduLength - length);
		if ((tpduVLen < 0x0f) || (tpduVLen > 0xa6)) {
			return 0;
		}

		return length;
	}

	// 根据批次号找到EEP中对应存储位置 以确定是不是新的短信包
	// 0，新的短信包
	// 1..3，已存批次的下标加1
	// 0xff,批次正在拼接或已完成，中断处理
	private static byte isOldBatch(short batchNum) {
		for (byte i = 0; i < PPDL_BATCH_MAX_NUM; i++) {
			byte dlStatus = ppByteEepBuf[(short) ((0) + i * PP_DL_BYTE_BATCH_LEN)];

			if (dlStatus == STATUS_NOT_USED) {
				// 跳过未使用的
				continue;
			}

			// The reference is compared as a short, so an 8-bit and a 16-bit reference with the
			// same value match the same batch.
			if (ppShortEepBuf[(short) (i * PP_DL_SHORT_BATCH_LEN)] == batchNum) {
				switch (dlStatus) {
				case STATUS_RECEIVING:
					return (byte) (i + 1);

				case STATUS_CONCATING:
				case STATUS_FINISH:
					return (byte) 0xff;
				default:
					break;
				}
			}
		}
		return (byte) 0;
	}

	// 填写拼接状态
	static void setConcatBatch(byte batchIndex, byte newStatus) {
		ppByteEepBuf[(short) (batchIndex * PP_DL_BYTE_BATCH_LEN + PP_DL_STATUS_OFF)] = newStatus;
	}

	// 找到STATUS_FINISH状态,即所有消息都收齐了
	// 返回STATUS_FINISH的batch下标+1，没有返回0
	static byte findFinishBatchNum() {
		// Returns the lowest finished batch index + 1, or 0 when none is finished.
		for (byte i = 0; i < PPDL_BATCH_MAX_NUM; i++) {
			byte dlStatus = ppByteEepBuf[(short) ((0) + i * PP_DL_BYTE_BATCH_LEN)];
			if (dlStatus == STATUS_FINISH) {
				return (byte) (1 + i);
			}
		}

		return 0;
	}

	/** The offset in ppDownLinkBuf of the TAR of a batch's first SMS, in its start block. */
	static short getFirstTarOffset(byte batchIndex) {
		// For start block b this is (b + 2) × 134 + 7, offset 7 of part 1 in its block, where
		// tpduV reads the TAR.
		return (short) ((ppShortEepBuf[(short) (batchIndex * PP_DL_SHORT_BATCH_LEN + PP_DL_BLOCK_ID_OFF)] + 2) * PPDL_BLOCK_LEN + 7);
	}

	// 清除所有BATCH
	static void clearFinishConcateBatch() {
		// Frees all three batches whatever their state, fills the three bytes at each first-part
		// TAR offset with 0xFF so a later TAR check there reads 0xFF bytes, and resets
		// WIBCARE.refno.
		for (byte i = 0; i < PPDL_BATCH_MAX_NUM; i++) {
			short ps = (short) (i * PP_DL_BYTE_BATCH_LEN);
			// 第一条短信在块中的TAR偏移
			short offTar = getFirstTarOffset(i);
			Util.arrayFillNonAtomic(ppDownLinkBuf, offTar, (short) 3, (byte) 0xFF);
			ppByteEepBuf[ps] = STATUS_NOT_USED;
			WIBCARE.refno = 0;
		}
	}

	private static short getBeginBlockIndex(short num) {
		byte freeInfo[] = Event.eventByteEepBuf;
		// Builds a 33-byte free map in Event.eventByteEepBuf at TEMP_BUF_OFF, with 1 for every
		// block covered by a batch in any used state, from its start block through count + 2
		// blocks.
		Util.arrayFillNonAtomic(freeInfo, Event.TEMP_BUF_OFF, PPDL_BLOCK_MAX_NUM, (byte) 0x00);
		// The run asked for is the part count plus the length block and the spare block.
		short maxnum = (short) (num + 2);
		short idxByte = 0;
		short idxShort = 0;
		short smsNum;
		// 标记所有已占用的BLOCK为1
		for (byte l = 0; l < PPDL_BATCH_MAX_NUM; l++) {
			// 已占用的BATCH
			if (ppByteEepBuf[(short) (idxByte + 0)] != STATUS_NOT_USED) {
				smsNum = ppShortEepBuf[(short) (idxShort + 2)];
				Util.arrayFillNonAtomic(freeInfo,
						(short) (ppShortEepBuf[(short) (idxShort + PP_DL_BLOCK_ID_OFF)] + Event.TEMP_BUF_OFF),
						(short) (smsNum + 2), (byte) 0x01);
			}
			idxByte = (short) (idxByte + 4);
			idxShort = (short) (idxShort + 5);
		}
		short offset;
		short count = 0;
		// 寻找足够长的连续空闲BLOCK
		for (short i = 0; i < PPDL_BLOCK_MAX_NUM; i++) {
			// First fit: with one batch of nine parts on blocks 0..10, a three-part request needs
			// five blocks and returns 11.
			if (freeInfo[(short) (i + Event.TEMP_BUF_OFF)] == (byte) 0) {
				offset = i;
				while ((offset < PPDL_BLOCK_MAX_NUM)
						&& (freeInfo[(short) (offset + Event.TEMP_BUF_OFF)] == 0)) {
					count++;
					if (count == maxnum) {
						return i;
					}
					offset++;
				}
				// After a run that is too short, i jumps to the used block that ended it, and the
				// loop increment moves past it.
				i = offset;
				count = 0;
			}
		}

		// -1 as a short, which storeOneSms compares against (byte) 0xFF.
		return (byte) 0xFF;
	}

	// 找到第一个可使用的BATCH
	private static byte getFreeBatch() {
		for (byte l = 0; l < PPDL_BATCH_MAX_NUM; l++) {
			if (ppByteEepBuf[(short) (0 + l * PP_DL_BYTE_BATCH_LEN)] == STATUS_NOT_USED) {
				return l;
			}
		}

		return (byte) 0xFF;
	}

	// 是否有正在接收的批次
	private static boolean haveReceivingBatch() {
		for (short j = 0; j < PPDL_BATCH_MAX_NUM; j++) {
			if (ppByteEepBuf[(short) (0 + j * PP_DL_BYTE_BATCH_LEN)] == STATUS_RECEIVING) {
				return true;
			}
		}
		return false;
	}

	// 找到STATUS_RECEIVING状态最老的短信包，以做空间重整
	private static byte findOldestReceivingBatchId() {
		// Returns the receiving batch with the smallest order number, or 0 when none is receiving;
		// callers check haveReceivingBatch first. Order numbers stay below the starting bound of
		// 32 because rearrangeOrder renumbers them from 1.
		byte oldId = 0;
		// 顺序号的初始上限
		byte maxODR = 32;

		short idx = 0;
		for (byte l = 0; l < PPDL_BATCH_MAX_NUM; l++) {
			if (ppByteEepBuf[(short) (idx + 0)] == STATUS_RECEIVING) {
				if (ppByteEepBuf[(short) (idx + 1)] < maxODR) {
					maxODR = ppByteEepBuf[(short) (idx + 1)];
					oldId = l;
				}
			}

			idx += 4;
		}
		return oldId;
	}

	// 删除最老的拼接
	private static void delOldestReceivingBatch() {
		byte delBatchId = findOldestReceivingBatchId();
		// Index 4 × id is the batch's status byte.
		ppByteEepBuf[4 * delBatchId] = STATUS_NOT_USED;
	}

	// 对正在接收的批次重新排序，
	// 从小到大重新给序号RE-ORDER
	private static void rearrangeOrder() {
		// Uses the first bytes of the APDU buffer as scratch for (batch, order) pairs, at most 6
		// bytes.
		short idx = 0;
		byte batchCnt = 0;
		byte[] buf = Loop.theAPDUBuffer;
		byte l;
		for (l = 0; l < PPDL_BATCH_MAX_NUM; l++) {
			if (ppByteEepBuf[(short) (idx + 0)] == STATUS_RECEIVING) {
				buf[(short) (batchCnt << 1)] = l;
				buf[(short) ((batchCnt << 1) + 1)] = ppByteEepBuf[(short) (idx + 1)];
				batchCnt++;
			}
			idx += 4;
		}

		if (batchCnt > 0) {
			// 冒泡排序
			for (l = 1; l < batchCnt; l++) {
				for (byte i = 0; i < (byte) (batchCnt - l); i++) {
					short pairOff = (short) (i << 1);
					// Bubble sort of the pairs by ascending order number.
					if (buf[(short) (pairOff + 1)] > buf[(short) (pairOff + 3)]) {
						byte batchId = buf[pairOff];
						byte order = buf[(short) (pairOff + 1)];
						buf[pairOff] = buf[(short) (pairOff + 2)];
						buf[(short) (pairOff + 1)] = buf[(short) (pairOff + 3)];
						buf[(short) (pairOff + 2)] = batchId;
						buf[(short) (pairOff + 3)] = order;
					}
				}
			}
		}

		for (l = 0; l < batchCnt; l++) {
			// 把排序值写回ppByteEepBuf的ORDER字段;
			ppByteEepBuf[(short) (PP_DL_BYTE_BATCH_LEN * buf[(short) (l << 1)] + 1)] = (byte) (l + 1);
		}

		// Receiving batches now hold orders 1..n in their old relative order, so 5, 2, 7 become 2,
		// 1, 3; the counter restarts at n so the next batch gets n + 1.
		ppConcateOrder = batchCnt;
	}

	static short getEhTpduDataOff(byte offType, byte[] buffer, short off) {
		// 获取此偏移位置的TL长度
		short curOff = CareUtil.getTlSizeForCurTlv(buffer, off);
		/* 是否含有UDH */
		byte haveUdh = (byte) ((buffer[(short) (curOff + off)] & HAVE_UDHI) == HAVE_UDHI ? 1 : 0);
		// Given off at the 8B TLV in a handler buffer, every result is relative to off; curOff
		// skips the tag and length, then the first TPDU byte, landing on TP-OA.
		curOff++;

		// 如果需要获取的是TP-OA，直接返回
		if (offType == SMS_OFF_TYPE_TPOA) {
			return curOff;
		}

		// 获取TP-OA的长度
		short tempLen = getTpoaByteNum(buffer, (short) (off + curOff));
		// The 9 skips TP-PID, TP-DCS and TP-SCTS; with a TL size of 2 and an 11-digit address,
		// TP-OA is at 3 and TP-UDL at 3 + 8 + 9 = 20.
		curOff = (short) (curOff + tempLen);
		/* PID 1 + DCS 1 + TP-SCTS 7 */
		curOff = (short) (curOff + 9);
		// 如果需要获取的是TP-UDL，直接返回
		if (offType == SMS_OFF_TYPE_TPUDL) {
			return curOff;
		} else {
			// 跳过TP-UDL
			curOff = (short) (curOff + 1);
			byte eventId = Event.getCurEventId();
			// A header is skipped as 3 bytes (02 70 00) for formatted events and as the single
			// 0x00 byte otherwise, matching what the handler builders put in front.
			if (haveUdh != 0) {
				if (Event.isFormatEvent(eventId)) {
					curOff = (short) (curOff + 3);
				} else {
					curOff = (short) (curOff + 1);
				}
			}
		}
		if (offType == SMS_OFF_TYPE_SHORT_MSG) {
			return curOff;
		}

		/* 跳过 CPL(2) + CHL(1) + 命令头 */
		short chl = (short) (buffer[(short) (curOff + off + 2)] & 0xFF);
		// Secured data starts after CPL (2), CHL (1) and the CHL header bytes; any other selector
		// returns 0.
		curOff = (short) (curOff + 3 + chl);
		if (offType == SMS_OFF_TYPE_SEC_DATA) {
			return curOff;
		} else {
			return 0;
		}

	}

	// Create EnvelopeHandler
	private static EnvelopeHandlerData initCurEhPp(byte batchIndex, short usedLen, short startOff) {
		// Care.isLoop1() chooses the front or back handler; either way its buffer is pointed at
		// ppDownLinkBuf, the store type and batch index go into Care.byteRamBuf, and the used
		// length and start offset are set.
		if (Care.isLoop1()) {
			if (Handler.ehFront.theHandler.buffer != ppDownLinkBuf) {
				Handler.ehFront.theHandler.buffer = ppDownLinkBuf;
			}
			Care.byteRamBuf[Event.FRONT_EH_STORE_OFF] = Event.EH_BUF_TYPE_PP;
			Care.byteRamBuf[Event.FRONT_EH_BIG_ID_OFF] = batchIndex;
			Handler.initHlUseLenCurOffStartOff((byte) 0, usedLen, startOff);
			return Handler.ehFront;
		} else {
			if (Handler.ehBack.theHandler.buffer != ppDownLinkBuf) {
				Handler.ehBack.theHandler.buffer = ppDownLinkBuf;
			}
			Care.byteRamBuf[Event.BACK_EH_STORE_OFF] = Event.EH_BUF_TYPE_PP;
			Care.byteRamBuf[Event.BACK_EH_BIG_ID_OFF] = batchIndex;
			Handler.initHlUseLenCurOffStartOff((byte) 1, usedLen, startOff);
			return Handler.ehBack;
		}
	}

	static boolean trigConcatePp() {
		// Re-arms the lowest finished batch and returns true, or returns false when none is
		// finished.
		byte batchNum = findFinishBatchNum();
		if (batchNum != 0) {
			setTrigConcatePp((byte) (batchNum - 1));
			return true;
		}
		return false;
	}

	public static void clearWIBEnvelop() {
		short ps;
		short offTar;
		// Frees every used batch whose first-part TAR gives checkTAR result 1, fills that TAR with
		// 0xFF and resets WIBCARE.refno.
		for (byte i = 0; i < PPDL_BATCH_MAX_NUM; i++) {
			ps = (short) (i * PP_DL_BYTE_BATCH_LEN);
			if (ppByteEepBuf[ps] != STATUS_NOT_USED) {
				offTar = getFirstTarOffset(i);
				if (WIBCARE.instance.checkTAR(ppDownLinkBuf, offTar) == 1) {
					Util.arrayFillNonAtomic(ppDownLinkBuf, offTar, (short) 3, (byte) 0xFF);
					ppByteEepBuf[ps] = STATUS_NOT_USED;
					WIBCARE.refno = 0;
				}
			}
		}
	}

}
