/*
 * Adds a record length to the 2G EF, backing File's record-length hooks.
 */
package com.garbebex.file;

public class SimFileEfRec extends SimFileEf {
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
