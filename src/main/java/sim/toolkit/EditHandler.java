/*
 * Abstract base for handlers whose buffer can be written. Each clear and append method forwards
 * its arguments unchanged to theHandler, which is inherited from ViewHandler, so a subclass must
 * assign that field before any of these calls. If it is null, the call fails with a
 * NullPointerException.
 */
package sim.toolkit;

public abstract class EditHandler extends ViewHandler {
    public void clear() throws ToolkitException {
        theHandler.clear();
    }
    
    public void appendArray(byte[] array, short arrayOffset, short arrayLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.appendArray(array, arrayOffset, arrayLength);
    }
    
    public void appendTLV(byte tag, byte[] value, short valueOffset, short valueLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.appendTLV(tag, value, valueOffset, valueLength);
    }
    
    public void appendTLV(byte tag, byte value) throws ToolkitException {
        theHandler.appendTLV(tag, value);
    }
    
    /**
     * valueHLN and valueLHN are passed on in that order, and theHandler decides how they are
     * combined into the value.
     */
    public void appendTLV(byte tag, byte valueHLN, byte valueLHN) throws ToolkitException {
        theHandler.appendTLV(tag, valueHLN, valueLHN);
    }
    
    /**
     * tagPrefix travels beside tag, and theHandler decides where each is written.
     */
    public void appendTLV(byte tag, byte tagPrefix, byte[] value, short valueOffset, short valueLength) throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException {
        theHandler.appendTLV(tag, tagPrefix, value, valueOffset, valueLength);
    }
}
