/*
 * Declares the hooks a caller uses to run an APDU list and set its status word.
 */
package com.garbebex.care;

public interface RemoteApduInterface {
	public void setParamBeforeApduList();
	
	public short getCurApduLength(byte[] sendBuffer, short curApduOff);
	
	public boolean checkIsLastApdu();
	
	public void processApdu();
	
	public short setRespSw();

}
