package uicc.access.bertlvfile;

import uicc.access.FileView;

/**
 * The <code>BERTLVFileView</code> interface extends the 
 * <code>FileView</code> interface with access to files that 
 * are BER-TLV structured.
 */
public interface BERTLVFileView extends FileView {

	/**
	 * Retrieve the value of the data object with the given tag, starting at
	 * <code>valueOffset</code>, into the <code>dstArray</code> byte array.
	 * 
	 * @param tag the tag of the searched data object.
	 * @param valueOffset the offset in the value field of the data object.
	 * @param dstArray byte array where the data are copied.
	 * @param dstOffset the offset in the <code>dstArray</code>.
	 * @param maxLength the maximum number of bytes to copy.
	 * @return the length of the retrieved data.
	 */
	public int retrieveData(int tag, int valueOffset, byte[] dstArray, short dstOffset, short maxLength);

	/**
	 * Get the list of tags of the data objects currently present in the file.
     *
	 * @param tagType    type of tag to be filtered.
	 * @param tagList    the array receiving the tags; it must have a length
	 *        equal or greater than <code>offset + maxTags</code>.
	 * @param offset     the offset in the <code>tagList</code> array
	 * @param maxTags    maximum number of tags.
	 * @return the number of tags.
	 */
	 public int getTAGList(byte tagType, int[] tagList, short offset, short maxTags);
	   
	/**
	 * Store data of the data object with the given tag into the file.
	 * 
	 * @param tag         the tag of the data object.
	 * @param mode        the storage mode.
	 * @param valueOffset the offset in the value field of the data object.
	 * @param srcArray    the array containing the data to be stored.
	 * @param srcOffset   the offset in the <code>srcArray</code>.
	 * @param srcLength   number of bytes to be stored.
	 * @return the result of the storage operation.
	 */
	public int setData(int tag, byte mode, int valueOffset, byte[] srcArray, short srcOffset, short srcLength);

	/**
	 * Deletes the data object with the given tag from the file.
     *
	 * @param tag the tag of the data object to delete.
	 */
	public void deleteData(int tag);
}
