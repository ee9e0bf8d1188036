package javacard.framework;

class Dispatcher {

	private static final byte BASIC_CHANNEL = (byte) 0x00;

	static Dispatcher theDispatcher;

	static void main() {
		// Setup runs only while the card is uninitialised, whereas cardReset and the main loop run
		// on every entry.
		if (!com.sun.javacard.impl.NativeMethods.isCardInitialized()) {

			// multiple instantiation protection
			if (theDispatcher == null) {
				theDispatcher = new Dispatcher();
				com.sun.javacard.impl.SharedObjects.initObjects();

			}
			// these objects are only created
			// while the card is not yet initialized
			com.garbebex.care.Loop.theAPDU = new APDU();
			// The APDU is registered as a runtime entry point before the install PrivAccess object
			// is created and registered.
			com.sun.javacard.impl.NativeMethods.setJCREentry(com.garbebex.care.Loop.theAPDU, true);
			com.sun.javacard.impl.PrivAccess installPriv = new com.sun.javacard.impl.PrivAccess();
			
			JCSystem.thePrivAccess = installPriv;
			com.sun.javacard.impl.NativeMethods.setJCREentry(installPriv, false);
			com.garbebex.care.Loop.cardInit();
		}
		cardReset();

		com.garbebex.care.Loop.loop1();
	}

	static void cardReset() {
		// select the default applet on the basic channel
		com.sun.javacard.impl.PrivAccess.selectDefaultApplet(BASIC_CHANNEL);
		// Restarts garbage collection if a sweep was already under way.
		if (com.sun.javacard.impl.GarbageCollector.sweepStarted) {
			com.sun.javacard.impl.NativeMethods.startGC();
		}

		com.sun.javacard.impl.PackageMgr.restore();

	}

	public static void powerUpContactless() {
		try {
			com.sun.javacard.impl.PrivAccess.selectDefaultApplet(BASIC_CHANNEL);
		} catch (Exception e) {
			// errors are ignored
		}
	}

}
