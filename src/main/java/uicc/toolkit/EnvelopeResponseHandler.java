package uicc.toolkit;

import javacard.framework.APDUException;

/**
 * The <code>EnvelopeResponseHandler</code> interface: the data an application returns in the
 * response of the current ENVELOPE command, sent with <code>post</code>.
 */
public interface EnvelopeResponseHandler extends EditHandler {

	public void post(boolean value) throws APDUException, ToolkitException;

	public void postAsBERTLV(boolean value, byte tag) throws APDUException, ToolkitException;
}
