/*
 * Shareable interface, passable across the applet firewall, declaring key queries and a getOtaKey
 * accessor that returns an OTAKeyInterface.
 */
package com.garbebex.globalplatform.securitydomain.impl;

import javacard.framework.Shareable;

public interface SDInterface extends Shareable {

    public void scKeyCounterInc(byte secureChannelVersion);

    public void getScKeyInfo(byte version, byte[] keyInfos,
            short offsetOfScKeyInfos);

    public void getKeyDerivation(byte[] bArray, byte offset);

    public short getScpInfo();

    public boolean hasScKey();

    public boolean hasOtaKey();

    public OTAKeyInterface getOtaKey(byte version);
}
