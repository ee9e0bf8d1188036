package uicc.toolkit;

/**
 * The <code>BERTLVViewHandler</code> interface: a <code>ViewHandler</code> whose TLV list is the
 * value of one BER-TLV.
 */
public interface BERTLVViewHandler extends ViewHandler {

	public byte getTag();

	public short getSize();
}
