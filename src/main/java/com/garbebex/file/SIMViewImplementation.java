/*
 * Implements the toolkit SIMView interface over the card's file system. Each instance keeps its
 * own selection in a transient file list, a one-byte record context, and the access domain it was
 * built with. getSimView binds a new view to the calling applet's first access domain. select and
 * openFile move the selection by FID within the current DF. Read, update, seek and increase go
 * through contextCheck, while invalidate and rehabilitate go through changeFileState; both require
 * a selected EF and a passing checkSimAccessDomain before the file is touched.
 */
package com.garbebex.file;

import com.sun.javacard.impl.ApduAccessDomain;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.garbebex.care.Care;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.access.SIMView;
import sim.access.SIMViewException;

import uicc.access.UICCException;

public class SIMViewImplementation implements SIMView {
	/**
	 * Per-view selection slots, sized to ChannelMgr.PER_CH_MAX_FILE_NUM and cleared on reset;
	 * always handed to ChannelMgr with offset 0 to read or store the current DF and EF.
	 */
	private Object[] fileList;
	/**
	 * One transient byte shared by record operations: seek keeps its last found record number
	 * here, and setCurFile resets it to 0 whenever the selection changes.
	 */
	private byte[] context;
	/**
	 * Access domain of the owning applet, handed to Wdss before every access-condition check.
	 */
	private ApduAccessDomain adObject;

	/**
	 * A null domain allocates nothing, so fileList and context stay null; otherwise both transient
	 * arrays are created, and a null result raises ISOException reason 2.
	 */
	private SIMViewImplementation(ApduAccessDomain accessDomain) {
		if (accessDomain == null) {
			return;
		}
		adObject = accessDomain;
		fileList = JCSystem.makeTransientObjectArray(ChannelMgr.PER_CH_MAX_FILE_NUM,
				JCSystem.CLEAR_ON_RESET);
		if (fileList == null) {
			ISOException.throwIt((short) 2);
		}

		context = JCSystem.makeTransientByteArray((short) 1,
				JCSystem.CLEAR_ON_RESET);
		if (context == null) {
			ISOException.throwIt((short) 2);
		}
	}

	/**
	 * Builds a view with no access domain and registers it through NativeMethods.setJCREentry
	 * before returning it.
	 */
	public static SIMViewImplementation getFreeSimView() {
		SIMViewImplementation theSimView = new SIMViewImplementation(null);
		NativeMethods.setJCREentry(theSimView, true);
		return theSimView;
	}

	/**
	 * Identifies the caller through ViewMethod.checkContext, takes slot 0 of its ads array, and
	 * throws reason 3 when that slot is empty; each call returns a new view bound to that domain.
	 */
	public SIMView getSimView() {
		// Asks the runtime to reclaim unreachable objects before a new view and its transient
		// arrays are allocated.
		JCSystem.requestObjectDeletion();
		byte appId = ViewMethod.checkContext();
		ToolKitAppletInfo appInfo = (ToolKitAppletInfo) AppletMgr
				.getTelInfo(appId);
		ApduAccessDomain accessObject = (ApduAccessDomain) appInfo.ads[0];
		if (accessObject == null) {
			ISOException.throwIt((short) 3);
		}
		SIMViewImplementation simViewObject = new SIMViewImplementation(
				accessObject);
		if (simViewObject == null) {
			ISOException.throwIt((short) 2);
		}
		return simViewObject;
	}

	public File getCurrentEf() throws UICCException {
		return ChannelMgr.getCurFileInContext(false, fileList,
				(short) 0);
	}

	/**
	 * Falls back to the MF when no DF is recorded and writes it into fileList[0], so the view's
	 * context then starts at the MF.
	 */
	public File getCurrentDf() throws UICCException {
		File fileObject = ChannelMgr.getCurFileInContext(true, fileList,
				(short) 0);
		if (fileObject != null) {
			return fileObject;
		}
		fileList[0] = Care.mf;
		return Care.mf;
	}

	/**
	 * Clearing context[0] makes a following seek start again from record 0 rather than from a hit
	 * in the previously selected file.
	 */
	public void setCurFile(File df, File ef) {
		ChannelMgr.setFileContext(df, ef, fileList, (short) 0);
		context[0] = 0;
		return;
	}

