package sim.toolkit;

import javacard.framework.Shareable;

/**
 * The <code>ToolkitInterface</code> interface of a sim.toolkit applet: the toolkit framework
 * calls <code>processToolkit</code> with each event the applet is registered to.
 */
public interface ToolkitInterface extends Shareable {

	public void processToolkit(byte event) throws ToolkitException;
}
