package com.garbebex.care;

/**
 * UICC correlative configuration parameters
 */
public class UiccConfig {

	/**
	 * UICC channel number.
	 */
	public static final byte CHANNEL_MAX_NUM = 4;
	
	/**
	 * Maximum number of DF level.
	 */
	public static final byte MAX_DF_LEVEL = 4;

	/**
	 * Proactive command sent timing:
	 * 0-Driven by previous command
	 * 1-Driven by timer
	 */
	public static final short SYS_PROA_CMD_SEND_TIME = 1;
	/**
	 * The maximum acceptable length for POST data.
	 */
	public static final short POST_MAX_LEN = 256;
	/** The length of envelop handler buffer. */
	public static final short ERH_LENGTH = 356;

	/** The length of background envelope handler. */
	public static final short BACK_EVENT_BUF_LENGTH = 512;
	/**
	 * The maximum number of concatenated CBDL messages.
	 */
	public static final short CBDL_CONCAT_MAX_NUM = 15;
	/** The amount of user menu on uicc card. */
	public static final short MENU_MAX_NUM = 50;
	/**
	 * Array length of tar value which correspond to each applet instance.
	 */
	public static final short TAR_MAX_NUM = 50;
	/**
	 * The preserved space for storing extended file update information.
	 */
	public static final short EXT_FILE_UPD_INFO_LENGTH = 200;
	/** The amount of file view table. */
	public static final short FILE_VIEW_MAX_NUM = 64;

	/**
	 * The maximum of buildHandler. the max amount of buildHandler
	 */
	public static final short BUILD_HANDLER_MAX_NUM = 30;
	/** Batchs number of ppdl, in uicc application. */
	public static final short PPDL_ALL_BATCH_BLOCK_MAX_NUM = 27;

	/** Max concat number for ppdl, in uicc application. */
	public static final short PPDL_CONCAT_MAX_NUM = 9;

	/** Max batch number for ppdl. */
	public static final byte PPDL_BATCH_MAX_NUM = 3;
	
	/**
	 * Phonebook file number
	 */
	public static final short PHONEBOOK_NUM = 5;

	/**
	 * Set to true; as a static final constant it is copied into every class that reads it, so a
	 * change takes effect only once those classes are rebuilt.
	 */
	public static final boolean FULL_AUTH_FLAG = true;
}
