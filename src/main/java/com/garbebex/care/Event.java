/*
 * Keeps the toolkit event state of the card runtime and dispatches each event to the applets that
 * registered for it. A caller first stores the event id and trigger id with setCurEventIdTrigId or
 * setCurEventIdTrigIdEhTag. triggerOneOrList, called directly or through eventTriggerBack for the
 * back loop, then builds the handler status from the event's config byte in wdEventCfgBuf, calls
 * triggerApplet for one app or for a RAM copy of the event's app list, and ends with
 * clearEventTrigger. State is split between two loops chosen by Care.isLoop1(): each has its own
 * event id and six-byte slot in Care.byteRamBuf, while the trigger id, service bits and BIP
 * channel owners are single bytes both loops share. Persistent registries hold per-event app lists
 * in EventTableBuf, timer and service owners and the proactive-handler-available queue in
 * eventByteEepBuf, and TAR records in tarBuf, so initEvent must run before any of them is used.
 */
package com.garbebex.care;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.ToolKitAppletInfo;
import com.sun.javacard.impl.WDAPDUComm;
import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.toolkit.ToolkitException;

import uicc.toolkit.ToolkitInterface;

/**
 * This class is used to process envelope command. This class contains all events
 * data structure and all envelop command setting, getting operation.
 *
 */
public final class Event {
    /** Event variable. */
    @RamField(type=RamFieldType.RTR)
    static byte g_eventFront;
    /**
     * Event id being handled in the back loop; NO_EVENT (0) makes eventTriggerBack return at once.
     * g_eventFront holds the same for the front loop, and getCurEventId picks between the two with
     * Care.isLoop1().
     */
    @RamField(type=RamFieldType.RTR)
    static byte g_eventBack;

    /***Parameters*****************************************************************************************/
    public static final short SYS_PROA_CMD_SEND_TIME = (short) 0x0004;
    public static final short POST_MAX_LEN = (short) 256;
    /**
     * Number of four-byte records in tarBuf, so tarBuf is 50 × 4 = 200 bytes.
     */
    public static final short TAR_MAX_NUM = (short) 50;
    public static final byte PPDL_BATCH_MAX_NUM = 3;
    /**
     * Matches the 34 entries of wdEventCfgBuf, wd ids 0x00 to 0x21.
     */
    public static final byte WD_EVENT_MAX_NUM = 34;
    /** Number of entries in the event table. */
    public static final byte EVENT_MAX_NUM_IN_TABLE = 27;
    public static final short EVENT_ID_MIN = (short) 0xFF80;
    public static final short EVENT_ID_MAX = (short) 0x007F;

    /***Event ID******************************************************************************************/

    /**
     * Unrecognized event id.
     */
    public static final byte EVENT_ID_UNRECOGNIZED_ENV = (byte) 0xFF;

    /**
     * Profile download event id.
     */
    public static final byte EVENT_ID_PROFILE_DOWNLOAD = (byte) 0x01;

    /**
     * Format sms pp download id.
     */
    public static final byte EVENT_ID_FORMAT_SMS_PP_ENV = (byte) 0x02;

    /**
     * Format sms pp update id.
     */
    public static final byte EVENT_ID_FORMAT_SMS_PP_UPD = (byte) 0x03;

    /**
     * Unformat sms pp download id.
     */
    public static final byte EVENT_ID_UNFORMAT_SMS_PP_ENV = (byte) 0x04;

    /**
     * Unformat sms pp update id.
     */
    public static final byte EVENT_ID_UNFORMAT_SMS_PP_UPD = (byte) 0x05;

    /**
     * Unformat sms cb id.
     */
    public static final byte EVENT_ID_UNFORMAT_SMS_CB = (byte) 0x06;

    /**
     * Menu selection id.
     */
    public static final byte EVENT_ID_MENU_SEL = (byte) 0x07;

    /**
     * Menu selection help event id.
     */
    public static final byte EVENT_ID_MENU_SEL_HELP = (byte) 0x08;

    /**
     * Call control event id.
     */
    public static final byte EVENT_ID_CALL_CONTROL = (byte) 0x09;

    /**
     * Mo_Sms control event id.
     */
    public static final byte EVENT_ID_MO_SMS_CONTROL = (byte) 0x0A;

    /**
     * Timer expiration event id.
     */
    public static final byte EVENT_ID_TIMER_EXPIRATION = (byte) 0x0B;

    /**
     * MT call event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_MT_CALL = (byte) 0x0C;

    /**
     * Call connected event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_CALL_CONNECTED = (byte) 0x0D;

    /**
     * Call disconnect id.
     */
    public static final byte EVENT_ID_EVENTDOWN_CALL_DISCONN = (byte) 0x0E;

    /**
     * Location status event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_LOC_STATUS = (byte) 0x0F;

    /**
     * User activity event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_USER_ACT = (byte) 0x10;

    /**
     * Idle screen event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_IDLE_SCREEN = (byte) 0x11;

    /**
     * Card reader event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_CARD_READER = (byte) 0x12;

    /**
     * Status command event id.
     */
    public static final byte EVENT_ID_STATUS_COMMAND = (byte) 0x13;

    /**
     * Language selection id.
     */
    public static final byte EVENT_ID_EVENTDOWN_LANGUAGE_SEL = (byte) 0x14;

    /**
     * Browser terminate event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_BROWSER_TER = (byte) 0x15;

    /**
     * Data available event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_DATA_AVAIL = (byte) 0x16;

    /**
     * Channel status event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_CHANNEL_STATUS = (byte) 0x17;

    /**
     * Formatted CB message id.
     */
    public static final byte EVENT_ID_FORMAT_SMS_CB = (byte) 0x18;

    /**
     * Access technology change event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_ACCESS_TEC = (byte) 0x19;

    /**
     * Display parameters change event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_DISPLAY_CHANGE = (byte) 0x1A;

    /**
     * Local connection event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_LOCAL_CONNECT = (byte) 0x1B;

    /**
     * Network search mode event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_NETWORK_SEARCH = (byte) 0x1C;

    /**
     * Browsing event id.
     */
    public static final byte EVENT_ID_EVENTDOWN_BROWSING = (byte) 0x1D;

    /**
     * Proactive handler available event id.
     */
    public static final byte EVENT_ID_PROACTIVE_HANDLER_AVAIL = (byte) 0x7B;

    /**
     * Ext file update event id.
     */
    public static final byte EVENT_ID_EXT_FILE_UPDATE = (byte) 0x7C;

    /**
     * Application desel event id.
     */
    public static final byte EVENT_ID_APP_DESEL = (byte) 0x7E;

    /**
     * Application first com atr event id.
     */
    public static final byte EVENT_ID_APP_FIRST_COM_ATR = (byte) 0x7F;
    /***WDEVENT ID******************************************************************************************/

    /**
     * Wd event id MT call for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_MT_CALL = 0x00;

    /**
     * Wd event id call connected for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_CALL_CONNECTED = 0x01;

    /**
     * Wd event id call disconn for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_CALL_DISCONN = 0x02;

    /**
     * Wd event id location status for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_LOC_STATUS = 0x03;

    /**
     * Wd event id user activity for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_USER_ACT = 0x04;

    /**
     * Wd event id idle screen activity for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_IDLE_SCREEN = 0x05;

    /**
     * Wd event id card reader status for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_CARD_READER = 0x06;

    /**
     * Wd event id language select for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_LANGUAGE_SEL = 0x07;

    /**
     * Wd event id browser terminate for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_BROWSER_TER = 0x08;

    /**
     * Wd event id access tec for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_ACCESS_TEC = 0x09;

    /**
     * Wd event id display change for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_DISPLAY_CHANGE = 0x0A;

    /**
     * Wd event id network search for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_NETWORK_SEARCH = 0x0B;

    /**
     * Wd event id browsing for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_BROWSING = 0x0C;

    /**
     * Wd event id profile download for Caresim.
     */
    public static final byte WDEVENT_ID_PROFILE_DOWNLOAD = 0x0D;

    /**
     * Wd event id unformatted sms pp envelope for Caresim.
     */
    public static final byte WDEVENT_ID_UNFORMATTED_SMS_PP_ENV = 0x0E;

    /**
     * Wd event id unformatted sms pp update for Caresim.
     */
    public static final byte WDEVENT_ID_UNFORMATTED_SMS_PP_UPD = 0x0F;

    /**
     * Wd event id unformatted sms cb for Caresim.
     */
    public static final byte WDEVENT_ID_UNFORMATTED_SMS_CB = 0x10;

    /**
     * Wd event id status command for Caresim.
     */
    public static final byte WDEVENT_ID_STATUS_COMMAND = 0x11;

    /**
     * Wd event id application desel for Caresim.
     */
    public static final byte WDEVENT_ID_APPLICATION_DESELECT = 0x12;

    /**
     * Wd event id first command after atr for Caresim.
     */
    public static final byte WDEVENT_ID_FIRST_COMMAND_AFTER_ATR = 0x13;

    /**
     * Wd event id unrecognized envelope for Caresim.
     */
    public static final byte WDEVENT_ID_UNRECOGNIZED_ENVELOPE = 0x14;

    /**
     * Wd event id formatted sms pp envelope for Caresim.
     */
    public static final byte WDEVENT_ID_FORMATTED_SMS_PP_ENV = 0x15;

    /**
     * Wd event id formatted sms pp update for Caresim.
     */
    public static final byte WDEVENT_ID_FORMATTED_SMS_PP_UPD = 0x16;

    /**
     * Wd event id event data available for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_DATA_AVAIL = 0x17;

    /**
     * Wd event id channel status for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_CHANNEL_STATUS = 0x18;

    /**
     * Wd event id format sms cb for Caresim.
     */
    public static final byte WDEVENT_ID_FORMATTED_SMS_CB = 0x19;

    /**
     * Wd event id external file update for Caresim.
     */
    public static final byte WDEVENT_ID_EXT_FILE_UPDATE = 0x1A;

    /**
     * Wd event id menu selection for Caresim.
     */
    public static final byte WDEVENT_ID_MENU_SEL = 0x1B;

    /**
     * Wd event id menu selection help for Caresim.
     */
    public static final byte WDEVENT_ID_MENU_SEL_HELP = 0x1C;

    /**
     * Wd event id call control for Caresim.
     */
    public static final byte WDEVENT_ID_CALL_CONTROL = 0x1D;

    /**
     * Wd event id mo sms control for Caresim.
     */
    public static final byte WDEVENT_ID_MO_SMS_CONTROL = 0x1E;

    /**
     * Wd event id timer expiration for Caresim.
     */
    public static final byte WDEVENT_ID_TIMER_EXPIRATION = 0x1F;

    /**
     * Wd event id local connection for Caresim.
     */
    public static final byte WDEVENT_ID_EVENTDOWN_LOCAL_CONNECT = 0x20;

    /**
     * Wd event id proactive handler available for Caresim.
     */
    public static final byte WDEVENT_ID_PROACTIVE_HANDLER_AVAIL = 0x21;

    /***post********************************************************************************************/
    public static final byte POST_UICC_SW = 0;
    public static final byte POST_UICC_BER = 1;
    public static final byte POST_SIM_SW = 2;
    public static final byte POST_SIM_BER = 3;

    /***spi2*******************************************************************************************/
    public static final byte BACKUP_PHBUF = 0;
    public static final byte NO_BACKUP_PHBUF = 1;

    /***Terminal response result mode*****************************************************************/
    public static final byte GET_RESULT_SYSTEM = 0;
    public static final byte GET_RESULT_APP = 1;

