/*
 * Implements toolkit handler operations over a shared byte buffer, plus static helpers for event
 * registration, menu entries, timers, poll interval and terminal-profile reads. A handler's start
 * offset, used length and current-TLV offset live in Handler tables keyed by handlerIndex, and
 * instances only hold the index and buffer. findTLV sets the current TLV, and every value accessor
 * needs it first. Each appendTLV variant writes the tag and length through appendTLVHeader, which
 * stages the new used length in Care.shortRamBuf[2]; the caller writes the value and then commits
 * that length with setStoreUseLenToCurHandler. For proactive commands, init writes the two header
 * TLVs, appends add more, and send dispatches the command. The static part reads and writes
 * registry tables in Event.eventByteEepBuf and the current applet's ToolKitAppletInfo, and the
 * terminal profile is its first 40 bytes.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.sun.javacard.impl.WDAPDUComm;

import javacard.framework.APDUException;
import javacard.framework.TransactionException;
import javacard.framework.Util;

import uicc.toolkit.ToolkitConstants;
import uicc.toolkit.ToolkitException;

/**
 * Instances are created only through initHandler, because the constructor is private. Apart from
 * buffer and handlerIndex, all per-handler state is read from and written to Handler on each call.
 */
public class HandlerImplement implements ToolkitConstants
{
  /**
   * Key into the Handler tables. getTag treats 0 and 1 as the front and back handler, index 2 gets
   * a fixed capacity of 256 when appending, and from 5 upward the tag comes from
   * hdlByteEepBuf[index - 5].
   */
  public byte handlerIndex;  //句柄在Handler管理器内的索引
  public byte[] buffer;      //句柄所指向的缓冲区
  /**
   * 255*60 = 15300, which fits in a short. requestPollInterval rejects larger durations.
   */
  public static final short POLL_MAX_DURATION = 255*60; //最长的polling duration s
  /**
   * Used when requestPollInterval gets -1. Because it is above 255 it then goes through minute
   * rounding: (6000+30)/60*60 = 6000, so it stays unchanged.
   */
  private static final short POLL_SYSTEM_DURATION_VALUE = 6000;//6s
  /**
   * Marks an unowned slot in a resource table of Event.eventByteEepBuf. releaseAppletResource
   * writes it back, and allocateAppletResource looks for it.
   */
  public static final byte FREERESOURCE = (byte) 0xff;
  /**
   * Number of slots scanned from a resource table's start offset, and the exclusive upper bound
   * for a resource id.
   */
  public static final byte RESOURCE_AMOUNT = 8;    //允许的最大资源数 暂时设置为8个
  // <private constructor>
  private HandlerImplement(){}
  // </private constructor>

  // <public static methods>
  //初始化句柄实现
  public static HandlerImplement initHandler(byte index,byte[] buf)
  {
    // Only the index and the buffer reference are stored. Length and current-TLV state stay in
    // Handler under that index, so two instances with the same index share them.
    HandlerImplement theHandler = new HandlerImplement();
    theHandler.handlerIndex = index;
    theHandler.buffer = buf;
    return theHandler;
  }
  // </public static methods>

  // <tools>
  private short getCurTlvOffInBuf()
  {
    // The current-TLV offset is stored relative to the handler start, so the start is added to get
    // an index into buffer. Callers must have checked that it is not -1; otherwise the result
    // lands one byte before the handler start.
    return (short) (Handler.getHandlerStartOff(handlerIndex) +
        Handler.getHandlerCurTlvOff(handlerIndex));
  }

  private short getCurVOffInBuf()
  {
    short curTlvOff = getCurTlvOffInBuf();
    // Skips the tag and length bytes. For example, a TLV at buffer offset 10 with a 2-byte
    // tag-length header has its value at 12.
    short tlSize = CareUtil.getTlSizeForCurTlv(buffer, curTlvOff);
    return (short)(curTlvOff + tlSize);
  }

  private short getCurTlvValueLen()
  {
    short curTlvOffInBuf = getCurTlvOffInBuf();
    // Value length is the whole TLV size minus its header. A TLV totalling 5 bytes with a 2-byte
    // header has a 3-byte value.
    return (short)(CareUtil.getCurTlvSize(buffer, curTlvOffInBuf) -
                   CareUtil.getTlSizeForCurTlv(buffer, curTlvOffInBuf));
  }
  // </tools>

  public short getLength()
  {
    // Number of bytes currently used in this handler, counted from its start offset.
    return Handler.getHandlerUseLength(handlerIndex);
  }

