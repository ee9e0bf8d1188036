/*
 * Gives toolkit code access to TLV data held by a HandlerImplement. Each public method passes its
 * arguments unchanged to theHandler and returns that object's result, so every length, search,
 * copy and comparison reflects the one shared handler. The class keeps no state of its own beyond
 * that reference and adds no checks.
 */
package sim.toolkit;

import com.garbebex.care.HandlerImplement;

public abstract class ViewHandler{

	/**
	 * Every method dereferences this field, so it must be assigned before the first call;
	 * otherwise that call throws a NullPointerException.
	 */
	HandlerImplement theHandler;  
	

	/**
	 * Package-private, so only classes in sim.toolkit can extend this class and supply the
	 * handler.
	 */
	ViewHandler(){
	}
	
	public short getLength() throws ToolkitException {
		return theHandler.getLength();
	}
	
    /**
     * Buffer bounds and the returned value are left entirely to the handler; nothing is checked
     * here first.
     */
    public short copy(byte [] dstBuffer, short dstOffset, short dstLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
    	return theHandler.copy(dstBuffer, dstOffset, dstLength);
    }

    public byte findTLV(byte tag, byte occurrence) throws ToolkitException {
        return theHandler.findTLV(tag, occurrence);
    }

    public short getValueLength() throws ToolkitException {
    	return theHandler.getValueLength();
    }
    
    public byte getValueByte(short valueOffset) throws ToolkitException {
    	return theHandler.getValueByte(valueOffset);
    }


    public short copyValue(short valueOffset, byte[] dstBuffer, short dstOffset, short dstLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
    	return theHandler.copyValue(valueOffset, dstBuffer, dstOffset, dstLength);
    }


    public byte compareValue(short valueOffset, byte[] compareBuffer, short compareOffset,
        short compareLength) throws NullPointerException, ArrayIndexOutOfBoundsException,
        ToolkitException {
    	return theHandler.compareValue(valueOffset, compareBuffer, compareOffset, compareLength);
    }

    /**
     * Each findAndCopyValue overload goes to the handler overload with the same argument list.
     */
    public short findAndCopyValue(byte tag, byte[] dstBuffer, short dstOffset)
        throws NullPointerException, ArrayIndexOutOfBoundsException, 
        ToolkitException {
    	return theHandler.findAndCopyValue(tag, dstBuffer, dstOffset);
    }

    public short findAndCopyValue(byte tag, byte occurrence, short valueOffset, byte[] dstBuffer,
        							short dstOffset, short dstLength) 
        throws NullPointerException, ArrayIndexOutOfBoundsException, 
        ToolkitException {
    	return theHandler.findAndCopyValue(tag, occurrence, valueOffset, dstBuffer, dstOffset, dstLength);
    }

    public byte findAndCompareValue(byte tag, byte[] compareBuffer, short compareOffset)
        throws NullPointerException, ArrayIndexOutOfBoundsException,
        ToolkitException {
    	return theHandler.findAndCompareValue(tag, compareBuffer, compareOffset);
    }

    /**
     * Like the shorter overload, this adds occurrence, valueOffset and compareLength, passed
     * through in the same order.
     */
    public byte findAndCompareValue(byte tag, byte occurrence, short valueOffset, byte[] compareBuffer, 
    									short compareOffset, short compareLength)
        throws NullPointerException, ArrayIndexOutOfBoundsException,
        ToolkitException {
    	return theHandler.findAndCompareValue(tag, occurrence, valueOffset, compareBuffer, compareOffset, compareLength);
    }
}
