package javacard.security;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the cryptographic classes. Like the other runtime exceptions, the first instance
 * (made by Loop.cardInit at power-up) is the shared one that throwIt reuses.
 */
public class CryptoException extends CardRuntimeException {

    private static CryptoException systemInstance;

    /** An illegal value, e.g. a wrong key length or mode. */
    public static final short ILLEGAL_VALUE = 1;
    /** The key has not been initialized. */
    public static final short UNINITIALIZED_KEY = 2;
    /** The requested algorithm is not supported. */
    public static final short NO_SUCH_ALGORITHM = 3;
    /** The object has not been initialized. */
    public static final short INVALID_INIT = 4;
    /** The operation is not allowed in the current state, e.g. unpadded data not block aligned. */
    public static final short ILLEGAL_USE = 5;

    public CryptoException(short reason) {
        super(reason);
        if (systemInstance == null) {
            systemInstance = this;
        }
    }

    public static void throwIt(short reason) throws CryptoException {
        systemInstance.setReason(reason);
        throw systemInstance;
    }
}
