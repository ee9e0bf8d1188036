/*
 * Keeps a tree of card files (MF, ADFs, DFs and transparent, linear fixed and cyclic EFs) and the
 * operations on it. create reads an FCP template from a command buffer; getFileType and scanA5
 * check its sub-tags and leave their offsets in the shared scratch array fileSystemBuf. create
 * then builds the matching subclass, stores a compact fci copy of the template and a body, and
 * links the file into its parent's child list. Selection walks the tree by FID, path or SFI, while
 * read, write, search and resize act on the body. getFCP_3G and getFCI_2G rebuild responses from
 * fci and the per-file getters. init must run before any parse, because it allocates
 * fileSystemBuf, whose contents hold only until the next parse.
 */
package com.garbebex.file;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.Care;
import com.garbebex.care.CareUtil;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

/**
 * Instances are made only through create, which picks one of the subclasses from fileType; the
 * size, record, SFI, LCSI, descriptor and SIM status accessors in this class store nothing and
 * return zero.
 */
public class File {

	/**
	 * Codes kept in the low three bits of fileType; bit 0x04 is set in every EF code and clear in
	 * ADF, DF and MF, which is all isDir(File) tests.
	 */
	public static final short FILE_TYPE_ADF = 0x01;
	public static final short FILE_TYPE_DF = 0x02;
	public static final short FILE_TYPE_MF = 0x03;
	public static final short FILE_TYPE_EF_BIN = 0x05;
	public static final short FILE_TYPE_EF_FIX = 0x06;
	public static final short FILE_TYPE_EF_CYC = 0x07;
	/**
	 * These two are never stored in fileType; checkFileType takes them to mean any record EF and
	 * any EF.
	 */
	public static final short FILE_TYPE_EF_REC = 0xF0;
	public static final short FILE_TYPE_EF = 0xF1;

	public static final short SW_DF_NAME_ALREADY_EXISTS = 0x6A8A;
	public static final short SW_FILE_ID_ALREADY_EXISTS = 0x6A89;

	/* TLV TAG */
	public static final byte T_FCP = (byte) 0x62;
	static final byte T_SIM_FILE = (byte) 0xC1;// for ul
	static final byte T_MAP_FILE = (byte) 0xC2;// for ul
	public static final byte T_FILE_DECT = (byte) 0x82;
	/**
	 * Second byte of every 82 value; getFileType refuses any other and getFCP_3G always writes it
	 * back.
	 */
	static final byte DATA_CODING_BYTE = 0x21;
	public static final byte T_FID = (byte) 0x83;
	public static final byte T_AID = (byte) 0x84;
	public static final byte T_LCSI = (byte) 0x8A;
	public static final byte T_SA_COMPACT = (byte) 0x8C;
	public static final byte T_SA_EXPANDED = (byte) 0xAB;
	public static final byte T_SA_REFERENCED = (byte) 0x8B;
	public static final byte T_EF_SIZE = (byte) 0x80;
	public static final byte T_TOTAL_FILE_SIZE = (byte) 0x81;
	public static final byte T_SFI = (byte) 0x88;

	public static final byte T_PSDO = (byte) 0xC6;
	public static final byte T_PROPRIETARYINFO_A5 = (byte) 0xA5;
	public static final byte T_PROPRIETARYINFO_85 = (byte) 0x85;

	/* tlv 定义的tag的偏移，方便查找 */
	static final byte FCP_LEN = 0;
	/**
	 * Indices into fileSystemBuf: getFileType and scanA5 store there the offset of each sub-tag in
	 * the command buffer, zero meaning the tag was absent, and later steps read them back through
	 * offOf.
	 */
	static final byte SIM_FILE_OFF = FCP_LEN + 1;
	static final byte MAP_FILE_OFF = SIM_FILE_OFF + 1;
	static final byte FILE_DECT_OFF = MAP_FILE_OFF + 1;
	static final byte FID_OFF = FILE_DECT_OFF + 1;
	static final byte AID_OFF = FID_OFF + 1;
	static final byte LCSI_OFF = AID_OFF + 1;
	static final byte SA_OFF = LCSI_OFF + 1;
	static final byte EF_SIZE_OFF = SA_OFF + 1;
	static final byte SFI_OFF = EF_SIZE_OFF + 1;
	static final byte PSDO_OFF = SFI_OFF + 1;
	static final byte PROPRIETARY_INFO_A5_OFF = PSDO_OFF + 1;
	/**
	 * Unlike the other slots, this one holds the C0 offset measured from the A5 tag, not from the
	 * buffer start.
	 */
	static final byte FILE_STATUS_BYTE_OFF = PROPRIETARY_INFO_A5_OFF + 1;
	static final byte INIT_VALUE_OFF = FILE_STATUS_BYTE_OFF + 1;

	static final short SHORT_ZERO = (short) 0x0000;

	static final byte BYTE_ZERO = (byte) 0x00;

	/* WDMF */
	public static final short MF_FID = 0x3F00;
	/**
	 * FID 7FFF stands for the ADF active on the current channel; create refuses it for a new file.
	 */
	public static final short CUR_ACTIVE_ADF = 0x7FFF;
	/**
	 * An EF with this FID created directly under the MF takes fileATRContent as its body instead
	 * of a filled array.
	 */
	public static final short EF_ATR = 0x2F01;

	/* Accepatable Path Begin Code */
	public static final byte PATH_BEGIN_MF = (byte) 0x01;
	/**
	 * pathBegin values for selectByPath: from the MF the path leaves out 3F00, from the current DF
	 * it leaves out that DF, and a full path starts with 3F00 or 7FFF.
	 */
	public static final byte PATH_BEGIN_CURDF = (byte) 0x02;
	public static final byte PATH_FULL = (byte) 0x03;

	/* File Descriptor Byte Mask */
	public static final byte FILE_CHARACTERISTICS = (byte) 0x1B;
	public static final byte DF_MASK = (byte) 0xBF;
	public static final byte DF_TYPE = (byte) 0x38;
	public static final byte BER_TYPE = (byte) 0x39;
	/**
	 * Equals (byte) ~0x78, the mask the descriptor checks apply inline to keep only the structure
	 * bits.
	 */
	public static final byte EF_STR_MASK = (byte) 0x87;

	static final byte NO_INFO_TYPE = (byte) 0x00;
	/**
	 * Structure codes left in a descriptor byte once bits 0x78 are cleared.
	 */
	static final byte TRANS_TYPE = (byte) 0x01;
	static final byte LIN_FIX_TYPE = (byte) 0x02;
	static final byte CYC_TYPE = (byte) 0x06;

	/**
	 * validFlag values for setFileStatus2G: nonzero sets status bit 0x01, zero clears it.
	 */
	public static final byte NOT_INVALIDATED = (byte) 0x01;
	public static final byte INVALIDATE = (byte) 0x00;

	/**
	 * Results returned by resize.
	 */
	public static final byte FILE_INCREASE_OR_NO_CHANGE = (byte) 0x00;
	public static final byte FILE_DECREASE = (byte) 0x01;

