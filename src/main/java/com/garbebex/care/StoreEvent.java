/*
 * Queues background envelope events in backEventBuf and replays them later. Records are packed
 * back to back as event id, trigger id, first EH tag, a 2-byte length and the EH data. The count
 * lives in Care.byteRamBuf at STORE_BACK_EVENT_NUM_OFF, and every offset is found by walking
 * record lengths from 0. addCurBackEventToStoreBuf appends the current back EH once, and
 * processStoreEvent removes records from the front and triggers them.
 */
package com.garbebex.care;

import javacard.framework.Util;

public final class StoreEvent
{
    // 背景事件存储结构：1个字节事件ID+1个字节触发ID+1个字节首ehTag
    // + 2个字节ehLen + ehLen 字节 EH数据
    public static byte[] backEventBuf = null;
    /**
     * 512 bytes; each record takes 5 header bytes plus its EH length.
     */
    public static final short BACK_EVENT_BUF_LENGTH  = 128*4;
    
    public static final short EVENT_ID_OFF = 0*1;
    public static final short ID_OFF = 1*1;
    public static final short EH_TAG_OFF = 2*1;
    public static final short EH_LEN_OFF = 3*1;
    public static final short EH_BUF_OFF = (EH_LEN_OFF + 2*1);// 5
    
	static void initStoreEvent()
	{
		backEventBuf = new byte[BACK_EVENT_BUF_LENGTH];
	}
	
	static boolean haveStoreEvent()
	{
		// Pending work includes finished PP batches and a fully received CB, not only stored
		// events.
		if(((DownLinkPp.findFinishBatchNum() != 0)
		   || Care.byteRamBuf[DownLinkCb.CB_STATUS_OFF] == DownLinkCb.CB_FIN_RECEIVE
		   || Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF] > 0))
		{
			return true;
		}
		
		return false;
	}
	
	// 从后备事件缓冲区中读出并调用。
	static void processStoreEvent()
	{
		// Each pass triggers one event; a stored record is popped only when neither a concatenated
		// PP nor a CB was triggered first.
		while(haveStoreEvent() == true)
		{
	    	if(DownLinkPp.trigConcatePp() == false
	    	   && DownLinkCb.trigConcateCb() == false
	    	   && Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF] > 0
	    	   )
		    {
		    	// Measured before the count is decremented, so it covers every record, including
		    	// the one being removed.
		    	short storedSize = getStoredSize();
		    	Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF] = (byte)(Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF]-1);
		    	Event.setCurEventIdTrigIdEhTag(backEventBuf[EVENT_ID_OFF], backEventBuf[ID_OFF], backEventBuf[EH_TAG_OFF]);
		    	short ehLength = Util.getShort(backEventBuf, EH_LEN_OFF);
		    	Handler.initCurEhSmall(ehLength);
		    	Util.arrayCopyNonAtomic(backEventBuf,EH_BUF_OFF,Handler.ehBufRam,(short)0,ehLength);
		    	
		    	if(Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF] > 0)
		    	{
			    	// 把当前store点事件从数据中移出
			    	short offset = (short)(EH_BUF_OFF + ehLength);
			    	// Example: if the first record's EH length is 10, the offset is 15, and with
			    	// 40 bytes stored, 25 bytes move to offset 0.
			    	short moveLeftDataLength = (short)(storedSize - offset);
		    		Util.arrayCopyNonAtomic(backEventBuf,offset,backEventBuf,(short)0,moveLeftDataLength);
		    	}
		    }
			
			Event.triggerOneOrList();
			Event.doEventPHA();
		}
	}
	
	static void addCurBackEventToStoreBuf()
	{
		// Appends only if the 5 header bytes plus the back EH length fit in the 512 bytes and an
		// identical record is not already queued.
		if((short)(getStoredSize() + Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.USED_LENGTH_INDEX] + EH_BUF_OFF) <= BACK_EVENT_BUF_LENGTH
			   && isCurBackEventStored() == false)
		{
		    // 每次将激存的事件格式按位置顺序写入
		    short offset = getStoredSize();
			backEventBuf[offset] = Event.g_eventBack;
			backEventBuf[(short)(offset + ID_OFF)] = Care.byteRamBuf[Event.TRIGGER_ID_OFF];
			backEventBuf[(short)(offset + EH_TAG_OFF)] = Care.byteRamBuf[Event.BACK_EH_TAG_OFF];
			// The length is written high byte first, matching Util.getShort when it is read back.
			backEventBuf[(short)(offset + EH_LEN_OFF+0)] = (byte)((Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.USED_LENGTH_INDEX]>>8)&0xff);
			backEventBuf[(short)(offset + EH_LEN_OFF+1)] = (byte)(Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.USED_LENGTH_INDEX]&0xff);
			// Copies from the back EH buffer, starting at its slot's start offset.
			Util.arrayCopyNonAtomic(Handler.ehBack.theHandler.buffer, Handler.hdlShortBuf[Handler.EH_BACK_INDEX + Handler.START_OFF_INDEX], backEventBuf, (short)(offset + EH_BUF_OFF), Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.USED_LENGTH_INDEX]);
		    
			Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF]++;
		}
	}
	
	/**
	 * Walks records the same way getStoredSize does, stopping at the first match.
	 */
	private static boolean isCurBackEventStored()
	{
		short offset = 0;
		for(byte i = 0; i < Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF]; i++)
		{
			if(isCurStoreEventSameBackEvent(offset))
			{
				return true;
			}
			
			// 计算下一个存储事件偏移
			short recordLength = Util.getShort(backEventBuf, (short)(offset + EH_LEN_OFF));
			recordLength = (short)(recordLength + EH_BUF_OFF);
			offset = (short)(offset + recordLength);
		}
		
		return false;
	}
	
	/**
	 * Matches on event id, length and EH bytes; the trigger id and tag are not compared.
	 */
	private static boolean isCurStoreEventSameBackEvent(short offCurStoreEvent)
	{
		if(backEventBuf[offCurStoreEvent] != Event.g_eventBack)
		{
			return false;
		}
		
		short length = Util.getShort(backEventBuf, (short)(offCurStoreEvent + EH_LEN_OFF));
		if(length != Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.USED_LENGTH_INDEX])
		{
			return false;
		}
		
		if(Util.arrayCompare(backEventBuf, (short)(offCurStoreEvent+EH_BUF_OFF), Handler.ehBack.theHandler.buffer, Handler.hdlShortBuf[Handler.EH_BACK_INDEX+Handler.START_OFF_INDEX], length) == 0)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the sum of 5 plus the EH length over all stored records, which is the offset where
	 * the next record goes; it is 0 when none are stored.
	 */
	private static short getStoredSize()
	{
		short offset = 0;
		for(byte i = 0; i < Care.byteRamBuf[Event.STORE_BACK_EVENT_NUM_OFF]; i++)
		{
			// 计算下一个存储事件偏移
			short recordLength = Util.getShort(backEventBuf, (short)(offset + EH_LEN_OFF));
			recordLength = (short)(recordLength + EH_BUF_OFF);
			offset = (short)(offset + recordLength);
		}

		return offset;
	}
}
