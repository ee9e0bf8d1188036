package uicc.usim.toolkit;

import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.ToolkitException;

/**
 * The <code>USATEnvelopeHandler</code> interface: the USIM toolkit view of the current ENVELOPE,
 * with the offsets and lengths of the short message and of its secured data.
 */
public interface USATEnvelopeHandler extends EnvelopeHandler {

	public short getTPUDLOffset() throws ToolkitException;

	public short getSecuredDataOffset() throws ToolkitException;

	public short getSecuredDataLength() throws ToolkitException;

	public short getUserDataLength() throws ToolkitException;

	public short getShortMessageOffset() throws ToolkitException;

	public short getShortMessageLength() throws ToolkitException;
}
