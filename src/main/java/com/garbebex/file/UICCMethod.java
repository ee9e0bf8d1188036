/*
 * Carries out UICC command APDUs on a file system held in File, for the logical channel kept in
 * ChannelMgr. receiveDataToApduBuf reads the command data for instructions that carry some, then
 * uiccProcessApdu picks a handler by INS. Handlers read P1, P2 and P3 from ChannelMgr's globals
 * and the data from Loop.theAPDUBuffer at offset 5, write any response back at offset 5 and return
 * its length. Most handlers check parameters, find the target file, check its life cycle state and
 * sharing, and ask Wdss.uiccApduAccess for the right before changing the file and the channel's
 * current DF, EF or record pointer. Care.workBuf is shared scratch space, and creating or deleting
 * an ADF also edits EF_DIR and applet state inside a transaction.
 */
package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.care.Care;
import com.garbebex.care.CareDispatcher;
import com.garbebex.care.CareUtil;
import com.garbebex.care.Loop;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.SystemException;
import javacard.framework.Util;
import javacard.security.RandomData;

import uicc.access.UICCException;

public class UICCMethod {
	// 状态字，警告
	public static final short SW_SELECTED_FILE_INVALIDATED = 0x6283;
	/**
	 * The terminated warning and the invalidated one above are set by stdSelect as status words
	 * without throwing, so the selection still completes; contextCheck compares the reason thrown
	 * by ChannelMgr.checkFileState with the invalidated value to decide whether a read or write
	 * may go on.
	 */
	public static final short SW_SELECTED_FILE_TERMINATED = 0x6285;
	public static final short SW_LC_INCONSISTENT = 0x6a87;
	/**
	 * Thrown by stdIncrease when APDUMethod.increaseImplement returns -1.
	 */
	public static final short SW_MAX_VALUE_REACHED = (short) 0x9850;
	/**
	 * Raised whenever File.isDfTerminatedInPath holds for the DF concerned, and by stdResize for a
	 * cyclic record file.
	 */
	public static final short SW_NO_INFORMATION_GIVEN = 0x6900;
	public static final short SW_INCORRECT_FILE_STR = 0x6981; // 文件结构不正确

	/**
	 * FID of the EF under the MF in which stdCreate writes, and stdDelete clears, one record per
	 * ADF.
	 */
	public final static short EF_DIR_FID = 0x2F00;
	public static final short DF_PHONEBOOK_FID = 0x5F3A;

	/** The random generator of GET CHALLENGE, made at its first use. */
	private static RandomData oRandomData;

	/**
	 * Instruction bytes compared with ChannelMgr.g_apduIns by isNeedRcvData and uiccProcessApdu.
	 */
	public static final byte INS_GET_RESPONSE = (byte) 0xc0;
	public static final byte INS_CREATE_PIN = (byte) 0x02;
	public static final byte INS_VERIFY_PIN = (byte) 0x20;
	public static final byte INS_CHANGE_PIN = (byte) 0x24;
	public static final byte INS_DISABLE_PIN = (byte) 0x26;
	public static final byte INS_ENABLE_PIN = (byte) 0x28;
	public static final byte INS_UNBLOCK_PIN = (byte) 0x2C;
	public static final byte INS_CREATE_FILE = (byte) 0xe0;
	public static final byte INS_DELETE_FILE = (byte) 0xe4;
	public static final byte INS_DEACTIVATE_FILE = (byte) 0x04;
	public static final byte INS_ACTIVATE_FILE = (byte) 0x44;
	public static final byte INS_TERMINATE_DF = (byte) 0xe6;
	public static final byte INS_TERMINATE_EF = (byte) 0xe8;
	public static final byte INS_TERMINATE_CARD_USAGE = (byte) 0xfe;
	public static final byte INS_RESIZE_FILE = (byte) 0xd4;
	public static final byte INS_SELECT_FILE = (byte) 0xa4;
	public static final byte INS_STATUS = (byte) 0xf2;
	public static final byte INS_READ_BINARY = (byte) 0xb0;
	public static final byte INS_UPDATE_BINARY = (byte) 0xd6;
	public static final byte INS_READ_RECORD = (byte) 0xb2;
	public static final byte INS_UPDATE_RECORD = (byte) 0xdc;
	public static final byte INS_SEARCH_RECORD = (byte) 0xa2;
	public static final byte INS_INCREASE = (byte) 0x32;
	public static final byte INS_GET_CHALLENGE = (byte) 0x84;
	public static final byte INS_AUTHENTICATE = (byte) 0x88;
	public static final byte INS_SLEEP = (byte) 0xfa;

	public static final byte EVENT_TABLE_TAG = (byte) 0xd0;

	/**
	 * Returns true for instructions whose command carries data, so P3 is a length to receive; for
	 * the others, such as READ BINARY or GET CHALLENGE, P3 is an expected response length and
	 * nothing is received.
	 */
	public static boolean isNeedRcvData(byte ins) {
		boolean rc;

		switch (ins) {
		case INS_CREATE_PIN:
		case INS_VERIFY_PIN:
		case INS_CHANGE_PIN:
		case INS_DISABLE_PIN:
		case INS_ENABLE_PIN:
		case INS_UNBLOCK_PIN:
		case INS_CREATE_FILE:
		case INS_SELECT_FILE:
		case INS_RESIZE_FILE:
		case INS_INCREASE:
		case INS_UPDATE_BINARY:
		case INS_UPDATE_RECORD:
		case INS_SEARCH_RECORD:
		case INS_AUTHENTICATE:
		case INS_DEACTIVATE_FILE:
		case INS_ACTIVATE_FILE:
		case INS_DELETE_FILE:
			rc = true;
			break;
		default:
			rc = false;
			break;
		}
		return rc;
	}

	/**
	 * reciveData where ApduBuf
	 * 
	 */
	public static void receiveDataToApduBuf() {
		// Must run before uiccProcessApdu, since each handler for these instructions reads its
		// data from Loop.theAPDUBuffer at offset 5.
		if (isNeedRcvData(ChannelMgr.g_apduIns)) {
			recvData();
		}
	}