    /***CMD ID*****************************************************************************************/
    /** set up menu command id. */
    public static final byte CMD_TYPE_SET_UP_MENU = (byte) 0x25;
    /** set up event list command id. */
    public static final byte CMD_TYPE_SET_UP_EVENT_LIST = (byte) 0x05;
    /** poll interval command id. */
    public static final byte CMD_TYPE_POLL_INTER = (byte) 0x03;
    /** poll off command id. */
    public static final byte CMD_TYPE_POLL_OFF = (byte) 0x04;
    /** timer management command id. */
    public static final byte CMD_TYPE_TIMER_MNG = (byte) 0x27;
    /** declare service command id. */
    public static final byte CMD_TYPE_DECLARE_SERV = (byte) 0x47;
    /** send data command id. */
    public static final byte CMD_TYPE_SEND_DATA = (byte) 0x43;
    /** receive data command id. */
    public static final byte CMD_TYPE_RECEIVE_DATA = (byte) 0x42;
    /** close channel command id. */
    public static final byte CMD_TYPE_CLOSE_CHANNEL = (byte) 0x41;
    /** open channel command id. */
    public static final byte CMD_TYPE_OPEN_CHANNEL = (byte) 0x40;

    /***TAG*****************************************************************************************/
    public static final byte CR_BIT = (byte) 0x80;
    public static final byte MASK_NO_CR_BIT = (byte) 0x7F;
    public static final byte TAG_ITEM = (byte) 0x0F;
    public static final byte TAG_ITEM_ID = (byte) 0x10;
    public static final byte TAG_EVENT_LIST = (byte) 0x19;
    public static final byte TAG_TIMER_ID = (byte) 0x24;

    /** CMD TAG*****************************************************************************************/
    public static final byte TAG_CMD_DETAIL = (byte) 0x01;
    public static final byte TAG_DEVICE_ID = (byte) 0x02;
    public static final byte TAG_RESULT = (byte) 0x03;

    /** EVENT TAG*****************************************************************************************/
    public static final byte TAG_ADDRESS = (byte) 0x06;
    public static final byte TAG_TPDU = (byte) 0x0B;
    public static final byte TAG_CB_PAGE = (byte) 0x0C;
    public static final byte TAG_SERVICE_REC = (byte) 0x41;
    public static final byte TAG_CHANNEL_STATUS = (byte) 0x38;

    public static final byte TAG_SEND_SHORT_MSG = (byte) 0x13;
    public static final byte TAG_AID = (byte) 0x2F;

    public static final byte TAG_PROACTIVE_CMD = (byte) 0xD0;
    public static final byte TAG_SMS_PP_DOWNLOAD = (byte) 0xD1;
    public static final byte TAG_CB_DOWNLOAD = (byte) 0xD2;
    public static final byte TAG_INTRA_UICC = (byte) 0xD8;

    /***Result FLAG****************************************************************************************/

    public static final byte TR_RES_CMD_SUCCESS = (byte) 0x00;
    public static final byte TR_RES_CMD_SUCCESS_NO_TON = (byte) 0x09;

    public static final byte TR_RES_USER_TERM = (byte) 0x10;
    public static final byte TR_RES_USER_BACKWARD = (byte) 0x11;
    public static final byte TR_RES_USER_NO_RESPONSE = (byte) 0x12;

    public static final byte TR_RES_TERM_CUR_NO_PROCESS = (byte) 0x20;
    public static final byte TR_RES_CMD_BEYOND_ME = (byte) 0x30;

    /***EVENT CONTROL*****************************************************************************************/

    public static final byte MASK_BUSY_CONFIG = (byte) 0x03;
    /**
     * The low two bits of an event config byte (MASK_BUSY_CONFIG) choose what eventTriggerBack
     * does with a back-loop event: 0 triggers it now, 1 queues it in the store buffer, 2 clears it
     * and throws 0x9300, 3 clears and drops it.
     */
    public static final byte BUSY_REENTRANCE = (byte) 0x00;
    public static final byte BUSY_STORE_BUF = (byte) 0x01;
    public static final byte BUSY_9300 = (byte) 0x02;
    public static final byte BUSY_DO_NOTHING = (byte) 0x03;

    /**
     * Config bits that let setEventHlrStatusTagClearErh grant ERH (ERH_YES) and EH (EH_YES) to the
     * event.
     */
    public static final byte ERH_YES = (byte) 0x04;
    public static final byte EH_YES = (byte) 0x08;

    /**
     * Config bit that lets an applet's 0x9300 reach the status word in triggerApplet, provided the
     * event also has a single target.
     */
    public static final byte MASK_CAN_SEND_9300 = (byte) 0x10;
    public static final byte CAN_SEND_9300 = (byte) 0x10;

    /**
     * Config bit that makes the trigger id a wd id whose app list is triggered in turn. The same
     * 0x20 bit is also set in the handler status by triggerOneOrList to mark a single target.
     */
    public static final byte MASK_TRIG_LIST = (byte) 0x20;
    public static final byte TRIG_LIST = (byte) 0x20;

    /***EVENT CONFIG*****************************************************************************************/
    public static final byte EVENT_CONFIG_UNRECOGNIZED_ENV = (byte) 0x3C;
    /**
     * Config bytes combine the bits above. 0x38 is TRIG_LIST, CAN_SEND_9300 and EH with busy 0;
     * 0x3C adds ERH to that; 0x18 is a single-target event with 9300 and EH; 0x0C grants EH and
     * ERH only.
     */
    public static final byte EVENT_CONFIG_PROFILE_DOWNLOAD = (byte) 0x20;
    public static final byte EVENT_CONFIG_FORMAT_SMS_PP_ENV = (byte) 0x1C;
    public static final byte EVENT_CONFIG_FORMAT_SMS_PP_UPD = (byte) 0x08;
    public static final byte EVENT_CONFIG_UNFORMAT_SMS_PP_ENV = (byte) 0x3C;
    public static final byte EVENT_CONFIG_UNFORMAT_SMS_PP_UPD = (byte) 0x28;
    public static final byte EVENT_CONFIG_UNFORMAT_SMS_CB = (byte) 0x38;
    public static final byte EVENT_CONFIG_MENU_SEL = (byte) 0x18;
    public static final byte EVENT_CONFIG_MENU_SEL_HELP = (byte) 0x18;
    public static final byte EVENT_CONFIG_CALL_CONTROL = (byte) 0x0C;
    public static final byte EVENT_CONFIG_MO_SMS_CONTROL = (byte) 0x0C;
    public static final byte EVENT_CONFIG_TIMER_EXPIRATION = (byte) 0x18;
    public static final byte EVENT_CONFIG_EVENTDOWN_MT_CALL = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_CALL_CONNECTED = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_CALL_DISCONN = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_LOC_STATUS = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_USER_ACT = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_IDLE_SCREEN = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_CARD_READER = (byte) 0x38;
    public static final byte EVENT_CONFIG_STATUS_COMMAND = (byte) 0x20;
    public static final byte EVENT_CONFIG_EVENTDOWN_LANGUAGE_SEL = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_BROWSER_TER = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_DATA_AVAIL = (byte) 0x18;
    public static final byte EVENT_CONFIG_EVENTDOWN_CHANNEL_STATUS = (byte) 0x18;
    public static final byte EVENT_CONFIG_FORMAT_SMS_CB = (byte) 0x18;
    public static final byte EVENT_CONFIG_EVENTDOWN_ACCESS_TEC = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_DISPLAY_CHANGE = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_LOCAL_CONNECT = (byte) 0x18;
    public static final byte EVENT_CONFIG_EVENTDOWN_NETWORK_SEARCH = (byte) 0x38;
    public static final byte EVENT_CONFIG_EVENTDOWN_BROWSING = (byte) 0x38;
    public static final byte EVENT_CONFIG_EXT_FILE_UPDATE = (byte) 0x28;
    public static final byte EVENT_CONFIG_APP_DESEL = (byte) 0x28;
    public static final byte EVENT_CONFIG_APP_FIRST_COM_ATR = (byte) 0x20;
    /**
     * 0x23 is TRIG_LIST with busy 3, so a busy back-loop event of this kind is dropped and no EH
     * is granted.
     */
    public static final byte EVENT_CONFIG_PROAC_HANDLER_AVAIL = (byte) 0x23;

    /** App ids registered for call control and MO SMS control. */
    public static byte CallControlAppId = -1;
    /**
     * -1 means no owner; clearAppIdAllEvent resets either one when its app is removed.
     */
    public static byte MoSmsControlAppId = -1;

    /**
     * Each loop owns a six-byte slot in Care.byteRamBuf, front at 44 to 49 and back at 50 to 55.
     * The relative offsets below are added to the slot start, e.g. the back app id sits at 50 + 5
     * = 55.
     */
    public static final short EVENT_FIELD_LEN = (short) 6;
    /** Event data offset.*/
    public static final byte NO_EVENT = (byte) 0x00;
    public static final short EVENT_FRONT_OFF_ = (short) 44;
    public static final short HANDLE_STATUS_OFF = (short) 1;
    public static final short EH_STORE_TYPE_OFF = (short) 2;
    public static final short EH_BIG_ID_OFF = (short) 3;
    public static final short EH_TAG_RELATIVE_OFF = (short) 4;
    public static final short EH_APP_ID_OFF = (short) 5;
    public static final short FRONT_HANDLE_STATUS_OFF = (short) (EVENT_FRONT_OFF_ + HANDLE_STATUS_OFF);
    public static final short FRONT_EH_STORE_OFF = (short) (EVENT_FRONT_OFF_ + EH_STORE_TYPE_OFF);
    public static final short FRONT_EH_BIG_ID_OFF = (short) (EVENT_FRONT_OFF_ + EH_BIG_ID_OFF);
    public static final short FRONT_EH_TAG_OFF = (short) (EVENT_FRONT_OFF_ + EH_TAG_RELATIVE_OFF);
    public static final short FRONT_EH_APP_ID_OFF = (short) (EVENT_FRONT_OFF_ + EH_APP_ID_OFF);
    public static final short EVENT_BACK_OFF_ = (short) (EVENT_FRONT_OFF_ + EVENT_FIELD_LEN);
    public static final short BACK_HANDLE_STATUS_OFF = (short) (EVENT_BACK_OFF_ + HANDLE_STATUS_OFF);
    public static final short BACK_EH_STORE_OFF = (short) (EVENT_BACK_OFF_ + EH_STORE_TYPE_OFF);
    public static final short BACK_EH_BIG_ID_OFF = (short) (EVENT_BACK_OFF_ + EH_BIG_ID_OFF);
    public static final short BACK_EH_TAG_OFF = (short) (EVENT_BACK_OFF_ + EH_TAG_RELATIVE_OFF);
    public static final short BACK_EH_APP_ID_OFF = (short) (EVENT_BACK_OFF_ + EH_APP_ID_OFF);
    /**
     * The trigger id is a single byte shared by both loops, placed right after the back slot at
     * 56.
     */
    public static final short TRIGGER_ID_OFF = (short) 56;
    /**
     * Bit n set means service n (0 to 7) has been declared; the owners of those services live in
     * eventByteEepBuf at SERVICE_BUF_OFF.
     */
    public static final short SERVICE_OFF = (short) 57;
    /**
     * Owner app id per BIP channel: channel n sits at 58 + n - 1 for n = 1 to 7, and 0xFF marks a
     * free channel.
     */
    public static final short BIP_CHANNEL_OFF = (short) 58;
    public static final short BIP_CHANNEL_LENGTH = (short) 7;
    public static final short STORE_BACK_EVENT_NUM_OFF = (short) 65;
    public static final short APP_LIST_RAM_BUF_MAX_NUM = (short) 16;
    /**
     * Per-loop RAM copies of the app list being triggered, 16 bytes each: front at 66 to 81, back
     * at 82 to 97.
     */
    public static final short FRONT_APP_LIST_RAM_OFF = (short) 66;
    public static final short BACK_APP_LIST_RAM_OFF = (short) (FRONT_APP_LIST_RAM_OFF + APP_LIST_RAM_BUF_MAX_NUM);

