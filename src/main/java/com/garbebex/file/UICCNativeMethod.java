/*
 * Declares the native entry into the card's authentication algorithm; all of its work runs in
 * native code.
 */
package com.garbebex.file;

import javacard.framework.ISOException;

public class UICCNativeMethod {
	public native static void authenticate_alg(Object AKIContent,
			Object contentB, Object contentC, byte mode) throws ISOException;
}
