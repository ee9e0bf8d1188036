package chip;

/**
 * The chip's stand-in: where each logical channel's context and file list begin in the OS's
 * channel buffers (com.garbebex.file.ChannelMgr). A context is 7 bytes (app id, record pointer,
 * DF index, 4 local PIN bytes) and a file list 5 slots (4 DF levels and the EF); channel 4 is the
 * RFM channel.
 */
public final class ChannelMgr {

	private static final short PER_CHANNEL_CONTEXT_LEN = 7;
	private static final short PER_CH_MAX_FILE_NUM = 5;

	private ChannelMgr() {
	}

	public static short getChannelContextBegin(byte channelNum) {
		return (short) (channelNum * PER_CHANNEL_CONTEXT_LEN);
	}

	public static short getChannelFileBegin(byte channelNum) {
		return (short) (channelNum * PER_CH_MAX_FILE_NUM);
	}
}
