/*
 * Declares unpack for an incoming command packet and pack for an outgoing response packet.
 */
package com.garbebex.globalplatform.securitydomain.impl;

public interface SCP80 {

    public byte unpack(byte[] commPacket, short offset, 
        byte appID, byte cpi);
    
    public void pack(byte[] respPacket, short offset, 
        short lengthBeforeMac, short offset_additional, 
        short lengthAfterMac);

}