	/**
	 * Builds the 2G FCI into Care.workBuf at offset 0, then copies at most fciLength bytes; for
	 * example, a 22-byte FCI with fciLength 30 copies and returns 22, and with fciLength 10 it
	 * copies 10.
	 */
	private short getFCI(File selectFile, byte[] fci, short fciOffset,
			short fciLength) {
		short fciLen = File.getFCI_2G(selectFile, Care.workBuf, (short) 0);
		if (fciLength > fciLen) {
			fciLength = fciLen;
		}
		Util.arrayCopy(Care.workBuf, (short) 0, fci, fciOffset, fciLength);
		return fciLength;
	}

	/**
	 * The FID is resolved relative to the current DF; a missing or non-2G file gives
	 * FILE_NOT_FOUND. A DF becomes the current DF with no EF, while an EF becomes current under
	 * the unchanged DF.
	 */
	private File openFile(short fid) {
		File fileObject;
		File currentDf = getCurrentDf();
		fileObject = File.selectByFid(currentDf, fid);
		if (fileObject == null || !File.is2G(fileObject)) {
			SIMViewException.throwIt(SIMViewException.FILE_NOT_FOUND);
		}
		if (File.isDir(fileObject)) {
			setCurFile(fileObject, null);
		} else {
			setCurFile(currentDf, fileObject);
		}
		return fileObject;
	}

	@Override
	public void select(short fid) throws SIMViewException {
		openFile(fid);
	}

	@Override
	public short select(short fid, byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		// Buffer arguments are checked before openFile, so a rejected buffer is caught before the
		// selection moves.
		NativeMethods.checkArrayArgs(fci, fciOffset, fciLength);
		File selectFile = openFile(fid);
		return getFCI(selectFile, fci, fciOffset, fciLength);
	}

	@Override
	public short status(byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		// Reports the current DF, or the MF when none is recorded.
		return getFCI(getCurrentDf(), fci, fciOffset, fciLength);
	}

	/**
	 * Two stages: the domain must first give WDSS_AUTH_FREE from setSimAccessDomainParam,
	 * otherwise AC_NOT_FULFILLED is thrown; only then is the access mode checked against the EF,
	 * and the Wdss result is returned for callers to compare with WDSS_OK.
	 */
	byte checkSimAccessDomain(File currentEf, byte amByte) {
		if (Wdss.setSimAccessDomainParam(adObject) != Wdss.WDSS_AUTH_FREE) {
			SIMViewException.throwIt(SIMViewException.AC_NOT_FULFILLED);
		}
		return Wdss.authenSimAccessMode(currentEf, amByte);
	}

	/**
	 * The order fixes which error an applet sees: no EF, then wrong structure, then an invalidated
	 * file, then unmet access conditions.
	 */
	private File contextCheck(short fileType, byte amByte) {
		File currentEf = getCurrentEf();
		if (currentEf == null) {
			SIMViewException.throwIt(SIMViewException.NO_EF_SELECTED);
		}
		if (!File.checkFileType(currentEf, fileType)) {
			SIMViewException.throwIt(SIMViewException.FILE_INCONSISTENT);
		}
		if (File.getFileStatus2G(currentEf) == File.INVALIDATE) {// 无效
			SIMViewException.throwIt(SIMViewException.INVALIDATION_STATUS_CONTRADICTION);
		}
		if (checkSimAccessDomain(currentEf, amByte) != Wdss.WDSS_OK) {
			SIMViewException.throwIt(SIMViewException.AC_NOT_FULFILLED);
		}
		return currentEf;
	}

	@Override
	public short readBinary(short fileOffset, byte[] resp, short respOffset,
			short respLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		File currentEf = contextCheck(File.FILE_TYPE_EF_BIN, Wdss.WDSS_SIM_AM_READ);
		short ex = ViewMethod.readBinary(currentEf, fileOffset, resp,
				respOffset, respLength);
		ViewMethod.simViewCheckEx(ex);
		// Returns the offset just past the requested bytes, e.g. respOffset 5 and respLength 10
		// give 15.
		return (short) (respOffset + respLength);
	}