    /** Handler status masks. */
    public static final byte MASK_CAN_GET_EH = (byte) 0x01;
    public static final byte MASK_CAN_GET_ERH = (byte) 0x02;
    /**
     * 0x02 ^ 0xFF = 0xFD, the mask that clears the ERH bit.
     */
    public static final byte CLEAR_CAN_GET_ERH = (byte) (MASK_CAN_GET_ERH ^ 0xFF);
    public static final byte MASK_CAN_GET_PH = (byte) 0x04;
    public static final byte MASK_CAN_GET_PRH = (byte) 0x08;
    /**
     * This bit is kept across the rebuild in setEventHlrStatusTagClearErh, and
     * sendNotPostPorForPpEnv sends no PoR once it is set.
     */
    public static final byte MASK_SEND_POR = (byte) 0x10;
    public static final byte HAVE_SEND_POR = (byte) 0x10;

    public static final byte MASK_EVENT_SEND_9300 = (byte) 0x20;
    public static final byte EVENT_CAN_SEND_9300 = (byte) 0x20;

    /*** EH buf type.*/
    public static final byte EH_BUF_TYPE_RAM = (byte) 0x00;
    /**
     * Values stored at EH_STORE_TYPE_OFF. eventTriggerBack only queues RAM and SMALL events;
     * clearEventTrigger releases PP batches and clears CB status.
     */
    public static final byte EH_BUF_TYPE_SMALL = (byte) 0x01;
    public static final byte EH_BUF_TYPE_PP = (byte) 0x02;
    public static final byte EH_BUF_TYPE_CB = (byte) 0x03;

    /*** Free pool offset.*/
    public static final short TP_BUF_OFF = (short) 0;
    public static final short TP_BUF_LENGTH = (short) 40;
    /**
     * eventByteEepBuf layout: TP at 0 to 39, timer owners at 40 to 47, service owners at 48 to 55,
     * PHA queue at 56 to 65, backup PH at 66 to 318, temp at 319 to 573, ext file update info at
     * 574 to 773.
     */
    public static final short TIMER_BUF_OFF = (short) (TP_BUF_OFF + TP_BUF_LENGTH);
    public static final short TIMER_BUF_LENGTH = (short) 8;
    public static final short SERVICE_BUF_OFF = (short) (TIMER_BUF_OFF + TIMER_BUF_LENGTH);
    public static final short SERVICE_BUF_LENGTH = (short) 8;
    public static final short PHA_OFF = (short) (SERVICE_BUF_OFF + SERVICE_BUF_LENGTH);
    public static final byte PHA_MAX_NUM = (byte) 10;

    public static final short BACKUP_PH_OFF = (short) (PHA_OFF + PHA_MAX_NUM);
    public static final short BACKUP_PH_LEN = (short) (253);
    public static final short TEMP_BUF_OFF = (short) (BACKUP_PH_OFF + BACKUP_PH_LEN);
    public static final short TEMP_BUF_LEN = (short) (255);

    public static final short EXT_FILE_UPD_INFO_OFF = (short) (TEMP_BUF_OFF + TEMP_BUF_LEN);
    /** 2*20*5. */
    public static final short EXT_FILE_UPD_INFO_LENGTH = (short) (200);
    /**
     * Total is 774 bytes: 40 + 8 + 8 + 10 + 253 + 255 + 200.
     */
    public static final short EVENT_BYTE_EEP_BUF_LEN = (short) (EXT_FILE_UPD_INFO_OFF + EXT_FILE_UPD_INFO_LENGTH);

    /*** TAR buffer. */
    public static final short APPID_TAR_LEN = (short) 4;
    /**
     * Each tarBuf record is four bytes: the app id at 0 (0xFF when free) and the TAR at 1 to 3.
     */
    public static final short APPID_OFF = (short) 0;
    public static final short TAR_OFF = (short) 1;
    public static final short TAR_BUF_LENGTH = (short) (APPID_TAR_LEN * TAR_MAX_NUM);

    public static final byte EH_TAG_NO = (byte) 0;
    /** Event List Table:
     *      One app id list per wd event id; 0xFF marks a free slot.
     *
     *  Lists are ordered by priority level, then by toolkit app number.
     *
     *  */

    public static final byte NEW_EVENT_LIST_LENGTH = (byte) 10;

    /**
     * Slot k holds the byte[] app list for wd id k (0 to 26), or null. Lists are packed from index
     * 0 and end at the first 0xFF. Wd ids 27 to 33 have no slot.
     */
    public static Object[] EventTableBuf;

    public static byte[] eventByteEepBuf;

    /**
     * One config byte per wd id 0 to 33, built in initEvent.
     */
    public static byte[] wdEventCfgBuf;

    public static byte[] tarBuf;

    /**
     * Never let others to generate an object of this class.
     */
    private Event() {
    }

    /**
     * Initialize the Event class.
     */
    static void initEvent() {
        // Slots stay null until an app registers. The ext file update list alone is created up
        // front and empty (all 0xFF), so registering for it only fills a slot.
        EventTableBuf = new Object[EVENT_MAX_NUM_IN_TABLE];
        byte[] extFileEventList = new byte[NEW_EVENT_LIST_LENGTH];
        Util.arrayFillNonAtomic(extFileEventList, (short) 0, NEW_EVENT_LIST_LENGTH, (byte) 0xFF);
        EventTableBuf[WDEVENT_ID_EXT_FILE_UPDATE] = extFileEventList;

        // An array made with new is persistent memory in Java Card, so the timer, service and PHA
        // registries outlive a session. The fill below covers 26 = 8 + 8 + 10 bytes, offsets 40 to
        // 65.
        eventByteEepBuf = new byte[EVENT_BYTE_EEP_BUF_LEN];
        NativeMethods.setJCREentry(eventByteEepBuf, false);
        // timer, service and PHA slots start empty
        Util.arrayFillNonAtomic(eventByteEepBuf, TIMER_BUF_OFF, (short) 26, (byte) 0xFF);

        // Indexed by wd id, so the entry order must follow the WDEVENT_ID_ values (e.g. index 20
        // is WDEVENT_ID_UNRECOGNIZED_ENVELOPE); getEventConfig reads it after convertToWdEventId.
        wdEventCfgBuf = new byte[]{
                EVENT_CONFIG_EVENTDOWN_MT_CALL, /* 0 */
                EVENT_CONFIG_EVENTDOWN_CALL_CONNECTED, /* 1 */
                EVENT_CONFIG_EVENTDOWN_CALL_DISCONN, /* 2 */
                EVENT_CONFIG_EVENTDOWN_LOC_STATUS, /* 3 */
                EVENT_CONFIG_EVENTDOWN_USER_ACT, /* 4 */
                EVENT_CONFIG_EVENTDOWN_IDLE_SCREEN, /* 5 */
                EVENT_CONFIG_EVENTDOWN_CARD_READER, /* 6 */
                EVENT_CONFIG_EVENTDOWN_LANGUAGE_SEL, /* 7 */
                EVENT_CONFIG_EVENTDOWN_BROWSER_TER, /* 8 */
                EVENT_CONFIG_EVENTDOWN_ACCESS_TEC, /* 9 */
                EVENT_CONFIG_EVENTDOWN_DISPLAY_CHANGE, /* 10 */
                EVENT_CONFIG_EVENTDOWN_NETWORK_SEARCH, /* 11 */
                EVENT_CONFIG_EVENTDOWN_BROWSING, /* 12 */
                EVENT_CONFIG_PROFILE_DOWNLOAD, /* 13 */
                EVENT_CONFIG_UNFORMAT_SMS_PP_ENV, /* 14 */
                EVENT_CONFIG_UNFORMAT_SMS_PP_UPD, /* 15 */
                EVENT_CONFIG_UNFORMAT_SMS_CB, /* 16 */
                EVENT_CONFIG_STATUS_COMMAND, /* 17 */
                EVENT_CONFIG_APP_DESEL, /* 18 */
                EVENT_CONFIG_APP_FIRST_COM_ATR, /* 19 */
                EVENT_CONFIG_UNRECOGNIZED_ENV, /* 20 */
                EVENT_CONFIG_FORMAT_SMS_PP_ENV, /* 21 */
                EVENT_CONFIG_FORMAT_SMS_PP_UPD, /* 22 */
                EVENT_CONFIG_EVENTDOWN_DATA_AVAIL, /* 23 */
                EVENT_CONFIG_EVENTDOWN_CHANNEL_STATUS, /* 24 */
                EVENT_CONFIG_FORMAT_SMS_CB, /* 25 */
                EVENT_CONFIG_EXT_FILE_UPDATE, /* 26 */
                EVENT_CONFIG_MENU_SEL, /* 27 */
                EVENT_CONFIG_MENU_SEL_HELP, /* 28 */
                EVENT_CONFIG_CALL_CONTROL, /* 29 */
                EVENT_CONFIG_MO_SMS_CONTROL, /* 30 */
                EVENT_CONFIG_TIMER_EXPIRATION, /* 31 */
                EVENT_CONFIG_EVENTDOWN_LOCAL_CONNECT, /* 32 */
                EVENT_CONFIG_PROAC_HANDLER_AVAIL /* 33 */
        };

        // All 50 records start free; an app byte of 0xFF is what addTar and getTarAppId treat as a
        // free record.
        tarBuf = new byte[TAR_BUF_LENGTH];
        Util.arrayFillNonAtomic(tarBuf, (short) 0, TAR_BUF_LENGTH, (byte) 0xFF);

    }

    /**
     * Trigger application.
     * @param appId App ID
     */
    public static void triggerApplet(byte appId) {
        Applet curApplet = AppletMgr.getApplet(appId);
        curApplet.getShareableInterfaceObject(null, (byte) 0x01);

        byte eventId = 0;

        // In the front loop, handler 3 (used with Handler.phBuf) and handler 4 (used with
        // Handler.prh) are emptied before each applet, so one applet never sees another's
        // proactive command or response.
        if (Care.isLoop1()) {
            eventId = g_eventFront;

            Handler.initHlUseLenCurOffStartOff((byte) 3, (short) 0, (short) 0);
            Handler.initHlUseLenCurOffStartOff((byte) 4, (short) 0, (short) 0);
        } else {
            eventId = g_eventBack;

        }

        // App 0 is skipped only when its state is 0x7F or 0xFF. Any other app must have all three
        // low state bits set and bit 0x80 clear; otherwise it is silently not triggered and the
        // trigger app id is left as it was.
        byte appState = AppletMgr.getAppState(appId);

        if (appId == 0) {
            if ((appState == (byte) 0x7F) || (appState == (byte) 0xFF)) {
                return;
            }
        } else {
            if ((appState & 0x07) != 0x07) {
                return;
            }
            if ((appState & 0x80) == 0x80) {
                return;
            }
        }

        // The app id is recorded in the loop's slot while processToolkit runs, so checkAppPhData,
        // isAppIdNotAllowed and sendReturnPart can tell which app issued a proactive command. It
        // is reset to 0xFF afterwards.
        setCurTriggerAppId(appId);

        try {
            // Both the UICC and the SIM toolkit interfaces are served; an applet implementing
            // neither is marked current and then passed over.
            if (curApplet instanceof ToolkitInterface) {
                ((ToolkitInterface) curApplet).processToolkit((short) eventId);
            } else if (curApplet instanceof sim.toolkit.ToolkitInterface) {
                ((sim.toolkit.ToolkitInterface) curApplet).processToolkit(eventId);
            }
        } catch (ISOException exc) {
            // A 0x9300 thrown by the applet becomes the outgoing status word only when the handler
            // status carries the single-target bit (set by triggerOneOrList) and the event config
            // has CAN_SEND_9300. In every other case it is dropped, like any other exception.
            if (exc.getReason() == (short) 0x9300) {
                byte handlerStatus = getCurHandlerStatus();
                if ((handlerStatus & MASK_TRIG_LIST) == MASK_TRIG_LIST) {
                    byte eventConfig = getEventConfig(eventId);
                    if ((eventConfig & MASK_CAN_SEND_9300) == CAN_SEND_9300) {
                        Loop.setSW((short) 0x9300);
                    }
                }
            }

        } catch (Throwable e) {
            // errors raised by the applet are ignored
        }

        setCurTriggerAppId((byte) 0xFF);

        // When WIBCARE.temp[33] is 1, the app just triggered is saved in temp[34], temp[35] is set
        // to 1 and temp[33] is cleared. Only the first app triggered after the flag is raised is
        // recorded.
        if (WIBCARE.temp[33] == 1) {
            WIBCARE.temp[35] = 1;
            WIBCARE.temp[34] = appId;
            WIBCARE.temp[33] = 0;
        }
    }

