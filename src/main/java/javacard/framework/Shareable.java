package javacard.framework;

/**
 * Marks an object that an applet hands to another context through getShareableInterfaceObject.
 */
public interface Shareable {
}
