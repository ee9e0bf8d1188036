/*
 * Checks incoming over-the-air messages against TAR, security-setting, key and counter files under
 * the WIB DF, and records each message's progress in the info EF. checkTAR classifies a TAR, sets
 * MessageType and TARindex, and leaves the matched five-byte TAR record in temp. checkSC then
 * reads the SC entry number from temp[4], so it must follow checkTAR with nothing in between
 * writing temp[4]. checkSC copies the KIC and KID keys into an output buffer and returns a counter
 * record number, which countercheck uses to accept or reject the received counter. Other methods
 * write the info EF's type, count and error bytes, or find the reply header record. All state is
 * static, and every method uses the one 36-byte temp array as scratch, so data read into it lasts
 * only until the next call.
 */
package com.garbebex.care;

import com.sun.javacard.impl.NativeMethods;
import com.garbebex.file.File;

import javacard.framework.Util;

/****************************************************************************
 *  Processes the care messages.
 *  FrontFirstFlag and BackFirstFlag keep the first-message flag
 *  for the front and the back side.
 ****************************************************************************/

//----------------------------------------------------------------------------
//  Begin WIBCARE class
//----------------------------------------------------------------------------
public class WIBCARE
{
    //----------------------------------------------------------------
//  Global value

    public static final byte NOTWIBMessage = 0x00;
    /**
     * Message kinds that checkTAR returns, one for each TAR EF it searches; NOTWIBMessage means no
     * EF held the TAR.
     */
    public static final byte WIBappMessage = 0x01;
    public static final byte WIBRFMMessage = 0x02;
    public static final byte WIBRAMMessage = 0x03;
    public static final short defaultRefno = 0;
    public static short refno = defaultRefno;    //store the reference No.
    public static byte[] WIBTar = null;         //store the WIB TAR
    public static boolean WIBfirstConSMS = false;   //whether or not receive the consatenated sms
    public static byte MessageType = NOTWIBMessage;  //the message type
    /**
     * Record number in the RXMHeader EF picked by setPORsmsheader; -1 means no record matched, and
     * setPORsmspara reads this record.
     */
    public static byte PORrecordIndex = -1; //POR record index
    /**
     * First-message flags for the two sides chosen by Care.isLoop1(); setFirstmessageinfo sets one
     * and setCurrentNo clears it when a single-part message is complete.
     */
    public static boolean FrontFirstFlag = false;
    public static boolean BackFirstFlag = false;
    public final static short FID_DF_WIB = (short) 0x2700;
    final static short FID_EF_APPTAR = (short) 0x6F1A;
    final static short FID_EF_RFMTAR = (short) 0x6F5A;
    final static short FID_EF_RAMTAR = (short) 0x6F6A;
    final static short FID_EF_APPSC = (short) 0x6F1B;
    final static short FID_EF_RFMSC = (short) 0x6F5B;
    final static short FID_EF_RAMSC = (short) 0x6F6B;
    public final static short FID_EF_info = (short) 0x6F7A;
    /**
     * Byte offsets in the info EF: 0 message type, 1 TAR index, 2 received count, 3 total count, 4
     * error code, 5 the byte that getStatus reads.
     */
    final static short OFFSET_TYPE = (short) 0x00;
    final static short OFFSET_TAR_INDEX = (short) 0x01;
    final static short OFFSET_CURRENT = (short) 0x02;
    final static short OFFSET_TOTAL = (short) 0x03;
    final static short OFFSET_ERROR_CODE = (short) 0x04;
    final static short OFFSET_SPI1 = (short) 0x05;
    final static short FID_EF_COUNTER = (short) 0x6F06;
    final static short FID_EF_RFMRAMCOUNTER = (short) 0x6F56;
    final static short FID_EF_KIC = (short) 0x6FD7;
    final static short FID_EF_KID = (short) 0x6FD0;

    final static short FID_EF_RXMHeader = (short) 0x6F04;
    /**
     * Values for the info EF type byte; Admin has the same value as First.
     */
    final static byte ERROR = (byte) 0x01;
    final static byte First = (byte) 0x02;
    final static byte Normal = (byte) 0x03;
    final static byte Admin = (byte) 0x02;

