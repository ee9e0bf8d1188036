/*
 * Adds a record length to the UICC EF, backing File's record-length hooks.
 */
package com.garbebex.file;

public class UiccFileEfRec extends UiccFileEf {
	private short recLen;

	@Override
	protected final void setEfRecLen(short value) {
		this.recLen = value;
	}

	@Override
	protected final short getEfRecLen() {
		return this.recLen;
	}
}
