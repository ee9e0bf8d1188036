/*
 * Remote applet that hands toolkit events to Care together with itself, then serves the
 * RemoteApduInterface callbacks: each command is measured, sent to the security domain and given a
 * status word. processApdu stores the returned length in Care.shortRamBuf[1], which setRespSw
 * reads as the 61xx count and clears, and Care.byteRamBuf[5] to [7] are read as INS, P1 and P2.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.SharedObjects;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;
import com.garbebex.care.RemoteApduInterface;
import com.garbebex.care.WIBCARE;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;
import javacard.framework.Shareable;

import uicc.toolkit.ToolkitException;
import uicc.toolkit.ToolkitInterface;

public class RAMApplet extends Applet 
implements  RemoteApduInterface, ToolkitInterface, MultiSelectable{
	private static final byte INS_GET_RESPONSE = (byte) 0xC0;
	private static final byte INS_GET_DATA = (byte) 0xCA;
	private static final byte INS_INSTALL = (byte) 0xE6;
	private static final byte INS_LOAD = (byte) 0xE8;
	private static final byte INS_DELETE = (byte) 0xE4;
	private static final byte INS_GET_STATUS = (byte) 0xF2;
	private static final byte INS_PUT_KEY = (byte) 0xD8;
	/**
	 * 36-byte buffer handed out only through getSmsPorParamBuf.
	 */
	private byte[] smsPorParamBuf;
	/**
	 * Security domain applet taken from applet slot 0; every command except GET RESPONSE goes to
	 * its processSwitch.
	 */
	protected GPSD gpSD;

	public static final byte TYPE_SIM_RFM = 1;
	public static final byte TYPE_UICC_RFM = 2;
	public static final byte TYPE_ADF_RFM = 3;
	public static final byte TYPE_RAM = 4;
	RAMApplet(byte[] bArray, short bOffset, byte bLength) {
		// The install data begins with the AID length byte followed by the AID, which becomes this
		// instance's AID.
		register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		gpSD = (GPSD)AppletMgr.getApplet((byte)0);
		Care.regRfmRamEvent();
		smsPorParamBuf = new byte[36];
	}

	public void deselect(boolean appInstStillActive) {
	}

	public boolean select(boolean appInstStillActive) {
		return false;
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		if (parameter == (byte) 0x01 && clientAID == null)
			return this;
		return null;
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new RAMApplet(bArray, bOffset, bLength);
	}

	public void process(APDU apdu) throws javacard.framework.ISOException {

	}

	public void processToolkit(short event) throws ToolkitException {
		Care.processToolkitRfmRam(event, this);
	}
	
	public void processApdu() {
		byte buf[] = Loop.theAPDUBuffer;
		// Clearing the low two bits ignores the logical channel, so 0x81 becomes 0x80 and is
		// accepted.
		byte cla = (byte)(buf[ISO7816.OFFSET_CLA] & 0xFC);
		if( cla != (byte)0x00 && cla != (byte)0x80 && cla != (byte)0x84)
		{
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		short lc = (short)(buf[ISO7816.OFFSET_LC]&0xFF);
		short lr=0;
		switch( buf[ISO7816.OFFSET_INS] )
		{
		case INS_GET_RESPONSE:
			Care.remoteProcessGetRsp();
			return;
		default:
		    // The returned length is kept for setRespSw to report.
		    lr =  gpSD.processSwitch(buf,buf[ISO7816.OFFSET_INS],lc);
		    Care.shortRamBuf[1] = lr;
		    break;
		}
	}
	
	public void setParamBeforeApduList() {

	}  

	public short getCurApduLength(byte []buf,short offset)
	{
		short apduLen;
		// GET RESPONSE is header only; other commands add their Lc data, e.g. Lc 0x10 gives 21
		// bytes.
		if(buf[(short)(offset+ISO7816.OFFSET_INS)] == INS_GET_RESPONSE)
			apduLen = 5;
		else
			apduLen = (short)(5+(short)(buf[(short)(offset+ISO7816.OFFSET_LC)]&0xFF));
		return apduLen;
	}       

	public boolean checkIsLastApdu() {
		// A GET RESPONSE ends the command list.
		if(Care.byteRamBuf[5] == INS_GET_RESPONSE)
			return true;
		else
			return false;
	}

	public short setRespSw() 
	{
		byte[] buf = Care.byteRamBuf;
		short sw = (short)0x9000;
		byte wibtype = 0;
		boolean isWibRam = false;
		// A checkTAR result of 3 marks WIB RAM, for which the 61xx status is not given and the
		// stored length is left as is.
		wibtype = WIBCARE.instance.checkTAR(Care.byteRamBuf, (short)11);
		if(3==wibtype)
			isWibRam = true;
		// Cases fall through: GET STATUS without more data goes on to the GET DATA test, which
		// sends only P1 FF, P2 1F on to the 61xx branch.
		switch(buf[5]){
		case INS_GET_STATUS:
			 if(SharedObjects.sdIsMoreData==1){
				 // Pending GET STATUS data answers 0x6310 instead of a 61xx status.
				 sw = (short) 0x6310;
				 break;
			 }
		case INS_GET_DATA:
			 if(buf[6]!=(byte)0xFF || buf[7]!=(byte)0x1F)
				 break;
		case INS_PUT_KEY:
		case INS_DELETE:
		case INS_INSTALL:
		case INS_LOAD:
			if(!isWibRam){
				// Only the low byte is used, e.g. a stored length of 0x20 gives 0x6120, and the
				// length is then reset to 0.
				sw = (short)(0x6100+ (Care.shortRamBuf[1]&0x00FF));
				Care.shortRamBuf[1] = 0;
			}
			break;
		}
		return sw;
	} 
	
	public byte []getSmsPorParamBuf()
	{
		return smsPorParamBuf;
	}
}