    /**
     * Tags in the SC EF that open the KIC and the KID list of key-set to key-record pairs.
     */
    final static byte TAG_KIC_KEY_SET = (byte) 0x83;
    final static byte TAG_KID_KEY_SET = (byte) 0x84;
    final static byte KEY_LENGTH = (byte) 16;
    /**
     * Counters are five bytes, compared as one unsigned big-endian number; TARs are three bytes.
     */
    final static short CNTR_LENGTH = (byte) 5;
    final static short TAR_LENGTH = (byte) 3;

    /**
     * Layout of the key output buffer that checkSC fills; each key slot holds up to 24 bytes, so
     * KIC runs from 6 to 29 and KID from 31 to 54, just before the next length byte.
     */
    private final static short OFFSET_SCP80_APPID = (short) 0;
    private final static short OFFSET_SCP80_SPI = (short) 1;
    private final static short OFFSET_SCP80_VERSION = (short) 3;
    private final static short OFFSET_SCP80_KEY_TYPE = (short) 4;
    private final static short OFFSET_SCP80_LENGTH_KIC = (short) 5;
    private final static short OFFSET_SCP80_KIC = (short) 6;
    private final static short OFFSET_SCP80_LENGTH_KID = (short) 30;
    private final static short OFFSET_SCP80_KID = (short) 31;
    private final static short OFFSET_SCP80_LENGTH_DEK = (short) 55;
    private final static short OFFSET_SCP80_DEK = (short) 56;
    private final static short LENGTH_SCP80_BUFFER = (short) 80;

    /**
     * Layout of a received command packet; with these offsets, the four bytes before the TAR are
     * SPI first byte, SPI second byte, KIC and KID, which is how checkSC and TARtype read them at
     * offset-4 to offset-1.
     */
    public final static short OFFSET_COMMAND_CPL = (short) 0;
    public final static short LENGTH_COMMAND_CPL = (short) 2;
    public final static short OFFSET_COMMAND_CHL = (short) 2;
    public final static short LENGTH_COMMAND_CHL = (short) 1;
    public final static short OFFSET_COMMAND_SPI = (short) 3;
    public final static short LENGTH_COMMAND_SPI = (short) 2;
    public final static short OFFSET_COMMAND_KIC = (short) 5;
    public final static short LENGTH_COMMAND_KIC = (short) 1;
    public final static short OFFSET_COMMAND_KID = (short) 6;
    public final static short LENGTH_COMMAND_KID = (short) 1;
    public final static short OFFSET_COMMAND_TAR = (short) 7;
    public final static short LENGTH_COMMAND_TAR = (short) 3;
    public final static short OFFSET_COMMAND_COUNTER = (short) 10;
    public final static short LENGTH_COMMAND_COUNTER = (short) 5;
    public final static short OFFSET_COMMAND_PCOUNTER = (short) 15;
    public final static short LENGTH_COMMAND_PCOUNTER = (short) 1;
    public final static short OFFSET_COMMAND_RCCCDS = (short) 16;
    public final static short LENGTH_COMMAND_CC = (short) 8;
    public final static short LENGTH_COMMAND_RC16 = (short) 2;
    public final static short LENGTH_COMMAND_RC32 = (short) 4;

    /**
     * Results of countercheck.
     */
    private final static byte RESP_POR_OK = (byte) 0x00;
    private final static byte RESP_COUNTER_LOW = (byte) 0x02;
    private final static byte RESP_COUNTER_HIGH = (byte) 0x03;
    private final static byte RESP_COUNTER_BLOCKED = (byte) 0x04;


    //----------------------------------------------------------------
//  Global value
    static byte[] COMPAREARRAY = null;
    /**
     * One-based number of the TAR record last matched by TARtype; setCurrentNo and checkSC store
     * it in the info EF.
     */
    static short TARindex;
    /**
     * Shared 36-byte scratch buffer; every method overwrites it, and setPORsmspara returns this
     * array itself.
     */
    static public byte[] temp;

    public static WIBCARE instance = null;

