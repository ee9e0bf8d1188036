package chip;

/**
 * The chip's stand-in for the native of javacard.framework.APDU: initIO starts the T=0 I/O and
 * the chip keeps the APDU object it passes to the applets' process methods.
 */
public final class APDU {

	static javacard.framework.APDU theAPDU;

	private APDU() {
	}

	public static void initIO(javacard.framework.APDU apdu) {
		theAPDU = apdu;
		WDAPDUComm.reset();
	}
}
