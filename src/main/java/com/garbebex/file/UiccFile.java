/*
 * Holds the lcsi byte and the file descriptor byte for UICC-format files; the lcsi accessors are
 * public, the descriptor accessors protected.
 */
package com.garbebex.file;

public class UiccFile extends File {
	private byte lcsi;
	private byte fileDescriptor;

	@Override
	public final void setUiccFileLcsi(byte value) {
		this.lcsi = value;
	}

	@Override
	public final byte getUiccFileLcsi() {
		return this.lcsi;
	}

	@Override
	protected final void setUiccFileDescriptor(byte value) {
		this.fileDescriptor = value;
	}

	@Override
	protected final byte getUiccFileDescriptor() {
		return this.fileDescriptor;
	}
}
