/*
 * Implements the UICC FileView and AdminFileView services. The factory methods read no fields of
 * the object they are called on: they check the caller's transient flag, applet context and
 * configured access domains, then build a view that holds its own selection path in fileList and a
 * one-byte record pointer in context. The stored fileViewType reuses the values 1 and 2, so views
 * built without an AID start at the MF and views built with an AID start at the ADF opened from
 * that AID. Each file operation first resolves the current DF or EF through ChannelMgr, then runs
 * contextCheck or checkUiccAccessDomain, and only after that delegates to File, ViewMethod or
 * UICCMethod. Selections and administrative changes end by writing the new DF and EF back with
 * setCurFile, and Care.workBuf serves as scratch space for FCP reads and for the create and resize
 * templates.
 */
package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.sun.javacard.impl.UiccAccessDomain;
import com.garbebex.care.Care;
import com.garbebex.care.CareUtil;
import com.garbebex.care.UiccConfig;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.framework.Util;

import uicc.access.FileView;
import uicc.access.UICCConstants;
import uicc.access.UICCException;
import uicc.access.fileadministration.AdminException;
import uicc.access.fileadministration.AdminFileView;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ViewHandler;

/**
 * 文件视图实现类，GetFileView，GetAdminFileView函数调用此类的对象
 * 	通过命令类型区分文件视图和管理文件视图
 *  通过选中的AID区分ADF文件视图和UICC文件视图
 *
 */
public final class FileViewImplementation implements FileView,AdminFileView,UICCConstants {

	/** createPin的ins */
	public static final byte INS_CREATE_PIN = 0x02;
	/** verifyPin的ins */
	public static final byte INS_VERIFY_PIN = 0x20;
	/** changePin的ins */
	public static final byte INS_CHANGE_PIN = 0x24;
	/** disablePin的ins */
	public static final byte INS_DISABLE_PIN = 0x26;
	/** enablePin的ins */
	public static final byte INS_ENABLE_PIN = 0x28;
	/** unblockPin的ins */
	public static final byte INS_UNBLOCK_PIN = 0x2C;
	/** createFile的ins */
	public static final byte INS_CREATE_FILE = (byte)0xE0;
	/** deleteFile的ins */
	public static final byte INS_DELETE_FILE = (byte)0xE4;
	/** deactivateFile的ins */
	public static final byte INS_DEACTIVATE_FILE = (byte)0x04;
	/** activateFile的ins */
	public static final byte INS_ACTIVATE_FILE = (byte)0x44;
	/** terminateDF的ins */
	public static final byte INS_TERMINATE_DF = (byte)0xE6;
	/** terminateEF的ins */
	public static final byte INS_TERMINATE_EF = (byte)0xE8;
	/** terminateCardUsage的ins */
	public static final byte INS_TERMINATE_CARD_USAGE = (byte)0xFE;
	/** resize的ins */
	public static final byte INS_RESIZE_FILE = (byte)0xD4;
	/** select命令的ins */
	public static final byte INS_SELECT_FILE = (byte)0xA4;
	/** status命令的ins */
	public static final byte INS_STATUS = (byte)0xF2;
	/** readBinary命令的ins */
	public static final byte INS_READ_BINARY = (byte)0xB0;
	/** updateBinary命令的ins */
	public static final byte INS_UPDATE_BINARY = (byte)0xD6;
	/** readRecord命令的ins */
	public static final byte INS_READ_RECORD = (byte)0xB2;
	/** updateRecord命令的ins */
	public static final byte INS_UPDATE_RECORD = (byte)0xDC;
	/** searchRecord命令的ins */
	public static final byte INS_SEARCH_RECORD = (byte)0xA2;
	/** increase命令的ins */
	public static final byte INS_INCREASE = (byte)0x32;

	/** fileviewList字段的值与index的对应关系 */
	private Object[] fileList;
	/**
	 * Single-byte record pointer, passed to ViewMethod's record calls and used by searchRecord; it
	 * is reset to 0 whenever the selection changes through setCurFile or fileChangeInOther.
	 */
	private byte[] context;

	/** FileView类型 */
	private byte fileViewType;

	/** fileView 对应的access domain */
	private UiccAccessDomain adObject;

	/** UICC FileView 文件视图类型 */
	public static final byte TYPE_UICC_FILEVIEW = 0x01;
	/** ADF FileView 文件视图类型 */
	public static final byte TYPE_ADF_FILEVIEW = 0x02;


	/** 文件视图 */
	private static final byte TYPE_FILEVIEW = 1;
	/** 管理文件视图 */
	private static final byte TYPE_ADMFILEVIEW = 2;


	/** ADF文件视图对应的ADF的AID */
	private AID fileviewAid = null;

	/**
	 * 本类构造对象主要用在操作命令中
	 * @param transientFlag
	 */
	private FileViewImplementation(byte transientFlag) {
		// A persistent view gets ordinary heap arrays. Any other flag that checkEvent accepts,
		// CLEAR_ON_RESET or CLEAR_ON_DESELECT, gets transient arrays of that kind, so the selected
		// path and the record pointer are cleared on that event.
		if (transientFlag == JCSystem.NOT_A_TRANSIENT_OBJECT) {
			fileList = new Object[ChannelMgr.PER_CH_MAX_FILE_NUM];
			context = new byte[1];
		} else {
			fileList = JCSystem.makeTransientObjectArray(ChannelMgr.PER_CH_MAX_FILE_NUM, transientFlag);
			context = JCSystem.makeTransientByteArray((short) 1, transientFlag);
			if (fileList == null || context == null) {
				SystemException.throwIt(SystemException.NO_TRANSIENT_SPACE);
			}
		}
		// Both arrays are bound to the context returned by NativeMethods.getPreviousContext and
		// marked with setJCREentry false, the same marking setFileViewParam later applies to the
		// view object itself.
		short con = NativeMethods.getPreviousContext();
		NativeMethods.setObjectContext(fileList, con);
		NativeMethods.setObjectContext(context, con);
		NativeMethods.setJCREentry(fileList, false);
		NativeMethods.setJCREentry(context, false);
	}

	/**
	 * 本类构造对象，主要用在GetFileView，GetAdminFileView的接口中
	 * @param transientFlag
	 * @param aid
	 */
	private FileViewImplementation(byte transientFlag,AID aid) {
		// The caller's AID object is kept by reference.
		this(transientFlag);
		this.fileviewAid = aid;
	}

