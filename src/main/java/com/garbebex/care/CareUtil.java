/*
 * Parses BER and COMPREHENSION TLV lists in byte arrays where the length is one byte, 0x81 plus
 * one byte, or 0x82 plus two bytes, and tags are one byte. getCurTlvSize gives a whole TLV's size
 * and is what the list checks and tag search step by. Two helpers open a transaction only when
 * none is active, and commit only the transaction they opened.
 */
package com.garbebex.care;

import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class CareUtil {
    /**
     * 获取当前TLV的Tag和Length字段的总长度
     * @return Tag和Length字段的总长度
     */
    public static byte getTlSizeForCurTlv(byte[] buf, short offset) {
        // Header sizes with a one-byte tag: 2 for a short length, 3 for 0x81 xx, 4 for 0x82 xx xx.
        byte offsetlen;
        if (buf[(short)(offset+1)] == (byte)0x81) {
            offsetlen = 3;
        } else if (buf[(short)(offset+1)] == (byte)0x82) {
            offsetlen = 4;
        } else {
            offsetlen = 2;
        }
        return offsetlen;
    }

    /**
     * 是否为BerTlv结构
     * @param berTlvListBuf BerTlvList首地址
     * @param offset 偏移量
     * @param length 长度
     * @return true为BerTlv结构
     */
    static boolean isBerTlvList(byte[] berTlvListBuf, short offset, short length) {
        short tlvListLength;
        short offsetlength;
        // Only the short and 0x81 length forms are read; the outer length must equal header plus
        // value exactly, e.g. D3 09 with 9 value bytes needs length 11.
        if (berTlvListBuf[(short)(offset + 1)] == (byte)0x81) {
            tlvListLength = (short)(berTlvListBuf[(short)(offset + 2)] & 0xFF);
            offsetlength = (short)3;
        } else {
            tlvListLength = (short)(berTlvListBuf[(short)(offset + 1)] & 0xFF);
            offsetlength = (short)2;
        }
        if (length != (short)(offsetlength + tlvListLength)) {
            return false;
        }
        offset += offsetlength;
        return isComTlvList(berTlvListBuf, offset, tlvListLength);
    }

    /**
     * 判断一个数据包是否为CompreHensionTlvList
     * @param comTlvListBuf CompreHensionTlvList首地址
     * @param offset 偏移量
     * @param length 长度
     * @return 是CompreHensionTlvList,返回true
     */
    static boolean isComTlvList(byte[] comTlvListBuf, short offset, short length) {
        // Steps TLV by TLV and succeeds only on landing exactly on the end; an empty list or an
        // overshoot that drives length negative returns false.
        do {
            if (length <= 0) {
                return false;
            }
            short curTlvSize = getCurTlvSize(comTlvListBuf, offset);
            if (curTlvSize < 2) {
                return false;
            }
            offset += curTlvSize;
            length -= curTlvSize;
        } while (length != 0);
        return true;
    }

    public static short findTagInTlvList(byte[] tlvListBuf, short offset, short totalLength,
                                         byte tag,byte meetTime) {
        byte curMeetTime = 0;
        // The returned offset is relative to offset, not absolute; tags are compared with bit 0x80
        // masked, meetTime picks the nth occurrence, and -1 means not found.
        for(short tagOff = 0;tagOff < totalLength;){
            byte curTag =(byte)(tlvListBuf[(short)(offset + tagOff)] & 0x7F);
            if(curTag == tag){
                curMeetTime++;
                if(curMeetTime == meetTime){
                    return tagOff;
                }
            }
            short curTlvlength = getCurTlvSize(tlvListBuf,(short)(offset + tagOff));
            tagOff+=curTlvlength;
        }
        return -1;
    }

    /**
     * 返回TLV列表中当前TLV的长度
     * @param tlvListBuf TLV首地址
     * @param offset 偏移量
     * @return (tagLength + lengthLength + valueLength)
     */
    public static short getCurTlvSize(byte[] tlvListBuf, short offset) {
        // Starts at 2 for tag and length byte and adds the extra length bytes and value; 81 90
        // gives 3 + 0x90 = 147.
        short tlvSize = 2;
        offset++;
        if (tlvListBuf[offset] == (byte)0x81) {
            offset++;
            tlvSize += 1;
            tlvSize += (short)(tlvListBuf[offset] & 0xFF);
        } else if (tlvListBuf[offset] == (byte)0x82) {
            offset++;
            tlvSize += 2;
            tlvSize += Util.getShort(tlvListBuf, offset);
        } else {
            tlvSize += (short)(tlvListBuf[offset] & 0xFF);
        }
        return tlvSize;
    }

    /**
     * 计算TLV中Value的长度
     * @param tlvBuf 指向TLV首地址
     * @param offset 偏移量
     * @return value域的长度
     */
    public static short getTlvValueSize(byte[] tlvBuf, short offset) {
        // Whole size minus header; 10 01 05 gives 3 - 2 = 1.
        return (short)(getCurTlvSize(tlvBuf, offset) - getTlSizeForCurTlv(tlvBuf, offset));
    }

    /**
     * 验证TLV是否为Little格式
     * @param tlvBuf 指向TLV首地址
     * @param tagOffset 偏移量
     * @param tag 待比较的Tag
     * @param valueLength 待比较的Length,=value值
     * @return 是little TLV, 返回true
     */
    static boolean checkLittleTL(byte[] tlvBuf, short tagOffset, byte tag,
                                 byte valueLength) {
        // The tag ignores bit 0x80, but the length byte must equal valueLength exactly.
        return (((byte)(tlvBuf[tagOffset++] & 0x7F) == tag) &&
            (tlvBuf[tagOffset++] == valueLength));
    }

    /**
     * 检测设备ID
     * @param tlvBuf tlv首地址
     * @param offset 偏移量
     * @return true device id包
     */
    static boolean checkDeviceIdTL(byte[] tlvBuf, short offset) {
        // Device identities are tag 0x02 with length 2.
        return checkLittleTL(tlvBuf, offset, (byte)2,
            (byte)2);
    }

    public static boolean tryBeginTransaction() {
        // Returns true only when it opened the transaction; passing that flag to
        // tryCommitTransaction keeps a nested caller from committing an outer transaction.
        if (JCSystem.getTransactionDepth() == (byte)0) {
            JCSystem.beginTransaction();
            return true;
        }
        return false;
    }

    public static void tryCommitTransaction(boolean flag) {
        if (flag) {
            JCSystem.commitTransaction();
        }
    }

}
