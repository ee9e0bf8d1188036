/*
 * Reuses one shared exception: the first constructed instance is kept, and throwIt resets its
 * reason and throws it, so one must exist first.
 */
package com.garbebex.globalplatform.securitydomain;

import javacard.framework.CardException;

class InstallerException extends CardException {
	private static InstallerException installerInstance;

	InstallerException(short reason) {
		super(reason);
		if (installerInstance == null)
			installerInstance = this;
	}

	public static void throwIt(short reason) throws InstallerException {
		installerInstance.setReason(reason);
		throw installerInstance;
	}

}
