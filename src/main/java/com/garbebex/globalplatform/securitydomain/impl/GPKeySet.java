/*
 * Keeps the secure channel key sets of a security domain in one 380-byte array of four 95-byte
 * sets. When over-the-air support is enabled, it also keeps up to fifteen OTA key objects, indexed
 * by version minus one. Each set holds a version byte stored with its high bit set, a two-byte
 * sequence counter, a key type, a key count and five 18-byte key slots, each made of an ID, a
 * length and a 16-byte value. Key loading first calls one of the locate methods, which records the
 * target set in SCkeySetOffsetForPutKey; setVersion, setKeyType, setKeyNumbers and
 * resetSequenceCounter then write into that same set. Reading keys through getSCkeydata records
 * currentSCkeySetOffset, which getSequenceCounter and incSequenceCounter then use.
 */
package com.garbebex.globalplatform.securitydomain.impl;

import com.sun.javacard.impl.SharedObjects;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.SystemException;
import javacard.framework.Util;
import javacard.security.DESKey;

public class GPKeySet {
  /**
   * Number of key sets in SCkeySetArray: 4 sets of 95 bytes fill its 380 bytes exactly.
   */
  protected static final byte MAX_KEYS = (byte) 4;

  /**
   * Stride between key sets: 5 header bytes plus five 18-byte key slots gives 95.
   */
  protected static final byte SC_KEY_SET_SIZE_ADD = (byte) 95;

  protected static final byte NUMBER_OF_KEY_IN_GROUP = (byte) 5;

  protected static final byte OFFSET_KEY_VERSION_NUMBER = (byte) 0;

  protected static final byte OFFSET_COUNTER = (byte) 1;
  
  protected static final byte OFFSET_KEY_TYPE = (byte) 3;

  protected static final byte OFFSET_KEY_NUMBER = (byte) 4;

  protected static final byte OFFSET_KEY_ID1 = (byte) 5;

  protected static final byte OFFSET_KEY_ID2 = (byte) 23;

  protected static final byte OFFSET_KEY_ID3 = (byte) 41;

  protected static final byte OFFSET_KEY_LENGTH1 = (byte) 6;

  protected static final byte OFFSET_KEY_VALUE1 = (byte) 7;

  protected static final byte OFFSET_KEY_VALUE2 = (byte) 25;

  protected static final byte OFFSET_KEY_VALUE3 = (byte) 43;

  /**
   * Static, yet every ISD constructor reassigns it to a new template array.
   */
  protected static byte[] defaultSCPkeyArray;

  /**
   * Sets start at offsets 0, 95, 190 and 285. A set whose version byte has zero in its low seven
   * bits is treated as empty.
   */
  public byte[] SCkeySetArray = new byte[380];
  
  /**
   * Offset of the set chosen by getSCkeydata, or -1 until then; the counter getter and incrementer
   * read relative to it.
   */
  public short currentSCkeySetOffset;
  
  /**
   * Offset of the set chosen by the last locate call, or -1 when none was found; the version, key
   * ID, type, count and counter setters write relative to it.
   */
  public short SCkeySetOffsetForPutKey;
  
  public static final byte KEY_TYPE_DES    = (byte)0x80;
  public static final byte KEY_TYPE_DES_ECB= (byte)0x83;
  
  private static final byte MAX_SC_KEYS = (byte) 3;

  private static final byte SC_KEY_SET_SIZE = (byte) 59;

  private static final byte SC_KEY_SIZE = (byte) 18;
  
  private static final short SC_ENC_ID = (short)0x01;

  private static final short SC_MAC_ID = (short)0x02;

  private static final short SC_DEK_ID = (short)0x03;

  public static final short SC_KEY_LENGTH = (short)16;

  public static final byte MAX_KEY_NUM = (byte)3;
  
  private static final short DAP_KEY_SET_SIZE = (short)136;

  private static final byte OFFSET_KEY_LENGTH2 = (byte) 24;

  private static final byte OFFSET_KEY_LENGTH3 = (byte) 42;

  private static final short OFFSET_SCP_NEW_KEY_VER = (short)60;
  private static final short OFFSET_SCP_KEY_TYPE    = (short)61;
  
