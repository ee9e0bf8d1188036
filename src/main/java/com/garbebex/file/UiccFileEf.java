/*
 * Adds a size and an sfi byte to UICC elementary files; the size getter is public, while the sfi
 * accessors stay protected.
 */
package com.garbebex.file;

public class UiccFileEf extends UiccFile {
	private short fileSize;
	private byte sfi;

	@Override
	protected final void setEfFileSize(short value) {
		this.fileSize = value;
	}

	@Override
	public final short getEfFileSize() {
		return this.fileSize;
	}

	@Override
	protected final void setUiccFileSfi(byte value) {
		this.sfi = value;
	}

	@Override
	protected final byte getUiccFileSfi() {
		return this.sfi;
	}
}