	/**
	 *
	 * @param transientFlag
	 * @param aidBuf
	 * @param offset
	 * @param aidLength
	 */
	private FileViewImplementation(byte transientFlag,byte[] aidBuf,short offset,byte aidLength) {
		this(transientFlag);
		// A new AID object is built from the buffer bytes, so later writes to the caller's buffer
		// do not change the view's AID; it gets the same setJCREentry false marking as the arrays.
		this.fileviewAid = new AID(aidBuf,offset,aidLength);
		NativeMethods.setJCREentry(fileviewAid, false);
	}

	/**
	 * 构造空的FileView
	 */
	private FileViewImplementation(){
	}

	/**
	 * 获取一个空的FileView
	 * @return jcre entry的引用
	 */
	public static FileViewImplementation getFreeFileView(){
		// The empty view has no fileList, context, adObject or AID. The getFileView and
		// getAdminFileView factories read none of these fields, and this object is marked
		// setJCREentry true, unlike the views they create.
		FileViewImplementation theFileView = new FileViewImplementation();
		NativeMethods.setJCREentry(theFileView, true);
		return theFileView;
	}

	/** 获取记录指针 */
	short getRecNo() {
		// The byte is masked, as searchRecord reads it, so stored values 128 to 255 stay positive.
		return (short) (context[0] & 0xFF);
	}

	/**
	 * Stores the raw byte; getRecNo reads it back unsigned.
	 */
	void setRecNo(byte recNo) {
		context[0] = recNo;
	}

	/**
	 * 用于检查Transient标志是否正确
	 * @param transientFlag 待检查数据
	 */
	private static void checkEvent(byte transientFlag) {
		// Only the three JCSystem lifetimes are accepted. Any other value, for example 3, raises
		// ILLEGAL_VALUE before any access domain is looked up.
		switch (transientFlag) {
			case JCSystem.CLEAR_ON_RESET :
			case JCSystem.CLEAR_ON_DESELECT :
			case JCSystem.NOT_A_TRANSIENT_OBJECT :
				break;
			default :
				SystemException.throwIt(SystemException.ILLEGAL_VALUE);
				break;
		}
	}

	/**
	 * 获取应用APP的AID
	 * @return	APPID
	 */
	private static byte checkContext(byte transientFlag) {
		// Returns the caller's applet id from ViewMethod.checkContext. A CLEAR_ON_DESELECT view is
		// refused with ILLEGAL_TRANSIENT unless that applet is the one selected on the logical
		// channel of the current APDU.
		byte appId = ViewMethod.checkContext();
		if ((transientFlag == JCSystem.CLEAR_ON_DESELECT)
		&& (PrivAccess.getSelectedAppID(APDU.getCLAChannel()) != appId)) {
			SystemException.throwIt(SystemException.ILLEGAL_TRANSIENT);
		}
		return appId;
	}

	/**
	 * Type TYPE_UICC_FILEVIEW (1) picks the applet's ads list and any other type picks adminAds;
	 * callers pass TYPE_UICC_FILEVIEW for file views and TYPE_ADMFILEVIEW for admin views.
	 */
	private UiccAccessDomain[ ] getUiccAccessDomain(byte appId,byte type) {
		final ToolKitAppletInfo appInfo = (ToolKitAppletInfo)AppletMgr.getTelInfo(appId);
		if(type == TYPE_UICC_FILEVIEW) {
			return (UiccAccessDomain[])appInfo.ads;
		} else {
			return (UiccAccessDomain[])appInfo.adminAds;
		}
	}

	/**
	 * 检查对应的AccessDomain,寻找第一个不带AID的AccessDomain
	 * @param appId 应用标识
	 * @param type  AdminFileView or FileView
	 * @return 对应的UiccAccessDomain
	 */
	private UiccAccessDomain checkAdminFileViewAccess(byte appId,byte type) {
		// Linear scan for the first access domain with no AID. An empty array, or one in which
		// every entry has an AID, yields null, and each factory then returns a null view.
		final UiccAccessDomain[ ] accessObject = getUiccAccessDomain(appId,type);
		short index = 0;
		for (index = 0 ;index < accessObject.length;index++) {
			if (accessObject[index].getAID() == null) {
				break;
			}
		}
		if (index == accessObject.length) {
			return null;
		}
		return accessObject[index];
	}

	/**
	 * 检查对应的AccessDomain,寻找第一个适用于AID的AccessDomain
	 * @param appId 应用标识
	 * @param type  AdminFileView or FileView
	 * @return AID的UiccAccessDomain
	 */
	private UiccAccessDomain checkAdminFileViewAccess(byte appId,byte type,AID aid) {
		final UiccAccessDomain[ ] accessObject = getUiccAccessDomain(appId,type);
		short index = 0;
		// Entries without an AID are skipped, and the first entry whose AID equals the requested
		// one wins, so with two matching entries only the earlier entry's rights apply.
		for (index = 0 ;index < accessObject.length;index++) {
			final AID tmpAid = accessObject[index].getAID();
			if (tmpAid != null) {
				if(tmpAid.equals(aid)){ //比较AID
					break;
				}
			}
		}
		if (index == accessObject.length) {
			return null;
		}
		return accessObject[index];
	}

	/**
	 * 检查对应的AccessDomain,寻找第一个适用于AID的AccessDomain
	 * @param appId 应用标识
	 * @param type  AdminFileView or FileView
	 * @return AID的UiccAccessDomain
	 */
	private UiccAccessDomain checkAdminFileViewAccess(byte appId,byte type,byte[] buffer,short bOffset,byte bLength){
		final UiccAccessDomain[ ] accessObject = getUiccAccessDomain(appId,type);
		short index = 0;
		// Same search as the AID overload, but the comparison is made directly against bLength
		// bytes of the buffer, so an AID object is only created once a match has been found.
		for (index = 0 ;index < accessObject.length;index++) {
			final AID tmpAid = accessObject[index].getAID();
			if (tmpAid != null) {
				if(tmpAid.equals(buffer, bOffset, bLength)){
					break;
				}
			}
		}
		if (index == accessObject.length) {
			return null;
		}
		return accessObject[index];
	}
	/**
	 * 填入文件视图各个参数
	 * @param fileViewObject FileViewImplementation对象
	 * @param accessObject 条件ad对象
	 * @param appId 调用接口所在的应用id
	 * @param fileViewType 文件视图的类型
	 * @return
	 */
	private  FileViewImplementation setFileViewParam(FileViewImplementation fileViewObject,
			UiccAccessDomain accessObject,byte appId,byte fileViewType) {

		if(fileViewObject == null) {
			SystemException.throwIt(SystemException.NO_TRANSIENT_SPACE);
		}
		//视图属性的初始化
		fileViewObject.fileViewType = fileViewType;
		fileViewObject.adObject = accessObject;
		//设置映射表
		if(ChannelMgr.setAppIdFileViewTable(appId,fileViewObject) == UiccConfig.FILE_VIEW_MAX_NUM) {
			// When ChannelMgr.setAppIdFileViewTable returns UiccConfig.FILE_VIEW_MAX_NUM, the
			// factory hands out null even though the type and access domain were already written.
			return null;
		}

		// Only a view that got past the table step is marked with setJCREentry false and returned.
		NativeMethods.setJCREentry(fileViewObject, false);
		return fileViewObject;
	}
	/*
	 * GetFileView方法实现
	 */
	public FileView getFileView(byte transientFlag) {

		// While AppletMgr reports an applet in process, null is returned before the flag is
		// validated, so no exception is raised in that case.
		if(AppletMgr.isAppInProcess()) {
			return null;
		}
		checkEvent(transientFlag);
		final byte appId = checkContext(transientFlag);
		//检查是否授权
		UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_UICC_FILEVIEW);
		//new instance
		if(accessObject == null) {
			return null;
		}
		FileViewImplementation fileViewObject = new FileViewImplementation(transientFlag);

