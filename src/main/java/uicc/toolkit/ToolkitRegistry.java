/*
 * Declares the registration calls of a toolkit application: the events it is notified of, menu
 * entries, timers, a poll interval, service identifiers and file events. What an allocate, init or
 * register call sets up is given back or changed through the matching release, change or
 * deregister call, with the value or arguments that call used. All methods but isEventSet and
 * getPollInterval declare TransactionException.
 */
package uicc.toolkit;

import javacard.framework.SystemException;
import javacard.framework.TransactionException;

import uicc.access.FileView;

/**
 * The <code>ToolkitRegistry</code> interface: how a toolkit application registers to events and
 * manages its menu entries, timers, poll interval, service identifiers and file events. The
 * object is returned by <code>ToolkitRegistrySystem.getEntry()</code>.
 */
public interface ToolkitRegistry {

	public void setEvent(short event) throws ToolkitException, TransactionException;

	/**
	 * Takes length event codes from eventList starting at offset, where offset and length count
	 * shorts.
	 */
	public void setEventList(short[] eventList, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;

	public void clearEvent(short event) throws ToolkitException, TransactionException;

	public boolean isEventSet(short event);

	public void disableMenuEntry(byte id) throws ToolkitException, TransactionException;

	public void enableMenuEntry(byte id) throws ToolkitException, TransactionException;

	/**
	 * The returned byte id is what disableMenuEntry, enableMenuEntry, changeMenuEntry and
	 * setMenuEntryTextAttribute take to address this entry.
	 */
	public byte initMenuEntry(byte[] menuEntry, short offset, short length, byte nextAction,
			boolean helpSupported, byte iconQualifier, short iconIdentifier)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;

	public void changeMenuEntry(byte id, byte[] menuEntry, short offset, short length, byte nextAction,
			boolean helpSupported, byte iconQualifier, short iconIdentifier)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;

	/**
	 * The returned byte is the identifier releaseTimer takes.
	 */
	public byte allocateTimer() throws ToolkitException, TransactionException;

	public void releaseTimer(byte timerIdentifier) throws ToolkitException, TransactionException;

	public void requestPollInterval(short duration) throws ToolkitException, TransactionException;

	public short getPollInterval();

	public byte allocateServiceIdentifier() throws ToolkitException, TransactionException;

	public void releaseServiceIdentifier(byte serviceIdentifier) throws ToolkitException, TransactionException;

	/**
	 * The file list is given by offset and short length, the ADF AID by offset and a byte length;
	 * deregisterFileEvent takes the same arguments to undo it.
	 */
	public void registerFileEvent(short fileEvent, byte[] baFileList, short sOffset1, short sLength1,
			byte[] baADFAid, short sOffset2, byte bLength2) throws ToolkitException, NullPointerException,
			ArrayIndexOutOfBoundsException, TransactionException, SystemException;

	public void deregisterFileEvent(short fileEvent, byte[] baFileList, short sOffset1, short sLength1,
			byte[] baADFAid, short sOffset2, byte bLength2) throws ToolkitException, NullPointerException,
			ArrayIndexOutOfBoundsException, TransactionException, SystemException;

	/**
	 * Names the files through a FileView instead of a byte list.
	 */
	public void registerFileEvent(short fileEvent, FileView aFileView)
			throws ToolkitException, NullPointerException, TransactionException;

	public void deregisterFileEvent(short fileEvent, FileView aFileView)
			throws ToolkitException, NullPointerException, TransactionException;

	/**
	 * Takes the same byte id as changeMenuEntry, with the attribute bytes at offset for length.
	 */
	public void setMenuEntryTextAttribute(byte id, byte[] textAttribute, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;
}
