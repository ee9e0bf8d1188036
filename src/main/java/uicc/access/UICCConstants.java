package uicc.access;

/**
 * Constants of the UICC file system (ETSI TS 102 241): the file identifiers that
 * <code>FileView.select</code> treats specially.
 */
public interface UICCConstants {

	/** The MF; selectable only in a UICC view. */
	public static final short FID_MF = (short) 0x3F00;
}
