/*
 * Keeps the per-logical-channel selection state of the card file system in two clear-on-reset
 * buffers. contextBuf holds a 7-byte record per channel (app id, record pointer, current DF index,
 * local PIN bits) and the app-id table; fileListBuf holds each channel's path from its root down
 * to the current EF. A selection runs setChannelApp, then setChannelFile, which calls
 * setFileContext and hands the new depth to setSecurityContext through Care.workBuf[255].
 * Cross-channel checks scan channels 0 to 3 and a table of registered file views keyed by app id.
 * syncSeID and setKeyStatus maintain static PIN status bitmasks, and init must run before anything
 * else.
 */
package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;
import com.garbebex.care.UiccConfig;
import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class ChannelMgr {
	public static final byte MAX_CHANNEL_NUM = 4;
	public static final byte MAX_DF_LEVEL = 4;
	/**
	 * Equals MAX_CHANNEL_NUM, so it names the fifth record and file-list window, index 4, which
	 * lies past the channels 0 to 3 that the cross-channel scans visit.
	 */
	public static final byte RFM_CHANNEL_NO = 4;
	/**
	 * init creates it with 43 bytes: 35 bytes of channel records, 4 bytes at 35, then 4 app-id
	 * bytes at 39.
	 */
	public static byte[] contextBuf = null;
	
	//context struct
	public static final short OFF_CHANNEL_CONTEXT = 0;
	public static final short PERCH_APP_ID = 0;
	public static final short PERCH_REC_NUM = 1;
	public static final short PERCH_DF_INDEX = 2;
	public static final short PERCH_LOCAL_PIN_STATUS = 3;
	/**
	 * 3 + 4 = 7 bytes per channel: app id at 0, record pointer at 1, DF index at 2, and from 3 one
	 * local PIN status byte per DF level.
	 */
	public static final short PER_CHANNEL_CONTEXT_LEN = (short)(PERCH_LOCAL_PIN_STATUS + MAX_DF_LEVEL);
	/**
	 * 7 × 5 = 35 bytes, one record for each of channels 0 to 4.
	 */
	public static final short LEN_CHANNEL_CONTEXT = PER_CHANNEL_CONTEXT_LEN * (short)(MAX_CHANNEL_NUM + 1) ;
	
	
	//wdss param
	@RamField(type = RamFieldType.RTR)
	static byte	g_seId;
	@RamField(type = RamFieldType.RTR)
	static byte g_universalPinStatus;
	@RamField(type = RamFieldType.RTR)
	static byte g_appPinStatus;
	@RamField(type = RamFieldType.RTR)
	static byte g_admLStatus;
	@RamField(type = RamFieldType.RTR)
	static byte g_admHStatus;
	@RamField(type = RamFieldType.RTR)
	static byte g_chvLStatus;
	@RamField(type = RamFieldType.RTR)
	static byte g_chvHStatus;
	public static final short OFF_WDSS_PARAM = OFF_CHANNEL_CONTEXT + LEN_CHANNEL_CONTEXT;
	
	//wdss cmd param
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_type;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_seId;	
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_universal;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_app;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_admL;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_admH;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_local;	
	
	/**
	 * Same offset as OFF_WDSS_PARAM, 35.
	 */
	public static final short OFF_WDSS_CMD_HEAD = OFF_WDSS_PARAM;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_repFlag;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_rfmAD;	
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_chvL;
	@RamField(type = RamFieldType.RTR)
	static byte g_wdss_chvH;
	
	/**
	 * Reserves offsets 35 to 38, so the app-id table starts at 39.
	 */
	public static final short LEN_WDSS_PARAM = 4;
	@RamField(type = RamFieldType.RTR)
	static byte g_chNo;	
	@RamField(type = RamFieldType.RTR)
	static byte g_apduCla;
	@RamField(type = RamFieldType.RTR)
	static byte g_apduIns;
	@RamField(type = RamFieldType.RTR)
	static byte g_apduP1;
	@RamField(type = RamFieldType.RTR)
	static byte g_apduP2;	
	@RamField(type = RamFieldType.RTR)
	static short g_apduP3;
	
	/**
	 * 0 + 35 + 4 = 39; holds one app id byte for each of channels 0 to 3, written by
	 * setChannelApp.
	 */
	public static final short OFF_CHANNEL_APPID = OFF_CHANNEL_CONTEXT + LEN_CHANNEL_CONTEXT + LEN_WDSS_PARAM;
	public static final short LEN_CHANNEL_APPID = MAX_CHANNEL_NUM;
	
	/**
	 * 35 + 4 + 4 = 43 bytes.
	 */
	public static final short CONTEXT_BUF_LEN = OFF_WDSS_PARAM + LEN_WDSS_PARAM + LEN_CHANNEL_APPID;
	
	//transient fileList
	private static Object[] fileListBuf = null;
	
	/**
	 * Five slots per channel: setFileContext puts the DF levels first and the EF right after the
	 * deepest DF, so the EF's slot index equals the DF depth.
	 */
	public static final short PER_CH_MAX_FILE_NUM = (short)(MAX_DF_LEVEL + 1);
	
	public static final short OFF_CH_FILE_LIST = 0;
	/**
	 * 5 × 5 = 25 slots; initChannelFileList, getCurrentPath and fileIsUsedInPath compute a
	 * channel's window start inline as channel × 5.
	 */
	public static final short LEN_CH_FILE_LIST = PER_CH_MAX_FILE_NUM * ((short) (MAX_CHANNEL_NUM + 1));
	
	/**
	 * Scratch slots 25 to 29, where setFileContext stores a DF and its ancestors in child-to-root
	 * order.
	 */
	public static final short OFF_TMP_FILE_LIST = LEN_CH_FILE_LIST;
	public static final short LEN_TMP_FILE_LIST = PER_CH_MAX_FILE_NUM;
	
	/**
	 * A single slot at 30, written by setRfmRoot.
	 */
	public static final short OFF_RFM_ROOT = OFF_TMP_FILE_LIST + LEN_TMP_FILE_LIST;
	public static final short LEN_RFM_ROOT = 1;
	
	/**
	 * 30 + 1 = 31 slots.
	 */
	public static final short FILE_LIST_BUF_LEN = OFF_RFM_ROOT + LEN_RFM_ROOT; 
	
	//wdss default file view object list
	private static Object[] fileViewBuf = null;
	/**
	 * Parallel to fileViewBuf: entry i is the app id that owns view i, and -1 marks a free slot.
	 */
	static byte[] fileViewAppIdBuf = null; 
	
	
	private ChannelMgr() {
		
	}
	
	/**
	 * Each buffer is created only while still null, so repeated calls keep existing state; the
	 * context and file-list buffers are transient, while the two view tables are persistent
	 * arrays.
	 */
	public static void init(){
		
		if (contextBuf == null) {
			contextBuf = JCSystem.makeTransientByteArray(CONTEXT_BUF_LEN, JCSystem.CLEAR_ON_RESET);
		}
		
		if(fileListBuf == null) {
			fileListBuf = JCSystem.makeTransientObjectArray(FILE_LIST_BUF_LEN, JCSystem.CLEAR_ON_RESET);
		}
		
		//wdss table
		if (fileViewBuf == null) {
			fileViewBuf = new Object[UiccConfig.FILE_VIEW_MAX_NUM];
		}
		
		if (fileViewAppIdBuf == null) {
			fileViewAppIdBuf = new byte[UiccConfig.FILE_VIEW_MAX_NUM];
			// Every slot starts free, which the search in setAppIdFileViewTable depends on.
			Util.arrayFillNonAtomic(fileViewAppIdBuf, (short)0, UiccConfig.FILE_VIEW_MAX_NUM, (byte)-1);
		}
	}
	
	/**
	 * Recomputes the status bitmasks from the MF's PIN store, first the universal key 17 and then
	 * app keys 1 to 8. g_seId ends at 1 only if no app key has flag 0x80 and no flag-0 app key is
	 * met while the universal flag differs from 1.
	 */
	public static void syncSeID() {
		WDPinStore pinObject = File.getDfPinObj(Care.mf);
		byte tmpPinRec;
		byte tmpPinStatus = 0;
		byte universalPinStatus = 0;
		
		// Without a PIN store, every status byte becomes -1, all eight bits set, and g_seId
		// becomes 1.
		if (pinObject == null) {
			g_seId = 1;
			g_universalPinStatus = -1;
			g_appPinStatus = -1;
			g_admLStatus = -1;
			g_admHStatus = -1;
			return;
		}
		
		tmpPinRec = pinObject.getPinBodyIndexNoExcep(WDPinStore.TYPE_3G_PIN, (byte)17);
		if (tmpPinRec != -1) {
			universalPinStatus = pinObject.getPinValidFlag(tmpPinRec);
		} else {
			universalPinStatus = 0;
			g_universalPinStatus = 1;
		}
		
		g_seId = 1;
		
		// Reset on each call; becomes 1 once any app key has flag 0x80.
		g_wdss_repFlag = 0;

		// Bits are only set or cleared per key and never reset as a whole, so a key with any other
		// flag keeps its bit from earlier calls; a missing key 3 sets bit 2, 1 << 2 = 0x04.
		for (byte i = 1; i <= 8; i++) {
			tmpPinRec = pinObject.getPinBodyIndexNoExcep(WDPinStore.TYPE_3G_PIN, i);

			if (tmpPinRec == -1) {
				g_appPinStatus |= 1 << (i-1);
				continue;
			}
			
			tmpPinStatus = pinObject.getPinValidFlag(tmpPinRec);
			
			if (tmpPinStatus == 0) {				
				if (universalPinStatus != 1) {
					g_seId = 0;
				}
				g_appPinStatus |= 1 << (i-1);
			} else if (tmpPinStatus == (byte)0x80) {
				g_seId = 0;
				g_wdss_repFlag = 1;
				// For flag 0x80 the bit follows g_universalPinStatus: nonzero sets it, zero clears
				// it.
				if(g_universalPinStatus != 0){
					g_appPinStatus |= 1 << (i-1);
				} else{
					g_appPinStatus &= ~(1 << (i-1));					
				}
			}
		}
		
	}
		

	/**
	 * Empties the channel's five slots first, then makes root level 0; the DF index in the context
	 * record is left unchanged.
	 */
	public static void initChannelFileList(byte channelNum, File root) {
		clearChannelFileList(channelNum);
		short offset = (short)(channelNum * PER_CH_MAX_FILE_NUM);
		fileListBuf[offset] = root;
	}
	
	static native short getChannelContextBegin(byte channelNum);
	static native short getChannelFileBegin(byte channelNum);
	/**
	 * Nulls all five slots from the offset returned by the native getChannelFileBegin.
	 */
	public static void clearChannelFileList(byte channelNum) {
		short offset = getChannelFileBegin(channelNum);		
		for (byte i = 0; i < PER_CH_MAX_FILE_NUM; i++ ) {
			fileListBuf[(byte)(offset + i)] = null;
		}
	}	
	
	/**
	 * Zeroes the 35 / 5 − 1 = 6 bytes after the app id (record pointer, DF index and four local
	 * PIN bytes), so the channel restarts at DF index 0 with every local PIN bit clear.
	 */
	public static void initChannelContext(byte channelNum, byte appId) {
		short offset = getChannelContextBegin(channelNum);
		Util.arrayFillNonAtomic(contextBuf, (short) (offset + PERCH_REC_NUM), (short)(LEN_CHANNEL_CONTEXT / (short)(MAX_CHANNEL_NUM + 1) - 1), (byte)0);
		contextBuf[offset] = appId;
	}
	
	/**
	 * The destination takes the source's app id, DF index and local PIN bits, but its record
	 * pointer restarts at 0; the file list is not copied.
	 */
	public static void copyChannelContext(byte srcChannelNum, byte desChannelNum) {
		short offSrc = getChannelContextBegin(srcChannelNum);
		short offDes = getChannelContextBegin(desChannelNum);
		Util.arrayCopyNonAtomic(contextBuf, offSrc, contextBuf, offDes, PER_CHANNEL_CONTEXT_LEN);
		contextBuf[(short)(offDes + PERCH_REC_NUM)] = (byte)0;
	}
	
	/**
	 * Deselects channelID and selects theAppID on it before any buffer changes, then records the
	 * app id at 39 + channelID, resets the context record and roots the file list at root.
	 */
	public static void setChannelApp(byte channelID,byte theAppID,File root) {
		PrivAccess.deselectOnly(channelID);
		PrivAccess.selectOnlySub(channelID, theAppID);

		//set app info
		contextBuf[(short)(OFF_CHANNEL_APPID + channelID)] = theAppID;
		//set channel context buffer
		initChannelContext(channelID, theAppID);
		//set channel file list 
		initChannelFileList(channelID, root);
	}

	/**
	 * CLA 0xA0 selects app id 1 and sets native flag 5, which isInGsmContext reads; any other CLA
	 * selects app id 2 without clearing that flag. Either way channel 0 is rooted at Care.mf.
	 */
	public static void setBaseChannel2G3G() {
		if (Loop.theAPDUBuffer[0] == (byte)0xa0) {
			NativeMethods.setFlag((byte)5, true);
			ChannelMgr.setChannelApp((byte)0, (byte)1, Care.mf);
		} else {
			ChannelMgr.setChannelApp((byte)0, (byte)2, Care.mf);
		}
	}
	
	public static boolean isInGsmContext() {
		return NativeMethods.getFlag((byte)5);
	}
	
	/**
	 * Reads the app id from byte 0 of the record for the channel coded in the current CLA; only
	 * app type 3 yields a file, taken from AppletMgr.getTelInfo, and every other type gives null.
	 */
	public static File getCurrentChannelADF() {
		short index = ChannelMgr.getChannelContextBegin(APDU.getCLAChannel());
		byte appID = ChannelMgr.contextBuf[index];
		byte appType = AppletMgr.getAppType(appID);

		if (appType == 3) {
			return (File)AppletMgr.getTelInfo(appID);
		}

		return null;
	}

	//writes length + AID at off, returns the offset behind the AID
	public static short getCurrentChannelAID(byte[] outBuf, short off) throws ISOException {
		// Throws SW_FILE_NOT_FOUND, 0x6A82, when the channel holds no ADF.
		File adf = getCurrentChannelADF();
		if (adf == null) {
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}
		byte aidLen = File.getAdfAid(adf, outBuf, (short)(off + 1));
		outBuf[off] = aidLen;
		// Example: off 10 with a 16-byte AID fills bytes 10 to 26 and returns 27.
		return (short)(off + aidLen + 1);
	}


	/**
	 * The EF sits one slot past the current DF: with DF index 2 it is read from slot 3 of the
	 * window.
	 */
	public static File getChannelEf(short channelNo) {
		short fileIndex = getChannelFileBegin((byte) channelNo);
		short contextIndex = getChannelContextBegin((byte) channelNo);
		short efIndex = (short)(contextBuf[(short)(contextIndex + PERCH_DF_INDEX)] + 1);
		return (File)fileListBuf[(short)(fileIndex + efIndex)];
	}
	
	/**
	 * Depends on g_chNo, so setApduParam must run first; the same holds for every CurCh helper.
	 */
	static File getCurChEf() {
		return getChannelEf(g_chNo);
	}
	
	public static File getChannelDf(short channelNo) {
		short fileIndex = getChannelFileBegin((byte) channelNo);
		short contextIndex = getChannelContextBegin((byte) channelNo);
		short dfIndex = contextBuf[(short)(contextIndex + PERCH_DF_INDEX)];
		return (File)fileListBuf[(short)(fileIndex + dfIndex)];
	}
	
	static File getCurChDf() {
		return getChannelDf(g_chNo);
	}	
	
	/**
	 * Writes two-byte big-endian FIDs, root first, and returns the offset after the last one. If
	 * slot 0 is not the MF, 3F00 and 7FFF stand in for it: ADF, 5F3A, 6F07, null writes 3F00 7FFF
	 * 5F3A 6F07 and returns sOffset + 8, at most six FIDs in all.
	 */
	public static short getCurrentPath(short channelNo, short sOffset, byte[] baBuffer) {
		byte index = (byte)(channelNo * PER_CH_MAX_FILE_NUM);
		byte i = 0;
		File fileObject = (File)fileListBuf[(short)(index + i)];

		//Fill MF fid
		if (fileObject != Care.mf) {
			Util.setShort(baBuffer, sOffset, (short)0x3f00);
			sOffset += 2;
			//Fill invalid fid
			Util.setShort(baBuffer, sOffset, (short)0x7fff);
			sOffset += 2;
			//Skip the first df
			i += 1;
		}

		for (; i <= MAX_DF_LEVEL; i++) {
			fileObject = (File)fileListBuf[(short)(index + i)];
			if (fileObject == null) {
				break;
			}

			Util.setShort(baBuffer, sOffset, File.getFid(fileObject));
			sOffset += 2;
		}
		return sOffset;
	}	
	
	//puts the path of df plus ef into fileList; returns the depth shared with the old path,
	//the new depth is left in Care.workBuf[255]
	static short setFileContext(File df, File ef, Object[] fileList, short fileOffset) {
		File fileObject = df;
		byte newDepth = 0;
		short commonDepth = 0, tmpFileBegin;
		
		//set file list buffer
		while (fileObject != null) {
			// newDepth counts the DF and all its ancestors; the depth must stay at most 4 so that
			// the EF written at slot newDepth stays inside the channel's five slots.
			fileListBuf[(short)(OFF_TMP_FILE_LIST + newDepth)] = fileObject;
			fileObject = File.getParent(fileObject);
			newDepth++;
		}
		
		// Points at the root, so tmpFileBegin − i is the level-i ancestor.
		tmpFileBegin = (short)(OFF_TMP_FILE_LIST + newDepth - 1);
		
		short i;
		
		// Example: old path MF, DF1, DF2, EF with new df DF3 under DF1 gives scratch DF3, DF1, MF
		// and newDepth 3; slots 0 and 1 match, so commonDepth is 2.
		for (i = 0; i < newDepth; i++) {
			fileObject = (File)fileList[(short)(fileOffset + i)];
			if (fileObject == null || fileObject != fileListBuf[(short)(tmpFileBegin - i)]) {
				break;
			}
			commonDepth++;
		}

		// Only levels from the first mismatch on are rewritten; in the example slot 2 becomes DF3,
		// slot 3 takes ef and slot 4 is nulled.
		for (; i < newDepth; i++) {
			fileList[(short)(fileOffset + i)] = fileListBuf[(short)(tmpFileBegin - i)];
		}
		
		//fill EF file info
		fileList[(short)(fileOffset + newDepth)] = ef;
		//fill null to end
		for (i = (short)(newDepth + 1); i < PER_CH_MAX_FILE_NUM; i++) {
			fileList[(short)(fileOffset + i)] = null;
		}
 	
		// Only commonDepth is returned, so newDepth travels through this byte, and a write to it
		// before setSecurityContext reads it would pass on a wrong depth.
		Care.workBuf[(short)255] = newDepth;
		return commonDepth;
	}
	
	/**
	 * Depth 3 gives DF index 2, the DF's slot. Local PIN bytes for levels commonDepth to 3 are
	 * cleared, and those of shared ancestors kept; commonDepth 2 clears record bytes 5 and 6.
	 */
	static void setSecurityContext(short commonDepth, short newDepth, byte[] context, short offset) { 
		context[(short)(offset + PERCH_REC_NUM)] = 0;
		context[(short)(offset + PERCH_DF_INDEX)] = (byte)(newDepth - 1);
		for (short i = commonDepth; i < MAX_DF_LEVEL; i++) {
			context[(short)(offset + PERCH_LOCAL_PIN_STATUS + i)] = 0;
		}	
	}
	
	public static void setChannelFile(byte channelNo, File df, File ef){
		short fileIndex = getChannelFileBegin(channelNo);
		short contextIndex = getChannelContextBegin(channelNo);
		// setFileContext must come first, since it leaves the new depth in Care.workBuf[255] for
		// the next call.
		short commonDepth = setFileContext(df, ef, fileListBuf, fileIndex);
		
		setSecurityContext(commonDepth, Care.workBuf[(short)255],contextBuf, contextIndex);	
	}
	
	static void setCurChFile(File df, File ef) {
		setChannelFile(g_chNo, df, ef);
	}

	static void setCurDfInPath(File currentDf, short fileSource, Object fileRef){
		// Only channels 0 to 3 are scanned, so RFM_CHANNEL_NO is not among them. A channel whose
		// path passes through currentDf is cut back to it: currentDf becomes its DF, its record
		// pointer resets, deeper entries up to index 3 lose their file and local PIN status, and
		// the EF slot, index 4, is cleared too.
		for(short chNo = 0; chNo < MAX_CHANNEL_NUM; chNo++){
			// A fileSource outside 0 to 3 skips no channel.
			if(chNo != fileSource){
				short fileIndex = getChannelFileBegin((byte)chNo);
				for(byte level = 0; level < MAX_DF_LEVEL; level++){
					if(fileListBuf[(short)(fileIndex + level)] == currentDf){
						short contextIndex = getChannelContextBegin((byte)chNo);
						contextBuf[(short)(contextIndex + PERCH_REC_NUM)] = 0;
						contextBuf[(short)(contextIndex + PERCH_DF_INDEX)] = level;
						
						// Reusing level leaves it at MAX_DF_LEVEL, which also ends this channel's
						// scan after its first match.
						for(level++; level < MAX_DF_LEVEL; level++){
							fileListBuf[(short)(fileIndex + level)] = null;
							contextBuf[(short)(contextIndex + PERCH_LOCAL_PIN_STATUS + level)] = 0;
						}
						fileListBuf[(short)(fileIndex + MAX_DF_LEVEL)] = null;
					}
				}
			}

		}

		// Every registered view other than fileRef is then told through fileChangeInOther.
		for(short i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if ((fileViewBuf[i] != null) && (fileViewBuf[i] != fileRef)) {
				((FileViewImplementation)fileViewBuf[i]).fileChangeInOther(currentDf);
			}
		}
	}
	
	/**
	 * Scans slots 4 down to 0 and returns the deepest non-null entry whose directory flag equals
	 * needDir, or null if none matches.
	 */
	static File getCurFileInContext(boolean needDir, Object[] fileList, short offset) {
		File fileObject;

		for (short i = MAX_DF_LEVEL; i >= 0; i--) {
			fileObject = (File)fileList[(short)(offset + i)];
			if (fileObject == null) {
				continue;
			}

			if (File.isDir(fileObject) == needDir) {
				return fileObject;
			}			
		}

		return null;
	}
	
	/**
	 * Only the low byte is kept, and the getter masks it with 0xFF, so 0 to 255 survive: 200 is
	 * stored as −56 and read back as 200.
	 */
	static void setCurChRecPointer(short recNum) {
		short index = getChannelContextBegin(g_chNo);
		contextBuf[(short)(index + PERCH_REC_NUM)] = (byte)recNum;
	}
	
	static short getCurChRecPointer() {
		short index = getChannelContextBegin(g_chNo);
		return (short)(contextBuf[(short)(index + PERCH_REC_NUM)] & 0x00ff);
	}
	
	//resets record pointers on fileRec that lie behind recNum
	static void setRecPointer(File fileRec, short recNum) {
		short index;
		short oldNum;
		
		// For channels 0 to 3 whose EF is fileRec the pointer drops to 0 only when recNum is below
		// it: with recNum 3, a pointer at 5 resets while one at 3 stays.
		for (short i = 0; i < MAX_CHANNEL_NUM; i++) {
			index = getChannelContextBegin((byte)i);
			if (getChannelEf(i) == fileRec) {
				oldNum = (short)(contextBuf[(short)(index + PERCH_REC_NUM)] & 0x00ff);
				if (recNum < oldNum) {
					contextBuf[(short)(index + PERCH_REC_NUM)] = 0;	
				}
			}
		}

		// Registered views follow the same rule.
		for (short i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if (fileViewBuf[i] != null) {
				FileViewImplementation fileview = (FileViewImplementation)fileViewBuf[i];
				if ((fileview.getCurrentEf() == fileRec) && (recNum < fileview.getRecNo())) {
					fileview.setRecNo((byte)0);
				}
			}
		}
	}
	
	/**
	 * True when currentFile appears by reference in slots 0 to 3 of another channel's window, or
	 * in the path of any view other than fileRef.
	 */
	static boolean fileIsUsedInPath(File currentFile, short fileSource, Object fileRef){
		for(short chNo = 0, index; chNo < MAX_CHANNEL_NUM; chNo++){
			if(chNo != fileSource){
				index = (short)(chNo * PER_CH_MAX_FILE_NUM);
				for(byte i = 0; i < MAX_DF_LEVEL; i++){
					if(fileListBuf[(short)(index + i)] == currentFile){
						return true;
					}
				}
			}
		}
		
		for(short i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if ((fileViewBuf[i] != null) && (fileViewBuf[i] != fileRef)){
				if ( ((FileViewImplementation)fileViewBuf[i]).fileIsUsedInPath(currentFile) ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Matches the other channels' current DF or current EF, according to whether currentFile is a
	 * directory, and then every view other than fileRef.
	 */
	public static boolean fileIsUsedCur(File currentFile, short fileSource, Object fileRef) {
		boolean curFileIsDir = File.isDir(currentFile);
		for (short channelNo = 0; channelNo < MAX_CHANNEL_NUM; channelNo++) {
			if(channelNo != fileSource){
				if (curFileIsDir) {
					if (getChannelDf(channelNo) == currentFile) {
						return true;
					}				
				} else {
					if (getChannelEf(channelNo) == currentFile) {
						return true;
					}				
				}
			}
		}
		
		for(short i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if ((fileViewBuf[i] != null) && (fileViewBuf[i] != fileRef)){
				FileViewImplementation fileview = (FileViewImplementation)fileViewBuf[i]; 
				try {
					if (curFileIsDir) {
						if (fileview.getCurrentDfNotCheck() == currentFile) {
							return true;
						}				
					} else {
						if (fileview.getCurrentEf() == currentFile) {
							return true;
						}				
					}
				} catch (SecurityException e) {
					continue;
				}
			}
		}
		return false;
	}
	
	/**
	 * Index of the local PIN byte for the current DF level, record start + 3 + DF index; DF index
	 * 1 gives start + 4.
	 */
	static short getCurChLocalPinStatusIndex() {
		short index = ChannelMgr.getChannelContextBegin(g_chNo);
		return (short)(index + ChannelMgr.PERCH_LOCAL_PIN_STATUS + ChannelMgr.contextBuf[(short)(index + ChannelMgr.PERCH_DF_INDEX)]);
	}
	
	/**
	 * Outside the run phase it returns false at once. Otherwise it throws 0x6985 for a
	 * non-shareable file in use elsewhere, 0x6900 for a terminated DF above the file or LCSI 12,
	 * and 0x6283 for LCSI 4, so a normal return always gives false.
	 */
	public static boolean checkFileState(File file, byte channelNo, FileViewImplementation fileview) {
		boolean fileIsUsed = false;
		
		if (Care.inRunPhase()) {
			if (!File.isShareableFile(file)) {	
				fileIsUsed = fileIsUsedCur(file, channelNo, fileview);
				if (fileIsUsed) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				}
			}
			
			//LCSI
			if (File.isDfTerminatedInPath(File.getParent(file))) {
				ISOException.throwIt((short)0x6900);
			}
			
			byte lcsi = file.getUiccFileLcsi();
			if (lcsi == 12) {
				ISOException.throwIt((short)0x6900);	
			} else if (lcsi == 4) {
				ISOException.throwIt((short)0x6283); 
			}
		}
		return fileIsUsed;
	}

	/**
	 * Stores fileView in the first free slot and returns its index; appId −1 or a null view
	 * returns FILE_VIEW_MAX_NUM without change.
	 */
	public static short setAppIdFileViewTable(byte appId, Object fileView){
		short i;
		
		if (appId == -1 || fileView == null) {
			return UiccConfig.FILE_VIEW_MAX_NUM;
		}
		
		for (i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if (fileViewAppIdBuf[i] == -1) {
				fileViewAppIdBuf[i] = appId;
				fileViewBuf[i] = fileView;
				break;
			}
		}
		
		// Reached only with a full table: after NativeMethods.uiccGc runs over fileViewBuf, every
		// slot now null is freed and the search repeats, and FILE_VIEW_MAX_NUM still means no
		// slot.
		if (i == UiccConfig.FILE_VIEW_MAX_NUM) {
			NativeMethods.uiccGc(fileViewBuf);
			for (i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
				if (fileViewBuf[i] == null) {
					fileViewAppIdBuf[i] = -1;
				}
			}
			for (i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
				if (fileViewAppIdBuf[i] == -1) {
					fileViewAppIdBuf[i] = appId;
					fileViewBuf[i] = fileView;
					break;
				}
			}		
		}
		return i;
	}
	
	/**
	 * Frees every slot owned by appId, then requests object deletion so the dropped views can be
	 * reclaimed.
	 */
	public static void clearAppIdFileViewTable(byte appId){
		for (short i = 0; i < UiccConfig.FILE_VIEW_MAX_NUM; i++) {
			if ( fileViewAppIdBuf[i] == appId) {
				fileViewAppIdBuf[i] = -1;
				fileViewBuf[i] = null;
			}
		}	
				
		JCSystem.requestObjectDeletion();
	}
	
	/**
	 * 2G ids 1, 2 and 4 to 7 map to bit keyId of g_chvHStatus, and ids 8 to 14 to bit keyId − 8 of
	 * g_chvLStatus; other 2G ids change nothing.
	 */
	static void setKeyStatus(byte keyType, byte keyId, boolean setFlag) {		
		if (keyType == WDPinStore.TYPE_2G_PIN) {			
			if ((keyId >= 1 && keyId <= 2) || (keyId >= 4 && keyId <= 7)) {
				if (setFlag) {
					g_chvHStatus |= (1<<keyId);
				} else {
					g_chvHStatus &= ~(1<<keyId);
				}
			} else if(keyId >= 8 && keyId <= 14) {
				keyId -= 8;
				if (setFlag) {
					g_chvLStatus |= (1<<keyId);
				} else {
					g_chvLStatus &= ~(1<<keyId);
				}
			}
		} else if (keyType == WDPinStore.TYPE_3G_PIN) {
			// 3G id 17 maps to bit 0 of the universal byte, ids 1 to 8 to bits 0 to 7 of the app
			// byte, and ids 10 to 14 to bits 0 to 4 of g_admLStatus.
			if (keyId == 17) {
				keyId = 0;
				if (setFlag) {
					g_universalPinStatus |= (1<<keyId);
				} else {
					g_universalPinStatus &= ~(1<<keyId);
				}
			} else if (keyId >= 1 && keyId <= 8) {
				keyId--;
				if (setFlag) {
					g_appPinStatus |= (1<<keyId);
				} else {
					g_appPinStatus &= ~(1<<keyId);
				}
			} else if (keyId >= 10 && keyId <= 14) {
				keyId -= 10;
				if (setFlag) {
					g_admLStatus |= (1<<keyId);
				} else {
					g_admLStatus &= ~(1<<keyId);
				}
			} else if ((keyId & 0xF0) == 0x80) {
				// Ids 0x80 to 0x8F keep their low bits: 0x83 gives bit 2 of the current channel's
				// local PIN byte, 0x8B gives 11 − 5, bit 6 of g_admLStatus, and 0x8D gives bit 0
				// of g_admHStatus.
				keyId &= 0x1F;
				if (keyId >= 1 && keyId <= 8) {
					keyId--;
					if (setFlag) {
						contextBuf[ChannelMgr.getCurChLocalPinStatusIndex()] |= (1<<keyId);
					} else {
						contextBuf[ChannelMgr.getCurChLocalPinStatusIndex()] &= ~(1<<keyId);
					}
				} else if (keyId >= 10 && keyId <= 12) {
					keyId -= 5;
					if (setFlag) {
						g_admLStatus |= (1<<keyId);
					} else {
						g_admLStatus &= ~(1<<keyId);
					}
				} else if (keyId >= 13 && keyId <= 14) {
					keyId -= 13;
					if (setFlag) {
						g_admHStatus |= (1<<keyId);
					} else {
						g_admHStatus &= ~(1<<keyId);
					}		
				}		
			}
		}
	}
	
	public static void setRfmRoot(File root) {
		fileListBuf[OFF_RFM_ROOT] = root;
	}

	/**
	 * Returns the stored root only when File.isAdf accepts it, otherwise null.
	 */
	public static File getRfmRoot() {
		File tmpFile;
		tmpFile = (File)fileListBuf[OFF_RFM_ROOT];
		if (File.isAdf(tmpFile)) {
			return tmpFile;
		} else {
			return null;
		}
	}

	//cache all exchange params
	public static void setApduParam(byte chNo) {
		// Caches the channel and header bytes for the CurCh helpers; P3 comes from the Lc offset
		// as an unsigned 0 to 255.
		ChannelMgr.g_chNo = chNo;
		byte[] buf = Loop.theAPDUBuffer;
		ChannelMgr.g_apduCla = buf[ISO7816.OFFSET_CLA];
		ChannelMgr.g_apduIns = buf[ISO7816.OFFSET_INS];
		ChannelMgr.g_apduP1 = buf[ISO7816.OFFSET_P1];
		ChannelMgr.g_apduP2 = buf[ISO7816.OFFSET_P2];	
		ChannelMgr.g_apduP3 = (short)(buf[ISO7816.OFFSET_LC] & 0x00ff);
	}
}
