/*
 * Decides whether fixed or barred dialling is in force and, if either is, invalidates EF_LOCI and
 * EF_IMSI under DF GSM. processFdnBdn works only in the run phase. requestBdnCapability and
 * requestFdnCapability test SIM service table bits through checkSST, along with the status of
 * EF_BDN or EF_ADN. checkUsimFdnValidity follows the ADF FID stored in EF 2F03, checks the USIM
 * tables and aligns EF_ADN with bit 0 of EF_EST, which resynUsimEfEST updates on activate and
 * deactivate. Every method overwrites Care.workBuf as scratch.
 */
package com.garbebex.file;

import com.garbebex.care.Care;

import javacard.framework.Util;

public class FdnBdn {
	
	static final short DF_GSM_FID = 0x7F20;
	static final short SIM_EF_PHASE_FID = 0x6FAE;// EF_PHASE
	static final short SIM_EF_SST = 0x6F38;// EF_SST
	static final short SIM_DF_TELECOM = 0x7F10;
	static final short SIM_EF_BDN = 0x6F4D;// EF_BDN
	static final short SIM_EF_ADN = 0x6F3A;// EF_ADN
	static final short SIM_EF_LOCI = 0x6F7E;
	static final short SIM_EF_IMSI = 0x6F07;

	static final short USIM_EF_UST = 0x6F38;
	static final short USIM_EF_EST = 0x6F56;
	
	static final byte BDN_NO = 0;
	static final byte BDN_DISABLED = 1;
	static final byte BDN_ENABLED = 2;
	
	static final byte FDN_NO = 0;
	static final byte FDN_DISABLED = 1;
	static final byte FDN_ENABLED = 2;
	
	static final short SIM_SERVER_ID_ADN = 2;
	static final short SIM_SERVER_ID_FDN = 3;
	static final short SIM_SERVER_ID_BDN = 31;
	
	private static final short CONFIG_EF = 0x2F03;
	
	static void resynSimEfSST(byte newStatus){}
	
	public static void resynUsimEfEST(byte ins){
		File dfGSM = File.selectChild(Care.mf, DF_GSM_FID);
		if (dfGSM == null)
		{
			return;
		}
		
		// The EST byte is changed only when the SIM service table shows FDN both allocated and
		// activated.
		if (!checkSST(dfGSM, SIM_SERVER_ID_FDN))
		{
			return;
		}
		
		File efConfig = File.selectChild(Care.mf, CONFIG_EF);
		if (efConfig == null)
		{
			return;
		}
		File.readBin(efConfig, (short)0, (short)2, Care.workBuf, (short)0);
		short adfFid = Util.makeShort(Care.workBuf[0], Care.workBuf[1]);
		File useAdf = APDUMethod.openAdfByFid(adfFid);
		if (useAdf == null)
		{
			return;
		}
		
		File efUsimEst = File.selectChild(useAdf, USIM_EF_EST);
		if (efUsimEst == null)
		{
			return;
		}
		
		File.readBin(efUsimEst, (short)0, (short)1, Care.workBuf, (short)0);
		// 0x04: DEACTIVATE FILE, 0x44: ACTIVATE FILE
		if ( ins == UICCMethod.INS_DEACTIVATE_FILE)
		{
			// Deactivation sets EST bit 0, which checkUsimFdnValidity reads as FDN active, and
			// activation clears it. Any other ins writes the byte back unchanged.
			Care.workBuf[0] |= 0x01;
		}
		else if (ins == UICCMethod.INS_ACTIVATE_FILE)
		{
			Care.workBuf[0] &= 0xFE;
		}
		
		File.writeBin(efUsimEst, (short)0, (short)1, Care.workBuf, (short)0);
	}
	
	/**
	 * Returns true only if both bits of service Id are set in EF_SST, with four services sharing a
	 * byte at two bits each. Id 3 gives byte 0 and mask 0x30, Id 31 gives byte 7 and mask 0x30,
	 * and Id 2 gives byte 0 and mask 0x0C.
	 */
	static boolean checkSST(File dfGSM, short Id)
	{
		File efSST = File.selectChild(dfGSM, SIM_EF_SST);
		if (efSST == null)
		{
			return false;
		}
		
		short byteIndex = (short)(Id >> 2);
		short fileLen = efSST.getEfFileSize();
		// A file too short to hold the service's byte counts as the service being absent; Id 31
		// needs at least eight bytes.
		if (fileLen < byteIndex + 1)
		{
			return false;
		}
		
		if (File.readBin(efSST, byteIndex, (short)1, Care.workBuf, (short)0) != (short)1)
		{
			return false;
		}
		
		byte ServiceStatus = Care.workBuf[0];
		byte bitIndex = (byte)((Id & 0x0003) - 1);
		// mask of both bits of the service (allocated and activated)
		bitIndex = (byte)((1 << (bitIndex << 1)) + (1 << ((bitIndex << 1) + 1)));
		if ((byte)(ServiceStatus & bitIndex) != bitIndex)
		{
			return false;
		}
		else
		{
			return true;
		}

	}
	
	/**
	 * Returns BDN_NO without the BDN service, BDN_DISABLED when DF_TELECOM or EF_BDN is missing or
	 * EF_BDN is invalidated, and BDN_ENABLED otherwise.
	 */
	static byte requestBdnCapability(File dfGSM)
	{
		if (!checkSST(dfGSM, SIM_SERVER_ID_BDN))
		{
			return BDN_NO;
		}
		
		File dfTelecom = File.selectChild(Care.mf, SIM_DF_TELECOM);
		if (dfTelecom == null)
		{
			return BDN_DISABLED;
		}
		
		File efBdn = File.selectChild(dfTelecom, SIM_EF_BDN);
		if(efBdn == null)
		{
			return BDN_DISABLED;
		}
		else if(File.getFileStatus2G(efBdn) == File.INVALIDATE)
		{
			return BDN_DISABLED;
		}
		else
		{
			return BDN_ENABLED;
		}
	}
	
