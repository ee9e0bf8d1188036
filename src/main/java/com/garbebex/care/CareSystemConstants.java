package com.garbebex.care;

public interface CareSystemConstants {
	// envelope buffer size
	short ENVELOPE_BUFFER_SIZE = 252;
	short ENVELOPE_TYPE_N_LENGTH_SIZE = 2;

	// event download -- language selection
	byte EVENT_DOWNLOAD_LANGUAGE_SELECTION_ID = 0x07;
	// event download -- access technology change
	byte EVENT_DOWNLOAD_ACCESS_TECHNOLOGY_CHANGE_ID = 0x0B;
	byte LAST_SUPPORTED_EVENT_DOWNLOAD = 15;
	// CALL CONTROL by NAA
	byte EVENT_CALL_CONTROL_BY_NAA = (byte) 0x09;
	byte EVENT_EVENT_DOWNLOAD_LOCAL_CONNECTION = (byte) 0x1B;
	short EVENT_EXTERNAL_FILE_UPDATE = (short)0x7c;
	short MAX_SERVICE_ID_VALUE = 7;

	short DECLARED_SERVICE_IDENTIFIERS_REGISTER_SHIFT = 8;

	byte TAG_BYTE_ONE = 1;
	byte TAG_BYTE_TWO = 2;
	byte TAG_AID = 0x2F;
	byte MASK_CR = (byte)0x7F;
}
