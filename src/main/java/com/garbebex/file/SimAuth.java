/*
 * Validates a 2G authentication command and configures the native authentication algorithm from
 * file contents. SIMauthenticate checks P1/P2 and a 16-byte Lc, requires DF_GSM on the channel's
 * current path, reads the config EF under the MF, syncs CHV status through Wdss, then calls
 * comp128config and returns Le. comp128config also serves UsimAuth.
 */
package com.garbebex.file;

import com.garbebex.care.Care;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class SimAuth {
	private static final byte Virtual2G = 4;

	public static final short SIM_DF_GSM = (short)0x7F20;//DF_GSM
	public static final short SIM_EF_KI = (short)0x0001;//EF_Ki
	public static final short SIM_EF_ADMCONTR = (short)0x6FAF;//USIM_EF_ADMCONTR
	private static final short CONFIG_EF = (short)0x2F03;//EF_ADF

	public static short SIMauthenticate(byte[] apduBuffer) {
		APDUMethod.checkP1P2EqualZero();
		if(ChannelMgr.g_apduP3 != 16)//Lc == 0x10
		{
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		File tmpFile = ChannelMgr.getChannelDf(APDU.getCLAChannel());//from current file path
		// Walks up the parent chain from the channel's DF until it reaches DF_GSM or runs out;
		// null means the path lies outside DF_GSM.
		for(; tmpFile != null && File.getFid(tmpFile) != SIM_DF_GSM; tmpFile = File.getParent(tmpFile));
		if(tmpFile == null)
			ISOException.throwIt((short)0x9408);

		tmpFile = File.selectChild(Care.mf, CONFIG_EF);
        File.readBin(tmpFile, 2, 1, Care.workBuf, (short)0);//OTA byte

        tmpFile = File.selectChild(tmpFile, Util.makeShort(Care.workBuf[0], Care.workBuf[1]));//ADI_ADF
		if(Care.workBuf[0] == (byte)0x01)
			ISOException.throwIt((short)0x9804);//0x9804 CHV1 PIN block

		File dfGsm = File.selectByFid(Care.mf, SIM_DF_GSM);
		File efKI = File.selectChild(dfGsm, SIM_EF_KI);
		if (efKI == null)
		{
			ISOException.throwIt((short)0xFF81);
		}
		Wdss.syncChvStatus();
		// After the sync, bit 0x02 of g_chvHStatus must be set or the command is rejected.
		if ((ChannelMgr.g_chvHStatus & 2) == 0) //AUTHENTICATION_BY_A3
			ISOException.throwIt((short)0x9804);//0x9804 CHV1 PIN block
		comp128config(dfGsm);

		// Le is byte 4 of the APDU buffer.
		return apduBuffer[4];//Le
   }

	/**
	 * Mode chosen from byte 2 of EF_Ki: low nibble 4 uses the ADF named by the config EF's first
	 * two bytes and its file 0x0006 with mode 0x04; else any of bits 0xE0 set uses EF_ADMCONTR
	 * with mode 0x05; else the byte is the mode. E.g. 0x24 gives 0x04, 0x21 gives 0x05, 0x03 gives
	 * 0x03.
	 */
	public static void comp128config(File dfGsm) {
		File efKI = File.selectChild(dfGsm, SIM_EF_KI);
		byte[] KIcontent = File.getFileContent(efKI);

		File.readBin(efKI, 0, 3, Care.workBuf, (short)0);
		byte algConfig = Care.workBuf[2];
		if((algConfig&0x0F)==Virtual2G)//Virtual2G
		{
			File efConfig =File.selectChild(Care.mf, CONFIG_EF);
			File.readBin(efConfig,0,2,Care.workBuf,(short)0);
			short adiAid = Util.makeShort(Care.workBuf[0],Care.workBuf[1]);
			File useAdf = APDUMethod.openAdfByFid(adiAid);
			if(useAdf == null)
				ISOException.throwIt((short)(0x9864));

			File efAKA = File.selectChild(useAdf, (short)0x0006);
			byte[] AKAcontent = File.getFileContent(efAKA);
			UICCNativeMethod.authenticate_alg(KIcontent, null, AKAcontent, (byte)0x04);
		}
		else if((byte)(algConfig & 0xe0) != 0x00)
		{
			File efADM = File.selectChild(dfGsm, SIM_EF_ADMCONTR);
			byte[] ADMcontent = File.getFileContent(efADM);

			UICCNativeMethod.authenticate_alg(KIcontent, ADMcontent, null, (byte)0x05);
		}
		else
			UICCNativeMethod.authenticate_alg(KIcontent, null, null, algConfig);
	}
}
