/*
 * Handles commands for a card application selected over a logical channel, using the shared
 * Loop.theAPDUBuffer. On selection it binds the channel to the MF with app ID 2. On each command
 * it checks the class byte, then answers SELECT with the MF's FCP and a termination warning. It
 * sends AUTHENTICATE to UsimAuth.uiccAuthenticate and passes everything else to processApdu. The
 * package-level helpers getAdfFcp and appletSelect are reused by UsimApplet with its own ADF.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.care.Care;
import com.garbebex.care.Loop;
import com.garbebex.file.ChannelMgr;
import com.garbebex.file.File;
import com.garbebex.file.UICCMethod;
import com.garbebex.file.UsimAuth;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;

public class UiccApplet extends Applet implements MultiSelectable {

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new UiccApplet(bArray, bOffset, bLength);
    }

    /**
     * Only this class's install method should create the applet object.
     */
    protected UiccApplet(byte[] buffer, short offset, byte length) {

        //Get instance AID length
        short aidOffset = offset;
        // Install data holds length-prefixed fields in order (instance AID, control info,
        // application data), and offset skips each length byte and its body.
        byte aidLen = buffer[offset++];
        offset += aidLen;

        //Get Control info
        byte controlInfoLen = buffer[offset++];
        offset += controlInfoLen;

        //Get Application data
        offset++;//Length of app data

        /* Register and set App type. */
        byte appID = NativeMethods.getCurrentAppID();

        // After the app-data length byte is skipped, offset points at the first application data
        // byte, which is taken as the application type.
        byte appType = buffer[offset];

        /* Set application type. */
        AppletMgr.setAppType(appID, appType);

        //following register should be in the end of constrution
        register(buffer, (short)(aidOffset + 1), buffer[aidOffset]);

    }

    public static final byte INS_STATUS = (byte) 0xF2; /* Status */

    /* Authenticate */
    public static final byte INS_AUTHENTICATE = (byte) 0x88;

    /**
     * Command data is read into the APDU buffer first; a response is sent from OFFSET_CDATA only
     * when the returned length is positive, otherwise just a status word goes back.
     */
    static void processApdu() {
        UICCMethod.receiveDataToApduBuf();
        short sendDataLen = UICCMethod.uiccProcessApdu();
        if( sendDataLen > 0) {
            WDAPDUComm.setOutgoingAndSend( ISO7816.OFFSET_CDATA, sendDataLen);
        }
    }

    void getAdfFcp() {
        byte[] buffer = Loop.theAPDUBuffer;
        // The ADF is the File stored as telecom info for the app ID selected on this command's
        // channel.
        File adf = (File) AppletMgr.getTelInfo(PrivAccess.getSelectedAppID(APDU.getCLAChannel()));
        // ~0x63 as a byte is 0x9C, so P2 bits 0, 1, 5 and 6 are ignored; P2 0x04 or 0x24 gives
        // 0x04 and requests the FCP, while 0x0C gives 0x0C and does not.
        if( (byte)(buffer[ISO7816.OFFSET_P2] & ~0x63) == 0x04){//FCP response requested in P2
            short sendDataLen = File.getFCP_3G( adf, buffer, ISO7816.OFFSET_CDATA);
            WDAPDUComm.setOutgoingAndSend( ISO7816.OFFSET_CDATA, sendDataLen);
        }

        /* UICC Termination state. */
        byte fileState = adf.getUiccFileLcsi();
        // Life-cycle values 0x0C through 0x0F match after masking the low two bits and give
        // warning status 0x6285.
        if ((fileState & 0xFC) == 0x0C) {
            ISOException.throwIt((short) 0x6285);
        }
    }

    void appletSelect(File dir, byte appID) {
        byte channel = APDU.getCLAChannel();

        // A file that isn't shareable is refused with SW_CONDITIONS_NOT_SATISFIED when
        // ChannelMgr.fileIsUsedCur reports it in use; shareable files skip this check.
        if (!File.isShareableFile(dir)) {
            if (ChannelMgr.fileIsUsedCur(dir, channel, null)) {
                ISOException.throwIt( ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
        }

        // The channel context is set to appID and its file list starts at dir, after syncSeID
        // runs.
        ChannelMgr.syncSeID();
        ChannelMgr.initChannelContext(channel, appID);
        ChannelMgr.initChannelFileList(channel, dir);

    }

    @Override
    public void process(APDU apdu) throws ISOException {
        byte[] buffer = Loop.theAPDUBuffer;

        byte ins = buffer[ISO7816.OFFSET_INS];
        // The low two CLA bits carry the logical channel, so they are masked off; 0x81 and 0x83
        // both become 0x80.
        byte cla = (byte) (buffer[ISO7816.OFFSET_CLA] & 0xFC);

        // Classes 0x00 and 0x80 always pass; 0xA0 is refused only while Care.inRunPhase() is true;
        // any other class is refused.
        if ((cla != 0x00) && (cla != (byte) 0x80)) {
            if (cla == (byte) 0xA0) {
                if (Care.inRunPhase()) {
                    ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
                }
            }
            else {
                ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
            }
        }


        if (selectingApplet()) {
            // Same P2 test as getAdfFcp, but the FCP and life-cycle check use the MF instead of a
            // per-app ADF.
            if( (byte)(buffer[ISO7816.OFFSET_P2] & ~0x63) == 0x04){//FCP response requested in P2
                short sendDataLen = File.getFCP_3G( Care.mf, buffer, ISO7816.OFFSET_CDATA);
                WDAPDUComm.setOutgoingAndSend( ISO7816.OFFSET_CDATA, sendDataLen);
            }
            /* UICC Termination state. */
            byte fileState = Care.mf.getUiccFileLcsi();
            if ((fileState & 0xFC) == 0x0C) {
                ISOException.throwIt((short) 0x6285);
            }
            return;
        }

        // AUTHENTICATE goes to the UICC variant; UsimApplet sends it to usimAuthenticate instead.
        if (ins == INS_AUTHENTICATE) {
            UsimAuth.uiccAuthenticate();
        } else {
            processApdu();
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
        return true;
    }

    /**
     * @see Applet#select()
     */
    @Override
    public boolean select() {
        // App ID 2 and the MF become the channel's context, so later file commands start from the
        // MF.
        appletSelect( Care.mf, (byte) 2);
        return true;
    }

}
