package com.garbebex.globalplatform.securitydomain.impl;

public interface SCP80 {

    public byte unpack(byte[] baBuffer, short messageOff, 
        byte messageLen, byte mode);
    
    public void pack(byte[] baBuffer, short messageOff, 
        short messageLen, short postLenContigLen, 
        short bRspOff);

}
