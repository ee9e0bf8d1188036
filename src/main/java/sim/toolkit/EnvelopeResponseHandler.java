/*
 * Single envelope-response handler that applets read, fill and post through the
 * Handler.theHlrImple delegate. On the first call, getTheHandler creates and registers the
 * instance. Later calls throw HANDLER_NOT_AVAILABLE when Event reports the handler busy or not
 * offered. Every other method first calls throwEnvelopeResponseHandlerNotAvailable on the delegate
 * and only then does its work, so a reference obtained earlier is checked again on each use. post
 * and postAsBERTLV build the response data and then call clearCurErhTake.
 */
package sim.toolkit;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.Event;
import com.garbebex.care.Handler;

import javacard.framework.APDUException;

public final class EnvelopeResponseHandler extends EditHandler {
    /**
     * Created on the first getTheHandler call and returned to every later caller; it holds no data
     * of its own beyond theHandler.
     */
    private static EnvelopeResponseHandler instance;
    
    private EnvelopeResponseHandler() { }
    
    public static EnvelopeResponseHandler getTheHandler() throws ToolkitException {
        if (instance == null) {
            instance = new EnvelopeResponseHandler();
            // Receives the same Handler.theHlrImple reference that the proactive and envelope
            // handlers get, so their buffer calls reach one object.
            instance.theHandler = Handler.theHlrImple;
            NativeMethods.setJCREentry(instance, true);
        } else {
            // Throws reason 2 if the handler is already in use or not available for the current
            // event. The || stops at the first true test, so isCurERHAvailable is skipped when
            // isERHUsing holds.
            if (Event.isERHUsing() || !Event.isCurERHAvailable()) ToolkitException.throwIt(ToolkitException.HANDLER_NOT_AVAILABLE);
            return instance;
        }
        
        // Reached only on the creating call, since the else branch either throws or returns at its
        // own return.
        return instance;
    }
    
    public void post(byte statusType) throws APDUException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        // Builds the response with Event.POST_SIM_SW and the status type; postAsBERTLV passes its
        // tag in the last position, where this passes 0.
        theHandler.buildPostData(Event.POST_SIM_SW, statusType, (byte) 0);
        
        // Runs only if building returns without an exception, so a post that fails there skips it.
        theHandler.clearCurErhTake();
    }
    
    public void postAsBERTLV(byte statusType, byte tag) throws APDUException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        // Follows the same sequence as post, but uses Event.POST_SIM_BER and the caller's tag.
        theHandler.buildPostData(Event.POST_SIM_BER, statusType, tag);
        
        theHandler.clearCurErhTake();
    }
    
    public short getCapacity() throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        // The capacity is a fixed 256 here rather than asked of the delegate, unlike the length
        // and the other getters.
        return 256;
    }
    
    @Override
    public short getLength() throws ToolkitException {
        // This and each override below follow the same two steps: the availability check, then the
        // same delegate call the inherited method would make.
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.getLength();
    }
    
    @Override
    public short copy(byte[] buffer, short bOffset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.copy(buffer, bOffset, length);
    }
    
    @Override
    public byte findTLV(byte tag, byte occurrence) throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.findTLV(tag, occurrence);
    }
    
    @Override
    public short getValueLength() throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.getValueLength();
    }
    
    @Override
    public byte getValueByte(short bOffset) throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.getValueByte(bOffset);
    }
    
    @Override
    public short copyValue(short bOffset, byte[] buffer, short offset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.copyValue(bOffset, buffer, offset, length);
    }
    
    @Override
    public byte compareValue(short bOffset, byte[] cArray, short cOffset, short cLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.compareValue(bOffset, cArray, cOffset, cLength);
    }
    
    @Override
    public short findAndCopyValue(byte tag, byte[] buffer, short offset) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.findAndCopyValue(tag, buffer, offset);
    }
    
    /**
     * All six arguments are forwarded in the order received; the occurrence and bOffset rules are
     * applied by the delegate.
     */
    @Override
    public short findAndCopyValue(byte tag, byte occurrence, short bOffset, byte[] buffer, short offset, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.findAndCopyValue(tag, occurrence, bOffset, buffer, offset, length);
    }
    
    @Override
    public byte findAndCompareValue(byte tag, byte[] cArray, short cOffset) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();

        return theHandler.findAndCompareValue(tag, cArray, cOffset);
    }
    
    @Override
    public byte findAndCompareValue(byte tag, byte occurrence, short bOffset, byte[] cArray, short cOffset, short cLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        return theHandler.findAndCompareValue(tag, occurrence, bOffset, cArray, cOffset, cLength);
    }

    @Override
    public void clear() throws ToolkitException {
        // EditHandler.clear forwards without this check, so the override exists to add the check
        // before clearing.
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.clear();
    }
    
    @Override
    public void appendArray(byte[] array, short arrayOffset, short arrayLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        // Like every append below, this checks before writing, while the EditHandler versions
        // write directly.
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.appendArray(array, arrayOffset, arrayLength);
    }
    
    @Override
    public void appendTLV(byte tag, byte[] value, short valueOffset, short valueLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.appendTLV(tag, value, valueOffset, valueLength);
    }
    
    @Override
    public void appendTLV(byte tag, byte value) throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.appendTLV(tag, value);
    }
    
    @Override
    public void appendTLV(byte tag, byte valueHLN, byte valueLHN) throws ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.appendTLV(tag, valueHLN, valueLHN);
    }
    
    @Override
    public void appendTLV(byte tag, byte tagPrefix, byte[] value, short valueOffset, short valueLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.throwEnvelopeResponseHandlerNotAvailable();
        
        theHandler.appendTLV(tag, tagPrefix, value, valueOffset, valueLength);
    }
}