    /**
     * Creates the singleton and its buffers only on the first call; later calls do nothing, so the
     * statics keep their contents.
     */
    public static void init()
    {
        if (null == instance)
        {
            instance = new WIBCARE();
            NativeMethods.setJCREentry(instance, false);
            temp = new byte[0x24];
            // Zeroes the last three bytes of temp, from 0x21 to 0x23.
            Util.arrayFillNonAtomic(temp, (short) 0x21, (short) 3, (byte) 0);
            NativeMethods.setJCREentry(temp, false);
            WIBTar = new byte[]{(byte) 0x57, (byte) 0x49, (byte) 0x42};
            COMPAREARRAY = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
    }

    //--------------------------------------------------------------------------------
    //      checktar process the received tar
    //  para:
    //      buffer:the array that store the received TAR
    //      offset:offset in the buffer
    //--------------------------------------------------------------------------------
    public byte checkTAR(byte[] buffer, short offset)
    {
        // Checks the application, RFM and RAM TAR EFs in that order, and the first EF that holds
        // the TAR decides the type. TARtype sets TARindex as a side effect, and an application TAR
        // can write an error code to the info EF.
        if (TARtype(buffer, offset, FID_EF_APPTAR))
            MessageType = WIBappMessage;
        else if (TARtype(buffer, offset, FID_EF_RFMTAR))
            MessageType = WIBRFMMessage;
        else if (TARtype(buffer, offset, FID_EF_RAMTAR))
            MessageType = WIBRAMMessage;
        else
            MessageType = NOTWIBMessage;
        // The type is also kept in the static MessageType for later calls.
        return MessageType;
    }

    //-----------------------------------------------------------------------------------
    //      set this message's current no
    //  input:
    //      Received:Received SMS number
    //      Total:Total SMS number
    //      Current:Current SMS number
    //-----------------------------------------------------------------------------------
    public void setCurrentNo(byte Received, short Total, byte Current)
    {
        // A first part whose received count already equals the total is a complete single-part
        // message, so the first-message flag for the current side is cleared.
        if (Current == (byte) 0x01)
        {
            if (Received == Total)
            {
                if(Care.isLoop1())
                {
                    FrontFirstFlag = false;
                }
                else
                {
                    BackFirstFlag = false;
                }
            }
        }
        File DF, EF;
        try
        {
            DF = File.selectByFid(Care.mf, FID_DF_WIB);
            EF = File.selectByFid(DF, FID_EF_info);
            // Received and Total are written as adjacent bytes at offsets 2 and 3; Total is cut to
            // a byte, so a Total of 300 is stored as 44.
            temp[0] = Received;
            temp[1] = (byte) Total;
            File.writeBin(EF, OFFSET_CURRENT, (short) 2, temp, (short) 0);
            File.readBin(EF, OFFSET_TYPE, (short) 1, temp, (short) 0);
            // Once all parts are in, the type becomes Normal and the TAR index is written, unless
            // the type byte already holds ERROR (0x01), which is kept.
            if (Received == Total)
            {
                if (temp[0] != (byte) 0x01)
                {
                    temp[0] = Normal;
                    temp[1] = (byte) TARindex;
                    File.writeBin(EF, OFFSET_TYPE, (short) 2, temp, (short) 0);
                }
            }
        } catch (Exception e)
        {
        }
    }

    //-----------------------------------------------------------------------------------
    //      get the number of SMS received for a batch
    //  input:
    //      batchIndex:index of the batch
    //-----------------------------------------------------------------------------------
    public byte getcurrentNo(byte batchIndex)
    {
        // Each batch has a fixed-length entry in ppShortEepBuf, holding the block id and the
        // maximum SMS count; for example, batch 2 starts at 2 * PP_DL_SHORT_BATCH_LEN.
        short ppOff = (short)(batchIndex* DownLinkPp.PP_DL_SHORT_BATCH_LEN);
        short blockId = DownLinkPp.ppShortEepBuf[(short)(ppOff+DownLinkPp.PP_DL_BLOCK_ID_OFF)];
        short smsMaxNum =	DownLinkPp.ppShortEepBuf[(short)(ppOff+DownLinkPp.PP_DL_MAX_NUM_OFF)];

        ppOff = (short)(blockId * DownLinkPp.PPDL_BLOCK_LEN);
        byte current = 0;

        // Counts the used slots in the batch's block of ppDownLinkBuf, where 0xFF marks an empty
        // slot; slots 01 FF 03 FF with smsMaxNum 4 give 2.
        for(short i = 0; i < smsMaxNum; i++)
        {
            if(DownLinkPp.ppDownLinkBuf[(short)(ppOff+i)] != (byte)0xFF)
            {
                current++;
            }
        }

        return current;
    }

    //----------------------------------------------------------------------------------
    //      set the err result
    //  input:securityResult is the result code for care
    //----------------------------------------------------------------------------------
    public void setErrorResult(byte securityResult)
    {
        // Unlike setCurrentNo, nothing here catches a file error, so a failed select or write
        // reaches the caller.
        File DF, EF;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);
        temp[0] = ERROR;
        File.writeBin(EF, OFFSET_TYPE, (short) 1, temp, (short) 0);
        temp[0] = securityResult;
        File.writeBin(EF, OFFSET_ERROR_CODE, (short) 1, temp, (short) 0);
    }

