package uicc.access.fileadministration;

import com.garbebex.care.Care;

import javacard.framework.AID;
import javacard.framework.SystemException;

/**
 * The <code>AdminFileViewBuilder</code> builds <code>AdminFileView</code>
 * instances that provide an access to the UICC AdminView, AID specific 
 * AdminView and administrative access to CurrentView.
 * <p>
 * The <code>FileView.ACCESS_WRITE</code> and  
 * <code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code> constants are 
 * allowed as a FileView type when instantiating an <code>AdminFileView</code>.
 */
public class AdminFileViewBuilder {

    /**
     * Private constructor: only the static builders are used.
     */
    private AdminFileViewBuilder() {
    }

    /**
     * Return an UICC AdminView. The new <code>AdminFileView</code>
     * is bound to the UICC <code>FileView</code>.
     *
     * @param bType one of the following constants:
     *              <ul>
     *              <li><code>FileView.ACCESS_SEARCH_READ_RECORD_NUMBER</code></li>
     *              <li><code>FileView.ACCESS_WRITE</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code></li>
     *              </ul>
     * @return the generic UICC <code>AdminFileView</code> object.
     * @throws SystemException  with the following reason codes:
     *         <ul>
     *         <li><code>ILLEGAL_VALUE</code> if the <code>bType</code> is not 
     *              well defined</li>
     *         <li><code>BEING_PROCESSED</code> indicates that the current 
     *         file descriptor is already associted with a RECORD, a FILE or 
     *         a TLVFILE, that is it has been selected or searched.</li>
     *         <li><code>NO_FILE_VIEW_AVAILABLE</code> if no more free 
     *         <code>FileView</code> is available</li>
     *         </ul>
     */
    public static AdminFileView getTheUICCAdminFileView(byte bType) 
    throws SystemException {
        // Admin views come from the same Care.freeFileView pool as the plain views in UICCSystem,
        // so both kinds compete for the same free views. Unlike there, ACCESS_WRITE and
        // ACCESS_SEARCH_UPDATE_RECORD_NUMBER are accepted here.
        return Care.freeFileView.getAdminFileView(bType);
    }

    /**
     * Return an AID specific <code>AdminFileView</code>. The identified 
     * <code>FileView</code> is the one bound to the ADF identified thanks to 
     * the given AID. The new <code>AdminFileView</code> is bound to this 
     * <code>FileView</code>.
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
     * @return the AID specific <code>AdminFileView</code> object.
     * @throws NullPointerException if the <code>targetAID</code> is null
     * @throws SystemException  with the following reason codes:
     *         <ul>
     *         <li><code>ILLEGAL_VALUE</code> if the <code>bType</code> is 
     *              not well defined</li>
     *         <li><code>BEING_PROCESSED</code> indicates that the current 
     *         file descriptor is already associted with a RECORD, a FILE or 
     *         a TLVFILE, that is it has been selected or searched.</li>
     *         <li><code>NO_FILE_VIEW_AVAILABLE</code> if no more free 
     *         <code>FileView</code> is available</li>
     *         </ul>
     */
    public static AdminFileView getTheAdminFileView(AID targetAID, byte bType) 
    throws NullPointerException, SystemException {
        // Argument checks are not done in this method. A null targetAID, an unknown bType or an
        // exhausted pool are all reported by the pool call.
        return Care.freeFileView.getAdminFileView(targetAID, bType);
    }

    /**
     * Return an <code>AdminFileView</code> selected with a SELECT PATH FROM MF
     * command. The new <code>AdminFileView</code> is bound to the UICC
     * <code>FileView</code>.
     *
     * @param byteArray selection path as specified in the SELECT FILE APDU.
     *        This buffer shall have a length higher or equals to 
     *        <code>bOffset + bLength</code>.
     * @param bOffset the offset in the <code>byteArray</code>
     * @param bLength the selection path length. The value of 
     *        <code>bLength</code> shall be appropriate to the selection path.
     * @param bType one of the following constants:
     *              <ul>
     *              <li><code>FileView.ACCESS_SELECT</code></li>
     *              <li><code>FileView.ACCESS_SEEK</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_READ_RECORD_NUMBER</code></li>
     *              <li><code>FileView.ACCESS_SEARCH_UPDATE_RECORD_NUMBER</code></li>
     *              <li><code>FileView.ACCESS_WRITE</code> to ODF</li>
     *              </ul>
     * @return the selected <code>AdminFileView</code> object.
     * @throws NullPointerException if the <code>byteArray</code> is null.
     * @throws ArrayIndexOutOfBoundsException if one of the following cases occurs:
     *         <ul>
     *         <li><code>bOffset</code> is less than 0</li>
     *         <li><code>bLength</code> is less than 0</li>
     *         <li><code>(bOffset + bLength)</code> is greater than the length 
     *         of the <code>byteArray</code></li>
     *         </ul>
     * @throws SystemException  with the following reason codes:
     *         <ul>
     *         <li><code>ILLEGAL_VALUE</code> if the <code>bType</code> is not 
     *         well defined</li>
     *         <li><code>NO_FILE_VIEW_AVAILABLE</code> if no more free 
     *         <code>FileView</code> is available</li>
     *         </ul>
     */
    public static AdminFileView getTheAdminFileView(byte[] byteArray,
        short bOffset, byte bLength, byte bType) throws NullPointerException, 
        ArrayIndexOutOfBoundsException, SystemException {     	
        // bLength is a byte, limiting the selection path to 127 bytes. Array bounds and bType are
        // checked by the pool call, as in the other builders.
        return Care.freeFileView.getAdminFileView(byteArray, bOffset, bLength, bType);
    }

}
