/*
 * Implements the UICC toolkit registry for toolkit applets. Event, menu, timer, poll-interval and
 * service-ID calls go to HandlerImplement. File-update event registration is kept here, in a TLV
 * table inside Event.eventByteEepBuf: the byte at 574 holds the used length, entries start at 575,
 * and inserts must end by 774. The table is flat. A tag 47 entry holding an ADF AID covers the
 * entries that follow it up to the next tag 47. A tag 18 file-path entry covers the entries up to
 * the next tag 18, and an entry tagged with the event code holds one-byte applet IDs. The edit
 * helpers reuse Care.workBuf as scratch, so each helper call overwrites what the previous one left
 * there.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.garbebex.file.FileViewImplementation;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.framework.Util;

import uicc.access.FileView;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitRegistry;

/**
 * 系统扩展应用数据存取类.<br>
 * 本类用于扩展应用获取系统扩展应用数据存取接口的实例.
 * 
 */
public class ToolkitRegistryData implements ToolkitRegistry {

	/**
	 * ADFAid的最小长度.<br>
	 */
	private static final byte MIN_ADFAID_LENGTH = 5;
	/**
	 * ADFAid的最大长度.<br>
	 */
	private static final byte MAX_ADFAID_LENGTH = 16;

	/**
	 * ToolkitRegistry静态实例.
	 * 
	 */
	private static ToolkitRegistry instance = null;

	/**
	 * 插入模式：插入AID、文件路径和应用ID.
	 */
	private static final byte INSERT_AID_FILE_APPLET = 0;
	/**
	 * 插入模式：插入文件路径和应用ID.
	 */
	private static final byte INSERT_FILE_APPLET = 1;
	/**
	 * 插入模式：只插入应用ID.
	 */
	private static final byte INSERT_APPLET = 2;

	/**
	 * private constructor.
	 * 
	 */
	private ToolkitRegistryData() {

	}
    