  private static final short OFFSET_DAP_KEY_VERSION  		= (short)0;
  private static final short OFFSET_DAP_MODULUS_TYPE 		= (short)1;
  private static final short OFFSET_DAP_MODULUS_LENGTH 		= (short)2;
  private static final short OFFSET_DAP_MODULUS_DATA 		= (short)3;
  private static final short LENGTH_DAP_MODULUS_DATA 		= (short)128;
  private static final short OFFSET_DAP_EXPONENT_TYPE   	= (short)131;
  private static final short OFFSET_DAP_EXPONENT_LENGTH 	= (short)132;
  private static final short OFFSET_DAP_EXPONENT_DATA 		= (short)133;
  
  private static final byte OTA_KEY_SET_NUM = 15;	// 限制空中密钥最多支持15组
  private static final byte OTA_MIN_VERSION_NUM = 0x01;  
  private static final byte OTA_MAX_VERSION_NUM = 0x0f; // 支持15组
  
  private static final byte SC_MIN_VERSION_NUM = 0x20;
  private static final byte SC_MAX_VERSION_NUM = 0x2f;
  private static final byte DAP_VERSION_NUM = 0x73; 
  public static final short LENGTH_CHECK_VALUE = 3;
  public static final short SW_INVALID_CHECK_VALUE = (short)0x9485;
  public static final short SW_NOT_ENOUGH_SPACE= (short) 0x6A84;
  public static final short SW_DATA_NOT_FOUND  = (short) 0x6A88;
  
  /**
   * Index i holds the key with version i+1; a null entry means that version is unused.
   */
  OTAKey[] otaKey;
  
  /**
   * Template for set 0: version 0xFF, counter 0, DES type, three keys with IDs 0x81 to 0x83 and
   * zero values. Only these 59 bytes are copied, so the remaining two slots of the set stay zero.
   */
  protected void initDefaultSCKey() {
	byte[] bs = {
	(byte) 0xFF, // key version number
    0, 0, // counter
    KEY_TYPE_DES,
    0x03, // key number,3
    (byte) 0x81, // key id(enc)
    0x10,// key length
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, // key value
    (byte) 0x82, // key id(mac)
    0x10,// key length
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // key value
    (byte)0x83, // key id(dek)
    0x10,// key length
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00 // key value
    };
    defaultSCPkeyArray = bs;
    Util.arrayCopy(defaultSCPkeyArray, (short)0, SCkeySetArray, (short)0, (short)SC_KEY_SET_SIZE);
  }
  
  /**
   * Requires otaKey to be allocated first; fills all 15 slots, so slot i gets version i+1.
   */
  protected void initDefaultOtaKey() {
	  for(short i = 0; i < OTA_KEY_SET_NUM; i++){
		  otaKey[i] = new OTAKey();
		  otaKey[i].initDefaultData((byte)(i+1)); // kvn, default is 0X01, 0X02, 0X03, ...
	  }
	
  }
  /**
   * Without the ISD template the array stays all zero, so every set starts empty and hasSCkey
   * returns false until set 0 gets a version.
   */
  public GPKeySet(boolean isISD, boolean supportSCP80) {
    super();
    if (isISD) {
        initDefaultSCKey();
    }
    currentSCkeySetOffset=(short)(-1);
    SCkeySetOffsetForPutKey=(short)(-1);
    if(supportSCP80){
    	otaKey = new OTAKey[OTA_KEY_SET_NUM];
    }
    if(isISD && supportSCP80){
       initDefaultOtaKey();		
    }
    
  }

