/*
 * Builds response packets for secured commands and sends them either as a direct delivery report
 * from the APDU buffer or as one or more SMS-SUBMIT proactive commands. The outgoing data waits in
 * Handler.erhBuf as a run of TLVs, each a tag byte, a two-byte big-endian length and the value:
 * tag 1 holds the response packet without its first three bytes, and tag 2 holds address
 * length-value pairs copied from Care.byteRamBuf. getPorStoreErhBufOrSendDeliverReport picks the
 * route from the SPI2 proof-of-receipt mode and the packet size, with getRespStatusCodeAndRp
 * writing the packet header and securing it through SCP80 unless that is skipped. Later,
 * sendPostSubmit splits the tag-1 value into parts and calls buildSubmitFromErh once per part to
 * fill Handler.phBuf.
 */
package com.garbebex.care;

import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.globalplatform.securitydomain.impl.SCP80;

import javacard.framework.Util;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

public final class UpLink {
	
	/**
	 * Caps the sends per part in sendPostSubmit; the counter goes back to zero whenever a part has
	 * to be rebuilt.
	 */
	public static final short SYS_PROA_CMD_SEND_TIME = (short) 0x0001;
    public static final byte SUBMIT_TPUD_TAG = 1;
    public static final byte SUBMIT_ADD_DA_TAG = 2;
    public static final byte TAG_RESPONSE_PACKET = 0x71;
    public static final byte TYPE_SMS = 0x00;
    public static final byte TYPE_CATTTP = 0x01;
	