	/**
	 * 获得系统扩展应用数据存取接口的静态实例.<br>
	 * 该实例在第一次调用时被创建.<br>
	 * 当前没有应用在处理中时，返回该实例，否则返回null.
	 * 
	 * @return ToolkitRegistry系统扩展数据接口
	 * 
	 * @see com.sun.javacard.impl.AppletMgr#isAppInProcess()
	 */
	public static ToolkitRegistry getToolkitRegistryInstantiate() {
		// 如果instance为空
		if (instance == null) {
			// The singleton is created only on the first call; every later call reuses the same
			// object.
			instance = new ToolkitRegistryData();

			// Registration with NativeMethods.setJCREentry happens once, together with creation,
			// before the object is ever returned.
			NativeMethods.setJCREentry(instance, false);
		}
		// 如果当前没有应用在处理中，返回instance
		if (!AppletMgr.isAppInProcess()) {
			return instance;
		} else {
			// The instance still exists when null is returned; the answer depends only on
			// AppletMgr.isAppInProcess at the moment of each call.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#setEvent(short)
	 */
	public void setEvent(final short event) throws ToolkitException, TransactionException {
		// Validation of the event code and the exceptions thrown come from
		// HandlerImplement.setEvent; this class keeps no event state of its own.
		HandlerImplement.setEvent(event);			
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#setEventList(short[], short, short)
	 */
	public void setEventList(final short[] eventList, final short offset, 
			final short length) 
	throws NullPointerException, ArrayIndexOutOfBoundsException, 
										ToolkitException, TransactionException {
		// Bounds are checked before the loop, so a bad offset or length fails before any event is
		// set. No transaction is opened here, so events set before a failing one are not undone by
		// this method.
		NativeMethods.checkArrayArgs(eventList, offset, length);
		for (short i = 0; i < length; i++) {
			// The index is cast to short so the sum stays in Java Card short arithmetic; event i
			// of the list is read from eventList[offset + i].
			HandlerImplement.setEvent(eventList[(short) (offset + i)]);
		}
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#clearEvent(short)
	 */
	public void clearEvent(final short event) throws ToolkitException, TransactionException {
		HandlerImplement.clearEvent(event);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#isEventSet(short)
	 */
	public boolean isEventSet(final short event) {
		return HandlerImplement.isEventSet(event);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#disableMenuEntry(byte)
	 */
	public void disableMenuEntry(final byte id) throws ToolkitException, TransactionException {
		// Disabling passes state 2 to changeMenuEnable; enableMenuEntry below passes 1 for the
		// same entry id.
		HandlerImplement.changeMenuEnable(id, (byte) 2);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#enableMenuEntry(byte)
	 */
	public void enableMenuEntry(final byte id) throws ToolkitException, TransactionException {
		HandlerImplement.changeMenuEnable(id, (byte) 1);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#initMenuEntry(byte[], short, short, byte, boolean, byte, short)
	 */
	public byte initMenuEntry(final byte[] menuEntry, final short offset, final short length,
			final byte nextAction, final boolean helpSupported, final byte iconQualifier,
			final short iconIdentifier) 
	throws NullPointerException, ArrayIndexOutOfBoundsException, 
											ToolkitException, TransactionException {
		// The returned byte is the menu entry identifier produced by HandlerImplement; input
		// checks and exceptions are all done there.
		return HandlerImplement.initMenuEntry(
				menuEntry, offset, length, nextAction, helpSupported, 
				iconQualifier, iconIdentifier);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#changeMenuEntry(byte, byte[], short, short, byte, boolean, byte, short)
	 */
	public void changeMenuEntry(final byte id, final byte[] menuEntry, 
										final short offset, final short length, 
										final byte nextAction, final boolean helpSupported, 
										final byte iconQualifier, final short iconIdentifier) 
	throws NullPointerException, ArrayIndexOutOfBoundsException, 
										ToolkitException, TransactionException {
		HandlerImplement.changeMenuEntry(id, menuEntry, offset, length, nextAction,
				helpSupported, iconQualifier, iconIdentifier);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#allocateTimer()
	 */
	public byte allocateTimer() throws ToolkitException, TransactionException {
		// Timer identifiers are allocated and tracked by HandlerImplement, as is their release
		// below.
		return HandlerImplement.allocateTimer();
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#releaseTimer(byte)
	 */
	public void releaseTimer(final byte timerIdentifier) throws ToolkitException, TransactionException {
		HandlerImplement.releaseTimer(timerIdentifier);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#requestPollInterval(short)
	 */
	public void requestPollInterval(final short duration) throws ToolkitException, TransactionException {
		HandlerImplement.requestPollInterval(duration);
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#getPollInterval()
	 */
	public short getPollInterval() {
		return HandlerImplement.getPollInterval();
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#allocateServiceIdentifier()
	 */
	public byte allocateServiceIdentifier() 
												throws ToolkitException, TransactionException {
		// The calling applet's ToolKitAppletInfo supplies maxServices, which is the upper bound
		// given to the resource allocator below.
		ToolKitAppletInfo objectTelInfo = 
				HandlerImplement.getCurrentAppletIns();

		// 获得系统允许的连接提供的最大服务数
		short maxAmount = objectTelInfo.maxServices;
		// 调用申请资源函数
		short free = HandlerImplement.allocateAppletResource(
				Event.SERVICE_BUF_OFF, maxAmount);

		// allocateAppletResource returns -1 when no slot in the SERVICE_BUF_OFF area is free
		// within maxAmount. Otherwise it returns the slot, which is handed back as the service
		// identifier, cast to byte.
		if (-1 == free) {
			ToolkitException.throwIt(ToolkitException.NO_SERVICE_ID_AVAILABLE);
		}
		
		// A count of exactly 1 after a successful allocation means this is the first connect
		// event, so Care.needSendEventList flags the event list for resending.
		if (Event.getLocalConnectEventNum() == 1) {//if it`s first connect event,send setup event list
			Care.needSendEventList();
		}
		return (byte)free;
	}

	/* (non-Javadoc)
	 * @see uicc.toolkit.ToolkitRegistry#releaseServiceIdentifier(byte)
	 */
	public void releaseServiceIdentifier(final byte serviceIdentifier) 
												throws ToolkitException, TransactionException {
		// An identifier the applet does not hold makes releaseAppletResource return false.
		// INVALID_SERVICE_ID is then thrown before the event-list check is reached.
		boolean result = HandlerImplement.releaseAppletResource(
				Event.SERVICE_BUF_OFF, serviceIdentifier);
		if (!result) {
			ToolkitException.throwIt(ToolkitException.INVALID_SERVICE_ID);
		}

		// When the last connect event is gone, the count is 0 and the event list is flagged again
		// so it no longer advertises that event.
		if(Event.getLocalConnectEventNum() == 0){//don`t have connect event;need update setup event list;
			Care.needSendEventList();
		}
	}

	/**
	 * Registers the current applet for a file event on a path list. writeFileEvent with set true
	 * validates the list, splits it at each 3F00 and inserts every segment inside one transaction.
	 */
	public void registerFileEvent(final short fileEvent, 
												final byte[]			baFileList,
												final short				sOffset1, 
												final short				sLength1,
												final byte[]			baADFAid, 
												final short				sOffset2, 
												final byte				bLength2)
	throws ToolkitException, NullPointerException, 
											ArrayIndexOutOfBoundsException, 
											TransactionException, SystemException {
		writeFileEvent(fileEvent, baFileList, sOffset1, sLength1, 
				baADFAid, sOffset2, bLength2, true);
	}

	/**
	 * Same path as registerFileEvent, with set false. Segments, AIDs or applet IDs that are not in
	 * the table are skipped silently rather than reported.
	 */
	public void deregisterFileEvent(final short fileEvent, 
												final byte[]			baFileList,
												final short				sOffset1, 
												final short				sLength1,
												final byte[]			baADFAid, 
												final short				sOffset2, 
												final byte				bLength2)
	throws ToolkitException, NullPointerException, 
											ArrayIndexOutOfBoundsException, 
											TransactionException, SystemException {
		writeFileEvent(fileEvent, baFileList, sOffset1, sLength1, 
				baADFAid, sOffset2, bLength2, false);
	}

	/**
	 * The FileView form takes the path (and ADF AID when present) from the view itself. It
	 * registers one path, without the count byte or the splitting used by the array form.
	 */
	public void registerFileEvent(final short fileEvent, 
			final FileView aFileView)
	throws ToolkitException, NullPointerException, TransactionException {
		writeFileEvent(fileEvent, aFileView, true);
	}

	/**
	 * Deregistration through a FileView follows the same lookup as registration and removes only
	 * the current applet's ID.
	 */
	public void deregisterFileEvent(final short fileEvent, 
			final FileView aFileView)
	throws ToolkitException, NullPointerException, TransactionException {
		writeFileEvent(fileEvent, aFileView, false);
	}

	public void setMenuEntryTextAttribute(final byte id, 
										  final byte[] textAttribute,
										  final short offset, 
										  final short length)
	throws NullPointerException, ArrayIndexOutOfBoundsException, 
												ToolkitException, TransactionException {
		// 文字属性的长度为4
		if (length != 4) {
			// A text attribute is exactly 4 bytes; any other length is rejected before the menu
			// data is touched.
			ToolkitException.throwIt(ToolkitException.BAD_INPUT_PARAMETER);
		}
		// The applet id selects which ToolKitAppletInfo record is edited. The entry offset comes
		// from findEntryIdOffset for the given id, and the attribute sits 8 bytes past it.
		byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
		// 找到entry id的偏移地址
		short entryOffset = HandlerImplement.findEntryIdOffset(id);

		// 移动到text attribute的地址
		entryOffset = (short) (entryOffset + 8);

		// 复制到expoter相关的menu information里面
		ToolKitAppletInfo toolKitApplet = 
				(ToolKitAppletInfo) AppletMgr.getTelInfo(currentAppletid);
		// For example, an entry found at offset 20 gets its attribute written to menuEntries 28 to
		// 31. The menu is then flagged for resending so the terminal sees the change.
		Util.arrayCopy(textAttribute, offset, toolKitApplet.menuEntries,
				entryOffset, (short) 4);

		// 设置发送update menu
		Care.needSendSetupMenu();
	}
	
	/**
	 * Validation order: the event must be allowed (throwEventNotAllow with 4) and must be
	 * EVENT_ID_EXT_FILE_UPDATE. A non-null ADF AID must be 5 to 16 bytes. The file list is one
	 * count byte followed by 2-byte FIDs.
	 */
	private void checkFileEventInput(final short fileEvent, 
									 final byte[]			baFileList,
									 final short				sOffset1, 
									 final short				sLength1,
									 final byte[]			baADFAid, 
									 final short				sOffset2, 
									 final byte				bLength2)
	throws ToolkitException, NullPointerException,
									ArrayIndexOutOfBoundsException, 
									TransactionException, SystemException {
		// 查看event是否允许被注册
		HandlerImplement.throwEventNotAllow(
				(byte) fileEvent, (byte) 4);

		// 只支持文件更新事件
		if (Event.EVENT_ID_EXT_FILE_UPDATE != fileEvent) {
			ToolkitException
					.throwIt(ToolkitException.EVENT_NOT_SUPPORTED);
		}
		// ADFAid检查
		if (null != baADFAid) {
			// The AID is optional; it is bounds-checked and length-checked only when an array is
			// given.
			NativeMethods.checkArrayArgs(baADFAid, sOffset2, bLength2);
			// 检查ADF AID的长度
			if ((bLength2 < MIN_ADFAID_LENGTH)
					|| (bLength2 > MAX_ADFAID_LENGTH)) {

				SystemException.throwIt(SystemException.ILLEGAL_VALUE);
			}
		}
		// 检查filepath列表
		// 数组检查
		NativeMethods.checkArrayArgs(baFileList, sOffset1, sLength1);
		// 长度必须不小于3且为奇数，才是合理的路径
		if ((sLength1 < 3) || ((sLength1 & 1) == 0)) {
			// A count byte plus whole FIDs always gives an odd length of at least 3. For example,
			// 9 is accepted (count plus four FIDs), while 8 or 1 throws ILLEGAL_VALUE.
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}

		// 检查第一个字节，与后面实际发现的3F00的个数
		short endAdd = (short) (sOffset1 + sLength1);
		short fileListAmount = 0;
		// Scans FID pairs starting after the count byte. Because the length is odd, checkAdd + 1
		// is always still inside the list.
		for (short checkAdd = (short)(sOffset1 + 1); checkAdd < endAdd; checkAdd += 2){
			if ((baFileList[checkAdd] == 63) && 
					(baFileList[(short)(checkAdd + 1)] == 0)){
				fileListAmount++;
			}
		}

		// The count byte must equal the number of 3F00 FIDs found. For example, {2, 3F00, 7F10,
		// 3F00, 6F07} has 3F00 at relative offsets 1 and 5, giving 2, which matches.
		if (fileListAmount != baFileList[sOffset1]) {
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
	}

	private void writeFileEvent(	final short				fileEvent, 
									final byte[]			baFileList,
									final short				sOffset1, 
									final short				sLength1,
									final byte[]			baADFAid, 
									final short				sOffset2, 
									final byte				bLength2,
									final boolean			set)
	throws ToolkitException, NullPointerException, 
									ArrayIndexOutOfBoundsException, 
									TransactionException, SystemException {
		
		// All input checks run before the transaction begins, so rejected input leaves the table
		// unchanged.
		checkFileEventInput(fileEvent, baFileList, sOffset1, sLength1, baADFAid, sOffset2, bLength2);
		//为了在存在多个文件路径的情况下能够保证一定能够找到该应用，所以这里将之拆分成多个文件事件来存放
		//增加事务支持
		boolean transState = CareUtil.tryBeginTransaction();
		// filePathStart points at the first FID, past the count byte. filePathEnd starts one FID
		// later, so a segment always holds at least its opening 3F00.
		short endAdd = (short) (sOffset1 + sLength1);
		short filePathStart = (short)(sOffset1 + 1);
		short filePathEnd = (short)(filePathStart + 2);
		
		try{
			//在循环中拆分
			for (; filePathEnd < endAdd; filePathEnd += 2){
				//检查当前是否为3F00
				short fid = Util.getShort(baFileList, filePathEnd);
				// Each later 3F00 closes the current segment. For example, with {2, 3F00, 7F10,
				// 3F00, 6F07} the write at filePathEnd 5 covers offsets 1 to 4 (3F00 7F10), and
				// the final write after the loop covers 5 to 8 (3F00 6F07).
				if (fid == 16128){
					//写入不包括3F00的路径
					writeFileEventTable(fileEvent, baFileList, filePathStart, (short)(filePathEnd - filePathStart),
							baADFAid, sOffset2, bLength2, set);
					filePathStart = filePathEnd;
				}
			}
			//所有的都已经拆分完毕，写入最后一段
			writeFileEventTable(fileEvent, baFileList, filePathStart, (short)(filePathEnd - filePathStart),
					baADFAid, sOffset2, bLength2, set);
		}catch(TransactionException e){
			// The abort happens only when this call began the transaction, which
			// tryBeginTransaction reports; the exception reaches the caller in either case.
			if (transState){
				// tryBeginTransaction reports whether this call opened the transaction. Only then
				// is it aborted here; an enclosing caller's transaction is left for that caller.
				JCSystem.abortTransaction();
			}
			TransactionException.throwIt(e.getReason());
		}
		// The commit is reached only when no exception was thrown. Exceptions other than
		// TransactionException pass through without reaching the commit or the abort here.
		CareUtil.tryCommitTransaction(transState);
		
	}

	private void writeFileEvent(	final short				fileEvent, 
									final FileView			aFileView,
									final boolean			set)
	throws ToolkitException, NullPointerException, TransactionException {
		//检查是否允许注册
		HandlerImplement.throwEventNotAllow((byte) fileEvent, (byte) 4);
		//是否支持该类型的事件，业务代码支持
		if (Event.EVENT_ID_EXT_FILE_UPDATE != fileEvent){
			ToolkitException.throwIt(ToolkitException.EVENT_NOT_SUPPORTED);
		}
		//从传入参数中获得需要注册的文件路径
		byte[]buf = Care.workBuf;
		//获得路径
		short offset = ((FileViewImplementation)aFileView).getCurrentPath((short)0x00, buf);
		// getCurrentPath writes the view's path at buf[0] and returns its end offset, which is
		// also the path length because it starts at 0.
		short filePathLen = offset;
		short aidBufOff = 0;
		byte aidLen = 0;
		//如果路径中包含adfAID的路径
		if (Util.getShort(buf, (short)2) == 32767){
			aidBufOff = (byte)offset;
			offset = ((FileViewImplementation)aFileView).getFileViewAdfAID(buf, offset);
			aidLen = (byte)(offset - aidBufOff);
		}
		//因操作中临时buffer是重复使用的，所以这里需要重新移动一下buffer，意将处理中的buffer移动到buffer空间最尾处，从而让偏移量前面的空间能够为下面的处理提供空间
		//移动空间
		short movLen = (short)(buf.length - offset);
		// Moves the path and AID block to the tail of workBuf, because the TLV helpers build their
		// data from workBuf[0]. For example, with a 256-byte buffer and 20 used bytes, the block
		// moves to 236 to 255.
		Util.arrayCopyNonAtomic(buf, (short)0, buf, movLen, offset);
		//修正向量
		short filePathOff = movLen;
		// The AID offset is shifted by the same amount as the path so both still point into the
		// moved block.
		aidBufOff = (short)(aidBufOff + movLen);
		//写入
		boolean transState = CareUtil.tryBeginTransaction();
		// A single segment is written, with no 3F00 splitting. The transaction is committed only
		// if this call does not throw.
		writeFileEventTable(fileEvent, buf, filePathOff, filePathLen, buf, aidBufOff, aidLen, set);
		CareUtil.tryCommitTransaction(transState);
		
	}

	/**
	 * 修改file event表中指定file的appid.
	 * 如果不重复就进行添加
	 * @param fileEvent 文件事件
	 * @param fileListBuf 文件路径
	 * @param fileListBufOff 文件路径偏移量
	 * @param fileListLen 文件路径长度
	 * @param aidBuf ADF AID
	 * @param aidBufOff ADF AID偏移量
	 * @param aidLen ADF AID长度
	 * @param set true为添加appId，false为删除
	 */
	private void writeFileEventTable(	final short			fileEvent,
										final byte[]		fileListBuf,
										short				fileListBufOff,
										short				fileListLen,
										final byte[]		aidBuf,
										short				aidBufOff,
										byte				aidLen,
										final boolean		set){
		//获得目前处理中临时buffer空间的地址，记录的是偏移量
		byte[]tlvListBuf = Event.eventByteEepBuf;
		// Entries start at 575; the byte at 574 holds the used length, masked to 0 to 255. For
		// example, a length byte of 64 gives a used end of 639.
		short startSearchOff = 575;	//从头开始搜索
		//获得本身所有的存在的长度
		short tlvListLen = (short)(tlvListBuf[574] & 0xff);
		short usedAreaEndAdd = (short)(startSearchOff + tlvListLen);	//已经使用的区域的终点
		// 774 is the exclusive limit for the table's used end; every insert is checked against it.
		final short canBeUsedAreaEndAdd = 774;	//事件存放区域结束位置，用于确定空间是否足够
		short aidOffAdd = startSearchOff;
		short fileOffAdd = startSearchOff;
		short appOffAdd = startSearchOff;
		boolean onlyOneFile = false, onlyOneApp = false;
		
		//如果路径长度大于3，则采用路径
		if (fileListLen > 3){
			//检查是否真的为7FFF
			short filePathPos = Util.getShort(fileListBuf, (short)(fileListBufOff + 2));
			// A segment longer than one FID whose second FID is 7FFF belongs under an ADF, so its
			// entries are looked up after the matching tag 47 AID entry.
			if (filePathPos == 32767) {
				// Without an AID, a delete has nothing to remove and simply returns, while a
				// register throws ILLEGAL_VALUE.
				if (null == aidBuf){
					if (!set){
						//是del，但没有aid，放弃操作
						return;
					}else{
						//是set，但没aid，抛出非法值异常
						SystemException.throwIt(SystemException.ILLEGAL_VALUE);
					}
				}
				// The AID is searched over the whole used table.
				aidOffAdd = findTlv(tlvListBuf, startSearchOff, tlvListLen, (byte) 47, aidBuf, aidBufOff, aidLen);
				// A missing AID on register appends a new AID entry, a path entry and an event
				// entry holding the current applet ID, all at the table's used end.
				if (aidOffAdd == -1){
					//没有找到adf aid
					if (!set){
						//是del且找不到，放弃操作
						return;
					}
					//是set且找不到，组织相应的数据，增加
					short insertDataLen = insertTLVs(INSERT_AID_FILE_APPLET, fileEvent, fileListBuf, fileListBufOff, fileListLen,
							aidBuf, aidBufOff, aidLen, tlvListBuf, usedAreaEndAdd, usedAreaEndAdd);
					// Running out of space is reported as BUFFER_FULL so the array-form caller's
					// catch can abort the transaction.
					if (insertDataLen == -1){
						TransactionException.throwIt(TransactionException.BUFFER_FULL);
					}
					//updata length
					tlvListBuf[574] += insertDataLen;
					return;
				}
				//组织下一级的偏移量数据
				short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, aidOffAdd);
				// The AID entry is not a container: the entries that belong to it start right
				// after its full size and run to the next tag 47.
				startSearchOff = (short)(aidOffAdd + curTlvLen);
			}
		}
		
		//继续向下搜索
		tlvListLen = findTagAffectArea(tlvListBuf, startSearchOff, (short)(usedAreaEndAdd - startSearchOff), (byte) 47);
		fileOffAdd = findTlv(tlvListBuf, startSearchOff, tlvListLen, (byte) 18, fileListBuf, fileListBufOff, fileListLen);
		if (fileOffAdd == -1){
			//如果确定文件路径不存在时
			if (!set){
				//如果是删除，放弃操作
				return;
			}
			//没找到文件路径,将文件路径+事件+appid加入TLV
			short insertDataLen = insertTLVs(INSERT_FILE_APPLET, fileEvent, fileListBuf, fileListBufOff, fileListLen,
					aidBuf, aidBufOff, aidLen, tlvListBuf, startSearchOff, usedAreaEndAdd);
			if (insertDataLen == -1){
				TransactionException.throwIt(TransactionException.BUFFER_FULL);
			}
			//updata length
			tlvListBuf[574] += insertDataLen;
		}else{
			//检查当前是否只有一个文件路径
			short nexttagOff = CareUtil.findTagInTlvList(tlvListBuf, startSearchOff, tlvListLen, (byte) 18, (byte) 2);
			onlyOneFile = (nexttagOff == -1);
			//组织下一级偏移量
			short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, fileOffAdd);
			startSearchOff = (short)(fileOffAdd + curTlvLen);
			//查找该文件下的该事件
			tlvListLen = findTagAffectArea(tlvListBuf, startSearchOff, (short)(usedAreaEndAdd - startSearchOff), (byte) 18);
			appOffAdd = CareUtil.findTagInTlvList(tlvListBuf, startSearchOff, tlvListLen, (byte)fileEvent, (byte) 1);
			// findTagInTlvList returns an offset relative to the search start, so it is added back
			// to get the event entry's absolute position.
			appOffAdd = (short)(startSearchOff + appOffAdd);
			if (set){
				//添加appid
				short insertLen = insertCurrentAppIdToTLV(tlvListBuf, appOffAdd, usedAreaEndAdd, canBeUsedAreaEndAdd);
				if (insertLen == -1){
					TransactionException.throwIt(TransactionException.BUFFER_FULL);
				}
				//增加长度
				tlvListBuf[574] += insertLen;
			}else{
				//删除当前应用的appid
				byte currentAppletId = ToolKitAppletInfo.getCurrentToolKitAppId();
				//先检查一下有没有该appid
				if (isAppRegistered(currentAppletId, tlvListBuf, appOffAdd)){
					short delLen;
					//如果当前事件只有一个应用的话
					short appAmount = CareUtil.getTlvValueSize(tlvListBuf, appOffAdd);
					// With other applets left, only this ID is cut out of the event entry. With it
					// being the last one, a whole range ending at the event entry is removed
					// instead.
					onlyOneApp = (appAmount == 1);
					if (!onlyOneApp){
						//删除应用ID
						delLen = delAppIdFromTLV(currentAppletId, tlvListBuf, appOffAdd, usedAreaEndAdd, canBeUsedAreaEndAdd);
					}else{
						short currentTlvSize = CareUtil.getCurTlvSize(tlvListBuf, appOffAdd);
						//删除事件
						short delEndAdd = (short)(appOffAdd + currentTlvSize);
						//搜索区域向前移动
						//如果整个事件表也只有此事件事件，则同时删除事件和文件
						short delStartAdd;
						// The removed range starts at the path entry. When the path is the only
						// one in scope, it starts at aidOffAdd, which is the matched AID entry, or
						// 575 when no AID applies.
						if (!onlyOneFile){
							//只删除该事件
							delStartAdd = fileOffAdd;
						}else{
							//事件删除后，该文件内已经没有事件，所以指定的文件可以删除
							delStartAdd = aidOffAdd;
						}
						//删除
						Util.arrayCopy(tlvListBuf, delEndAdd, tlvListBuf, delStartAdd, (short)(usedAreaEndAdd - delEndAdd));
						delLen = (short)(delEndAdd - delStartAdd);
					}
					//更新长度
					tlvListBuf[574] -= delLen;
				}
			}
		}
	}
	
	/**
	 * Checks whether appId appears among the value bytes of the event entry at appOffAdd. For
	 * example, an entry with length 3 and values 05 03 01 yields true for 03 after at most two
	 * comparisons.
	 */
	static boolean isAppRegistered(			final byte				appId,
										final byte[] 	tlvListBuf,
										short					appOffAdd){
		boolean needDel = false;
		//先检查一下有没有该appid
		short appAmount = CareUtil.getTlvValueSize(tlvListBuf, appOffAdd);
		//找到文件中的第一个应用ID
		appOffAdd += CareUtil.getTlSizeForCurTlv(tlvListBuf, appOffAdd);
		short appIdOff;
		while(appAmount-- != 0){
			appIdOff = appOffAdd;
			appOffAdd++;
			if (tlvListBuf[appIdOff] == appId){
				needDel = true;
				break;
			}
		}
		return needDel;
	}
	
	/**
	 * Walks the whole table and removes currentAppletid from every event entry it is found in.
	 * Entries left with no applet are deleted together with their path, and with the AID when that
	 * path was the only one.
	 */
	public static void delAppIdFromFileEventTable(short event, byte currentAppletid){
		
		//从event表中查找该event，然后检查是否有该应用，有则删除
		//获得目前处理中临时buffer空间的地址，记录的是偏移量
		byte[] tlvListBuf = Event.eventByteEepBuf;
		short startSearchOff = 575;
		//获得本身所有的存在的长度
		short tlvListLen = (short)(tlvListBuf[574] & 0xff);
		short usedAreaEndAdd = (short)(startSearchOff + tlvListLen);	//已经使用的区域的终点
		final short canBeUsedAreaEndAdd = 774;	//事件存放区域结束位置，用于确定空间是否足够
		short aidOffAdd = startSearchOff;
		short fileOffAdd = startSearchOff;
		short appOffAdd = startSearchOff;
		boolean onlyOneFile = false;
		boolean onlyOneApp = false;
		short delLen = 0;
		short fileDataStart, fileDataEnd, fileDataLen;
		boolean needDel = false;
		// Each outer pass handles one scope: an optional AID entry plus the path entries up to the
		// next tag 47.
		while(aidOffAdd < usedAreaEndAdd){
			fileDataStart = aidOffAdd;
			if (tlvListBuf[aidOffAdd] == 47){
				//当前是AID,文件数据在aid下一层，否则为文件路径
				short currentTlvSize = CareUtil.getCurTlvSize(tlvListBuf, aidOffAdd);
				fileDataStart = (short)(aidOffAdd + currentTlvSize);
			}
			// The scope's length is measured from fileDataStart to the next tag 47, or to the used
			// end when there is none.
			fileDataLen = findTagAffectArea(tlvListBuf, fileDataStart, (short)(usedAreaEndAdd - fileDataStart),
					(byte) 47);
			//检查当前是否只有一个文件路径
			short nexttagOff = CareUtil.findTagInTlvList(tlvListBuf, fileDataStart, fileDataLen, (byte) 18, (byte) 2);
			onlyOneFile = (nexttagOff == -1);
			
			fileDataEnd = (short)(fileDataStart + fileDataLen);
			needDel = false;
			fileOffAdd = fileDataStart;
			// Each path entry is taken to be followed by exactly one event entry, and the next
			// path entry is read right after that event entry.
			while (true){
				short currentTlvSize = CareUtil.getCurTlvSize(tlvListBuf, fileOffAdd);
				appOffAdd = (short)(fileOffAdd + currentTlvSize);
				//检查是否存在
				needDel = isAppRegistered(currentAppletid, tlvListBuf, appOffAdd);
				if (needDel){
					//找到该应用，删除
					short curDelLen;
					//如果当前事件只有一个应用的话
					short appAmount = CareUtil.getTlvValueSize(tlvListBuf, appOffAdd);
					onlyOneApp = (appAmount == 1);
					if (!onlyOneApp){
						//删除应用ID
						curDelLen = delAppIdFromTLV(currentAppletid, tlvListBuf, appOffAdd, usedAreaEndAdd, canBeUsedAreaEndAdd);
					}else{
						currentTlvSize = CareUtil.getCurTlvSize(tlvListBuf, appOffAdd);
						//删除事件
						short delEndAdd = (short)(appOffAdd + currentTlvSize);
						//搜索区域向前移动
						//如果整个事件表也只有此事件事件，则同时删除事件和文件
						short delStartAdd;
						if (!onlyOneFile){
							//只删除该事件
							delStartAdd = fileOffAdd;
						}else{
							//事件删除后，该文件内已经没有事件，所以指定的文件可以删除
							delStartAdd = aidOffAdd;
						}
						//删除
						Util.arrayCopy(tlvListBuf, delEndAdd, tlvListBuf, delStartAdd, (short)(usedAreaEndAdd - delEndAdd));
						curDelLen = (short)(delEndAdd - delStartAdd);
					}
					// The total removed and the shrinking used end are tracked separately, so
					// later scans stop at the shifted data while the length byte is written once
					// at the end.
					delLen += curDelLen;
					usedAreaEndAdd -= curDelLen;
				}else{
					//移动到下一个文件路径
					currentTlvSize = CareUtil.getCurTlvSize(tlvListBuf, appOffAdd);
					fileOffAdd = (short)(appOffAdd + currentTlvSize);
					if (fileOffAdd < fileDataEnd){
						continue;
					}
				}
				// After a deletion, needDel stays true, so the outer loop re-reads the same scope
				// from aidOffAdd over the shifted table.
				break;
			}
			//有删除时从同一位置重新检查，否则检查下一个区域
			if (!needDel){
				// A scope with nothing to delete is left behind by jumping to its end.
				aidOffAdd = (short)(fileDataStart + fileDataLen);
			}
		}
		// The length byte is updated only when something was removed.
		if (delLen != 0){

			//update length
			tlvListBuf[574] -= delLen;
		}
	}
	
	/**
	 * Looks up the applet IDs registered for fileEvent on a path, copies up to 10 of them to
	 * outBuf and returns the count. It returns 0 when the AID or the path cannot be found.
	 */
	static short readFileEventTable(short fileEvent, byte[] fileListBuf, short fileListBufOff, short fileListLen,
			byte[] aidBuf, short aidBufOff, byte aidLen, byte[]outBuf, short outBufOff){
		//获得目前处理中临时buffer空间的地址，记录的是偏移量
		byte[]tlvListBuf = Event.eventByteEepBuf;
		short startSearchOff = 575;	//从头开始搜索
		//获得本身所有的存在的长度
		short tlvListLen = (short)(tlvListBuf[574] & 0xff);
		short usedAreaEndAdd = (short)(startSearchOff + tlvListLen);	//已经使用的区域的终点
		short aidOffAdd = startSearchOff;
		short fileOffAdd = startSearchOff;
		short appOffAdd = startSearchOff;
		
		//如果路径长度大于3，则采用路径
		if (fileListLen > 3){
			//检查是否真的为7FFF
			short filePathPos = Util.getShort(fileListBuf, (short)(fileListBufOff + 2));
			if (filePathPos == 32767) {
				if (null == aidBuf){
					// A path under an ADF cannot be matched without the AID, so nothing is
					// reported.
					return 0;
				}
				aidOffAdd = findTlv(tlvListBuf, startSearchOff, tlvListLen, (byte) 47, aidBuf, aidBufOff, aidLen);
				if (aidOffAdd == -1){
					return 0;
				}
				//组织下一级的偏移量数据
				short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, aidOffAdd);
				startSearchOff = (short)(aidOffAdd + curTlvLen);
			}
		}
		
		//继续向下搜索
		tlvListLen = findTagAffectArea(tlvListBuf, startSearchOff, (short)(usedAreaEndAdd - startSearchOff), (byte) 47);
		fileOffAdd = findTlv(tlvListBuf, startSearchOff, tlvListLen, (byte) 18, fileListBuf, fileListBufOff, fileListLen);
		// Falls back to the parent path by dropping the last FID. For example, an unmatched 3F00
		// 7F10 6F07 (6 bytes) is retried as 3F00 7F10 (4 bytes).
		if (fileOffAdd == -1){
			//找不到完整路径时，尝试查找上一级路径
			fileOffAdd = findTlv(tlvListBuf, startSearchOff, tlvListLen, (byte) 18, fileListBuf, fileListBufOff, (short)(fileListLen - 2));
			if (fileOffAdd == -1){
				return 0;
			}
		}
		short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, fileOffAdd);
		startSearchOff = (short)(fileOffAdd + curTlvLen);
		tlvListLen = findTagAffectArea(tlvListBuf, startSearchOff, (short)(usedAreaEndAdd - startSearchOff), (byte) 18);
		appOffAdd = CareUtil.findTagInTlvList(tlvListBuf, startSearchOff, tlvListLen, (byte)fileEvent, (byte) 1);
		appOffAdd = (short)(startSearchOff + appOffAdd);
		short appAmount = CareUtil.getTlvValueSize(tlvListBuf, appOffAdd);
		//找到文件中的第一个应用ID
		appOffAdd += CareUtil.getTlSizeForCurTlv(tlvListBuf, appOffAdd);
		// At most 10 IDs are copied, which bounds the space the caller must reserve in outBuf.
		if (appAmount > 10){
			appAmount = 10;
		}
		
		// The copy is non-atomic since outBuf only receives a result and the table itself is not
		// changed.
		Util.arrayCopyNonAtomic(tlvListBuf, appOffAdd, outBuf, outBufOff, appAmount);
		return appAmount;
	}
	
	/**
	 * 找到存放用户数据的tlv列表中指定的tlv数据的偏移地址.
	 * @param tlvListBuf tlv列表的数组地址
	 * @param offset 查找的起始偏移地址
	 * @param tlvListLen 需要进行查找操作的范围
	 * @param tag 要查找的tag
	 * @param valueBuf 要查找的value的数组地址
	 * @param valueBufOff 要查找的value的数组的起始偏移地址
	 * @param valueLen 要查找的value的长度
	 * @return tlv的偏移量，如果找不到该tlv，返回-1
	 */
	private static short findTlv(byte[]tlvListBuf, short offset, short tlvListLen,
					byte tag, byte[]valueBuf, short valueBufOff, short valueLen){
		// Visits each entry with the given tag. It compares the value length first and the bytes
		// only when the lengths match, and returns the absolute offset of the first full match.
		short tagOff, currentValueLen, currentTlvLength, valueOff;
		byte compResult;
		
		while(tlvListLen > 0){
			tagOff = CareUtil.findTagInTlvList(tlvListBuf, offset, tlvListLen, tag, (byte) 1);
			if (tagOff == -1){
				//找不到该tag，直接返回
				return -1;
			}else{
				// findTagInTlvList gives an offset relative to the current start, so both the
				// position and the remaining range move by it.
				offset += tagOff;
				tlvListLen -= tagOff;
			}
			currentValueLen = CareUtil.getTlvValueSize(tlvListBuf, offset);
			if (currentValueLen == valueLen){
				//找到偏移量
				valueOff = (short)(offset + CareUtil.getTlSizeForCurTlv(tlvListBuf, offset));
				//尝试比较
				compResult = Util.arrayCompare(tlvListBuf, valueOff, valueBuf, valueBufOff, valueLen);
				if (compResult == 0){
					return offset;
				}
			}
			//没找到正确的，检查下一个
			currentTlvLength = CareUtil.getCurTlvSize(tlvListBuf, offset);
			// A non-matching entry is skipped by its full TLV size, which keeps offset on an entry
			// boundary for the next search.
			offset += currentTlvLength;
			tlvListLen -= currentTlvLength;
		}
		//找不到，返回并表示找不到
		return -1;
	}
			
	/**
	 * 查找指定范围内下一个指定tag的TLV的相对偏移量.
	 * @param tlvListBuf TLV列表的地址
	 * @param offset 起始偏移量
	 * @param tlvListLen 需要找的范围大小
	 * @param tag 要查找的tag
	 * @return 如果存在，返回该tag的相对偏移量，如果不存在，返回当前范围大小
	 */
	static short findTagAffectArea(byte[]tlvListBuf, short offset, short tlvListLen, byte tag){
		//查找该tag，找不到时影响范围为整个范围
		short nextAidDoOff = CareUtil.findTagInTlvList(tlvListBuf, offset, tlvListLen, tag, (byte) 1);
		if (nextAidDoOff == -1){
			nextAidDoOff = tlvListLen;
		}
		return nextAidDoOff;
	}
	
	
	/**
	 * 将当前的应用ID插入指定的tlv表中事件或者文件的tlv
	 * @param tlvListBuf TLV列表的地址
	 * @param offset 该TLV的偏移量
	 * @param userDataEndAdd 该列表当前已经使用的最高地址
	 * @param canBeUsedMaxAdd 列表允许存放的最大地址
	 * @return 该tlv列表需要增加的长度，已存在时为0，空间不足时为-1
	 */
	private static short insertCurrentAppIdToTLV(byte[]tlvListBuf, short offset, short userDataEndAdd,
			short canBeUsedMaxAdd){
		//取得当前应用的ID
		byte currentAppletId = ToolKitAppletInfo.getCurrentToolKitAppId();
		//找到存在该数据的应用ID的个数
		//直接取出长度即可
		short appletAmount = CareUtil.getTlvValueSize(tlvListBuf, offset);
		//找到文件中的第一个应用ID
		short appletOff = (short)(offset + CareUtil.getTlSizeForCurTlv(tlvListBuf, offset));
		// checkOffEnd bounds the scan to the current value bytes; appletAmount is the value length
		// because each ID is one byte.
		short checkOff = appletOff, checkOffEnd = (short)(checkOff + appletAmount);
		//找到该事件中应用ID的存放位置
		for(;checkOff < checkOffEnd; checkOff++){
			// IDs are kept in the order given by Event.isFirstLowThanSecond. The scan stops at the
			// first existing ID that test reports for, and the new ID goes before it.
			if(tlvListBuf[checkOff] == currentAppletId){
				//该应用ID已经存放在该事件下了，没有必要进一步处理
				return 0;
			}
			//检查当前的应用ID
			if (Event.isFirstLowThanSecond(tlvListBuf[checkOff], currentAppletId)){
				//需要插入在checkOff的前面
				break;
			}
		}
		
		//将所有的应用ID长度加一以增加当前应用ID的占用空间
		//将checkOff之前的原来的应用ID和数据复制到buf中
		short insertPos = (short)(checkOff - appletOff);
		// workBuf[0..n] receives the old IDs with the new one spliced in. The rebuilt TLV is then
		// written starting at workBuf[n+1], just past those values.
		Util.arrayCopy(tlvListBuf, appletOff, Care.workBuf, (short)0, insertPos);
		//放置应用ID
		Care.workBuf[insertPos++] = currentAppletId;
		//复制checkoff到checkoffend的数据到后面
		Util.arrayCopy(tlvListBuf, checkOff, Care.workBuf, insertPos, (short)(checkOffEnd - checkOff));
		appletAmount++;
		//组织完毕后，重新生成
		short bufEndAdd = organizeDataToTlv(Care.workBuf, appletAmount, tlvListBuf[offset], Care.workBuf, (short)0, appletAmount);
		//计算新的，原有的tlv所占空间
		short needTlvLen = (short)(bufEndAdd - appletAmount);
		short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, offset);
		short needNewArea = (short)(needTlvLen - curTlvLen);
		
		//检查空间是否不足
		if (needNewArea + userDataEndAdd > canBeUsedMaxAdd){
			//超出空间，将操作放弃
			return -1;
		}
		
		//将原有的应用空间向后移动needTlv长度
		Util.arrayCopy(tlvListBuf, (short)(offset + curTlvLen), tlvListBuf, (short)(offset + needTlvLen), (short)(userDataEndAdd - offset - curTlvLen));
		//将数据复制到原来存在的tlv中
		Util.arrayCopy(Care.workBuf, appletAmount, tlvListBuf, offset, needTlvLen);
		return needNewArea;
	}
	
	/**
	 * 将指定的应用ID从指定的tlv表中事件或者文件的tlv中删除
	 * @param currentAppletId 要删除的应用ID
	 * @param tlvListBuf TLV列表的地址
	 * @param offset 该TLV的偏移量
	 * @param userDataEndAdd 该列表当前已经使用的最高地址
	 * @param canBeUsedMaxAdd 列表允许存放的最大地址
	 * @return 该tlv列表需要减少的长度
	 */
	private static short delAppIdFromTLV(			final byte				currentAppletId,
			byte[]tlvListBuf, short offset, short userDataEndAdd,
			short canBeUsedMaxAdd){
		//找到存在该数据的应用ID的个数
		//直接取出长度即可
		short appletAmount = CareUtil.getTlvValueSize(tlvListBuf, offset);
		//找到文件中的第一个应用ID
		short appletOff = (short)(offset + CareUtil.getTlSizeForCurTlv(tlvListBuf, offset));
		//将原来的应用ID复制到buf中
		short checkOff = 0;
		// Copies the ID list to workBuf so the list can be edited and rebuilt without touching the
		// table until the final copies.
		Util.arrayCopy(tlvListBuf, appletOff, Care.workBuf, (short)0, appletAmount);
		for (; checkOff < appletAmount; checkOff++){
			if (Care.workBuf[checkOff] == currentAppletId){
				//找到，删除
				Util.arrayCopyNonAtomic(Care.workBuf, (short)(checkOff + 1), Care.workBuf, checkOff, (short)(appletAmount - checkOff - 1));
				appletAmount--;
				//组织完毕后，重新生成
				short bufEndAdd = organizeDataToTlv(Care.workBuf, appletAmount, tlvListBuf[offset], Care.workBuf, (short)0, appletAmount);
				//计算新的，原有的tlv所占空间
				short needTlvLen = (short)(bufEndAdd - appletAmount);
				short curTlvLen = CareUtil.getCurTlvSize(tlvListBuf, offset);
				
				//将后面的数据向前移动
				Util.arrayCopy(tlvListBuf, (short)(offset + curTlvLen), tlvListBuf, (short)(offset + needTlvLen), (short)(userDataEndAdd - offset - curTlvLen));
				//将数据复制到原来存在的tlv中
				Util.arrayCopy(Care.workBuf, appletAmount, tlvListBuf, offset, needTlvLen);
				return (short)(curTlvLen - needTlvLen);
			}
		}
		// An ID that is not listed leaves the table unchanged and reports 0 bytes removed.
		return 0;
	}
	
	/**
	 * 将指定的数据按tlv的组织方式存放到指定buf里面.
	 * @param buf 要放置数据的缓存地址
	 * @param bufOff 在缓存中放置数据的起始位置
	 * @param tag 放置的数据的TAG
	 * @param value 放置的数据的地址
	 * @param valueOffset 放置的数据的偏移量
	 * @param valueLength 放置的数据的长度
	 * @return 尾指针
	 */
	private static short organizeDataToTlv(byte[]buf, short bufOff,
									byte tag, byte[]value, short valueOffset, short valueLength){
		//存放TAG
		buf[bufOff++] = tag;
		//检查放置的数据是否特大
		if (valueLength > 255){
			//需要两个字节
			buf[bufOff++] = -126;
			// Lengths over 255 use a marker byte followed by a two-byte length. 128 to 255 use a
			// different marker plus one byte, and 0 to 127 use the length byte alone.
			Util.setShort(buf, bufOff, valueLength);
			bufOff += 2;
		}else if (valueLength > 127){
			buf[bufOff++] = -127;
			buf[bufOff++] = (byte)valueLength;
		}else{
			buf[bufOff++] = (byte)valueLength;
		}
		//放入数据
		bufOff = Util.arrayCopy(value, valueOffset, buf, bufOff, valueLength);
		// Returns the offset after the value. For example, 200 value bytes at bufOff 0 end at 203:
		// tag, marker, length, then the value.
		return bufOff;
	}
	
	/**
	 * 插入指定TLV数据到指定的TLV列表中，所插入的数据不能存在其中，不在该份方法里面检查.
	 * @param tag 要插入的TLV的TAG
	 * @param value 要插入数据TLV的值
	 * @param valueOffset 要插入数据TLV的值的偏移量
	 * @param valueLength 要插入数据TLV的值的长度
	 * @param tlvListBuf 需要插入数据的TLV列表的地址
	 * @param offset 要插入数据的位置
	 * @param userDataEndAdd 该TLV列表的已经存放的尾址偏移量
	 * @param canBeUsedMaxAdd 该TLV列表最大允许存放的尾址偏移量
	 * @return 实际插入的数据大小，-1时为空间不足
	 */
	private static short insertTLV(byte tag, byte[] value, short valueOffset, short valueLength,
						byte[] tlvListBuf, short offset, short userDataEndAdd, short canBeUsedMaxAdd){
		//生成TLV格式数据
		short needSpace = organizeDataToTlv(Care.workBuf, (short)0, tag, value, valueOffset, valueLength);
		//检查空间是否可以
		if ((short)(needSpace + userDataEndAdd) > canBeUsedMaxAdd){
			// Since the TLV is built from workBuf[0], needSpace is its full size. Refusing here
			// leaves the table untouched.
			return -1;
		}
		//复制数据
		Util.arrayCopy(tlvListBuf, offset, tlvListBuf, (short)(offset + needSpace), (short)(userDataEndAdd - offset));
		Util.arrayCopy(Care.workBuf, (short)0, tlvListBuf, offset, needSpace);
		return needSpace;
	}

	
	/**
	 * 将系统需要的指定数据按tlv列表存放到指定的位置
	 * @param mode 存放的模式：取值INSERT_AID_FILE_APPLET等
	 * @param fileEvent 存放的文件事件
	 * @param fileListBuf 存放的文件路径列表
	 * @param fileListBufOff 存放文件路径列表的偏移量
	 * @param fileListLen 存放文件路径列表的长度
	 * @param aidBuf 存放的ADFAID
	 * @param aidBufOff 存放ADFAID的偏移量
	 * @param aidLen 存放ADFAID的长度
	 * @param tlvListBuf 要存放数据到的TLV列表
	 * @param offset 存放的起始偏移量
	 * @param userDataEndAdd 该TLV列表已经存放的尾址偏移量
	 * @return 需要增加的TLV数据的长度，-1时为空间不足
	 */
	private static short insertTLVs(byte mode, short fileEvent,
										byte[] fileListBuf, short fileListBufOff, short fileListLen,
										byte[] aidBuf, short aidBufOff, byte aidLen,
										byte[] tlvListBuf, short offset, short userDataEndAdd){
		short currentTlvLen = 0;
		short currentOff = offset;
		final short canBeUsedMaxAdd = 774;	//事件存放区域结束位置，用于确定空间是否足够
		// The cases fall through on purpose: AID mode also inserts the path and the applet, and
		// file mode also inserts the applet. Each insert lands right after the previous one.
		switch (mode) {
		case INSERT_AID_FILE_APPLET:
			//插入aid
			currentTlvLen = insertTLV((byte) 47, aidBuf,aidBufOff, aidLen,
							tlvListBuf, currentOff,	userDataEndAdd, canBeUsedMaxAdd);
			if (currentTlvLen == -1){
				return -1;
			}
			currentOff += currentTlvLen;
			// The used end grows with each insert so the next insert's space check and tail shift
			// see the data just added.
			userDataEndAdd += currentTlvLen;
			
		case INSERT_FILE_APPLET:
			//插入文件路径
			currentTlvLen = insertTLV((byte) 18, fileListBuf, fileListBufOff, fileListLen,
							tlvListBuf, currentOff, userDataEndAdd, canBeUsedMaxAdd);
			if (currentTlvLen == -1){
				return -1;
			}
			currentOff += currentTlvLen;
			userDataEndAdd += currentTlvLen;
			
		case INSERT_APPLET:
			//插入当前appid
			byte currentAppletId = ToolKitAppletInfo.getCurrentToolKitAppId();
			// The applet ID is staged in the last byte of workBuf, because insertTLV builds its
			// TLV from workBuf[0].
			Care.workBuf[(short)(Care.workBuf.length - 1)] = currentAppletId;
			currentTlvLen = insertTLV((byte)fileEvent, Care.workBuf, (short)(Care.workBuf.length - 1), (short)1,
					tlvListBuf, currentOff, userDataEndAdd, canBeUsedMaxAdd);
			if (currentTlvLen == -1){
				return -1;
			}
			currentOff += currentTlvLen;
			break;
		default:
			break;
		}
		// Returns the total size added across all inserted entries; the caller adds it to the
		// length byte.
		return (short)(currentOff - offset);
	}

}