	/* Rec Search Method */
	public static final short START_FORWARD_SEARCH = 1;
	public static final short START_BACKWARD_SEARCH = -1;

	
	/**
	 * Allocates the shared scratch and the EF_ATR body only once; later calls keep the existing
	 * arrays. The scratch is transient and zeroed on card reset, while the ATR array is
	 * persistent, 34 bytes long, with only its first twelve bytes set here and the rest left zero.
	 */
	public static void init() {
		if (fileSystemBuf == null) {
			fileSystemBuf = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_RESET);
		}
		if (fileATRContent == null) {
		    fileATRContent = new byte[34];
            fileATRContent[0] = 0x10;
            fileATRContent[1] = 0x3B;
            fileATRContent[2] = 0x1D;
            fileATRContent[3] = (byte) 0x94;
            fileATRContent[4] = 0x57;
            fileATRContent[5] = 0x44;
            fileATRContent[6] = 0x53;
            fileATRContent[7] = 0x1C;
            fileATRContent[8] = 0x73;
            fileATRContent[9] = (byte) 0x86;
            fileATRContent[10] = (byte) 0x93;
            fileATRContent[11] = 0x50;		    
		}
	}

	public static byte[] getFileSystemBuf() {
		return fileSystemBuf;
	}

	/**
	 * A sub-tag offset stored by the parse, read unsigned: FCPs reach past offset 127.
	 */
	private static short offOf(final byte index) {
		return (short) (fileSystemBuf[index] & 0xFF);
	}

	/**
	 * A descriptor whose bits 0x38 are all set is a directory and is refused first; clearing bits
	 * 0x78 then leaves the structure, and 0 or 1 counts as transparent. Example: 0x41 gives 0x01
	 * and passes, 0x42 gives 0x02 and fails.
	 */
	private static boolean isBinStr(final byte fileDescriptorByte) {
		if ((fileDescriptorByte & 0x38) == 0x38) {
			return false;
		}

		if ((fileDescriptorByte & (byte) (~0x78)) == NO_INFO_TYPE) {
			return true;
		}

		if ((fileDescriptorByte & (byte) (~0x78)) == TRANS_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Same masking as isBinStr, accepting structure 2 (linear fixed) or 6 (cyclic); for example
	 * 0x46 leaves 0x06.
	 */
	private static boolean isRecStr(final byte fileDescriptorByte) {
		if ((fileDescriptorByte & 0x38) == 0x38) {
			return false;
		}
		if ((fileDescriptorByte & (byte) (~0x78)) == LIN_FIX_TYPE) {
			return true;
		}

		if ((fileDescriptorByte & (byte) (~0x78)) == CYC_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * 只用于create阶段
	 * @param fileDescriptorByte
	 * @return
	 */
	private static boolean isRecCyc(final byte fileDescriptorByte) {
		if ((fileDescriptorByte & 0x38) == 0x38) {
			return false;
		}

		if ((fileDescriptorByte & (byte) (~0x78)) == CYC_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * 只用于create阶段
	 * @param fileDescriptorByte
	 * @return
	 */
	private static boolean isRecFix(final byte fileDescriptorByte) {
		if ((fileDescriptorByte & 0x38) == 0x38) {
			return false;
		}

		if ((fileDescriptorByte & (byte) (~0x78)) == LIN_FIX_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Only bit 0x40 is ignored, so 0x38 and 0x78 are directories and 0x39 is not.
	 */
	private static boolean isDir(final byte fileDescriptorByte) {
		/* 同ISO7816-4: 4.2.2. */
		if ((fileDescriptorByte & (byte) (~0x40)) == DF_TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Adds one bit to a mask of seen tags; a bit already set means the tag came twice, and the
	 * command ends with SW_WRONG_DATA, so -1 never reaches a caller.
	 */
	private static short setTagMask(final short tagMask, final short index) {
		if ((short) (tagMask & index) == (short) 0) {
			return (short) (tagMask | index);
		} else {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			return -1;
		}
	}

	/**
	 * Records the tag's offset in its fileSystemBuf slot, keeping only the low byte, then marks
	 * the tag as seen.
	 */
	private static short checkTagMaskandSetOff(final short tagMask, final short index, final short off, final short value) {
		fileSystemBuf[off] = (byte) value;
		return setTagMask(tagMask, index);
	}

	/**
	 * Returns -1 for a template it rejects, otherwise the fileType value create stores; every
	 * sub-TLV must have a two-byte header, one byte of tag and one of length.
	 */
	static short getFileType(final byte buf[], final short v_off) {
		byte tag = (byte) 0;
		short tag62Len = (short) 0;
		short len = (short) 0;
		byte fileDescriptorByte = 0;
		short fcpTagMask = 0;
		short tlvLen = 0;
		short fileType = 0;
		short off = v_off;

		tag = buf[off];
		if (tag != T_FCP) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		// tlv解析
		tag62Len = CareUtil.getTlvValueSize(buf, off);
		tlvLen = CareUtil.getTlSizeForCurTlv(buf, off);
		off = (short) (off + tlvLen);
		// Clears every slot so that a zero offset again means absent; slots from an earlier parse
		// would otherwise survive.
		NativeMethods.arrayFillNonAtomicEx(fileSystemBuf, (short) 0, (short) 32, (byte) 0);

		// Each pass checks one sub-tag, records its offset and sets its mask bit: 83 0x0100, 82
		// 0x0200, 85 0x0400, 84 0x0080, 8A 0x0040, SA 0x0020, 81 0x0010, C6 0x0008, A5 0x0004, 80
		// 0x0002, 88 0x0001.
		while (tag62Len > 0) {
			tag = buf[off];
			tlvLen = CareUtil.getTlSizeForCurTlv(buf, off);
			if (tlvLen != 2) {
				return -1;
			}

			len = CareUtil.getTlvValueSize(buf, off);
			if (len < 0) {
				return -1;
			}

			switch (tag) {
			case T_FID:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0100, FID_OFF, off);
				if (len != 2) {
					return -1;
				}
				break;

			case T_FILE_DECT:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0200, FILE_DECT_OFF, off);
				// The 82 value is the descriptor byte, the coding byte and, for records, a
				// two-byte record length.
				if (buf[(short) (off + 3)] != DATA_CODING_BYTE) {
					return -1;
				}

				fileDescriptorByte = buf[(short) (off + 2)];
				if (len == 4) // EF_REC
				{
					if (isRecStr(fileDescriptorByte) == false) {
						return -1;
					}

					// The record length in value bytes 3 and 4 must be 1 to 255.
					short recLen = Util.getShort(buf, (short) (off + 4));
					if ((recLen <= 0) || (recLen > 255)) {
						return -1;
					}
				} else if (len == 2) {
					// A two-byte 82 value must describe a transparent EF or a directory.
					if ((isBinStr(fileDescriptorByte) == false) && ((fileDescriptorByte & (byte) (~0x40)) != 0x38)) {
						return -1;
					}
				} else {
					return -1;
				}
				break;
			case T_AID:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0080, AID_OFF, off);
				if (len < 1 || len > 16) {
					return -1;
				} else {
					// A result of -1 ends the command with SW_DF_NAME_ALREADY_EXISTS, -2 rejects
					// the template, and any other value lets it pass.
					byte ret = APDUMethod.judgeCreateADF(buf, (short) (off + 2), (byte) (len));
					if (ret == -1) {
						ISOException.throwIt(SW_DF_NAME_ALREADY_EXISTS);
					} else if (ret == -2) {
						return -1;
					}
				}
				break;

			case T_PROPRIETARYINFO_85:
				// Only its presence is marked; no offset is kept and the value is not checked.
				fcpTagMask = setTagMask(fcpTagMask, (short) 0x0400);
				break;

			case T_LCSI:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0040, LCSI_OFF, off);
				if (len != 1) {
					return -1;
				}
				if (Wdss.allowLcsiReverse((byte) 0, buf[(short) (off + 2)]) == false) {
					return -1;
				}
				break;

			case T_SA_REFERENCED:
			case T_SA_COMPACT:
			case T_SA_EXPANDED:
				// Referenced, compact and expanded forms share one slot and one bit, so a template
				// may carry only one of them.
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0020, SA_OFF, off);
				if (len > 127) {
					return -1;
				}
				break;
			case T_SFI:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0001, SFI_OFF, off);
				// An empty 88 asks for no SFI; create then stores 0xFF.
				if ((len != 1) && (len != 0)) {
					return -1;
				}
				break;

			case T_MAP_FILE:
				// C2 and C1 are refused once the card is in its run phase, and each may appear
				// once; their presence later sets fileType bits 0x20 and 0x40.
				if (Care.inRunPhase()) {
					return -1;
				}
				if (fileSystemBuf[MAP_FILE_OFF] == 0) {
					fileSystemBuf[MAP_FILE_OFF] = (byte) off;
				} else {
					return -1;
				}
				break;
			case T_SIM_FILE:
				if (Care.inRunPhase()) {
					return -1;
				}
				if (fileSystemBuf[SIM_FILE_OFF] == 0) {
					fileSystemBuf[SIM_FILE_OFF] = (byte) off;
				} else {
					return -1;
				}
				break;
			case T_PROPRIETARYINFO_A5:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0004, PROPRIETARY_INFO_A5_OFF, off);
				break;
			case T_PSDO:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0008, PSDO_OFF, off);
				break;
			case T_TOTAL_FILE_SIZE:
				// Marked by hand because no offset is stored; the value only has to be at least
				// two bytes long.
				if ((fcpTagMask & 0x0010) != 0) {
					return -1;
				}
				if (len < 2) {
					return -1;
				}
				fcpTagMask = (short) (fcpTagMask | 0x0010);
				break;
			case T_EF_SIZE:
				fcpTagMask = checkTagMaskandSetOff(fcpTagMask, (short) 0x0002, EF_SIZE_OFF, off);
				// One byte covers sizes 0 to 255; two bytes are read unsigned.
				if (len == 0) {
					return -1;
				} else if (len == 1) {// 一个字节也能表示
				} else if (len == 2) {
					// Sizes of 0x8000 or more, which read negative as a short, are refused with
					// SW_FILE_FULL rather than -1.
					int efFileSize = Util.getShort(buf, (short) (off + 2)) & 0xFFFF;
					if (efFileSize > 0x7FFF) {
						ISOException.throwIt(ISO7816.SW_FILE_FULL);
					}
				} else if (len > 2) {
					ISOException.throwIt(ISO7816.SW_FILE_FULL);
				}

				break;
			default:
				return -1;
			}

			// Steps past the whole sub-TLV, header plus value.
			len = (short) (len + tlvLen);
			tag62Len = (short) (tag62Len - len);
			off = (short) (off + len);
		}

		// A last sub-TLV running past the 62 length leaves this negative, and the template is
		// rejected.
		if (tag62Len != 0) {
			return -1;
		}

		short simFileOff = offOf(SIM_FILE_OFF);
		// Read even when no 83 came; the mask checks below then reject such a template, since
		// every accepted pattern includes bit 0x0100.
		short fid = Util.getShort(buf, (short) (offOf(FID_OFF) + 2));
		// 区分ul和兼容文件
		if (fileSystemBuf[MAP_FILE_OFF] != 0) {// ul
			if (isDir(fileDescriptorByte) == true) {
				return -1;// 不允许创建tag62中的3g目录
			}
			fileType = (short) (fileType | 0x20);
		}
		if (simFileOff != 0) {
			fileType = (short) (fileType | 0x40);
		}

		/* DF */
		if (isDir(fileDescriptorByte)) {
			// The 0x03FB mask ignores A5 and 85. An ADF needs 82, 83, 84, 8A, SA, 81 and C6, with
			// no 80 or 88; a DF or MF needs the same without 84; a directory with only 82 and 83
			// is a 2G-only DF and needs C1.
			if ((fcpTagMask & 0x03FB) == 0x03F8) { // ADF
				fileType = (short) (fileType | FILE_TYPE_ADF);
				fileType = (short) (fileType | 0x80);
			} else if ((fcpTagMask & 0x03FB) == 0x0378) { // DF
				if (fid == MF_FID) {
					// MF 必须带A5
					if ((fcpTagMask & 0x0004) != 0x0004) {
						return -1;
					}
					fileType = (short) (fileType | FILE_TYPE_MF);
					fileType = (short) (fileType | 0x80);
				} else {
					fileType = (short) (fileType | FILE_TYPE_DF);
					fileType = (short) (fileType | 0x80);
				}
			} else if ((fcpTagMask & 0x03FB) == 0x0300) {
				if (simFileOff == 0) {
					return -1;
				}
				fileType = (short) (fileType | FILE_TYPE_DF);
			} else {
				return -1;
			}
		}
		/* EF */
		else {
			if (isRecCyc(fileDescriptorByte)) {
				fileType = (short) (fileType | FILE_TYPE_EF_CYC);
			} else if (isRecFix(fileDescriptorByte)) {
				fileType = (short) (fileType | FILE_TYPE_EF_FIX);
			} else if (isBinStr(fileDescriptorByte)) {
				fileType = (short) (fileType | FILE_TYPE_EF_BIN);
			} else {
				return -1;
			}

			// The mask ignores A5 and 88, both optional. A 3G EF needs 82, 83, 8A, SA and 80; a
			// 2G-only EF needs just 82, 83 and 80 plus C1. Example: 82 02 41 21, 83, 8A, 8C and 80
			// give mask 0x0362, and with descriptor 0x41 the result is 0x85.
			if ((fcpTagMask & 0x03FA) == 0x0362) { // 3G EF
				fileType = (short) (fileType | 0x80);
			} else if ((fcpTagMask & 0x03FA) == 0x0302) { // 2G EF
				if (simFileOff == 0) {
					return -1;
				}
			} else {
				return -1;
			}
		}

		return fileType;
	}

	/**
	 * Checks the sub-tags of the A5 template at v_offset and returns one bit per tag seen (80
	 * 0x0100, 81 0x0080, 82 0x0040, 83 0x0020, C0 0x0002, C1 or C2 0x0001), or -1 for a malformed
	 * or unknown tag. A -1 has every bit set, so a caller masking the result against forbidden
	 * tags rejects it too.
	 */
	static short scanA5(final byte[] buf, final short v_offset) {
		short a5TagMask = 0;
		byte tag = 0;
		short len = 0;
		short tlvLen = 0;
		short apduOff = v_offset;
		short a5TagLen = CareUtil.getTlvValueSize(buf, apduOff);

		tlvLen = CareUtil.getTlSizeForCurTlv(buf, apduOff);
		apduOff += tlvLen;
		while (a5TagLen > 0) {
			tag = buf[apduOff];

			len = CareUtil.getTlvValueSize(buf, apduOff);
			tlvLen = CareUtil.getTlSizeForCurTlv(buf, apduOff);

			if ((len < 0) || (tlvLen < 0)) {
				return -1;
			}

			switch (tag) {
			case (byte) 0x80:
				a5TagMask = setTagMask(a5TagMask, (short) 0x0100);
				if (len != 1) {
					return -1;
				}
				break;

			case (byte) 0x81:
				a5TagMask = setTagMask(a5TagMask, (short) 0x0080);
				if (len != 3) {
					return -1;
				}

				// 81 needs three bytes; the second must be 1 to 60 and the third, read unsigned,
				// at least 10.
				if ((buf[(short) (apduOff + 3)] >= 1) && (buf[(short) (apduOff + 3)] <= 60)
						&& ((buf[(short) (apduOff + 4)] & 0xFF) >= 10) && ((buf[(short) (apduOff + 4)] & 0xFF) <= 255)) {
				} else {
					return -1;
				}
				break;
			case (byte) 0x82:
				a5TagMask = setTagMask(a5TagMask, (short) 0x0040);
				if (len != 1) {
					return -1;
				}
				// The value, read unsigned, must be at least 10.
				if (((short) (buf[(short) (apduOff + 2)] & 0xFF)) >= 10 && ((short) (buf[(short) (apduOff + 2)] & 0xFF)) <= 255) {
				} else {
					return -1;
				}
				break;
			case (byte) 0x83:
				a5TagMask = setTagMask(a5TagMask, (short) 0x0020);
				if (len < 2) {
					return -1;
				}
				break;
			case (byte) 0x84:
			case (byte) 0x85:
			case (byte) 0x86:
				return -1;
			case (byte) 0xC0:
				// Stores the C0 offset relative to the A5 tag.
				a5TagMask = checkTagMaskandSetOff(a5TagMask, (short) 0x0002, FILE_STATUS_BYTE_OFF, (short) (apduOff - v_offset));
				if (len != 1) {
					return -1;
				}
				// Only bits 0x40 and 0x80 of the status byte may be set; ableReadWriteDeactivated
				// later tests 0x40.
				if ((buf[(short) (apduOff + 2)] & 0x3F) != 0) {
					return -1;
				}
				break;

			case T_MAP_FILE:
			case T_SIM_FILE:
				// C1 or C2 here carries the initial content for fillDefaultValue, and the tag
				// decides how that content is spread.
				a5TagMask = checkTagMaskandSetOff(a5TagMask, (short) 0x0001, INIT_VALUE_OFF, apduOff);
				if (tlvLen > 3) {
					return -1;
				}
				break;
			default:
				return -1;
			}
			tlvLen = (short) (len + tlvLen);
			a5TagLen = (short) (a5TagLen - tlvLen);
			apduOff += tlvLen;
		}

		if (a5TagLen != 0) {
			return -1;
		}

		return a5TagMask;
	}

	/**
	 * Fills efSize bytes of v_tagBuf from v_tagBuf_off using the initial-value TLV whose offset
	 * scanA5 left in fileSystemBuf. Without one every byte is 0xFF, and a one-byte value fills
	 * every byte with that value. A C2 value is repeated, restarting at each record; a C1 value is
	 * copied once and its last byte pads the rest of each record or of the file. Example: C2 AB CD
	 * EF with 5-byte records gives AB CD EF AB CD per record; C1 01 02 FF over six transparent
	 * bytes gives 01 02 FF FF FF FF.
	 */
	private static void fillDefaultValue(final byte[] v_tagBuf, short v_tagBuf_off, short efSize, final short v_recLen, final byte[] v_initValue) {

		short valueOff = offOf(INIT_VALUE_OFF);

		short tlvLen;
		short len;
		byte initValue = 0;
		if (valueOff == 0) {
			Util.arrayFillNonAtomic(v_tagBuf, v_tagBuf_off, efSize, (byte) 0xFF);
			return;
		}

		tlvLen = CareUtil.getTlSizeForCurTlv(v_initValue, valueOff);
		len = CareUtil.getTlvValueSize(v_initValue, valueOff);

		// Last byte of the value, used as the filler.
		initValue = v_initValue[(short) (tlvLen + len + valueOff - 1)];

		if (len == 1) {
			Util.arrayFillNonAtomic(v_tagBuf, v_tagBuf_off, efSize, initValue);
			return;
		} else if (v_initValue[valueOff] != T_SIM_FILE) {
			// 重复填充初始值
			if (v_recLen != 0) {
				/*---------线性定长文件步骤-----------*/
				short recNum = (short) (efSize / v_recLen);
				// A record no longer than the pattern takes the pattern's first v_recLen bytes; a
				// longer one repeats it and ends with a partial copy. Bytes past recNum whole
				// records are left as they are.
				if (v_recLen <= len) {
					for (short i = 0; i < recNum; i++) {
						Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, v_recLen);
						v_tagBuf_off += v_recLen;
					}
				} else {
					short k;
					for (short i = 0; i < recNum; i++) {
						k = v_recLen;
						while (k >= len) {
							Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, len);
							v_tagBuf_off += len;
							k -= len;
						}
						Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, k);
						v_tagBuf_off += k;
					}
				}
			} else {
				// Whole copies while they fit, then the leftover prefix; efSize ends as the tail
				// length.
				while (efSize >= len) {
					Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, len);
					v_tagBuf_off += len;
					efSize -= len;
				}
				Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, efSize);
			}

		} else {
			// 复制初始值，剩余部分用最后一个字节填充
			len--;
			// len now excludes the final filler byte.
			if (v_recLen != 0) {
				short recNum = (short) (efSize / v_recLen);

				if (v_recLen <= len) {
					for (short i = 0; i < recNum; i++) {
						Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, v_recLen);
						v_tagBuf_off += v_recLen;
					}
				} else {
					for (short i = 0; i < recNum; i++) {
						Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, len);
						Util.arrayFillNonAtomic(v_tagBuf, (short) (v_tagBuf_off + len), (short) (v_recLen - len), initValue);
						v_tagBuf_off += v_recLen;
					}
				}
			} else {
				if (efSize <= len) {
					Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, efSize);
				} else {
					Util.arrayCopyNonAtomic(v_initValue, (short) (valueOff + tlvLen), v_tagBuf, v_tagBuf_off, len);
					Util.arrayFillNonAtomic(v_tagBuf, (short) (v_tagBuf_off + len), (short) (efSize - len), initValue);
				}
			}
		}
	}

	/**
	 * Appends the length byte and value of the TLV at tagOff, without its tag, and returns the
	 * next free fci offset. Example: 84 02 11 22 at fciOff 6 writes 02 11 22 and returns 9.
	 */
	static short subSetFci(byte[] APDUbuffer, short tagOff, byte[] fci, short fciOff) {
		short tmpLen;
		tmpLen = APDUbuffer[(short) (tagOff + 1)];
		fci[fciOff++] = (byte) (tmpLen & 0xff);
		Util.arrayCopy(APDUbuffer, (short) (tagOff + 2), fci, fciOff, tmpLen);
		fciOff += tmpLen;
		return fciOff;
	}

	/**
	 * Builds a file from the FCP at v_off, an offset read unsigned, and returns it. Only files
	 * that are neither the MF nor carry an AID are linked here, as the newest child of parent;
	 * rejections end the command with an ISOException.
	 */
	static File create(final File parent, final byte apduBuf[], final byte v_off) {
		/*---------------------- 公共属性--------------------*/
		short fciCount;

		short simFileOff;
		/*--------------TLV 数据-------------------*/
		short fid;

		short fileType;
		File curfile = null;

		fileType = getFileType(apduBuf, (short) (v_off & 0xff));
		if (fileType == -1) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		// From here every read of the template goes through the offsets getFileType left in
		// fileSystemBuf.
		fid = Util.getShort(apduBuf, (short) (offOf(FID_OFF) + 2));

		simFileOff = offOf(SIM_FILE_OFF);

		fciCount = 0;
		if (fid == MF_FID) { // MF
			// Only one MF, never with an AID and never as an EF.
			if ((Care.mf != null) || (fileSystemBuf[AID_OFF] != 0) || ((fileType & 0x04) == 0x04)) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		} else { // 其他

			if (fid == CUR_ACTIVE_ADF) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			// Without an AID the FID must be free among the parent, its children and its own
			// parent, which selectAll checks; a null parent ends here with SW_WRONG_DATA from
			// getParent. With an AID the FID must not match an existing ADF.
			if (fileSystemBuf[AID_OFF] == 0) { // 兼容文件
				if (selectAll(parent, fid) != null) {
					ISOException.throwIt(SW_FILE_ID_ALREADY_EXISTS);
				}
			} else { // ul 文件
				if (APDUMethod.openAdfByFid(fid) != null) {
					ISOException.throwIt(SW_FILE_ID_ALREADY_EXISTS);
				}

			}

		}
		// The mask drops map bit 0x20, so mapped and plain files get the same classes: 0x4n have
		// only 2G data, 0x8n only 3G, 0xCn both, where n is the type code.
		switch (fileType & 0xDF) {
		case 0x42:
		case 0x43:
			curfile = new SimFileDf();
			break;
		case 0x45:
			curfile = new SimFileEf();
			break;
		case 0x46:
			curfile = new SimFileEfRec();
			break;
		case 0x47:
			curfile = new SimFileEfRecCyc();
			break;
		case 0x81:
		case 0x82:
		case 0x83:
			curfile = new UiccFile();
			break; // adf, df and mf
		case 0x85:
			curfile = new UiccFileEf();
			break;
		case 0x86:
			curfile = new UiccFileEfRec();
			break;
		case 0x87:
			curfile = new UiccFileEfRecCyc();
			break;
		case 0xC2:
		case 0xC3:
			curfile = new MultiFile();
			break;
		case 0xC5:
			curfile = new MultiFileEf();
			break;
		case 0xC6:
			curfile = new MultiFileEfRec();
			break;
		case 0xC7:
			curfile = new MultiFileEfRecCyc();
			break;
		default:
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			break;
		}
		curfile.fid = fid;
		curfile.fileType = fileType;

		if (is3G(curfile)) {
			// LCSI and descriptor come from the first value byte of tags that every 3G pattern
			// requires.
			curfile.setUiccFileLcsi(apduBuf[(short) (offOf(LCSI_OFF) + 2)]);

			byte dectByte = apduBuf[(short) (offOf(FILE_DECT_OFF) + 2)];
			curfile.setUiccFileDescriptor(dectByte);

			if ((dectByte & 0x40) == 0x40) {// 文件共享 set
				curfile.fileType |= 0x10;
			}
		}
		/*---------------sfi和 ef_size----------------*/
		if (!isDir(curfile)) {
			short efFileSize = 0;

			short eFOff = offOf(EF_SIZE_OFF);
			if (apduBuf[(short) (eFOff + 1)] == 1) {// 1 byte存储ef_file_size
				efFileSize = (short) (apduBuf[(short) (eFOff + 2)] & 0xff);
			} else {
				efFileSize = Util.getShort(apduBuf, (short) (eFOff + 2));// 公认short非负
			}

			curfile.setEfFileSize(efFileSize);

			if (isRecStr(curfile)) {
				short recLen = 0;
				short recNum = 0;
				// The record length comes from the 82 value; getFileType already limited it to 1
				// to 255.
				recLen = Util.getShort(apduBuf, (short) (offOf(FILE_DECT_OFF) + 4));
				// Example: size 176 with 16-byte records passes and gives 11 records; size 170
				// fails the remainder check.
				if (recLen > efFileSize) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				if ((efFileSize % recLen) != 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				recNum = (short) (efFileSize / recLen);
				if (recNum > 254) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				curfile.setEfRecLen(recLen);

				if (isCycRecStr(curfile)) {
					curfile.setEfLastUpdatePointer((short) 0);
				}
			}

		}

		// 3G EF
		if ((fileType & 0x84) == 0x84) {
			// For a 3G EF, an 88 with one byte gives the SFI from bits 7 to 3 of that byte,
			// flagged 0x80 as explicit; an empty 88 means no SFI (0xFF); no 88 takes the low five
			// bits of the FID. Example: 88 01 10 gives 0x82, and FID 6F07 without 88 gives 0x07.
			short sOff = offOf(SFI_OFF);

			byte sfi = 0;
			boolean sfiExist = false;
			if (sOff != 0) {
				if (apduBuf[(short) (sOff + 1)] == 1) {
					sfiExist = true;
					sfi = apduBuf[(short) (sOff + 2)]; // 由option决定数据第一个字节是什么，sfi
					if ((sfi & 0x7) != 0) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}
					sfi = (byte) ((sfi >> 3) & 0x1F);
					sfi |= 0x80;
				}
			} else {
				sfiExist = true;
				sfi = (byte) (fid & 0x1F); // 由于sfi 当没有指定时，要选用fid的后
				// 5bit，所以这里不断言文件有没有
			}

			if (sfiExist) {
				// Both forms need 1 to 30, and selectBySfi masks the flag off, so an SFI already
				// used among the parent's children fails either way.
				if (((sfi & 0x1F) < 0x01) || ((sfi & 0x1F) > 0x1E)) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}

				if (selectBySfi(parent, sfi) != null) {
					/*-----------同一层不允许sfi相同-----------*/
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
			} else {
				sfi = (byte) 0xFF;
			}

			curfile.setUiccFileSfi(sfi);
		}
		/*---------------SIM文件状态----------------*/
		if ((fileType & 0x44) == 0x44) {
			// For a 2G EF the C1 value is a status byte followed by four further bytes, five for a
			// cyclic EF; the status goes to setSimFileStatus and the rest opens fci.
			byte fileStatus = 0;

			fileStatus = apduBuf[(short) (simFileOff + 2)];

			curfile.setSimFileStatus(fileStatus);

			fciCount = 4;
			if ((fileType & 0x47) == 0x47) {
				fciCount = 5;
			}

			// The C1 length must be exactly that count plus the status byte.
			if (apduBuf[(short) (simFileOff + 1)] != (fciCount + 1)) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}

		/*----------a5 校验----------*/
		if (fileSystemBuf[PROPRIETARY_INFO_A5_OFF] != 0) {
			// An ADF's A5 may carry only 80 to 83, a DF's only 80 and 83, and an EF's only 80, C0
			// and the initial value; a -1 from scanA5 fails every branch.
			short a5TagMask = scanA5(apduBuf, offOf(PROPRIETARY_INFO_A5_OFF));
			if (fileSystemBuf[AID_OFF] != 0) {// ul
				if ((a5TagMask & 0x1F) != 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
			} else if (isDir(curfile)) { // DF
				if ((a5TagMask & 0xDF) != 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
			} else { // EF
				if ((a5TagMask & 0xFC) != 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
			}
		}

		/*---------------计算fci的tag数量----------------*/

		/*---------------SA----------------*/
		if (fileSystemBuf[SA_OFF] != 0) {
			// fci layout: SIM bytes (4 or 5, 2G EFs only), SA tag, length and value, A5 length and
			// value, PSDO length and value, then AID length and value when present; an absent A5
			// or PSDO still takes a zero length byte. Example: a 3G EF with SA 8C 03 and neither
			// A5 nor PSDO needs 5 + 1 + 1 = 7 bytes.
			fciCount = (short) (fciCount + apduBuf[(short) (offOf(SA_OFF) + 1)]);
			fciCount = (short) (fciCount + 2);
		}

		/*----------a5----------*/
		if (fileSystemBuf[PROPRIETARY_INFO_A5_OFF] != 0) {
			fciCount = (short) (fciCount + apduBuf[(short) (offOf(PROPRIETARY_INFO_A5_OFF) + 1)]);
			fciCount = (short) (fciCount + 1);
		} else {
			fciCount = (short) (fciCount + 1); // 长度也为1
		}

		/*----------PSDO----------*/
		if (fileSystemBuf[PSDO_OFF] != 0) {
			fciCount = (short) (fciCount + apduBuf[(short) (offOf(PSDO_OFF) + 1)]);
			fciCount = (short) (fciCount + 1);
		} else {
			fciCount = (short) (fciCount + 1); // 长度也为1
		}

		/*----------AID----------*/
		if (fileSystemBuf[AID_OFF] != 0) {
			fciCount = (short) (fciCount + apduBuf[(short) (offOf(AID_OFF) + 1)]);
			fciCount = (short) (fciCount + 1);
		}

		if (fciCount > 0) {
			/*----------按顺序合成fci----------*/
			byte[] fci = new byte[fciCount];
			short fciOff = 0;
			short tmpLen = 0;
			/*----------SIM File----------*/
			if ((fileType & 0x44) == 0x44) {
				// Copies the C1 value minus its status byte.
				tmpLen = (short) ((apduBuf[(short) (simFileOff + 1)]) - 1);
				Util.arrayCopy(apduBuf, (short) (simFileOff + 3), fci, fciOff, tmpLen);
				fciOff += tmpLen;
			}

			/*----------3g 文件fci增加----------*/
			if (is3G(curfile)) {

				// security attribute
				short tagOff = offOf(SA_OFF);
				// SA is the only part kept with its tag, which lets getFCP_3G copy it out whole.
				fci[fciOff++] = apduBuf[tagOff];
				fciOff = subSetFci(apduBuf, tagOff, fci, fciOff);
				/*----------PROPRIETARY_INFO_A5----------*/
				tagOff = offOf(PROPRIETARY_INFO_A5_OFF);
				if (tagOff != 0) {
					fciOff = subSetFci(apduBuf, tagOff, fci, fciOff);
				} else {
					fci[fciOff++] = 0;
				}
				/*----------PSDO----------*/
				tagOff = offOf(PSDO_OFF);
				if (tagOff != 0) {
					fciOff = subSetFci(apduBuf, tagOff, fci, fciOff);
				} else {
					fci[fciOff++] = 0;
				}
				/*----------AID----------*/
				tagOff = offOf(AID_OFF);
				if (tagOff != 0) {
					fciOff = subSetFci(apduBuf, tagOff, fci, fciOff);
				}
			}

			curfile.fci = fci;
		}

		/*--------------FileBody初始化--------------*/
		short mapFileOff = 0;
		// A plain EF gets its own body here; directories get none.
		if ((fileType & 0x24) == 0x04) {
			// Every EF_ATR created under the MF shares the one fileATRContent array and reports
			// its 34 bytes as its size.
			if ((fid == EF_ATR) && (parent == Care.mf)) {
				curfile.setEfFileSize((short) fileATRContent.length);
				curfile.filebody = fileATRContent;
			} else {
				short efFileSize = curfile.getEfFileSize();
				byte[] tmpFileContent = new byte[efFileSize];
				fillDefaultValue(tmpFileContent, (short) 0, efFileSize, curfile.getEfRecLen(), apduBuf);
				curfile.filebody = tmpFileContent;
			}

		} else if ((fileType & 0x24) == 0x24) { // 映射文件
			File tmpfile;
			Object[] filehead;
			// The C2 value is a two-byte start FID (3F00 for the MF, otherwise an ADF) followed by
			// a FID path down to the target EF.
			mapFileOff = offOf(MAP_FILE_OFF);
			byte mapFidLen = (byte) ((apduBuf[(short) (mapFileOff + 1)]) - 2);

			short findFid = Util.getShort(apduBuf, (short) (mapFileOff + 2));
			mapFileOff += 4;
			tmpfile = null;

			if (findFid == MF_FID) {
				tmpfile = Care.mf;
			} else {
				tmpfile = APDUMethod.openAdfByFid(findFid);
			}

			if (tmpfile == null) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}

			short mapFid;
			while (mapFidLen != 0) {
				mapFid = Util.getShort(apduBuf, mapFileOff);
				tmpfile = selectChild(tmpfile, mapFid);
				if (tmpfile == null) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}

				mapFileOff += 2;
				mapFidLen -= 2;
			}
			mapFileOff = 0;
			short mapFileType = tmpfile.fileType;
			// The target must be an EF; anything else ends with SW_UNKNOWN.
			if ((mapFileType & 0x04) == 0) {
				ISOException.throwIt(ISO7816.SW_UNKNOWN);
			}

			// The first mapping wraps the target's array in a FileBody whose filehead lists the
			// target in slot 0 and keeps slot 1 for the new file; later mappings grow filehead by
			// one slot. mapFileOff remembers the new file's slot.
			if ((mapFileType & 0x20) != 0x20) {
				byte[] mapFileContent = (byte[]) tmpfile.filebody;
				FileBody mapFileBody = new FileBody();
				mapFileBody.fileContent = mapFileContent;

				mapFileBody.filehead = new Object[2];
				mapFileBody.filehead[0] = tmpfile;

				mapFileOff = 1;
				tmpfile.fileType |= 0x20;
				tmpfile.filebody = mapFileBody;
				curfile.filebody = mapFileBody;
			} else {
				FileBody filebody = (FileBody) tmpfile.filebody;
				Object[] tmpFilehead = filebody.filehead;
				mapFileOff = (short) tmpFilehead.length;
				filehead = new Object[(short) (mapFileOff + 1)];
				NativeMethods.arrayCopyNonAtomicEx(tmpFilehead, (short) 0, filehead, (short) 0, (short) (mapFileOff << 1));
				filebody.filehead = filehead;
				curfile.filebody = filebody;
			}
		}

		/*--------------加入文件系统--------------*/
		if ((fid != MF_FID) && (fileSystemBuf[AID_OFF] == 0)) { // 除MF和ADF外
			// The MF and ADFs are returned unlinked; any other file is pushed onto the front of
			// parent's child list under a transaction, so selectChild finds the newest first.
			boolean beginTransFlag = CareUtil.tryBeginTransaction();
			if (parent == null) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			curfile.parent = parent;

			if (parent.child != null) {
				curfile.next = parent.child;
				parent.child.previous = curfile;
			}

			parent.child = curfile;

			// The new file takes its filehead slot only here, after it is linked.
			if (mapFileOff != 0) {
				((FileBody) curfile.filebody).filehead[mapFileOff] = curfile;
			}
			CareUtil.tryCommitTransaction(beginTransFlag);
		}

		// 3G directories are also passed to Wdss.addDfList.
		if (is3G(curfile) && isDir(curfile)) {
			Wdss.addDfList(curfile);
		}

		return curfile;

	}

	/**
	 * A null file ends the command with SW_WRONG_DATA; a file never linked by create returns null.
	 */
	static File getParent(final File curfile) {
		if (curfile == null) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		return curfile.parent;
	}

	/**
	 * Linear scan of the child list from its head; the first child with the FID wins, and a null
	 * parent gives null.
	 */
	public static File selectChild(final File parent, final short targetFid) {
		if (parent == null) {
			return null;
		}

		File tmpfile = parent.child;

		while (tmpfile != null) {
			if (tmpfile.fid == targetFid) {
				return tmpfile;
			}
			tmpfile = tmpfile.next;
		}

		return null;
	}

	/**
	 * Besides the children, the parent itself and the parent's parent are also matched.
	 */
	static File selectAll(final File parent, final short targetFid) {
		File tmpFile;
		tmpFile = selectChild(parent, targetFid);
		if (tmpFile != null) {
			return tmpFile;
		}

		// getParent throws for a null parent, so a null parent ends the command here once the
		// child scan has found nothing.
		File grandparent = getParent(parent);
		if (grandparent != null) {
			if (grandparent.fid == targetFid) {
				return grandparent;
			}
		}
		if (parent.fid == targetFid) {
			return parent;
		}
		return null;
	}

	/**
	 * Tries in order: the MF, the current channel's ADF for 7FFF, parent itself, its children, its
	 * parent, then that parent's children that are directories. Example: from DF 7F10 under the MF
	 * a sibling DF 7F20 is found, but a sibling EF 2F01 is not.
	 */
	public static File selectByFid(final File parent, final short targetFid) {
		File tmpFile;
		if (targetFid == MF_FID) { // MF?
			return Care.mf;
		} else if (targetFid == CUR_ACTIVE_ADF) { // 当前通道的ADF?
			return ChannelMgr.getCurrentChannelADF();
		} else if (parent.fid == targetFid) { // 当前目录?
			return parent;
		} else if ((tmpFile = selectChild(parent, targetFid)) != null) { // 子目录?
			return tmpFile;
		} else {
			File grandparent = getParent(parent);
			if (grandparent != null) {
				if (grandparent.fid == targetFid) { // 父目录?
					return grandparent;
				} else {
					tmpFile = selectChild(grandparent, targetFid);
					if ((tmpFile != null) && (isDir(tmpFile))) { // 同级目录?
						return tmpFile;
					}
				}
			}
		}

		return null;
	}

	/**
	 * pathLen counts bytes and must be even and nonzero. The start node depends on pathBegin, and
	 * the first FID is consumed only when it names that start; each remaining FID is looked up
	 * among the current node's children, and null results as soon as one is missing.
	 */
	public static File selectByPath(File curDf, byte[] path, final short pathOff, short pathLen, final byte pathBegin) {
		if (((short) (pathLen & 0x01) == 0x01) || (pathLen == 0)) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		short off = pathOff;
		short fid = Util.getShort(path, off);

		File tmpfile = null;

		if (pathBegin == PATH_BEGIN_CURDF) {
			if (fid == curDf.fid || fid == CUR_ACTIVE_ADF) { // 当前DF不能作为start
				// path
				return null;
			}
			tmpfile = curDf;
		} else if (pathBegin == PATH_BEGIN_MF) {
			// A path from the MF must not repeat 3F00; a leading 7FFF switches to the current ADF
			// and is consumed, and any other first FID is looked up under the MF.
			if (fid == MF_FID) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			} else if (fid == CUR_ACTIVE_ADF) {
				tmpfile = ChannelMgr.getCurrentChannelADF();
				off += 2;
				pathLen -= 2;
			} else {
				tmpfile = Care.mf;
			}
		} else if (pathBegin == PATH_FULL) {
			// A full path must begin with 3F00 or 7FFF; with any other first FID the start stays
			// null and so does the result.
			if (fid == MF_FID) {
				tmpfile = Care.mf;
			} else if (fid == CUR_ACTIVE_ADF) {
				tmpfile = ChannelMgr.getCurrentChannelADF();
			}
			off += 2;
			pathLen -= 2;
		} else {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		if (pathBegin == PATH_FULL) { // 如果全路径则可以 2G和3G混搭
			while ((tmpfile != null) && (pathLen != 0)) {
				tmpfile = selectChild(tmpfile, Util.getShort(path, off));

				off += 2;
				pathLen -= 2;
			}
		} else { // 相对路径只能是3G
			while ((tmpfile != null) && (pathLen != 0)) {
				// Each node stepped through must be 3G; the last node reached is not itself
				// checked.
				if (!is3G(tmpfile)) {
					return null;
				}
				tmpfile = selectChild(tmpfile, Util.getShort(path, off));

				off += 2;
				pathLen -= 2;
			}
		}

		return tmpfile;
	}

	/**
	 * Any efType other than the five EF selectors counts as a match.
	 */
	static boolean checkFileType(final File currentEf, final short efType) {
		switch (efType) {
		case FILE_TYPE_EF_BIN:
			return isBinStr(currentEf);

		case FILE_TYPE_EF_FIX:
			return isFixRecStr(currentEf);

		case FILE_TYPE_EF_CYC:
			return isCycRecStr(currentEf);

		case FILE_TYPE_EF_REC:
			return isRecStr(currentEf);

		case FILE_TYPE_EF:
			return (!isDir(currentEf));
		}

		return true;
	}

	static boolean isBinStr(final File curfile) {
		if ((curfile.fileType & 0x07) == FILE_TYPE_EF_BIN) {
			return true;
		}
		return false;
	}

	/**
	 * Bits 0x06 both set means type 6 or 7, so fixed and cyclic EFs both count as records.
	 */
	static boolean isRecStr(final File curfile) {
		if ((curfile.fileType & 0x06) == 0x06) {
			return true;
		}
		return false;
	}

	static boolean isCycRecStr(final File curfile) {
		if ((curfile.fileType & 0x07) == FILE_TYPE_EF_CYC) {
			return true;
		}
		return false;
	}

	static boolean isFixRecStr(final File curfile) {
		if ((curfile.fileType & 0x07) == FILE_TYPE_EF_FIX) {
			return true;
		}
		return false;
	}

	/**
	 * Tests only bit 0x04, so ADF, DF and MF all count.
	 */
	static boolean isDir(final File curfile) {
		if ((curfile.fileType & 0x04) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * On this class the setter ignores its value and getEfFileSize returns 0.
	 */
	protected void setEfFileSize(final short v_efFileSize) {
	};

	public short getEfFileSize() {
		return 0;
	}

	protected void setEfRecLen(final short v_efRecLen) {
	};

	protected short getEfRecLen() {
		return 0;
	};

	/**
	 * Record count from size and record length, for example 176 / 16 = 11.
	 */
	protected short getEfRecNum() {
		short recLen = getEfRecLen();
		int efSize = getEfFileSize();
		return (short) (efSize / recLen);
	};

	protected short getEfLastUpdatePointer() {
		return 0;
	};

	protected void setEfLastUpdatePointer(final short v_efLastUpdatePointer) {
	};

	public static short getFid(final File curfile) {
		return curfile.fid;
	}

	static byte[] getFciBuf(final File curfile) {
		return curfile.fci;
	}

	static void setFciByte(final File file, short off, byte data) {
		file.fci[off] = data;
	}

	/**
	 * A mapped file reads the array inside its shared FileBody; any other file's filebody is cast
	 * to byte[] directly.
	 */
	public static byte[] getFileContent(final File curfile) {
		if (isMapFile(curfile)) {
			return ((FileBody) curfile.filebody).fileContent;
		} else {
			// curfile为有body自己
			return (byte[]) curfile.filebody;
		}

	}

	/**
	 * Directories keep their PIN store in filebody; for an EF the call does nothing.
	 */
	static void setDfPinObj(final File curfile, final WDPinStore pin) {
		if (isDir(curfile)) {
			curfile.filebody = pin;
		}

	}

	static WDPinStore getDfPinObj(final File curfile) {
		if (isDir(curfile)) {
			return (WDPinStore) curfile.filebody;
		}

		return null;
	}

	/**
	 * Offset and count arrive as int and are narrowed to short before the copy; the count is
	 * returned as given.
	 */
	public static int readBin(final File file, final int offset, final int numOfBytes, final byte[] outBuffer, final short outOffset) {
		byte[] fileContent = getFileContent(file);
		Util.arrayCopyNonAtomic(fileContent, (short) offset, outBuffer, outOffset, (short) numOfBytes);
		return numOfBytes;
	}

	/**
	 * Util.arrayCopy, unlike the read, is atomic, so a write joins any open transaction.
	 */
	public static int writeBin(final File file, final int offset, final int numOfBytes, final byte[] inBuffer, final short inOffset) {
		byte[] fileContent = getFileContent(file);
		Util.arrayCopy(inBuffer, inOffset, fileContent, (short) offset, (short) numOfBytes);
		return numOfBytes;
	}

	/**
	 * recNo counts from 0: the byte offset is recNo × recLen + offset. Example: with 16-byte
	 * records, recNo 2 and offset 3 read from byte 35.
	 */
	public static short readRec(final File curfile, final short recNo, short offset, final short numOfBytes, final byte[] outBuffer, final short outOffset) {
		byte[] fileContent = getFileContent(curfile);
		short recLen = curfile.getEfRecLen();

		offset = (short) (offset + (recLen * recNo));
		Util.arrayCopyNonAtomic(fileContent, offset, outBuffer, outOffset, numOfBytes);
		return numOfBytes;
	}

	public static short writeRec(final File curfile, final short recNo, short offset, final short numOfBytes, final byte[] inBuffer, final short inOffset) {
		byte[] fileContent = getFileContent(curfile);
		short recLen = curfile.getEfRecLen();
		offset = (short) (offset + (recLen * recNo));
		Util.arrayCopy(inBuffer, inOffset, fileContent, offset, numOfBytes);
		return numOfBytes;
	}

	/**
	 * Scans records from the zero-based recNo and writes a one-byte record number into responseBuf
	 * for each hit, stopping after responseLen hits. With v_offset bit 0x0800 the low byte is a
	 * value to find, and each record is searched from its first occurrence; otherwise the low byte
	 * is a fixed start offset. Bit 0x0400 allows only the comparison at the start position.
	 */
	static short searchRec(final File curfile, final short searchWay, short recNo, final short v_offset, final byte[] array, final short arrayOff, final short len,
			final byte[] responseBuf, final short responseBufOff, final short responseLen) {
		short recLen = curfile.getEfRecLen();
		short recNum = curfile.getEfRecNum();
		short endSearchNo = 0;
		short recOff = 0;

		boolean isFixRecStr = isFixRecStr(curfile);
		/* **********************************************************************************************/
		/*---------只有当Fix结构，当时forward时从第一条开始搜索，backward时从最后一条开始搜索----------*/
		/*---------而Cyc的forward和backward都必须从附带的Rec开始搜索----------*/
		/* **********************************************************************************************/
		if (isFixRecStr) {
			if (searchWay == START_FORWARD_SEARCH) {
				// ----------------------------
				// | 1 | 2 | 3 | 4 | ....| recNum|
				// ----------------------------
				// ▲ ▲
				// │ └───EndSearchRec-BA
				// └─────────────EndSearchRec-FO
				endSearchNo = recNum;
			} else {
				// ----------------------------
				// |-1 | 0 | 1 | 2 | ....| recNum-1|
				// ----------------------------
				// ▲ ▲
				// │ └───EndSearchRec-FO
				// └─────────────EndSearchRec-BA
				endSearchNo = (short) -1;
			}
		} else {
			// ---------------------------------
			// | 1 | .. |recNo-1|recNo(开始)|..| recNum|
			// ---------------------------------
			//
			endSearchNo = recNo;
		}

		// A fixed file stops after the last record going forward or the first going backward; a
		// cyclic file wraps and stops on returning to recNo, which the do-while searches first.
		byte[] fbody = getFileContent(curfile);
		short lastUpdatePointer = curfile.getEfLastUpdatePointer();

		short searchNum = 0;

		boolean cmpOnceFlag = ((v_offset & 0x0400) == 0x0400);
		boolean searStartFlag = ((v_offset & 0x0800) == 0x0800);

		recOff = (short) (v_offset & 0xFF);
		byte searchValue = (byte) recOff;
		short beginOff = 0;

		do {
			beginOff = (short) (recNo * recLen);

			if (searStartFlag) { // 从指定字节开始到记录尾
				// When the value is absent recOff ends at recLen, so no comparison fits and the
				// record is skipped.
				for (recOff = 0; recOff < recLen; recOff++) {
					if (fbody[(short) (beginOff + recOff)] == searchValue) {
						break;
					}
				}
			}

			// Slides the pattern from recOff to the record end; the first match records this
			// record and moves on.
			for (short i = 0; recOff + len + i <= recLen; i++) {
				if (NativeMethods.arrayCompareEx(array, arrayOff, fbody, (short) (beginOff + recOff + i), len) == 0) {

					if (isFixRecStr) {
						// Fixed records are reported counting from 1.
						responseBuf[searchNum] = (byte) (recNo + 1);
						searchNum++;
					} else {
						// Cyclic hits are numbered from the last update pointer: with 5 records,
						// pointer 2 and physical record 3, (3 + 5 - 2) % 5 + 1 = 2.
						responseBuf[searchNum] = (byte) ((recNo + recNum - lastUpdatePointer) % recNum + 1);

						searchNum++;
					}
					break;
				}

				if (cmpOnceFlag) { // 只匹配一次
					break;
				}
			}

			recNo += searchWay;

			if (!isFixRecStr) {
				/*---------Cyc结构循环回绕----------*/
				if (recNo == recNum) {
					recNo = 0;
				}

				if (recNo == -1) {
					recNo = (short) (recNum - 1);
				}
			}
		} while ((recNo != endSearchNo) && (searchNum < responseLen));

		return searchNum;
	}

	/**
	 * Set on a mapped file and, once a mapping exists, on its target.
	 */
	static boolean isMapFile(final File curfile) {
		if ((curfile.fileType & 0x20) == 0x20) {
			return true;
		}

		return false;
	}

	public static boolean isShareableFile(final File file) {
		if ((file.fileType & 0x10) == 0x10) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isAdf(final File curfile) {
		if ((curfile.fileType & 0x07) == FILE_TYPE_ADF) {
			return true;
		}

		return false;

	}

	static boolean is3G(final File file) {
		if ((file.fileType & 0x80) == 0x80) {
			return true;
		} else {
			return false;
		}
	}

	protected byte getUiccFileSfi() {
		return 0;
	};

	protected void setUiccFileSfi(final byte v_sfi) {
	};

	protected byte getUiccFileDescriptor() {
		return 0;
	}

	protected void setUiccFileDescriptor(final byte v_fileDescriptor) {
	}

	public byte getUiccFileLcsi() {
		return 0;
	};

	public void setUiccFileLcsi(final byte v_lcsi) {
	};

	/**
	 * Returns 0 for a non-ADF. An ADF's fci has no SIM bytes, so the loop skips the SA length and
	 * value, then the A5 and PSDO length-value pairs, landing on the AID length byte. Example: fci
	 * 8C 01 xx 00 00 05 … gives aidOff 6 and length 5.
	 */
	public static byte getAdfAid(final File file, final byte[] aid, final short offset) {
		if (!isAdf(file)) {
			return 0;
		}
		byte aidLen = 0;
		short aidOff = 1;
		for (short i = 0; i < 3; i++) {
			short tagLen = file.fci[aidOff];
			aidOff += tagLen + 1;
		}
		aidOff += 1;

		/*------------find app aid------------*/
		aidLen = file.fci[(short) (aidOff - 1)];
		Util.arrayCopyNonAtomic(file.fci, aidOff, aid, offset, aidLen);

		return aidLen;
	}

	/**
	 * Start of the A5 value in fci: past the SIM bytes, the SA tag, length and value, and the A5
	 * length byte. With SA 8C 01 at 0 this gives 4.
	 */
	private static short getUiccA5InfoOff(final File file) {
		short off = getSaOff(file);
		off += 1;
		short len = file.fci[off];

		off += len;
		off += 2;

		return off;
	}

	/**
	 * The byte just before that start is the A5 length.
	 */
	private static short getUiccA5InfoLen(final File curfile) {
		short off = getUiccA5InfoOff(curfile);
		return curfile.fci[(short) (off - 1)];
	}

	private static short subSetTL(final byte t, short l, final byte[] buf, short offset) {
		buf[offset++] = t;
		buf[offset++] = (byte) l;
		return offset;
	}

	/**
	 * Writes a 62 template into buf at outoff, rebuilt from fci and the per-file getters in this
	 * order: 82, 83, 84 for an ADF, A5 when it has content, 8A, the stored SA, then 80 and 88 for
	 * an EF or C6 for a directory; it returns the number of bytes written.
	 */
	public static short getFCP_3G(final File file, final byte[] buf, final short outoff) {
		short off = outoff;
		short tmpLen;
		short tmpOff;
		short fcpLen = 0;

		off = subSetTL(T_FCP, (short) 0, buf, off);

		/*---------文件描述 byte----------*/
		off = subSetTL(T_FILE_DECT, (short) 2, buf, off);
		buf[off++] = file.getUiccFileDescriptor();
		buf[off++] = DATA_CODING_BYTE;
		fcpLen += 4;
		// For record EFs the 82 length becomes 5, and record length and record count follow the
		// coding byte; that length byte sits three bytes back.
		if ((file.fileType & 0x06) == 0x06) {
			buf[(short) (off - 3)] = 5;
			Util.setShort(buf, off, file.getEfRecLen());
			off += 2;

			buf[off++] = (byte) file.getEfRecNum();
			fcpLen += 3;
		}

		/*---------FID----------*/
		off = subSetTL(T_FID, (short) 2, buf, off);
		Util.setShort(buf, off, file.fid);
		off += 2;
		fcpLen += 4;

		/*---------ADF----------*/
		if ((file.fileType & 0x07) == FILE_TYPE_ADF) {
			tmpLen = getAdfAid(file, buf, (short) (off + 2));

			off = subSetTL(T_AID, tmpLen, buf, off);
			off += tmpLen;
			fcpLen += tmpLen + 2;
		}

		/*---------ACCESS_RULE Proprietary 安全属性字节----------*/
		tmpLen = getUiccA5InfoLen(file);
		if (tmpLen > 0) {
			off = subSetTL(T_PROPRIETARYINFO_A5, tmpLen, buf, off);
			Util.arrayCopyNonAtomic(file.fci, getUiccA5InfoOff(file), buf, off, tmpLen);
			off += tmpLen;
			fcpLen += tmpLen + 2;
		}

		/*---------文件生命周期 byte----------*/
		off = subSetTL(T_LCSI, (short) 1, buf, off);
		buf[off++] = file.getUiccFileLcsi();
		fcpLen += 3;

		/*---------安全属性----------*/
		tmpOff = getSaOff(file);
		// SA is stored with its tag, so tag, length and value are copied whole.
		tmpLen = (short) ((file.fci[(short) (tmpOff + 1)]) + 2);
		Util.arrayCopyNonAtomic(file.fci, tmpOff, buf, off, tmpLen);
		off += tmpLen;
		fcpLen += tmpLen;

		/*---------若为DF是PSDO字节:C6;若为EF是EF SIZE字节:80; byte----------*/
		if ((file.fileType & 0x04) == 0x04) {
			/*---------EF SIZE----------*/
			off = subSetTL(T_EF_SIZE, (short) 2, buf, off);
			Util.setShort(buf, off, file.getEfFileSize());
			off += 2;
			fcpLen += 4;

			/*---------SFI----------*/
			byte sfi = file.getUiccFileSfi();
			// 0xFF, from an empty 88 at creation, gives 88 00; an explicit SFI gives 88 01 with
			// the SFI in bits 7 to 3; an SFI taken from the FID gives no 88. Example: 0x82 comes
			// out as 88 01 10.
			if (sfi == (byte) 0xFF) {
				off = subSetTL(T_SFI, (short) 0, buf, off);
				fcpLen += 2;
			} else if ((sfi & 0x80) == 0x80) {
				off = subSetTL(T_SFI, (short) 1, buf, off);
				sfi &= 0x1F;
				buf[off++] = (byte) (sfi << 3);
				fcpLen += 3;
			}

		} else {
			// A directory always gets C6, with a zero length when none was stored.
			tmpOff = getPsdoOff(file);
			tmpLen = getPsdoLen(file);
			off = subSetTL(T_PSDO, tmpLen, buf, off);
			Util.arrayCopyNonAtomic(file.fci, tmpOff, buf, off, tmpLen);
			fcpLen += tmpLen + 2;
		}

		if (fcpLen > 127) {
			// a long FCP: its length takes two bytes, 81 and the length
			Util.arrayCopyNonAtomic(buf, (short) (outoff + 2), buf, (short) (outoff + 3), fcpLen);
			buf[(short) (outoff + 1)] = (byte) 0x81;
			buf[(short) (outoff + 2)] = (byte) fcpLen;
			return (short) (fcpLen + 3);
		}
		// Example: a transparent EF with 82, 83, 8A, a five-byte SA and 80 but no A5 or 88 has
		// fcpLen 4 + 4 + 3 + 5 + 4 = 20, is written as 62 14 and returns 22.
		buf[(short) (outoff + 1)] = (byte) fcpLen;
		return (short) (fcpLen + 2);
	}

	/**
	 * Returns the value of the first 83 in the FCP at offset, or 0 when there is none; a buffer
	 * not starting with 62 ends with SW_WRONG_DATA.
	 */
	static short getFid(final byte[] buf, short offset) {
		byte tag;
		short tag62TLsize;
		short tag62Len;
		short fidTagOff;

		tag = buf[offset];
		if (tag != T_FCP) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		tag62Len = CareUtil.getTlvValueSize(buf, offset);
		tag62TLsize = CareUtil.getTlSizeForCurTlv(buf, offset);
		fidTagOff = Wdss.findTagInTlvList(buf, (short) (offset + tag62TLsize), tag62Len, T_FID, (short) 1);

		if (fidTagOff != -1) {
			fidTagOff += 2;
			return Util.getShort(buf, fidTagOff);
		} else {
			return 0;
		}

	}

	/**
	 * Changes an EF's recorded size from a 62 template carrying 80 and optionally an A5 with an
	 * initial value, returning FILE_DECREASE for a shrink and 0 otherwise. A shrink keeps the
	 * array and lowers only the recorded size, dropping the body at 0; growth allocates a new
	 * array, copies the old bytes and fills the rest as for a new file.
	 */
	static byte resize(final File resizeFile, final byte[] buf, final short v_off) {
		short efSize;
		byte resizeState = 0;
		short tag62Len;
		short tag62TLsize;
		short a5TagOff;
		short off = v_off;
		short a5TagMask;

		JCSystem.requestObjectDeletion();

		tag62Len = CareUtil.getTlvValueSize(buf, off);
		tag62TLsize = CareUtil.getTlSizeForCurTlv(buf, off);
		off += tag62TLsize;
		// Clears the offsets, so fillDefaultValue sees an initial value only if this template's A5
		// carries one.
		NativeMethods.arrayFillNonAtomicEx(fileSystemBuf, (short) 0, (short) 32, (byte) 0);

		a5TagOff = Wdss.findTagInTlvList(buf, off, tag62Len, T_PROPRIETARYINFO_A5, (short) 1);
		if (a5TagOff != -1) {
			a5TagMask = scanA5(buf, a5TagOff);

			// Only the initial value, bit 0x01, may appear in this A5; a -1 from scanA5 fails as
			// well.
			if ((a5TagMask & 0x01FE) != 0x00) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}

		// Directories give 6985 and cyclic EFs 6900.
		if (isDir(resizeFile)) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		} else if (isCycRecStr(resizeFile)) {
			ISOException.throwIt((short) 0x6900);
		}

		/*---------------efSize----------------*/
		a5TagOff = Wdss.findTagInTlvList(buf, off, tag62Len, T_EF_SIZE, (short) 1);

		if (a5TagOff == -1) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		efSize = 0;

		if (buf[(short) (a5TagOff + 1)] == 1) {// 1 byte存储ef_size
			efSize = (short) ((buf[(short) (a5TagOff + 2)]) & 0xff);
		} else {
			efSize = Util.getShort(buf, (short) (a5TagOff + 2));// 0x8000 or more reads negative
		}

		if (efSize < 0) {
			ISOException.throwIt(ISO7816.SW_FILE_FULL);
		}

		short recLen = 0;
		if (isRecStr(resizeFile)) {
			recLen = resizeFile.getEfRecLen();

			// Records must stay whole and number at most 254, as at creation; the record length
			// itself does not change.
			if (efSize == 0) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			} else if ((efSize % recLen) != 0) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}

			if ((short) (efSize / recLen) > 254) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}

		boolean beginTransFlag = CareUtil.tryBeginTransaction();
		short oldEfFileSize = resizeFile.getEfFileSize();
		if (oldEfFileSize > efSize) {
			resizeFile.setEfFileSize(efSize);

			if (efSize == 0) {
				if (isMapFile(resizeFile)) {
					((FileBody) resizeFile.filebody).fileContent = null;
				} else {
					resizeFile.filebody = null;
				}
			}
			resizeState = File.FILE_DECREASE;
		} else if (oldEfFileSize < efSize) {

			// Example: growing from 10 to 20 bytes without an initial value copies bytes 0 to 9
			// and sets 10 to 19 to 0xFF; the new array is one byte longer than efSize.
			byte[] oldContent = getFileContent(resizeFile);
			short shortSize = (short) (efSize + 1);

			byte[] newContent = new byte[shortSize];

			if (oldContent != null) {
				NativeMethods.arrayCopyEx(oldContent, (short) 0, newContent, (short) 0, oldEfFileSize);
			}

			fillDefaultValue(newContent, oldEfFileSize, (short) (efSize - oldEfFileSize), recLen, buf);
			if (isMapFile(resizeFile)) {
				((FileBody) resizeFile.filebody).fileContent = newContent;
			} else {
				resizeFile.filebody = newContent;
			}
			resizeFile.setEfFileSize(efSize);
		}

		// Every file sharing the body, the target and each mapped file, is given the new size.
		if (isMapFile(resizeFile)) {
			Object[] fileHead = ((FileBody) resizeFile.filebody).filehead;
			for (short i = 0; i < fileHead.length; i++) {
				if (fileHead[i] != null) {
					((File) fileHead[i]).setEfFileSize(efSize);
				}
			}
		}
		CareUtil.tryCommitTransaction(beginTransFlag);

		return resizeState;
	}

	/**
	 * Detaches curfile from a shared body. With two entries the survivor gets the plain array back
	 * and loses the map bit, while curfile loses its body; with more, filehead is rebuilt without
	 * curfile. Example: [target, A, B] without A gives [target, B].
	 */
	static void deleteMapFile(final File curfile) {
		if (!isMapFile(curfile)) {
			return;
		}

		FileBody filebody = (FileBody) curfile.filebody;
		Object[] filehead = filebody.filehead;
		if (filehead == null) {
			return;
		} else if (filehead.length == 2) {
			for (short i = 0; i < filehead.length; i++) {
				if (filehead[i] != curfile) {
					((File) filehead[i]).fileType &= 0xDF;
					((File) filehead[i]).filebody = filebody.fileContent;
				}
			}
			curfile.filebody = null;
		} else {
			Object[] newhead = new Object[(short) (filehead.length - 1)];
			short j = 0;
			for (short i = 0; i < filehead.length; i++) {
				if (filehead[i] != curfile) {
					newhead[j++] = filehead[i];
				}
			}
			filebody.filehead = newhead;
		}
	}

	/**
	 * Unlinks curfile from its siblings under a transaction; the MF and null are refused with
	 * SW_WRONG_DATA. A DF's subtree stays attached to it and is walked only to detach each EF from
	 * shared bodies, so files mapped from outside keep their content; object deletion is requested
	 * afterwards.
	 */
	static void delete(final File curfile) {
		File tmpfile1;
		File tmpfile2;
		if ((curfile == null) || (curfile == Care.mf)) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		boolean beginTransFlag = CareUtil.tryBeginTransaction();
		if (curfile.parent != null) {
			if (curfile.parent.child == curfile) {
				curfile.parent.child = curfile.next;
			}
			if (curfile.next != null) {
				curfile.next.previous = curfile.previous;
			}
			if (curfile.previous != null) {
				curfile.previous.next = curfile.next;
			}
		}

		if (isDir(curfile) == false) {
			deleteMapFile(curfile);
		} else {
			tmpfile1 = curfile.child;
			if (tmpfile1 != null) {
				tmpfile2 = tmpfile1;
				// Depth-first walk: a directory goes to its first child, otherwise to the next
				// sibling; at the end of a sibling chain it climbs parents until one has a next
				// sibling or curfile is reached. Example: D with children E1 and D2, where D2
				// holds E3, visits E1, D2, E3, then climbs to D2 and D and stops.
				while (tmpfile1 != curfile) {
					if (isDir(tmpfile1)) {
						tmpfile2 = tmpfile1.child;
						// An empty DF goes on to its next sibling, as an EF does.
						if (tmpfile2 == null) {
							tmpfile2 = tmpfile1.next;
						}
					} else {
						deleteMapFile(tmpfile1);
						tmpfile2 = tmpfile1.next;
					}

					while (tmpfile2 == null) {
						tmpfile1 = tmpfile1.parent;
						if (tmpfile1 == curfile) {
							tmpfile2 = tmpfile1;
							break;
						} else {
							tmpfile2 = tmpfile1.next;
						}
					}
					tmpfile1 = tmpfile2;
				}

			}
		}

		CareUtil.tryCommitTransaction(beginTransFlag);
		JCSystem.requestObjectDeletion();
	}

	/**
	 * Compares only the low five bits; outside 1 to 30 nothing is found, so a stored 0xFF (low
	 * bits 31) never matches.
	 */
	static File selectBySfi(final File curfile, byte sfi) {
		if (curfile == null) {
			return null;
		}

		File tmpfile = curfile.child;
		sfi = (byte) (sfi & 0x1F);
		if ((sfi < 1) || (sfi > 30)) {
			return null;
		}

		while (tmpfile != null) {
			if ((tmpfile.getUiccFileSfi() & 0x1F) == sfi) {
				return tmpfile;
			}
			tmpfile = tmpfile.next;
		}

		return null;
	}

	/**
	 * True only when the A5 stored in fci holds a C0 byte with bit 0x40 set; no A5 or no C0 gives
	 * false.
	 */
	static boolean ableReadWriteDeactivated(final File curfile) {
		short uiccA5InfoLen = getUiccA5InfoLen(curfile);
		short uiccA5InfoOff = getUiccA5InfoOff(curfile);
		if (uiccA5InfoLen > 0) {
			short tagOff = Wdss.findTagInTlvList(curfile.fci, uiccA5InfoOff, uiccA5InfoLen, (byte) 0xC0, (short) 1);
			if (tagOff == -1) {
				return false;
			} else {
				byte statusByte = curfile.fci[(short) (tagOff + 2)];
				if ((statusByte & 0x40) == 0x40) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The SA starts after the SIM bytes create copied into fci: four for 2G transparent and fixed
	 * EFs, five for cyclic ones, none otherwise. The 0x47 mask ignores the 3G, map and shareable
	 * bits.
	 */
	static short getSaOff(File curfile) {
		short saOff = 0;

		short fileType = (short) (curfile.fileType & 0x47);
		if ((fileType == 0x45) || (fileType == 0x46)) {
			saOff += 4;
		} else if (fileType == 0x47) {
			/*---------文件头存放record sfi的情况----------*/
			saOff += 5;
		}
		return saOff;
	}

    /**
     * The PSDO value starts after the A5 value and the PSDO length byte.
     */
    static short getPsdoOff(File curfile) {
        short a5Off = getUiccA5InfoOff(curfile);
        return (short) (a5Off + getUiccA5InfoLen(curfile) + 1);
    }

    static short getPsdoLen(File curfile) {
        short off = getPsdoOff(curfile);
        return curfile.fci[(short) (off - 1)];
    }

	/**
	 * Only in the run phase: walks from curDf through every ancestor and returns true when any
	 * LCSI lies in 0x0C to 0x0F. Example: 0x0D & 0xFC = 0x0C matches, 0x05 does not.
	 */
	static boolean isDfTerminatedInPath(File curDf) {
		if (Care.inRunPhase() == false) {
			return false;
		}
		for (File tmpDf = curDf; tmpDf != null; tmpDf = File.getParent(tmpDf)) {
			if ((tmpDf.getUiccFileLcsi() & 0xfc) == 0x0c) {// 如果有终端的生命周期保护的DF
				return true;
			}
		}
		return false;
	}

	static boolean is2G(File file) {
		if ((file.fileType & 0x40) == 0x40) {
			return true;
		} else {
			return false;
		}
	}

	protected void setSimFileStatus(byte fileStatus) {
	};

	protected byte getSimFileStatus() {
		return 0;
	};

	/**
	 * Fills a fixed-size response of 23 bytes for a directory or 15 for an EF and returns that
	 * length; bytes 2 and 3 hold the size (FF FF for a directory), bytes 4 and 5 the FID, and byte
	 * 6 the type, 01 MF, 02 DF or 04 EF.
	 */
	static short getFCI_2G(final File file, final byte[] buf, final short offset) {
		short fciLen;
		byte fileType;
		short fileSize;

		if (isDir(file)) {
			fciLen = 23;
			Util.arrayFillNonAtomic(buf, offset, fciLen, (byte) 0x00);
			if (file.fid == MF_FID) {
				fileType = (byte) 0x01;
			} else {
				fileType = (byte) 0x02;
			}
			fileSize = -1;
			buf[(short) (offset + 12)] = 0x0A;
			buf[(short) (offset + 13)] = 0x1B;

			if (Wdss.getChv1Status() == 0) {
				buf[(short) (offset + 13)] |= 0x80;
			}

			// Only children with 2G data are counted.
			short subDfNum = 0;
			short subEfNum = 0;
			File tmpfile = file.child;
			while (tmpfile != null) {
				if (is2G(tmpfile)) {
					if (isDir(tmpfile)) {
						subDfNum += 1;
					} else {
						subEfNum += 1;
					}
				}
				tmpfile = tmpfile.next;
			}
			buf[(short) (offset + 14)] = (byte) subDfNum;
			buf[(short) (offset + 15)] = (byte) subEfNum;
			buf[(short) (offset + 16)] = Wdss.getChvCount(file);
			Wdss.getPinStatus(file, buf, (short) (offset + 18));
		} else {
			fciLen = 15;
			Util.arrayFillNonAtomic(buf, offset, fciLen, (byte) 0x00);
			fileType = (byte) 0x04;
			fileSize = file.getEfFileSize();

			if (isCycRecStr(file)) {
				buf[(short) (offset + 7)] = (byte) ((file.fci[4] >> 1) & 0x40);
			}

			// Bytes 8 and 10 pack low nibbles of fci bytes 0 to 3, the C1 bytes after the status,
			// in pairs; for example fci 01 03 gives 0x13. Byte 9 uses fci[4] only for a cyclic EF.
			buf[(short) (offset + 8)] = (byte) (((file.fci[0] << 4) & 0xF0) | (file.fci[1] & 0x0F));

			if (isCycRecStr(file)) { // add file number record
				buf[(short) (offset + 9)] = (byte) (((file.fci[4] << 4) & 0xF0) | (0x0F));
			} else {
				buf[(short) (offset + 9)] = (byte) (0xFF);
			}
			buf[(short) (offset + 10)] = (byte) (((file.fci[2] << 4) & 0xF0) | (file.fci[3] & 0x0F));
			buf[(short) (offset + 11)] = file.getSimFileStatus();
			buf[(short) (offset + 12)] = 0x02;

			// Byte 13 holds the structure: 00 transparent (left from the fill), 01 fixed, 03
			// cyclic; byte 14 holds the record length.
			if (isFixRecStr(file)) {
				buf[(short) (offset + 13)] = 0x01;
			} else if (isCycRecStr(file)) {
				buf[(short) (offset + 13)] = 0x03;
			}

			if (isRecStr(file)) {
				buf[(short) (offset + 14)] = (byte) file.getEfRecLen();
			}
		}
		Util.setShort(buf, (short) (offset + 2), fileSize);
		Util.setShort(buf, (short) (offset + 4), file.fid);
		buf[(short) (offset + 6)] = fileType;
		return fciLen;
	}

	/**
	 * Keeps only the low status bit.
	 */
	static byte getFileStatus2G(File curfile) {
		byte fileStatus;

		fileStatus = curfile.getSimFileStatus();
		fileStatus &= 0x01;

		return fileStatus;
	}

	/**
	 * True when status bit 0x01 or 0x04 is set; status 0x04 allows access, 0x02 does not.
	 */
	static boolean ableReadWrite2G(File curfile) {
		byte fileStatus;

		fileStatus = curfile.getSimFileStatus();
		if ((fileStatus & 0x05) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Changes only bit 0x01 and keeps the rest.
	 */
	static void setFileStatus2G(final File curfile, final byte validFlag) {
		byte fileStatus;

		fileStatus = curfile.getSimFileStatus();
		if (validFlag != 0) {
			fileStatus |= (byte) 0x01;
		} else {
			fileStatus &= (byte) 0xFE;
		}

		curfile.setSimFileStatus(fileStatus);
	}

	/**
	 * Transient 32-byte scratch, cleared on card reset; getFileType and scanA5 fill it, and
	 * create, fillDefaultValue and resize read it, so it is meaningful only until the next parse.
	 */
	private static byte[] fileSystemBuf;
	/**
	 * Persistent body of every EF_ATR created under the MF.
	 */
	static byte[] fileATRContent;

	/*---------------MF file system-----------------*/
	private File parent;
	/**
	 * Head of the child list; siblings are chained through next and previous, newest first.
	 */
	private File child;
	private File previous;
	private File next;
	/**
	 * A byte[] for a plain EF, a FileBody for a mapped EF or its target, or a WDPinStore for a
	 * directory.
	 */
	private Object filebody;

	/**
	 * Low three bits hold the type code; 0x04 marks every EF, 0x10 shareable, 0x20 mapped, 0x40
	 * has 2G data, 0x80 3G.
	 */
	private short fileType;

	/**
	 * Compact copy of the creation template laid out as create builds it, read back through the
	 * offset helpers.
	 */
	private byte[] fci;// for ul
	private short fid;

}
