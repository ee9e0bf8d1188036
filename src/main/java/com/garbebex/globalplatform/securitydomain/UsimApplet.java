/*
 * Runs the UICC command flow for an application whose ADF is the File registered for its app ID.
 * Selection binds the channel to that ADF. SELECT returns the ADF's FCP via getAdfFcp,
 * AUTHENTICATE goes to UsimAuth.usimAuthenticate, and other commands take the inherited
 * processApdu path. Unlike the parent, class 0xA0 is never accepted.
 */
package com.garbebex.globalplatform.securitydomain;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PrivAccess;
import com.garbebex.care.Loop;
import com.garbebex.file.File;
import com.garbebex.file.UsimAuth;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class UsimApplet extends UiccApplet {

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new UsimApplet(bArray, bOffset, bLength);
    }

    /**
     * Only this class's install method should create the applet object.
     */
    protected UsimApplet(byte[] buffer, short offset, byte length) {
        super(buffer, offset, length);
    }

    /*
     * @see javacard.framework.Applet#process(javacard.framework.APDU)
     */
    @Override
    public void process(APDU apdu) {
        byte[] buffer = Loop.theAPDUBuffer;

        byte ins = buffer[ISO7816.OFFSET_INS];
        // Masking the channel bits means any channel number with class 0x00 or 0x80 passes.
        byte cla = (byte) (buffer[ISO7816.OFFSET_CLA] & 0xFC);

        if ((cla != 0x00) && (cla != (byte) 0x80)) {
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }

        if (selectingApplet()) {
            getAdfFcp();
            return;
        }

        if (ins == INS_AUTHENTICATE) {
            UsimAuth.usimAuthenticate();
        } else {
            processApdu();
        }
    }

    /**
     * @see javacard.framework.MultiSelectable#deselect(boolean)
     */
    @Override
    public void deselect(boolean appInstStillActive) {
        // Nothing to do
    }

    /**
     * @see javacard.framework.MultiSelectable#select(boolean)
     */
    @Override
    public boolean select(boolean appInstAlreadyActive) {
        // Selection on a further channel runs the full select, so that channel also gets a context
        // for the ADF; the parent only returns true.
        return select();
    }

    /**
     * @see javacard.framework.Applet#select()
     */
    @Override
    public boolean select() {
        // The app ID selected on the current channel keys both the ADF lookup and the channel
        // context set by appletSelect.
        byte currentAppID = PrivAccess.getSelectedAppID(APDU.getCLAChannel());
        File usimApp = (File) AppletMgr.getTelInfo(currentAppID);

        appletSelect( usimApp, currentAppID);
        return true;
    }
}