    /**
     * Trigger All applications register the event.
     */
    static void triggerOneOrList() {

        // Handler permissions are rebuilt for the current event before any applet runs; this also
        // grants ERH and resets it when the config allows.
        setEventHlrStatusTagClearErh();

        byte handlerStatus = getCurHandlerStatus();
        byte currentEventConfig = getCurEventConfig();
        // With TRIG_LIST the trigger id is a wd id indexing EventTableBuf. Without it, the trigger
        // id is itself the single app id (see the else branch).
        if ((currentEventConfig & TRIG_LIST) == TRIG_LIST) {

            byte[] appList = (byte[]) EventTableBuf[Care.byteRamBuf[TRIGGER_ID_OFF]];

            // No list means nobody registered. The method returns before clearEventTrigger, so the
            // handler status just built stays in place.
            if (appList == null) {
                return;
            }

            // The list is copied into the loop's own 16-byte RAM area and iterated from there. An
            // applet that registers or deregisters during dispatch, which may rewrite, replace or
            // null EventTableBuf entries, does not change this pass. Entries past the 16th are not
            // triggered.
            short listRamBufOff = 0;
            if (Care.isLoop1()) {
                listRamBufOff = FRONT_APP_LIST_RAM_OFF;
            } else {
                listRamBufOff = BACK_APP_LIST_RAM_OFF;
            }

            short listAppLength = (short) appList.length;
            if (listAppLength > APP_LIST_RAM_BUF_MAX_NUM) {
                listAppLength = APP_LIST_RAM_BUF_MAX_NUM;
            }

            Util.arrayCopyNonAtomic(appList, (short) 0, Care.byteRamBuf, listRamBufOff, listAppLength);
            // only one app registered
            if (appList[1] == ((byte) 0xFF)) {
                // A lone registrant gets the single-target bit, which lets triggerApplet pass a
                // 0x9300 through; with two or more apps the bit stays clear.
                handlerStatus |= MASK_TRIG_LIST;
                setCurHandlerStatus(handlerStatus);
            }

            // The loop stops at the first 0xFF or after listAppLength entries, e.g. a copy [5, 9,
            // FF, ...] triggers app 5 and then app 9.
            for (byte i = 0; ((Care.byteRamBuf[(short) (listRamBufOff + i)] != (byte) 0xFF) && (i < listAppLength)); i++) {
                triggerApplet(Care.byteRamBuf[(short) (listRamBufOff + i)]);
            }

        } else {
            // For single-target events the bit is always set and the app id stored at
            // TRIGGER_ID_OFF is triggered; for a formatted SMS-PP envelope a pending PoR may then
            // be sent.
            handlerStatus |= MASK_TRIG_LIST;
            setCurHandlerStatus(handlerStatus);
            triggerApplet(Care.byteRamBuf[TRIGGER_ID_OFF]);
            sendNotPostPorForPpEnv();
        }

        // Releases the EH buffer and zeroes the loop's handler status once all targets have run.
        clearEventTrigger();
    }

    /**
     * Dispatches the back-loop event according to the low two bits of its config: store it, answer
     * with 0x9300, drop it, or trigger it now (BUSY_REENTRANCE, value 0, falls to default). It
     * reads g_eventBack and BACK_EH_STORE_OFF directly, while triggerOneOrList and
     * clearEventTrigger choose their slot by Care.isLoop1(), so the two agree only when it is
     * called outside the front loop. For example, a config of 0x38 has busy bits 0 and is
     * triggered at once.
     */
    static void eventTriggerBack() {

        if (g_eventBack == NO_EVENT) {
            return;
        }

        byte eventConfig = getEventConfig(g_eventBack);
        eventConfig &= MASK_BUSY_CONFIG;
        switch (eventConfig) {
            case BUSY_STORE_BUF: {
                // Only events whose envelope data sits in a RAM or small EH buffer are queued; PP
                // and CB events are not stored. In neither case is the trigger cleared here.
                if ((Care.byteRamBuf[BACK_EH_STORE_OFF] == EH_BUF_TYPE_RAM)
                        || (Care.byteRamBuf[BACK_EH_STORE_OFF] == EH_BUF_TYPE_SMALL)) {
                    StoreEvent.addCurBackEventToStoreBuf();
                }
                break;
            }
            case BUSY_9300: {
                clearEventTrigger();
                // The trigger is cleared first because ISOException.throwIt never returns.
                ISOException.throwIt((short) 0x9300);
                break;
            }
            case BUSY_DO_NOTHING: {
                clearEventTrigger();
                break;
            }
            default:
                triggerOneOrList();
                break; // BUSY_REENTRANCE
        }
    }

    /**
     * Maps a terminal event code to the compact wd id that indexes wdEventCfgBuf and
     * EventTableBuf. MT call to card reader (0x0C to 0x12) map by subtraction, e.g. location
     * status 0x0F gives 0x0F - 0x0C = 3; the rest go through the switch. Any code not listed,
     * NO_EVENT included, yields 0, the MT call index.
     */
    static byte convertToWdEventId(byte eventId) {

        byte wdEventId = 0;

        if ((eventId >= EVENT_ID_EVENTDOWN_MT_CALL) && (eventId <= EVENT_ID_EVENTDOWN_CARD_READER)) {
            wdEventId = (byte) (eventId - EVENT_ID_EVENTDOWN_MT_CALL);
        } else {
            switch (eventId) {
                case EVENT_ID_UNRECOGNIZED_ENV:
                    wdEventId = WDEVENT_ID_UNRECOGNIZED_ENVELOPE;
                    break;
                case EVENT_ID_PROFILE_DOWNLOAD:
                    wdEventId = WDEVENT_ID_PROFILE_DOWNLOAD;
                    break;
                case EVENT_ID_FORMAT_SMS_PP_ENV:
                    wdEventId = WDEVENT_ID_FORMATTED_SMS_PP_ENV;
                    break;
                case EVENT_ID_FORMAT_SMS_PP_UPD:
                    wdEventId = WDEVENT_ID_FORMATTED_SMS_PP_UPD;
                    break;
                case EVENT_ID_UNFORMAT_SMS_PP_ENV:
                    wdEventId = WDEVENT_ID_UNFORMATTED_SMS_PP_ENV;
                    break;
                case EVENT_ID_UNFORMAT_SMS_PP_UPD:
                    wdEventId = WDEVENT_ID_UNFORMATTED_SMS_PP_UPD;
                    break;
                case EVENT_ID_UNFORMAT_SMS_CB:
                    wdEventId = WDEVENT_ID_UNFORMATTED_SMS_CB;
                    break;
                case EVENT_ID_MENU_SEL:
                    wdEventId = WDEVENT_ID_MENU_SEL;
                    break;
                case EVENT_ID_MENU_SEL_HELP:
                    wdEventId = WDEVENT_ID_MENU_SEL_HELP;
                    break;
                case EVENT_ID_CALL_CONTROL:
                    wdEventId = WDEVENT_ID_CALL_CONTROL;
                    break;
                case EVENT_ID_MO_SMS_CONTROL:
                    wdEventId = WDEVENT_ID_MO_SMS_CONTROL;
                    break;
                case EVENT_ID_TIMER_EXPIRATION:
                    wdEventId = WDEVENT_ID_TIMER_EXPIRATION;
                    break;
                case EVENT_ID_STATUS_COMMAND:
                    wdEventId = WDEVENT_ID_STATUS_COMMAND;
                    break;
                case EVENT_ID_EVENTDOWN_LANGUAGE_SEL:
                    wdEventId = WDEVENT_ID_EVENTDOWN_LANGUAGE_SEL;
                    break;
                case EVENT_ID_EVENTDOWN_BROWSER_TER:
                    wdEventId = WDEVENT_ID_EVENTDOWN_BROWSER_TER;
                    break;
                case EVENT_ID_EVENTDOWN_DATA_AVAIL:
                    wdEventId = WDEVENT_ID_EVENTDOWN_DATA_AVAIL;
                    break;
                case EVENT_ID_EVENTDOWN_CHANNEL_STATUS:
                    wdEventId = WDEVENT_ID_EVENTDOWN_CHANNEL_STATUS;
                    break;
                case EVENT_ID_FORMAT_SMS_CB:
                    wdEventId = WDEVENT_ID_FORMATTED_SMS_CB;
                    break;
                case EVENT_ID_EVENTDOWN_ACCESS_TEC:
                    wdEventId = WDEVENT_ID_EVENTDOWN_ACCESS_TEC;
                    break;
                case EVENT_ID_EVENTDOWN_DISPLAY_CHANGE:
                    wdEventId = WDEVENT_ID_EVENTDOWN_DISPLAY_CHANGE;
                    break;
                case EVENT_ID_EVENTDOWN_LOCAL_CONNECT:
                    wdEventId = WDEVENT_ID_EVENTDOWN_LOCAL_CONNECT;
                    break;
                case EVENT_ID_EVENTDOWN_NETWORK_SEARCH:
                    wdEventId = WDEVENT_ID_EVENTDOWN_NETWORK_SEARCH;
                    break;
                case EVENT_ID_EVENTDOWN_BROWSING:
                    wdEventId = WDEVENT_ID_EVENTDOWN_BROWSING;
                    break;
                case EVENT_ID_APP_DESEL:
                    wdEventId = WDEVENT_ID_APPLICATION_DESELECT;
                    break;
                case EVENT_ID_APP_FIRST_COM_ATR:
                    wdEventId = WDEVENT_ID_FIRST_COMMAND_AFTER_ATR;
                    break;
                case EVENT_ID_EXT_FILE_UPDATE:
                    wdEventId = WDEVENT_ID_EXT_FILE_UPDATE;
                    break;
                case EVENT_ID_PROACTIVE_HANDLER_AVAIL:
                    wdEventId = WDEVENT_ID_PROACTIVE_HANDLER_AVAIL;
                    break;
                default:
                    break;
            }
        }

        return wdEventId;

    }