    //-----------------------------------------------------------------------------------
    //      set the POR sms header
    //  para:
    //      buffer:the array that store the info
    //      offset:the start off of the info
    //      smsbuffer:the array that store the sms
    //      smsOffset:the start off of the refno
    //-----------------------------------------------------------------------------------
    public void setPORsmsheader(byte[] buffer, short offset, byte[] smsbuffer, short smsOffset)
    {
        File EF;
        // The header EF is selected straight under the MF, not under the WIB DF.
        EF = File.selectByFid(Care.mf, FID_EF_RXMHeader);
        boolean found = false;
        short i = 0;
        try
        {
            // Reads 31-byte records one by one until a record matches. The loop ends without a
            // match only when readRec throws, which the empty catch turns into found staying
            // false.
            while (true)
            {
                File.readRec(EF, i, (short) 0, (short) 31, temp, (short) 0);
                // A record matches when its first three bytes equal the three bytes at smsOffset
                // in the SMS.
                if ((temp[0] == smsbuffer[smsOffset]) && (temp[1] == smsbuffer[(short) (smsOffset + 1)]) && (temp[2] == smsbuffer[(short) (smsOffset + 2)]))
                {
                    found = true;
                    break;
                }
                // A record whose first three bytes are 0xFF but whose byte 30 is not 0xFF also
                // ends the search as a match.
                if ((temp[0] == (byte) 0xFF) && (temp[1] == (byte) 0xFF) && (temp[2] == (byte) 0xFF) && (temp[30] != (byte) 0xFF))
                {
                    found = true;
                    break;
                }
                i++;
            }
        } catch (Exception e)
        {
        }
        if (!found)
        {
            PORrecordIndex = -1;
        } else
        {
            PORrecordIndex = (byte) i;
            // temp[15] is a length L followed by L data bytes, and 0xFF means the record has none.
            // L+1 bytes are copied, length byte included, and buffer[10] becomes L+2, so L = 3
            // gives buffer[10] = 5 with four bytes copied to buffer[12].
            if (temp[15] != (byte) 0xFF)
            {
                // buffer[10] is tested before it is overwritten below; a zero there means
                // buffer[11] is set to 0x06.
                if (buffer[10] == (byte) 0)
                {
                    buffer[11] = (byte) 0x06;
                }
                buffer[10] = (byte) (temp[15] + 2);
                Util.arrayCopyNonAtomic(temp, (short) 15, buffer, (short) 12, (short) (temp[15] + 1));
                Util.arrayCopyNonAtomic(temp, (short) 15, Care.byteRamBuf, (short) (19), (short) (temp[15] + 1));
            }

        }

    }

    //-----------------------------------------------------------------------------------
    //      get the POR sms parameter header
    //  return:
    //      the POR header sms info array
    //-----------------------------------------------------------------------------------
    public byte[] setPORsmspara()
    {
        File EF;
        EF = File.selectByFid(Care.mf, FID_EF_RXMHeader);
        // PORrecordIndex must come from a setPORsmsheader call that found a record; the array
        // returned is temp, so its contents change on the next call that uses temp.
        File.readRec(EF, (short) PORrecordIndex, (short) 0, (short) 31, temp, (short) 0);

        return temp;
    }