  public short copy(byte[] dstBuffer, short dstOffset, short dstLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException,
      ToolkitException
  {
    // Only the used length bounds the request. A dstLength of 0 copies nothing, and the return
    // value is dstOffset + dstLength from Util.arrayCopyNonAtomic.
    if (dstLength > Handler.getHandlerUseLength(handlerIndex))
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.OUT_OF_TLV_BOUNDARIES);
    }
    return Util.arrayCopyNonAtomic(buffer, Handler.getHandlerStartOff(
        handlerIndex), dstBuffer, dstOffset, dstLength);
  }

  public byte findTLV(byte tag, byte occurrence) throws ToolkitException
  {
    //occurrence为0时抛异常
    if (occurrence == 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    // The current TLV is cleared before searching, so a failed search leaves no current TLV and
    // later value accessors throw UNAVAILABLE_ELEMENT.
    resetCurrentTLVAvailability();
    // Clears bit 7 of the requested tag before the search, so for example 0x8D and 0x0D are both
    // passed on as 0x0D.
    tag &= 0x7F;

    short startOff = Handler.getHandlerStartOff(handlerIndex);
    short tagOffset = CareUtil.findTagInTlvList(buffer, startOff,
                                                Handler.getHandlerUseLength(
        handlerIndex), tag, occurrence);
    // A negative offset means the requested occurrence was not found, so the method returns 0 with
    // the current TLV still at -1.
    if (tagOffset < 0)
    {
      return 0;
    }
    Handler.setHandlerCurTlvOff(handlerIndex, tagOffset);
    // Tests bit 7 of the tag byte actually stored in the buffer: it returns 2 when that bit is
    // clear and 1 when it is set.
    if ( (buffer[ (short) (startOff + tagOffset)] & 0x80) == 0)
    {
      return 2;
    }
    return 1;
  }

  public short getValueLength() throws ToolkitException
  {
    //在使用这个函数之前先要使用findTLV方法设置好currentTLV
    isCurrentTLVAvailable(handlerIndex);
    // Throws UNAVAILABLE_ELEMENT unless findTLV or isCurrentTLVFound has set the current TLV
    // earlier.
    return getCurTlvValueLen();
  }

  public byte getValueByte(short valueOffset) throws ToolkitException
  {
    // Uses a length of 1, so valueOffset must be in 0..valueLength-1, or OUT_OF_TLV_BOUNDARIES is
    // thrown.
    return buffer[getElementOffset(valueOffset, (short) 1)];
  }

  public short copyValue(short valueOffset, byte[] dstBuffer, short dstOffset,
      short dstLength) throws NullPointerException,
      ArrayIndexOutOfBoundsException, ToolkitException
  {
    // valueOffset is relative to the first value byte of the current TLV. getElementOffset checks
    // the whole range before anything is copied.
    return Util.arrayCopyNonAtomic(buffer, getElementOffset(valueOffset,
        dstLength), dstBuffer, dstOffset, dstLength);
  }

  public byte compareValue(short valueOffset, byte[] compareBuffer,
                           short compareOffset, short compareLength) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // Returns the -1, 0 or 1 result of Util.arrayCompare. The range is checked against the current
    // TLV's value length first.
    return Util.arrayCompare(buffer, getElementOffset(valueOffset,
        compareLength), compareBuffer, compareOffset, compareLength);
  }

  public short findAndCopyValue(byte tag, byte[] dstBuffer, short dstOffset) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // Always finds the first occurrence and copies the whole value, so the destination needs room
    // for the full value length.
    isCurrentTLVFound(tag, (byte) 1);
    return Util.arrayCopyNonAtomic(buffer, getCurVOffInBuf(), dstBuffer,
                                   dstOffset, getCurTlvValueLen());
  }

  public short findAndCopyValue(byte tag, byte occurrence, short valueOffset,
                                byte[] dstBuffer, short dstOffset,
                                short dstLength) throws NullPointerException,
      ArrayIndexOutOfBoundsException, ToolkitException
  {
    // The occurrence check and search run before the offset check, so a missing TLV reports
    // UNAVAILABLE_ELEMENT even when the range would also be out of bounds.
    isCurrentTLVFound(tag, occurrence);
    return Util.arrayCopyNonAtomic(buffer, getElementOffset(valueOffset,
        dstLength), dstBuffer, dstOffset, dstLength);
  }

  public byte findAndCompareValue(byte tag, byte[] compareBuffer,
                                  short compareOffset) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    isCurrentTLVFound(tag, (byte) 1);
    // Compares the full value of the first occurrence, with the length taken from the found TLV
    // and not from the caller.
    return Util.arrayCompare(buffer, getCurVOffInBuf(), compareBuffer,
                             compareOffset, getCurTlvValueLen());
  }

  public byte findAndCompareValue(byte tag, byte occurrence, short valueOffset,
                                  byte[] compareBuffer, short compareOffset,
                                  short compareLength) throws NullPointerException,
      ArrayIndexOutOfBoundsException, ToolkitException
  {
    isCurrentTLVFound(tag, occurrence);
    return Util.arrayCompare(buffer, getElementOffset(valueOffset,
        compareLength), compareBuffer, compareOffset, compareLength);
  }

  // <tools>
  //当句柄的CurrentTLV无效时，调用本方法，即对应handler管理数据结构中的curTlv长度为0xffff(-1)时
  public final void resetCurrentTLVAvailability()
  {
    // -1 is the sentinel that isCurrentTLVAvailable and getElementOffset test for.
    Handler.setHandlerCurTlvOff(handlerIndex, (short) -1);
  }

  /**
   * Checks the index given as a parameter, not the handlerIndex field. Every call here passes
   * handlerIndex.
   */
  public void isCurrentTLVAvailable(byte index)
  {
    //判断curtlv是否有效，否抛异常
    if (Handler.getHandlerCurTlvOff(index) == -1)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
    }
  }

  public void isCurrentTLVFound(byte tag, byte occurrence)
  {
    // After this method returns, the current TLV points at the requested occurrence, so callers
    // can use getValueByte, copyValue or getValueLength directly.
    if (occurrence == 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
//根据idx找TV 找不到   抛异常
    if (findTLV(tag, occurrence) == 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
    }
  }

  short getElementOffset(short valueOffset, short dstLength) throws ToolkitException
  {
    //判断curtlv是否有效 判断offset是否越界
    isCurrentTLVAvailable(handlerIndex);
    short currentTlvValueLength = getCurTlvValueLen();
    // A zero-length value is reported as unavailable rather than out of bounds, even for a
    // zero-length request at offset 0.
    if (currentTlvValueLength == 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
    }
    // Example: with a value length of 5, valueOffset 3 and length 2 gives 5, which passes, while
    // length 3 gives 6 and throws. The sum is cast to short before the comparison.
    if ( (valueOffset < 0) ||
        ( (short) (valueOffset + dstLength) > (currentTlvValueLength)))
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.OUT_OF_TLV_BOUNDARIES);
    }
    // Returns an absolute index into buffer: the first value byte of the current TLV plus
    // valueOffset.
    return (short) (getCurVOffInBuf() + (valueOffset));
  }

  public void clear()
  {
    // Sets the used length to 0 and clears the current TLV. The buffer bytes themselves are not
    // erased.
    resetAvailabilitySetSize((short) 0);
  }

  public void appendArray(byte[] buffer, short offset, short length) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // The sum is computed as a short and compared with the capacity before any byte is copied.
    short newLength = (short) (Handler.getHandlerUseLength(handlerIndex) +
                               length);
    //句柄2对应erhBuf，容量按256计算
    short handlerSize;
    // Handler 2 is limited to 256 bytes whatever the array's size. Other handlers are limited by
    // the length of their array.
    if (handlerIndex == 2)
    {
        handlerSize = (short)256;
    }
    else
    {
        handlerSize = (short)this.buffer.length;
    }
    if (newLength > handlerSize)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.HANDLER_OVERFLOW);
    }
    // Appends at handler start plus used length. The used length is updated only after the copy,
    // so a copy that throws leaves the length unchanged.
    Util.arrayCopyNonAtomic(buffer, offset, this.buffer,
                            (short) (Handler.getHandlerStartOff(handlerIndex) +
                                     Handler.getHandlerUseLength(handlerIndex)),
                            length);
    Handler.setHandlerUseLength(handlerIndex, newLength);
  }

  public void appendTLV(byte tag, byte[] value, short valueOffset,
                        short valueLength) throws NullPointerException,
      ArrayIndexOutOfBoundsException, ToolkitException
  {
    // Limits the value to what one length byte can encode, including the 0x81 form that
    // appendTLVHeader uses for lengths 128 to 255.
    if (valueLength > 255)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    // appendTLVHeader returns the offset where the value begins. The staged length is committed
    // only after the value is written.
    Util.arrayCopyNonAtomic(value, valueOffset, buffer, appendTLVHeader(tag,
        valueLength), valueLength);
    setStoreUseLenToCurHandler();
  }

  public void appendTLV(byte tag, byte value) throws ToolkitException
  {
    // Header and a 1-byte value. The staged used length is then committed.
    buffer[appendTLVHeader(tag, (short)1)] = value;
    setStoreUseLenToCurHandler();
  }

  public void appendTLV(byte tag, byte value1, byte value2) throws
      ToolkitException
  {
    short destOffset = appendTLVHeader(tag, (short)2);
    // The two value bytes go right after the header, in argument order.
    buffer[destOffset++] = value1;
    buffer[destOffset] = value2;
    setStoreUseLenToCurHandler();
  }

  public void appendTLV(byte tag, byte value1, byte[] value2,
                        short value2Offset, short value2Length) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // The extra leading byte value1 brings the total to at most 255, so the length still fits in
    // one byte.
    if (value2Length > 254)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    // value1 is written at the first value position, and value2 follows it.
    short off = appendTLVHeader(tag, (short) (value2Length + 1));
    buffer[off++] = value1;
    Util.arrayCopyNonAtomic(value2, value2Offset, buffer, off,
                            value2Length);
    setStoreUseLenToCurHandler();
  }
  // </tools>

  public void resetAvailabilitySetSize(short size)
  {
    // Also clears the current TLV, because an offset found in the old content may no longer point
    // at a valid TLV.
    Handler.setHandlerUseLength(handlerIndex, size);
    Handler.setHandlerCurTlvOff(handlerIndex, (short) -1);
  }

  public final short appendTLVHeader(byte tag, short length) throws ToolkitException
  {
    short handlerUseLen = Handler.getHandlerUseLength(handlerIndex);
    short sOffset = (short) (Handler.getHandlerStartOff(handlerIndex) +
                             handlerUseLen);
    // A length of 128 or more needs 0x81 plus a length byte. For example, length 200 gives the
    // header tag, 0x81, 200, which is 3 bytes.
    short tlSize = length > 127 ? (short)3 : (short)2;
    //句柄2对应erhBuf，容量按256计算
    short handlerSize;
    if (handlerIndex == 2)
    {
        handlerSize = (short)256;
    }
    else
    {
        handlerSize = (short)this.buffer.length;
    }
    // Checks the absolute end offset, start plus used length plus header plus value, against the
    // capacity before writing anything.
    if ( (short) (sOffset + length + tlSize) > handlerSize)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.HANDLER_OVERFLOW);
    }

    // The tag is stored exactly as given, with bit 7 unchanged.
    buffer[sOffset++] = tag;

    //长度超过127时使用0x81加一字节长度
    if (length < 128)
    {
      buffer[sOffset++] = (byte) length;
    }
    else
    {
      buffer[sOffset++] = -127; //0x81
      buffer[sOffset++] = (byte) length;
    }
    //暂存新的使用长度，由setStoreUseLenToCurHandler写回句柄
    Care.shortRamBuf[2] = (short)(handlerUseLen + length + tlSize);
    return sOffset;
  }

  public byte getTag()
  {
    // Handlers 0 and 1 take their tag from the front and back slots in Care.byteRamBuf. Every
    // other index reads the table at handlerIndex - 5, so index 5 reads entry 0.
    if (handlerIndex == 0x00)
    {
      return Care.byteRamBuf[Event.FRONT_EH_TAG_OFF];
    }
    else
    if (handlerIndex == 0x01)
    {
      return Care.byteRamBuf[Event.BACK_EH_TAG_OFF];
    }
    else
    {
      return Handler.hdlByteEepBuf[ (short) (handlerIndex - 5)];
    }
  }

  public short getTPUDLOffset() throws ToolkitException
  {
    //判断event, 否则抛异常
    throwNotSmsPp();
    // Only the four SMS-PP events pass. The offset comes from getPpEhApiOff with type 1.
    return getPpEhApiOff( (byte) 1);
  }

  public short getSecuredDataOffset() throws ToolkitException
  {
    //此方法用来得到安全数据域在handler中的偏移
    byte eventId = Event.getCurEventId();
    // Throws UNAVAILABLE_ELEMENT for any event that Event.isFormatEvent rejects.
    throwNotFormatEvent(eventId);

    if (eventId == Event.EVENT_ID_FORMAT_SMS_CB)
    {
      // getEhTagOffInBuf also moves this handler's current TLV to the TLV with tag 12.
      short offInBuf = getEhTagOffInBuf((byte) 12);
      short offset = CareUtil.getTlSizeForCurTlv(buffer, offInBuf);
      // Reads the byte 8 positions into the value as unsigned and returns 9 plus it. For example,
      // 0x10 there gives 25.
      offset = ((short)(buffer[(short)(offInBuf+offset+8)]&0xff));
      return ((short) (9 + offset));
    }
    else
    {
      return getPpEhApiOff( (byte) 3);
    }

  }

  public short getSecuredDataLength() throws ToolkitException
  {
    byte eventId = Event.getCurEventId();
    throwNotFormatEvent(eventId);
    short cpOff;
    if (eventId == Event.EVENT_ID_FORMAT_SMS_CB)
    {
      short tagOff = getEhTagOffInBuf((byte) 12);
      cpOff = CareUtil.getTlSizeForCurTlv(buffer, tagOff);
      // For cell broadcast, the length fields are read starting 6 bytes into the value of the
      // tag-12 TLV.
      cpOff = (short)(tagOff+cpOff+6);
    }
    else
    {
      short tagOff = getEhTagOffInBuf(Event.TAG_TPDU);
      // For the SMS-PP events, the base is the TPDU TLV position plus the offset that
      // getEhTpduDataOff returns for type 2.
      cpOff = DownLinkPp.getEhTpduDataOff( (byte) 2, buffer, tagOff);
      cpOff += tagOff;
    }
    // Reads a 2-byte big-endian length, an unsigned header length at +2 and a padding count at
    // +15, and subtracts the header length, one byte and the padding. Example: 40 - 21 - 1 - 2 =
    // 16.
    short cpLen = Util.getShort(buffer, cpOff);
    short chl = (short) (buffer[ (short) (cpOff + 2)] & 0xff);
    short padLen = (short) (buffer[ (short) (cpOff + 15)] & 0xff);
    return (short) (cpLen - chl - 1 - padLen);
  }

  public byte getItemIdentifier() throws ToolkitException
  {
    // The item identifier is the first value byte, and the value must be at least 1 byte long.
    isCurrentTLVFound(Event.TAG_ITEM_ID, (byte)1);
    isValueLengthOutOfBoundaries((short)1);
    return getValueByte((short)0);
  }

  public byte getChannelIdentifier() throws ToolkitException
  {
    isCurrentTLVFound(Event.TAG_CHANNEL_STATUS, (byte)1);
    isValueLengthOutOfBoundaries((short) 1);
    // Only the low three bits of the first value byte are returned, so the result is 0 to 7.
    return (byte) (getValueByte((short)0)&0x07);
  }

  public short getCapacity() throws ToolkitException
  {
    // Returns the raw array length, including for handler 2, where appends are limited to 256.
    return (short)buffer.length;
  }

  public short getUserDataLength() throws ToolkitException
  {
    throwNotSmsPp();
    // Same event check as getTPUDLOffset, with the length computed by getPpEhApiLen for type 1.
    return getPpEhApiLen( (byte) 1);
  }

  public short getPpEhApiOff(byte offType)
  {
    short tpduOff = getEhTagOffInBuf(Event.TAG_TPDU);
    short tpduTlSize = CareUtil.getTlSizeForCurTlv(buffer, tpduOff);
    // Subtracts the TPDU TLV's header size from the offset returned by getEhTpduDataOff, using the
    // header size of the TLV found at tpduOff.
    return (short)(DownLinkPp.getEhTpduDataOff(offType, buffer, tpduOff) -
        tpduTlSize);
  }

  /**
 * 获取eh中的tag位置的偏移
 */
  public short getEhTagOffInBuf(byte tag)
  {
    short offset = Handler.getHandlerStartOff(handlerIndex);
    // As a side effect, this moves the current TLV. If the tag is absent, the current offset is -1
    // and the method returns start - 1.
    findTLV(tag, (byte) 1);
    short curOff = Handler.getHandlerCurTlvOff(handlerIndex);
    return (short)(offset + curOff);
  }
  /**
   * 判断是否是格式化事件，否抛异常
   */
  private static void throwNotFormatEvent(byte eventId)
  {
    // Shared guard for the secured-data getters.
    if (!Event.isFormatEvent(eventId))
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
    }
  }

  public static void throwNotSmsPp()
  {
    // Reads the event being processed now, not an event passed by the caller.
    byte eventId = Event.getCurEventId();
    if (!isSmsPp(eventId))
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.UNAVAILABLE_ELEMENT);
    }
  }

  public void setStoreUseLenToCurHandler()
  {
    // Commits the length staged by appendTLVHeader. Calling it without a preceding header write
    // stores whatever value was staged last.
    Handler.setHandlerUseLength(handlerIndex,Care.shortRamBuf[2]);
  }

  private static boolean isSmsPp(byte eventId)
  {
    // 是否是短信点对点事件
    if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV ||
        eventId == Event.EVENT_ID_FORMAT_SMS_PP_UPD ||
        eventId == Event.EVENT_ID_UNFORMAT_SMS_PP_ENV ||
        eventId == Event.EVENT_ID_UNFORMAT_SMS_PP_UPD)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public short getPpEhApiLen(byte offType)
  {
    short tpduOff = getEhTagOffInBuf(Event.TAG_TPDU);
    // The full TPDU TLV size, header included, is the base for the remaining length.
    short tpduTlvSize = CareUtil.getCurTlvSize(buffer, tpduOff);
    short ppOffFromTpdu = DownLinkPp.getEhTpduDataOff(offType, buffer,
                                                      tpduOff);
    // For type 1, one more byte is excluded. Example: a TPDU TLV of 30 bytes with a data offset of
    // 12 gives 30 - 13 = 17.
    if (offType == 1)
    {
      //短信需去掉一个字节
      ppOffFromTpdu++;
    }
    return (short) (tpduTlvSize - ppOffFromTpdu);
  }

  public void isValueLengthOutOfBoundaries(short length)
  {
    // Throws OUT_OF_TLV_BOUNDARIES when the current TLV's value is shorter than length. It relies
    // on the current TLV having been set just before.
    if (getValueLength() < length) //外部调用 handler指向curtlv
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.OUT_OF_TLV_BOUNDARIES);
    }
  }
  //判断当前事件是否有Erh 否抛异常
  public void throwEnvelopeResponseHandlerNotAvailable()
  {
    // Throws HANDLER_NOT_AVAILABLE when Event reports no envelope response handler for the current
    // event.
    if (!Event.isCurERHAvailable())
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.HANDLER_NOT_AVAILABLE);
    }
  }
