package javacard.framework;

/**
 * Implemented by an applet that may be selected on several logical channels at once. The runtime
 * calls these instead of Applet.select() and Applet.deselect() while the applet is active on
 * another channel.
 */
public interface MultiSelectable {

	public boolean select(boolean appInstAlreadyActive);

	public void deselect(boolean appInstStillActive);
}
