package org.globalplatform;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.Shareable;

/**
 * The secure channel of the security domain an application is associated with (GlobalPlatform
 * Card API). GPSystem.getSecureChannel hands it out.
 */
public interface SecureChannel extends Shareable {

	/** Processes a secure channel command (INITIALIZE UPDATE, EXTERNAL AUTHENTICATE). */
	public short processSecurity(APDU apdu) throws ISOException;

	/** Adds the response security to the response data. */
	public short wrap(byte[] baBuffer, short sOffset, short sLength)
			throws ArrayIndexOutOfBoundsException, ISOException;

	/** Checks and removes the command security of an incoming APDU. */
	public short unwrap(byte[] baBuffer, short sOffset, short sLength) throws ISOException;

	/** Decrypts sensitive data (for example key values) with the session data key. */
	public short decryptData(byte[] baBuffer, short sOffset, short sLength) throws ISOException;

	/** Encrypts sensitive data with the session data key. */
	public short encryptData(byte[] baBuffer, short sOffset, short sLength)
			throws ArrayIndexOutOfBoundsException;

	/** Closes the secure channel session. */
	public void resetSecurity();

	/** Returns the security level of the current session. */
	public byte getSecurityLevel();
}
