/*
 * Shareable view of an OTA key set, so it can be passed across the Java Card applet firewall;
 * OTAKey implements it over three key slots and a 5-byte counter.
 */
package com.garbebex.globalplatform.securitydomain.impl;

import javacard.framework.Shareable;

public interface OTAKeyInterface extends Shareable {

    public short getKIc(byte[] buffer, short offset);

    public short getKID(byte[] buffer, short offset);

    public short getDEK(byte[] buffer, short offset);

    public boolean isCounterBlocked();

    public boolean isCounterHigher(byte[] buffer, short offset);

    public boolean isCounterOneHigher(byte[] buffer, short offset);

    public void updateCounter(byte[] buffer, short offset);

    public byte getKeyType();
}
