/*
 * Hands out one of two EnvelopeHandler objects, both of which read envelope data through the
 * Handler.theHlrImple delegate; every getter only forwards to it. The first call of getTheHandler
 * creates and registers instanceFront, and the second does the same for instanceBack. Every later
 * call first asks Event.isCurEHAvailable, then picks an instance by Care.isLoop1.
 */
package sim.toolkit;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.Care;
import com.garbebex.care.Event;
import com.garbebex.care.Handler;

public final class EnvelopeHandler extends ViewHandler {
    /**
     * Built on the first getTheHandler call and returned later while Care.isLoop1 is true.
     */
    private static EnvelopeHandler instanceFront;
    /**
     * Built on the second getTheHandler call and returned later while Care.isLoop1 is false.
     */
    private static EnvelopeHandler instanceBack;
    
    EnvelopeHandler() { }
    
    public static EnvelopeHandler getTheHandler() throws ToolkitException {
        if (instanceFront == null) {
            instanceFront = new EnvelopeHandler();
            initEnvHdlrInstance(instanceFront);
        } else if (instanceBack == null) {
            instanceBack = new EnvelopeHandler();
            initEnvHdlrInstance(instanceBack);
        } else {
            // Throws HANDLER_NOT_AVAILABLE before either instance is returned when the current
            // event offers no envelope handler.
            if (!Event.isCurEHAvailable()) ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
            
            if (Care.isLoop1()) return instanceFront;
            else                return instanceBack;
        }
        
        return null;
    }
    
    /**
     * Shared setup for both instances, so the front and back objects get the same delegate
     * reference and registration.
     */
    static void initEnvHdlrInstance(EnvelopeHandler handler) {
        handler.theHandler = Handler.theHlrImple;
        // Marks the handler as a JCRE entry point object; ToolkitRegistry passes false here where
        // the handlers pass true.
        NativeMethods.setJCREentry(handler, true);
    }
    
    public byte getEnvelopeTag() {
        return theHandler.getTag();
    }
    
    public short getTPUDLOffset() throws ToolkitException {
        return theHandler.getTPUDLOffset();
    }
    
    public short getSecuredDataOffset() throws ToolkitException {
        return theHandler.getSecuredDataOffset();
    }
    
    public short getSecuredDataLength() throws ToolkitException {
        return theHandler.getSecuredDataLength();
    }
    
    public byte getItemIdentifier() throws ToolkitException {
        return theHandler.getItemIdentifier();
    }
    
    public byte getChannelIdentifier() throws ToolkitException {
        return theHandler.getChannelIdentifier();
    }
    
    public short getCapacity() throws ToolkitException {
        return theHandler.getCapacity();
    }
    
    public short getUserDataLength() throws ToolkitException {
        return theHandler.getUserDataLength();
    }
}
