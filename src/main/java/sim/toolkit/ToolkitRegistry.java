/*
 * Registry object for toolkit events, menu entries, timers and the poll interval. getEntry creates
 * one shared object on first use and registers it as a JCRE entry point with false. Every instance
 * method forwards to a static HandlerImplement routine and reads no field of this object. As a
 * result, any reference to the registry reaches the same HandlerImplement data, and all checks and
 * state changes happen there.
 */
package sim.toolkit;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.HandlerImplement;

import javacard.framework.TransactionException;

public final class ToolkitRegistry {
    /**
     * Created on the first getEntry call; getEntry returns this same object to every later caller.
     */
    private static ToolkitRegistry instance;
    
    private ToolkitRegistry() { }
    
    public static ToolkitRegistry getEntry() {
        if (instance == null) {
            instance = new ToolkitRegistry();
            // Registered with false, whereas the handlers pass true to the same native call.
            NativeMethods.setJCREentry(instance, false);
        }
        
        return instance;
    }
    
    public void setEvent(byte toolkitEvent) throws ToolkitException, TransactionException {
        HandlerImplement.setEvent(toolkitEvent);
    }
    
    /**
     * The event bytes are read from start for length bytes; null and bounds checks are left to
     * HandlerImplement.
     */
    public void setEventList(byte[] eventList, short start, short length) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        HandlerImplement.setEventList(eventList, start, length);
    }
    
    public void clearEvent(byte toolkitEvent) throws ToolkitException, TransactionException {
        HandlerImplement.clearEvent(toolkitEvent);
    }
    
    /**
     * Unlike the other methods in this class, this one declares no exception, and the answer comes
     * straight from HandlerImplement.
     */
    public boolean isEventSet(byte event) {
        return HandlerImplement.isEventSet(event);
    }
    
    public void disableMenuEntry(byte toolkitInstanceID) throws ToolkitException, TransactionException {
        // disableMenuEntry passes 2 and enableMenuEntry passes 1 to the same changeMenuEnable
        // routine, so the two differ only in that code.
        HandlerImplement.changeMenuEnable(toolkitInstanceID, (byte) 2);
    }
    
    public void enableMenuEntry(byte toolkitInstanceID) throws ToolkitException, TransactionException {
        HandlerImplement.changeMenuEnable(toolkitInstanceID, (byte) 1);
    }
    
    public byte initMenuEntry(byte[] menuEntry, short offset, short length, byte nextAction, boolean helpSupported, byte iconQualifier, short iconIdentifier) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        // All seven arguments are forwarded in order, and the returned byte is HandlerImplement's
        // result unchanged.
        return HandlerImplement.initMenuEntry(menuEntry, offset, length, nextAction, helpSupported, iconQualifier, iconIdentifier);
    }
    
    public void changeMenuEntry(byte toolkitInstanceID, byte[] menuEntry, short offset, short length, byte nextAction, boolean helpSupported, byte iconQualifier, short iconIdentifier) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException {
        // Takes the same entry arguments as initMenuEntry, preceded by the toolkitInstanceID of
        // the entry to change.
        HandlerImplement.changeMenuEntry(toolkitInstanceID, menuEntry, offset, length, nextAction, helpSupported, iconQualifier, iconIdentifier);
    }
    
    public byte allocateTimer() throws ToolkitException, TransactionException {
        // The timer byte comes from HandlerImplement; releaseTimer later hands a timerID back to
        // the same class.
        return HandlerImplement.allocateTimer();
    }
    
    public void releaseTimer(byte timerID) throws ToolkitException, TransactionException {
        HandlerImplement.releaseTimer(timerID);
    }
    
    public void requestPollInterval(short requestTime) throws ToolkitException, TransactionException {
        // requestTime is stored or refused by HandlerImplement; this object keeps no copy.
        HandlerImplement.requestPollInterval(requestTime);
    }
    
    public short getPollInterval() {
        // Reads the interval from HandlerImplement rather than from a field here, so the result
        // follows whatever HandlerImplement holds.
        return HandlerImplement.getPollInterval();
    }
}
