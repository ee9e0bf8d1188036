/*
 * Implements a GlobalPlatform security domain applet. The first instance becomes the issuer domain
 * with fixed defaults, while later instances parse their install parameters for a secure channel
 * setting. Both paths create the key set and data store before registering under the AID taken
 * from the parameters. The remaining methods are hooks for PUT KEY, DAP and delete handling, and
 * PUT KEY storage runs inside one transaction.
 */
package com.garbebex.globalplatform.securitydomain;

import com.garbebex.globalplatform.securitydomain.impl.DataStore;
import com.garbebex.globalplatform.securitydomain.impl.GPKeySet;
import com.garbebex.globalplatform.securitydomain.impl.OTAKeyInterface;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

public class GPSD extends SD {
    public static final byte SCP_TAG_PARA = (byte) 0x81;
    public static final byte INS_GET_RESPONSE = (byte) 0xC0;
    boolean supportSCP80;

    public GPSD(byte bArray[], short bOffset, byte bLength) {
        short originbOffset = bOffset;
        // The parameters hold a length-prefixed AID, length-prefixed privileges, then a
        // length-prefixed run of tag-length-value system privileges.
        if (isd != null) {
            byte bLen = bArray[bOffset++];
            bOffset += bLen;// aid len
            bLen = bArray[bOffset++];
            bOffset += bLen;// application privileges
            bLen = bArray[bOffset++];//系统特权长度
            // Each entry consumes its tag, length and value bytes, hence bLength + 2; the bLength
            // parameter is reused as the entry length.
            for (; bLen > 0; bLen -= bLength + 2) {//系统特权拼装顺序：特权Tag、长度、值
                byte tag = bArray[bOffset++];
                bLength = bArray[bOffset++];
                switch (tag) {
                    case SCP_TAG_PARA:
                        short scp = Util.getShort(bArray, bOffset);
                        // A value of 0x8000 only enables SCP80, and any other value becomes
                        // scpInfo; any tag other than 0x81 is rejected.
                        if (scp == (short) 32768) {
                            supportSCP80 = true;
                        } else {
                            scpInfo = scp;
                        }
                        break;
                    default:
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        break;
                }
                bOffset += bLength;
            }//for end

            isAcceptExtradition = true;
            GPkeyset = new GPKeySet(false, supportSCP80);
            dataStore = new DataStore(false);
        } else {
            isAcceptExtradition = false;
            scpInfo = 597;
            supportSCP80 = true;
            GPkeyset = new GPKeySet(true, supportSCP80);
            dataStore = new DataStore(true);
            isd = this;
        }
        // The AID length byte sits at the original offset and the AID bytes follow it.
        register(bArray, (short) (originbOffset + 1), bArray[originbOffset]);
    }


    /**
     * SD install method
     * @param bArray the array containing installation parameters
     * @param bOffset the starting offset in bArray
     * @param bLength the length in bytes of the parameter data in bArray
     */
    public static void install(byte[] bArray, short bOffset, byte bLength)
            throws ISOException {
        new GPSD(bArray, bOffset, bLength);
        myInstaller = Installer.getInstaller(bArray);
      }

    public boolean hasOtaKey() {
        if (supportSCP80 && GPkeyset.hasOtaKey()) {
            return true;
        }
        return false;
    }

    public OTAKeyInterface getOtaKey(byte version) {
        return GPkeyset.getOtaKey(version);
    }

	protected void invalidLifeCycleTransition() {
		ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
	}

	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		// Only a null client AID with parameter 1 receives this object; every other request gets
		// null.
		if(clientAID == null && parameter == (byte)0x01){
			 return this;
		 }
	     return null;
	}

  public void paraCheckForPutkey(byte buffer[]) {
    // Index 4 is the Lc byte and index 5 the first data byte; zero in either is rejected.
    if (buffer[4] == 0) {
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    }
    if ((buffer[5] & 0xff) < 0x01) {
      ISOException.throwIt(GPKeySet.SW_DATA_NOT_FOUND);
    }
  }

  public void keyIDCheck(byte buffer[], byte keynumbers) {
    //keyID check ok;do nothing
  }

  public void invalidCheckValue() {
    ISOException.throwIt(GPKeySet.SW_INVALID_CHECK_VALUE);
  }

  public void saveKeyForPutKey(byte bArray[], short bOffset, byte keynumbers) {
    JCSystem.beginTransaction();
    // The transaction keeps version, sequence counter and key type in step with the stored keys;
    // secure-channel key versions replace the key set, and other versions go to RAM keys.
    if (GPkeyset.isSCKey(bArray[5])) {
      prepareKeySet(bArray, bOffset, keynumbers);
      GPkeyset.setVersion(bArray[5]);
      GPkeyset.resetSequenceCounter();
      GPkeyset.setKeyType(bArray[6]);
    } else {
      GPkeyset.setRAMKey(bArray, bOffset, keynumbers);
    }
    JCSystem.commitTransaction();
  }

  public void dapCheck(byte apduBuffer[]) {
    // Rejects the request whenever Component.associateSD is nonzero.
    if (Component.associateSD != 0x0) {
      ISOException.throwIt(ISO7816.SW_WRONG_DATA);
    }
  }
  public void dapSSDDeleteCheck(byte appId) {
  }


  public void invalidDeleteISD() {
    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
  }
}
