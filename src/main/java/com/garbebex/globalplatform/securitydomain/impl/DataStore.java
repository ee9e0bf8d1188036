package com.garbebex.globalplatform.securitydomain.impl;

import com.sun.javacard.impl.Constants;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class DataStore {

    protected byte[] data;

    public static final short TAG_IDENTIFICATION_NUMBER         = (short)0x42;

    public static final short OFFSET_IDENTIFICATION_NUMBER      = (short)0;
    public static final short MAX_LENGTH_IDENTIFICATION_NUMBER  = (short)6;
    public static final short TAG_KEY_DERIVATION                = (short)0xCF;
    public static final short OFFSET_KEY_DERIVATION             = (short)10;
    public static final short LENGTH_KEY_DERIVATION             = (short)10;

    public static final short OFFSET_PROPRIETARY_DATA           = (short)24;

    //para for NonVgp card
    public static final short TAG_IMAGE_NUMBER                  = (short)0x45;

    public static final short LEN_DATASTORE_SSD                 = (short)128;

    // used in isd
    public static final short TAG_RECOGNITION_DATA              = (short)0x66;
    public static final short MAX_LENGTH_RECOGNITION_DATA       = (short)127;
    public static final short OFFSET_RECOGNITION_DATA           = (short)128;
    public static final short TAG_APPLICATION_4                 = (short)0x64;

    private static final short LEN_DATASTORE_ISD                = (short)259;
    protected static final short SW_DATA_NOT_FOUND              = (short)0x6A88;

    protected void initData(boolean isISD) {
        Util.setShort(data, OFFSET_IDENTIFICATION_NUMBER, TAG_IDENTIFICATION_NUMBER);
        data[2]=(byte)MAX_LENGTH_IDENTIFICATION_NUMBER;
        data[3]=4;
        data[4]=0x11;
        data[5]=0x22;
        data[6]=0x33;
        data[7]=0x44;

        Util.setShort(data, OFFSET_KEY_DERIVATION, TAG_KEY_DERIVATION);
        data[OFFSET_KEY_DERIVATION+3]=(byte)LENGTH_KEY_DERIVATION;
        data[OFFSET_KEY_DERIVATION+2]=(byte)LENGTH_KEY_DERIVATION;

        if (!com.sun.javacard.impl.Constants.isVGPCard) {
            //default add the tag_image_number

            Util.setShort(data, OFFSET_PROPRIETARY_DATA, TAG_IMAGE_NUMBER);
            data[OFFSET_PROPRIETARY_DATA+2]=(byte)6;
            data[OFFSET_PROPRIETARY_DATA+3]=2;
            data[OFFSET_PROPRIETARY_DATA+4]=0x30;
            data[OFFSET_PROPRIETARY_DATA+5]=0x3a;
        }
        if(isISD){
            Util.setShort(data, OFFSET_RECOGNITION_DATA, TAG_RECOGNITION_DATA);
        }
    }

    protected short getTotalLength(boolean isISD) {
        if(isISD){
            return LEN_DATASTORE_ISD;
        }

        return LEN_DATASTORE_SSD;
    }

    public DataStore(boolean isISD) {
        data=new byte[getTotalLength(isISD)];
        initData(isISD);
    }

    public void setDerivationBytes(short AIDValue) {
        Util.setShort(data, (short)(OFFSET_KEY_DERIVATION+4),AIDValue);
    }

    /**
     * Write tag-length-value to buffer
     * @param tag tag
     * @param buffer buffer
     * @param offset offset to write tag-length-value
     * @return the length of the written tag-length-value
     */
    public short getDataTLV(short tag, byte [] buffer,
			                            short offset) {
    	short length=0;
        if(((tag&(0xFf00))==0)
                         &&(tag!=TAG_KEY_DERIVATION)){
            buffer[offset++]=(byte)(tag);
            length=2;
        } else {
            Util.setShort(buffer, offset, tag);
        	offset+=2;
        	length=3;
        }
        buffer[offset]=getDataValue(tag, buffer, (short)(offset+1));
        length+=buffer[offset];
        return length;
    }

    protected short getDataOffset(short tag) {
        switch (tag) {
            case TAG_IDENTIFICATION_NUMBER:
                return OFFSET_IDENTIFICATION_NUMBER+3;
            case TAG_KEY_DERIVATION:
                return OFFSET_KEY_DERIVATION+3;
            case TAG_RECOGNITION_DATA:
                if(data.length==LEN_DATASTORE_SSD){
                    ISOException.throwIt(SW_DATA_NOT_FOUND);
                }
                return OFFSET_RECOGNITION_DATA+3;
            default:
                return 0;
        }
    }

    /**
     * Get value by specified tag.
     * @param tag tag
     * @param buffer buffer, which used to save the value
     * @param offset current offset of value should be write
     * @return length of the value
     */
    public byte getDataValue(short tag, byte [] buffer,
			                               short offset) {
    	short srcOffset=0;
    	byte length=0;
        //data offset
        srcOffset=getDataOffset(tag);

        if(srcOffset==0){
            // proprietary data
            srcOffset=searchProprietaryData(tag);
            if(srcOffset==0||(data[srcOffset]==0&&data[(short)(srcOffset+1)]==0)){
                ISOException.throwIt(SW_DATA_NOT_FOUND);
            }
            srcOffset+=3;
        }
        length=data[srcOffset++];
        if(length>0){
            Util.arrayCopyNonAtomic(data, srcOffset, buffer, offset, length);
        }
        return length;
    }

    /**
     * Store the value by specified tag.<br>
     * 1)For standard tags,store the single value only.<br>
     * 2)For proprietary data,the len of whole data should be less than 128,
     * otherwise except
     * @param tag tag
     * @param buffer buffer
     * @param offset the begin offset of data are saved in buffer
     * @param length the length of data, only the low-byte is valid
     * @exception ISOException: incorrect parameter
     *                   FILE_FULL:data is too long
     */
    public void storeData(short tag, byte [] buffer,
            short offset, short length) {
        short destOffset=0;
        byte maxLen=0;
        //identify the destination offset in saveadata
        switch (tag) {
            case TAG_IDENTIFICATION_NUMBER:
                destOffset=OFFSET_IDENTIFICATION_NUMBER+2;
                break;
            case TAG_KEY_DERIVATION:
                destOffset=OFFSET_KEY_DERIVATION+2;
                break;
            case TAG_RECOGNITION_DATA:
                destOffset=(short)(getDataOffset(tag)-1);
                break;
            default:
                destOffset=searchProprietaryData(tag);
                if(destOffset==0){
                    ISOException.throwIt(ISO7816.SW_FILE_FULL);
                }
                if(data[destOffset]==0&&(data[(short)(destOffset+1)])==0){
                    if(destOffset+4+length>=LEN_DATASTORE_SSD){
                        ISOException.throwIt(ISO7816.SW_FILE_FULL);
                    }
                    Util.setShort(data,  destOffset, tag);
                    destOffset+=2;
                    data[destOffset]=(byte)length;// length
                    break;
                }
                destOffset+=2;
                break;
        }

        maxLen=data[destOffset];
        if(maxLen==0&&length<=MAX_LENGTH_RECOGNITION_DATA){
            data[destOffset]=(byte)length;
            maxLen=(byte)length;
        }
        destOffset++;
        if(length>MAX_LENGTH_RECOGNITION_DATA||length>maxLen){
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        data[destOffset++]=(byte)length;
        Util.arrayCopy(buffer, offset, data, destOffset, length);
    }

    /**
     * Search the proprietary data for the specified tag
     * @param tag specified tag
     * @return offset of the entry with the tag or of the first free entry,
     * 0 if the proprietary data area is exhausted
     */
    private short searchProprietaryData(short tag){
        short offset=OFFSET_PROPRIETARY_DATA;
        short sTag;
        while(true){
            sTag=Util.makeShort(data[offset], data[(short)(offset+1)]);
            if(tag==sTag||sTag==0){
             //order is right or end of data
                return offset;
            }
            offset += 4 + data[(short)(offset+2)];// tag:2, length:1
            if(offset>=LEN_DATASTORE_SSD-1){
                return 0;
            }
        }
    }
}
