package uicc.toolkit;

import javacard.framework.Shareable;

/**
 * The <code>ToolkitInterface</code> interface: implemented by a toolkit application, whose
 * <code>processToolkit</code> the toolkit framework calls with each event the application is
 * registered to.
 */
public interface ToolkitInterface extends Shareable {

	public void processToolkit(short event) throws ToolkitException;
}