  public void locateSCKeySetForAddKeys(byte[] bArray,
          short offset, byte SCKeyNumbers) throws SystemException {
	
    SCkeySetOffsetForPutKey=(short)-1;
    short KeySetOffset=(short)0;
    // P2 high bit clear: a single key is put
    boolean isSingleKey=(byte)(bArray[ISO7816.OFFSET_P2]&(byte)0x80)==0;
    // Key IDs are stored with their high bit set, which marks a slot as used; for example, P2 0x01
    // gives ID 0x81.
    byte KeyID=(byte)(bArray[ISO7816.OFFSET_P2] | (byte)(0xFFFFFF80));  
    // The first data byte is the new version; a hit here means that version already exists.
    short foundOffset=searchKeySet(bArray[ISO7816.OFFSET_CDATA]);
    if(!isSingleKey){
    	if(foundOffset!=-1){
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}
		// Set 0 is reused only while it still holds the default 0xFF version; after that, new sets
		// go into sets 1 to 3.
		if(SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)] == (byte)0xFF){
				// tr 第一组密钥写入默认的版本号0xFF，其余组密钥的版本号均被标记为高位为1
				SCkeySetOffsetForPutKey=KeySetOffset;
	    		//写入密钥标识
	            setKeyID(KeyID);
	            // Three consecutive IDs are written, so ID 0x81 fills the slots with 0x81, 0x82
	            // and 0x83.
	            setSCkeydata(bArray, offset, SCKeyNumbers);
			
		} else{
			KeySetOffset += SC_KEY_SET_SIZE_ADD;
			for(byte i=1;i< MAX_KEYS;i++){
				if((SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)] & (byte)0x7F)==0){	// version 0 marks an empty key set
		            SCkeySetOffsetForPutKey=KeySetOffset;
		            setKeyID(KeyID);
		            //写入密钥数据
		            setSCkeydata(bArray, offset, SCKeyNumbers);
		            break;
				}else{
					KeySetOffset += SC_KEY_SET_SIZE_ADD;
				}
	        }
		}
    }else if(foundOffset!=-1){
	    short KeyID_offset=(short)(foundOffset+OFFSET_KEY_ID1);
		for(byte i=0;i<NUMBER_OF_KEY_IN_GROUP;i++){ //search single key locate offset
			// The first slot whose ID lacks the high bit is free. Used slots met before it are
			// compared with the new ID, so the same ID is never added twice.
			if((byte)( SCkeySetArray[KeyID_offset] & (byte)0x80) != (byte)0x80){
				SCkeySetOffsetForPutKey=foundOffset;
				// 插入新密钥
				SCkeySetArray[KeyID_offset] = KeyID;
				// Copies 17 bytes, the length byte and a 16-byte value, right after the ID.
				Util.arrayCopy(bArray, offset,
			             SCkeySetArray, (short)(KeyID_offset+1), (short)(SC_KEY_SIZE - 1));
			    break;
			}
			else{
				if(SCkeySetArray[KeyID_offset] == KeyID){
					SystemException.throwIt(SystemException.ILLEGAL_VALUE);
				}
			}
			KeyID_offset += (short)SC_KEY_SIZE;	
		}
    }else{
		// No set has this version yet, so the key goes into the first slot of the first empty set
		// from set 1 on; set 0 is not considered here.
		KeySetOffset = SC_KEY_SET_SIZE_ADD;
		for(byte i=1;i< MAX_KEYS;i++){
			if((SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)] & (byte)0x7F)==0){
				SCkeySetOffsetForPutKey=KeySetOffset;
				SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_ID1)] = KeyID;
	            Util.arrayCopy(bArray, offset,
	                            SCkeySetArray, (short)(KeySetOffset + OFFSET_KEY_LENGTH1),
	                            (short)(SC_KEY_SIZE - 1));
	            break;
			}else{
				KeySetOffset += SC_KEY_SET_SIZE_ADD;
			}
		}
    }
    // A value still at -1 means no free set or slot was found.
    if(SCkeySetOffsetForPutKey==-1){
      SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    }
          
  }

  public void locateSCKeySetForUpdateKeys(byte[] bArray,
          short offset, byte SCKeyNumbers) throws SystemException {
    SCkeySetOffsetForPutKey=(short)-1;
    short KeySetOffset=(short)0;
    boolean isSingleKey=(byte)(bArray[ISO7816.OFFSET_P2]&(byte)0x80)==0;
    byte KeyID=(byte)(bArray[ISO7816.OFFSET_P2] | (byte)(0xFFFFFF80));  
    // P1 holds the version of the key set to replace
    short foundOffset=searchKeySet((byte)(bArray[ISO7816.OFFSET_P1] & (byte)0x7F));
    // Updates only touch an existing set; P1 0 maps to set 0 through searchKeySet.
    if(foundOffset==-1){
        SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    }
        
	if(isSingleKey){
		KeySetOffset = (short)(foundOffset + OFFSET_KEY_ID1);
		// Slots are scanned in order. Reaching an unused slot before finding the ID fails at once,
		// and not finding it in all five leaves the put offset at -1, which fails below.
		for(byte i=0;i<NUMBER_OF_KEY_IN_GROUP;i++){
			if((byte)(SCkeySetArray[KeySetOffset] & (byte)0x80) == (byte)0x80){
				if(SCkeySetArray[KeySetOffset] == KeyID){
					SCkeySetOffsetForPutKey=foundOffset;
					Util.arrayCopy(bArray, offset,
		                           SCkeySetArray, (short)(KeySetOffset + 1), (short)(SC_KEY_SIZE - 1));
		            break;
				}else{
					KeySetOffset += (short)(SC_KEY_SIZE);
				}
			}else{
    			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
			}
		}
	}else{
		// A whole-set update overwrites the key data but keeps the IDs already stored in the set.
		SCkeySetOffsetForPutKey=foundOffset;
		setSCkeydata(bArray, offset, SCKeyNumbers);
	}
    if(SCkeySetOffsetForPutKey==-1){
      SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    }
  }

  /**
   * Returns 0xFF for the default set, otherwise the version without its marker bit, and 0 when set
   * 0 is empty.
   */
  public byte getDefaultKeyVersion() {
    // default key's kvn = 0xFF
	  if(SCkeySetArray[OFFSET_KEY_VERSION_NUMBER]==(byte)0xFF){
    return SCkeySetArray[OFFSET_KEY_VERSION_NUMBER];	// 读取第一组密钥的版本号
	  }
	  return (byte) (SCkeySetArray[OFFSET_KEY_VERSION_NUMBER]&(byte)0x7F);
  }

  public short getDefaultSequenceCounter() {

    return Util.getShort(SCkeySetArray, OFFSET_COUNTER);
    
  }
  
  /**
   * Writes 48 bytes: the values of the first three slots at offset, offset+16 and offset+32. It
   * must run before the sequence counter getter and incrementer, which use the offset it records.
   */
  public void getSCkeydata(byte ver,byte[] bArray,short offset)throws SystemException{
      currentSCkeySetOffset=(short)-1;
      short foundOffset=searchKeySet(ver);	// tr ver为要查找的密钥的版本号
      if(foundOffset==-1){
    	  ISOException.throwIt(SW_DATA_NOT_FOUND);
      }
      currentSCkeySetOffset=foundOffset;
      Util.arrayCopy(SCkeySetArray, (short)(currentSCkeySetOffset+OFFSET_KEY_VALUE1),
	              bArray, offset, SC_KEY_LENGTH);
      Util.arrayCopy(SCkeySetArray, (short)(currentSCkeySetOffset+OFFSET_KEY_VALUE2),
	              bArray, (short)(offset+16), SC_KEY_LENGTH);      
      Util.arrayCopy(SCkeySetArray, (short)(currentSCkeySetOffset+OFFSET_KEY_VALUE3),
              bArray, (short)(offset+32), SC_KEY_LENGTH);   
  }

  /**
   * bArray[offset] must be the first key's length byte. Each key is copied as 17 bytes, the length
   * byte plus 16 value bytes, into consecutive 18-byte slots.
   */
  public void setSCkeydata(byte[] bArray,
          short offset, byte SCKeyNumbers) {
	  
  	  if(SCKeyNumbers != (byte)0x01){
          byte currkeynumbers=(byte)0;
          byte KeyLengthOffset=OFFSET_KEY_LENGTH1;//point to first key length offset
          do{
          	Util.arrayCopy(bArray, offset,SCkeySetArray,
          			(short)(SCkeySetOffsetForPutKey+KeyLengthOffset), (short)(SC_KEY_SIZE-1));
              // Steps over the length byte and the key value, landing on the next length-prefixed
              // field.
              offset+=(short)(bArray[offset]+1);
              // Steps over that field's length byte and content plus one more byte, reaching the
              // next key's length byte. With a 16-byte key and a 3-byte check value, each key
              // takes 17 + 5 = 22 input bytes.
              offset+=(short)(bArray[offset]+2);
              KeyLengthOffset+=(short)SC_KEY_SIZE;// point to next key offset

              currkeynumbers++;
          }while(currkeynumbers  <  SCKeyNumbers);
  	  }
  }


  public void setVersion(byte ver){
    // Stores the version with its high bit set, so 0x20 becomes 0xA0, the form searchKeySet
    // matches.
    SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_VERSION_NUMBER)]=(byte)(ver | 0xFFFFFF80);
  }
  
  public void setKeyID(byte keyID){
	SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_ID1)] = keyID;
	SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_ID2)] = (byte)(keyID + 1);
	SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_ID3)] = (byte)(keyID + 2);
  }

  public short getSequenceCounter() {
    return Util.getShort(SCkeySetArray,(short)(currentSCkeySetOffset+OFFSET_COUNTER));
  }

  /**
   * The counter is 16 bits and belongs to the set found by getSCkeydata; 0xFFFF wraps to 0x0000.
   */
  public void incSequenceCounter() {
    short counter =
      Util.getShort(SCkeySetArray,(short)(currentSCkeySetOffset+OFFSET_COUNTER));
    counter++;
    Util.setShort(SCkeySetArray,(short)(currentSCkeySetOffset+OFFSET_COUNTER),counter);
    
  }

  /**
   * Clears the counter of the set picked by the locate methods, not the one picked by
   * getSCkeydata.
   */
  public void resetSequenceCounter() {
    SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_COUNTER)] = (byte)0x0;
    SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_COUNTER+1)] = (byte)0x0;
  }

  public void setKeyType(byte KeyType){
	  SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_TYPE)] = KeyType;
  }
  public void setKeyNumbers(byte KeyNumbers){
	  SCkeySetArray[(short)(SCkeySetOffsetForPutKey + OFFSET_KEY_NUMBER)] = KeyNumbers;
  }
  
  /**
   * Version 0 always maps to set 0. Otherwise the marker bit is added and the four version bytes
   * are compared exactly, so 0x7F matches the default 0xFF set; -1 means no match.
   */
  private short searchKeySet(byte ver){
      short KeySetOffset=(short)0;
      if(ver==(byte)0){
    	  return (short)0;
      }
      ver|=(byte)0xFFFFFF80;
      for(byte i=0;i<MAX_KEYS;i++){
		  if(SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)] == ver){
    		return KeySetOffset;
  		  }
		  KeySetOffset += (short)SC_KEY_SET_SIZE_ADD;	// tr 密钥组大小为95字节，其中未使用的用00字节填充
      }
      return (short)-1;      
  }
  
  /**
   * For each used set, writes three 6-byte entries (C0 04, key ID without its marker bit, version,
   * type, length 16), i.e. 18 bytes per set. It then appends the OTA key entries and returns the
   * offset just past the last byte written.
   */
  public short getKeyInfo(byte []bArray,short bOffset,boolean isISD){
    short KeySetOffset=(short)0;
    byte KeyLength = (byte)0x10;//SC_KEY_LENGTH;
    for(byte i=0;i<MAX_KEYS;i++){
    	if((byte)(SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)]&(byte)0x80)==(byte)0x80){	// tr VERSION_NUMBER的高位为1时才检查KEY_TYPE
		    byte KeyType=SCkeySetArray[(short)(KeySetOffset+OFFSET_KEY_TYPE)];	// tr 密钥类型：0x80：DES加密方式
		    byte KeyVersionNumber= SCkeySetArray[(short)(KeySetOffset + OFFSET_KEY_VERSION_NUMBER)];	// tr 密钥组的版本号
		    if (KeyVersionNumber != (byte)0xFF) {	// tr 第一组密钥的版本号为0xff
		        KeyVersionNumber&=(byte)0x7F;
		    }		    
		    
	    	bArray[bOffset++]=(byte)0xC0;
            bArray[bOffset++]=(byte)0x04;
            bArray[bOffset++]=(byte)(SCkeySetArray[(short)(KeySetOffset+OFFSET_KEY_ID1)]&(byte)0x7F);
            bArray[bOffset++]=KeyVersionNumber;
            bArray[bOffset++]=KeyType;
            bArray[bOffset++]=KeyLength;
	        
            bArray[bOffset++]=(byte)0xC0;
            bArray[bOffset++]=(byte)0x04;
            bArray[bOffset++]=(byte)(SCkeySetArray[(short)(KeySetOffset+OFFSET_KEY_ID2)]&(byte)0x7F);
            bArray[bOffset++]=KeyVersionNumber;
            bArray[bOffset++]=KeyType;
            bArray[bOffset++]=KeyLength;
	        
            bArray[bOffset++]=(byte)0xC0;
            bArray[bOffset++]=(byte)0x04;
            bArray[bOffset++]=(byte)(SCkeySetArray[(short)(KeySetOffset+OFFSET_KEY_ID3)]&(byte)0x7F);
            bArray[bOffset++]=KeyVersionNumber;
            bArray[bOffset++]=KeyType;
            bArray[bOffset++]=KeyLength;
        }
        KeySetOffset += (short)SC_KEY_SET_SIZE_ADD;
    }
    
    if(otaKey != null){
	    for(byte i=0;i< OTA_KEY_SET_NUM;i++){
	    	if(otaKey[i] != null){
	    		byte kvn = (byte) (i + 1);
	    		// Each OTA entry is passed version i+1, matching its slot index.
	    		bOffset = otaKey[i].getKeyInfo(kvn, bArray, bOffset);
	    	} 
	    }// end of for
    }
    return bOffset;
  }
  
  
  /**
   * True when set 0 holds any version, including the default 0xFF.
   */
  public boolean hasSCkey(){
	  if(getDefaultKeyVersion()!=(byte)0)
		  return true;
	  return false;
  }
  
  public boolean hasOtaKey(){
 	 if(otaKey == null){
 		return false;
 	 }
 	 short i = 0;
 	 for(i = 0; i < OTA_KEY_SET_NUM; i++){
 		 if(otaKey[i] != null && otaKey[i].initialized()){ // tr 任意一组密钥可用，则返回true
 			 return true;
 		 }
 	}
 	
 	return false;  		 
  }
