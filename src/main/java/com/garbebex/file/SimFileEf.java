/*
 * Gives a 2G elementary file its own status byte and size, kept as plain fields behind File's
 * overridable accessors.
 */
package com.garbebex.file;

public class SimFileEf extends File {
	private byte fileStatus;
	private short fileSize;

	@Override
	protected final void setEfFileSize(short value) {
		this.fileSize = value;
	}

	@Override
	public final short getEfFileSize() {
		return this.fileSize;
	}

	@Override
	protected final void setSimFileStatus(byte value) {
		this.fileStatus = value;
	}

	@Override
	protected final byte getSimFileStatus() {
		return this.fileStatus;
	}
}
