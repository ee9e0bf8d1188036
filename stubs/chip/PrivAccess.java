package chip;

/**
 * The chip's stand-in for the natives of com.sun.javacard.impl.PrivAccess: the install data of
 * the ISD held in ROM, and the clearing of an applet's CLEAR_ON_DESELECT arrays.
 */
public final class PrivAccess {

	/** The ISD's privileges: security domain, card lock, card terminate, default selected, CVM. */
	static final byte ISD_PRIVILEGES = (byte) 0x9E;

	private PrivAccess() {
	}

	/**
	 * Writes module AID, instance AID, privileges and empty application parameters, each
	 * length-prefixed, at offset; returns their length.
	 */
	public static short getIsdInstallData(byte[] buffer, short offset) {
		byte[] module = Rom.PACKAGES.get(0).modules.get(0).aid;
		byte[] instance = Hex.decode(Rom.ISD_AID);
		int o = offset;
		buffer[o++] = (byte) module.length;
		System.arraycopy(module, 0, buffer, o, module.length);
		o += module.length;
		buffer[o++] = (byte) instance.length;
		System.arraycopy(instance, 0, buffer, o, instance.length);
		o += instance.length;
		buffer[o++] = 1;
		buffer[o++] = ISD_PRIVILEGES;
		buffer[o++] = 0;
		return (short) (o - offset);
	}

	public static void clearTransientOnDeselect(byte appId) {
		JCSystem.clearOnDeselect(appId);
	}
}