		// TYPE_FILEVIEW has the same value as TYPE_UICC_FILEVIEW, so this view is rooted at the MF
		// in getCurrentDf, openFile and getCurrentPath.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_FILEVIEW);
		return fileViewObject;
	}
	/*
	 * GetFileView重接口实现
	 */
	public FileView getFileView(AID aid, byte transientFlag) {
		if(AppletMgr.isAppInProcess()) {
			return null;
		}
		checkEvent(transientFlag);
		aid.equals(aid); //aid为null时抛出NullPointerException
		final byte appId = checkContext(transientFlag);
		//检查是否授权
		UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_UICC_FILEVIEW,aid);
		//new instance
		if(accessObject == null) {
			return null;
		}
		FileViewImplementation fileViewObject = new FileViewImplementation(transientFlag,aid);

		// TYPE_ADMFILEVIEW has the same value as TYPE_ADF_FILEVIEW, so this view is rooted at the
		// ADF opened from its AID.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_ADMFILEVIEW);
		return fileViewObject;
	}
	/*
	 * GetFileView重接口实现
	 */
    public FileView getFileView(byte[] buffer, short bOffset, byte bLength, byte transientFlag) {

    	// The length is widened unsigned for the bounds check, so a negative bLength is checked as
    	// 128 to 255 and then rejected by the signed 5 to 16 test, the Java Card AID length range.
    	// Both checks run before the in-process test, so bad arguments throw even when the call
    	// would otherwise return null.
    	NativeMethods.checkArrayArgs(buffer, bOffset, (short) (bLength & 0xFF));
    	if ((bLength < 5) || (bLength > 16)) {
    		//001001:Error in Parameter
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}
    	if(AppletMgr.isAppInProcess()) {
			return null;
		}
    	checkEvent(transientFlag);
		final byte appId = checkContext(transientFlag);
		//检查是否授权
		UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_UICC_FILEVIEW,buffer,bOffset,bLength);
		//new instance
		if(accessObject == null) {
			return null;
		}
		FileViewImplementation fileViewObject = new FileViewImplementation(transientFlag,buffer,bOffset,bLength);
		// With the AID taken from the buffer, the view is again of ADF type.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_ADMFILEVIEW);
		return fileViewObject;
    }

	/*
	 * GetAdminFileView方法实现
	 */
    public AdminFileView getAdminFileView(byte bType) {

    	if(AppletMgr.isAppInProcess()) {
			return null;
		}
    	checkEvent(bType);
		final byte appId = checkContext(bType);
		//检查是否授权
		UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_ADMFILEVIEW);
		//new instance
		if(accessObject == null) {
			return null;
		}
		// The admin view reuses bType as its transient lifetime, which checkEvent and checkContext
		// have validated in the same way as transientFlag.
		FileViewImplementation fileViewObject = new FileViewImplementation(bType);

		// Stored with the value of TYPE_UICC_FILEVIEW, so this admin view is rooted at the MF.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_FILEVIEW);
		return fileViewObject;
    }

	public AdminFileView getAdminFileView(AID aid, byte bType) {
		if(AppletMgr.isAppInProcess()) {
			return null;
		}
		checkEvent(bType);
		aid.equals(aid); //aid为null时抛出NullPointerException
		final byte appId = checkContext(bType);
		//检查是否授权
		final UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_ADMFILEVIEW,aid);
		//new instance
		if(accessObject == null) {
			return null;
		}
		FileViewImplementation fileViewObject = new FileViewImplementation(bType,aid);

		// Rooted at the ADF of the given AID, like the matching file view.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_ADMFILEVIEW);
		return fileViewObject;
	}

    public AdminFileView getAdminFileView(byte[] buffer, short bOffset, byte bLength, byte bType) {

    	// Same argument order as the byte-array getFileView: bounds check, AID length 5 to 16,
    	// then the in-process test; only the access domain list differs.
    	NativeMethods.checkArrayArgs(buffer, bOffset, (short) (bLength & 0xFF));
    	if ((bLength < 5) || (bLength > 16)) {
    		//001001:Error in Parameter
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}
    	if(AppletMgr.isAppInProcess()) {
			return null;
		}
    	checkEvent(bType);
		final byte appId = checkContext(bType);
		//检查是否授权
		UiccAccessDomain accessObject = checkAdminFileViewAccess(appId,TYPE_ADMFILEVIEW,buffer,bOffset,bLength);
		//new instance
		if(accessObject == null) {
			return null;
		}
		FileViewImplementation fileViewObject = new FileViewImplementation(bType,buffer,bOffset,bLength);
		// As with the other AID-based factories, the view is of ADF type.
		fileViewObject = setFileViewParam(fileViewObject,accessObject,appId,TYPE_ADMFILEVIEW);
		return fileViewObject;
	}

    /** 获取当前的EF文件 */
    File getCurrentEf() throws UICCException {
        // ChannelMgr looks up the EF slot in this view's fileList with flag false. A null result
        // means no EF is selected, and contextCheck reports that as NO_EF_SELECTED.
        return ChannelMgr.getCurFileInContext(false, fileList, (short)0);
    }

    /** 获取当前的DF文件，有可能为null */
    File getCurrentDfNotCheck() throws UICCException {
        // Same lookup with flag true for the DF; null means nothing has been selected in this view
        // yet.
        return ChannelMgr.getCurFileInContext(true, fileList, (short)0);
    }

    /**
     * 如果没有先select DF文件，那么，fileviewType=UICC时选择MF, fileviewType=ADF时选择ADF
     * @return 返回选中的DF
     */
    private File getCurrentDf() throws UICCException {
        File fileObject = getCurrentDfNotCheck();
        if (fileObject == null) {
            if (fileViewType == TYPE_UICC_FILEVIEW) {
                fileObject = Care.mf;
            } else {
            	fileObject = APDUMethod.openAdfByAID(fileviewAid);
            }
            // The root is stored in slot 0 before the in-use test. On failure the slot is cleared
            // again, so the next call retries the fallback instead of keeping a root that
            // ChannelMgr reports in use.
            fileList[0] = fileObject;
            if (!File.isShareableFile(fileObject) && ChannelMgr.fileIsUsedCur(fileObject, (short) 4, this)) {
                fileList[0] = null;
                UICCException.throwIt(UICCException.INTERNAL_ERROR);
            }
        }
        return fileObject;
    }

    /** 文件是否当前文件,如果当前文件，返回true; 否则返回false */
    boolean fileIsUsedInPath(File file) {
        // Scans slots from MAX_DF_LEVEL down to 0 by reference, so only the same File object
        // matches.
        for (byte i = ChannelMgr.MAX_DF_LEVEL; i >= 0; i--) {
            if (fileList[i] == file) {
                return true;
            }
        }
        return false;
    }

    /**
     * 文件发生改变以前，调用此方法，改变上下文信息
     * @param file 改变前的文件
     */
    void fileChangeInOther(File file) {
        // When the file is found in slots 0 to 3, every later slot up to 4 is cleared and the
        // record pointer is reset. The inner loop drives i to 5, which also ends the outer loop.
        // Example: a file in slot 1 clears slots 2, 3 and 4.
        for (short i = 0; i < ChannelMgr.MAX_DF_LEVEL; i++) {
            if (fileList[i] == file) {
                i++;
                context[0] = 0;
                for (; i <= ChannelMgr.MAX_DF_LEVEL; i++) {
                    fileList[i] = null;
                }
            }
        }
    }

    /** 设置当前的DF和EF */
    private void setCurFile(File df, File ef) {
        // Every selection made through this method resets the record pointer to 0, so a following
        // readRecord or searchRecord starts without a current record.
        ChannelMgr.setFileContext(df, ef, fileList, (short)0);
        context[0] = 0;
    }

    /** 验证UICC访问域是否执行此操作 */
    private byte checkUiccAccessDomain(File currentDf, File currentFile, byte amByte, byte cmdIns) {
        // The view's own access domain is loaded into Wdss first, and any result other than
        // WDSS_AUTH_FREE refuses the command outright. The result of authUiccAccessDomain is
        // returned to the caller, and every caller in this class accepts only WDSS_OK.
        if(Wdss.setUiccAccessDomainParam(adObject) != Wdss.WDSS_AUTH_FREE) {
        	UICCException.throwIt(UICCException.SECURITY_STATUS_NOT_SATISFIED);
        }
    	return Wdss.authUiccAccessDomain(currentDf, currentFile, amByte, cmdIns);
    }

    /**
     * 上下文检查 <br>
     * 1. 需要EF文件 <br>
     * 2. 要求文件类型为 fileType <br>
     * 3. 用来检查文件是否用来更新和读的目的，文件必须是激活状态。<br>
     * 4. 验证UICC访问域是否执行此操作 <br>
     *
     * @param currentEf 当前EF文件
     * @param fileType 应该的文件类型(也可以是复合类型)
     * @param readOrWrite 是否为读写用途,读和写用途在deactivate的状态下是可以操作的。<br>
     * 读和写以外的情况下，deactivate时一律异常
     * @param amByte 访问模式字节
     * @param cmdIns uicc 命令的header中的INS
     */
    private void contextCheck(
        File currentEf,
        short fileType,
        boolean readOrWrite,
        byte amByte,
        byte cmdIns) {

        // The steps run in a fixed order: no EF is reported before a wrong type, and a state
        // problem before an access domain refusal.
        if ((currentEf == null) || !File.is3G(currentEf)) {
            UICCException.throwIt(UICCException.NO_EF_SELECTED);
        }
        if (!File.checkFileType(currentEf, fileType)) {
            UICCException.throwIt(UICCException.FILE_INCONSISTENT);
        }
        try {
            // The SW_SELECTED_FILE_INVALIDATED reason is tolerated only for read or write uses,
            // and only on files that File.ableReadWriteDeactivated permits; increase and
            // searchRecord on such a file get COMMAND_NOT_ALLOWED. Any other ISOException reason
            // becomes INTERNAL_ERROR.
            ChannelMgr.checkFileState(currentEf, (byte) 4, this);
        } catch (ISOException e) {
            if (e.getReason() == UICCMethod.SW_SELECTED_FILE_INVALIDATED) {
            	if(!readOrWrite){
            		UICCException.throwIt(UICCException.COMMAND_NOT_ALLOWED);
            	}
                if (!File.ableReadWriteDeactivated(currentEf)) {
                    UICCException.throwIt(UICCException.COMMAND_NOT_ALLOWED);
                }
            } else {
                UICCException.throwIt(UICCException.INTERNAL_ERROR);
            }
        }
        //检查访问域
        if(checkUiccAccessDomain(getCurrentDf(), currentEf, amByte, cmdIns) != Wdss.WDSS_OK) {
        	UICCException.throwIt(UICCException.SECURITY_STATUS_NOT_SATISFIED);
        }
    }

    /** copy FCP信息
     * @return copy 后面一部分长度
     * @param file
     * @param fcp  将file文件的FCP拷贝到此, fcp.length >= fcpLength
     * @param fcpOffset 拷贝到fcp的偏移
     * @param fcpLength fcp的有效数据长度
     * */
    private short getFCP(File file,
        byte[] fcp,
        short fcpOffset,
        short fcpLength) {
    	// The full FCP is first built in Care.workBuf. tagLen starts as the value size of the
    	// outer template, and tlSize is the size of its tag and length bytes.
    	final short fcpLen = File.getFCP_3G(file, Care.workBuf, (short)0);
    	short tagLen = CareUtil.getTlvValueSize(Care.workBuf, (short) 0);
    	final short tlSize = CareUtil.getTlSizeForCurTlv(Care.workBuf, (short) 0);
    	short copyLen = 0;
		// There are three cases. If the whole FCP fits, it is copied and its length returned. If
		// at least the outer tag and length fit, only whole inner TLVs are kept. Otherwise
		// fcpLength raw bytes are copied; for example, fcpLength 1 with tlSize 2 copies 1 byte and
		// returns 1.
		if (fcpLength >= fcpLen){
			copyLen = fcpLen;
			fcpLength = fcpLen;
		}else if(fcpLength >= tlSize){
			// 只拷贝能完整放下的TLV
			tagLen = 0;
			short srcOff = tlSize;
			// Worked example: fcpLen 30, tlSize 2, first inner TLVs of 5 and 8 bytes, fcpLength
			// 10. The loop runs with len 2, then 7, then stops at 15, so 7 bytes are copied and 7
			// is returned.
			for(short len = tlSize;len <= fcpLength;len = (short)(len + tagLen)){
				copyLen = len;
				srcOff = (short)(srcOff + tagLen);
				tagLen = CareUtil.getCurTlvSize(Care.workBuf, srcOff);
			}
			fcpLength = copyLen;
    	}else{
    		copyLen = fcpLength;
    	}
    	// In both shortened cases the outer length bytes are copied as they were built for the
    	// full FCP.
    	Util.arrayCopyNonAtomic(Care.workBuf, (short) 0, fcp, fcpOffset, copyLen);
    	return fcpLength;
    }

    /** 根据FID选文件操作 */
    private File openFile(short fid) {

        File selectFile = null;
        // MF_FID is accepted only by UICC views and CUR_ACTIVE_ADF only by ADF views; the other
        // view type gets FILE_NOT_FOUND.
        if (fid == File.MF_FID) {
            if (fileViewType != TYPE_UICC_FILEVIEW) {
                UICCException.throwIt(UICCException.FILE_NOT_FOUND);
            }
            selectFile = Care.mf;
        } else if (fid == File.CUR_ACTIVE_ADF) {  //此处fid为ADF选中的类型
            if(fileViewType != TYPE_ADF_FILEVIEW) {
                UICCException.throwIt(UICCException.FILE_NOT_FOUND);
            }
            selectFile = APDUMethod.openAdfByAID(fileviewAid);
        } else {
            // Any other FID is resolved relative to the current DF, which getCurrentDf may first
            // set to the view's root.
            File currentDF = getCurrentDf();
            selectFile = File.selectByFid(currentDF, fid);
        }
        if (((selectFile == null) || !File.is3G(selectFile))) {
            UICCException.throwIt(UICCException.FILE_NOT_FOUND);
        }
        // A non-shareable file for which ChannelMgr.fileIsUsedCur returns true is refused with
        // INTERNAL_ERROR before any selection state changes.
        if (!File.isShareableFile(selectFile) && ChannelMgr.fileIsUsedCur(selectFile, (short) 4, this)) {
            UICCException.throwIt(UICCException.INTERNAL_ERROR);
        }
        final File currentDF = File.getParent(selectFile);
        // A file whose parent has a terminated DF in its path yields FILE_TERMINATED; a file
        // without a parent skips this test.
        if ((currentDF != null) && File.isDfTerminatedInPath(currentDF)) {
            UICCException.throwIt(UICCException.FILE_TERMINATED);
        }
        // A DF becomes the current DF with no EF, and an EF becomes the current EF with its parent
        // as the current DF; in both cases the record pointer is reset.
        if (File.isDir(selectFile)) {
            setCurFile(selectFile, null);

        } else {
            setCurFile(File.getParent(selectFile), selectFile);

        }
        return selectFile;
    }

    /** 选文件 */
    public void select(short fid) throws UICCException
    {
        openFile(fid);
    }

    /** 取得当前文件控制信息 */
    public short select(short fid,
        byte[] fcp,
        short fcpOffset,
        short fcpLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException
    {
        NativeMethods.checkArrayArgs(fcp, fcpOffset, fcpLength);
    	// Arguments are checked before openFile, so a bad fcp buffer leaves the selection
    	// unchanged.
    	final File selectFile = openFile(fid);
        return getFCP(selectFile, fcp, fcpOffset, fcpLength);
    }

    /** 根据SFI选文件 */
    public void select(byte sfi) throws UICCException
    {
        // SFI selection looks only inside the current DF and puts the found file into the EF slot;
        // on any failure the previous selection is kept.
        final File currentDF = getCurrentDf();
        final File currentEf = File.selectBySfi(currentDF, sfi);
        if (currentEf == null) {
            UICCException.throwIt(UICCException.FILE_NOT_FOUND);
        }
        if (!File.isShareableFile(currentEf)
            && ChannelMgr.fileIsUsedCur(currentEf, (short) 4, this)) {
            UICCException.throwIt(UICCException.INTERNAL_ERROR);
        }
        if ((currentDF != null) && File.isDfTerminatedInPath(currentDF)) {
            UICCException.throwIt(UICCException.FILE_TERMINATED);
        }
        context[0] = 0;
        setCurFile(currentDF, currentEf);
    }

    /** 获取当前文件信息 */
    public short status(byte[] fcp,
        short fcpOffset,
        short fcpLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException
    {
        // Reports the FCP of the current DF, not of the current EF; with nothing selected, that is
        // the view's root.
        return getFCP(getCurrentDf(), fcp, fcpOffset, fcpLength);
    }

    public short readBinary(short fileOffset, byte[] resp, short respOffset, short respLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {

        final File currentEf = getCurrentEf();
        // Read access on a transparent EF. readOrWrite true lets a deactivated file through when
        // File.ableReadWriteDeactivated allows it.
        contextCheck(currentEf, File.FILE_TYPE_EF_BIN, true, Wdss.WDSS_EF_AM_READ, INS_READ_BINARY);
        short ex = ViewMethod.readBinary(currentEf, fileOffset, resp, respOffset, respLength);
        ViewMethod.fileViewCheckEx(ex);

        // Returns the offset just past the requested range, for example 4 plus 10 gives 14, rather
        // than a count reported by ViewMethod.
        return (short)((respOffset + respLength));
    }

    public void updateBinary(short fileOffset, byte[] data, short dataOffset, short dataLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {

        final File currentEf = getCurrentEf();
        // Same checks as readBinary, but with the update access mode byte and INS.
        contextCheck(currentEf, File.FILE_TYPE_EF_BIN, true, Wdss.WDSS_EF_AM_UPDATE, INS_UPDATE_BINARY);
        short ex = ViewMethod.updateBinary(currentEf, fileOffset, data, dataOffset, dataLength);
        ViewMethod.fileViewCheckEx(ex);
    }

    public short readRecord(short recNumber, byte mode, short recOffset, byte[] resp, short respOffset, short respLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {

        final File currentEf = getCurrentEf();
        contextCheck(currentEf, File.FILE_TYPE_EF_REC, true, Wdss.WDSS_EF_AM_READ, INS_READ_RECORD);
        // The context array is handed to ViewMethod, which gives it the view's record pointer.
        short ex = ViewMethod.readRecord(currentEf, recNumber, mode, recOffset, resp, respOffset, respLength, context,
										false);
        ViewMethod.fileViewCheckEx(ex);

        // As in readBinary, the return value is respOffset plus respLength.
        return (short) (respOffset + respLength);
    }

    public void updateRecord(short recNumber, byte mode, short recOffset, byte[] data, short dataOffset, short dataLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {
        final File currentEf = getCurrentEf();
        contextCheck(currentEf, File.FILE_TYPE_EF_REC, true, Wdss.WDSS_EF_AM_UPDATE, INS_UPDATE_RECORD);
        short ex = ViewMethod.updateRecord(currentEf, recNumber, mode, recOffset, data, dataOffset, dataLength, context);
        ViewMethod.fileViewCheckEx(ex);
    }

    public short increase(byte[] incr, short incrOffset, short incrLength, byte[] resp, short respOffset)
        throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {
        final File currentEf = getCurrentEf();
        // Increase needs a cyclic EF. With readOrWrite false a deactivated file is refused, and
        // the access domain sees WDSS_AM_FREE with INS_INCREASE.
        contextCheck(currentEf, File.FILE_TYPE_EF_CYC, false, Wdss.WDSS_AM_FREE, INS_INCREASE);
        // Unlike the read and update methods, the result of ViewMethod.increase is returned
        // directly, without fileViewCheckEx.
        return ViewMethod.increase(true, currentEf, incr, incrOffset, incrLength, resp, respOffset, context);
    }

    public short searchRecord(byte mode,
        short recordNum,
        short searchIndication,
        byte[] patt,
        short pattOffset,
        short pattLength,
        short[] response,
        short respOffset,
        short respLength) throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException {
        // Both buffers are validated before the EF is looked up, so bad arguments throw before any
        // state check.
        NativeMethods.checkArrayArgs(patt, pattOffset, pattLength);
        ViewMethod.checkArrayParameter(response, respOffset, respLength);
        final File searchEf = getCurrentEf();

        contextCheck(searchEf, File.FILE_TYPE_EF_REC, false, Wdss.WDSS_EF_AM_READ, INS_SEARCH_RECORD);
        short searchNo = (short) (context[0] & 0xFF);
        final short searchNum = UICCMethod.searchRecordImplement(searchEf,
            searchNo,
            mode,
            recordNum,
            searchIndication,
            patt,
            pattOffset,
            pattLength,
            Care.workBuf,
            (short) 0,
            respLength,
            false);

        // Record numbers come back as bytes in Care.workBuf and are widened unsigned, and the
        // first one becomes the new record pointer. For example, records 3 and 7 give response 3,
        // 7 and pointer 3. With no match, the pointer is unchanged.
        if (searchNum != 0) {
            for (short i = 0; i < searchNum; i++) {
                response[(short) (i + respOffset)] = (short) (Care.workBuf[i] & 0xFF);
            }
            context[0] = (byte) response[respOffset];
        }
        // Returns the smaller of the match count and respLength; for example, 5 matches with
        // respLength 2 give 2.
        if (searchNum < respLength) {
        	return searchNum;
        } else {
        	return respLength;
        }
    }

    private void changeFileState(
        byte lcsi,
        byte amByte,
        byte cmdIns) {

        // Needs no file type and does not call checkFileState, so it can act on a deactivated EF.
        // The life cycle test runs before the access domain test.
        final File currentEf = getCurrentEf();
        if(currentEf == null) {
            UICCException.throwIt(UICCException.NO_EF_SELECTED);
        }
        final byte lcsiByte = currentEf.getUiccFileLcsi();
        // A life cycle change not allowed from the current state: COMMAND_NOT_ALLOWED.
        if(!Wdss.allowLcsiReverse(lcsiByte,lcsi)) {
        	UICCException.throwIt(UICCException.COMMAND_NOT_ALLOWED);

        }
        if(checkUiccAccessDomain(getCurrentDf(), currentEf, amByte, cmdIns) != Wdss.WDSS_OK) {
        	UICCException.throwIt(UICCException.SECURITY_STATUS_NOT_SATISFIED);
        }
        // The new life cycle byte is written only after both checks pass.
        currentEf.setUiccFileLcsi(lcsi);
    }

    public void activateFile() throws UICCException {
        changeFileState(Wdss.WDSS_LCSI_ACTIVATED,
        		Wdss.WDSS_EF_AM_ACTIVATE, INS_ACTIVATE_FILE);
    }

    public void deactivateFile() throws UICCException {
        changeFileState(Wdss.WDSS_LCSI_DEACTIVATED,
        		Wdss.WDSS_EF_AM_DEACTIVATE, INS_DEACTIVATE_FILE);
    }


    /**
     * 从viewHandler取出tag的值
     * @param viewHandler ViewHandler
     * @param tag 约定的FCP的tag
     * @param buf 用于局部变量
     * @param off buf的偏移量
     * @return 下面保存的数据的偏移量
     */
    private short addFCP(final ViewHandler viewHandler, final byte tag, byte[] buf, short off){
    	try{
		    // Takes the first TLV with this tag. If the handler lacks the tag, buf is untouched
		    // and off is returned unchanged.
		    if(viewHandler.findTLV(tag, (byte)1) == 0){
		    	return off;
		    }
		    final short tagLen = viewHandler.getValueLength();
		    buf[off++] = tag;
		    // A length above 0xFF is written as two raw bytes, any other length as one byte.
		    // Example: tag 0x83 with a 2-byte value writes 83 02 and the value, and returns off
		    // plus 4.
		    if(tagLen > 0xFF){
		    	Util.setShort(buf, off, tagLen);
		    	off = (short)(off + 2);
		    }else{
		    	buf[off++] = (byte)tagLen;
		    }
		    for(short i = 0;i < tagLen;i++){
		    	buf[off++] = viewHandler.getValueByte(i);
		    }
		    return off;
    	}catch(ToolkitException e){
    		// A handler that is not available becomes CONDITIONS_OF_USE_NOT_SATISFIED. Other
    		// toolkit reasons fall through and return the offset reached so far.
    		if(e.getReason() == ToolkitException.HANDLER_NOT_AVAILABLE){
				AdminException.throwIt(AdminException.CONDITIONS_OF_USE_NOT_SATISFIED);
    		}
    	}
	    return off;
    }

    /** 创建文件 */
    public void createFile(ViewHandler viewHandler) throws NullPointerException, UICCException, AdminException, TransactionException
    {
        final File currentDF = getCurrentDf();
        // workBuf[0] is cleared first, so a handler without tag 0x82 is detected because no tag
        // byte gets written.
        Care.workBuf[0] = 0;
        //文件描述
        addFCP(viewHandler, (byte)0x82, Care.workBuf, (short) 0);
        if(Care.workBuf[0] != (byte)0x82){
        	AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
        }
        byte amByte 	= 0;
        // workBuf[2] is the first descriptor value byte. With bit 0x40 masked out, 0x38 selects
        // the DF create mode, so both 0x38 and 0x78 do; any other value selects the file create
        // mode.
        if((Care.workBuf[2] & ~0x40) != 0x38){
        	amByte = Wdss.WDSS_DF_AM_CREATEF;
        }else{
        	amByte = Wdss.WDSS_DF_AM_CREATDF;
        	//fileList[3]已是DF时不允许再创建DF
        	final File tmpfile = (File)fileList[3];
        	if(tmpfile != null && File.isDir(tmpfile))
        		AdminException.throwIt(AdminException.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        //权限访问检查
        if(checkUiccAccessDomain(getCurrentDf(), currentDF, amByte, INS_CREATE_FILE) != Wdss.WDSS_OK) {
        	// The current DF is passed as the target file, so the access domain checks that DF's
        	// create rights.
        	UICCException.throwIt(UICCException.SECURITY_STATUS_NOT_SATISFIED);
        }
        //拼一些规定的FCP
        short fcp_len = 3;
        // The template starts at offset 3, leaving room for tag 0x62 and a one-byte 0x81 length
        // form that is filled in once the size is known. Tags are copied in this fixed order, and
        // any tag the handler lacks is skipped.
        Care.workBuf[fcp_len - 3] = 0x62;
        fcp_len = addFCP(viewHandler, (byte) 0x82, Care.workBuf, fcp_len);//文件描述
        fcp_len = addFCP(viewHandler, (byte) 0x83, Care.workBuf, fcp_len);//文件ID
        fcp_len = addFCP(viewHandler, (byte) 0x84, Care.workBuf, fcp_len);//AID
        fcp_len = addFCP(viewHandler, (byte) 0x8A, Care.workBuf, fcp_len);//life
        fcp_len = addFCP(viewHandler, (byte) 0x8C, Care.workBuf, fcp_len);//安全属性
        fcp_len = addFCP(viewHandler, (byte) 0xAB, Care.workBuf, fcp_len);//安全属性
        fcp_len = addFCP(viewHandler, (byte) 0x8B, Care.workBuf, fcp_len);//安全属性
        fcp_len = addFCP(viewHandler, (byte) 0x80, Care.workBuf, fcp_len);//文件大小
        fcp_len = addFCP(viewHandler, (byte) 0x81, Care.workBuf, fcp_len);//总文件大小
        fcp_len = addFCP(viewHandler, (byte) 0x88, Care.workBuf, fcp_len);//SFI
        fcp_len = addFCP(viewHandler, (byte) 0xC6, Care.workBuf, fcp_len);//PIN状态
        fcp_len = addFCP(viewHandler, (byte) 0xA5, Care.workBuf, fcp_len);//专用信息
        //文件最终长度，用于File.create入参
        fcp_len -= 3;
        // Example: a descriptor with a 4-byte value and a FID with a 2-byte value give fcp_len 3 +
        // 6 + 4 = 13, then 10, so the header is 62 81 0A.
        Care.workBuf[1] = (byte)0x81;
        Care.workBuf[2] = (byte)fcp_len;
        File newFile = null;
        try{
        	//文件创建(包括TLV合法性检查)
        	newFile = File.create(currentDF, Care.workBuf, (byte)0);
        }catch(SystemException e){
        	// NO_RESOURCE maps to NOT_ENOUGH_MEMORY_SPACE. Every other SystemException, and any
        	// ISOException reason other than the two duplicate cases, becomes INCORRECT_PARAMETER.
        	if(e.getReason() == SystemException.NO_RESOURCE){
        		AdminException.throwIt(AdminException.NOT_ENOUGH_MEMORY_SPACE);
        	} else {
				AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
			}
        }catch(ISOException e){
        	if(e.getReason() ==  File.SW_DF_NAME_ALREADY_EXISTS){
        		AdminException.throwIt(AdminException.DF_NAME_ALREADY_EXISTS);
        	}else if(e.getReason() == File.SW_FILE_ID_ALREADY_EXISTS){
        		AdminException.throwIt(AdminException.FILE_ID_ALREADY_EXISTS);
        	}else{
        		AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
        	}
        }

        // A new EF becomes the current EF under the current DF; a new DF becomes the current DF
        // with no EF.
        if (amByte == Wdss.WDSS_DF_AM_CREATEF) {
            setCurFile(currentDF, newFile);
        } else {
            setCurFile(newFile, null);
        }
        context[0] = 0;
    }

    /** 删除文件
     **/
    public void deleteFile(short fid) throws UICCException, TransactionException
    {
    	final File currentDF = getCurrentDf();

        File deleteFile = null;
        try{
            // The FID is searched only among the children of the current DF. A lookup error is
            // reported as CONDITIONS_OF_USE_NOT_SATISFIED, and an absent or non-3G file as
            // FILE_NOT_FOUND.
            deleteFile = File.selectChild(currentDF, fid);
        }catch(ISOException e){
        	AdminException.throwIt(AdminException.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        if ((deleteFile == null) || !File.is3G(deleteFile)) {
            UICCException.throwIt(UICCException.FILE_NOT_FOUND);
        }
        // An ADF cannot be deleted through a view.
        if (File.isAdf(deleteFile)) {
        	AdminException.throwIt(AdminException.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        // 删除的文件是否在当前路径中
        final boolean usedInPath = ChannelMgr.fileIsUsedInPath(deleteFile, (short) 4, this);


        // 不能删除当前路径中的非共享文件
        if (usedInPath && !File.isShareableFile(deleteFile)) {
        	AdminException.throwIt(AdminException.CONDITIONS_OF_USE_NOT_SATISFIED);
        }

        byte amByte = 0;
        // A DF is checked with the delete-self mode and an EF with the delete mode, both against
        // the current DF as the target file.
        if (File.isDir(deleteFile)) {
            amByte = Wdss.WDSS_DF_AM_DELSELF;
        } else {
            amByte = Wdss.WDSS_EF_AM_DELETE;

        }
        if(checkUiccAccessDomain(getCurrentDf(), currentDF, amByte, INS_DELETE_FILE) != Wdss.WDSS_OK) {
        	UICCException.throwIt(UICCException.SECURITY_STATUS_NOT_SATISFIED);
        }

        // Deletion happens only after every check. If the file was on a selection path,
        // ChannelMgr.setCurDfInPath is then called with the current DF, and this view ends with
        // the current DF and no EF.
        File.delete(deleteFile);


        if (usedInPath) {
            ChannelMgr.setCurDfInPath(currentDF, (short) 4, this);
        }

        setCurFile(currentDF, null);
        context[0] = 0;

    }

    /** 调整记录文件的大小，或者二进制文件的大小 */
    public void resizeFile(ViewHandler viewHandler) throws NullPointerException, UICCException, AdminException, TransactionException {

    	final File currentDF = getCurrentDf();
        Care.workBuf[0] = 0;
        // The file to resize is named by tag 0x83 in the handler. workBuf[0] is cleared so that an
        // absent tag is detected.
        addFCP(viewHandler, (byte)0x83, Care.workBuf, (short) 0);
        if(Care.workBuf[0] != (byte)0x83){
        	AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
        }
        // The FID is read at offset 2, after the tag and one length byte.
        final short fid = Util.getShort(Care.workBuf, (short)2);
        File resizeFile = null;
        try{
            resizeFile = File.selectChild(currentDF, fid);
        }catch(ISOException e){
        	AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
        }

        if ((resizeFile == null) || !File.is3G(resizeFile)) {
            UICCException.throwIt(UICCException.FILE_NOT_FOUND);
        }
        // contextCheck runs with WDSS_AM_FREE and readOrWrite false, so a deactivated file cannot
        // be resized.
        contextCheck(resizeFile, File.FILE_TYPE_EF, false, Wdss.WDSS_AM_FREE, INS_RESIZE_FILE);

        //拼一些规定的FCP
        short fcp_len = 3;
        // Only the FID, the sizes and the proprietary data are forwarded, in the same 62 81 length
        // layout as createFile.
        Care.workBuf[fcp_len - 3] = 0x62;
        fcp_len = addFCP(viewHandler, (byte) 0x83, Care.workBuf, fcp_len);//文件ID
        fcp_len = addFCP(viewHandler, (byte) 0x80, Care.workBuf, fcp_len);//文件大小
        fcp_len = addFCP(viewHandler, (byte) 0x81, Care.workBuf, fcp_len);//总文件大小
        fcp_len = addFCP(viewHandler, (byte) 0xA5, Care.workBuf, fcp_len);//专用信息
        //文件最终长度，用于File.resize入参
        fcp_len -= 3;
        Care.workBuf[1] = (byte)0x81;
        Care.workBuf[2] = (byte)fcp_len;
        byte resizeState = 0;
        try{
        	resizeState = File.resize(resizeFile, Care.workBuf,(short)0);
        }catch(SystemException e){
        	if(e.getReason() == SystemException.NO_RESOURCE){
        		AdminException.throwIt(AdminException.NOT_ENOUGH_MEMORY_SPACE);
        	} else {
				AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
			}
        }catch(ISOException e){
        	// SW_NO_INFORMATION_GIVEN becomes FILE_INCONSISTENT and SW_CONDITIONS_NOT_SATISFIED
        	// becomes FILE_TERMINATED; any other reason becomes INCORRECT_PARAMETER.
        	if(e.getReason() == UICCMethod.SW_NO_INFORMATION_GIVEN){
        		UICCException.throwIt(UICCException.FILE_INCONSISTENT);
			}else if(e.getReason() == ISO7816.SW_CONDITIONS_NOT_SATISFIED){
				UICCException.throwIt(UICCException.FILE_TERMINATED);
        	}else{
        		AdminException.throwIt(AdminException.INCORRECT_PARAMETER);
        	}
        }

        // The resized file becomes the current EF unless it already is, so the record pointer is
        // reset only when the selection changes.
        if (resizeFile != getCurrentEf()) {
            setCurFile(currentDF, resizeFile);
        }

		// For record-structured files, a resize result of 1 makes ChannelMgr set the record
		// pointer to the new record count.
		if (File.isRecStr(resizeFile)) {
			final short recNum = resizeFile.getEfRecNum();
			if (resizeState == 1) {
				ChannelMgr.setRecPointer(resizeFile, recNum);
			}
		}
    }

    /** 获取当前文件路径 */
    public short getCurrentPath(short sOffset, byte[] baBuffer) {

        byte i = 0;
        // As in getCurrentDf, an empty slot 0 is filled with the view's root, but here without the
        // in-use check.
        File fileObject = (File)fileList[0];
        if (fileObject == null) {
            //查看UICC访问域，如果是ADF,还要看看AID
            if (fileViewType == TYPE_UICC_FILEVIEW) {
                fileObject = Care.mf;
            } else {
            	fileObject = APDUMethod.openAdfByAID(fileviewAid);
            }
            fileList[0] = fileObject;
        }
        // fileObject != NULL
        if (fileObject != Care.mf) {
            // For a root other than the MF, the path begins with 3F00 and 7FFF and slot 0 is
            // skipped, so the ADF itself appears as 7FFF rather than as its FID.
            Util.setShort(baBuffer, sOffset, (short) 0x3F00);
            sOffset += 2;
            Util.setShort(baBuffer, sOffset, (short) 0x7FFF);
            sOffset += 2;
            i++;
        }
        // Each filled slot then adds its FID, stopping at the first empty slot. Example: an ADF
        // view with DF 5F3A in slot 1 writes 3F00 7FFF 5F3A and returns sOffset plus 6.
        for(; i <= ChannelMgr.MAX_DF_LEVEL;i++){
            fileObject = (File)fileList[i];
            if (fileObject == null) {
                break;
            }
            Util.setShort(baBuffer, sOffset, File.getFid(fileObject));
            sOffset += 2;
        }
        return sOffset;
    }

    /**
     * this method can copy FileView's ADFAID into outBuf
     * @param outBuf the output byte array
     * @param off the output starting offset
     * @return the offset of outBuf after copy ADFAID
     * @throws ISOException if the file view is not ADF file view
     */
	public short getFileViewAdfAID(byte[] outBuf, short off) throws ISOException {
		// Views created without an AID have none and get status 0x6A82, ISO 7816 file not found.
		// Otherwise the AID bytes are written and the offset past them is returned.
		if (fileviewAid == null) {
			ISOException.throwIt((short) 0x6A82);
		}
    	short aidLen = fileviewAid.getBytes(outBuf, off);
    	return (short)(off + aidLen);
	}

}
