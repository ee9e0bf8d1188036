/*
 * Keeps the shared toolkit handler objects and the per-handler bookkeeping. initHandler must run
 * first: it allocates every buffer, builds one HandlerImplement for each handler id (front EH,
 * back EH, ERH, PH, PRH) and links it to its facade object. Each handler id owns three shorts
 * (used length, current TLV offset, start offset), read and written through getHandlerOff and
 * setHandlerOff. Ids 0 to 4 live in the transient hdlShortBuf and higher ids in the persistent
 * hdlShortEepBuf. initCurEhSmall picks the buffer for the next envelope, and sendErhBuf sends the
 * response while keeping the proactive buffer as it was.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.toolkit.EnvelopeHandler;
import sim.toolkit.EnvelopeResponseHandler;
import sim.toolkit.ProactiveHandler;
import sim.toolkit.ProactiveResponseHandler;
import sim.toolkit.ToolkitException;
import sim.toolkit.ToolkitRegistry;

public final class Handler
{
	//Handler数组法实现
	public static final short BUILD_HANDLER_MAX_NUM = 30;//允许建立handler的最大个数

	/**
	 * Slot layout: a handler's three shorts start at its id times 3, plus one of the field indexes
	 * below, so the PH (id 3) start offset sits at 3*3+2 = 11.
	 */
	public static final byte  SHORT_PER_HANDLER = 3;//每个handler使用3个short共计6字节
	public static final byte  USED_LENGTH_INDEX = 0;
	public static final byte  CUR_TLV_OFF_INDEX = 1;
	public static final byte  START_OFF_INDEX = 2;

	// 数组中对应buffer地址数组的offset
	public static final byte EH_FRONT_INDEX = 0;
	/**
	 * The *_INDEX values are slot bases equal to id*3: back EH (id 1) starts at 3 and ERH (id 2)
	 * at 6.
	 */
	public static final byte EH_BACK_INDEX = 3*1;

	public static final byte ERH_INDEX = 3*2;

	/**
	 * Slot 15 comes after the five handlers' 15 shorts and holds the PH length saved by
	 * sendErhBuf.
	 */
	public static final byte BACKUP_PH_LEN_OFF = 3*5;

	public static final byte HDL_SHORT_MAX_NUM = 16;//5个handler各3个short, 另加1个PH长度备份
	
	public static final byte EH_FRONT_ID = 0;
	public static final byte EH_BACK_ID = 1;
	public static final byte ERH_ID = 2;
	public static final byte PH_ID = 3;
	public static final byte PRH_ID = 4;
	
	// 预留tag与appId各30字节的临时编辑数据存放的地址空间
	public static final short BUILD_HDL_TAG_BUF_OFF = 0*BUILD_HANDLER_MAX_NUM;
	public static final short BUILD_HDL_TAG_BUF_LEN = 1*BUILD_HANDLER_MAX_NUM;
	public static final short BUILD_HDL_APPID_BUF_OFF = 1*BUILD_HANDLER_MAX_NUM;
	public static final short BUILD_HDL_APPID_BUF_LEN = 1*BUILD_HANDLER_MAX_NUM;
	/**
	 * Byte buffer layout: the tags of the 30 built handlers at 0..29 and their appIds at 30..59,
	 * 60 bytes in all.
	 */
	public static final short HDL_BYTE_EEP_BUF_LEN = BUILD_HDL_TAG_BUF_LEN+BUILD_HDL_APPID_BUF_LEN;
	
	// 预留12*15B临时编辑数据存放的地址空间
	public static final short BUILD_HDL_SHORT_OFF = 0*HDL_SHORT_MAX_NUM;
	/**
	 * Three shorts for each of the 30 built handlers, 90 in all; built handler id 5 maps to entry
	 * 0.
	 */
	public static final short HDL_SHORT_EEP_BUF_LEN = SHORT_PER_HANDLER*BUILD_HANDLER_MAX_NUM;
	
	/**
	 * 253 bytes, the size of both EH buffers.
	 */
	public static final short EH_SMALL_BUF_LENGTH = 257-4;
	public static final short ERH_LENGTH = 356;
	public static final short PH_LENGTH = 253;
	public static final short PRH_LENGTH = 256;
	
	/**
	 * Marks a handler with no current TLV selected; initHlUseLenCurOffStartOff sets it.
	 */
	public static final short NULL_CUR_TLV_OFF = -1;
	public static final byte EH_TAG_NULL = 0;
	public static final byte NULL_UEH_TAG = 0x00;
	
	public static byte[] phBuf;
	
	// EH's respective buffers
	public static byte[] ehBufRam;
	/**
	 * ehBufRam is transient and ehBufEep is persistent; initCurEhSmall gives the back EH whichever
	 * one the front EH is not using.
	 */
	public static byte[] ehBufEep;
	
	public static byte[] erhBuf;
	public static byte[] prhBuf;
	
	// ERH,PH 动态生成pdu暂存后备
	public static short[] hdlShortBuf;
	public static byte[] hdlByteEepBuf;
	/**
	 * Package-private; holds the per-slot shorts for handler ids 5 and above.
	 */
	static short[] hdlShortEepBuf;
	
	public static EnvelopeHandlerData ehFront;
	public static EnvelopeHandlerData ehBack;
	
	public static USATEnvelopeHandlerData uehFront;
	public static USATEnvelopeHandlerData uehBack;

	public static EnvelopeResponseHandlerData erh;
	
	public static ProactiveHandlerData ph;
	
	public static ProactiveResponseHandlerData prh;
	
	/**
	 * Holds the most recently built implementation while initHandler runs; after it returns, it
	 * refers to the PRH one.
	 */
	public static HandlerImplement theHlrImple;
	
	private Handler() {
		// nothing
	}

	/**
	 * Order matters: each buffer is allocated before the HandlerImplement built on it, and
	 * theHlrImple is overwritten for each handler, so each facade must be wired before the next
	 * HandlerImplement.initHandler call.
	 */
	static void initHandler()
	{
		ehBufRam = JCSystem.makeTransientByteArray(EH_SMALL_BUF_LENGTH,JCSystem.CLEAR_ON_RESET);
		ehBufEep = new byte[EH_SMALL_BUF_LENGTH];
		
		erhBuf = new byte[ERH_LENGTH];
		NativeMethods.setJCREentry(erhBuf,false);
		prhBuf = new byte[PRH_LENGTH];
		phBuf = JCSystem.makeTransientByteArray(PH_LENGTH,JCSystem.CLEAR_ON_RESET);
		
		hdlShortBuf = JCSystem.makeTransientShortArray(HDL_SHORT_MAX_NUM,JCSystem.CLEAR_ON_RESET);
		hdlByteEepBuf = new byte [HDL_BYTE_EEP_BUF_LEN];
		NativeMethods.setJCREentry(hdlByteEepBuf,false);
		Util.arrayFillNonAtomic(hdlByteEepBuf, BUILD_HDL_APPID_BUF_OFF, BUILD_HDL_APPID_BUF_LEN, (byte)0xff);// 0xff means unassigned
		
		hdlShortEepBuf = new short [HDL_SHORT_EEP_BUF_LEN];
		NativeMethods.setJCREentry(hdlShortEepBuf,false);
		
		// Both envelope handlers start on ehBufRam; initCurEhSmall reassigns their buffers for
		// each envelope.
		theHlrImple = HandlerImplement.initHandler(EH_FRONT_ID,ehBufRam);
		ehFront = EnvelopeHandlerData.initEHData();
		uehFront = new USATEnvelopeHandlerData();
		NativeMethods.setJCREentry(uehFront,true);
		ehFront.theHandler = theHlrImple;
		uehFront.theHandler = theHlrImple;
		EnvelopeHandler.getTheHandler();
		
		theHlrImple = HandlerImplement.initHandler(EH_BACK_ID,ehBufRam);
		ehBack = EnvelopeHandlerData.initEHData();
		uehBack = new USATEnvelopeHandlerData();
		NativeMethods.setJCREentry(uehBack,true);
		ehBack.theHandler = theHlrImple;
		uehBack.theHandler = theHlrImple;
		EnvelopeHandler.getTheHandler();
		
		theHlrImple = HandlerImplement.initHandler(ERH_ID,erhBuf);
		erh = EnvelopeResponseHandlerData.initERHData();
		erh.theHandler = theHlrImple;
		EnvelopeResponseHandler.getTheHandler();
		
		theHlrImple = HandlerImplement.initHandler(PH_ID,phBuf);
		ph = ProactiveHandlerData.initPHData();
		ph.theHandler = theHlrImple;
		ProactiveHandler.getTheHandler();
		
		theHlrImple = HandlerImplement.initHandler(PRH_ID,prhBuf);
		prh = ProactiveResponseHandlerData.initPRHData();
		prh.theHandler = theHlrImple;
		ProactiveResponseHandler.getTheHandler();
		
		ToolkitRegistryData.getToolkitRegistryInstantiate();
		
		new ToolkitException((short)0);
		ToolkitRegistry.getEntry();
		
		// backup编辑数据置于默认值
		Util.arrayFillNonAtomic(hdlByteEepBuf, BUILD_HDL_TAG_BUF_OFF, BUILD_HDL_TAG_BUF_LEN, (byte)0x00);
		// Final reset: every tag goes to EH_TAG_NULL on the line above and every appId to 0xff
		// here, so all 30 build slots start free.
		Util.arrayFillNonAtomic(hdlByteEepBuf, BUILD_HDL_APPID_BUF_OFF, BUILD_HDL_APPID_BUF_LEN, (byte)0xff);
	}
	//Handler函数数组法实现复位模块完
	
	static EnvelopeHandlerData initCurEhSmall(short useLength)
	{
		byte[] backUseBuf;
		byte curMode;
		// In the loop-1 case the front EH is forced back onto ehBufRam and its store flag is set
		// to 0.
		if(Care.isLoop1() == true)
		{
			if(ehFront.theHandler.buffer != ehBufRam)
			{
				ehFront.theHandler.buffer = ehBufRam;
			}
			
			Care.byteRamBuf[Event.FRONT_EH_STORE_OFF] = 0;// 前台EH使用RAM buffer
			// Resets the slot to the given length, start offset 0 and no current TLV.
			initHlUseLenCurOffStartOff(EH_FRONT_INDEX,useLength,(short)0);
			return ehFront;
		}
		else
		{
			// 后台EH使用前台EH未占用的buffer
			if(ehFront.theHandler.buffer == ehBufRam)
			{
				backUseBuf = ehBufEep;
				curMode = 1;
			}
			else
			{
				backUseBuf = ehBufRam;
				curMode = 0;
			}
			
			// The back EH takes the buffer the front EH is not using, so a front EH still holding
			// data keeps it. It records 1 for ehBufEep and 0 for ehBufRam.
			ehBack.theHandler.buffer = backUseBuf;
			Care.byteRamBuf[Event.BACK_EH_STORE_OFF] = curMode;
			// EH_BACK_ID 1 maps to slot base 3, the same entries StoreEvent reads through
			// EH_BACK_INDEX.
			initHlUseLenCurOffStartOff(EH_BACK_ID,useLength,(short)0);
			return ehBack;
		}
	}
	
	static void initHlUseLenCurOffStartOff(byte index, short useLength, short defaultOffSet)
	{
		
		setHandlerUseLength(index, useLength);
		setHandlerCurTlvOff(index, NULL_CUR_TLV_OFF);
		setHandlerStartOff(index, defaultOffSet);// defaultOffSet => start off INDEX
	}
	
	static short getHandlerUseLength(byte hdlIndex)
	{
		return getHandlerOff(hdlIndex, USED_LENGTH_INDEX);
	}
	
	static short getHandlerCurTlvOff(byte hdlIndex)
	{
		return getHandlerOff(hdlIndex, CUR_TLV_OFF_INDEX);
	}
	
	static short getHandlerStartOff(byte hdlIndex)
	{
		return getHandlerOff(hdlIndex, START_OFF_INDEX);
	}
	
	/**
	 * Example: hdlIndex 3 (PH) with offIndex 1 reads hdlShortBuf[10], while hdlIndex 7 with
	 * offIndex 1 reads hdlShortEepBuf[(7-5)*3+1] = [7].
	 */
	static short getHandlerOff(byte hdlIndex, byte offIndex)
	{
		if(hdlIndex <= 4)
		{
			return hdlShortBuf[(short)(hdlIndex*(SHORT_PER_HANDLER)+offIndex)];
		}
		else
		{
			return hdlShortEepBuf[(short)((hdlIndex-5)*SHORT_PER_HANDLER+offIndex)];
		}
	}
	
	static void setHandlerUseLength(byte hdlIndex, short useLen)
	{
		setHandlerOff(hdlIndex, USED_LENGTH_INDEX, useLen);
	}
	
	static void setHandlerCurTlvOff(byte hdlIndex, short curTlvOff)
	{
		setHandlerOff(hdlIndex, CUR_TLV_OFF_INDEX, curTlvOff);
	}
	
	static void setHandlerStartOff(byte hdlIndex, short startOff)
	{
		setHandlerOff(hdlIndex, START_OFF_INDEX, startOff);
	}
	
	/**
	 * Uses the same mapping as getHandlerOff, so a value written here is read back there with the
	 * same id and field.
	 */
	static void setHandlerOff(byte hdlIndex, byte offType, short offValue)
	{
		if(hdlIndex <= 4)
		{
			hdlShortBuf[(short)(hdlIndex*SHORT_PER_HANDLER+offType)] = offValue;
		}
		else
		{
			hdlShortEepBuf[(short)((hdlIndex-5)*SHORT_PER_HANDLER+offType)] = offValue;
		}
	}
	
	/**
	 * Ids 0 and 1 keep their tag in Care.byteRamBuf; ids from 5 write into the tag area of
	 * hdlByteEepBuf at id-5.
	 */
	static void setHandlerTag(byte hdlIndex, byte tag)
	{
		if(hdlIndex == 0)
		{
			Care.byteRamBuf[Event.FRONT_EH_TAG_OFF] = tag;
		}
		else if(hdlIndex == 1)
		{
			Care.byteRamBuf[Event.BACK_EH_TAG_OFF] = tag;
		}
		else
		{
			hdlByteEepBuf[(short)(hdlIndex-5)] = tag;
		}
	}
	
	//标准建立Handler数据结构
	static void delAppBuildHlr(byte delAppId)
	{
		// Frees every build slot owned by delAppId, not only the first one: its appId goes back to
		// 0xff and its tag to EH_TAG_NULL. pAppId and pTag advance together, so slot i uses tag
		// byte i and appId byte 30+i.
		byte handlerNum = 0;
		short pAppId = 0;
		short pTag = 0;
		while(handlerNum<BUILD_HANDLER_MAX_NUM)
		{
			if(hdlByteEepBuf[(short)(pAppId + BUILD_HDL_APPID_BUF_OFF)] == delAppId)
			{
				hdlByteEepBuf[(short)(pAppId + BUILD_HDL_APPID_BUF_OFF)] = (byte)0xff;
				hdlByteEepBuf[(short)(pTag + BUILD_HDL_TAG_BUF_OFF)] = EH_TAG_NULL;
			}
			
			handlerNum++;
			pAppId++;
			pTag++;
		}
	}
	
	/**
	 * Does nothing unless Event.isERHUsing is true. When the ERH holds data it is sent through
	 * UpLink.sendPostSubmit. With isNeedBackPh 0, the PH length and bytes are first copied to
	 * Event.eventByteEepBuf and restored after the call, so the PH contents and length are as they
	 * were before the send.
	 */
	static void sendErhBuf(byte isNeedBackPh)//isNeedBackPh==0 need backUp phBuf , !=0 not need
	{
		if(Event.isERHUsing() == true)
		{
			short erhLen = getHandlerUseLength(ERH_ID);
			if(erhLen > 0)
			{
				if(isNeedBackPh == (byte)0)
				{
					hdlShortBuf[BACKUP_PH_LEN_OFF] = getHandlerUseLength(PH_ID);
					Util.arrayCopyNonAtomic(phBuf, (short)0, Event.eventByteEepBuf, Event.BACKUP_PH_OFF, hdlShortBuf[BACKUP_PH_LEN_OFF]);
				}
				
	            UpLink.sendPostSubmit();
	            
	            if(isNeedBackPh == (byte)0)
				{
	            	setHandlerUseLength(PH_ID, hdlShortBuf[BACKUP_PH_LEN_OFF]);
					Util.arrayCopyNonAtomic(Event.eventByteEepBuf, Event.BACKUP_PH_OFF, phBuf, (short)0, hdlShortBuf[BACKUP_PH_LEN_OFF]);
				}
			}
			
			// Cleared even when the ERH length is 0, so the ERH buffer may be overwritten
			// afterwards.
			Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_ERH_USED;//这里将erh_buf_using标志置0，使得表示可以覆盖erh_buf
		}
	}
}
