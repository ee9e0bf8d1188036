package javacardx.external;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the external memory access. throwIt reuses one shared instance, made on first use
 * since the power-up does not make one.
 */
public class ExternalException extends CardRuntimeException {

    private static ExternalException systemInstance;

    /** The requested memory subsystem is not available. */
    public static final short NO_SUCH_SUBSYSTEM = 1;
    /** A parameter is invalid, e.g. a sector, block or length out of range. */
    public static final short INVALID_PARAM = 2;
    /** The memory subsystem failed, e.g. the authentication key was refused. */
    public static final short INTERNAL_ERROR = 3;

    public ExternalException(short reason) {
        super(reason);
        if (systemInstance == null) {
            systemInstance = this;
        }
    }

    public static void throwIt(short reason) throws ExternalException {
        if (systemInstance == null) {
            new ExternalException(reason);
        }
        systemInstance.setReason(reason);
        throw systemInstance;
    }
}