//清除返回时的标志位
  public void clearCurErhTake()
  {
    // Care.isLoop1 selects which status byte, front or back, has its flag bits masked with
    // CLEAR_CAN_GET_ERH.
    if (Care.isLoop1())
    {
      Care.byteRamBuf[Event.FRONT_HANDLE_STATUS_OFF] &= Event.CLEAR_CAN_GET_ERH;
    }
    else
    {
      Care.byteRamBuf[Event.BACK_HANDLE_STATUS_OFF] &= Event.CLEAR_CAN_GET_ERH;
    }
  }
  /**
   * Types 1 and 3 wrap the content of handler 2 (Handler.erhBuf) in a BER-TLV with berTag. Types 0
   * and 1 use procedure byte 0x61, and other types use valueInType. For any event except formatted
   * SMS-PP envelope, the data is then sent out with a status word built from the procedure byte.
   */
  public void buildPostData(byte type, byte valueInType, byte berTag)
  {
//根据标签 封好 并发往缓冲区
    final byte eventId = Event.getCurEventId();
    // Always reads handler 2's used length, whichever handler this method is called on.
    short usedLen = Handler.getHandlerUseLength((byte) 2);

    if ( (type == 1) || (type == 3))
    {
      if (eventId != Event.EVENT_ID_FORMAT_SMS_PP_ENV)
      {
        // Outside SMS-PP envelope, at most 253 bytes of content are allowed, so the largest
        // wrapped size, with a 3-byte header, is 256. Larger content throws APDUException with
        // reason 3.
        if (usedLen > 253)
        {
          APDUException.throwIt((short) 3);
        }
      }
      if (usedLen > 127)
      {
        // Content longer than 127 bytes is moved right by 3 bytes to make room for the tag, 0x81
        // and the length. Example: 150 bytes becomes berTag, 0x81, 150 followed by the content,
        // 153 bytes in total.
        Util.arrayCopyNonAtomic(Handler.erhBuf, (short) 0, Handler.erhBuf,
                                (short) 3, usedLen);
        Handler.erhBuf[2] = (byte) usedLen;
        Handler.erhBuf[1] = -127;
        usedLen += 3;
      }
      else
      {
        Util.arrayCopyNonAtomic(Handler.erhBuf, (short) 0, Handler.erhBuf,
                                (short) 2, usedLen);
        // Short content gets a 2-byte header. Example: 20 bytes becomes berTag, 20 and the
        // content, 22 bytes in total.
        Handler.erhBuf[1] = (byte) usedLen;
        usedLen += 2;
      }
      Handler.erhBuf[0] = berTag;
      // The wrapped length, header included, replaces handler 2's used length, so later steps send
      // the header too.
      Handler.setHandlerUseLength((byte)2, usedLen);
    }

    byte procByte;
    if ( (type == 0) || (type == 1) )
    {
      //有数据且valueInType为0时 状态字置62 00
      if ( (eventId != Event.EVENT_ID_CALL_CONTROL) &&
          (eventId != Event.EVENT_ID_MO_SMS_CONTROL) &&
          (valueInType == 0) && (usedLen > 0))
      {
        Loop.setSW((short) 0x6200);
      }
      procByte = (byte)0x61;
    }
    else
    {
      procByte = valueInType;
    }

    if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV)
    {
          // Both branches apply the same 256-byte limit on the final length.
          if(usedLen>256)
          {
              APDUException.throwIt((short)3);
          }
    }
    else
    {
      //判断ERH指令总长度
       if(usedLen>256)
       {
          APDUException.throwIt((short)3);
       }
    }
    if (eventId == Event.EVENT_ID_FORMAT_SMS_PP_ENV)
    {

          // For SMS-PP envelope, nothing is sent from here. The data is passed on only when
          // UpLink.isSpi2PorNeed returns true.
          if(UpLink.isSpi2PorNeed())
          {
              UpLink.getPorStoreErhBufOrSendDeliverReport();
          }
    }
    else
    {
          // Response data starts at offset 5 of the APDU buffer, and setOutgoingAndSend sends
          // usedLen bytes from there.
          Util.arrayCopyNonAtomic(Handler.erhBuf, (short) 0, Loop.theAPDUBuffer,(short)5, usedLen);
          WDAPDUComm.setOutgoingAndSend((short)5, usedLen);
          // With bit 0x40 of g_careControl set, 0x61 is turned into 0x9F. Without it, 0x9F becomes
          // 0x61 and 0x9E becomes 0x62. Other values pass through unchanged.
          if ( (Care.g_careControl & 0x40) == 0x40)
          {
            if (procByte == 0x61)
            {
              procByte = (byte) 0x9f;
            }
          }
          else
          {
            if (procByte == (byte) 0x9f)
            {
              procByte = 0x61;
            }
            else if (procByte == (byte) 0x9e)
            {
              procByte = 0x62;
            }
          }
          // The procedure byte is the high byte of the status word. Example: 0x9F gives 0x9F00.
          short procWord = Util.makeShort(procByte, (byte) 0);
          WDAPDUComm.setStatusWord(procWord);
    }
  }
   /**
    * Writes 9 bytes from index 0 of buffer, not from the handler's start offset: tag 0x81 length 3
    * with 1, type and qualifier, then tag 0x82 length 2 with 0x81 and dstDevice.
    */
   public void init(byte type,byte qualifier,byte dstDevice)
   {
      short tlvListSize = 0;
      buffer[tlvListSize++]=(byte)0x81;
      buffer[tlvListSize++]=3;
      buffer[tlvListSize++]=1;
      buffer[tlvListSize++]=type;
      buffer[tlvListSize++]=qualifier;
      buffer[tlvListSize++]=(byte)0x82;
      buffer[tlvListSize++]=2;
      buffer[tlvListSize++]=(byte)0x81;
      buffer[tlvListSize++]=dstDevice;
      //只写字头
      Handler.setHandlerUseLength(handlerIndex,tlvListSize);
      resetCurrentTLVAvailability();
   }
   /**
    * Clears the front handler's response flag, runs the Event checks, sends through
    * Handler.sendErhBuf(0), then checks the outgoing command's type and qualifier against the
    * downlink batch table, runs Loop.loop2 and returns the result of Event.sendReturnPart.
    */
   public byte send()
   throws APDUException, ToolkitException
   {
       Care.byteRamBuf[Event.FRONT_HANDLE_STATUS_OFF] &= Event.CLEAR_CAN_GET_ERH;
       Event.checkAppPhData();
       Event.sendNotPostPorForPpEnv();

       Handler.sendErhBuf((byte) 0);
       Event.setSendPhData();
       // Bytes 3 and 4 are the positions where init writes the type and the qualifier.
       byte prhComType = Handler.phBuf[3];
       byte qualifier = Handler.phBuf[4];
       // Batch entries are checked only for type 0x01 with qualifier 0, 2, 3 or 4.
       if( prhComType == 0x01 &&
           (qualifier == 0x03 || qualifier == 0x02 ||
            qualifier == 0x00 || qualifier == 0x04))
       {
           // Walks three entries: each flag is in ppByteEepBuf at a stride of 4, and the compared
           // TAR is that of the batch's first SMS, at 7 + (start block + 2)*134 in ppDownLinkBuf,
           // with the start block in ppShortEepBuf at 5*i + 1. On a match, 3 bytes are filled with
           // 0xFF and the flag is cleared.
           for(byte i=0;i<3;i++)
           {
               if(DownLinkPp.ppByteEepBuf[(short)(DownLinkPp.PP_DL_BYTE_BATCH_LEN*i)]==(byte)0x01)
               {
                   short offTar = DownLinkPp.getFirstTarOffset(i);
            	   if(WIBCARE.instance.checkTAR(DownLinkPp.ppDownLinkBuf,offTar)==1)
            	   {
            		   Util.arrayFillNonAtomic(DownLinkPp.ppDownLinkBuf,offTar,(short)3,(byte)0xff);
            		   DownLinkPp.ppByteEepBuf[(short)(DownLinkPp.PP_DL_BYTE_BATCH_LEN*i)] = 0x00;
            		   WIBCARE.refno = 0;
            		   WIBCARE.instance.setStatus((short)0x05,(byte)0x00);
            	   }
               }
           }
       }
       // Any exception thrown in this block is caught and ignored, so Loop.loop2 is still reached.
       try{
           byte status;
           status = WIBCARE.instance.getStatus();
           // Unlike the loop above, setStatus runs once after the loop, whether or not any entry
           // matched, as long as the type is 0x13 and the status is 0x04.
           if(prhComType == 0x13 && status==0x04)
           {
        	   for(byte i=0;i<3;i++)
               {
                   if(DownLinkPp.ppByteEepBuf[(short)(DownLinkPp.PP_DL_BYTE_BATCH_LEN*i)]==(byte)0x01)
                   {
                       short offTar = DownLinkPp.getFirstTarOffset(i);
                       if(WIBCARE.instance.checkTAR(DownLinkPp.ppDownLinkBuf,offTar)==1)
                       {
                           Util.arrayFillNonAtomic(DownLinkPp.ppDownLinkBuf,offTar,(short)3,(byte)0xff);
                           DownLinkPp.ppByteEepBuf[(short)(DownLinkPp.PP_DL_BYTE_BATCH_LEN*i)] = 0x00;
                           WIBCARE.refno = 0;
                       }
                   }
               }
        	   WIBCARE.instance.setStatus((short)0x05,(byte)0x00);
           }
       }
       catch(Exception e)
       {

       }
       // Loop.loop2 runs before the return value is taken from Event.sendReturnPart.
       Loop.loop2();
       return Event.sendReturnPart();

   }

    public void initDisplayText( byte qualifier, byte dcs,byte[] buffer,
                                short offset, short length  )
      throws NullPointerException, ArrayIndexOutOfBoundsException,
      ToolkitException
    {
        // The destination device byte is 0x02 here and 0x82 for the two input commands.
        init((byte)0x21,qualifier,(byte)0x02);
        appendTextString(buffer,offset,length,dcs);
    }

    public void initGetInkey(byte qualifier, byte dcs,
                            byte[] buffer,short offset,
                            short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException,
      ToolkitException
    {
        init((byte)0x22,qualifier,(byte)0x82);
        appendTextString(buffer,offset,length,dcs);
    }

    public void initGetInput(byte qualifier, byte dcs,
                            byte[] buffer,short offset,
                            short length,short minRespLength,
                            short maxRespLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException,
      ToolkitException
    {
        init((byte)0x23,qualifier,(byte)0x82);
        appendTextString(buffer,offset,length,dcs);
        // min and max lengths are cast to byte, so values above 255 keep only their low 8 bits,
        // and the TLV with tag 0x91 always holds exactly 2 bytes.
        appendTLV((byte)0x91,(byte)minRespLength,(byte)maxRespLength);
    }
    public void initCloseChannel(byte bChannelId)
    {
        // The channel id is ORed with 0x20 to form the destination device byte. Example: channel 1
        // gives 0x21.
        init((byte) 0x41, (byte) 0x00,
             (byte) (bChannelId | 0x20));
    }
    public void appendTextString(byte[] buffer, short offset, short length,byte dcs)
    {
         // Non-empty text is stored as the dcs byte followed by the text. Empty text gives a
         // zero-length value and no dcs byte.
         if(length != 0)
            appendTLV((byte)0x8D, dcs, buffer, offset, length);
         else
            appendTLV((byte)0x8D, buffer, offset, (short)0);
    }
     /**
   * 获得通用结果
   * @return byte
   * @throws ToolkitException
   */
  public byte getGeneralResult() throws ToolkitException
  {
    // The result value must hold at least one byte, which is returned as the general result.
    isCurrentTLVFound(Event.TAG_RESULT, (byte) 1);
    isValueLengthOutOfBoundaries((short) 1);
    return getValueByte( (short)0);
  }
  /**
 * 获得补充结果信息的长度
 */
  public short getAdditionalInformationLength() throws ToolkitException
  {
    isCurrentTLVFound(Event.TAG_RESULT, (byte) 1);
    // findAndCopy-style lookup of the first result TLV. The additional information is everything
    // after its first byte.
    short valueLen = getValueLength();
    //result是必选tlv，所以valueLen绝对存在
    if (valueLen == 0) //valueLen应该大于等于1，所以可能返回的是0
    {
      return 0;
    }
    return (short) (valueLen - 1);
  }

  public short copyAdditionalInformation(byte[] dstBuffer, short dstOffset,
                                         short dstLength) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // The length is checked against the additional information only. The copy starts at value
    // offset 1, past the general result byte.
    if (dstLength > getAdditionalInformationLength())
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.OUT_OF_TLV_BOUNDARIES);
    }
    copyValue( (short) 1, dstBuffer, dstOffset, dstLength);
    // Returns the next free destination offset, not the return value of copyValue.
    return (short) (dstOffset + dstLength);
  }

  public short getTextStringLength() throws ToolkitException
  {
    // Text length excludes the first value byte, and a missing or empty value gives 0 rather than
    // a negative number.
    isCurrentTLVFound((byte) 13, (byte) 1);
    short valueLen = getValueLength();
    if (valueLen < 1)
    {
      return 0;
    }
    return (short) (valueLen - 1);
  }

  /**
   * The coding scheme is the first byte of the text TLV's value.
   */
  public byte getTextStringCodingScheme() throws ToolkitException
  {
    isCurrentTLVFound((byte) 13, (byte) 1);
    isValueLengthOutOfBoundaries( (short) 1);
    return getValueByte( (short)0);
  }

  public short copyTextString(byte[] dstBuffer, short dstOffset) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    short valueLen = getTextStringLength();
    if (valueLen == 0)
    {
      // Nothing is copied for empty text, so dstOffset comes back unchanged.
      return dstOffset;
    }
    copyValue( (short) 1, dstBuffer, dstOffset, valueLen);
    return (short) (dstOffset + valueLen);
  }

  public short copyChannelData(byte[] dstBuffer, short dstOffset,
                               short dstLength) throws NullPointerException,
      ArrayIndexOutOfBoundsException, ToolkitException
  {
    // Requires the value to hold at least dstLength bytes, then copies from value offset 0.
    isCurrentTLVFound((byte) 54, (byte) 1);
    isValueLengthOutOfBoundaries(dstLength);
    copyValue( (short) 0, dstBuffer, dstOffset, dstLength);
    return (short) (dstOffset + dstLength);
  }

  public static void setEvent(short event)
      throws ToolkitException, TransactionException
  {
    // Validation runs in full before registration, so a rejected event changes no registry state.
    checkSetEventExcept(event);
    registToEvent(event);
  }

  public static void setEventList(byte[] eventList, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException,
      ToolkitException, TransactionException
  {
    NativeMethods.checkArrayArgs(eventList, offset, length);
    //先检查整个事件列表的合法性

    int endAdd = offset + length;
    short checkAdd;
    // Every entry is validated before any is registered, so one bad entry leaves none of the list
    // registered.
    for (checkAdd = offset; checkAdd < endAdd; checkAdd++)
    {
      checkSetEventExcept(eventList[checkAdd]);
    }

    //注册事件时进入事务
    boolean transState = CareUtil.tryBeginTransaction();
    for (checkAdd = offset; checkAdd < endAdd; checkAdd++)
    {
      registToEvent(eventList[checkAdd]);
    }
    CareUtil.tryCommitTransaction(transState);

  }

  public static void clearEvent(short event)
      throws ToolkitException, TransactionException
  {
    // Length 5 blocks the first five ids of the fall-through list: menu selection, menu help,
    // status command, timer expiration and local connect. External file update is not blocked
    // here.
    throwEventNotAllow( (byte) event, (byte) 5);
    clearToEvent(event);
  }

  public static boolean isEventSet(short event)
  {
    // Every branch answers for the applet that is currently running, never for another applet.
    byte currentAppletId = ToolKitAppletInfo.getCurrentToolKitAppId();
    if (event == Event.EVENT_ID_EVENTDOWN_LOCAL_CONNECT)
    {
      // Local connect: the applet is registered if its id appears in any slot of the service
      // table.
      short bufOff = Event.SERVICE_BUF_OFF;
      for (byte i = 0; i < Event.SERVICE_BUF_LENGTH; i++)
      {
        if (Event.eventByteEepBuf[bufOff++] == currentAppletId)
        {
          return true;
        }
      }
      return false;
    }
    else if (event == Event.EVENT_ID_EXT_FILE_UPDATE)
    {
      byte[] tlvListBuf = Event.eventByteEepBuf;
      // The file-update table keeps its list length in byte 574 and its TLV list from 575, with
      // the value bytes holding applet ids.
      short startSearchOff = (short) 575;
      short tlvListLen = (short) (Event.eventByteEepBuf[574] &
                                  0xff);
      l1:
      while (true)
      {
        short tagOff = CareUtil.findTagInTlvList(tlvListBuf, startSearchOff,
                                                 tlvListLen, (byte) event,
                                                 (byte)1);
        if (tagOff == -1)
        {
          return false;
        }
        // The offset returned is relative to where the search started, so both the search start
        // and the remaining length move forward together.
        startSearchOff += tagOff;
        tlvListLen -= tagOff;
        short valueLen = CareUtil.getTlvValueSize(tlvListBuf, startSearchOff);
        short valueOff = (short) (startSearchOff +
                                  CareUtil.getTlSizeForCurTlv(tlvListBuf,
            startSearchOff));
        short pos;
        for (; ; valueLen--)
        {
          // When a TLV's value holds no matching id, the whole TLV is skipped and the search
          // restarts after it. Example: a 4-byte TLV with a 2-byte value moves the start by 4.
          if (valueLen == 0)
          {
            short curTlvSize = CareUtil.getCurTlvSize(tlvListBuf,
                                                      startSearchOff);
            startSearchOff += curTlvSize;
            tlvListLen -= curTlvSize;
            continue l1;
          }
          pos = valueOff++;
          if (tlvListBuf[pos] == currentAppletId)
          {
            return true;
          }
        }
      }
    }
    else if (event == Event.EVENT_ID_PROACTIVE_HANDLER_AVAIL)
    {
      // Proactive-handler-available registrations are kept in a separate table, queried through
      // Event.
      return Event.isAppIdHaveSetToPHA(currentAppletId);
    }

    switch (event)
    {
      case Event.EVENT_ID_MENU_SEL:
      {
        // The menu order buffer holds pairs of applet id and entry number, hence the step of 2.
        short orderBufUsed = SystemsProactiveCommand.
            getDataLenInMenuOrderBuf();
        for (short orderBufOff = 0; orderBufOff < orderBufUsed; orderBufOff += 2)
        {
          if (currentAppletId == Menu.MenuOrderBuf[orderBufOff])
          {
            return true;
          }
        }
        return false;
      }
      case Event.EVENT_ID_MENU_SEL_HELP:
      {
        short orderBufUsed = SystemsProactiveCommand.
            getDataLenInMenuOrderBuf();
        for (short orderBufOff = 0; orderBufOff < orderBufUsed; orderBufOff += 2)
        {
          if (currentAppletId == Menu.MenuOrderBuf[orderBufOff])
          {
            byte entryNum = Menu.MenuOrderBuf[(short) (orderBufOff + 1)];
            // Byte 4 of the entry record is the help flag that setMenuEntry writes, so help
            // selection counts only for entries that support help.
            byte helpSupported = AppletMgr.getEntryBufByte(currentAppletId,
                entryNum, (byte) 4);
            if (helpSupported != 0)
            {
              return true;
            }
          }
        }
        return false;
      }
      case Event.EVENT_ID_CALL_CONTROL:
      {
        // Call control and MO SMS control each have a single owner id, and -1 means no owner.
        if (Event.CallControlAppId == currentAppletId)
        {
          return true;
        }
        return false;
      }
      case Event.EVENT_ID_MO_SMS_CONTROL:
      {
        if (Event.MoSmsControlAppId == currentAppletId)
        {
          return true;
        }
        return false;
      }
      case Event.EVENT_ID_TIMER_EXPIRATION:
      {
        // Timer expiration counts as set when the applet owns any slot of the timer resource
        // table.
        short buffOff = Event.TIMER_BUF_OFF;
        for (byte i = 0; i < Event.TIMER_BUF_LENGTH; i++)
        {
          if (Event.eventByteEepBuf[buffOff++] == currentAppletId)
          {
            return true;
          }
        }
        return false;
      }
      //之后全部走default，以后ADD新事件时，记得去convertToWdEventId里同步添加
      default:
      {
        // Every other event goes through the Event id conversion and the general event table.
        byte wdEvent = Event.convertToWdEventId( (byte) event);
        return Event.isAppIdHaveSetToEvent(currentAppletId, wdEvent);
      }

    }

  }

  public static byte initMenuEntry(byte[] menuEntry, short offset, short length,
                                   byte nextAction, boolean helpSupported,
                                   byte iconQualifier, short iconIdentifier) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException
  {
    // Rejects text longer than maxMenuLength before searching for a free record.
    ToolKitAppletInfo objectTelInfo = checkMenuEntry(menuEntry, offset, length);

    short maxMenuEntry = objectTelInfo.maxMenuEntries;
    short entryOff = 1;
    // Records are maxMenuLength + 12 bytes: id at 0, state at 1, text length at 2, next action at
    // 3, help flag at 4, icon qualifier at 5, icon id at 6..7, bytes 8..11, text from 12.
    short recordLen = (short) (objectTelInfo.maxMenuLength + 12);
    byte entryId = 0;
    byte entryNum;
    for (entryNum = 0; entryNum < maxMenuEntry; entryNum++)
    {
      // entryOff starts at 1 to read each record's state byte. The first record with state 0 is
      // taken, and the decrement points back to its id byte. Example: with maxMenuLength 20,
      // record 2 has its state at 65 and its id at 64.
      byte entryState = objectTelInfo.menuEntries[entryOff];
      if (entryState == 0)
      {
        entryOff--;
        entryId = objectTelInfo.menuEntries[entryOff + 0];
        break;
      }
      entryOff += recordLen;
    }

    //若指定应用下的菜单项已经达到最大数，抛异常返回
    if (entryNum >= maxMenuEntry)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.REGISTRY_ERROR);
    }

    //设置相应的Menu、询问是否需要发送Menu给终端
    setMenuEntry(entryOff, menuEntry, offset, length, nextAction, helpSupported,
                 iconQualifier, iconIdentifier, true);
    return entryId;
  }

  public static void changeMenuEntry(byte id, byte[] menuEntry, short offset,
                                     short length, byte nextAction,
                                     boolean helpSupported, byte iconQualifier,
                                     short iconIdentifier) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException,
      TransactionException
  {
    checkMenuEntry(menuEntry, offset, length);

    // Throws MENU_ENTRY_NOT_FOUND when no record of this applet has the given id.
    short dataOff = findEntryIdOffset(id);
    setMenuEntry(dataOff, menuEntry, offset, length, nextAction, helpSupported,
                 iconQualifier, iconIdentifier, false);
  }

  public static byte allocateTimer() throws ToolkitException,
      TransactionException
  {
    ToolKitAppletInfo objectTelInfo = getCurrentAppletIns();
    short maxAmount = objectTelInfo.maxTimers;
    // Returns the 0-based index of the first free timer slot, or -1 when none is free or the
    // applet already holds maxTimers.
    short freeTimer = allocateAppletResource(Event.TIMER_BUF_OFF, maxAmount);
    if ( -1 == freeTimer)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.NO_TIMER_AVAILABLE);
    }
    // Timer identifiers are 1-based, so slot 0 becomes timer 1.
    freeTimer++;
    return (byte) freeTimer;
  }

  public static void releaseTimer(byte timerIdentifier) throws
      ToolkitException, TransactionException
  {
    // Converts the 1-based identifier back to a slot index. Identifier 0 becomes -1, which
    // releaseAppletResource rejects.
    timerIdentifier--;
    boolean result = releaseAppletResource(Event.TIMER_BUF_OFF, timerIdentifier);
    if (!result)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.INVALID_TIMER_ID);
    }
  }

  public static void requestPollInterval(short duration)
      throws ToolkitException, TransactionException
  {
    // Accepted durations are -1 to 15300. Anything else throws REGISTRY_ERROR before any state
    // changes.
    if (duration < -1 || duration >
        POLL_MAX_DURATION)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.REGISTRY_ERROR);
    }
    if (duration == -1) //SET_POLL_SYSTEM_INTERVAL
    {
      duration = POLL_SYSTEM_DURATION_VALUE;
    }
    if (duration > 255)
    {
      //分钟有效位处理
      duration = (short) ( (duration + 30) / 60 * 60);
    }
    // Snapshot taken before the change, so the comparison after the commit shows whether the
    // overall poll interval changed.
    short curDuration = SystemsProactiveCommand.getPollIntervalInfo();
    boolean transState = CareUtil.tryBeginTransaction();
    ToolKitAppletInfo objectTelInfo = getCurrentAppletIns();
    objectTelInfo.pollInterval = duration;
    //机卡接口层不会判断重复注册和注销，在此处进行处理
    //注意 registToEvent要在objectTelInfo.pollInterval赋值后再进行
    if (duration != 0)
    {
      registToEvent(Event.EVENT_ID_STATUS_COMMAND);
    }
    else
    {
      clearToEvent(Event.EVENT_ID_STATUS_COMMAND);
    }

    CareUtil.tryCommitTransaction(transState);
    // Compared only after the commit, so a pending send is requested only for a committed change.
    if (curDuration != SystemsProactiveCommand.getPollIntervalInfo())
    {
      //刷到事务外
      Care.needSendPollIntervalOrOff();
    }

  }

  public static short getPollInterval()
  {
    ToolKitAppletInfo objectTelInfo = getCurrentAppletIns();
    // Returns the stored value, which is the rounded or substituted duration, not the value the
    // caller requested.
    return objectTelInfo.pollInterval;
  }

  public static void changeMenuEnable(byte id, byte entryState) throws
      sim.toolkit.ToolkitException, ToolkitException, TransactionException
  {
    ToolKitAppletInfo toolKitApplet = getCurrentAppletIns();
    short entryOffset = findEntryIdOffset(id);
    // Moves from the record's id byte to its state byte.
    entryOffset++;
    // Writes the state and requests a new setup menu only when the state actually changes.
    if (toolKitApplet.menuEntries[entryOffset] != entryState)
    {
      toolKitApplet.menuEntries[entryOffset] = entryState;
      Care.needSendSetupMenu();
    }
  }
  public static ToolKitAppletInfo getCurrentAppletIns()
  {
    byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
    // The registry entry is looked up by the current toolkit applet id and cast to
    // ToolKitAppletInfo.
    return (ToolKitAppletInfo) AppletMgr.getTelInfo(
        currentAppletid);
  }

  public static void throwEventNotAllow(byte eventID, byte length)
  {
    boolean result = false;
    // The cases fall through, so length N tests the first N ids, counting up from case 1. Length 6
    // blocks all six ids, which is what setEvent uses.
    switch (length)
    {
      case 6:
        result |= (eventID == Event.EVENT_ID_EXT_FILE_UPDATE);
      case 5:
        result |= (eventID == Event.EVENT_ID_EVENTDOWN_LOCAL_CONNECT);
      case 4:
        result |= (eventID == Event.EVENT_ID_TIMER_EXPIRATION);
      case 3:
        result |= (eventID == Event.EVENT_ID_STATUS_COMMAND);
      case 2:
        result |= (eventID == Event.EVENT_ID_MENU_SEL_HELP);
      case 1:
        result |= (eventID == Event.EVENT_ID_MENU_SEL);
      default:
        break;
    }
    if (result)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.EVENT_NOT_ALLOWED);
    }

  }

  //事件支持范围检查
  public static boolean isEventSupport(short event)
  {
    // Accepts any value that fits in a signed byte except 0, which is the range callers later cast
    // to byte.
    if (event != 0 && event >= -128 && event <= 127)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static void checkSetEventExcept(short event) throws ToolkitException,
      TransactionException
  {
    if (!isEventSupport(event)) //不在Spec规定的事件范围
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.EVENT_NOT_SUPPORTED);
    }

    // setEvent rejects all six ids that are registered through their own APIs.
    throwEventNotAllow( (byte) event, (byte) 6);

    byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
    switch (event)
    {
    case Event.EVENT_ID_FORMAT_SMS_PP_ENV:
    case Event.EVENT_ID_FORMAT_SMS_PP_UPD:
    case Event.EVENT_ID_FORMAT_SMS_CB:
        // Formatted SMS-PP and cell broadcast events require the applet to have a TAR, or
        // TAR_NOT_DEFINED is thrown.
        if(!Event.isAppHasTar(currentAppletid))
        {
            PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.TAR_NOT_DEFINED);
        }
        break;
    case Event.EVENT_ID_CALL_CONTROL:
    {
          // Single-owner events: -1 means free. Registering again as the same owner passes, and
          // any other owner gets EVENT_ALREADY_REGISTERED.
          if (Event.CallControlAppId != -1 &&
              Event.CallControlAppId != currentAppletid)
          {
            PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.EVENT_ALREADY_REGISTERED);
          }
          return;
    }
    case Event.EVENT_ID_MO_SMS_CONTROL:
    {
          if (Event.MoSmsControlAppId != -1
              && Event.MoSmsControlAppId
              != currentAppletid)
          {
            PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.EVENT_ALREADY_REGISTERED);
          }
          return;
    }
    default:
      break;
    }
  }

  public static short findEntryIdOffset(byte id) throws ToolkitException
  {
    ToolKitAppletInfo objectTelInfo = getCurrentAppletIns();
    short maxMenuEntries = objectTelInfo.maxMenuEntries;
    short entryBufOff = 0;
    for (short entryNum = 0; entryNum < maxMenuEntries; entryNum++)
    {
      // Compares the id byte at the start of each record, stepping by the record length of
      // maxMenuLength + 12.
      short entryId = objectTelInfo.menuEntries[entryBufOff];
      if (entryId == id)
      {
        return entryBufOff;
      }
      entryBufOff += (objectTelInfo.maxMenuLength + 12);
    }
    PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.MENU_ENTRY_NOT_FOUND);
    return 0;
  }

  public static ToolKitAppletInfo checkMenuEntry(byte[] menuEntry, short offset,
      short length)
  {
    ToolKitAppletInfo objectTelInfo = getCurrentAppletIns();
    short maxMenuLength = objectTelInfo.maxMenuLength;
    // Only the text length is checked against the applet's configured maximum.
    if (length > maxMenuLength)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.ALLOWED_LENGTH_EXCEEDED);
    }
    return objectTelInfo;
  }

  private static void setMenuEntry(short entryOffset, byte[] menuEntry,
                                   short offset, short length, byte nextAction,
                                   boolean helpSupported, byte iconQualifier,
                                   short iconIdentifier,
                                   boolean setAttribute)
  {
    ToolKitAppletInfo toolKitApplet = getCurrentAppletIns();
    short recordLen = 12;
    recordLen += toolKitApplet.maxMenuLength;
    // Copies the whole existing record except its id into Care.workBuf from index 1, so fields
    // left unchanged, such as bytes 8..11 when setAttribute is false, keep their values.
    Util.arrayCopy(toolKitApplet.menuEntries, (short) (entryOffset + 1),
                   Care.workBuf, (short) 1, (short) (recordLen - 1));
    // The text goes to workBuf index 12, which matches record offset 12 once the buffer is written
    // back at entryOffset.
    Util.arrayCopy(menuEntry, offset, Care.workBuf, (short) (11 + 1), length);
    Care.workBuf[2] = (byte) length;
    Care.workBuf[3] = nextAction;
    if (helpSupported)
    {
      Care.workBuf[4] = 1;
    }
    else
    {
      Care.workBuf[4] = 0;
    }
    Care.workBuf[5] = iconQualifier;
    Util.setShort(Care.workBuf, (short) 6, iconIdentifier);
    // State 1 is written, so initMenuEntry, which looks for state 0, will not pick this record
    // again.
    Care.workBuf[1] = 1;
    if (setAttribute)
    {
      Care.workBuf[8] = 0;
      Care.workBuf[9] = 0;
      Care.workBuf[10] = 3;
      Care.workBuf[11] = (byte) 0x90;
    }
    // Writes record bytes 1 onwards back and leaves the id byte alone, then always requests a
    // setup menu send.
    Util.arrayCopy(Care.workBuf, (short) 1, toolKitApplet.menuEntries,
                   (short) (entryOffset + 1), (short) (recordLen - 1));
    Care.needSendSetupMenu();

  }

  public static void clearToEvent(short event)
  {
    // Returns early when the event is not set, so none of the tables or pending sends change.
    if (!isEventSet(event))
    {
      return;
    }
    //用来判断事件表是否改变
    short setUpEventListdata = SystemsProactiveCommand.getSetUpEventListdata();
    byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
    if (event == Event.EVENT_ID_PROACTIVE_HANDLER_AVAIL)
    {
      // Proactive-handler-available and external file update have their own tables and never
      // trigger an event-list send here.
      Event.delAppIdInPHA(currentAppletid);
      return;
    }
    else if(event == Event.EVENT_ID_EXT_FILE_UPDATE)
    {
      ToolkitRegistryData.delAppIdFromFileEventTable(event, currentAppletid);
      return;
    }
    else
    switch (event)
    {
      case Event.EVENT_ID_CALL_CONTROL:
        Event.CallControlAppId = -1;
        break;
      case Event.EVENT_ID_MO_SMS_CONTROL:
        Event.MoSmsControlAppId = -1;
        break;
      default:
      {
        byte wdEvent = Event.convertToWdEventId( (byte) event);
        Event.delAppIdFromEventListTable(currentAppletid, wdEvent);
        // A new event list is requested only when the stored event-list data actually changed.
        if (setUpEventListdata != SystemsProactiveCommand.getSetUpEventListdata())
        {
          Care.needSendEventList();
        }
        break;
      }
    }
  }

  public static boolean releaseAppletResource(short bufOff, byte id)
  {
    // The double negation reduces to 0 <= id < RESOURCE_AMOUNT. Anything outside that range
    // returns false.
    if (!(!
          (0 <= id)
          || !
          (id < RESOURCE_AMOUNT)))
    {
      bufOff += id;
      byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
      // Only the applet that owns a slot can free it. Otherwise the method returns false and the
      // slot is untouched.
      if (Event.eventByteEepBuf[bufOff] != currentAppletid)
      {
        return false;
      }
      Event.eventByteEepBuf[bufOff] = (byte) 0xff;
    }
    else
    {
      return false;
    }
    return true;
  }

  public static short allocateAppletResource(short bufOff, short maxAmount)
  {
    // Counts the slots this applet owns and remembers the first free slot, both its index and its
    // buffer position.
    short used = 0, free = -1, freePos = 0;
    byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
    for (byte i = 0; i < RESOURCE_AMOUNT; i++)
    {
      if (Event.eventByteEepBuf[bufOff] == currentAppletid)
      {
        used++;
      }
      else if (Event.eventByteEepBuf[bufOff] == FREERESOURCE &&
               free == -1)
      {
        free = i;
        freePos = bufOff;
      }
      bufOff++;
    }
    // Example: with maxAmount 2 and two slots already owned, -1 comes back even if free slots
    // remain.
    if (used >= maxAmount || free == -1)
    {
      return -1;
    }
    // The slot is claimed by writing the applet id, and its 0-based index is returned.
    Event.eventByteEepBuf[freePos] = currentAppletid;
    return free;
  }

  //注册到某一个事件，已注册则直接返回
  public static void registToEvent(short event)
  {
    // Already-registered events return at once, so registering twice changes nothing.
    if (isEventSet(event))
    {
      return;
    }
    short setUpEventListdataOld = SystemsProactiveCommand.
        getSetUpEventListdata();
    byte currentAppletid = ToolKitAppletInfo.getCurrentToolKitAppId();
    // Event 123 goes to the proactive-handler-available table, and no event-list send is
    // requested.
    if (event == 123)
    {
      Event.addNewAppIdToPHA(currentAppletid);
      return;
    }
    else
      switch (event)
      {
        case Event.EVENT_ID_CALL_CONTROL:
          Event.CallControlAppId = currentAppletid;
          break;
        case Event.EVENT_ID_MO_SMS_CONTROL:
          Event.MoSmsControlAppId = currentAppletid;
          break;
        default:
        {
          // Only events in the general table can change the event-list data that triggers
          // needSendEventList.
          Event.addNewAppIdToEvent(currentAppletid, (byte) event);
          short setUpEventListdataNew = SystemsProactiveCommand.
              getSetUpEventListdata();
          if (setUpEventListdataOld != setUpEventListdataNew)
          {
            Care.needSendEventList();
          }
          break;
        }
      }
  }

  public static boolean check(short index) throws ToolkitException
  {
    checkProfileAvailability();
    if (index < 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    // The profile occupies bytes 0..39, so bit indexes whose byte is beyond 39 read as false.
    // Example: index 19 tests bit 3 of byte 2.
    if ( (short) (index >> 3) > 39)
    {
      return false;
    }
    else
    {
      if ( (Event.eventByteEepBuf[ (short) (0 + (short)(index >> 3))] &
            (short)(1 << (index & 0x07))) != 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  public static boolean check(byte[] mask, short offset, short length) throws
      NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException
  {
    // Every mask bit must also be set in the profile. The loop runs the whole length with no early
    // exit.
    boolean result = true;
    short proOff = 0;
    byte current;
    checkProfileAvailability();
    while (proOff != length)
    {
      // Profile bytes past 39 are compared as 0, so any mask bit there makes the result false.
      if (proOff < 40)
      {
        current = Event.eventByteEepBuf[ (short) (0 + proOff++)];
      }
      else
      {
        //超出终端profile长度的部分按0比较
        current = 0;
        proOff++;
      }
      // ~current & mask leaves the bits that the mask requires but the profile lacks.
      if ( (short) (~current & mask[offset++]) != 0)
      {
        result = false;
      }
    }
    return result;
  }

  public static short copy(short startOffset, byte[] dstBuffer, short dstOffset,
                           short dstLength) throws
      ArrayIndexOutOfBoundsException, NullPointerException, ToolkitException
  {
    checkProfileAvailability();
    if (startOffset < 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    // The destination is zero-filled first, so any part beyond the profile reads as 0.
    Util.arrayFillNonAtomic(dstBuffer, dstOffset, dstLength, (byte) 00);
    if (startOffset > 39)
    {
      return (short) (dstOffset + dstLength);
    }

    // 如果dstLength超出终端profile的长度,只取当前终端支持的数据
    if ( (short) (startOffset + dstLength) > 39)
    {
      Util.arrayCopyNonAtomic(Event.eventByteEepBuf, (short) (0 + startOffset),
                              dstBuffer, dstOffset, (short) (40 - startOffset));
    }
    else
    {
      Util.arrayCopyNonAtomic(Event.eventByteEepBuf, (short) (0 + startOffset),
                              dstBuffer, dstOffset, dstLength);
    }
    // Returns the offset after the requested range, even when fewer bytes came from the profile.
    return (short) (dstOffset + dstLength);
  }

  public static short getValue(short indexMSB, short indexLSB) throws
      ToolkitException
  {
    short result = 0;
    checkProfileAvailability();
    // Allows up to 16 bits with MSB >= LSB >= 0. Example: LSB 8 and MSB 11 gives profile bits
    // 8..11 as result bits 0..3.
    if (indexMSB >= (short) (indexLSB + 16) ||
        indexMSB < indexLSB ||
        indexMSB < 0 ||
        indexLSB < 0)
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.BAD_INPUT_PARAMETER);
    }
    for (short currentIndex = indexLSB; currentIndex <= indexMSB;
         currentIndex++)
    {
      if (check(currentIndex))
      {
        // Each set profile bit is shifted down by indexLSB. Setting result bit 15 makes the short
        // negative.
        result |= (1 << (short) (currentIndex - indexLSB));
      }
    }
    return result;
  }

  // <package methods>
  static void checkProfileAvailability() throws
      sim.toolkit.ToolkitException,
      ToolkitException
  {
    // Every terminal-profile read throws TERMINAL_PROFILE_NOT_AVAILABLE until Care.isTpCome
    // reports that a profile has arrived.
    if (!Care.isTpCome())
    {
      PrivAccess.getPrivAccess().throwToolkitException(ToolkitException.TERMINAL_PROFILE_NOT_AVAILABLE);
    }
  }
  // </package methods>
}
