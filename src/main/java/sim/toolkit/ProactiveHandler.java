/*
 * Single proactive-command handler whose methods forward to the Handler.theHlrImple delegate. On
 * the first call, getTheHandler creates and registers the instance. After that it returns the
 * instance only when Event.getCurHandlerStatus has all MASK_CAN_GET_PH bits set, and otherwise
 * throws HANDLER_NOT_AVAILABLE. A command is started with init or one of the initX helpers, filled
 * through the append methods inherited from EditHandler, and sent with send, whose byte result
 * comes from the delegate.
 */
package sim.toolkit;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.Event;
import com.garbebex.care.Handler;

import javacard.framework.APDUException;

public final class ProactiveHandler extends EditHandler {
    /**
     * Package-visible, unlike the private instance fields of the other handlers, so other code in
     * sim.toolkit can read it directly.
     */
    static ProactiveHandler instance;
    
    private ProactiveHandler() { }
    
    public static ProactiveHandler getTheHandler() throws ToolkitException {
        if (instance == null) {
            instance = new ProactiveHandler();
            instance.theHandler = Handler.theHlrImple;
            NativeMethods.setJCREentry(instance, true);
        } else {
            // Comparing the masked status with the mask itself requires every mask bit to be set;
            // a status that lacks any one of those bits falls through to the throw.
            if ((Event.getCurHandlerStatus() & Event.MASK_CAN_GET_PH) == Event.MASK_CAN_GET_PH) return instance;
            ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
        }
        
        // The first call, made by Handler.initHandler at the first power-up outside any event,
        // creates the instance and takes no status check.
        return instance;
    }
    
    public void init(byte command, byte qualifier, byte dstDevice) {
        theHandler.init(command, qualifier, dstDevice);
    }
    
    public byte send() throws APDUException, ToolkitException {
        return theHandler.send();
    }
    
    public void initDisplayText(byte validationQualifier, byte dcs, byte[] buffer, short textOffset, short textLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.initDisplayText(validationQualifier, dcs, buffer, textOffset, textLength);
    }
    
    public void initGetInkey(byte validationQualifier, byte dcs, byte[] buffer, short textOffset, short textLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.initGetInkey(validationQualifier, dcs, buffer, textOffset, textLength);
    }
    
    /**
     * minLength and maxLength are forwarded with the text, and any check of their range is left to
     * the delegate.
     */
    public void initGetInput(byte validationQualifier, byte dcs, byte[] buffer, short textOffset, short textLength, short minLength, short maxLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.initGetInput(validationQualifier, dcs, buffer, textOffset, textLength, minLength, maxLength);
    }
    
    public void initCloseChannel(byte channelIdentifier) {
        theHandler.initCloseChannel(channelIdentifier);
    }
    
    /**
     * The capacity is asked of the delegate, whereas EnvelopeResponseHandler returns a fixed 256.
     */
    public short getCapacity() throws ToolkitException {
        return theHandler.getCapacity();
    }
}
