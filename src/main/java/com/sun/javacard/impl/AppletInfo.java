package com.sun.javacard.impl;

import javacard.framework.AID;

/**
 * Used to store on card information related to an applet
 * class qualifying for future installs.
 * Instances of this class are not applets themselves,
 * but represent partially installed applets.
 */

class AppletInfo {
    /**
     * the AID of the class file.
     */
    AID theClassAID;

    /**
     *  the parameters passed to the install method
     */
    byte[] installParams;

    /**
     * the address of the applet class' <code>install</code> method.
     */
    short installMethodAddr;



    /**
     * appinfo constructor.
     *
     * @param classAID AID of the applet class file
     * @param addr application installer method addr
     */
    public AppletInfo( AID classAID , short addr){
        // The AID is kept by reference. installParams is not set here and stays null until
        // assigned elsewhere.
        theClassAID = classAID;
        installMethodAddr = addr;
    }

}
