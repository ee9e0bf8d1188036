package sim.toolkit;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.Event;
import com.garbebex.care.Handler;

/**
 * The TERMINAL RESPONSE to the last proactive command, read through the shared
 * Handler.theHlrImple that Handler.initHandler sets up for the response buffer.
 */
public final class ProactiveResponseHandler extends ViewHandler {
    private static ProactiveResponseHandler instance;

    private ProactiveResponseHandler() { }

    /**
     * The first call, from Handler.initHandler, only creates the instance and returns null. Later
     * calls return it while bit 0x08 of the current handler status is set, and throw reason 2
     * otherwise.
     */
    public static ProactiveResponseHandler getTheHandler() throws ToolkitException {
        if (instance == null) {
            instance = new ProactiveResponseHandler();
            instance.theHandler = Handler.theHlrImple;
            NativeMethods.setJCREentry(instance, true);
        } else {
            if ((Event.getCurHandlerStatus() & Event.MASK_CAN_GET_PRH) == Event.MASK_CAN_GET_PRH) return instance;
            ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
        }

        return instance;
    }

    public byte getGeneralResult() throws ToolkitException {
        return theHandler.getGeneralResult();
    }

    public short getAdditionalInformationLength() throws ToolkitException {
        return theHandler.getAdditionalInformationLength();
    }

    public short copyAdditionalInformation(byte[] dstBuffer, short dstOffset, short dstLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        return theHandler.copyAdditionalInformation(dstBuffer, dstOffset, dstLength);
    }

    public byte getItemIdentifier() throws ToolkitException {
        return theHandler.getItemIdentifier();
    }

    public short getTextStringLength() throws ToolkitException {
        return theHandler.getTextStringLength();
    }

    public byte getTextStringCodingScheme() throws ToolkitException {
        return theHandler.getTextStringCodingScheme();
    }

    public short copyTextString(byte[] dstBuffer, short dstOffset) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        return theHandler.copyTextString(dstBuffer, dstOffset);
    }

    public byte getChannelIdentifier() throws ToolkitException {
        return theHandler.getChannelIdentifier();
    }

    public short copyChannelData(byte[] dstBuffer, short dstOffset, short dstLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        return theHandler.copyChannelData(dstBuffer, dstOffset, dstLength);
    }
}