	/**
	 * Returns FDN_NO without the FDN service. Otherwise it returns FDN_DISABLED only when the ADN
	 * service is present and EF_ADN exists and is not invalidated.
	 */
	private static byte requestFdnCapability(File dfGSM)
	{
		if (!checkSST(dfGSM, SIM_SERVER_ID_FDN))
		{
			return FDN_NO;
		}
		
		if(!checkSST(dfGSM, SIM_SERVER_ID_ADN))
		{
			return FDN_ENABLED;
		}
		
		File dfTelecom = File.selectChild(Care.mf, SIM_DF_TELECOM);
		if (dfTelecom == null)
		{
			return FDN_ENABLED;
		}
		
		File efAdn = File.selectChild(dfTelecom, SIM_EF_ADN);
		if(efAdn == null)
		{
			return FDN_ENABLED;
		}
		else if(File.getFileStatus2G(efAdn) == File.INVALIDATE)
		{
			return FDN_ENABLED;
		}
		else
		{
			return FDN_DISABLED;
		}
	}
	
	/**
	 * If EF_LOCI is missing, the method returns before EF_IMSI is touched.
	 */
	private static void setLociImsiStatus(File dfGSM, byte validflag)
	{
		/*
		 * EF_LOCI
		 */
		File efLOCI = File.selectChild(dfGSM, SIM_EF_LOCI);
		if (efLOCI == null)
		{
			return;
		}
		File.setFileStatus2G(efLOCI, validflag);
		
		/*
		 * EF_IMSI
		 */		
		File efIMSI = File.selectChild(dfGSM, SIM_EF_IMSI);
		if (efIMSI == null)
		{
			return;
		}
		File.setFileStatus2G(efIMSI, validflag);		
	}
	
	/**
	 * Any missing file, a clear UST bit 0x02 or an EF_ADN that is not invalidated gives
	 * FDN_DISABLED with nothing changed. Otherwise EST bit 0 decides, and EF_ADN's 2G status and
	 * life cycle state are rewritten to match.
	 */
	static byte checkUsimFdnValidity()
	{
		File efConfig = File.selectChild(Care.mf, CONFIG_EF);
		if (efConfig == null)
		{
			return FDN_DISABLED;
		}
		File.readBin(efConfig, (short)0, (short)2, Care.workBuf, (short)0);
		short adfFid = Util.makeShort(Care.workBuf[0], Care.workBuf[1]);
		File useAdf = APDUMethod.openAdfByFid(adfFid);
		if (useAdf == null)
		{
			return FDN_DISABLED;
		}
		
		File efUsimUst = File.selectChild(useAdf, USIM_EF_UST);
		if (efUsimUst == null)
		{
			return FDN_DISABLED;
		}
		File.readBin(efUsimUst, (short)0, (short)1, Care.workBuf, (short)0);
		if ((Care.workBuf[0] & 0x02) == 0)
		{
			return FDN_DISABLED;
		}
		
		File efUsimEst = File.selectChild(useAdf, USIM_EF_EST);
		if (efUsimEst == null)
		{
			return FDN_DISABLED;
		}		
		
		File dfTelecom = File.selectChild(Care.mf, SIM_DF_TELECOM);
		if (dfTelecom == null)
		{
			return FDN_DISABLED;
		}
		File efAdn = File.selectChild(dfTelecom, SIM_EF_ADN);
		if (efAdn == null)
		{
			return FDN_DISABLED;
		}
		else if (File.getFileStatus2G(efAdn) == File.NOT_INVALIDATED)
		{
			return FDN_DISABLED;
		}
		else
		{
			// The EST byte is read again here because workBuf still holds the UST byte.
			File.readBin(efUsimEst, (short)0, (short)1, Care.workBuf, (short)0);
			if ((Care.workBuf[0] & 0x01) == 0)
			{
				// deactiv
				File.setFileStatus2G(efAdn, File.NOT_INVALIDATED);
				efAdn.setUiccFileLcsi(Wdss.WDSS_LCSI_ACTIVATED);
				return FDN_DISABLED;
			}
			else
			{
				//act
				File.setFileStatus2G(efAdn, File.INVALIDATE);
				efAdn.setUiccFileLcsi(Wdss.WDSS_LCSI_DEACTIVATED);
				return FDN_ENABLED;
			}
		}
	}
	
	public static void processFdnBdn()
	{
		if(!Care.inRunPhase())
		{
			return;
		}
		
		File dfGSM = File.selectChild(Care.mf, DF_GSM_FID);
		if (dfGSM == null)
		{
			return;
		}
		
		// Both capabilities are read before checkUsimFdnValidity can rewrite EF_ADN's status, so
		// requestFdnCapability sees the status as it was at the start.
		byte capabilityBdn = requestBdnCapability(dfGSM);
		byte capabilityFdn = requestFdnCapability(dfGSM);
		if(capabilityBdn == BDN_ENABLED || capabilityFdn == FDN_ENABLED)
		{
			setLociImsiStatus(dfGSM, File.INVALIDATE);
		}
		
		if(checkUsimFdnValidity() == FDN_ENABLED)
		{
			setLociImsiStatus(dfGSM, File.INVALIDATE);
		}
	}

}