    /**
     * No range check is needed: convertToWdEventId only returns 0 to 33, the bounds of
     * wdEventCfgBuf.
     */
    private static byte getEventConfig(byte eventId) {
        byte wdEventId = convertToWdEventId(eventId);
        return wdEventCfgBuf[wdEventId];
    }

    /**
     * Rebuilds the current event's handler status from zero but for SEND_POR, which DownLinkPp sets
     * for the PoR it sent before the event, so earlier bits such as single-target are dropped. In
     * the front loop after TP has come, PH and PRH are granted except for application deselect. ERH
     * is granted only if the config allows it and no ERH is in use, and granting it resets handler
     * 2.
     */
    public static void setEventHlrStatusTagClearErh() {

        byte status = (byte) (getCurHandlerStatus() & MASK_SEND_POR);

        short offset = 0;
        byte eventId = 0;

        if (Care.isLoop1()) {
            offset = EVENT_FRONT_OFF_;
            eventId = g_eventFront;

            if (Care.isTpCome()) {
                if (eventId != EVENT_ID_APP_DESEL) {
                    status |= MASK_CAN_GET_PRH;
                    status |= MASK_CAN_GET_PH;
                }
            }

        } else {
            offset = EVENT_BACK_OFF_;
            eventId = g_eventBack;
        }

        // The config comes from the loop's current event, so the event id must be set (e.g. by
        // setCurEventIdTrigId) before this is called.
        byte eventConfig = getEventConfig(eventId);

        if ((eventConfig & EH_YES) != 0) {
            status |= MASK_CAN_GET_EH;
        }

        // isERHUsing reads Care's shared control byte, so an ERH held by the other loop also
        // blocks the grant.
        if (((eventConfig & ERH_YES) != 0) && (!isERHUsing())) {
            status |= MASK_CAN_GET_ERH;
            Handler.initHlUseLenCurOffStartOff((byte) 2, (short) 0, (short) 0);
        }
        Care.byteRamBuf[(short) (offset + HANDLE_STATUS_OFF)] = status;
    }

    private static byte getCurEventConfig() {
        byte eventId = getCurEventId();
        return getEventConfig(eventId);
    }

    /**
     * Ends the event of the current loop. Cleanup happens only if EH access was granted, and the
     * handler status is zeroed in every case.
     */
    public static void clearEventTrigger() {

        short offset = 0;

        if (Care.isLoop1()) {
            offset = EVENT_FRONT_OFF_;
        } else {
            offset = EVENT_BACK_OFF_;
        }

        byte bufType = Care.byteRamBuf[(short) (offset + EH_STORE_TYPE_OFF)];
        byte handlerStatus = (byte) (Care.byteRamBuf[(short) (offset + HANDLE_STATUS_OFF)] & MASK_CAN_GET_EH);

        if (handlerStatus == MASK_CAN_GET_EH) {

            // While the loop's WIBCARE first flag is set, the event only consumes the flag and
            // keeps its PP batch; each later event releases its batch.
            if ((Care.isLoop1() && WIBCARE.FrontFirstFlag)
                    || (!Care.isLoop1() && WIBCARE.BackFirstFlag)) {
                if (Care.isLoop1()) {
                    WIBCARE.FrontFirstFlag = false;
                } else {
                    WIBCARE.BackFirstFlag = false;
                }
            } else {
                switch (bufType) {
                    case EH_BUF_TYPE_RAM:
                        break;
                    case EH_BUF_TYPE_SMALL:
                        break;
                    case EH_BUF_TYPE_PP:
                        // For PP buffers, EH_BIG_ID_OFF holds the batch index, e.g. index 2 calls
                        // DownLinkPp.setConcatBatch(2, 0). Values outside 0 to 3, such as 0xFF,
                        // are left alone.
                        byte batchIndex = Care.byteRamBuf[(short) (offset + EH_BIG_ID_OFF)];
                        if ((batchIndex >= 0) && (batchIndex <= 3)) {
                            DownLinkPp.setConcatBatch(batchIndex, (byte) 0);
                        }
                        break;
                    case EH_BUF_TYPE_CB:
                        break;
                    default:
                        break;
                }
            }

            // Unlike the PP release, this runs even when the first flag was consumed.
            if ((bufType == EH_BUF_TYPE_CB)) {
                Care.byteRamBuf[Care.CB_STATUS_OFF] = 0;
            }
        }

        Care.byteRamBuf[(short) (offset + HANDLE_STATUS_OFF)] = 0;
    }

    static byte getCurEventId() {
        if (Care.isLoop1()) {
            return g_eventFront;
        }
        return g_eventBack;
    }

    private static void setCurEventEhTag(byte tag) {
        if (Care.isLoop1()) {
            Care.byteRamBuf[(short) (EVENT_FRONT_OFF_ + EH_TAG_RELATIVE_OFF)] = tag;
        } else {
            Care.byteRamBuf[(short) (EVENT_BACK_OFF_ + EH_TAG_RELATIVE_OFF)] = tag;
        }
    }

    private static void setCurTriggerAppId(byte appId) {
        if (Care.isLoop1()) {
            Care.byteRamBuf[(short) (EVENT_FRONT_OFF_ + EH_APP_ID_OFF)] = appId;
        } else {
            Care.byteRamBuf[(short) (EVENT_BACK_OFF_ + EH_APP_ID_OFF)] = appId;
        }
    }

    public static byte getCurTriggerAppId() {
        if (Care.isLoop1()) {
            return Care.byteRamBuf[(short) (EVENT_FRONT_OFF_ + EH_APP_ID_OFF)];
        }
        return Care.byteRamBuf[(short) (EVENT_BACK_OFF_ + EH_APP_ID_OFF)];
    }

    /**
     * The event id is per loop, but the trigger id byte is shared, so setting an event in one loop
     * overwrites the other loop's trigger id. For list events the trigger id is a wd id, otherwise
     * an app id.
     */
    static void setCurEventIdTrigId(byte eventId, byte trigId) {
        if (Care.isLoop1()) {
            g_eventFront = eventId;

        } else {
            g_eventBack = eventId;
        }
        Care.byteRamBuf[TRIGGER_ID_OFF] = trigId;
    }

    /**
     * Sets event, trigger id and EH tag for the current loop in one step, as setDeselEvent and
     * doFirstCmdEvent need.
     */
    static void setCurEventIdTrigIdEhTag(byte eventId, byte trigId, byte ehTag) {

        setCurEventIdTrigId(eventId, trigId);

        setCurEventEhTag(ehTag);

    }

    /**
     * Status bits are MASK_CAN_GET_EH, MASK_CAN_GET_ERH, MASK_CAN_GET_PH, MASK_CAN_GET_PRH,
     * MASK_SEND_POR and the single-target bit 0x20 set by triggerOneOrList.
     */
    public static byte getCurHandlerStatus() {
        if (Care.isLoop1()) {
            return Care.byteRamBuf[FRONT_HANDLE_STATUS_OFF];
        }
        return Care.byteRamBuf[BACK_HANDLE_STATUS_OFF];
    }

    static void setCurHandlerStatus(byte status) {
        if (Care.isLoop1()) {
            Care.byteRamBuf[FRONT_HANDLE_STATUS_OFF] = status;
        } else {
            Care.byteRamBuf[BACK_HANDLE_STATUS_OFF] = status;
        }
    }

