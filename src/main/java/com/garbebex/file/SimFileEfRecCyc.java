/*
 * Extends the 2G record EF with a last-update pointer, stored as a short behind File's overridable
 * accessors.
 */
package com.garbebex.file;

public class SimFileEfRecCyc extends SimFileEfRec {
	private short lastUpdatePointer;

	@Override
	protected final void setEfLastUpdatePointer(short value) {
		this.lastUpdatePointer = value;
	}

	@Override
	protected final short getEfLastUpdatePointer() {
		return this.lastUpdatePointer;
	}
}
