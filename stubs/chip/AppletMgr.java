package chip;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The chip's stand-in for the native of com.sun.javacard.impl.AppletMgr: INSTALL [for install] of
 * a module of a ROM package runs the static install(byte[], short, byte) of the module's Java class
 * (chip.Rom), with the new application's ID as the current context.
 */
public final class AppletMgr {

	private AppletMgr() {
	}

	public static boolean installRomApplet(byte pkgId, byte[] moduleAID, byte moduleAIDLength, byte[] bArray,
			short bOffset, byte bLength, byte appId) {
		if (pkgId < 0 || pkgId >= Rom.PACKAGES.size()) {
			return false;
		}
		byte[] aid = Arrays.copyOf(moduleAID, moduleAIDLength);
		for (Rom.Module module : Rom.PACKAGES.get(pkgId).modules) {
			if (Arrays.equals(module.aid, aid)) {
				install(module.className, bArray, bOffset, bLength, appId);
				return true;
			}
		}
		return false;
	}

	private static void install(String className, byte[] bArray, short bOffset, byte bLength, byte appId) {
		Method install;
		try {
			install = Class.forName(className).getDeclaredMethod("install", byte[].class, short.class,
					byte.class);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("ROM module without install: " + className, e);
		}
		install.setAccessible(true);
		byte previous = NativeMethods.installContext;
		NativeMethods.installContext = appId;
		try {
			install.invoke(null, bArray, bOffset, bLength);
		} catch (InvocationTargetException e) {
			NativeMethods.<RuntimeException>rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			NativeMethods.installContext = previous;
		}
	}
}