	public static void recvData() throws ISOException {
		// 填入apdu命令
		if (WDAPDUComm.setIncomingAndReceive() != ChannelMgr.g_apduP3) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}
	}

	/**
	 * UICCProcessApdu
	 * 
	 * @return
	 */
	public static short uiccProcessApdu() {
		// The channel's current DF is each handler's starting point; handlers that do not set
		// rspLen leave a response length of 0.
		File currentDf = ChannelMgr.getCurChDf();
		short rspLen = 0;

		switch (ChannelMgr.g_apduIns) {
		case INS_CREATE_FILE:
			stdCreate(currentDf);
			break;
		case INS_DELETE_FILE:
			stdDelete(currentDf);
			break;
		case INS_ACTIVATE_FILE:
			stdActivateDeactivateFile(currentDf, Wdss.WDSS_LCSI_ACTIVATED);
			break;
		case INS_DEACTIVATE_FILE:
			stdActivateDeactivateFile(currentDf, Wdss.WDSS_LCSI_DEACTIVATED);
			break;
		case INS_TERMINATE_DF:
			stdTerminateFile(currentDf, false);
			break;
		case INS_TERMINATE_EF:
			stdTerminateFile(currentDf, true);
			break;
		case INS_TERMINATE_CARD_USAGE:
			stdTerminateCardUsage(currentDf);
			break;
		case INS_RESIZE_FILE:
			stdResize(currentDf);
			break;
		case INS_SELECT_FILE:
			// A CLA whose high nibble is 0xA, such as 0xA0, goes to SIMMethod.stdSelect; other
			// classes, such as 0x00 or 0x80, use the UICC select below.
			if ((byte) (ChannelMgr.g_apduCla & 0xf0) == (byte) 0xA0)
				// gsm 兼容
				rspLen = SIMMethod.stdSelect(currentDf);
			else
				rspLen = stdSelect(currentDf);
			break;
		case INS_STATUS:
			rspLen = stdStatus(currentDf);
			break;
		case INS_READ_BINARY:
			rspLen = (short) stdReadBinary(currentDf);
			break;
		case INS_UPDATE_BINARY:
			stdUpdateBinary(currentDf);
			break;
		case INS_READ_RECORD:
			rspLen = stdReadRecord(currentDf);
			break;
		case INS_UPDATE_RECORD:
			stdUpdateRecord(currentDf);
			break;
		case INS_SEARCH_RECORD: {
			// Matched record numbers are gathered in Care.workBuf with room for 255, then rspLen
			// bytes are copied to the response area at offset 5.
			rspLen = stdSearchRecord(currentDf, Care.workBuf, (short) 0,
					(short) 255);
			Util.arrayCopyNonAtomic(Care.workBuf, (short) 0,
					Loop.theAPDUBuffer, (short) 5, rspLen);
			break;
		}
		case INS_INCREASE:
			rspLen = stdIncrease(currentDf);
			break;
		case INS_GET_RESPONSE:
			rspLen = stdGetResponse();
			break;
		case INS_VERIFY_PIN:
			stdVerifyPin(currentDf);
			break;
		case INS_CHANGE_PIN:
			stdChangePin(currentDf);
			break;
		case INS_DISABLE_PIN:
			stdChangePinStatus(currentDf, WDPinStore.PIN_STATUS_INVALID);
			break;
		case INS_ENABLE_PIN:
			stdChangePinStatus(currentDf, WDPinStore.PIN_STATUS_VALID);
			break;
		case INS_CREATE_PIN:
			stdCreatePin(currentDf);
			break;
		case INS_UNBLOCK_PIN:
			stdUnblockPin(currentDf);
			break;
		case INS_GET_CHALLENGE:
			rspLen = stdGetChallenge();
			break;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			break;
		}
		return rspLen;
	}

	/**
	 * 创建pin
	 * 
	 * @param currentDf
	 */
	static void stdCreatePin(File currentDf) {
		// Refuses to run while Care.inRunPhase() is true, so PIN objects are set up only outside
		// that phase; P2 must be 0 and P1 picks the operation.
		byte[] buf = Loop.theAPDUBuffer;
		WDPinStore pinObject;

		//将参数、状态的判断都放在操作之前！
		if (Care.inRunPhase())
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		// 添加一个pin文件必须已经选文件
		if (currentDf == null)
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP2, (byte) 0x00);

		switch (ChannelMgr.g_apduP1) {
		case 0:
			// 添加全局pin
			APDUMethod.checkLc((byte) 2);
			// P1 0 builds a new WDPinStore from the two data bytes buf[5] and buf[6] and attaches
			// it to the current DF, so Lc must be 2.
			pinObject = new WDPinStore(buf[5], buf[6]);
			if (pinObject == null)
				ISOException.throwIt((short) 0x6F00);
			File.setDfPinObj(currentDf, pinObject);
			break;
		case 1:
			// 将选择文件下的的pin关联到本文件下
			if ((ChannelMgr.g_apduP3 & 1) != 0)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			// P1 1 attaches the PIN store of another DF, named by a full path from the MF made of
			// 2-byte FIDs, which is why an odd P3 is refused; P3 4, for example, names a DF two
			// levels below the MF.
			File dffile = File.selectByPath(Care.mf, buf, (short) 5,
					ChannelMgr.g_apduP3, File.PATH_FULL);
			// 找不到自选文件
			if ((dffile == null) || !File.isDir(dffile))
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			pinObject = File.getDfPinObj(dffile);
			if (pinObject == null)
				ISOException.throwIt((short) 0x6F00);
			File.setDfPinObj(currentDf, pinObject);
			break;
		case 2:
			// 2个pin
			APDUMethod.checkLc((byte) (2 * 6 + 3));
			// P1 2 needs Lc 15, written 2 * 6 + 3, and a store already on the current DF: a free
			// head slot takes the head from offset 5, then setPINbody gets the data from offset 10
			// with buf[9] as its third argument.
			pinObject = File.getDfPinObj(currentDf);
			if (pinObject == null)
				ISOException.throwIt((short) 0x6F00);
			byte index = pinObject.findFreeHeadIndex();
			if (index == -1)
				ISOException.throwIt((short) 0x6A84); // 资源不足
			pinObject.setPINhead(buf, (short) 5, index);

			pinObject.setPINbody(buf, (short) 10, buf[9]);
			break;
		case 4:
			// 1个pin
			APDUMethod.checkLc((byte) 5);
			// P1 4 needs Lc 5 and stores only a head in the first free slot; findFreeHeadIndex
			// returning -1 means every slot is taken.
			pinObject = File.getDfPinObj(currentDf);
			if (pinObject == null)
				ISOException.throwIt((short) 0x6F00); // 居然进到这里，目录一定是有PIN属性的，故此返回内部错误
			index = pinObject.findFreeHeadIndex();
			if (index == -1)
				ISOException.throwIt((short) 0x6A84); // 资源不足
			pinObject.setPINhead(buf, (short) 5, index);

			break;
		default:
			ISOException.throwIt((short) 0x6A86);
			break;
		}
		// Reached only when the chosen case did not throw, so upDfListPsdo runs once per
		// successful creation.
		Wdss.upDfListPsdo();
	}

	private static byte pinGetIdbyP2() {
		byte pinId = ChannelMgr.g_apduP2;
		// P2 names the PIN: 0 or any value with bit 0x40 or 0x20 set is refused. As those bits are
		// then clear, the 0x9f mask returns P2 unchanged, so 0x81 stays 0x81 while 0x21 throws.
		if ((pinId == 0) || (pinId & 0x60) != 0)
			ISOException.throwIt((short) 0x6A86);
		return (byte) (pinId & 0x9f);
	}

	/**
	 * 校验pin
	 * 
	 * @param currentDf
	 */
	static void stdVerifyPin(File currentDf) {
		WDPinStore pinObject;
		// VERIFY needs P1 0; the store is looked up from the current DF for the 3G PIN type and
		// the id in P2.
		APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);

		byte pinId = pinGetIdbyP2();

		// 找不到pin对象
		pinObject = WDPinStore.getPinStore(currentDf, WDPinStore.TYPE_3G_PIN,
				pinId);

		short pinBodyStoreIndex = pinObject.getPinBodyIndex(
				WDPinStore.TYPE_3G_PIN, pinId);
		// P3 8 checks the 8-byte value in the data. P3 0 checks nothing and ends the command by
		// throwing 0x63C0 plus getPinRec's value, so 3 gives 0x63C3. Any other length is refused.
		switch (ChannelMgr.g_apduP3) {
		case 8:
			APDUMethod.subVerify(pinObject, WDPinStore.TYPE_3G_PIN, pinId);
			break;
		case 0:
			short pinRec = pinObject.getPinRec(pinBodyStoreIndex);
			ISOException.throwIt((short) (0x63C0 + pinRec));
			break;
		default:
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			break;
		}
		// Reached only after the P3 8 branch returns from subVerify.
		ChannelMgr.syncSeID();
	}

	/**
	 * 修改pin
	 * 
	 * @param currentDf
	 */
	static void stdChangePin(File currentDf) {
		WDPinStore pinObject;

		// CHANGE PIN needs P1 0 and Lc 16, written 8 + 8, before the store is looked up;
		// upDfListPsdo runs after subChangePin returns.
		APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);
		byte pinId = pinGetIdbyP2();
		APDUMethod.checkLc((byte) (8 + 8));

		// wd_uicc 找不到pin对象
		pinObject = WDPinStore.getPinStore(currentDf, WDPinStore.TYPE_3G_PIN,
				pinId);
		APDUMethod.subChangePin(pinObject, WDPinStore.TYPE_3G_PIN, pinId);
		Wdss.upDfListPsdo();

	}

	/**
	 * 修改pin状态
	 * 
	 * @param currentDf
	 * @param pinStatus
	 *            ，0x00,0x01
	 */
	static void stdChangePinStatus(File currentDf, byte pinStatus) {
		WDPinStore pinObject;

		// P1 is checked in two steps. For DISABLE, P1 0x01 and any value with bit 0x40 or 0x20 set
		// are refused first, and after the status change P1 must be 0x00 or 0x91, which also sets
		// the replace flag of the PIN body; ENABLE needs P1 0 and clears that flag.
		byte p1 = ChannelMgr.g_apduP1;
		if (pinStatus == WDPinStore.PIN_STATUS_INVALID) {// disable
			if ((p1 == 0x01) || ((p1 & 0x60) != 0))
				ISOException.throwIt((short) 0x6A86);
		} else
			APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0x00);

		byte pinId = pinGetIdbyP2();

		APDUMethod.checkLc((byte) 8);
		pinObject = WDPinStore.getPinStore(currentDf, WDPinStore.TYPE_3G_PIN,
				pinId);
		APDUMethod.subChangePinStatus(pinObject, WDPinStore.TYPE_3G_PIN, pinId,
				pinStatus);
		if (pinStatus == WDPinStore.PIN_STATUS_INVALID) {// disable
			if ((p1 & 0xe0) == 0x80) {
				// P1 0x91 gives (0x91 & 0xe0) == 0x80 and a replacement id of 0x11, so the flag is
				// set; P1 0x92 gives 0x12 and throws.
				byte replacePinId = (byte) (p1 & 0x1f);
				if (replacePinId != (byte) 0x11)
					ISOException.throwIt((short) 0x6A86);
				byte pinBodyIndex = pinObject.getPinBodyIndex(
						WDPinStore.TYPE_3G_PIN, pinId);
				pinObject.setPinReplaceFlag(pinBodyIndex);
			} else if (p1 == 0x00)
				;
			else
				ISOException.throwIt((short) 0x6A86);
		} else
			pinObject.clearPinReplaceFlag(pinObject.getPinBodyIndex(
					WDPinStore.TYPE_3G_PIN, pinId));
		Wdss.upDfListPsdo();
	}

	/**
	 * 解锁pin
	 * 
	 * @param currentDf
	 */
	static void stdUnblockPin(File currentDf) {
		WDPinStore pinObject;

		APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP1, (byte) 0);

		byte pinId = pinGetIdbyP2();
		pinObject = WDPinStore.getPinStore(currentDf, WDPinStore.TYPE_3G_PIN,
				pinId);
		APDUMethod.subUnblockPin(pinObject, WDPinStore.TYPE_3G_PIN, pinId);
		Wdss.upDfListPsdo();
	}

	/**
	 * 按路径选择文件，RFM通道下路径以0x7fff开头时从RFM根目录开始
	 */
	private static File selectByPath(byte pathBegin, File currentDF, short len) {
		// The path is a chain of 2-byte FIDs at offset 5, so len must be positive and even, and
		// the first FID may not be the MF's own. On the RFM channel a path from the MF starting
		// with File.CUR_ACTIVE_ADF drops those 2 bytes and continues from the RFM root, so a
		// 6-byte path becomes 4 bytes read from offset 7.
		if ((len <= 0) || ((len & 1) != 0))
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH); // 奇数，select自选路径有误
		short fid = Util.getShort(Loop.theAPDUBuffer, (short) 5);
		if ((fid == File.MF_FID))
			ISOException.throwIt(ISO7816.SW_WRONG_DATA); // 错误的自选路径fid
		short offset = 5;
		if ((pathBegin == File.PATH_BEGIN_MF) && // 从MF路径选择
				(ChannelMgr.g_chNo == ChannelMgr.RFM_CHANNEL_NO)
				&& (fid == File.CUR_ACTIVE_ADF)) { // 并且逻辑通道4，RFM通道
			currentDF = ChannelMgr.getRfmRoot();
			len -= 2;
			offset += 2;
			pathBegin = File.PATH_BEGIN_CURDF;
		}
		return File.selectByPath(currentDF, Loop.theAPDUBuffer, offset, len,
				pathBegin);
	}

	/**
	 * 
	 * @param currentDF
	 * @return file-control-information for 3gpp, 返回处理后的apdubuf的长度
	 */
	static short stdSelect(File currentDF) {
		File file = null;
		// P1 chooses how the target is found: 0x00 by FID, or with no data the MF when P2 is 0x0C;
		// 0x01 a child DF of the current DF; 0x03 the parent of the current DF; 0x08 a path from
		// the MF; 0x09 a path from the current DF.
		short lc = ChannelMgr.g_apduP3; // 获取apdu长度
		byte channelNo = ChannelMgr.g_chNo; // 保存原始逻辑通道号

		switch (ChannelMgr.g_apduP1) {
		case 0x00:
			if (lc == 2) {
				short fid = Util
						.getShort(Loop.theAPDUBuffer, (short) 5);
				// On the RFM channel the FID File.CUR_ACTIVE_ADF selects the RFM root instead of
				// searching the current DF.
				if ((channelNo == ChannelMgr.RFM_CHANNEL_NO)
						&& (fid == File.CUR_ACTIVE_ADF))
					file = ChannelMgr.getRfmRoot();
				else
					file = File.selectByFid(currentDF, fid);
			} else if (lc == 0) {
				if (ChannelMgr.g_apduP2 != 0x0C)
					ISOException.throwIt((short) 0x6A86);
				else
					file = Care.mf;
			} else
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			break;
		case 0x01:
			if (lc != 2)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			file = File.selectChild(currentDF,
					Util.getShort(Loop.theAPDUBuffer, (short) 5));
			if (file == null)
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			// A child found under P1 0x01 that is an EF is dropped to null, so the check below
			// reports it as not found.
			if (File.isDir(file))
				; // 目录
			else
				file = null;
			break;
		case 0x03: {
			if (lc != 0)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			File parent = File.getParent(currentDF);
			file = parent;
		}
			break;
		case 0x08:
			file = selectByPath(File.PATH_BEGIN_MF, currentDF, lc);
			break;
		case 0x09:
			file = selectByPath(File.PATH_BEGIN_CURDF, currentDF,
					lc);
			break;
		default:
			ISOException.throwIt((short) 0x6A86);
			break;
		}
		// Every way of selecting must end at a 3G file, and a file that ChannelMgr.fileIsUsedCur
		// reports in use for this channel number is refused unless it is shareable.
		if ((file == null) || !File.is3G(file))
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

		if (!File.isShareableFile(file)
				&& ChannelMgr.fileIsUsedCur(file, channelNo, null))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		// 权限判断
		currentDF = File.getParent(file);
		// The terminated-path and access checks use the file's parent, the DF that becomes
		// current; a DF is then selected alone while an EF is selected together with its parent.
		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);
		if (Wdss.uiccApduAccess(currentDF, file, Wdss.WDSS_AM_FREE) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		// 设置当前文件
		if (File.isDir(file))
			ChannelMgr.setCurChFile(file, null);
		else
			ChannelMgr.setCurChFile(currentDF, file);

		// 设置警告
		if (channelNo != ChannelMgr.RFM_CHANNEL_NO) {
			byte lcsi = file.getUiccFileLcsi();
			if (lcsi == Wdss.WDSS_LCSI_TERMINATION)
				WDAPDUComm.setStatusWord(SW_SELECTED_FILE_TERMINATED);
			else if (lcsi == Wdss.WDSS_LCSI_DEACTIVATED)
				WDAPDUComm.setStatusWord(SW_SELECTED_FILE_INVALIDATED);
		}

		// P2 0x04 returns the FCP of the selected file, written at offset 5, and its length; P2
		// 0x0C returns no data.
		switch (ChannelMgr.g_apduP2) {
		case 0x04:
			return File.getFCP_3G(file, Loop.theAPDUBuffer,
					(short) 5);
		case 0x0C:
			;
			break;
		default:
			ISOException.throwIt((short) 0x6A86);
		}
		return 0;
	}

	/**
	 * 等同于select当前文件
	 * 
	 * @param currentDF
	 * @return fcp长度
	 */
	static short stdStatus(File currentDF) {
		File file;

		// P1 may be 0x00, 0x01 or 0x02 and is otherwise not used; free access to the current DF is
		// required before anything is returned.
		switch (ChannelMgr.g_apduP1) {
		case 0x00:
		case 0x01:
		case 0x02:
			break;
		default:
			ISOException.throwIt((short) 0x6A86);
		}

		if (Wdss.uiccApduAccess(currentDF, currentDF, Wdss.WDSS_AM_FREE) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		short rspLen = 0; // 响应长度初始化为0
		short lc = ChannelMgr.g_apduP3;

		switch (ChannelMgr.g_apduP2) {
		case 0x00:
			rspLen = File.getFCP_3G(currentDF, Loop.theAPDUBuffer,
					(short) 5);
			break;
		case 0x01:
			// 返回当前通道ADF的AID
			file = ChannelMgr.getCurrentChannelADF();
			if (file == null)
				ISOException.throwIt((short) 0x6A86);
			// P2 0x01 builds a TLV of tag 0x84, the AID length, then the AID from offset 7; a
			// 16-byte AID gives a response length of 18.
			Loop.theAPDUBuffer[5] = (byte) 0x84;
			byte aidLen = File.getAdfAid(file, Loop.theAPDUBuffer,
					(short) 7);
			Loop.theAPDUBuffer[6] = aidLen;
			rspLen = (short) (aidLen + 2);
			break;
		case 0x0C:
			if (lc != 0)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			break;
		default:
			ISOException.throwIt((short) 0x6A86);
			break;
		}
		// Le 0 takes the whole response, an Le above it is refused and a smaller one is returned
		// as the length, so a 30-byte FCP with Le 10 returns 10.
		if (lc == 0)
			lc = rspLen;
		if (lc > rspLen)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		return lc;
	}

	/**
	 * activeDeactiveFile
	 * 
	 * @param currentDF
	 * @param lcsi
	 */
	static void stdActivateDeactivateFile(File currentDF, byte lcsi) {
		File file = null;
		// Only EFs can be activated or deactivated. P2 must be 0; P1 0x00 takes the current EF
		// when there is no data or a FID when there are 2 bytes, while 0x08 and 0x09 take a path.
		APDUMethod.checkP1P2EqualExpValue(ChannelMgr.g_apduP2, (byte) 0x00);
		short lc = ChannelMgr.g_apduP3;

		switch (ChannelMgr.g_apduP1) {
		case 0x00:
			if (lc != 2) {
				if (lc == 0) {
					file = ChannelMgr.getCurChEf();
					if (file == null)
						ISOException
								.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
				} else
					ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
				break;
			}

			short fid = Util.getShort(Loop.theAPDUBuffer, (short) 5);

			file = File.selectByFid(currentDF, fid);
			break;
		case 0x09:
			file = selectByPath(File.PATH_BEGIN_CURDF, currentDF,
					lc);
			break;
		case 0x08:
			file = selectByPath(File.PATH_BEGIN_MF, currentDF, lc);
			break;
		default:
			ISOException.throwIt((short) 0x6A86);
			break;
		}
		// A DF or a missing file ends here; otherwise the EF's parent becomes the DF used for the
		// checks and for selection.
		if ((file != null) && !File.isDir(file))
			currentDF = File.getParent(file);
		else
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);

		if (!File.isShareableFile(file)
				&& ChannelMgr.fileIsUsedCur(file, ChannelMgr.g_chNo, null))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		// Wdss.allowLcsiReverse decides whether the file may move from its present state to the
		// requested one before the matching ACTIVATE or DEACTIVATE right is checked.
		byte lcsiByte = file.getUiccFileLcsi();
		if (!Wdss.allowLcsiReverse(lcsiByte, lcsi))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		byte rights;
		if (lcsi == Wdss.WDSS_LCSI_ACTIVATED)
			rights = Wdss.WDSS_EF_AM_ACTIVATE;
		else
			rights = Wdss.WDSS_EF_AM_DEACTIVATE;

		if (Wdss.uiccApduAccess(currentDF, file, rights) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		// The new state is written before the file is made current on this channel.
		file.setUiccFileLcsi(lcsi);
		ChannelMgr.setCurChFile(currentDF, file);
		// When the EF's FID equals FdnBdn.SIM_EF_ADN, FdnBdn.resynUsimEfEST is told which of the
		// two instructions ran.
		if (File.getFid(file) == FdnBdn.SIM_EF_ADN) {
			byte ins;
			if (lcsi == Wdss.WDSS_LCSI_ACTIVATED)
				ins = INS_ACTIVATE_FILE;
			else
				ins = INS_DEACTIVATE_FILE;
			FdnBdn.resynUsimEfEST(ins);
		}
	}

	/**
	 * 仅lcsi为terminate时使用
	 * 
	 * @param currentDF
	 * @param isEf
	 *            ,true时终结当前EF，否则终结当前DF
	 */
	static void stdTerminateFile(File currentDF, boolean isEf) {
		File file;
		// P1, P2 and Lc must all be 0; the EF form targets the channel's current EF and the DF
		// form the current DF, and a missing target is refused.
		APDUMethod.checkP1P2EqualZero();
		APDUMethod.checkLc((byte) 0);

		if (isEf)
			file = ChannelMgr.getCurChEf();
		else
			file = currentDF; // 当前df
		if (file == null)
			ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);

		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);

		byte lcsiByte = file.getUiccFileLcsi();
		if (!Wdss.allowLcsiReverse(lcsiByte, Wdss.WDSS_LCSI_TERMINATION))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		// The state must be allowed to move to termination, and the access check passes the right
		// 0x20 before the state is written.
		if (Wdss.uiccApduAccess(currentDF, file, (byte) 0x20) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		file.setUiccFileLcsi(Wdss.WDSS_LCSI_TERMINATION);
	}

	static void stdTerminateCardUsage(File currentDF) {
		APDUMethod.checkP1P2EqualZero();

		// Access is judged on the MF with the DF terminate right; on success each channel that has
		// a DF is moved back to the MF with no current EF, and setISDState is given 0xFF.
		if (Wdss.uiccApduAccess(Care.mf, Care.mf, Wdss.WDSS_DF_AM_TERMINATE) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		for (byte i = 0; i < ChannelMgr.MAX_CHANNEL_NUM; i++) {
			if (ChannelMgr.getChannelDf(i) != null) {
				ChannelMgr.setChannelFile(i, Care.mf, null);
			}
		}
		AppletMgr.setISDState((byte) 0xFF);
	}

	/**
	 * 创建文件
	 * 
	 * @param currentDF
	 */
	static void stdCreate(File currentDF) {
		File newfile = null;
		byte rights;
		// CREATE FILE needs P1 and P2 0 and some data, from which File.getFileType reads the type
		// at offset 5; -1 from it refuses the data.
		APDUMethod.checkP1P2EqualZero();
		if (ChannelMgr.g_apduP3 == 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);
		short fileType = File.getFileType(Loop.theAPDUBuffer, (short) 5); // 校验文件类型
		if (fileType == -1)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);

		// The low three bits of the type choose the right asked of the current DF: free for an
		// ADF, the DF-create right for a DF and the EF-create right otherwise.
		fileType = (short) (fileType & 0x07);
		if (fileType == File.FILE_TYPE_ADF)
			rights = Wdss.WDSS_AM_FREE;
		else if (fileType == File.FILE_TYPE_DF)
			rights = Wdss.WDSS_DF_AM_CREATDF;
		else
			rights = Wdss.WDSS_DF_AM_CREATEF;

		if (Wdss.uiccApduAccess(currentDF, currentDF, rights) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		// dirLevel counts the current DF and each ancestor, so under the MF it is 1 and under a DF
		// two levels below the MF it is 3; a new DF is refused once the count reaches 4.
		if (fileType == File.FILE_TYPE_DF) {
			byte dirLevel = 1;
			File parent = File.getParent(currentDF);
			while (parent != null) {
				dirLevel++;
				parent = File.getParent(parent);
			}

			if (dirLevel >= 4)
				ISOException.throwIt((short) 0x6A84); // 目录层级过深
		}
		// A SystemException from File.create becomes 0x6A84 when its reason is NO_RESOURCE and
		// SW_UNKNOWN otherwise.
		try {
			newfile = File.create(currentDF, Loop.theAPDUBuffer, (byte) 5);
		} catch (SystemException e) {
			if (e.getReason() == SystemException.NO_RESOURCE) {
				ISOException.throwIt((short) 0x6A84); // 资源不足
			} else {
				ISOException.throwIt(ISO7816.SW_UNKNOWN);
			}
		}

		// The record pointer is reset first. A type with bit 0x04 set is selected as an EF under
		// the current DF, a DF becomes the current DF, and the remaining case is an ADF.
		ChannelMgr.setCurChRecPointer((short) 0);

		if ((fileType & 0x04) == 0x04) {
			ChannelMgr.setCurChFile(currentDF, newfile);
		} else if (fileType == File.FILE_TYPE_DF) {
			ChannelMgr.setCurChFile(newfile, null);
		} else {
			// For an ADF the AID is copied to Care.workBuf at offset 5; inside a transaction the
			// ADF is selected, linked with APDUMethod.setAppletADF, and the matching applet's
			// state set to 0x07.
			byte aidOff = 5;
			byte aidLen = File.getAdfAid(newfile, Care.workBuf, aidOff);
			boolean beginTransFlag = CareUtil.tryBeginTransaction();
			ChannelMgr.setCurChFile(newfile, null); // 选adf
			APDUMethod.setAppletADF(Care.workBuf, aidOff, aidLen, newfile);
			byte appId = AppletMgr.findApplet(Care.workBuf, aidOff, aidLen);
			AppletMgr.setAppState(appId, (byte) 0x07);

			// 往emf_dir中写内容
			File efDir = File.selectChild(Care.mf, EF_DIR_FID);
			if (efDir != null) {
				short recLen = efDir.getEfRecLen();
				if (recLen >= 20) // 至少20字节为有效长度
				{
					// The 0xFF fill covers workBuf[1..20], which includes the AID copied to
					// workBuf[5] above, so the AID has to be read again before the record is
					// built.
					Util.arrayFillNonAtomic(Care.workBuf, (short) 1,
							(short) 20, (byte) 0xff);
					// The search runs forward from the first record, at offset 0, for a record
					// whose first 20 bytes are all 0xFF, and puts at most one record number in
					// workBuf[0]; a return of 1 means such a record was found.
					if (1 == File.searchRec(efDir,
							(short) 1, (short) 0, (short) 0,
							Care.workBuf, (short) 1, (short) 20, Care.workBuf,
							(short) 0, (short) 1)) {
						aidLen = File.getAdfAid(newfile, Care.workBuf, aidOff);// 重新获取长度（正常是相等的，除非发生异常）
						// The record is laid out from workBuf[1] as 0x61, AID length plus 2, 0x4F,
						// AID length, then the AID at offset 5; a 16-byte AID gives 61 12 4F 10
						// and 20 bytes in all, aidLen + 4.
						Care.workBuf[1] = (byte) 0x61;
						Care.workBuf[2] = (byte) (aidLen + 2);
						Care.workBuf[3] = (byte) 0x4F;
						Care.workBuf[4] = aidLen;
						// workBuf[0] holds a 1-based record number, so 1 is subtracted for
						// writeRec.
						File.writeRec(efDir, (short) ((Care.workBuf[0] & 0xff) - 1),
								(short) 0, (short) (aidLen + 4),
								Care.workBuf, (short) 1);
					}
				}
			}
			// Takes the flag returned by tryBeginTransaction above.
			CareUtil.tryCommitTransaction(beginTransFlag);
		}

	}

	/**
	 * 删除文件
	 * 
	 * @param currentDF
	 */
	static void stdDelete(File currentDF) {
		byte rights;
		// DELETE FILE needs P1 and P2 0 and a 2-byte FID; the MF and files that are not 3G are
		// refused.
		APDUMethod.checkP1P2EqualZero();
		APDUMethod.checkLc((byte) 2);

		short fid = Util.getShort(Loop.theAPDUBuffer, (short) 5); // 格式：fileID
		File file = File.selectByFid(currentDF, fid);
		if (file == null)
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		else if (!File.is3G(file))
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		else if (file == Care.mf)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		// A file in use in a path can still be deleted when it is a shareable EF or DF, but never
		// when it is an ADF.
		boolean usedInPath = ChannelMgr.fileIsUsedInPath(file,
				ChannelMgr.g_chNo, null);
		if (usedInPath) {
			if (File.isAdf(file))
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			else if (!File.isShareableFile(file))
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		// The state must be allowed to fall back to the no-information state, then the delete-self
		// right for a DF or the delete right for an EF is checked.
		if (!Wdss.allowLcsiReverse(file.getUiccFileLcsi(),
				Wdss.WDSS_LCSI_NOINFO))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		if (File.isDir(file))
			rights = Wdss.WDSS_DF_AM_DELSELF;
		else
			rights = Wdss.WDSS_EF_AM_DELETE;
		if (Wdss.uiccApduAccess(currentDF, file, rights) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		// A null parent marks an ADF; otherwise the parent is the DF checked for termination and
		// made current afterwards.
		currentDF = File.getParent(file);
		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);

		boolean beginTransFlag = CareUtil.tryBeginTransaction();

		if (currentDF == null) {// adf
			// 删除emf_dir中的文件
			File efDir = File.selectChild(Care.mf, EF_DIR_FID);
			if (efDir != null) {
				byte aidLen = File.getAdfAid(file, Care.workBuf, (short) 0);
				// The search matches the AID at offset 4 of each record, where stdCreate places it
				// after four header bytes; the record found is refilled with 0xFF over its full
				// length.
				if (1 == File.searchRec(efDir, (short) 1,
						(short) 0, (short) 4,
						Care.workBuf, (short) 0, aidLen, Care.workBuf,
						(short) 0, (short) 1)) {
					short recLen = efDir.getEfRecLen();
					Util.arrayFillNonAtomic(Care.workBuf, (short) 1, recLen,
							(byte) 0xff);
					File.writeRec(efDir, (short) ((Care.workBuf[0] & 0xff) - 1),
							(short) 0, recLen, Care.workBuf, (short) 1);
				}
			}
		}

		// The AID is read into workBuf before File.delete so the applet lookup below can use it;
		// this overwrites the record number at workBuf[0], which is no longer used.
		byte aidLen = File.getAdfAid(file, Care.workBuf, (short) 0);

		File.delete(file);
		ChannelMgr.setCurChRecPointer((short) 0);
		// The parent DF becomes current and, when fileIsUsedInPath reported the file, the path is
		// reset to it; for an ADF the MF becomes current, the applet link is cleared and the
		// applet state set to 0x03.
		if (currentDF != null) {
			ChannelMgr.setCurChFile(currentDF, null);
			if (usedInPath)
				ChannelMgr.setCurDfInPath(currentDF, ChannelMgr.g_chNo, null);
		} else {
			// 删除app
			ChannelMgr.setCurChFile(Care.mf, null);
			byte appId = AppletMgr.findApplet(Care.workBuf, (short) 0, aidLen);
			APDUMethod.clearAppletADF(Care.workBuf, (short) 0, aidLen);
			AppletMgr.setAppState(appId, (byte) 0x03); // 删除app
		}
		CareUtil.tryCommitTransaction(beginTransFlag);
	}

	/**
	 * 文件扩展或缩小
	 * 
	 * @param currentDF
	 */
	static void stdResize(File currentDF) {
		// RESIZE needs P1 and P2 0 and data, whose FID at offset 5 may not be 0; only EFs that are
		// not cyclic record files can be resized.
		byte rights = 0x00;
		APDUMethod.checkP1P2EqualZero();
		if (ChannelMgr.g_apduP3 == 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		short fid = File.getFid(Loop.theAPDUBuffer, (short) 5);
		if (fid == 0)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		File resizeFile = File.selectByFid(currentDF, fid);

		if ((resizeFile == null) || !File.is3G(resizeFile))
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

		if (File.isDir(resizeFile))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		else if (File.isCycRecStr(resizeFile))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);

		if (File.isDfTerminatedInPath(currentDF))
			ISOException.throwIt(SW_NO_INFORMATION_GIVEN);

		// checkFileState may end the command with its own status word before access is checked.
		ChannelMgr.checkFileState(resizeFile, ChannelMgr.g_chNo, null);

		if (Wdss.uiccApduAccess(currentDF, resizeFile, rights) != Wdss.WDSS_OK) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		// NO_RESOURCE from File.resize becomes 0x6A84 and any other SystemException SW_UNKNOWN.
		byte resizeState = 0;
		try {
			resizeState = File.resize(resizeFile, Loop.theAPDUBuffer,
					(short) 5);
		} catch (SystemException e) {
			if (e.getReason() == SystemException.NO_RESOURCE) { // 空间不足
				ISOException.throwIt((short) 0x6A84);
			} else {
				ISOException.throwIt(ISO7816.SW_UNKNOWN);
			}
		}

		// The resized EF becomes the channel's current EF if it is not already.
		if (resizeFile != ChannelMgr.getCurChEf()) {
			ChannelMgr.setCurChFile(File.getParent(resizeFile), resizeFile); // update
		}

		// When a record file grew, resize returns 1 and the record pointer is set to the new
		// record count, for example 5 after a 4-record file gains one.
		if (File.isRecStr(resizeFile)) {
			short recNum = resizeFile.getEfRecNum();
			if (resizeState == 1) { // 增加字节
				ChannelMgr.setRecPointer(resizeFile, recNum); // 记录选择指针指向新增一条记录的位置
			}
		}
	}

	/**
	 * 获取响应命令
	 * 
	 * @return
	 */
	static short stdGetResponse() {
		short rspLen;

		// GET RESPONSE is accepted only once Care.isFirstCmdCome is true and in the run phase, and
		// then answers like STATUS on the MF, using this command's own P1, P2 and P3.
		if (!Care.isFirstCmdCome() || !Care.inRunPhase()) {
			ISOException.throwIt((short) 0x6F00);
		}

		rspLen = stdStatus(Care.mf); // 当前DF是MF
		return rspLen;
	}

	/**
	 * 验证文件，权限判断
	 * 
	 * @param currentDF
	 * @param currentEf
	 * @param fileRights
	 * @param fileType
	 * @param readOrWrite
	 */
	private static void contextCheck(File currentDF, File currentEf,
			byte fileRights, short fileType, boolean readOrWrite) {
		// Checks run in a fixed order: the file must exist, have the expected structure, pass
		// ChannelMgr.checkFileState, then be granted fileRights from currentDF.
		if (currentEf == null)
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		if (!File.checkFileType(currentEf, fileType))
			ISOException.throwIt(SW_INCORRECT_FILE_STR);
		// For reads and writes a deactivated file passes only when File.ableReadWriteDeactivated
		// allows it, else SW_DATA_INVALID; any other reason, and any reason when readOrWrite is
		// false, is thrown again unchanged.
		try {
			byte channelNo = ChannelMgr.g_chNo;
			ChannelMgr.checkFileState(currentEf, channelNo, null);
		} catch (ISOException e) {
			short sw = e.getReason();
			if (readOrWrite) { // 读写
				if (sw == SW_SELECTED_FILE_INVALIDATED) {
					if (!File.ableReadWriteDeactivated(currentEf))
						ISOException.throwIt(ISO7816.SW_DATA_INVALID);
					// lcsi已失效，继续按失效条件处理
				} else // 未激活，终结，预留
				{
					ISOException.throwIt(sw);
				}
			} else
				ISOException.throwIt(sw);
		}
		if (Wdss.uiccApduAccess(currentDF, currentEf, fileRights) != Wdss.WDSS_OK)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
	}

	private static File getAccessFileByP1(File currentDF, File ef) {
		File file = null;
		byte fileId = ChannelMgr.g_apduP1;
		// P1 with bit 0x80 set carries an SFI in its low five bits and needs bits 0x60 clear, so
		// 0x85 selects SFI 5 under currentDF while 0xA5 is refused; without bit 0x80 the current
		// EF is used and must exist.
		if ((fileId & 0x80) == 0x80) {
			// 高位为1时，低5位为SFI
			if ((fileId & 0xe0) != 0x80)
				ISOException.throwIt((short) 0x6A86);
			else
				file = File.selectBySfi(currentDF, (byte) (fileId & 0x1f));
		} else {
			file = ef;
			if (file == null)
				ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
		}
		return file;
	}

	/**
	 * Native. The binary and record read and update handlers call it with offset 0 and the CLA,
	 * then offset 1 and the INS, and skip contextCheck only when both return true and the target
	 * is the current EF.
	 */
	static native boolean cmpUpSpeedBuf(short off, byte equalVal);


	/**
	 * read_binary
	 * 
	 * @param currentDF
	 * @return
	 */
	static int stdReadBinary(File currentDF) {
		File curF = ChannelMgr.getCurChEf();		
		File file = getAccessFileByP1(currentDF, curF);		
		// Otherwise the full check for read access on a transparent EF runs, and a file reached by
		// SFI becomes the current EF.
		if(!cmpUpSpeedBuf((short)0,ChannelMgr.g_apduCla)||
				!cmpUpSpeedBuf((short)1, ChannelMgr.g_apduIns)||
				curF!=file) {
		
			contextCheck(currentDF, file, Wdss.WDSS_EF_AM_READ,
						File.FILE_TYPE_EF_BIN, true);

			if((ChannelMgr.g_apduP1 & 0x80) == 0x80) {
				ChannelMgr.setCurChFile(currentDF, file);	
			}
		}
		return APDUMethod.readBinaryImplement(file);
	}

	/**
	 * 更新binary
	 * 
	 * @param currentDF
	 */
	static void stdUpdateBinary(File currentDF) {
		File curF = ChannelMgr.getCurChEf();		
		File file = getAccessFileByP1(currentDF, curF);
		
		// Same fast path as stdReadBinary, but checking the update right before
		// APDUMethod.updateBinaryImplement writes the data.
		if((!cmpUpSpeedBuf((short)0,ChannelMgr.g_apduCla))
				||(!cmpUpSpeedBuf((short)1, ChannelMgr.g_apduIns))
				||(curF!=file)) {
			contextCheck(currentDF, file, Wdss.WDSS_EF_AM_UPDATE,
						File.FILE_TYPE_EF_BIN, true);

			if((ChannelMgr.g_apduP1 & 0x80) == 0x80) {
				ChannelMgr.setCurChFile(currentDF, file);	
			}
		}
		APDUMethod.updateBinaryImplement(file);
	}
	static File getAccessFileByP2(File currentDF, File ef) {
		File file=null;
		// P2's top five bits carry the SFI and its low three bits the mode, so P2 0x04 uses the
		// current EF while 0x0C gives SFI 1. A P2 negative as a byte stays in range through the
		// 0x1f mask: 0xF4 gives SFI 30.
		if ((ChannelMgr.g_apduP2 & 0xf8) == 0x00) {
			file = ef;
			if (file == null)
				ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
		} else {
			short fileId = ChannelMgr.g_apduP2;
			fileId >>= (short) 3;
			fileId &= 0x1f;
			file = File.selectBySfi(currentDF, (byte) fileId);
		}
		return file;
	}
	
	/**
	 * read_record
	 * 
	 * @param currentDF
	 * @return
	 */
	static short stdReadRecord(File currentDF) {
		File curF = ChannelMgr.getCurChEf();
		File file = getAccessFileByP2(currentDF, curF);
		// On the fast path only the record pointer changes, reset to 0 when P2 names the file by
		// SFI; otherwise contextCheck runs and an SFI-named file becomes current.
		if (cmpUpSpeedBuf((short)0,ChannelMgr.g_apduCla)
				&& cmpUpSpeedBuf((short)1,ChannelMgr.g_apduIns)
				&& (curF == file)) {
			// 指定了SFI时，记录指针置0
			if ((ChannelMgr.g_apduP2 & 0xf8) != 0x00) {
				ChannelMgr.setCurChRecPointer((short) 0);
			}
		} else {
			contextCheck(currentDF, file, Wdss.WDSS_EF_AM_READ,
					File.FILE_TYPE_EF_REC, true);
			if ((ChannelMgr.g_apduP2 & 0xf8) != 0x00)
				ChannelMgr.setCurChFile(currentDF, file);
		}
		return APDUMethod.readRecordImplement(currentDF, file,
				ChannelMgr.g_apduP1, ChannelMgr.g_apduP2, ChannelMgr.g_apduP3,
				false);// 不是实时sim接口应用
	}

	/**
	 * update_record
	 * 
	 * @param currentDF
	 */
	static void stdUpdateRecord(File currentDF) {
		File curF = ChannelMgr.getCurChEf();
		File file = getAccessFileByP2(currentDF, curF);
		if (cmpUpSpeedBuf((short)0,ChannelMgr.g_apduCla)
				&& cmpUpSpeedBuf((short)1,ChannelMgr.g_apduIns)
				&& (curF == file)) {
			;
		} else {
			contextCheck(currentDF, file, Wdss.WDSS_EF_AM_UPDATE,
					File.FILE_TYPE_EF_REC, true);
			if ((ChannelMgr.g_apduP2 & 0xf8) != 0x00)
				ChannelMgr.setCurChFile(currentDF, file);
		}
		// Only the low three bits of P2, the mode, go on, with P1 and P3 unchanged.
		APDUMethod.updateRecordImplement(file, ChannelMgr.g_apduP1,
				(byte) (ChannelMgr.g_apduP2 & 0x07), ChannelMgr.g_apduP3);
	}

	static short searchRecordImplement(File searchEf, short curNo, byte mode,
			short beginNum, short searchIndication, byte[] patt,
			short pattOffset, short pattLength, byte[] response,
			short respOffset, short respLength, boolean isApdu) {
		// Works out a 0-based start record and a direction for File.searchRec. Modes 0x04 and 0x05
		// search forward or backward at offset 0; mode 0x06 takes offset, direction and start from
		// searchIndication. Errors become ISO status words when isApdu is true and UICCException
		// reasons otherwise.
		short recNum = searchEf.getEfRecNum();
		short recLen = searchEf.getEfRecLen();
		short recOff = 0;
		// A current record outside 0..recNum is treated as 0, meaning none.
		if (curNo < 0 || curNo > recNum) {
			curNo = 0;
		}
		short searchWay = 1;

		switch (mode) {
		case (byte) 0x04:
			break;
		case (byte) 0x05:
			searchWay = -1;
			break;
		case (byte) 0x06:
			// The low byte of searchIndication is the offset; with bit 0x800 set that bit stays in
			// recOff and later skips the offset-plus-length check. For example 0x0403 gives recOff
			// 3, searching forward.
			if ((short) (searchIndication & 0x800) == 0) {
				recOff = (short) (searchIndication & 0xff);
			} else {
				recOff = (short) (searchIndication & 0x8ff);
			}

			// Bits 0x700 pick direction and start: 0x400 forward and 0x500 backward from beginNum,
			// 0x600 and 0x700 from the record after or before the current one, where an APDU may
			// not also give a record number.
			switch ((short) (searchIndication & 0x700)) {
			case 0x400:
				break;
			case 0x500:
				searchWay = -1;
				break;
			case 0x600:
				if (isApdu && (beginNum != 0)) {
					ISOException.throwIt((short) 0x6A86);
				}
				// In a cyclic file of 5 records with current record 5 the next record wraps to 1;
				// in a linear file it becomes 6 and the range check below refuses it.
				curNo++;
				if (File.isCycRecStr(searchEf)) {
					if (curNo > recNum)
						curNo = 1;
				}
				beginNum = curNo; // current standard
				break;
			case 0x700:
				searchWay = -1;
				if (isApdu && beginNum != 0) {
					ISOException.throwIt((short) 0x6A86);
				}
				// With no current record the previous one is the last, recNum; a cyclic file also
				// wraps from 1 back to recNum.
				if (curNo == 0)
					curNo = recNum;
				else {
					curNo--;
					if (File.isCycRecStr(searchEf)) {
						if (curNo == 0)
							curNo = recNum;
					}
				}
				beginNum = curNo; // current standard
				break;
			default:
				if (isApdu) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				} else {
					UICCException.throwIt(UICCException.INVALID_MODE);
				}
				break;
			}
			break;
		default:
			if (isApdu) {
				ISOException.throwIt((short) 0x6A86);
			} else {
				UICCException.throwIt(UICCException.INVALID_MODE);
			}
			break;
		}
		// With no start given the current record is used, except that a non-APDU caller with no
		// current record starts at record 1.
		if (beginNum == 0) // none,local
		{
			if (!isApdu && (curNo == 0)) {
				beginNum = 1;
			} else {
				beginNum = curNo;
			}
		}
		// 搜索起始记录超过范围
		if ((beginNum <= 0) || (beginNum > recNum)) {
			if (isApdu) {
				ISOException.throwIt((short) 0x6a83);
			} else {
				UICCException.throwIt(UICCException.RECORD_NOT_FOUND);
			}
		}

		// 查找文本超过记录长度
		if (pattLength > recLen) {
			if (isApdu) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			} else {
				UICCException.throwIt(UICCException.OUT_OF_RECORD_BOUNDARIES);
			}
		}
		// 查找文本偏移+长度超过记录长度
		if (((recOff & (short) 0x800) == 0)
				&& ((short) (recOff + pattLength)) > recLen) {
			if (isApdu) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			} else {
				UICCException.throwIt(UICCException.OUT_OF_RECORD_BOUNDARIES);
			}
		}

		// beginNum becomes 0-based; in a cyclic file it is then shifted by the last update
		// pointer, so with 5 records, pointer 3 and record 2 the index is (3 + 1) % 5 = 4.
		beginNum -= 1;
		if (File.isCycRecStr(searchEf)) {
			beginNum = (short) ((searchEf.getEfLastUpdatePointer() + beginNum) % recNum);
		}

		// searchWay 1 or -1 sets the direction; results are written to Care.workBuf from offset 0,
		// which uiccProcessApdu also passes as response.
		short searchNum = File.searchRec(searchEf, searchWay, beginNum,
				recOff, patt, pattOffset, pattLength, Care.workBuf, (short) 0,
				respLength);

		return searchNum;
	}

	/**
	 * 查询记录
	 * 
	 * @param currentDF
	 * @return
	 */
	static short stdSearchRecord(File currentDF, byte[] response,
			short resOff, short resLen) {
		// P2 bit 0x04 must be set and its low three bits pick the mode: 0x04 forward, 0x05
		// backward, 0x06 with a 2-byte search indication before the pattern; 0x07 is refused as
		// unsupported, and Lc may not be 0.
		byte mode = ChannelMgr.g_apduP2;
		if ((byte) (mode & 0x04) == 0)
		{
			ISOException.throwIt((short) 0x6A86);
		}
		if (ChannelMgr.g_apduP3 == 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		if ((byte) (mode & 0x07) == 0x07) {
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		}

		// The record file is found through P2 as for READ RECORD and always passes contextCheck
		// for read; an SFI-named file becomes current.
		File curF = ChannelMgr.getCurChEf();
		File searchEf = getAccessFileByP2(currentDF, curF);
		contextCheck(currentDF, searchEf, Wdss.WDSS_EF_AM_READ,
				File.FILE_TYPE_EF_REC, true);

		if ((ChannelMgr.g_apduP2 & 0xf8) != 0x00) {
			// 改变当前选择文件，如果不指定文件，不改变当前选择文件
			ChannelMgr.setCurChFile(currentDF, searchEf);
		}
		short searchNo = ChannelMgr.getCurChRecPointer();
		short searchIndication = Util.getShort(Loop.theAPDUBuffer, (short)5);
		// P1 is the start record, 0 meaning the current one; in mode 0x06 the pattern follows the
		// indication, so Lc 6 leaves a 4-byte pattern at offset 7.
		short recordNum = (short) (ChannelMgr.g_apduP1 & 0xff);
		short pattLength = ChannelMgr.g_apduP3;
		short offset = 5;
		if ((byte) (mode & 0x07) == 0x06) {
			offset += 2;
			pattLength -= 2;
		}
		short searchNum = searchRecordImplement(searchEf, searchNo,
				(byte) (mode & 0x07), recordNum, searchIndication,
				Loop.theAPDUBuffer, offset, pattLength, response, resOff,
				resLen, true);

		if (searchNum != 0) {
			// On a match the record pointer moves to the first number in response; no match ends
			// the command with SW_RECORD_NOT_FOUND.
			ChannelMgr.setCurChRecPointer((short) (response[0] & 0xff));
		} else {
			ISOException.throwIt(ISO7816.SW_RECORD_NOT_FOUND);
		}
		return searchNum;
	}

	/**
	 * 增加已分配金额
	 * 
	 * @param currentDF
	 * @return
	 */
	static short stdIncrease(File currentDF) {
		// P2 must be 0 and P1 either 0 for the current EF or 0x80 plus an SFI with bits 0x60
		// clear, such as 0x83 for SFI 3.
		if (((ChannelMgr.g_apduP1 & 0x60) != 0) || (ChannelMgr.g_apduP2 != (byte) 0x00)) {
			ISOException.throwIt((short) 0x6A86);
		}
		if ((ChannelMgr.g_apduP1 & 0x80) == 0) {
			if (ChannelMgr.g_apduP1 != 0) {
				ISOException.throwIt((short) 0x6A86);
			}
		}

		File curF = ChannelMgr.getCurChEf();
		File increaseEf = getAccessFileByP1(currentDF, curF);
		// The target must be a cyclic file and pass contextCheck with the free right; a file named
		// by SFI becomes current.
		contextCheck(currentDF, increaseEf, Wdss.WDSS_AM_FREE,
				File.FILE_TYPE_EF_CYC, true);
		if ((ChannelMgr.g_apduP1 & 0xff) != 0) {
			ChannelMgr.setCurChFile(currentDF, increaseEf);
		}

		// Lc data bytes from offset 5 go to increaseImplement, which writes its result back at
		// offset 5 and returns its length, or -1, reported as SW_MAX_VALUE_REACHED.
		short lc = (short) (ChannelMgr.g_apduP3 & 0xff);
		short resLen = APDUMethod.increaseImplement(increaseEf, 
				Loop.theAPDUBuffer, (short) 5, lc,
				Loop.theAPDUBuffer, (short) 5, true);
		if (resLen == -1) {
			ISOException.throwIt(SW_MAX_VALUE_REACHED);
		}
		// Afterwards the record pointer is 1 and CareDispatcher is given record 1 and the file's
		// record length.
		ChannelMgr.setCurChRecPointer((short) 1);
		CareDispatcher.setUpdateParam((short) 1, increaseEf.getEfRecLen());

		return resLen;
	}

	/**
	 * 获取随机数
	 * 
	 * @return
	 */
	static short stdGetChallenge() {
		APDUMethod.checkP1P2EqualZero();
		// P1 and P2 must be 0; Le 0 asks for 256 random bytes, any other Le for that many, written
		// at offset 5 with le returned as the response length.
		short le = ChannelMgr.g_apduP3;
		if (le == 0)
			le = 256;
		// One generator serves every GET CHALLENGE, on the UICC applet's or RFM's turn, as the
		// shared objects of the runtime do.
		if (oRandomData == null) {
			oRandomData = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
			NativeMethods.setJCREentry(oRandomData, true);
		}
		oRandomData.generateData(Loop.theAPDUBuffer, (short) 5, le);
		return le;
	}
}