    //-----------------------------------------------------------------------------------
    //      judge the type of the sms
    //  para:
    //      buffer:the array that store the info
    //      offset:the start off of the info
    //      EFname:the EF file id
    //------------------------------------------------------------------------------------
    private boolean TARtype(byte[] buffer, short offset, short EFname)
    {
        File DF, EF;
        try
        {
            DF = File.selectByFid(Care.mf, FID_DF_WIB);
            EF = File.selectByFid(DF, EFname);
            short i = 0;
            // A received TAR of FF FF FF is rejected before any read, since the same bytes mark
            // the end of the EF.
            if ((buffer[offset] == (byte) 0xFF) && (buffer[(short) (offset + 1)] == (byte) 0xFF) && (buffer[(short) (offset + 2)] == (byte) 0xFF))
            {
                return false;
            }
            while (true)
            {
                // Each TAR record is five bytes: byte 0 a kind, bytes 1 to 3 the TAR, and byte 4
                // the number that checkSC later reads from temp[4].
                File.readRec(EF, i, (short) 0, (short) 5, temp, (short) 0);
                if (Util.arrayCompare(buffer, offset, temp, (short) 1, TAR_LENGTH) == 0)
                {
                    TARindex = (short) (i + 1);
                    // For a kind 0x02 record and an SPI of 00 00, error 52 is recorded in the info
                    // EF, but the TAR still counts as matched.
                    if ((temp[0] == (byte) 0x02) && (buffer[(short) (offset - 4)] == (byte) 0) && (buffer[(short) (offset - 3)] == (byte) 0))
                    {
                        setresult((byte) 52);
                    }
                    return true;
                }
                // A record with FF FF FF as its TAR ends the list with no match.
                if (Util.arrayCompare(temp, (short) 1, COMPAREARRAY, (short) 0, TAR_LENGTH) == 0)
                {
                    return false;
                }
                i++;
            }
        } catch (Exception e)
        {
            // Any file error, such as reading past the last record, is treated as no match.
            return false;
        }
    }

    //----------------------------------------------------------------------------------
    //      set the result
    //  input:securityResult is the result code for care
    //----------------------------------------------------------------------------------
    public void setresult(byte securityResult)
    {
        File DF, EF;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);
        temp[0] = ERROR;
        File.writeBin(EF, (short) 0, (short) 1, temp, (short) 0);
        temp[0] = securityResult;
        File.writeBin(EF, OFFSET_ERROR_CODE, (short) 1, temp, (short) 0);
    }


    //-----------------------------------------------------------------------------------
