package org.globalplatform;

import javacard.framework.Shareable;

/**
 * A cardholder verification method, such as the global PIN (GlobalPlatform Card API).
 * GPSystem.getCVM hands it out.
 */
public interface CVM extends Shareable {

	public boolean isActive();

	public boolean isSubmitted();

	public boolean isVerified();

	public boolean isBlocked();

	public byte getTriesRemaining();

	public boolean update(byte[] baBuffer, short sOffset, byte bLength, byte bFormat);

	public boolean resetState();

	public boolean blockState();

	public boolean resetAndUnblockState();

	public boolean setTryLimit(byte bTryLimit);

	public short verify(byte[] baBuffer, short sOffset, byte bLength, byte bFormat);
}
