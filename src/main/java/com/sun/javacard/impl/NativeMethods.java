package com.sun.javacard.impl;

/**
 * The card VM's interface to the runtime. Every member is supplied by the VM; the runtime only
 * declares it here.
 */
public final class NativeMethods {

	private NativeMethods() {
	}

	// runtime entry points, flags and contexts

	public static native void setJCREentry(Object obj, boolean isTemporary);

	public static native void setFlag(byte flag, boolean value);

	public static native boolean getFlag(byte flag);

	public static native void setObjectContext(Object obj, short context);

	public static native byte getCurrentAppID();

	public static native short getPreviousContext();

	public static native void setCardInitialized();

	public static native boolean isCardInitialized();

	public static native void startGC();

	public static native void uiccGc(Object[] buffer);

	// APDU I/O

	public static native void completeAndverifyLe(short sw);

	public static native void undoIncomingAndReceive();

	public static native void checkAppletAndCallProcess();

	// logical channels

	public static native byte channelManage(byte channel, byte operation);

	public static native byte getChannelStatus(byte channel);

	public static native byte getCurrentlySelectedChannel();

	public static native byte getMaxChannels(byte media);

	public static native void setChannelContext(byte channel, short context, boolean selected);

	// array helpers

	public static native void checkArrayArgs(Object array, short offset, short length);

	public static native short arrayCopyEx(byte[] src, short srcOff, byte[] dest, short destOff, short length);

	/**
	 * Copies length bytes of the VM's memory: for an array of references, two bytes per element.
	 */
	public static native short arrayCopyNonAtomicEx(Object src, short srcOff, Object dest, short destOff,
			short length);

	public static native short arrayFillNonAtomicEx(byte[] array, short offset, short length, byte value);

	public static native byte arrayCompareEx(byte[] src, short srcOff, byte[] dest, short destOff, short length);

	public static native byte arrayIncreaseEx(byte[] value, short valueOff, short valueLen, byte[] incr,
			short incrOff, short incrLen, byte[] result, short resultOff, short resultLen);

	// the VM's memory, references and loaded packages

	public static native byte readByte(int address, short offset);

	public static native short readShort(int address, short offset);

	public static native void writeShort(int address, short offset, short value);

	public static native int getReferenceAddress(short reference);

	public static native short addReferenceAddress(int address, byte packageId);

	public static native int getPackageExportComponent(byte packageToken);

	public static native void addExcTable(byte packageId);

	public static native void installDebugInfo(byte aidLength, byte[] aid, int[] componentAddresses);
}