/**
 * Version 0 returns the first initialized key, 1 to 15 returns the key in slot version-1 if it is
 * initialized, and any other value returns null.
 */
public OTAKeyInterface getOtaKey(byte version){
	  
	  if(otaKey == null){	// tr 访问otaKey[version]数组之前需要对数组对象进行非空判定
	 		 return null;
	 	}
	 if(version < 0 || version > OTA_KEY_SET_NUM){
		 return null;
	 }
    OTAKey k = null;

    if (version == 0) { // kvn为0时，获取任意版本的密钥值
        // return the first defined key
        for (short i = 0; i < OTA_KEY_SET_NUM; i++) {
            k = otaKey[i];
            if ((k != null) && (k.initialized())) {
                return k;
            }
        }
        k = null;

    } else {// tr 根据kvn获取相应版本的密钥
        k = otaKey[--version];

        if ((k == null) || (!k.initialized())) {
            k = null;
        }
    }
    return k;
  }

 // tr 返回值是DESKey对象
 public static DESKey loadDesKey(byte[] buffer, short offset) {

     // The byte at offset is the key length: 8, 16 or 24 selects one static DESKey, which is
     // filled from the following bytes, and any other length gives null. Each call with a given
     // length reuses the same object, so it replaces the key held by earlier results.
     DESKey desKey = null;

     switch (buffer[offset++]) {
     case 8: {
         desKey = SharedObjects.des8Key;

         break;
     }

     case 16: {
         desKey = SharedObjects.des16Key;

         break;
     }

     case 24: {
         desKey = SharedObjects.des24Key;

         break;
     }
     }

     // only when the key length is supported
     if (desKey != null) {
         desKey.setKey(buffer, offset);
     }

     return desKey;
 }
 
 //根据kvn判断是否为空中版本号
 		public boolean isSCKey(byte version){
 			// Versions 1 to 15 are OTA and 0x20 to 0x2F are secure channel; anything else is
 			// rejected with SW_WRONG_DATA. The return after throwIt only satisfies the compiler.
 			if (version >= OTA_MIN_VERSION_NUM && version <= OTA_MAX_VERSION_NUM) {
 				return false;
 			}else if (version >= SC_MIN_VERSION_NUM && version <= SC_MAX_VERSION_NUM) {
 				return true;
 			}else{
 				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
 				return false;
 			}
 		}
 	/**
 	 * P1 is the version to replace, or 0 for a new key, and the first data byte is the new
 	 * version; the slot index is version minus one.
 	 */
 	public void setRAMKey(byte []bArray,short offset,byte keynumbers){
 			byte oldVer = bArray[ISO7816.OFFSET_P1];
 			byte newVer = bArray[ISO7816.OFFSET_CDATA];
 			if(otaKey == null){
 				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
 			}
 			// A new version gets a default key object only if its slot is empty; otherwise the
 			// existing object is reused.
 			if(oldVer == 0){
 				if(otaKey[(short)(newVer - 1)] == null){
 					otaKey[(short)(newVer - 1)] = new OTAKey();
 					otaKey[(short)(newVer - 1)].initDefaultData(newVer);
 				}
 			}else{
 				// replace case
	            // if the replaced key is not previously used, throw exception
	            if (otaKey[(short)(oldVer - 1)] == null) {
	                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	            }

	            // Moves the existing object to the new version's slot and frees the old slot, so
	            // the value below is written into the moved key.
	            if (oldVer != newVer) {
	                otaKey[(short)(newVer - 1)] = otaKey[(short)(oldVer - 1)];
	                otaKey[(short)(oldVer - 1)] = null;
	            }
 			}
            // set the key value
 			otaKey[(short)(newVer - 1)].setRAMKeyValue(bArray, offset, keynumbers);
 	}
}
