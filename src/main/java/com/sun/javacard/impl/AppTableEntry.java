package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Applet;

/**
 * Used to store on-card information related to an installed applet.
 */
public class AppTableEntry {
    /** the applet instance */
    Applet theApplet;

    /** AID of this applet instance */
    AID theAID;

    /** flags for the applet context */
    byte theContext;

    /** the applet type */
    byte appType;

    /** optional info needed to interface with the telecom module */
    Object telInfo;

    byte state; //State of the applet

    public byte privilege; //Privilege attributes

    byte associateSD; //the SSD associated with the applet.

    public AID getAID(){
	return theAID;
    }
    public void setAID(AID id){
	theAID = id;
    }
    void setType(byte t){
        appType = t;
    }
    byte getType(){
        return appType;
    }
    public Object getTelInfo(){
	return telInfo;
    }
    void setTelInfo(Object tInfo){
	telInfo = tInfo;
    }
    byte getAssociateSD(){
	return associateSD;
    }
    void setAssociateSD(byte associate){
	associateSD = associate;
    }
    byte getPrivilege(){
	return privilege;
    }
    void setPrivilege(byte p){
	privilege = p;
    }

    public byte getState(){
	return state;
    }
    public void setState(byte s){
	state = s;
    }
    // type 4 marks a toolkit applet whose telInfo is a ToolKitAppletInfo
    byte getMSL(){
	if(appType != AppletMgr.TYPE_TOOLKIT)
           return 0;
        ToolKitAppletInfo telApplet = (ToolKitAppletInfo)telInfo;
        return telApplet.msl;
    }
    byte getOTADefaultKeyVersion(){
	if(appType != AppletMgr.TYPE_TOOLKIT)
	    return 0;
	ToolKitAppletInfo telApplet = (ToolKitAppletInfo)telInfo;
	return telApplet.defaultKeySet;
    }
    /**
     * Any key version is rejected for a non-toolkit applet.
     */
    boolean checkOTAKeyVersion(byte keyVersion){
	if(appType != AppletMgr.TYPE_TOOLKIT)
	    return false;
	ToolKitAppletInfo telApplet = (ToolKitAppletInfo)telInfo;
	return telApplet.checkKeyVersion(keyVersion);
    }
    /**
     * Returns 0 for a non-toolkit applet, so the caller writes nothing to the buffer.
     */
    short getMenuPara(byte appId, byte[] buffer, short offset, boolean isSetupMenu){
        if(appType != AppletMgr.TYPE_TOOLKIT)
	    return 0;
	ToolKitAppletInfo telApplet = (ToolKitAppletInfo)telInfo;
	return telApplet.getAppMenuPara(appId, buffer, offset, isSetupMenu);
    }

    /**
     * True only for a toolkit applet whose menuEntries array exists, even if that array is empty.
     */
    boolean hasMenu(){
	if(appType != AppletMgr.TYPE_TOOLKIT)
	    return false;
	ToolKitAppletInfo telApplet = (ToolKitAppletInfo)telInfo;
	
	if(telApplet.menuEntries != null)
	    return true;
	else
	    return false;
    }
}
