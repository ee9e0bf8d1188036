package com.sun.javacard.impl;

/**
 * Holds the SecurityException instance the runtime throws on an access violation, built once at
 * power-up so throwing it allocates nothing.
 */
public final class SecurityExceptionHelper {

	static SecurityException theSecurityException;

	private SecurityExceptionHelper() {
	}

	public static void initSE(SecurityException se) {
		theSecurityException = se;
	}
}
