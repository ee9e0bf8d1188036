package uicc.access.bertlvfile;

import uicc.access.fileadministration.AdminFileView;

/**
 * The <code>AdminBERTLVFileView</code> interface extends the 
 * <code>BERTLVFileView</code> interface with the AdminView aspects 
 * inherited from <code>AdminFileView</code> interface.
 * @see BERTLVFileView
 * @see AdminFileView
 */
public interface AdminBERTLVFileView extends BERTLVFileView, AdminFileView {
}
