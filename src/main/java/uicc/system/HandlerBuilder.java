package uicc.system;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.care.BERTLVEditHandlerData;
import com.garbebex.care.EditHandlerData;
import com.garbebex.care.Handler;

import javacard.framework.SystemException;
import javacard.framework.Util;

import uicc.toolkit.ToolkitException;
import uicc.toolkit.ViewHandler;

/**
 * The <code>HandlerBuilder</code> provides factory methods to build
 * <code>ViewHandler</code> objects.
 */
public final class HandlerBuilder {

    /**
     * The <code>EDIT_HANDLER</code> constant specifies the usage of an EditHandler.
     */
    public static final byte EDIT_HANDLER = 1;
    /**
     * The <code>BER_EDIT_HANDLER</code> constant specifies the usage of an
     * BERTLVEditHandler.
     */
    public static final byte BER_EDIT_HANDLER = 2;

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HandlerBuilder() {
    }

    /**
     * This method builds an empty TLVHandler view.
     * 
     * @param handlerType one of the following constants:
     *                    <ul>
     *                    <li><code>EDIT_HANDLER</code></li>
     *                    <li><code>BER_EDIT_HANDLER</code></li>
     *                    </ul>
     * @param capacity the allocated size of the handler buffer.
     * @return a TLVHandler view's object, or null if no more free handler
     *         is available
     * @throws SystemException with the following reason codes:
     *         <ul>
     *         <li><code>ILLEGAL_VALUE</code> if the <code>handlerType</code> 
     *         is not well defined or the capacity is negative</li>
     *         </ul>
     */    
    public static ViewHandler buildTLVHandler(byte handlerType, short capacity) 
    throws SystemException {
    	// Always assigned by the switch below, because the type check only lets EDIT_HANDLER or
    	// BER_EDIT_HANDLER through.
    	EditHandlerData editHandlerData = null;

    	// Both conditions must hold. A zero capacity is accepted and yields an empty handler
    	// buffer; any other type or a negative capacity ends in ILLEGAL_VALUE.
    	if ((handlerType == EDIT_HANDLER || handlerType == BER_EDIT_HANDLER) && 
    		capacity >= 0) {
    		//find a free HandlerData 
    		byte index = -1;
    		// Scans the 30 bytes at offsets 30..59 of Handler.hdlByteEepBuf. A byte equal to -1
    		// marks a free slot, and the first free one wins.
    		for (byte i = 0; Handler.BUILD_HANDLER_MAX_NUM > i; ++ i) {
    			if (-1 == Handler.hdlByteEepBuf[(short)(Handler.BUILD_HDL_APPID_BUF_OFF + i)]) {
    				// Slot i becomes handler index i + 5, so indices run 5..34. For example, a
    				// free byte at offset 32 (i = 2) gives index 7.
    				index = (byte)(i + 5);
    				// The slot belongs to the building applet until Handler.delAppBuildHlr frees it.
    				Handler.hdlByteEepBuf[(short)(Handler.BUILD_HDL_APPID_BUF_OFF + i)] = NativeMethods.getCurrentAppID();
    				break;
    			}
    		}
    		if (-1 == index) {
    			// When all 30 slots are taken this returns null instead of throwing, so callers
    			// must test the result.
    			return null;
    		}

    		byte []buffer = new byte[capacity];
    		switch (handlerType) {
    		case EDIT_HANDLER:
    			editHandlerData = new EditHandlerData();    			
    			break;
    		case BER_EDIT_HANDLER:
    			editHandlerData = new BERTLVEditHandlerData();    			
    			break;
    		// Not reached: the check above already restricted handlerType to the two cases.
    		default:
    			break;
    		}    			    		
    		editHandlerData.initViewHandler(index, buffer);

    		/*
    		 * at the beginning, the length of availability set is 0
    		 */
    		editHandlerData.theHandler.resetAvailabilitySetSize((short)0);
    		
    		// The returned object is the EditHandlerData itself, which is used as the ViewHandler.
    		return editHandlerData;
    	} else {
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}    	
    	// Only reached after throwIt, which always throws. The return just satisfies the compiler.
    	return null;
    }

    /**
     * This method builds a TLVHandler view. The data stored at the specified
     * offset in the specified buffer is copied into the new handler.
     * 
     * @param handlerType one of the following constants:
     *                    <ul>
     *                    <li><code>EDIT_HANDLER</code></li>
     *                    <li><code>BER_EDIT_HANDLER</code></li>
     *                    </ul>
     * @param capacity  the allocated size of the handler buffer.
     * @param srcBuffer the buffer from which the TLV data is read.
     * @param srcOffset the offset of the TLV data.
     * @param bLength   the length of the data.
     * @return a TLVHandler view's object, or null if no more free handler
     *         is available
     * @throws ArrayIndexOutOfBoundsException if one of the following occurs:
     *         <ul>
     *         <li><code>srcOffset</code> is less than 0</li>
     *         <li><code>bLength</code> is less than 0</li>
     *         <li><code>(srcOffset + bLength)</code> is greater than the length of the 
     *         <code>srcBuffer</code></li>
     *         </ul>
     * @throws SystemException with the following reason code:
     *         <ul>
     *         <li><code>ILLEGAL_VALUE</code> if the <code>handlerType</code> is not 
     *              well defined</li>
     *         </ul>
     * @throws NullPointerException if <code>srcBuffer</code> is null.
     */
    public static ViewHandler buildTLVHandler(byte handlerType, short capacity, 
        byte []srcBuffer, short srcOffset, short bLength) 
        throws ArrayIndexOutOfBoundsException, SystemException, 
        NullPointerException, ToolkitException {
    			
    	// The cast holds for both types, since BERTLVEditHandlerData is assignable to
    	// EditHandlerData. handlerType and capacity are validated by the call.
    	EditHandlerData aHandler	= (EditHandlerData)buildTLVHandler(handlerType, capacity);
    	// No free handler slot: null, as from the two-argument builder.
    	if (aHandler == null) return null;
    			    			
    	// The data is copied to offset 0 of the new handler buffer. If bLength is larger than
    	// capacity, the copy throws ArrayIndexOutOfBoundsException. The copy is non-atomic, so an
    	// interrupted copy leaves partial data.
    	Util.arrayCopyNonAtomic(srcBuffer, srcOffset,
        		aHandler.theHandler.buffer, (short)0, bLength);
        		
        // The availability set size becomes the copied length, replacing the 0 set by the
        // two-argument builder.
        aHandler.theHandler.resetAvailabilitySetSize(bLength); 
        
        return aHandler;    	
    }

}