//      check the security settings and load the keys
//  para:
//      type:the message type
//      offset:the start off of the TAR in the packet
//      commPacket:the array that store the sms
//      outbuffer:the array that receives the KIC and KID keys
//-----------------------------------------------------------------------------------
    public short checkSC(byte type, short offset, byte[] commPacket, byte[] outbuffer)
    {
        File DF, EF;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);
        // Starts at the length byte of the first TLV block in the SC EF, which follows a one-byte
        // tag at offset 0.
        short fileoffset = (short) 1;
        short EFname = 0;
        if (type == (byte) 0x01)
        {
            EFname = FID_EF_APPSC;
            File.readBin(EF, (short) 0, (short) 1, temp, (short) 0);
            // If TARtype just recorded ERROR for this application TAR and the SPI is 00 00, 1 is
            // returned at once and no keys are loaded.
            if (temp[0] == (byte) 0x01)
            {
                if ((commPacket[(short) (offset - 4)] == (byte) 0) && (commPacket[(short) (offset - 3)] == (byte) 0))
                    return 1;
            }
        } else if (type == (byte) 0x02)
        {
            EFname = FID_EF_RFMSC;
            // temp[19] stages the TAR index so that temp[0] to temp[5] are left alone, including
            // temp[4], which the loop below needs.
            temp[19] = (byte) TARindex;
            File.writeBin(EF, OFFSET_TAR_INDEX, (short) 1, temp, (short) 19);
        } else if (type == (byte) 0x03)
        {
            EFname = FID_EF_RAMSC;
        }
        // The type becomes Normal here, which replaces an ERROR that the early return above did
        // not catch.
        temp[0] = Normal;
        File.writeBin(EF, OFFSET_TYPE, (short) 1, temp, (short) 0);


        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, EFname);
        // temp[4] still holds byte 4 of the TAR record that TARtype matched, giving a one-based
        // block number. Each earlier block is skipped as tag plus length plus data, so lengths 10
        // and 6 with temp[4] = 3 move fileoffset from 1 to 13 to 21.
        for (byte i = (byte) 1; i < temp[4]; i++)
        {
            File.readBin(EF, fileoffset, (short) 1, temp, (short) 5);
            fileoffset += (short) temp[5] + 2;        //update the offset
        }
        // The counter record number sits 4 bytes past the block's length byte, and the length of
        // the entry list sits 8 bytes past that.
        fileoffset += 4;
        File.readBin(EF, fileoffset, (short) 1, temp, (short) 5);
        short counterIndex = (short) temp[5];
        fileoffset += 8;
        File.readBin(EF, fileoffset, (short) 1, temp, (short) 5);
        // Each SC entry is four bytes, so a list length of 0x0C gives 3 entries.
        byte entryCount = (byte) (temp[5] >>> 2);        //this is the sc number

        short bakoffset = fileoffset;
        fileoffset++;
        boolean found = false;
        boolean securityFlag = false;
        byte KIC = (byte) 0;
        byte KID = (byte) 0;
        // Each entry holds SPI1, SPI2, KIC and KID. The SPI must match exactly, while only the low
        // nibbles of KIC and KID are compared, since the high nibbles select the key set.
        for (byte i = (byte) 0; i < entryCount; i++)
        {
            File.readBin(EF, fileoffset, (short) 4, temp, (short) 6);
            // For RFM and RAM, securityFlag records an SPI match on its own, so the result below
            // can tell an unknown SPI from a KIC or KID mismatch.
            if (type == (byte) 0x02 || type == (byte) 0x03)
            {
                if ((temp[6] == commPacket[(short) (offset - 4)]) && (temp[7] == commPacket[(short) (offset - 3)]))
                {
                    securityFlag = true;    //the SPI matches this entry
                    if (((temp[8] & (byte) 0x0F) == (commPacket[(short) (offset - 2)] & (byte) 0x0F)) && ((temp[9] & (byte) 0x0F) == (commPacket[(short) (offset - 1)] & (byte) 0x0F)))
                    {
                        found = true;
                        break;
                    }
                }
            } else if ((temp[6] == commPacket[(short) (offset - 4)]) && (temp[7] == commPacket[(short) (offset - 3)]) && ((temp[8] & (byte) 0x0F) == (commPacket[(short) (offset - 2)] & (byte) 0x0F)) && ((temp[9] & (byte) 0x0F) == (commPacket[(short) (offset - 1)] & (byte) 0x0F)))
            {
                found = true;
                break;
            }
            fileoffset += 4;
        }
        if (type == 1 && found == false)
        {
            // counterIndex was sign-extended from a byte, so a stored 0xFF reads as -1 and equals
            // (byte)0xFF. With SPI 00 00 it is returned as -1.
            if ((counterIndex == (byte) 0xFF) && (commPacket[(short) (offset - 4)] == (byte) 0) && (commPacket[(short) (offset - 3)] == (byte) 0))
            {
                return counterIndex;
            }
            setresult((byte) 52);
        }

        // RFM and RAM stop here with 10 when no entry has the SPI, or 6 when the SPI matched but
        // the KIC or KID did not.
        if (type == 0x02 || type == 0x03)    //if not find the security info
        {
            if (securityFlag == false)
            {
                return 10;
            } else if (found == false)
            {
                return 6;
            }
        }

        // An SPI of 00 00 means no security, so 1 is returned without loading keys.
        if ((commPacket[(short) (offset - 4)] == (byte) 0) && (commPacket[(short) (offset - 3)] == (byte) 0))
        {
            return 1;
        }

        // The key-set lists start right after the last SC entry: length byte position plus 4 *
        // entryCount plus 1.
        fileoffset = (short) (bakoffset + (entryCount << 2) + 1);
        File.readBin(EF, fileoffset, (short) 1, temp, (short) 0);
        byte tag = temp[0];        //this is the kic kid flag
        if (tag == TAG_KIC_KEY_SET)
        {
            fileoffset += (short) (1);
            File.readBin(EF, fileoffset, (short) 1, temp, (short) 0);
            // The KIC list length goes to temp[0] and the list to temp[1] onward, as pairs of
            // key-set number and key record. The high nibble of the received KIC picks the pair,
            // so a KIC of 0x25 looks for set 2.
            File.readBin(EF, (short) (fileoffset + 1), (short) (temp[0] & (byte) 0xFF), temp, (short) 1);
            found = false;
            for (byte i = (byte) 0; i < temp[0]; i += 2)
            {
                if (temp[(byte) (i + 1)] == ((commPacket[(short) (offset - 2)] & 0xF0) >> 4))
                {
                    KIC = temp[(byte) (i + 2)];
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // A miss only records error 52; the method still loads the keys below, with the
                // record number left at 0.
                setresult((byte) 52);
            } else
            {
                found = false;
                // The KID tag follows the KIC list: one length byte, then temp[0] list bytes.
                fileoffset = (short) (fileoffset + temp[0] + 1);
                File.readBin(EF, fileoffset, (short) 1, temp, (short) 0);
                if (temp[0] == TAG_KID_KEY_SET)
                {
                    fileoffset += (short) 1;
                    File.readBin(EF, fileoffset, (short) 1, temp, (short) 0);
                    File.readBin(EF, (short) (fileoffset + 1), (short) (temp[0] & (byte) 0xFF), temp, (short) 1);
                    for (byte i = (byte) 0; i < temp[0]; i += 2)
                    {
                        if (temp[(byte) (i + 1)] == ((commPacket[(short) (offset - 1)] & 0xF0) >> 4))
                        {
                            KID = temp[(byte) (i + 2)];
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        setresult((byte) 52);
                    }
                } else
                {
                    setresult((byte) 52);
                }
            }
        } else
        {
            setresult((byte) 52);
        }

        //select the kic and kid for the current message
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_KIC);
        // Reads a 16-byte key record into the KIC slot at offset 6. With both 0x05 bits set in the
        // received KIC, the first 8 bytes are copied to 22 to 29, filling the 24-byte slot.
        // Otherwise the length byte says 8.
        File.readRec(EF, (short) KIC, (short) 0, KEY_LENGTH, outbuffer, OFFSET_SCP80_KIC);
        if ((commPacket[(short) (offset - 2)] & (byte) 0x05) == (byte) 0x05)        //24-byte key: repeat the first 8 bytes at the end
        {
            outbuffer[OFFSET_SCP80_LENGTH_KIC] = (byte) 0x18;
            Util.arrayCopy(outbuffer, OFFSET_SCP80_KIC, outbuffer, (short) (OFFSET_SCP80_KIC + KEY_LENGTH), (byte) 8);
        } else
        {
            outbuffer[OFFSET_SCP80_LENGTH_KIC] = (byte) 0x08;
        }

        EF = File.selectByFid(DF, FID_EF_KID);
        // Same steps for the KID: the record goes to 31, the copy to 47 to 54, and the length byte
        // to offset 30.
        File.readRec(EF, (short) KID, (short) 0, KEY_LENGTH, outbuffer, OFFSET_SCP80_KID);
        if ((commPacket[(short) (offset - 1)] & (byte) 0x05) == (byte) 0x05)
        {
            outbuffer[OFFSET_SCP80_LENGTH_KID] = (byte) 0x18;
            Util.arrayCopy(outbuffer, OFFSET_SCP80_KID, outbuffer, (short) (OFFSET_SCP80_KID + KEY_LENGTH), (byte) 8);
        } else
        {
            outbuffer[OFFSET_SCP80_LENGTH_KID] = (byte) 0x08;
        }
        // The returned counter record number is one-based and is passed to countercheck, which
        // reads record counterindex - 1.
        return counterIndex;
    }

    //---------------------------------------------------------------------------------------------------------
    //      set the first message info for result store
    //---------------------------------------------------------------------------------------------------------
    public void setFirstmessageinfo()
    {
        // Sets the flag for the current side; setCurrentNo clears it again once a single-part
        // message is complete.
        if(Care.isLoop1())
        {
            FrontFirstFlag = true;
        }
        else
        {
            BackFirstFlag = true;
        }
        File DF, EF;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);
        // Writes First (0x02) as the info EF type byte.
        temp[0] = (byte) 0x02;
        File.writeBin(EF, (short) 0x00, (short) 0x01, temp, (short) 0);
    }

    //---------------------------------------------------------------------------------------------------------
    //      check the received counter against the stored one
    //  input:counterindex is the counter record number
    //  spi1 is the spi1 indicate
    //  buffer, offset locate the received counter
    //---------------------------------------------------------------------------------------------------------

    public byte countercheck(byte type, byte spi1, short counterindex, byte[] buffer, short offset)
    {
        short EFfile = FID_EF_COUNTER;
        // Application messages use one counter EF and RFM and RAM share another; any other type
        // falls back to the application counter EF.
        switch (type)
        {
            case (byte) 0x01:
                EFfile = FID_EF_COUNTER;
                break;
            case (byte) 0x02:
            case (byte) 0x03:
                EFfile = FID_EF_RFMRAMCOUNTER;
                break;
            default:
                break;
        }
        File DF, EF;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, EFfile);
        try
        {
            File.readRec(EF, (short) (counterindex - 1), (short) 0, CNTR_LENGTH, temp, (short) 0);
        } catch (Exception e)
        {
            // A counter that cannot be read is treated as all 0xFF, which is treated as blocked
            // when counter checking is on.
            Util.arrayFillNonAtomic(temp, (short) 0, CNTR_LENGTH, (byte) 0xFF);
        }
        // Bit 0x10 of SPI1 turns counter checking on. When it is clear, OK is returned and the
        // stored counter is not touched.
        if ((byte) (spi1 & (byte) 0x10) != (byte) 0)
        {
            if (Util.arrayCompare(temp, (short) 0, COMPAREARRAY, (short) 0, CNTR_LENGTH) == 0)
            {
                return RESP_COUNTER_BLOCKED;
            }
            // The received counter must be strictly higher than the stored one, or the result is
            // RESP_COUNTER_LOW.
            if (!isCounterHigher(buffer, offset, temp, (short) 0))
            {
                return RESP_COUNTER_LOW;
            }

            // Bit 0x08 also requires the counter to be exactly one higher, or the result is
            // RESP_COUNTER_HIGH.
            if ((byte) (spi1 & (byte) 0x08) != (byte) 0)
            {
                if (!isCounterOneHigher(buffer, offset, temp, (short) 0))
                {
                    return RESP_COUNTER_HIGH;
                }
            }
            //store the counter
            File.writeRec(EF, (short) (counterindex - 1), (short) 0, CNTR_LENGTH, buffer, offset);

        }
        return RESP_POR_OK;
    }


    //---------------------------------------------------------------------------------------------------------
