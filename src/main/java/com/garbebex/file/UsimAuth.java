package com.garbebex.file;

import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class UsimAuth {
	public static final byte Virtual3G = 2;
	public static final short USIM_ALG_FID = (short) 6;
	private static final short USIM_SQN_FID = (short) 7;
	private static final short USIM_UST_FID = (short) 0x6f38;

	private static void chkCLAP1P2() {
		if ((ChannelMgr.g_apduP1 != 0) || ((ChannelMgr.g_apduP2 & ~0x07) != (byte) 0x80))
			ISOException.throwIt((short) 0x6a86);// P1 must be 0, P2 must be in 0x80..0x87
		// Bit 0 of P2 doubles the expected Lc: P2 0x81 needs 0x22, while 0x80 needs 0x11.
		if ((ChannelMgr.g_apduP2 & (byte) 0x01) == 0x01) {
			if(ChannelMgr.g_apduP3 != 0x22)// Lc should be 0x22
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		} else {
			if(ChannelMgr.g_apduP3 != 0x11)// Lc should be 0x11
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}
		File tmpFile = ChannelMgr.getCurrentChannelADF();//have selected ADF_AID?
		if (tmpFile == null)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);// it was not select by AID, just return SW 0x6985
	}

	private static void chkData(byte[] apduBuffer) {
		if(apduBuffer[5] != 0x10)//Lr should be 0x10
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        // With two data fields, the second length byte sits at 5 + 1 + 16 = 22.
        if(((ChannelMgr.g_apduP2 & (byte) 0x01) == 0x01) && apduBuffer[22] != 0x10)
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	}

	public static void uiccAuthenticate()
	{
		// The header checks run first so a bad command gets its own status; a good one still
		// always ends with SW_CONDITIONS_NOT_SATISFIED.
		chkCLAP1P2();
		ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	}

	public static void usimAuthenticate()
	{
		byte[] apduBuffer = Loop.theAPDUBuffer;
		File tempFile = ChannelMgr.getChannelDf(APDU.getCLAChannel());
		for (; tempFile != null; tempFile = File.getParent(tempFile))
		{
			if (File.getFid(tempFile) == File.MF_FID) {
				ISOException.throwIt((short) 0x6a81);// current DF lies under the MF, function is not supported
			}
		}

		// The PIN check comes before the header check, so 0x6982 takes precedence over header
		// errors.
		if((ChannelMgr.g_appPinStatus & 0x01) == 0x00)
			ISOException.throwIt((short) 0x6982);//PIN verify failure, do not allow without PIN verify

		chkCLAP1P2();
		// The data must be received before chkData reads bytes 5 and 22.
		UICCMethod.recvData();
		chkData(apduBuffer);

		tempFile = File.selectChild(ChannelMgr.getCurrentChannelADF(), USIM_ALG_FID);//access AKAfile
		File.readBin(tempFile, 0, (short)1, Care.workBuf, (short)0);
        byte[] AKAContent = File.getFileContent(tempFile);
        // The 2G path needs P2 exactly 0x80 and byte 0 of the alg file equal to Virtual3G; every
        // other case runs the native algorithm with mode 0x11.
        if(ChannelMgr.g_apduP2 == (byte)0x80 && Care.workBuf[0] == Virtual3G)
        {
        	tempFile = File.selectChild(Care.mf, SimAuth.SIM_DF_GSM);//access simAuth file
        	// Drops the length byte so the 16 data bytes start at offset 5.
        	Util.arrayCopy(apduBuffer, (short)6, apduBuffer, (short)5, (short)16);

        	File ustFile = File.selectChild(ChannelMgr.getCurrentChannelADF(),USIM_UST_FID);
        	File.readBin(ustFile, 4, (short)1, Care.workBuf, (short)0);//if A8 supported
        	if((Care.workBuf[0] & 0x20) == 0)
        	{
        		ISOException.throwIt((short)0x9864);
        	}
        	else
        	{
        		SimAuth.comp128config(tempFile);
        	}

        	// KC moves first, because shifting SRES to 6..9 first would overwrite byte 9, the
        	// first KC byte.
        	Util.arrayCopy(apduBuffer, (short)9, apduBuffer, (short)11, (short)8);//KC
        	Util.arrayCopy(apduBuffer, (short)5, apduBuffer, (short)6, (short)4);//SRES
        	// The output is 1 + 4 + 1 + 8 = 14 bytes: length 4, SRES at 6..9, length 8, then KC at
        	// 11..18.
        	apduBuffer[4] = (byte)0x0E;//Le
        	apduBuffer[5] = 0x04;//SRES
        	apduBuffer[10] = 0x08;//KC
        }
        else
        {
	        tempFile = File.selectChild(ChannelMgr.getCurrentChannelADF(), USIM_SQN_FID);//access SQNfile
	        byte[] SQNContent = File.getFileContent(tempFile);
	        tempFile = File.selectChild(ChannelMgr.getCurrentChannelADF(), USIM_UST_FID);
			byte[] USTContent = File.getFileContent(tempFile);

			UICCNativeMethod.authenticate_alg(AKAContent, SQNContent, USTContent, (byte)0x11);
        }

        WDAPDUComm.setOutgoingAndSend((short)5, apduBuffer[4]);//should return the data expected to the apduBuffer[LE]
    }
}
