package uicc.toolkit;

/**
 * The <code>BERTLVEditHandler</code> interface: an editable BER-TLV handler whose tag can be set.
 */
public interface BERTLVEditHandler extends BERTLVViewHandler, EditHandler {

	public void setTag(byte bBERTag);
}