    public static boolean isCurEHAvailable() {
        byte handlerStatus = getCurHandlerStatus();
        if ((handlerStatus & MASK_CAN_GET_EH) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isCurERHAvailable() {
        byte handlerStatus = getCurHandlerStatus();
        if ((handlerStatus & MASK_CAN_GET_ERH) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the ERH-used flag in Care's shared control byte, so the result is the same in both
     * loops.
     */
    public static boolean isERHUsing() {
        if (((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_ERH_USED)) == Care.MASK_ERH_USED) {
            return true;
        }
        return false;
    }

    /**
     * All seven channel owner bytes go back to 0xFF, which findBipChannelAppId and checkAppPhData
     * treat as no owner.
     */
    static void clearBipChannelAppId() {
        Util.arrayFillNonAtomic(Care.byteRamBuf, BIP_CHANNEL_OFF, BIP_CHANNEL_LENGTH, (byte) 0xFF);
    }

    /**
     * Runs only if some app registered for the first command after ATR. The trigger id is wd id
     * 0x13, and config 0x20 makes it a list trigger without EH.
     */
    static void doFirstCmdEvent() {

        if (EventTableBuf[WDEVENT_ID_FIRST_COMMAND_AFTER_ATR] != null) {

            setCurEventIdTrigIdEhTag(EVENT_ID_APP_FIRST_COM_ATR, WDEVENT_ID_FIRST_COMMAND_AFTER_ATR,
                    (byte) 0);
            triggerOneOrList();
        }

    }

    /**
     * Empties the proactive-handler-available queue once the terminal profile has arrived. Each
     * app is removed from the head before it is triggered, so an app that re-registers during
     * processToolkit is appended again and runs again in the same pass. The event id and the final
     * status are written to the front slot directly, while setEventHlrStatusTagClearErh and
     * triggerApplet select their slot by Care.isLoop1().
     */
    static void doEventPHA() {

        if (canTrigPha()) {

            g_eventFront = EVENT_ID_PROACTIVE_HANDLER_AVAIL;

            setEventHlrStatusTagClearErh();

            while (getPHANum() > 0) {
                byte appId = eventByteEepBuf[PHA_OFF];
                delAppIdInPHA(appId);
                triggerApplet(appId);
            }

            // The front status is cleared without clearEventTrigger, so no EH buffer is released;
            // config 0x23 grants no EH anyway.
            Care.byteRamBuf[FRONT_HANDLE_STATUS_OFF] &= 0;

        }
    }

    /**
     * Find menu selection ID
     * @param menuId Menu ID
     * @return App ID, Application ID
     */
    static byte findMenuSelAppId(byte menuId) {
        // Scans all 128 app table entries of type 4 for a menu entry whose byte 0 equals menuId.
        // The first match decides: byte 1 equal to 1 returns that app, and anything else returns
        // -1 without looking at later apps. E.g. app 3 listing menu id 2 with byte 1 = 0 gives -1
        // even if a later app also lists id 2.
        for (short i = 0; i < 128; i++) {
            if (AppletMgr.theAppTable[i] != null) {

                if (AppletMgr.getApplet((byte) i) != null) {

                    if (AppletMgr.getAppType((byte) i) == 4) {
                        ToolKitAppletInfo toolkitInfo = (ToolKitAppletInfo) AppletMgr.getTelInfo((byte) i);
                        for (short j = 0; j < toolkitInfo.maxMenuEntries; j++) {
                            byte id = ToolKitAppletInfo.getTelInfoMenuBufByte(toolkitInfo, j, (byte) 0);
                            if (id == menuId) {
                                // menu entry must be enabled
                                if (1 == ToolKitAppletInfo.getTelInfoMenuBufByte(toolkitInfo, j, (byte) 1)) {
                                    return (byte) i;
                                }
                                return -1;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Timer ids 1 to 8 map to TIMER_BUF_OFF + id - 1, e.g. timer 3 reads byte 42. An unassigned
     * timer holds 0xFF, the same value as the -1 returned for ids outside the range.
     */
    static byte findTimerAppId(byte timerId) {
        if ((timerId >= 1) && (timerId <= 8)) {
            return eventByteEepBuf[(short) (TIMER_BUF_OFF + timerId - 1)];
        }

        return -1;
    }

    /**
     * A service counts only if its bit in the SERVICE_OFF byte is set (service 2 tests 0x04,
     * service 7 tests 0x80); its owner is then read from SERVICE_BUF_OFF + id.
     */
    static byte findServiceAppId(byte serviceId) {
        if ((serviceId >= 0) && (serviceId <= 7)) {
            if ((Care.byteRamBuf[SERVICE_OFF] & ((byte) (1 << serviceId))) != 0) {
                return eventByteEepBuf[(short) (SERVICE_BUF_OFF + serviceId)];
            }
        }
        return -1;
    }

    /**
     * Returns the channel owner only if that owner is also registered for wdEventId, which must be
     * below 27. Channel 1 reads byte 58 and channel 7 byte 64. Out-of-range channels, free
     * channels (0xFF) and owners missing from the list all give -1.
     */
    static byte findBipChannelAppId(byte channelId, byte wdEventId) {
        if ((channelId < 1) || (channelId > BIP_CHANNEL_LENGTH)) {
            return -1;
        }
        byte appId = Care.byteRamBuf[(byte) (BIP_CHANNEL_OFF + channelId - 1)];
        if (appId != -1) {
            byte[] appList = (byte[]) EventTableBuf[wdEventId];
            for (byte i = 0; (appList != null) && (i < appList.length); i++) {
                if (appList[i] == appId) {
                    return appId;
                }
            }
            appId = -1;
        }
        return appId;
    }

    /**
     * A null list means no registration. Free 0xFF entries are never matched, so asking for app id
     * 0xFF gives false.
     */
    static boolean isAppIdHaveSetToEvent(byte appId, byte wdEventId) {

        byte[] appList = (byte[]) EventTableBuf[wdEventId];

        if (appList != null) {
            for (byte i = 0; i < appList.length; i++) {
                if ((appList[i] != (byte) 0xFF) && (appList[i] == appId)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Scans all ten queue bytes rather than stopping at the first free one.
     */
    static boolean isAppIdHaveSetToPHA(byte appId) {
        return isAppIdHaveSetInBuf(eventByteEepBuf, PHA_OFF, PHA_MAX_NUM, appId);
    }

    /**
     * Counts entries up to the first 0xFF, relying on the queue staying packed from PHA_OFF;
     * delAppIdInPHA and addNewAppIdToPHA keep it that way.
     */
    private static byte getPHANum() {
        return getAppNumInBuf(eventByteEepBuf, PHA_OFF, PHA_MAX_NUM);
    }

    /**
     * Only the used part of the queue is compacted: every copy of appId is removed and the freed
     * tail becomes 0xFF.
     */
    static void delAppIdInPHA(byte appId) {
        byte phaAppNum = getPHANum();
        delAppIdInBuf(eventByteEepBuf, PHA_OFF, phaAppNum, appId);
    }

    /**
     * Appends appId when fewer than ten apps are queued, then moves it forward by priority. A full
     * queue drops the request without error, and no duplicate check is made here. The write and
     * the reorder sit inside a CareUtil transaction, ended with the flag that tryBeginTransaction
     * returned.
     */
    static void addNewAppIdToPHA(byte appId) {

        byte phaAppNum = getPHANum();

        if (phaAppNum < PHA_MAX_NUM) {

            boolean beginTrans = CareUtil.tryBeginTransaction();

            eventByteEepBuf[(byte) (PHA_OFF + phaAppNum)] = appId;

            orderLastAppInBuf(eventByteEepBuf, PHA_OFF, (byte) (phaAppNum + 1));

            CareUtil.tryCommitTransaction(beginTrans);
        }

    }

    private static boolean canTrigPha() {

        if (Care.isTpCome() && (getPHANum() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Frees every timer slot owned by appId, not just the first one.
     */
    private static void delAppIdInTimer(byte appId) {
        short offset = 0;
        for (byte i = 0; i < TIMER_BUF_LENGTH; i++) {
            offset = (short) (TIMER_BUF_OFF + i);
            if (eventByteEepBuf[offset] == appId) {
                eventByteEepBuf[offset] = (byte) 0xFF;
            }
        }
    }

    /**
     * Frees each service slot of appId and clears its bit in SERVICE_OFF. For slot i the mask is
     * 0xFF - (1 << i), e.g. slot 2 ANDs with 0xFB and slot 7 with 0x7F.
     */
    private static void delAppIdInService(byte appId) {
        short offset = 0;
        for (byte i = 0; i < SERVICE_BUF_LENGTH; i++) {
            offset = (short) (SERVICE_BUF_OFF + i);
            if (eventByteEepBuf[offset] == appId) {
                eventByteEepBuf[offset] = (byte) 0xFF;
                Care.byteRamBuf[SERVICE_OFF] &= ((byte)(0xFF - ((byte)(1 << i))));
            }
        }
    }

    /**
     * Counts assigned service slots whose app SystemsProactiveCommand reports as selectable. Slots
     * are counted one by one, so an app owning two services counts twice.
     */
    static byte getLocalConnectEventNum() {
        byte number = 0;
        byte appId;
        for (byte i = 0; i < SERVICE_BUF_LENGTH; i++) {
            appId = eventByteEepBuf[(short) (SERVICE_BUF_OFF + i)];
            if (appId != (byte) 0xFF) {

                if (SystemsProactiveCommand.isAppletSelectable(appId)) {
                    number++;
                }

            }
        }

        return number;
    }

    /**
     * Only wd ids up to WDEVENT_ID_UNRECOGNIZED_ENVELOPE (20) that have a list are returned.
     * Higher ids give -1 even when a list exists, e.g. formatted SMS-PP envelope (21).
     */
    static byte findAppListId(byte eventId) {
        byte wdEventId = convertToWdEventId(eventId);
        if ((wdEventId <= WDEVENT_ID_UNRECOGNIZED_ENVELOPE) && (EventTableBuf[wdEventId] != null)) {
            return wdEventId;
        }
        return (byte) -1;
    }

    /*
     * app in buf
     */
    private static boolean isAppIdHaveSetInBuf(byte[] buf, short offset, byte length, byte appId) {

        for (byte i = 0; i < length; i++) {
            if (buf[(short) (offset + i)] == appId) {
                return true;
            }
        }

        return false;
    }

    /**
     * The loop body is empty: i ends at the index of the first 0xFF or at bufLength. E.g. [4, 7,
     * FF, 2] gives 2, ignoring the entry after the gap.
     */
    private static byte getAppNumInBuf(byte[] buf, short offset, byte bufLength) {

        byte i = 0;

        for (i = 0; ((i < bufLength) && (buf[(short) (offset + i)] != (byte) 0xFF)); i++) {

        }

        return i;
    }

    /*
     * app in list table
     */
    static void addNewAppIdToEvent(byte appId, byte eventId) {
        // Registration by event code only reaches wd ids 0 to 25. Higher ids (ext file update,
        // menu, call control, MO SMS control, timer, local connection, PHA) are ignored here.
        byte wdEventId = convertToWdEventId(eventId);
        if (wdEventId <= WDEVENT_ID_FORMATTED_SMS_CB) {
            addNewAppIdToEventListTable(appId, wdEventId);
        }
    }

    /**
     * Appends appId to the list for wdEventId, which must be below 27, without checking for
     * duplicates. A missing list is created with ten 0xFF bytes and the app first. A full list is
     * replaced by one ten bytes longer, e.g. 10 grows to 20 with the app at index 10, and the old
     * array is offered for deletion.
     */
    static void addNewAppIdToEventListTable(byte appId, byte wdEventId) {

        byte[] appListBuf = (byte[]) EventTableBuf[wdEventId];

        if (appListBuf == null) {
            appListBuf = new byte[NEW_EVENT_LIST_LENGTH];
            Util.arrayFillNonAtomic(appListBuf, (short) 0, NEW_EVENT_LIST_LENGTH, (byte) 0xFF);
            appListBuf[0] = appId;
            EventTableBuf[wdEventId] = appListBuf;
        } else {
            byte appNum = getAppNumInBuf(appListBuf, (short) 0, (byte) appListBuf.length);

            byte bufLength = (byte) (appListBuf.length);

            // begin transaction
            boolean beginTrans = CareUtil.tryBeginTransaction();

            if (appNum < bufLength) {
                appListBuf[appNum] = appId;
            } else {
                // Apply a new one and requestObjectDeletion
                short newLen = (short) (bufLength + NEW_EVENT_LIST_LENGTH);
                byte[] bigBuf = new byte[newLen];
                Util.arrayFillNonAtomic(bigBuf, (short) 0, newLen, (byte) 0xFF);
                Util.arrayCopyNonAtomic(appListBuf, (short) 0, bigBuf, (short) 0, (short) bufLength);
                bigBuf[bufLength] = appId;
                EventTableBuf[wdEventId] = bigBuf;
                JCSystem.requestObjectDeletion();
            }

            // Only wd ids up to 20 are kept in priority order; lists for higher ids keep
            // registration order.
            if (wdEventId <= WDEVENT_ID_UNRECOGNIZED_ENVELOPE) {
                orderLastAppInList((byte[]) EventTableBuf[wdEventId]);
            }

            // commit transaction
            CareUtil.tryCommitTransaction(beginTrans);
        }

    }

    /*
     * order app in list table
     * 1. priority
     * 2. toolkitAppNum
     *
     */
    private static void orderLastAppInList(byte[] appList) {

        // Sorts only the used prefix, treating the last used entry as the new arrival.
        byte length = getAppNumInBuf(appList, (short) 0, (byte) appList.length);

        orderLastAppInBuf(appList, (short) 0, length);

    }

    /**
     * Performs one insertion step: the last of length entries moves toward the front while the
     * entry before it ranks lower, so buf must already be ordered apart from that entry. The work
     * happens in Care.workBuf and is copied back only if something moved. E.g. priorities [1, 3]
     * plus a new app of priority 2: 3 ranks lower than 2, so they swap to [1, 2, 3]; 1 does not
     * rank lower than 2, so it stops.
     */
    private static void orderLastAppInBuf(byte[] buf, short offset, byte length) {

        if (length <= 1) {
            return;
        }

        byte[] curBuf = Care.workBuf;

        Util.arrayCopyNonAtomic(buf, offset, curBuf, (short) 0, (short) length);

        byte hasChange = 0;

        for (byte i = (byte) (length - 1); i > 0; i--) {
            if (!isFirstLowThanSecond(curBuf[(short) (i - 1)], curBuf[i])) {
                break;
            }
            hasChange = 1;
            byte temp = curBuf[(short) (i - 1)];
            curBuf[(short) (i - 1)] = curBuf[i];
            curBuf[i] = temp;
        }

        if (hasChange != 0) {
            Util.arrayCopyNonAtomic(curBuf, (short) 0, buf, offset, (short) length);
        }

    }

    /**
     * Compares unsigned priority levels, and a smaller level ranks higher; e.g. 0x80 counts as
     * 128, lower than 5. On equal levels the app with the smaller toolkitAppNum ranks lower, so
     * higher toolkit app numbers come first. Both ids must have toolkit info in AppletMgr.
     */
    static boolean isFirstLowThanSecond(byte firstApp, byte secApp) {
        ToolKitAppletInfo telInfo = ((ToolKitAppletInfo) (AppletMgr.getTelInfo(firstApp)));
        short firstPriority = (short) (telInfo.priorityLevel & 0xFF);
        short firstAppNum = telInfo.toolkitAppNum;

        telInfo = ((ToolKitAppletInfo) (AppletMgr.getTelInfo(secApp)));
        short secPriority = (short) (telInfo.priorityLevel & 0xFF);
        short secAppNum = telInfo.toolkitAppNum;

        if (firstPriority > secPriority) {
            return true;
        }

        if ((firstPriority == secPriority) && (firstAppNum < secAppNum)) {
            return true;
        }

        return false;

    }

    /**
     * Once its last app is removed, the list is dropped: the slot is set to null and object
     * deletion requested. A list that was already empty stays allocated.
     */
    static void delAppIdFromEventListTable(byte appId, byte wdEventId) {

        byte[] appListBuf = (byte[]) EventTableBuf[wdEventId];

        if ((appListBuf != null)
                && isEmptyAfterDelAppIdInBuf(appListBuf, (short) 0, (byte) appListBuf.length, appId)) {
            EventTableBuf[wdEventId] = null;
            JCSystem.requestObjectDeletion();
        }

    }

    /**
     * True only when the list had at least one entry and has none after the delete. E.g. [6, FF,
     * ...] with appId 6 gives true, [6, 8, FF, ...] gives false, and an all-0xFF list gives false.
     */
    private static boolean isEmptyAfterDelAppIdInBuf(byte[] buf, short offset, byte length, byte appId) {

        if (buf[offset] == (byte) 0xFF) {
            return false;
        }

        delAppIdInBuf(buf, offset, length, appId);

        if (buf[offset] == (byte) 0xFF) {
            return true;
        }

        return false;

    }

    /**
     * Compacts buf by rebuilding it in Care.workBuf without any copy of appId, then copies it back
     * atomically only if something was removed. E.g. [3, 5, 3, 7, FF] without 3 becomes [5, 7, FF,
     * FF, FF]. Care.workBuf must hold at least length bytes.
     */
    private static void delAppIdInBuf(byte[] buf, short offset, byte length, byte appId) {

        byte hasChange = 0;
        byte off = 0;

        Util.arrayFillNonAtomic(Care.workBuf, (short) 0, (short) length, (byte) 0xFF);

        // delete this apdId in array
        for (byte i = 0; i < length; i++) {
            if (buf[(short) (offset + i)] != appId) {
                Care.workBuf[off] = buf[(short) (offset + i)];
                off++;
            } else {
                hasChange = 1;
            }
        }

        if (hasChange != 0) {
            Util.arrayCopy(Care.workBuf, (short) 0, buf, offset, (short) length);
        }

    }

    /**
     * AppId clear all event
     * @param appId App ID
     */
    static void clearAppIdAllEvent(byte appId) {

        // Removes appId from the lists of wd ids 0 to 25 first, then from the two control owners,
        // the timers, the services and the PHA queue.
        for (byte i = 0; i <= WDEVENT_ID_FORMATTED_SMS_CB; i++) {
            delAppIdFromEventListTable(appId, i);
        }

        // Clear Call Control, MO SMS Control
        if (CallControlAppId == appId) {
            CallControlAppId = -1;
        }

        if (MoSmsControlAppId == appId) {
            MoSmsControlAppId = -1;
        }

        // timer
        delAppIdInTimer(appId);
        // Service
        delAppIdInService(appId);
        // delAppId in PHA
        delAppIdInPHA(appId);

    }

    /*
     * process Care proactive command
     */
    static void careProactProcess() {
        // Loops until there is no stored event, no PHA work, no pending system proactive command
        // flag and no ERH in use, so each pass relies on the steps it calls to clear that state.
        // Each system command flag is cleared before its command is tried, and the command is sent
        // only after the terminal profile has arrived, so a flag raised earlier is dropped. Every
        // pass ends with Handler.sendErhBuf(1).
        while (StoreEvent.haveStoreEvent()
                || (Event.canTrigPha()) || ((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_SYS_PROACTIVE_CMD)) != 0 || isERHUsing()) {
            StoreEvent.processStoreEvent();
            doEventPHA();
            if (((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_SYS_PROACTIVE_CMD)) != 0) {
                if ((((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_SYS_PROACTIVE_CMD)) & Care.MASK_SETUP_MENU) == Care.SEND_SETUP_MENU) {
                    Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_SEND_SETUP_MENU;
                    if (Care.isTpCome()) {
                        SystemsProactiveCommand.setupMenu();
                    }

                }
                if ((((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_SYS_PROACTIVE_CMD)) & Care.MASK_SETUP_EVENT_LIST) == Care.SEND_SETUP_EVENT_LIST) {
                    Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_SEND_SETUP_EVENT_LIST;
                    if (Care.isTpCome()) {
                        SystemsProactiveCommand.setUpEventList();
                    }

                }

                if ((((byte) (Care.byteRamBuf[Care.CARE_CTL2_OFF] & Care.MASK_SYS_PROACTIVE_CMD)) & Care.MASK_POLL) == Care.SEND_POLL) {
                    Care.byteRamBuf[Care.CARE_CTL2_OFF] &= Care.CLEAR_SEND_POLL;
                    if (Care.isTpCome()) {
                        SystemsProactiveCommand.pollIntervalOrOff();
                    }

                }
            }
            Handler.sendErhBuf((byte) 1);
        }
    }
    /**
     * Check if it is a formatted SMS event
     *
     * @param eventId Event ID
     * @return true or false
     */
    static boolean isFormatEvent(byte eventId) {
        // Covers the three formatted codes 0x02, 0x03 and 0x18.
        if ((eventId == EVENT_ID_FORMAT_SMS_PP_ENV) || (eventId == EVENT_ID_FORMAT_SMS_PP_UPD)
                || (eventId == EVENT_ID_FORMAT_SMS_CB)) {
            return true;
        }
        return false;
    }

    /**
     * Counts how many of the seven channel slots belong to appId; checkAppPhData compares the
     * count with the app's maxChannels.
     */
    private static byte getAppIdChannelNum(byte appId) {
        byte number = 0;
        for (byte i = 0; i < BIP_CHANNEL_LENGTH; i++) {
            if (Care.byteRamBuf[(byte) (BIP_CHANNEL_OFF + i)] == appId) {
                number++;
            }
        }

        return number;
    }

    /**
     * Set deselect Event
     *
     * @param appId App ID
     */
    static void setDeselEvent(byte appId) {
        // Only prepares the deselect event, and only when some app registered for it; nothing is
        // triggered here. The small EH buffer gets byte 0xAF, the AID length and then the AID, so
        // its use length is aidLen + 2, e.g. 18 for a 16-byte AID. The trigger id is wd id 0x12
        // and the EH tag is TAG_INTRA_UICC.
        if (EventTableBuf[WDEVENT_ID_APPLICATION_DESELECT] != null) {
            EnvelopeHandlerData eh = Handler.initCurEhSmall((short) 0);
            eh.theHandler.buffer[0] = (byte) 0xAF;
            AID theAID = AppletMgr.getAppIdAID(appId);
            byte aidLen = theAID.getBytes(eh.theHandler.buffer, (short) 2);

            eh.theHandler.buffer[1] = aidLen;

            Handler.setHandlerUseLength(eh.theHandler.handlerIndex, (short) (aidLen + 2));

            setCurEventIdTrigIdEhTag(EVENT_ID_APP_DESEL, WDEVENT_ID_APPLICATION_DESELECT,
                    TAG_INTRA_UICC);
        }
    }

    /**
     * Vets the proactive command an applet left in handler 3 (command type at phBuf[3]) and raises
     * toolkit exception reason 15 when it is not allowed. Set up event list, poll interval,
     * polling off and set up menu are always refused. Open channel is refused once the app holds
     * maxChannels channels. Channel, timer and service commands are refused unless the resource
     * belongs to the app in FRONT_EH_APP_ID_OFF. Other types pass.
     */
    static void checkAppPhData() {

        byte cmdType = Handler.phBuf[3];

        short phLen = Handler.getHandlerUseLength((byte) 3);
        switch (cmdType) {
            case CMD_TYPE_SET_UP_EVENT_LIST: {
                PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                break;
            }
            case CMD_TYPE_POLL_INTER:
            case CMD_TYPE_POLL_OFF: {
                PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                break;
            }
            case CMD_TYPE_SET_UP_MENU: {
                PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                break;
            }
            case CMD_TYPE_OPEN_CHANNEL: {
                byte appId = Care.byteRamBuf[FRONT_EH_APP_ID_OFF];
                byte channelNum = getAppIdChannelNum(appId);
                // E.g. with maxChannels 2 and two channel slots already holding this app id, 2 >=
                // 2 and the command is refused.
                if (channelNum >= ((ToolKitAppletInfo) AppletMgr.getTelInfo(appId)).maxChannels) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                }
                break;
            }
            case CMD_TYPE_CLOSE_CHANNEL:
            case CMD_TYPE_RECEIVE_DATA:
            case CMD_TYPE_SEND_DATA: {
                byte channelIndex = Handler.phBuf[8];
                // destination device identity of channel 1 is 0x21
                channelIndex -= 33;
                // Identities 0x21 to 0x27 give indexes 0 to 6, matching the seven owner bytes at
                // BIP_CHANNEL_OFF; e.g. 0x23 selects byte 60.
                if ((channelIndex < 0) || (channelIndex > 6)) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                }

                byte appId = Care.byteRamBuf[(short) (BIP_CHANNEL_OFF + channelIndex)];

                isAppIdNotAllowed(appId);
                break;
            }
            case CMD_TYPE_TIMER_MNG: {
                // Searches the whole used length of handler 3 for the timer identifier TLV. The id
                // is read two bytes past the tag, after a one-byte tag and a one-byte length.
                short curOff = CareUtil.findTagInTlvList(Handler.phBuf, (short) 0, phLen, TAG_TIMER_ID, (byte) 1);
                if (curOff == -1) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                }

                byte timerId = Handler.phBuf[(short) (curOff + 2)];

                if ((timerId < 1) || (timerId > 8)) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                }

                // An unassigned timer holds 0xFF, which does not match the current app, so such a
                // timer is refused as well.
                byte appId = eventByteEepBuf[(short) (TIMER_BUF_OFF + timerId - 1)];
                isAppIdNotAllowed(appId);

                break;
            }
            case CMD_TYPE_DECLARE_SERV: {
                byte serviceId = getServIdInPh();

                if ((serviceId < 0) || (serviceId > 7)) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 15);
                }

                byte appId = eventByteEepBuf[(short) (SERVICE_BUF_OFF + serviceId)];

                isAppIdNotAllowed(appId);

                break;
            }
            default:
                break;
        }

    }

    /**
     * Returns nothing. It raises reason 15 when appId differs from the app recorded in the front
     * slot, whichever loop is active, and passes silently when the ids match.
     */
    static void isAppIdNotAllowed(byte appId) {
        if (appId != Care.byteRamBuf[FRONT_EH_APP_ID_OFF]) {
            PrivAccess.getPrivAccess().throwToolkitException((short) 15);
        }
    }

    /**
     * Reads the service id from the service record TLV: after the tag and length (tlSize bytes)
     * one byte is skipped and the next is returned. Raises ToolkitException reason 15 when no such
     * TLV is in the handler.
     */
    private static byte getServIdInPh() {
        short phLen = Handler.getHandlerUseLength((byte) 3);
        short curOff = CareUtil.findTagInTlvList(Handler.phBuf, (short) 0, phLen, TAG_SERVICE_REC,
                (byte) 1);

        if (curOff == -1) {
            ToolkitException.throwIt((short) 15);
        }

        byte tlSize = CareUtil.getTlSizeForCurTlv(Handler.phBuf, curOff);
        return Handler.phBuf[(short) (curOff + tlSize + 1)];
    }

    /**
     * Sends a PoR only for a formatted SMS-PP envelope that is not the loop's first event, when
     * SEND_POR is clear and no ERH is in use. It empties handler 2 first and leaves the final
     * decision to UpLink.isSpi2PorNeed.
     */
    static void sendNotPostPorForPpEnv() {
        if (((Care.isLoop1() && !WIBCARE.FrontFirstFlag)
                || (!Care.isLoop1() && !WIBCARE.BackFirstFlag))
                && (Event.getCurEventId() == Event.EVENT_ID_FORMAT_SMS_PP_ENV)) { // not first event

            if (((getCurHandlerStatus() & MASK_SEND_POR) == 0)
                    && !isERHUsing()) { // no PoR sent yet
                Handler.setHandlerUseLength((byte) 2, (short) 0);

                if (UpLink.isSpi2PorNeed()) {
                    UpLink.getPorStoreErhBufOrSendDeliverReport();
                }

            }
        }
    }

    /**
     * Returns the general result, the first value byte of the result TLV, from the terminal
     * response in the APDU buffer (Lc at byte 4, data from byte 5). In GET_RESULT_APP mode the
     * response is first copied into handler 4 with its length. A missing result TLV raises reason
     * 3; an empty one raises reason 8 in app mode and returns -1 in system mode. E.g. a result TLV
     * of length 1 at data offset 9 gives off = 14, tlSize 2, and the method returns buf[16].
     */
    static byte getResultFromTr(byte mode) {

        byte[] buf = Loop.theAPDUBuffer;
        short length = (short) (buf[4] & 0xff);

        // copy the terminal response into the proactive response handler
        if (mode == GET_RESULT_APP) {

            Util.arrayCopyNonAtomic(buf, (short) 5, Handler.prh.theHandler.buffer, (short) 0, length);

            Handler.initHlUseLenCurOffStartOff((byte) 4, length, (short) 0);

            Handler.prh.theHandler.resetCurrentTLVAvailability();
        }

        short resultTlvOff = CareUtil.findTagInTlvList(buf, (short) 5, length, TAG_RESULT, (byte) 1);
        short off = 0;

        if (resultTlvOff == -1) {
            PrivAccess.getPrivAccess().throwToolkitException((short) 3);
        } else {
            off = (short) (5 + resultTlvOff);

            if (buf[(short) (off + 1)] == (byte) 0x00) {
                if (mode == GET_RESULT_APP) {
                    PrivAccess.getPrivAccess().throwToolkitException((short) 8);
                } else {
                    resultTlvOff = -1;
                }
            }
        }

        if (resultTlvOff == (short) (-1)) {
            return -1;
        }

        byte tlSize = CareUtil.getTlSizeForCurTlv(buf, off);

        return buf[(short) (off + tlSize)];
    }
    /*
     * send proactive cmd in PH
     */
    static void sendCareProactiveCmd() {

        // Sends the command in handler 3 up to SYS_PROA_CMD_SEND_TIME (4) times. Each try flushes
        // the ERH buffer, marks the command pending, runs Loop.loop2 and reads the general result
        // in system mode. Results 0x20 to 0x2F retry; anything else, -1 included, stops the loop.
        // E.g. 0x20, 0x20, 0x00 stops after three sends. The handler is emptied whatever the
        // outcome, and an empty handler sends nothing.
        short length = Handler.getHandlerUseLength((byte) 3);

        byte sendTime = 0;

        if (length > 0) {
            while (sendTime < SYS_PROA_CMD_SEND_TIME) {
                // here we need send Proactive
                Handler.sendErhBuf((byte) 0);
                setSendPhData();
                Loop.loop2();
                sendTime++;

                byte generalResult = getResultFromTr(GET_RESULT_SYSTEM);

                // retry while the terminal reports it is temporarily unable to process
                if ((generalResult >= TR_RES_TERM_CUR_NO_PROCESS) && (generalResult < TR_RES_CMD_BEYOND_ME)) {
                    continue;
                }
                break;
            }
            Handler.setHandlerUseLength((byte) 3, (short) 0);
        }
    }

    /*
     * mark PH data as the pending proactive command
     */
    static void setSendPhData() {
        // Records the command type so sendReturnPart can match the terminal response to what was
        // sent, then sets the low two bits of Care.g_careControl to 01 and keeps the rest.
        Care.byteRamBuf[Care.SEND_PROA_CMD_TYPE_OFF] = Handler.phBuf[3];
        Care.g_careControl &= (byte) (~0x03);
        Care.g_careControl |= (byte) 0x01;
    }

    /*
     * send proactive cmd in PH
     */
    static void sendProaCmdUsePhData() {
        // Wraps the handler 3 data in a D0 BER-TLV at APDU offset 5 and sends it. Lengths up to
        // 127 take one length byte, and longer ones get an 0x81 prefix. E.g. 30 bytes give D0 1E
        // plus the data, 32 bytes sent; 200 bytes give D0 81 C8 plus the data, 203 bytes sent. The
        // length must fit in one byte.
        byte[] buf = Loop.theAPDUBuffer;
        short length = Handler.getHandlerUseLength((byte) 3);
        buf[5] = Event.TAG_PROACTIVE_CMD;
        short totalLength = 1;
        if (length > 127) {
            buf[(short) (5 + totalLength)] = (byte) (Event.CR_BIT | 0x01);
            totalLength++;
        }
        buf[(short) (5 + totalLength)] = (byte) (length & 0xFF);
        totalLength++;
        Util.arrayCopyNonAtomic(Handler.phBuf, (short) 0, buf, (short) (5 + totalLength), length);
        WDAPDUComm.setOutgoingAndSend((short) 5, (short) (totalLength + length));
    }

    /**
     * Reads the terminal response in app mode. For general results below 0x10, it updates
     * ownership when the response's command type (buf[8]) matches the type recorded by
     * setSendPhData. Open channel gives the channel to the front-slot app, close channel frees the
     * channel named in handler 3, and declare service sets or clears the service bit. The general
     * result is returned as read; -1 (0xFF) is not below 0x10.
     */
    static byte sendReturnPart() {

        byte[] buf = Loop.theAPDUBuffer;

        byte generalResult = getResultFromTr(GET_RESULT_APP);

        short length = (short) (buf[4] & 0xff);
        // the if loop is send OK
        if ((short) (generalResult & 0xff) < 0x10) { // send OK

            if ((buf[8] == CMD_TYPE_OPEN_CHANNEL) && (Care.byteRamBuf[Care.SEND_PROA_CMD_TYPE_OFF] == CMD_TYPE_OPEN_CHANNEL)) {
                // open channel
                short statusOff = CareUtil.findTagInTlvList(buf, (short) 5, length,
                        TAG_CHANNEL_STATUS, (byte) 1); // find it
                if (statusOff != -1) {
                    // The first channel status byte sits two bytes past its tag. Its low three
                    // bits give the channel number and bit 0x80 must be set; e.g. 0x81 records the
                    // app for channel 1 at byte 58.
                    byte chlStatus1Byte = buf[(short) (5 + statusOff + 2)]; // channel status 1
                    byte channelNum = (byte) (chlStatus1Byte & 0x07);
                    if ((channelNum != 0) && (((chlStatus1Byte & 0x80) & ~0x7F) != 0)) { // channel can open success
                        Care.byteRamBuf[(short) (BIP_CHANNEL_OFF + channelNum - 1)] = Care.byteRamBuf[FRONT_EH_APP_ID_OFF];
                    }
                }
            }

            if ((buf[8] == CMD_TYPE_CLOSE_CHANNEL) && (Care.byteRamBuf[Care.SEND_PROA_CMD_TYPE_OFF] == CMD_TYPE_CLOSE_CHANNEL)) {
                // close channel set -1
                short channelIndex = (short) (Handler.phBuf[8] - 33);
                // Uses the device identity from the sent command, 0x21 for channel 1, so 0x22
                // frees byte 59.
                if ((channelIndex >= 0) && (channelIndex < BIP_CHANNEL_LENGTH)) {
                    Care.byteRamBuf[(short) (Event.BIP_CHANNEL_OFF + channelIndex)] = (byte) 0xFF;
                }
            }

            if ((buf[8] == CMD_TYPE_DECLARE_SERV) && (Care.byteRamBuf[Care.SEND_PROA_CMD_TYPE_OFF] == CMD_TYPE_DECLARE_SERV)) {

                byte serviceId = getServIdInPh();
                // Bit 0 of buf[9], the byte after the command type, selects delete when set and
                // add when clear. The service id is read back from handler 3, so the handler must
                // still hold the command that was sent.
                if ((buf[9] & 0x01) == 0x01) {
                    // del
                    Care.byteRamBuf[SERVICE_OFF] &= ((byte)(0xFF - ((byte)(1 << serviceId))));
                } else {
                    // add
                    Care.byteRamBuf[SERVICE_OFF] |= ((byte)(1 << serviceId));
                }
            }
        }

        return generalResult;
    }

    /**
     * Finds the owner of the three-byte TAR at buffer[offset] by scanning all 50 records. Free
     * records (app 0xFF) are skipped, the first match wins, and -1 means no match.
     */
    static byte getTarAppId(byte[] buffer, short offset) {

        short curOff = 0;
        byte appId = 0;

        for (byte i = 0; i < TAR_MAX_NUM; i++)
        {
            appId = tarBuf[(short)(curOff + APPID_OFF)];

            if ((appId != (byte)0xFF) && Util.arrayCompare(buffer, offset, tarBuf, (short)(curOff + TAR_OFF), (short)3) == 0)
            {
                return appId;
            }

            curOff += APPID_TAR_LEN;
        }

        return -1;
    }

    /**
     * Stores each three-byte TAR from buffer in the next free record for appId, using 3 bytes per
     * free record until length reaches 0; e.g. length 6 fills the first two free records. A TAR
     * already held by any app, including one stored earlier in this call, throws 0x6A80, and
     * records already written stay. Each record is built in Care.workBuf and written with the
     * atomic Util.arrayCopy. If the records run out first, the rest is not stored and no error is
     * raised.
     */
    public static void addTar(byte appId, byte[] buffer, short offset, short length) {

        short curOff = 0;

        for (byte i = 0; i < TAR_MAX_NUM; i++) {

            if (tarBuf[(short) (curOff + APPID_OFF)] == (byte) (0xFF)) {

                if (getTarAppId(buffer, offset) != -1)
                {
                    ISOException.throwIt((short) 0x6A80);
                }

                Care.workBuf[APPID_OFF] = appId;

                Util.arrayCopyNonAtomic(buffer, offset, Care.workBuf, TAR_OFF, (short) 3);

                Util.arrayCopy(Care.workBuf, (short) 0, tarBuf, (short) (curOff + 0), (short) 4);

                offset += 3;

                length -= 3;

                if (length == 0) {
                    return;
                }
            }
            curOff += APPID_TAR_LEN;
        }
    }

    /**
     * Checks only the app byte of each record, so owning any one TAR is enough.
     */
    public static boolean isAppHasTar(byte appId)
    {
        short curOff = 0;

        for (byte i = 0; i < TAR_MAX_NUM; i++) {

            if (tarBuf[(short) (curOff + APPID_OFF)] == appId) {
                return true;
            }

            curOff += APPID_TAR_LEN;
        }

        return false;
    }

    /**
     * Overwrites every record of appId with four 0xFF bytes, each written atomically, which frees
     * those records for addTar.
     */
    public static void delAppTar(byte appId) {

        short curOff = 0;

        Util.arrayFillNonAtomic(Care.workBuf, (short) 0, APPID_TAR_LEN, (byte) 0xFF);

        for (byte i = 0; i < TAR_MAX_NUM; i++) {

            if (tarBuf[(short) (curOff + APPID_OFF)] == appId) {

                Util.arrayCopy(Care.workBuf, (short) 0, tarBuf, curOff, APPID_TAR_LEN);
            }

            curOff += APPID_TAR_LEN;
        }

    }

}
