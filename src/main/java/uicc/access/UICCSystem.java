package uicc.access;

import com.garbebex.care.Care;

import javacard.framework.AID;
import javacard.framework.SystemException;

/**
 * The <code>UICCSystem</code> class provides factory methods to build
 * <code>FileView</code> objects.
 * 
 */
public class UICCSystem {

    /**
     * Private constructor: the class only offers static factory methods and is never instantiated.
     */
    private UICCSystem() {
    }

    /**
     * Return an UICC <code>FileView</code>. The new <code>FileView</code>
     * is bound to the UICC <code>FileView</code>.
     *
     * @param bType one of the following constants:
     *              <ul>
     *              <li><code>FileView.ACCESS_SELECT</code></li>
     *              <li><code>FileView.ACCESS_SEEK</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_READ_RECORD_NUMBER</code></li>
     *              </ul>
     *              <code>FileView.ACCESS_WRITE</code> and 
     *              <code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code> 
     *              are not allowed.
     * @return the generic UICC <code>FileView</code> object.
     * @throws SystemException with the following reason codes:
     *         <ul>
     *         <li><code>SystemException.ILLEGAL_VALUE</code> if the
     *         <code>bType</code> is not well defined</li>
     *         <li><code>SystemException.NO_FILE_VIEW_AVAILABLE</code> if no
     *         more free <code>FileView</code> is available</li>
     *         </ul>
     */
    public static FileView getTheUICCView(byte bType) throws SystemException {
        // All factories here draw from the one shared pool Care.freeFileView. Each successful call
        // takes a view from it, and the bType check and NO_FILE_VIEW_AVAILABLE are left to the
        // pool.
        return Care.freeFileView.getFileView(bType);
    }

    /**
	 * Return an <code>FileView</code>. The returned <code>FileView</code> is 
     * bound to the target <code>FileView</code>. The target 
     * <code>FileView</code> is identified by its AID. The AID is the AID 
     * registered in the EF<sub>DIR</sub> file.    
     * 
     * @param targetAID the target AID
     * @param bType one of the following constants:
     *              <ul>
     *              <li><code>FileView.ACCESS_SELECT</code></li>
     *              <li><code>FileView.ACCESS_SEEK</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_READ_RECORD_NUMBER</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code></li>
     *              <li><code>FileView.ACCESS_WRITE</code> to ODF</li>
     *              </ul>
     * @return the AID specific <code>FileView</code> object.
     * @throws NullPointerException if the <code>targetAID</code> is null
     * @throws SystemException with the following reason codes:
     *         <ul>
     *         <li><code>SystemException.ILLEGAL_VALUE</code> if the
     *         <code>bType</code> is not well defined</li>
     *         <li><code>SystemException.NO_FILE_VIEW_AVAILABLE</code> if no
     *         more free <code>FileView</code> is available</li>
     *         </ul>
     */
    public static FileView getTheFileView(AID targetAID, byte bType) 
    throws NullPointerException, SystemException {
        // No checks are done in this method. The null test on targetAID and the allowed bType
        // values are left to the pool call.
        return Care.freeFileView.getFileView(targetAID, bType);
    }

    /**
     * Return an UICC <code>FileView</code> selected with a SELECT PATH
     * FROM MF command. The new <code>FileView</code> is bound to the UICC
     * <code>FileView</code>.
     *
     * @param byteArray selection path as specified in the SELECT FILE APDU.
     *        This buffer shall have a length higher or equals to 
     *        <code>bOffset + bLength</code>.
     * @param bOffset the offset in the <code>byteArray</code>
     * @param bLength the selection path length. 
     * @param bType one of the following constants:
     *              <ul>
     *              <li><code>FileView.ACCESS_SELECT</code></li>
     *              <li><code>FileView.ACCESS_SEEK</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_READ_RECORD_NUMBER</code></li>
     *              </ul>
     *              <code>FileView.ACCESS_WRITE</code> and 
     *              <code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code> 
     *              are not allowed.
     * @return the selected <code>FileView</code> object.
     * @throws NullPointerException if the <code>byteArray</code> is null.
     * @throws ArrayIndexOutOfBoundsException if one of the following cases occurs:
     *         <ul>
     *         <li><code>bOffset</code> is less than 0</li>
     *         <li><code>bLength</code> is less than 0</li>
     *         <li><code>(bOffset + bLength)</code> is greater than the length
     *            of the <code>byteArray</code></li>
     *         </ul>
     * @throws SystemException with the following reason codes:
     *         <ul>
     *         <li><code>SystemException.ILLEGAL_VALUE</code> if the
     *         <code>bType</code> is not well defined</li>
     *         <li><code>SystemException.NO_FILE_VIEW_AVAILABLE</code> if no
     *         more free <code>FileView</code> is available</li>
     *         </ul>
     */
    public static FileView getTheFileView(byte[] byteArray, short bOffset,
            byte bLength, byte bType) throws NullPointerException, 
            ArrayIndexOutOfBoundsException, SystemException {
            // bLength is a byte, so the longest selection path that can be passed is 127 bytes.
            // The offset and length bounds checks happen in the pool call, not here.
            return Care.freeFileView.getFileView(byteArray, bOffset, bLength, bType);
    }
}