	/**
	 * Writes one part of the SMS-SUBMIT command into Handler.phBuf. It reads the tag-2 address
	 * pairs in the order storeSmsPorToErhBuf stored them, then takes this part's slice of the
	 * tag-1 value, adds its header in Care.workBuf, and copies the result after the SMS header.
	 */
	private static void buildSubmitFromErh(byte curSmsNum, byte smsMax, short tpudLen) {
		Handler.ph.init((byte) 19,(byte) 0,(byte) 0x83);
		// Writing starts at offset 9, after the bytes set up by Handler.ph.init.
		short phLen = 9;
		short offErhBuf = findTagInErhBuf(SUBMIT_ADD_DA_TAG);
		short totalLen = Util.getShort(Handler.erhBuf, (short) (offErhBuf + 1));
		offErhBuf += 3;
		short curLen = (short)Handler.erhBuf[offErhBuf];
		offErhBuf++;
		// The first length-value pair is emitted as an address element only when its length is
		// non-zero; its tag has the top bit set unless MessageType is 0.
		if (curLen > 0) {
			if (WIBCARE.MessageType != 0) {
				Handler.phBuf[phLen++] = (byte)0x86;
			}else {
				Handler.phBuf[phLen++] = (byte)0x06;
			}
			Handler.phBuf[phLen++] = (byte)curLen;
			Util.arrayCopyNonAtomic(Handler.erhBuf, offErhBuf, Handler.phBuf, phLen, curLen);
			phLen += curLen;
			offErhBuf += curLen;
		}
		// Length of the second pair, whose value starts at offErhBuf + 1.
		curLen = Handler.erhBuf[offErhBuf];
		byte[] tempBuf = Care.workBuf;
		short curTpudLen;
		// multi-part messages carry a concatenation header (IEI 0x00, length 3, ref, total, sequence)
		if (curSmsNum == smsMax) {
			if (smsMax == 1) {
				curTpudLen = (short)(tpudLen + 3);
				tempBuf[0] = 0x02;
				tempBuf[1] = 0x71;
				tempBuf[2] = 0;
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short)3, tempBuf, (short)3, tpudLen);
			}else {
				// Part 1 carries 132 data bytes and each later part carries 134, so part k starts
				// at (k-1)*134-2. With tpudLen 300, part 3 starts at 266 and carries 34 bytes, 40
				// with its header.
				short curSmsStartOff = (short)((curSmsNum - 1) * 134 - 2);
				curTpudLen = (short)(tpudLen - curSmsStartOff);
				tempBuf[0] = 0x00 + 5;
				tempBuf[1] = 0x00;
				tempBuf[2] = 0x03;
				tempBuf[3] = 0x00;
				tempBuf[4] = smsMax;
				tempBuf[5] = curSmsNum;
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short)(3 + curSmsStartOff), tempBuf, (short)6, curTpudLen);
				curTpudLen += 6;
			}
		}else {
			// Every non-final part is exactly 140 bytes: 8 header bytes plus 132 data bytes for
			// part 1, or 6 plus 134 for the others.
			curTpudLen = (short)140;
			if (curSmsNum == 1) {
				tempBuf[0] = 0x00 + 7;
				tempBuf[1] = 0x00;
				tempBuf[2] = 0x03;
				tempBuf[3] = 0x00;
				tempBuf[4] = smsMax;
				tempBuf[5] = curSmsNum;
				tempBuf[6] = 0x71;
				tempBuf[7] = 0;
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short)3, tempBuf, (short)8, (short)132);
			}else {
				tempBuf[0] = 0x00 + 5;
				tempBuf[1] = 0x00;
				tempBuf[2] = 0x03;
				tempBuf[3] = 0x00;
				tempBuf[4] = smsMax;
				tempBuf[5] = curSmsNum;
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short)(3 + (short)((curSmsNum - 1) * 134 - 2)), tempBuf, (short)6, (short)134);
			}
		}
		// Five fixed bytes of the SMS header plus the address and the user data.
		totalLen = (short) (curTpudLen + curLen + 5);
		Handler.phBuf[phLen++] = (byte)0x8B;
		// 0x81 introduces a one-byte length above 127; the length byte itself is written later, at
		// phLenbak or in the else branch.
		if (totalLen > 127) {
			Handler.phBuf[phLen++] = (byte)0x81;
		}
		if (((WIBCARE.MessageType == 3)||(WIBCARE.MessageType == 2))
				&&(WIBCARE.PORrecordIndex != -1)) {
			// The length slot is reserved here and back-filled once the header is written: bytes
			// after the slot, plus curTpudLen still to come.
			short phLenbak = phLen;
			byte[] temp = WIBCARE.instance.setPORsmspara();
			phLen++;
			
			Handler.phBuf[phLen++] = temp[30];
			Handler.phBuf[phLen++] = 0x00;
			if(temp[3] == (byte)0xFF) {
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short) (offErhBuf + 1), Handler.phBuf, phLen, curLen);
				phLen += curLen;
			}else {
				// temp[3] is treated as a digit count, so 11 digits give (11+1)/2 + 2 = 8 bytes
				// copied.
				Util.arrayCopyNonAtomic(temp, (short)3, Handler.phBuf, phLen, (short)((temp[3] + 1)/2 + 2));
				phLen += (short)((temp[3] + 1)/2 + 2);
			}
			Handler.phBuf[phLen++] = temp[27];
			Handler.phBuf[phLen++] = temp[28];
			if ((temp[30] & 0x18) != 0) {
				Handler.phBuf[phLen++] = temp[29];
			}
			Handler.phBuf[phLen++] = (byte)curTpudLen;
			Handler.phBuf[phLenbak] = (byte)(phLen - phLenbak + curTpudLen - 1);
		}else {
			Handler.phBuf[phLen++] = (byte)totalLen;
			Handler.phBuf[phLen++] = 0x41;
			Handler.phBuf[phLen++] = 0x00;
			Util.arrayCopyNonAtomic(Handler.erhBuf, (short) (offErhBuf + 1), Handler.phBuf, phLen, curLen);
			phLen += curLen;
			Handler.phBuf[phLen++] = 0x00;
			Handler.phBuf[phLen++] = (byte)0xF6;
			Handler.phBuf[phLen++] = (byte)curTpudLen;
		}
		Util.arrayCopyNonAtomic(tempBuf, (short) 0, Handler.phBuf, phLen, curTpudLen);
		phLen += curTpudLen;
		Handler.setHandlerUseLength((byte) 3, phLen);
	}
	
	/**
	 * Splits the tag-1 value into parts of at most 140 bytes and sends each part as a proactive
	 * command. A part is rebuilt and resent when the result is outside 0x20..0x2F and
	 * Event.isERHUsing still reports true. Afterwards the used length of erhBuf is reset to 0.
	 */
	static void sendPostSubmit() {
		short tpudLen = Util.getShort(Handler.erhBuf, (short) 1);
		byte smsNum;
		if (tpudLen <= 137) {
			smsNum = 1;
		}else {
			// Example: tpudLen 300 gives (168/134)+1 = 2, and the remainder 34 adds a third part.
			smsNum = (byte)(((tpudLen - 132) / 134) + 1);
			if (((short)((tpudLen - 132) % 134)) > 0) {
				smsNum++;
			}
		}
		for (byte i = 0; i < smsNum; i++) {
			byte sendTime = 0;
			while (sendTime < SYS_PROA_CMD_SEND_TIME) {
				buildSubmitFromErh((byte)(i + 1), smsNum, tpudLen);
				Event.setSendPhData();
				Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_ERH_USED;
				Loop.loop2();
				sendTime++;
				byte generalResult = Event.getResultFromTr((byte) 0);
				if ((generalResult >= 0x20 && generalResult < 0x30) || !Event.isERHUsing()) {
					continue;
				}
				sendTime = 0;
				// erhBuf may hold new content before the retry, so its length is read again.
				tpudLen = Util.getShort(Handler.erhBuf, (short) 1);
			}
		}
		Handler.setHandlerUseLength((byte) 2, (short) 0);
	}
	
	/**
	 * Walks the TLVs from offset 0 up to the used length and returns the offset of the first tag
	 * byte that matches, or -1. A stored length that would make a step below 3 bytes, such as a
	 * negative length, ends the walk with -1.
	 */
	private static short findTagInErhBuf(byte tag) {
		short usedLen = Handler.getHandlerUseLength((byte) 2);
		short tlvLen;
		for (short curOff = 0; curOff < usedLen; curOff += tlvLen) {
			if (Handler.erhBuf[curOff] == tag) {
				return curOff;
			}
			tlvLen = (short) (3 + Util.getShort(Handler.erhBuf, (short) (curOff + 1)));
			if (tlvLen < 3) {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Appends one TLV at the current used length and grows that length by srcLen + 3. The value is
	 * copied before the tag and length bytes are written.
	 */
	static void addTlvToErhBuf(byte tag, byte[] srcBuf, short srcOff, short srcLen) {
		short usedLen = Handler.getHandlerUseLength((byte) 2);
		Util.arrayCopyNonAtomic(srcBuf, srcOff, Handler.erhBuf, (short) (usedLen + 3), srcLen);
		Handler.erhBuf[usedLen] = tag;
		Util.setShort(Handler.erhBuf, (short) (usedLen + 1), srcLen);
		Handler.setHandlerUseLength((byte) 2, (short) (usedLen + srcLen + 3));
	}
	
	public static void getPorStoreErhBufOrSendDeliverReport() {
		byte spi2 = Care.byteRamBuf[Care.CP_SPI2_OFF];
		byte porMode = (byte)(spi2 & 0x03);
		
		// With mode 2, the method returns with nothing sent when byte 1 of erhBuf is 0x90.
		if ((Handler.erhBuf[1] == (byte)0x90) && (porMode == 0x02)) {
			return;
		}
		// By precedence, mode 1 always enters, and mode 2 enters only when MessageType is
		// non-zero.
		if (((porMode == 0x01)) || (porMode == 0x02) && (WIBCARE.MessageType != 0)) {
			byte handlerStatus = Event.getCurHandlerStatus();
			handlerStatus |= 0x10;
			Event.setCurHandlerStatus(handlerStatus);
			short addInfoLen = Handler.getHandlerUseLength((byte) 2);
			// The used bytes of erhBuf become the packet's additional data and are rebuilt in
			// place behind the header.
			byte respStatusCode = getRespStatusCodeAndRp((byte) 0, Handler.erhBuf, (short) 0, (byte) 0, Handler.erhBuf, (short) 0, addInfoLen);
			// Full packet length is the 16-bit length at offset 3 plus the 5 bytes in front of it,
			// so 20 gives 25.
			short tpudLen = (short) (Util.getShort(Handler.erhBuf, (short) 3) + 5);
			// With SPI2 bit 0x20 clear and a packet that fits in 140 bytes, the report goes out
			// directly. Otherwise the packet is stored for SMS-SUBMIT, and with bit 0x20 clear a
			// short report with status 11 and no additional data is also sent.
			if (((byte)(spi2 & 0x20) != 0x20) && tpudLen <=140) {
				Util.arrayCopyNonAtomic(Handler.erhBuf, (short) 0, Loop.theAPDUBuffer, (short) 5, tpudLen);
				sendDeliveryReportPor(respStatusCode, tpudLen);
				return;
			}
			storeSmsPorToErhBuf(Handler.erhBuf, (short) 3, (short) (tpudLen - 3));
			if ((byte)(spi2 & 0x20) != 0x20) {
				respStatusCode = getRespStatusCodeAndRp((byte) 0, Loop.theAPDUBuffer, (short) 5, (byte) 11, null, (short) 0, (short) 0);
				tpudLen = (short) (Util.getShort(Loop.theAPDUBuffer, (short) 8) + 5);
				sendDeliveryReportPor(respStatusCode, tpudLen);
			}
		}
	}
	
	/**
	 * Sends porLen bytes starting at APDU buffer offset 5; a non-zero status also calls
	 * Care.setProc6200By2G3G.
	 */
	static void sendDeliveryReportPor(byte respStatusCode, short porLen) {
		WDAPDUComm.setOutgoingAndSend((short) 5, porLen);
		if (respStatusCode != 0) 
			Care.setProc6200By2G3G();
	}
	
	/**
	 * Rebuilds erhBuf from scratch. Tag 2 holds the TSSCA pair and then the TPOA pair, each with
	 * its length byte, and the ERH-used flag is then set.
	 */
	static void storeSmsPorToErhBuf(byte[] rpBuf, short rpOff, short rpLen) {
		Handler.setHandlerUseLength((byte) 2, (short) 0);
		addTlvToErhBuf(SUBMIT_TPUD_TAG, rpBuf, rpOff, rpLen);
		short totalLen = (short) (Care.byteRamBuf[Care.TSSCA_LV_OFF] + 1);
		Util.arrayCopyNonAtomic(Care.byteRamBuf, Care.TSSCA_LV_OFF, Care.workBuf, (short) 0, totalLen);
		short tpoaLen = (short) (Care.byteRamBuf[Care.TPOA_LV_OFF] + 1);
		Util.arrayCopyNonAtomic(Care.byteRamBuf, Care.TPOA_LV_OFF, Care.workBuf, totalLen, tpoaLen);
		totalLen += tpoaLen;
		addTlvToErhBuf(SUBMIT_ADD_DA_TAG, Care.workBuf, (short) 0, totalLen);
		Care.byteRamBuf[Care.CARE_CTL2_OFF] |= Care.SET_ERH_USED;
	}
	
	static boolean isSpi2PorNeed() {
		byte spi2 = Care.byteRamBuf[Care.CP_SPI2_OFF];
		byte porMode = (byte)(spi2 & 0x03);
		
		if (porMode == 0x01) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the size of the RC/CC/DS field given by SPI2 bits 0x0C and KID, or -1 for any
	 * combination rejected here. Example: SPI2 0x08 with KID 0x15 passes the KID low-bit check and
	 * returns 8.
	 */
	private static byte getRcCcDsLength() {
		byte spi2 = Care.byteRamBuf[Care.CP_SPI2_OFF];
		byte kic  = Care.byteRamBuf[Care.CP_KIc_OFF];
		byte kid  = Care.byteRamBuf[Care.CP_KID_OFF];
		
		if ((spi2 & 0x10) != 0) {
			if ((kic & 0x03) == 0x02 || (kic & 0x03) == 0x03 ) {
				return -1;
			}
		}
		
		if (((kid & 0x03) != 0x00) && ((kid & 0x03) != 0x01)) {
			return -1;
		}
		switch ((byte)(spi2 & 0x0C)) {
		case (byte)0x00 :
			return 0;
		case (byte)0x04 :
			switch ((byte)(kid & 0x0C)) {
			case (byte)0x00 : 
				return 2;
			case (byte)0x04 : 
				return 4;
			default:
				return -1;
			}
		case (byte)0x08 :
			if ((kid & 0x0C) == (byte)0x0C) {
				return -1;
			}
			return 8;
		default: 
			return -1;
		}
	}
	
	private static byte getPadDataLen(short cipherDataLen) {
		// Pads to a multiple of 8, so 13 gives 3 and 16 gives 0.
		byte dataLen = (byte)(cipherDataLen % 8);
		if(dataLen == 0)
			return 0;
		else
			return (byte)(8 - dataLen);
	}

	/**
	 * Builds the response packet at rpOff: 02 71 00, the 16-bit rpl, rhl, 8 bytes from byteRamBuf
	 * offset 11, padLen and the status. The rcCcLen bytes after the status are not written here,
	 * and the additional data and padding follow them. Returns 6 only when the security parameters
	 * are rejected and 0 otherwise.
	 */
	static byte getRespStatusCodeAndRp(byte type, byte[] rpBuf, short rpOff, byte respStatusCode, 
			byte[] addInfoBuf, short addInfoOff, short addInfoLen) {
		boolean needPack = true;
		boolean haveError = false;
		short rpl = 0;
		byte rhl = 0, rcCcLen = 0, padLen = 0, dataLenBeforeTar = 0;
		byte wibtype = WIBCARE.instance.checkTAR(Care.byteRamBuf, (short) 11);
		boolean isWibRfmRam = false;
		if ((2 == wibtype) || (3 == wibtype)) {
			isWibRfmRam = true;
			needPack = false;
			rhl = (byte) (10 + rcCcLen);
			rpl = (short) (1 + rhl + addInfoLen + padLen);
		}
		
		if (respStatusCode == (byte)0x06 || respStatusCode == (byte)0x09) {
			rpl = 11;
			rhl = 10;
			padLen = 0;
			needPack = false;
		}else {
			if (!isWibRfmRam) {
				rcCcLen = getRcCcDsLength();
				if (rcCcLen == (byte)0xFF) {
					rpl = 11;
					rhl = 10;
					padLen = 0;
					respStatusCode = (byte)0x6;
					needPack = false;
					haveError = true;
				}else {
					if ((Care.byteRamBuf[Care.CP_SPI2_OFF] & 0x10) == 0x10) {
						padLen = getPadDataLen((short) (7 + rcCcLen + addInfoLen));
					}else {
						padLen = 0;
					}
					rhl = (byte) (10 + rcCcLen);
					// rhl counts the 8 copied bytes, pad, status and RC/CC/DS. Example: rcCcLen 8,
					// 5 bytes of data and ciphering give a pad of 4, rhl 18 and rpl 1+18+5+4 = 28.
					rpl = (short) (1 + rhl + addInfoLen + padLen);
				}
			}
		}
		// Data starts after the 3 fixed bytes, the 2 rpl bytes and the rhl byte.
		dataLenBeforeTar = 6;
		if(addInfoLen != 0) {
			// Copying data before writing the header matters for the in-place call, where data and
			// header share erhBuf offset 0.
			Util.arrayCopyNonAtomic(addInfoBuf, addInfoOff, rpBuf, (short) (rpOff + dataLenBeforeTar + rhl), addInfoLen);
		}
		if(padLen != 0) {
			Util.arrayFillNonAtomic(rpBuf, (short) (rpOff + dataLenBeforeTar + rhl + addInfoLen), padLen, (byte)0x00);
		}
		short offset = rpOff;
		rpBuf[offset++] = 0x02;
		rpBuf[offset++] = 0x71;
		rpBuf[offset++] = 0x00;
		Util.setShort(rpBuf, offset, rpl);
		offset += 2;
		rpBuf[offset++] = rhl;
		
		Util.arrayCopyNonAtomic(Care.byteRamBuf, (short) 11, rpBuf, offset, (short) 8);
		offset += 8;
		rpBuf[offset++] = padLen;
		rpBuf[offset++] = respStatusCode;
		
		// pack receives the header length up to the status byte and the data range from rpOff + 6
		// + rhl.
		if (needPack) {
			SecureChannel theSecChannel = GPSystem.getSecureChannel();
	        ((SCP80)theSecChannel).pack(rpBuf,rpOff,(short)(offset - rpOff),(short)(rpOff + dataLenBeforeTar + rhl),(short)(addInfoLen + padLen));
		}
		if (haveError) {
			return (byte) 0x06;
		}else {
			return (byte) 0x00;
		}
	}
}