	@Override
	public void updateBinary(short fileOffset, byte[] data, short dataOffset,
			short dataLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		File currentEf = contextCheck(File.FILE_TYPE_EF_BIN, Wdss.WDSS_SIM_AM_UPDATE);
		short ex = ViewMethod.updateBinary(currentEf, fileOffset, data,
				dataOffset, dataLength);
		ViewMethod.simViewCheckEx(ex);
	}

	@Override
	public short readRecord(short recNumber, byte mode, short recOffset,
			byte[] resp, short respOffset, short respLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		File currentEf = contextCheck(File.FILE_TYPE_EF_REC, Wdss.WDSS_SIM_AM_READ);
		short ex = ViewMethod.readRecord(currentEf, recNumber, mode, recOffset,
				resp, respOffset, respLength, context, true);
		ViewMethod.simViewCheckEx(ex);
		return (short) (respOffset + respLength);
	}

	@Override
	public void updateRecord(short recNumber, byte mode, short recOffset,
			byte[] data, short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		File currentEf = contextCheck(File.FILE_TYPE_EF_REC, Wdss.WDSS_SIM_AM_UPDATE);
		short ex = ViewMethod.updateRecord(currentEf, recNumber, mode,
				recOffset, data, dataOffset, dataLength, context);
		ViewMethod.simViewCheckEx(ex);
	}

	@Override
	public short seek(byte mode, byte[] patt, short pattOffset, short pattLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {

		File currentEf = contextCheck(File.FILE_TYPE_EF_FIX, Wdss.WDSS_SIM_AM_SEEK);

		NativeMethods.checkArrayArgs(patt, pattOffset, pattLength);

		// the last found record number is kept in context[0]
		short currentRec = (short) (context[0] & 0xff);
		// Starts from the last found record; for example, a previous hit on record 3 leaves
		// context[0] at 3, so 3 is passed as the starting record.
		short searchNo = SIMMethod.seekRecordImplement(currentEf, currentRec,
				(short) 0, mode, patt, pattOffset, pattLength, false);
		// Stored as a byte, so the & 0xff on the next read brings values up to 255 back as
		// unsigned.
		context[0] = (byte) searchNo;
		return searchNo;
	}

	@Override
	public short increase(byte[] incr, short incrOffset, byte[] resp,
			short respOffset) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {

		File currentEf = contextCheck(File.FILE_TYPE_EF_CYC, Wdss.WDSS_SIM_AM_INCREASE);
		byte[] fci = File.getFciBuf(currentEf);
		// Besides being cyclic, the EF's FCI byte 4 must have bit 0x80 set, otherwise
		// FILE_INCONSISTENT is thrown.
		if ((fci[4] & 0x80) != 0x80) {
			SIMViewException.throwIt(SIMViewException.FILE_INCONSISTENT);
		}
		// The increment value is always taken as 3 bytes from incr.
		return ViewMethod.increase(false, currentEf, incr, incrOffset,
				(short) 3, resp, respOffset, context);
	}

	/**
	 * Unlike contextCheck, this skips the type and invalid-status checks and runs the access check
	 * first, so asking for the state a file already has fails with
	 * INVALIDATION_STATUS_CONTRADICTION only once access is granted.
	 */
	private void changeFileState(byte state, byte amByte) {
		File currentEf = getCurrentEf();
		if (currentEf == null) {
			SIMViewException.throwIt(SIMViewException.NO_EF_SELECTED);
		}

		if (checkSimAccessDomain(currentEf, amByte) != Wdss.WDSS_OK) {
			SIMViewException.throwIt(SIMViewException.AC_NOT_FULFILLED);
		}

		if (File.getFileStatus2G(currentEf) == state) {
			SIMViewException.throwIt(SIMViewException.INVALIDATION_STATUS_CONTRADICTION);
		}
		File.setFileStatus2G(currentEf, state);
	}

	@Override
	public void invalidate() throws SIMViewException {
		changeFileState(File.INVALIDATE, Wdss.WDSS_SIM_AM_INVALID);
	}

	@Override
	public void rehabilitate() throws SIMViewException {
		changeFileState(File.NOT_INVALIDATED, Wdss.WDSS_SIM_AM_REHABILITATE);
	}
}
