package com.sun.javacard.impl;

/**
 * The card VM's garbage collection state, read at reset to restart a sweep that a reset cut short.
 */
public final class GarbageCollector {

	/** Set by the VM while a sweep started by NativeMethods.startGC is under way. */
	public static boolean sweepStarted;

	private GarbageCollector() {
	}
}