//      to test if the counter received is higher than in the file or not
//      return: if framecnt > filecnt the return true, else return false
//---------------------------------------------------------------------------------------------------------
    public boolean isCounterHigher(byte[] buffer, short offset, byte[] cntr, short cntrOffset)
    {
        // Compares the five bytes as unsigned values from the most significant byte, and the first
        // byte that differs decides. Stored 00 00 00 01 FF and received 00 00 00 02 00 differ
        // first at byte 3, where 02 > 01 gives true. Equal counters give false.
        for (short i = 0; i < 5; i++)
        {
            if ((buffer[(short) (offset + i)] & 0xFF) < (cntr[(short) (i + cntrOffset)] & 0xFF))
                return false;
            else if ((buffer[(short) (offset + i)] & 0xFF) > (cntr[(short) (i + cntrOffset)] & 0xFF))
                return true;
        }

        return false;
    }

    //---------------------------------------------------------------------------------------------------------
//      to test if counter received is one higher than counter in file
//      return:true or false;
//---------------------------------------------------------------------------------------------------------
    public boolean isCounterOneHigher(byte[] buffer, short offset, byte[] cntr, short cntrOffset)
    {
        // Adds one to the stored counter from its last byte, carrying while a stored byte is 0xFF,
        // and compares each byte with the received one. Stored 00 00 00 01 FF expects received 00
        // 00 00 02 00: byte 4 wraps from FF to 00 and carries, byte 3 becomes 02, and bytes 0 to 2
        // must be equal.
        boolean carried = true;

        for (short i = 4; i >= 0; i--)
        {
            if (carried)
            {
                if (((byte) (cntr[(short) (i + cntrOffset)] + 1) != buffer[(short) (offset + i)]))
                    return false;
            } else
            {
                if (cntr[(short) (i + cntrOffset)] != buffer[(short) (offset + i)])
                    return false;
            }

            // The carry goes on only while every stored byte so far was 0xFF.
            carried = (cntr[(short) (i + cntrOffset)] == (byte) 0xFF) && carried;
        }

        return true;
    }

    public byte getStatus()
    {
        File DF, EF;

        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);

        // Reads info EF byte 5, the same position named OFFSET_SPI1.
        File.readBin(EF, (short) (5), (short) 1, temp, (short) 0);
        return temp[0];
    }

    /**
     * Writes one byte at any offset of the info EF; the caller must pass an offset from the layout
     * above.
     */
    public void setStatus(short offset, byte status)
    {
        File DF, EF;
        temp[0] = status;
        DF = File.selectByFid(Care.mf, FID_DF_WIB);
        EF = File.selectByFid(DF, FID_EF_info);
        File.writeBin(EF, offset, (short) 1, temp, (short) 0);
    }
};
//----------------------------------------------------------------------------
//  End WIBCARE class
//----------------------------------------------------------------------------
