package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.SIMMethod;
import com.garbebex.file.UICCMethod;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;

public class SimApplet extends Applet implements MultiSelectable {

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new SimApplet(bArray, bOffset, bLength);
    }

    /**
     * Only this class's install method should create the applet object.
     */
    protected SimApplet(byte[] buffer, short offset, byte length) {

        //Get instance AID length
        short aidOffset = offset;
        // The install data is length-prefixed: instance AID, control info, then application data.
        // The AID is skipped here and registered from aidOffset at the end.
        byte aidLen = buffer[offset++];
        offset += aidLen;

        //Get Control info
        byte controlInfoLen = buffer[offset++];
        // After this the offset points at the application-data length byte, which is skipped
        // unread.
        offset += controlInfoLen;

        //Get Application data
        offset++;//Length of app data

        /* Register and set App type. */
        byte appID = NativeMethods.getCurrentAppID();

        // The first byte of the application data is taken as the app type.
        byte appType = buffer[offset];

        /* Set application type. */
        AppletMgr.setAppType(appID, appType);

        //following register should be in the end of constrution
        register(buffer, (short)(aidOffset + 1), buffer[aidOffset]);

    }

    @Override
    public void process(APDU apdu) {

        if (selectingApplet()) {
            return;
        }
        // Compared with the whole CLA byte, so only exactly 0xA0 passes. Channel bits in the low
        // nibble are rejected too.
        if (Loop.theAPDUBuffer[0] != (byte) 0xA0) {
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }
        // In ISD state 0xFF only STATUS is accepted
        if (Loop.isdTableEntry.getState() == -1 && Loop.theAPDUBuffer[1] != UiccApplet.INS_STATUS) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
        // Command data must be in the APDU buffer before SIMprocessApdu runs.
        UICCMethod.receiveDataToApduBuf();
        short sendDataLen = SIMMethod.SIMprocessApdu();
        // A length of zero or less sends no data, so only the status word is returned.
        if( sendDataLen > 0) {
            WDAPDUComm.setOutgoingAndSend( ISO7816.OFFSET_CDATA, sendDataLen);
        }
    }

    /**
     * @see MultiSelectable#deselect(boolean)
     */
    @Override
    public void deselect(boolean appInstStillActive) {
        // Nothing to do
    }

    /**
     * @see MultiSelectable#select(boolean)
     */
    @Override
    public boolean select(boolean appInstAlreadyActive) {
        // Nothing to do
        return false;
    }

    /**
     * @see Applet#select()
     */
    @Override
    public boolean select() {
        byte channel = APDU.getCLAChannel();

        // Binds this channel to ID 1 with the MF as its file root. UiccApplet uses ID 2 for the
        // same setup.
        ChannelMgr.initChannelContext(channel, (byte) 1);
        ChannelMgr.initChannelFileList(channel, Care.mf);
        return true;
    }

}
