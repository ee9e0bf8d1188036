/*
 * Keeps the card's toolkit control state and runs remote commands carried in formatted SMS
 * envelopes. Two flag bytes steer the main loop: g_careControl holds the proactive wait state and
 * per-APDU bits, and byteRamBuf offset 1 holds pending proactive commands, which the needSend
 * methods set together with PR_CMD_FLAG. For SMS-PP and cell-broadcast events,
 * processToolkitRfmRam finds the command packet in the envelope handler, processSDFromChl bounds
 * its secured data, and processSecurityDataList feeds each embedded command through remoteApdu to
 * a RemoteApduInterface. The proof-of-receipt is built at the head of Loop.theAPDUBuffer and, when
 * SPI2 asks for one, copied into the response handler buffer. initCare must run first, because it
 * creates the RAM buffers.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.File;
import com.garbebex.file.FileViewImplementation;
import com.garbebex.file.PHONEBook;
import com.garbebex.file.SIMMethod;
import com.garbebex.file.SIMViewImplementation;
import com.garbebex.file.Wdss;
import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class Care {


	/**
	 * Main control flags: bits 0-1 hold the proactive wait state (0, WAIT_FETCH or WAIT_TR), bit 2
	 * the loop-2 return request, bit 3 first command seen, bit 4 TP seen, bit 5 in 2G, bit 6
	 * current APDU is SIM on channel 0, bit 7 current APDU is a system proactive command.
	 */
	@RamField(type = RamFieldType.RTR)
	static byte	g_careControl;

	public static final byte	APP_ID_SIM				= 1;
	public static final byte	APP_ID_3G_APP_MGR		= 2;
	public static final byte	NULL_APPLET_ID			= (byte)0xff;
	
	/**
	 * Offsets into byteRamBuf. The fields run back to back from 0 to 102, so CARE_BUF_LENGTH of
	 * 103 must grow with any new field.
	 */
	public static final short CARE_CONTROL_OFF_= 0;
	
	public static final short CARE_CTL2_OFF= 1;
	
	public static final short SEND_PROA_CMD_TYPE_OFF= 2;
	
	public static final short INSTALL_APPID_OFF= 3;
	
	/**
	 * Offsets 4 to 7 hold the command count of the current proof-of-receipt and the INS, P1 and P2
	 * of the last remote command. RAM_RFM_FIELD_OFF names the same four bytes as one block.
	 */
	public static final short RAM_RFM_FIELD_OFF= 4;
	public static final short REMOTE_POR_CMD_NUM_OFF = 4;
	public static final short REMOTE_PROCESS_CMD_INS_OFF = 5;
	public static final short REMOTE_PROCESS_CMD_P1_OFF = 6;
	public static final short REMOTE_PROCESS_CMD_P2_OFF = 7;
	public static final short RAM_RFM_FIELD_LEN = 4;
	
	/**
	 * The 11-byte command packet parameter block at offsets 8 to 18: SPI2, KIc, KID, a 3-byte TAR
	 * and a 5-byte counter.
	 */
	public static final short CP_PARAM_OFF = 8;

	public static final short CP_SPI2_OFF = 8;
	public static final short CP_KIc_OFF  = 9;
	public static final short CP_KID_OFF  = 10;
	public static final short CP_TAR_OFF=11;
	public static final short CP_COUNTER_OFF=14;
	public static final short CP_PARAM_LENGTH = 11;

	/**
	 * Each of these length-value fields starts with its length byte, so its value begins one byte
	 * later.
	 */
	public static final short TSSCA_LV_OFF=19;
	public static final short TSSCA_V_OFF=20;
	public static final short TSSCA_LV_LEN=12;

	public static final short TPOA_LV_OFF=31;
	public static final short TPOA_V_OFF=32;
	public static final short TPOA_LV_LEN=13;
	
	
	/**
	 * Each event record is 6 bytes. Its field offsets are relative to the record start: the front
	 * record covers 44 to 49 and the back record 50 to 55.
	 */
	public static final short EVENT_FIELD_LEN 	   = 6;
	public static final short EVENT_FRONT_OFF_     =45-1;
	public static final short HANDLE_STATUS_OFF    = 1;
	public static final short EH_STORE_TYPE_OFF    = 2;
	public static final short EH_BIG_ID_OFF        = 3;
	public static final short EH_TAG_RELATIVE_OFF  = 4;
	public static final short EH_APP_ID_OFF        = 5;

	public static final short FRONT_HANDLE_STATUS_OFF = EVENT_FRONT_OFF_ + HANDLE_STATUS_OFF;

	public static final short FRONT_EH_STORE_OFF      = EVENT_FRONT_OFF_ + EH_STORE_TYPE_OFF;

	public static final short FRONT_EH_BIG_ID_OFF     = EVENT_FRONT_OFF_ + EH_BIG_ID_OFF;

	public static final short FRONT_EH_TAG_OFF        = EVENT_FRONT_OFF_ + EH_TAG_RELATIVE_OFF;

	public static final short FRONT_EH_APP_ID_OFF     = EVENT_FRONT_OFF_ + EH_APP_ID_OFF;

	public static final short EVENT_BACK_OFF_  =   50;

	public static final short BACK_HANDLE_STATUS_OFF = EVENT_BACK_OFF_ + HANDLE_STATUS_OFF;

	public static final short BACK_EH_STORE_OFF      = EVENT_BACK_OFF_ + EH_STORE_TYPE_OFF;

	public static final short BACK_EH_BIG_ID_OFF     = EVENT_BACK_OFF_ + EH_BIG_ID_OFF;

	public static final short BACK_EH_TAG_OFF        = EVENT_BACK_OFF_ + EH_TAG_RELATIVE_OFF;

	public static final short BACK_EH_APP_ID_OFF     = EVENT_BACK_OFF_ + EH_APP_ID_OFF;

	public static final short TRIGGER_ID_OFF=56;
	
	public static final short SERVICE_OFF=57;
	
	public static final short BIP_CHANNEL_OFF=58;
	public static final short BIP_CHANNEL_LENGTH=7;
	
	
	public static final short STORE_BACK_EVENT_NUM_OFF = 65;

	/**
	 * Two 16-byte app lists, front at 66 to 81 and back at 82 to 97.
	 */
	public static final short APP_LIST_RAM_BUF_MAX_NUM = 16;
	public static final short FRONT_APP_LIST_RAM_OFF = 66;
	public static final short BACK_APP_LIST_RAM_OFF = 82;
	
	public static final short CB_STATUS_OFF = 98;
	public static final short CB_BITMAP_OFF = 99;
	public static final short CB_BITMAP_LEN = 2;
	public static final short CB_SN_OFF = 101;
	public static final short CB_SN_LEN = 2;
	
	public static final short CARE_BUF_LENGTH			   = 103;

	

	
	/**
	 * The low two bits of g_careControl hold one of these three wait states. Clear them with
	 * MASK_CLEAR_CARE_STATUS before OR-ing in a new state.
	 */
	public static final byte MASK_CARE_STATUS                 = (byte)0x03;
	public static final byte MASK_CLEAR_CARE_STATUS           = (byte)0xfc;
	public static final byte NOT_SEND_PROACTIVE_CMD			  = 0;
	public static final byte WAIT_FETCH						  = 1;
	public static final byte WAIT_TR						  = 2;
	

	public static final byte MASK_LOOP2_RETURN                = (byte)0x04;
    public static final byte SET_LOOP2_RETURN                 = (byte)0x04;
	public static final byte CLEAR_LOOP2_RETURN               = (byte)0xfb;

	public static final byte MASK_FIRST_CMD                   = (byte)0x08;
	public static final byte SET_FIRST_CMD_COME               = (byte)0x08;
	public static final byte CLEAR_FIRST_CMD_COME             = (byte)0xf7;
	
	public static final byte MASK_TP_COME					  = (byte)0x10;
	public static final byte TP_COME                            =  0x10;
	public static final byte CLEAR_TP_COME                      =(byte)0xef;
	public static final byte MASK_IN_2G3G_ = (byte)0x20;
	public static final byte IN_2G_ = 0x20;
	public static final byte CLEAR_IN_2G_ = (byte)0xdf;
	public static final byte MASK_CUR_APDU_2G3G = 0x40;
	public static final byte CUR_APDU_2G = 0x40;
	public static final byte CLEAR_CUR_APDU_2G = (byte)0xbf;
	public static final byte MASK_CUR_APDU_SYSPROA_ = (byte)0x80;
	public static final byte CUR_APDU_SYSPROA_   							   = (byte)0x80;		// bit7
    public static final byte CLEAR_CUR_APDU_SYSPROA_ = 0x7f;
	/**
	 * The rest of these masks apply to byteRamBuf offset 1. MASK_SYS_PROACTIVE_CMD covers the
	 * three pending proactive command bits for setup menu, setup event list and poll.
	 */
	public static final byte MASK_SYS_PROACTIVE_CMD                            = (byte)0x7;
	public static final byte MASK_SETUP_MENU                                  =(byte)0x01;
	public static final byte SEND_SETUP_MENU                                  =(byte)0x01;
	public static final byte CLEAR_SEND_SETUP_MENU                           = (byte)0xfe;

	public static final byte MASK_SETUP_EVENT_LIST                              = (byte)0x02;
	public static final byte SEND_SETUP_EVENT_LIST                             = (byte)0x02;
	public static final byte CLEAR_SEND_SETUP_EVENT_LIST                  = (byte)0xfd;

	public static final byte MASK_POLL                                        = (byte)0x04;
	public static final byte SEND_POLL                                          = (byte)0x04;
	public static final byte CLEAR_SEND_POLL                                =(byte)0xfb;
	
	public static final byte MASK_ERH_USED                                  =(byte)0x08;
	public static final byte SET_ERH_USED                                   =(byte)0x08;
	public static final byte CLEAR_ERH_USED                                 =(byte)0xf7;
	
	public static final byte MASK_IN_INSTALL                                  =(byte)0x10;
	public static final byte SET_IN_INSTALL                                 =(byte)0x10;
	public static final byte CLEAR_IN_INSTALL                               =(byte)0xef;
	

	/**
	 * Offsets into shortRamBuf, which is SW_BUF_LEN (6) shorts long. REMOTE_RESP_DATA_LEN_OFF
	 * holds the response data length counted in each proof-of-receipt.
	 */
	public static final short SW_OFF				 = 0;
	public static final short REMOTE_RESP_DATA_LEN_OFF  = 1;
	public static final short APPEND_HL_USE_LEN = 2;
	public static final short TPUD_START_OFF	= 3;
	public static final short TPUD_LEN_OFF = 4;
	public static final short LAST_ENV_TLV_LEN_OFF = 5;
	public static final short SW_BUF_LEN = 6;
	public static final short WORK_BUF_LENGTH  = 256;
	public static final short WORK_BUF2_LENGTH = 256;

	/**
	 * Stays null until initCare runs. initCare uses this null check as its run-once guard.
	 */
	public static byte[] byteRamBuf = null;

	public static short[] shortRamBuf;

	public static byte[] workBuf;

	public static FileViewImplementation freeFileView;

	public static SIMViewImplementation freeSimView;

	public static byte[] fileBuf;
	
	public static short toolkitAppNum = 1;

    public static File mf;
    
    public static byte[] fileBody6F03 = null;
    
    public static byte[] fileBody6F1D;
    
	public static byte[] ApduBufferEEP ;
	/**
	 * 20480 bytes. initCare fills it with 0xFF.
	 */
	public static final short ApduBufferEEPLength  =(short) (10*1024*2);
	public static short[] ApduBufferIndex;
	
	public static boolean startLogFlag;
	
	private Care() {

	}

	/**
	 * Runs only while byteRamBuf is null. The array references are static and outlive a reset, so
	 * later calls do nothing, while CLEAR_ON_RESET zeroes the transient contents on each reset.
	 * The free file and SIM views are taken after every subsystem init has run.
	 */
	static void initCare() {
		if (byteRamBuf == null) {
			byteRamBuf = JCSystem.makeTransientByteArray(CARE_BUF_LENGTH, JCSystem.CLEAR_ON_RESET);
			NativeMethods.setJCREentry(byteRamBuf, false);
			shortRamBuf = JCSystem.makeTransientShortArray(SW_BUF_LEN, JCSystem.CLEAR_ON_RESET);
			NativeMethods.setJCREentry(shortRamBuf, false);
			workBuf = JCSystem.makeTransientByteArray(WORK_BUF_LENGTH, JCSystem.CLEAR_ON_RESET);
			NativeMethods.setJCREentry(workBuf, false);
			
			ApduBufferEEP = new byte[ApduBufferEEPLength];
			NativeMethods.setJCREentry(ApduBufferEEP, false);
			Util.arrayFillNonAtomic(ApduBufferEEP, (short)0, ApduBufferEEPLength, (byte)-1);
			
			ApduBufferIndex =new short[2];
			NativeMethods.setJCREentry(ApduBufferIndex, false);
			startLogFlag = false;

			Event.initEvent();
			StoreEvent.initStoreEvent();
			Menu.initMenu();
			Handler.initHandler();
			ChannelMgr.init();
			Wdss.init();
			File.init();
			WIBCARE.init();
			freeFileView = FileViewImplementation.getFreeFileView();
			freeSimView = SIMViewImplementation.getFreeSimView();
		}
	}

	/**
	 * Resets per-session state: BIP channel app ids, the finished-concatenation batch and both WIB
	 * first flags.
	 */
	static void atrCareInit() {
		Event.clearBipChannelAppId();
		
		DownLinkPp.clearFinishConcateBatch();
		WIBCARE.BackFirstFlag = false;
		WIBCARE.FrontFirstFlag = false;
	}

	/**
	 * Only the SIM app on channel 0 uses the 0x9F procedure status. It also sets bit 6 of
	 * g_careControl, which setProc6200By2G3G reads later to choose between 0x9E00 and 0x6200.
	 */
	static void setChannelProcWord(byte appId, byte channelId) {
		if (appId == APP_ID_SIM && channelId == 0) {
			g_careControl |= MASK_CUR_APDU_2G3G;
			WDAPDUComm.setStatusWord((short) 0x9f00);
			
		} else {
			g_careControl &= ~MASK_CUR_APDU_2G3G;
			WDAPDUComm.setStatusWord((short) 0x6100);
		}
	}

	/**
	 * The base channel is set only once the master file exists. The first-command event fires only
	 * in the run phase.
	 */
	static void firstCmdProcess() {
		if(!(mf==null)){
			ChannelMgr.setBaseChannel2G3G();
		}
		if (inRunPhase()) {
			Event.doFirstCmdEvent();
		}
	}

	static byte getDefaultChlAppId() {
		if ( NativeMethods.getFlag(Loop.IN_GSM_FLAG) ) {
			return APP_ID_SIM;
		} else {
			return APP_ID_3G_APP_MGR;
		}
	}

	/**
	 * Allowed only before the run phase, otherwise it fails with 0x6A81. P1 0 sets the ISD state
	 * to 1 and updates the DF list. P1 1 binds channel 0 to app 2 with mf. Any other P1 skips both
	 * steps but still initialises the phonebook.
	 */
	static void cmdSwitchPhase() throws ISOException {
		if (!inRunPhase()) {
			if (Loop.theAPDUBuffer[ISO7816.OFFSET_P1] == 0) {
				AppletMgr.setISDState( (byte) 0x01);
				Wdss.upDfListPsdo();
			} else if (Loop.theAPDUBuffer[ISO7816.OFFSET_P1] == 1) {
				ChannelMgr.setChannelApp((byte) 0, (byte) 2, mf);
			}

			PHONEBook.init();
		} else {
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		}
	}

	public static boolean inRunPhase() {
		if (Loop.isdTableEntry.getState() != 00) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test-and-clear: returns true at most once for each time the loop-2 return bit is set.
	 */
	static boolean goLoop1() {
		if ((g_careControl & MASK_LOOP2_RETURN) == MASK_LOOP2_RETURN) {
			g_careControl &= CLEAR_LOOP2_RETURN;
			return true;
		} else {
			return false;
		}
	}

	static void setProc6200By2G3G() {
    	if ((g_careControl & MASK_CUR_APDU_2G3G) == MASK_CUR_APDU_2G3G) {
    		WDAPDUComm.setStatusWord((short) 0x9e00);
    	} else {
    		WDAPDUComm.setStatusWord((short) 0x6200);
    	}
    }

	public static boolean isFirstCmdCome() {
		if ((g_careControl & MASK_FIRST_CMD) == MASK_FIRST_CMD) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isTpCome() {
		if ((g_careControl & MASK_TP_COME) == MASK_TP_COME) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the wait-state bits are 0, meaning no proactive command is waiting for a fetch or
	 * terminal response.
	 */
	public static boolean isLoop1() {
		if ((g_careControl & MASK_CARE_STATUS) == 0) {
			return true;
		}
		return false;
	}
	/**
	 * The needSend methods OR their bit in, so several proactive commands can be pending at once,
	 * and each also raises PR_CMD_FLAG.
	 */
	public static void needSendPollIntervalOrOff(){
		byteRamBuf[CARE_CTL2_OFF] |= SEND_POLL;
		
		NativeMethods.setFlag(Loop.PR_CMD_FLAG, true);			

	}
	
	public static void needSendSetupMenu(){
		byteRamBuf[CARE_CTL2_OFF] |= SEND_SETUP_MENU;
		
		NativeMethods.setFlag(Loop.PR_CMD_FLAG, true);				

	}
	
	public static void needSendEventList(){
		byteRamBuf[CARE_CTL2_OFF] |= SEND_SETUP_EVENT_LIST;
		
		NativeMethods.setFlag(Loop.PR_CMD_FLAG, true);				
	}
	
	/**
	 * chlOff points at the header length byte, and the byte 13 past it holds the padding count.
	 * cpl minus the header, minus its length byte, minus the padding gives the secured data
	 * length. For example, cpl 40, chl 21 and padding 3 give 15.
	 */
	static short getSecureDataLen(byte[] cpBuf, short cpl, short chlOff) {
		
		short chl = (short)(cpBuf[chlOff]&0xFF);
		short padLen = (short)(cpBuf[(short)(chlOff+13)]&0xFF);

		return (short)(cpl-chl-1-padLen);
	}
	
	static byte processSDFromChl(byte[] buffer, short chlOff,short cpl, boolean canSmsPor, RemoteApduInterface curObj) {
		short sdLen =getSecureDataLen(buffer, cpl, chlOff);
		// Data starts just after the header. With chlOff 10 and a header byte of 21, sdOff is 32.
		short sdOff=(short)(chlOff+1+buffer[chlOff]);
		
		// A negative length or offset, or data past the buffer end, abandons the packet with no
		// command run and no proof-of-receipt.
		if(sdLen < 0 || sdOff < 0 || sdOff > (short)buffer.length
				|| sdLen > (short)(buffer.length - sdOff)){
			return DO_NOTHING;
		}
		
		processSecurityDataList(buffer, sdOff, sdLen, curObj);
		
		if(canSmsPor){
			return SMS_POR;
		}
		
		return DO_NOTHING;
	}
	
	/**
	 * Only the three formatted SMS events are parsed. For any other event nextStep stays
	 * DO_NOTHING, so no proof-of-receipt is sent.
	 */
	public static void processToolkitRfmRam(short event, RemoteApduInterface curObj) {
			
		byte nextStep = DO_NOTHING;
		
		switch((byte)event){
		case Event.EVENT_ID_FORMAT_SMS_PP_ENV:
		case Event.EVENT_ID_FORMAT_SMS_PP_UPD:
		case Event.EVENT_ID_FORMAT_SMS_CB:
		{
			EnvelopeHandlerData eh;
			// In loop 1 the front envelope handler holds the envelope; otherwise the back one
			// does.
			if(isLoop1()){
				eh = Handler.ehFront;
			}else{
				eh = Handler.ehBack;
			}
			byte[] buffer = eh.theHandler.buffer;
			byte index = eh.theHandler.handlerIndex;
			short startOff = Handler.getHandlerStartOff(index);
			short usedLength = Handler.getHandlerUseLength(index);
		
			short cpOff;
			
			// For cell broadcast, the packet starts 10 bytes past the TL header of the TLV at
			// handler offset 4. For SMS-PP, it sits inside the TLV tagged 0x0B, and the method
			// returns if that tag is missing. Both offsets are relative until startOff is added.
			if(event==Event.EVENT_ID_FORMAT_SMS_CB){
				cpOff = (short)(CareUtil.getTlSizeForCurTlv(buffer, (short)(startOff+4))+10);
			}else{
				short tpduOff = CareUtil.findTagInTlvList(buffer, startOff, usedLength, (byte)0x0b, (byte)1);
				if(tpduOff==-1){
					return;
				}
				cpOff = DownLinkPp.getEhTpduDataOff((byte)2, buffer, (short)(startOff+tpduOff));
				cpOff +=tpduOff;
			}
			cpOff+=startOff;
			
			
			// The 2-byte packet length comes first, so the header length byte is at cpOff + 2.
			short cpl = Util.getShort(buffer, cpOff);
			boolean canSmsPor = false;
			
			// Only an SMS-PP envelope may answer with a proof-of-receipt. Update and
			// cell-broadcast events never do.
			if((byte)event==Event.EVENT_ID_FORMAT_SMS_PP_ENV){
				canSmsPor=true;
			}
			nextStep = processSDFromChl(buffer, (short)(cpOff+2), cpl, canSmsPor, curObj);
			}
			break;
		}
		
		// The low two bits of SPI2, held at byteRamBuf offset 8, select the proof-of-receipt mode.
		// Only modes 1 and 2 send one, and only while the response handler is not already in use.
		byte spi2 = byteRamBuf[CARE_CONTROL_OFF_+CP_SPI2_OFF];
		byte porMode=(byte)(spi2 & 0x03);
		
		boolean needSendPor = false;
		if(nextStep==SMS_POR){
			if(porMode==0x01 || porMode==0x02){
				needSendPor = true;
			}
		}
		
		if(needSendPor && (!Event.isERHUsing())){
			// The response handler gets the proof-of-receipt minus its 2-byte total: the command
			// count, the status word and any response data.
			short outLen = Util.getShort(Loop.theAPDUBuffer, (short)0);
			Handler.initHlUseLenCurOffStartOff((byte)2, outLen, (short)0);
			Util.arrayCopyNonAtomic(Loop.theAPDUBuffer, (short)2, Handler.erhBuf, (short)0, outLen);
			UpLink.getPorStoreErhBufOrSendDeliverReport();
		}
		
	}
	
		static void processSecurityDataList(byte[] buf, short offset, short length, RemoteApduInterface curObj) {
			short curApduLength = 0;
			boolean isLastApdu = false;
			
			// The command count and response length are reset here, so every proof-of-receipt
			// counts only this packet's commands.
			curObj.setParamBeforeApduList();
			
			byteRamBuf[REMOTE_POR_CMD_NUM_OFF] = 0;
			shortRamBuf[REMOTE_RESP_DATA_LEN_OFF] = 0;
			
			if(buf[(short)(offset+curApduLength)] == (byte)0xD0){
				// nothing to execute: build an empty response with 0x9000
				short responseLen = (short)(3 + shortRamBuf[REMOTE_RESP_DATA_LEN_OFF]);

				//totalLen + count + apdu + sw
				Util.setShort(Loop.theAPDUBuffer, (short)0, responseLen);
				Loop.theAPDUBuffer[2] = byteRamBuf[REMOTE_POR_CMD_NUM_OFF];
				Util.setShort(Loop.theAPDUBuffer, (short)3, (short)0x9000);
				return;
            	}

            // If the first command's length fails the check, the method returns before the handler
            // status is saved and before any command runs.
            curApduLength = curObj.getCurApduLength(buf, offset);
            if (!isApduLengthValid(curApduLength, length)) {
            	setRemoteErrorResponse(ISO7816.SW_WRONG_LENGTH);
            	return;
            }

			// The current handler status is saved and zeroed while the commands run, then restored
			// at the end of the loop.
			byte status = Event.getCurHandlerStatus();
            Event.setCurHandlerStatus((byte)0);
            
            Util.arrayCopyNonAtomic(buf, offset, Loop.theAPDUBuffer, (short)0, curApduLength);
            
            // A single command that fills the whole secured data is the last one, so it produces
            // the proof-of-receipt.
            if (curApduLength == length) {
                isLastApdu = true;// only one apdu
            }
    		
			// The count goes up before each command runs, so a failing command is included. For
			// example, commands of 5 and 7 bytes in 12 bytes run with counts 1 and 2, and the
			// second is treated as last because it uses up the remaining 7 bytes.
			while( length>0 ){
				
	            byteRamBuf[REMOTE_POR_CMD_NUM_OFF]++;
	            
	            // A true result means the proof-of-receipt is already built, either after the last
	            // command or after an exception.
	            if(remoteApdu(isLastApdu, curObj)){
	            	break;
	            }
				offset = (short)(offset+curApduLength);
	            length = (short)(length-curApduLength);

	            // Reached only if the data runs out before any command was treated as last. A
	            // wrong-length proof-of-receipt then replaces the normal one.
	            if (length <= 0) {
	            	setRemoteErrorResponse(ISO7816.SW_WRONG_LENGTH);
	            	break;
	            }
	            curApduLength = curObj.getCurApduLength(buf, offset);
	            if (!isApduLengthValid(curApduLength, length)) {
	            	setRemoteErrorResponse(ISO7816.SW_WRONG_LENGTH);
	            	break;
	            }
                Util.arrayCopyNonAtomic(buf, offset, Loop.theAPDUBuffer, (short)0, curApduLength);
                // A command is also last when the next byte is 0xD0. The length check comes first,
                // so no byte past the secured data is read.
                if(length == curApduLength || buf[(short)(offset + curApduLength)] == (byte)0xD0){
    				isLastApdu = true;
                }
			}
			
			Event.setCurHandlerStatus(status);
		}

		/**
		 * The length must be positive, fit in the remaining secured data and fit in the APDU
		 * buffer it is copied into.
		 */
		private static boolean isApduLengthValid(short apduLength, short remaining) {
			return apduLength > 0 && apduLength <= remaining
					&& apduLength <= (short)Loop.theAPDUBuffer.length;
		}

		/**
		 * Builds a 3-byte proof-of-receipt with no response data, the count so far and the given
		 * status word.
		 */
		private static void setRemoteErrorResponse(short sw) {
			shortRamBuf[REMOTE_RESP_DATA_LEN_OFF] = 0;
			byte[] out = Loop.theAPDUBuffer;
			Util.setShort(out, (short)0, (short)3);
			out[2] = byteRamBuf[REMOTE_POR_CMD_NUM_OFF];
			Util.setShort(out, (short)3, sw);
		}

		/**
		 * Registers the calling applet for the three formatted SMS events that
		 * processToolkitRfmRam handles.
		 */
		public static void regRfmRamEvent(){
			byte appId = NativeMethods.getCurrentAppID();
			Event.addNewAppIdToEventListTable(appId, Event.WDEVENT_ID_FORMATTED_SMS_PP_ENV);
			Event.addNewAppIdToEventListTable(appId, Event.WDEVENT_ID_FORMATTED_SMS_PP_UPD);
			Event.addNewAppIdToEventListTable(appId, Event.WDEVENT_ID_FORMATTED_SMS_CB);
		}

		/**
		 * Returns true once the proof-of-receipt is written: after the last command, or after any
		 * exception. isLastApdu is a local copy, so checkIsLastApdu can end the list early for
		 * this call only.
		 */
		static boolean remoteApdu(boolean isLastApdu, RemoteApduInterface curObj) {
			short responseLen = 0;//length of apdu + status
			short sw = 0;
			boolean isFinish = false;
			byte[] buf = Loop.theAPDUBuffer;
			
			try{
				// The command header is saved into byteRamBuf offsets 5 to 7 before processApdu
				// runs on the same buffer.
				byteRamBuf[REMOTE_PROCESS_CMD_INS_OFF] = buf[ISO7816.OFFSET_INS];
				byteRamBuf[REMOTE_PROCESS_CMD_P1_OFF] = buf[ISO7816.OFFSET_P1];
				byteRamBuf[REMOTE_PROCESS_CMD_P2_OFF] = buf[ISO7816.OFFSET_P2];
				
				curObj.processApdu();
	            
				if (!isLastApdu) {
					if (curObj.checkIsLastApdu()) {
						isLastApdu = true;
					}
				}

	            if (isLastApdu) {
					sw = curObj.setRespSw();
					isFinish = true;
	            }
            }
            catch(ISOException iso)
            {
            	// An ISO exception ends the list with its reason as the status word and drops any
            	// response data. Any other throwable gives 0x6F00.
            	sw = iso.getReason();
            	shortRamBuf[REMOTE_RESP_DATA_LEN_OFF] = 0;
				isFinish = true;
            }catch(Throwable e)
            {
            	sw = (short)0x6f00;
            	shortRamBuf[REMOTE_RESP_DATA_LEN_OFF] = 0;
				isFinish = true;
            }
			
			if(isFinish){
				// The total is 3 plus the response data length, covering the count byte and the
				// status word. With 4 data bytes it is 7.
				responseLen = (short)(3 + shortRamBuf[REMOTE_RESP_DATA_LEN_OFF]);
				//totalLen + count + apdu + sw
				Util.setShort(buf, (short)0, responseLen);
				buf[2] = byteRamBuf[REMOTE_POR_CMD_NUM_OFF];
				Util.setShort(buf, (short)3, sw);
			}
			
			return isFinish;
		}
		
		/**
		 * P1 and P2 must both be 0, otherwise it fails with 0x6A86. A non-zero Le smaller than the
		 * stored response length shortens it: 20 stored and Le 10 leaves 10. Le 0 leaves the
		 * length unchanged.
		 */
		public static void remoteProcessGetRsp()
		{
			byte[] buf =Loop.theAPDUBuffer;
			if (buf[ISO7816.OFFSET_P1]!=0||buf[ISO7816.OFFSET_P2]!=0)
			{
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
			}
			short lc =(short)(buf[4]&0xff);
			if(lc !=0 && lc<shortRamBuf[REMOTE_RESP_DATA_LEN_OFF]){
				shortRamBuf[REMOTE_RESP_DATA_LEN_OFF] = lc;
			}
		}
		
		public static void getWibFileBody(){
			// Only the first file body serves as the cache check. If it was not found, a later
			// call selects both files again.
			if(fileBody6F03!=null){
				return;
			}
			
			// workBuf is used as scratch space for the 4-byte select path, so its earlier contents
			// are overwritten.
			byte[] buf = workBuf;
			buf[0] = 0x27;
			buf[1] = 0x00;
			buf[2] = 0x6F;
			buf[3] = 0x03;
			File tempFile = SIMMethod.selectImplement(null, buf, (short)0, (short)4, (byte)1);
			
			if(tempFile!=null){
				fileBody6F03 = File.getFileContent(tempFile);
				NativeMethods.setJCREentry(fileBody6F03, false);
			}
			
			buf[0] = 0x27;
			buf[1] = 0x00;
			buf[2] = 0x6F;
			buf[3] = 0x1d;
			tempFile = SIMMethod.selectImplement(null, buf, (short)0, (short)4, (byte)1);
			
			if(tempFile!=null){
				fileBody6F1D = File.getFileContent(tempFile);
				NativeMethods.setJCREentry(fileBody6F1D, false);
			}
			
		}
		
		
		public static byte[] get6F03Body(){
			return  fileBody6F03;
		}

		public static byte[] get6F1DBody() {
			return fileBody6F1D;
		}
		
		public static byte[] getSecondTriggerBuf(){
			return WIBCARE.temp;
		}
	/**
	 * SMS_POR and DO_NOTHING are the results of processSDFromChl.
	 */
	public static final byte SMS_POR = (byte) 1;
	public static final byte DO_NOTHING = (byte) 0;
	public static final byte STATUS_POR_OK = (byte) 0x00;
	public static final byte TYPE_SIM_RFM  = 0x01;
	public static final byte TYPE_UICC_RFM = 0x02;
	public static final byte TYPE_ADF_RFM  = 0x03;
	public static final byte TYPE_RAM = 0x04;
	
	/**
	 * Proof-of-receipt layout as written by remoteApdu and setRemoteErrorResponse: a 2-byte total
	 * length, the command count, the last status word at 3 and 4, and response data from 5.
	 */
	public static final byte POR_OFF_TOTAL_LEN = 0;
	public static final byte POR_OFF_TOTAL_LEN_2 = 1;
	public static final byte POR_OFF_NUM_OF_CMD = 2;
	public static final byte  POR_OFF_LAST_CMD_SW = 3;
	public static final byte  POR_OFF_RESP_DATA = 5;
}
