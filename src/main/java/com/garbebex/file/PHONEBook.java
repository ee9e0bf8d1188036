/*
 * Keeps EF_PBC files in step with EF_ADN under DF_TELECOM. init finds that EF_ADN and then,
 * through scanPBR, collects up to five EF_PBC files. These come from DF_PHONEBOOK under DF_TELECOM
 * and under each type-3 applet's telecom DF, with the EF_DIR record number of each one's
 * application stored beside it (0 under MF). synchronisation writes to every collected EF_PBC when
 * EF_ADN record recNo changes, so it depends on init having allocated the arrays.
 */
package com.garbebex.file;

import com.sun.javacard.impl.AppletMgr;
import com.garbebex.care.Care;

import javacard.framework.AID;
import javacard.framework.Util;

public class PHONEBook {
	public final static short DF_TELECOM = 0x7F10;
	public final static short DF_PHONEBOOK = 0x5F3A;
	public final static short EF_ADN_IN_TELECOM = 0x6F3A;
	public final static short EF_EXT1_IN_TELECOM = 0x6F4A;
	public final static short EF_PBR = 0x4F30;
	
	private static Object efAdnInTelecom;
	
	private static File[] efPBC;
	private static byte[] hidInfor;	
	
	/* Scans EF_PBR under DF_PHONEBOOK of curDf and records the EF_PBC found there. */
	private static short scanPBR(File curDf, short off, byte recNoInDir)
	{
		// Returns the new fill count. Each PBR record adds at most one entry, and scanning stops
		// once five slots are full.
		if(curDf == null)
		{
			return off;
		}
		
		/* Get DF PHONEBOOK */
		curDf = File.selectChild(curDf, DF_PHONEBOOK);
		if (curDf == null) 
		{
			return off;
		}

		/* Get EF PBR */
		File efPBR = File.selectChild(curDf, EF_PBR);
		if (efPBR == null) 
		{
			return off;
		}
		
		short recNum = efPBR.getEfRecNum();
		short recLen = efPBR.getEfRecLen();
		for (short i = 0; i < recNum; i++) 
		{
			if (off >= 5) {
				break;
			}
			
			File.readRec(efPBR, i, (short)0, recLen, Care.workBuf, (short)0);
			/* check PBC*/
			byte tag = Care.workBuf[0];
			short len = (short)(Care.workBuf[1] & 0x00FF);
			// Only records whose first tag is 0xA8 are walked; the length byte is masked to
			// 0..255.
			if (tag != (byte)0xA8 || len == -1) 
			{
				continue;
			}

			short pos = 2;
			while (len != 0)
			{
				tag = Care.workBuf[pos++];
				// Other TLVs are skipped by tag, length byte and value. For example, an object of
				// length 3 moves pos on by 5 from its tag and cuts len by 5.
				if (tag != (byte)0xC5) 
				{
					short curLen = (short)(Care.workBuf[pos++] & 0x00FF);
					len -= (curLen + 2);
					pos += curLen;
					continue;
				}
				// The C5 value begins after its length byte, so the two bytes at pos + 1 are taken
				// as the EF_PBC FID, and the walk of this record then ends.
				short pbcFid = Util.getShort(Care.workBuf, (short)(pos + 1));
				File pbc = File.selectChild(curDf, pbcFid);
				if (pbc != null) 
				{
					efPBC[off] = pbc;
					hidInfor[off++] = recNoInDir;
				}
				break;
			}
		}
		return off;
	}

	public static void init()
	{
		File curDf = null;
		// EF_DIR
		File efDir = File.selectChild(Care.mf, UICCMethod.EF_DIR_FID);
		short off = 0;
		byte recNoInDir = 0;
		efPBC = new File[5];
		hidInfor = new byte[5];


		curDf = Care.mf;
		if (curDf != null) {
            curDf = File.selectChild(curDf, DF_TELECOM);
		}

		if (curDf != null) {
			efAdnInTelecom  = File.selectChild(curDf, EF_ADN_IN_TELECOM);
		}
		if (efAdnInTelecom == null) {
			return;
		}
		
		off = scanPBR(curDf, off, recNoInDir);
		
		for (short appId = 0; appId < AppletMgr.MAX_APPLETS; appId++) 
		{
			byte appType = AppletMgr.getAppType((byte)appId);

			// Get the telecom DF of the application.
			if (appType == 3) 
			{
				curDf = (File)AppletMgr.getTelInfo((byte)appId);
			}
			else 
			{
				continue;
			}

			if (curDf == null) 
			{
				continue;
			}

			recNoInDir = 0;
			AID aid = AppletMgr.getAppIdAID((byte)appId);
			// The AID is copied from workBuf[1] onward so that, when the EF_DIR search reports one
			// match, its record number can come back in workBuf[0].
			short aidLen = aid.getBytes(Care.workBuf, (short) 1);
			if (efDir != null) 
			{
				if (File.searchRec(efDir, (short) 1, (short) 0, (short)0,
						Care.workBuf, (short) 1, aidLen, Care.workBuf,
						(short) 0, (short) 1) == 1) 
				{
					recNoInDir = Care.workBuf[0];
				}
			}

			off = scanPBR(curDf, off, recNoInDir);
		}	
	}
	
	public static void synchronisation(File updateEf, short recNo)
	{
	    // Only updates to the EF_ADN found under DF_TELECOM are mirrored.
	    if(updateEf != efAdnInTelecom)
	    {
		return;
	    }

	    for(short i = 0; i < 5; i++)
	    {
		// Slots are filled in order, so the first empty one ends the list.
		if(efPBC[i] == null)
		{
		    return;
		}
		
		Care.workBuf[0] = 1;
		// Each EF_PBC gets 1 followed by the stored EF_DIR record number, written at record index
		// recNo - 1.
		Care.workBuf[1] = hidInfor[i];
		// synchronize EF_PBC
		File.writeRec(efPBC[i], (short)(recNo-1), (short)0, (short)2, Care.workBuf, (short)0);
	    }	
	}
    
}
