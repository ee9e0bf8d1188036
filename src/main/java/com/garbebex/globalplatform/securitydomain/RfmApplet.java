/*
 * Remote file management applet for SIM, UICC or a single ADF, chosen by a type byte in its
 * install parameters. The constructor fixes the type, opens the ADF if one is given and picks the
 * matching access domain from the toolkit applet info. Before a command list runs,
 * setParamBeforeApduList roots channel 4 at the ADF or MF and loads that domain's rights. Each
 * command goes to the SIM or UICC handler, which stores a response length in Care.shortRamBuf[1];
 * setRespSw turns it into a status word and clears it.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AccessDomain;
import com.sun.javacard.impl.ApduAccessDomain;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.sun.javacard.impl.UiccAccessDomain;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;
import com.garbebex.care.RemoteApduInterface;
import com.garbebex.file.APDUMethod;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.File;
import com.garbebex.file.SIMMethod;
import com.garbebex.file.UICCMethod;
import com.garbebex.file.Wdss;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;
import javacard.framework.Shareable;
import javacard.framework.SystemException;

import uicc.toolkit.ToolkitInterface;

public class RfmApplet extends Applet 
implements  RemoteApduInterface, ToolkitInterface, MultiSelectable{

	public static final byte TYPE_SIM_RFM = 1;
	public static final byte TYPE_UICC_RFM = 2;
	public static final byte TYPE_ADF_RFM = 3;
	private static final byte INS_READ_BINARY = (byte) 0xB0;
	private static final byte INS_READ_RECORD = (byte) 0xB2;
	private static final byte INS_GET_RESPONSE = (byte) 0xC0;
	private static final byte INS_SELECT_FILE = (byte) 0xA4;
	private static final byte INS_SEARCH_RECORD = (byte) 0xA2;
	private static final byte INS_INCREASE = (byte) 0x32;

	/**
	 * Read from the install parameters; the SIM type uses SIM command handling and every other
	 * value the UICC path.
	 */
	private byte rfmType;
	/**
	 * Opened only when the third parameter field is longer than 2 bytes.
	 */
	private File rfmAdf;
	/**
	 * Access domain whose rights apply to remote commands; stays null for an unrecognised type.
	 */
	private AccessDomain ad;
	private byte[] aidWibSimarray;
	private AID aidWibSim;
	private byte[] aidWibUsimarray;
	private AID aidWibUsim;
	private final static byte SERVICE_PARA = 2;

	RfmApplet(byte[] bArray, short bOffset, byte bLength) {
		short paramOffset;
		byte aidLen;
		short count;

	    aidWibSimarray = new byte[] { (byte)0x00,(byte)0x11,(byte)0x22,(byte)0x33,(byte)0x44,(byte)0x55,(byte)0x66,(byte)0x77,(byte)0x88,(byte)0x99,
	    		                      (byte)0x11,(byte)0x22,(byte)0xB0,0,(byte)0x10,(byte)0x66 };
        aidWibSim = new AID(aidWibSimarray,(short) 0,(byte)16);		

	    aidWibUsimarray = new byte[] { (byte)0x00,(byte)0x11,(byte)0x22,(byte)0x33,(byte)0x44,(byte)0x55,(byte)0x66,(byte)0x77,(byte)0x88,(byte)0x99,
	    		                       (byte)0x11,(byte)0x22,(byte)0xB0,0,(byte)0x01,(byte)0x77 };
        aidWibUsim = new AID(aidWibUsimarray,(short) 0,(byte)16);		
        
		paramOffset = bOffset;
		// Skips two length-prefixed fields, e.g. lengths 16 and 1 move paramOffset from bOffset to
		// bOffset + 19.
		for (count = 2; count > 0; count--) {
			paramOffset += bArray[paramOffset] + 1;
		}
		// The byte now read is the length of the third field; its byte at +2 is the type, and a
		// longer field adds an AID length at +3 and the AID at +4.
		if (bArray[paramOffset] < 2) {
			ISOException.throwIt((short) 0x6980);
		} else if (bArray[paramOffset] == 2) {
			rfmType = bArray[(short) (paramOffset + 2)];
		} else {
			if (paramOffset > 2) {
				rfmType = bArray[(short) (paramOffset + 2)];
				aidLen = bArray[(short) (paramOffset + 3)];
				rfmAdf = APDUMethod.openAdfByAID(bArray,(short)(paramOffset + 4), aidLen);
				if (rfmAdf == null) {
					ISOException.throwIt((short) 0x6980);
				}
			}
		}
		// Registration happens only after the parameters have passed these checks, using the AID
		// from the first field.
		register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		Care.regRfmRamEvent();
		byte appId = NativeMethods.getCurrentAppID();
		byte appType = AppletMgr.getAppType(appId);
		// Only an applet of type 4 continues; any other type fails with SystemException reason 3.
		if (appType != 4) {
			SystemException.throwIt((short) 3);
		}
		ToolKitAppletInfo appInfo = (ToolKitAppletInfo) AppletMgr
				.getTelInfo(appId);
		short index;
		switch (rfmType) {
		case TYPE_SIM_RFM:
			ad = appInfo.ads[0];
			break;
		case TYPE_UICC_RFM: {
			UiccAccessDomain[] accessObject = (UiccAccessDomain[]) appInfo.ads;
			// The loop has no break, so the last domain without an AID is kept.
			for (index = 0; index < accessObject.length; index++) {
				if (accessObject[index].getAID() == null) {
					ad = appInfo.ads[index];
				}
			}
		}
			break;
		case TYPE_ADF_RFM: {
			UiccAccessDomain[] accessObject = (UiccAccessDomain[]) appInfo.ads;
			// The ADF's AID is copied into Care.workBuf and compared with each domain's AID; again
			// the last match is kept.
			aidLen = File.getAdfAid(rfmAdf, Care.workBuf, (short) 0);
			AID domainAid;
			for (index = 0; index < accessObject.length; index++) {
				domainAid = accessObject[index].getAID();
				if (domainAid != null
						&& domainAid.equals(Care.workBuf, (short) 0, aidLen)) {
					ad = appInfo.ads[index];
				}
			}
		}
			break;
		default:
			break;
		}
		
	}

	public void deselect(boolean appInstStillActive) {
	}

	public boolean select(boolean appInstStillActive) {
		return false;
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		if (parameter == (byte) 0x01 && clientAID == null)
			return this;
		// The two fixed AIDs get this object only when they ask with SERVICE_PARA.
		if(clientAID.equals(aidWibSim) || clientAID.equals(aidWibUsim))
		{
			if (parameter == SERVICE_PARA )
			   return this;			
		}
		return null;
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new RfmApplet(bArray, bOffset, bLength);
	}

	public void process(APDU apdu) throws javacard.framework.ISOException {

	}

	public void processToolkit(short event) {
		Care.processToolkitRfmRam(event, this);
	}

	public void setParamBeforeApduList() {

		if (rfmType == RfmApplet.TYPE_ADF_RFM) {
			// Channel 4 is the same channel both command handlers pass to setApduParam, so file
			// access starts from this root.
			ChannelMgr.setChannelFile((byte) 4, rfmAdf, null);
			ChannelMgr.setRfmRoot(rfmAdf);
		} else {
			ChannelMgr.setChannelFile((byte) 4, Care.mf, null);
			ChannelMgr.setRfmRoot(Care.mf);
		}

		byte adStatus = 0;
		// SIM RFM uses the APDU access domain form, while UICC and ADF use the UICC form; the
		// resulting status is handed to Wdss.
		if (rfmType == RfmApplet.TYPE_SIM_RFM) {
			adStatus = Wdss.setSimAccessDomainParam((ApduAccessDomain) ad);
		} else {
			adStatus = Wdss.setUiccAccessDomainParam((UiccAccessDomain) ad);
		}
		Wdss.setRfmAdStatus(adStatus);
	}

	public short getCurApduLength(byte[] buf, short offset) {
		short apduLen;
		// UICCMethod decides by INS whether Lc data follows; without data the command is just the
		// 5 header bytes.
		if (UICCMethod.isNeedRcvData(buf[(short) (offset + ISO7816.OFFSET_INS)]))
			apduLen = (short) (5 + (short) (buf[(short) (offset + ISO7816.OFFSET_LC)] & 0xFF));
		else
			apduLen = 5;
		return apduLen;
	}

	public boolean checkIsLastApdu() {
		// A READ BINARY, READ RECORD or GET RESPONSE ends the command list.
		byte ins = Care.byteRamBuf[5];
		if (ins == INS_READ_BINARY || ins == INS_READ_RECORD
				|| ins == INS_GET_RESPONSE)
			return true;
		else
			return false;
	}

	public void processApdu() {
		if (rfmType == TYPE_SIM_RFM)
			SIMprocessTpdu();
		else
			UICCprocessTpdu();
	}

	public short setRespSw() {
		short sw = (short) 0x9000;
		switch (Care.byteRamBuf[5]) {
		case INS_READ_BINARY:
			// Reads are capped at 256 bytes, e.g. 300 becomes 256 with status 0x62F1.
			if (Care.shortRamBuf[1] > 256) {
				Care.shortRamBuf[1] = 256;
				sw = (short) 0x62F1;
			}
			break;
		case INS_INCREASE:
		case INS_SELECT_FILE:
		case INS_SEARCH_RECORD:
			if (Care.shortRamBuf[1] > 0) {
				// A pending length becomes 0x9Fxx on SIM and 0x61xx otherwise, e.g. 0x1C gives
				// 0x9F1C or 0x611C, and the length is then cleared.
				if (rfmType == TYPE_SIM_RFM)
					sw = (short) (0x9F00 + (Care.shortRamBuf[1] & 0x00FF));
				else
					sw = (short) (0x6100 + (Care.shortRamBuf[1] & 0x00FF));
				Care.shortRamBuf[1] = 0;
			}
			break;
		}
		return sw;
	}

	private static void SIMprocessTpdu() {
		ChannelMgr.setApduParam((byte) 4);
		byte cla = Loop.theAPDUBuffer[ISO7816.OFFSET_CLA];
		// SIM commands must carry CLA 0xA0 exactly, with no channel bits masked.
		if (cla != (byte) 0xA0) {
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		switch (Loop.theAPDUBuffer[ISO7816.OFFSET_INS]) {
		case (byte) 0x88: // authentication
		case (byte) 0xF2: // get status
		case (byte) 0xFA: // sleep
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			break;
		case INS_GET_RESPONSE: // Get response
			Care.remoteProcessGetRsp();
			return;
		default:
			break;
		}
		// The length returned by the SIM handler is read later by setRespSw.
		Care.shortRamBuf[1] = SIMMethod.SIMprocessApdu();
	}

	private static void UICCprocessTpdu() {
		ChannelMgr.setApduParam((byte) 4);
		// Masks the channel bits, so 0x01 and 0x83 pass as 0x00 and 0x80.
		byte cla = (byte) (Loop.theAPDUBuffer[ISO7816.OFFSET_CLA] & 0xFC);
		if ((cla != (byte) 0x00) && (cla != (byte) 0x80)) {
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		switch (Loop.theAPDUBuffer[ISO7816.OFFSET_INS]) {
		// GET CHALLENGE and the other listed instructions are refused over this remote path.
		case (byte) 0x84: // get challenge
		case (byte) 0xE6:
		case (byte) 0xE8:
		case (byte) 0xF2:
		case (byte) 0xFE:
		case (byte) 0x02:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			break;
		case INS_GET_RESPONSE: // Get response
			Care.remoteProcessGetRsp();
			return;
		default:
			break;
		}
		// Stores the UICC handler's length in the same shared slot that the SIM path uses.
		Care.shortRamBuf[1] = UICCMethod.uiccProcessApdu();
	}
}
