package uicc.access.fileadministration;

import javacard.framework.TransactionException;

import uicc.access.FileView;
import uicc.access.UICCException;
import uicc.toolkit.ViewHandler;

/**
 * The <code>AdminFileView</code> interface adds file administration (ETSI TS 102 241) to a
 * <code>FileView</code>: create, delete and resize, under the current DF. The
 * <code>ViewHandler</code> holds the FCP TLVs of the CREATE FILE / RESIZE FILE command data.
 */
public interface AdminFileView extends FileView {

	public void createFile(ViewHandler viewHandler)
			throws NullPointerException, UICCException, AdminException, TransactionException;

	public void deleteFile(short fid) throws UICCException, TransactionException;

	public void resizeFile(ViewHandler viewHandler)
			throws NullPointerException, UICCException, AdminException, TransactionException;
}
