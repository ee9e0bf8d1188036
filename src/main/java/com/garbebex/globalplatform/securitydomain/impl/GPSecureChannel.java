package com.garbebex.globalplatform.securitydomain.impl;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.Constants;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.SharedObjects;
import com.garbebex.care.Care;
import com.garbebex.care.WIBCARE;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.Checksum;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

import org.globalplatform.SecureChannel;

/**
 * Secure channel of the security domains. Secure channel sessions are opened
 * through the INITIALIZE UPDATE and EXTERNAL AUTHENTICATE commands; SCP80
 * command packets are unpacked and response packets are packed here as well.
 */
public class GPSecureChannel implements SecureChannel ,SCP80{

	/**
	 * Length of a MAC
	 */
	public static final byte MAC_LENGTH = (byte) 8;

	/**
	 * ID for CMAC of Secure Channel session
	 */
	public static final byte C_MAC = (byte) 1;

	/**
	 * ID for RMAC of Secure Channel session
	 */
	public static final byte R_MAC = (byte) 2;

	/**
	 * ID for S_ENC of Secure Channel session
	 */
	public static final byte S_ENC = (byte) 3;

	/**
	 * ID for DEK of Secure Channel session
	 */
	public static final byte S_DEK = (byte) 4;

	/**
	 * Derivation constant for the CMAC session key
	 */
	public static final short C_MAC_CONSTANT = (short) 0x0101;

	/**
	 * Derivation constant for the RMAC session key
	 */
	public static final short R_MAC_CONSTANT = (short) 0x0102;

	/**
	 * Derivation constant for the S_ENC session key
	 */
	public static final short S_ENC_CONSTANT = (short) 0x0182;

	/**
	 * Derivation constant for the DEK session key
	 */
	public static final short S_DEK_CONSTANT = (short) 0x0181;

	private static final byte CLA_SECURE_MASK = (byte) 0x04;

	protected byte scFlag = 0;


	private byte[] scpBuffer = null;

	private static final byte INITIAL_VALUE = (byte) 0x00;

	// Offset of SCP buffer element
	private static final short OFFSET_SCKEY_VERSION = 0;

	private static final short OFFSET_APPID = 1;

	private static final short OFFSET_PROTOCOL = 2;

	private static final short OFFSET_CHANNEL = 3;

	private static final short LENGTH_SESSION_KEY = 16;

	private static final short OFFSET_SESSION_ENC = 4;

	private static final short OFFSET_SESSION_MAC = OFFSET_SESSION_ENC + LENGTH_SESSION_KEY;

	private static final short OFFSET_SESSION_DEK = OFFSET_SESSION_MAC + LENGTH_SESSION_KEY;

	private static final short OFFSET_IV = OFFSET_SESSION_DEK + LENGTH_SESSION_KEY;

	private static final short LENGTH_IV = 8;

	private static final short OFFSET_HOST_CRYPTOGRAM = OFFSET_IV + LENGTH_IV;

	private static final short LENGTH_HOST_CRYPTOGRAM = 8;

	private static final short LENGTH_SCP_BUFFER = OFFSET_HOST_CRYPTOGRAM + LENGTH_HOST_CRYPTOGRAM;

	// Offset of INITIALIZE_UPDATE APDU

	private static final short OFFSET_HOST_RAND = 5;

	private static final short LENGTH_HOST_RAND = 8;

	// Base offset of SD keys

	private static final short LENGTH_STATIC_KEY = 16;

	private static final short OFFSET_STATIC_ENC = 13;

	private static final short OFFSET_STATIC_MAC = OFFSET_STATIC_ENC + LENGTH_STATIC_KEY;

	private static final short OFFSET_STATIC_DEK = OFFSET_STATIC_MAC + LENGTH_STATIC_KEY;

	private static final short OFFSET_KEY_VERSION = 61;

	private static final short LENGTH_KEY_VERSION = 1;

	private static final short OFFSET_KEY_COUNTER = 62;

	private static final short LENGTH_KEY_COUNTER = 2;

	private static final short OFFSET_SCP02_RANDOM = 64;

	private static final short LENGTH_SCP02_RANDOM = 6; 

	// Offset of INITIALIZE_UPDATE APDU output
	private static final short OFFSET_OUTPUT_KEY_DERIVATION = OFFSET_HOST_RAND;

	private static final short OFFSET_OUTPUT_KEY_VERSION = 15;

	private static final short OFFSET_OUTPUT_SCP = OFFSET_OUTPUT_KEY_VERSION + 1;

	private static final short OFFSET_OUTPUT_KEY_COUNTER = OFFSET_OUTPUT_SCP + 1;

	private static final short OFFSET_OUTPUT_CARD_RAND = OFFSET_OUTPUT_KEY_COUNTER + LENGTH_KEY_COUNTER;

	private static final short OFFSET_OUTPUT_CARD_CRYPTOGRAM = OFFSET_OUTPUT_CARD_RAND + LENGTH_SCP02_RANDOM;

	// Error return code of EXTERNAL_AUTHENTICATE
	private static final short SW_WRONG_CRYPTOGRAM = (short) 0x6300;

	private static final short SW_DATA_NOT_FOUND = (short) 0x6A88;

	private static final byte LOGICAL_NUMBER_MASK = (byte) 0x03;

	// the SCP01 card challenge takes the place of the sequence counter and the SCP02 card random
	private static final short OFFSET_SCP01_RANDOM = OFFSET_KEY_COUNTER;

	private static final short LENGTH_SCP01_RANDOM = 8;

	private byte[] scp80Buffer = null;

	// Offset of SCP80 buffer.
	private static final short OFFSET_SCP80_APPID = 0;

	private static final short OFFSET_SCP80_SPI = OFFSET_SCP80_APPID + 1;

	private static final short OFFSET_SCP80_VERSION = OFFSET_SCP80_SPI + 2;

	private static final short OFFSET_SCP80_KEY_TYPE = OFFSET_SCP80_VERSION + 1;

	private static final short OFFSET_SCP80_LENGTH_KIC = OFFSET_SCP80_KEY_TYPE + 1;

	private static final short OFFSET_SCP80_KIC = OFFSET_SCP80_LENGTH_KIC + 1;

	private static final short OFFSET_SCP80_LENGTH_KID = OFFSET_SCP80_KIC + 24;

	private static final short OFFSET_SCP80_KID = OFFSET_SCP80_LENGTH_KID + 1;

	private static final short OFFSET_SCP80_LENGTH_DEK = OFFSET_SCP80_KID + 24;

	private static final short OFFSET_SCP80_DEK = OFFSET_SCP80_LENGTH_DEK + 1;

	private static final short LENGTH_SCP80_BUFFER = OFFSET_SCP80_DEK + 24;

	// Response status codes
	private static final byte RESP_POR_OK = 0;

	private static final byte RESP_RCCCDS_FAILED = 1;

	private static final byte RESP_COUNTER_LOW = 2;

	private static final byte RESP_COUNTER_HIGH = 3;

	private static final byte RESP_COUNTER_BLOCKED = 4;

	private static final byte RESP_CIPHER_ERROR = 5;

	private static final byte RESP_UNIDENTIFIED_SECURITY_ERROR = 6;

	private static final byte RESP_INSUFFICIENT_MEMORY = 7;

	private static final byte RESP_MORE_TIME = 8;

	private static final byte RESP_TAR_UNKNOWN = 9;

	private static final byte RESP_INSUFFICIENT_SECURITY_LEVEL = 10;

	private static final byte RESP_SMS_SUBMIT = 11;

	private static final byte RESP_USSD = 12;

	/**
	 * The length of bytes of APDU command not including the cryptogram field
	 * itself
	 */
	public static final short LENGTH_COMMAND_NOSIGN_CHL = 13;

	
	Object[] sdOrKey;

	private static final short OFFSET_SCP_SD = 0;

	private static final short OFFSET_SCP80_KEY = OFFSET_SCP_SD + 1;
	
	protected static GPSecureChannel scInst = null;

	// SCP80 response packet layout
	public static final short OFFSET_RESPONSE_PRECEDING = 0;

	public static final short OFFSET_CATTP_RESPONSE_RPL = 1;

	public static final short OFFSET_SMSCB_RESPONSE_RPL = 3;

	public static final short OFFSET_SMSCB_RESPONSE_RHL = 5;

	public static final short OFFSET_RESPONSE_TAR = 0;

	public static final short LENGTH_RESPONSE_TAR = 3;

	public static final short OFFSET_RESPONSE_COUNTER = 3;

	public static final short LENGTH_RESPONSE_COUNTER = 5;

	public static final short OFFSET_RESPONSE_PCOUNTER = 8;

	public static final short LENGTH_RESPONSE_PCOUNTER = 1;

	public static final short OFFSET_RESPONSE_CODE = 9;

	public static final short LENGTH_RESPONSE_CODE = 1;

	public static final short OFFSET_RESPONSE_ADDITIONAL = 10;

	public static final short LENGTH_RESPONSE_CC = 8;

	public static final short LENGTH_RESPONSE_RC16 = 2;

	public static final short LENGTH_RESPONSE_RC32 = 4;

	// SCP80 command packet layout
	public static final short OFFSET_COMMAND_START = 0;

	public static final short OFFSET_CATTP_COMMAND_CPL = 1;

	public static final short OFFSET_SMSCB_COMMAND_CHL = 2;

	public static final short LENGTH_COMMAND_CHL = 1;

	public static final short OFFSET_COMMAND_SPI = 0;

	public static final short LENGTH_COMMAND_SPI = 2;

	public static final short OFFSET_COMMAND_KIC = 2;

	public static final short LENGTH_COMMAND_KIC = 1;

	public static final short OFFSET_COMMAND_KID = 3;

	public static final short LENGTH_COMMAND_KID = 1;

	public static final short OFFSET_COMMAND_TAR = 4;

	public static final short LENGTH_COMMAND_TAR = 3;

	public static final short OFFSET_COMMAND_COUNTER = 7;

	public static final short LENGTH_COMMAND_COUNTER = 5;

	public static final short OFFSET_COMMAND_PCOUNTER = 12;

	public static final short LENGTH_COMMAND_PCOUNTER = 1;

	public static final short OFFSET_COMMAND_RCCCDS = 13;

	public static final short LENGTH_COMMAND_CC = 8;

	public static final short LENGTH_COMMAND_RC16 = 2;

	public static final short LENGTH_COMMAND_RC32 = 4;

	/**
	 * Singleton design-pattern. Class {@code GPSecureChannel} cannot be
	 * instantiated directly, get instance from this method instead.
	 * 
	 * @return the unique {@code GPSecureChannel} class instance
	 */
	public static GPSecureChannel getInstance() {

		if (scInst == null) {
			scInst = new GPSecureChannel();
			NativeMethods.setObjectContext(scInst , (short)0x1300);
		}

		return scInst;
	}

	protected GPSecureChannel() {
		scFlag = 0;
		
		sdOrKey = JCSystem.makeTransientObjectArray((short)2, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setObjectContext(sdOrKey , (short)0x1300);
		
		scpBuffer = JCSystem.makeTransientByteArray(LENGTH_SCP_BUFFER, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setObjectContext(scpBuffer , (short)0x1300);
		
		scp80Buffer = JCSystem.makeTransientByteArray(LENGTH_SCP80_BUFFER, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setObjectContext(scp80Buffer , (short)0x1300);
	}

	/**
	 * Processes the INITIALIZE_UPDATE and EXTERNAL_AUTHENTICATE command APDUs
	 * that open a secure channel session. The logical channel bits of CLA are
	 * cleared while the command is processed and restored afterwards. After a
	 * successful EXTERNAL_AUTHENTICATE the calling application, the logical
	 * channel and the protocol are bound to the session.
	 * 
	 * @param apdu
	 *            the command APDU to be processed
	 * @return the byte length of the response data
	 * @throws ISOException
	 *             with the following reasons:
	 *             <ul>
	 *             <li>ISO7816.SW_CONDITIONS_NOT_SATISFIED - if an SCP80 key is
	 *             in use or the open session belongs to another logical
	 *             channel
	 *             <li>ISO7816.SW_INS_NOT_SUPPORTED - if the command is neither
	 *             INITIALIZE_UPDATE nor EXTERNAL_AUTHENTICATE
	 *             <li>the reasons thrown while processing these commands
	 *             </ul>
	 */
	public short processSecurity(APDU apdu) throws ISOException {

		if (sdOrKey[OFFSET_SCP80_KEY] != null) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		
		if(sdOrKey[OFFSET_SCP_SD] != null && 
		    (byte)0xff != scpBuffer[OFFSET_APPID]){
			if(JCSystem.getAssignedChannel() != 
				scpBuffer[OFFSET_CHANNEL])
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		
		scpBuffer[OFFSET_APPID] = (byte)0xFF;

		byte[] apduBuf = apdu.getBuffer();


		byte channel = (byte)(apduBuf[ISO7816.OFFSET_CLA]&3);
		
		//set CLA.bit0 and bit1 to 0.
		apduBuf[ISO7816.OFFSET_CLA] = (byte)(apduBuf[ISO7816.OFFSET_CLA]&0xFC);
		
		// receive the command data if not done yet
		if (apdu.getCurrentState() == 0) {

			apdu.setIncomingAndReceive();
		}

		byte ins = apduBuf[ISO7816.OFFSET_INS];
		short len = 0;

		if (ins == (byte) 0x50) {
			// Process Initialize Update Command

			len = initializeUpdate(apduBuf);

		} else if (ins == (byte) 0x82) {
			// Process External Authenticate Command

			len = externalAuthenticate(apduBuf);
			scpBuffer[OFFSET_APPID] = PrivAccess.getPreviousAppID();
			scpBuffer[OFFSET_CHANNEL] = channel;
			scpBuffer[OFFSET_PROTOCOL] = APDU.getProtocol();
		} else {
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		
		apduBuf[ISO7816.OFFSET_CLA] = (byte)(apduBuf[ISO7816.OFFSET_CLA]|(channel));
		return len;

	}

	/**
	 * Process the INITIALIZE_UPDATE APDU command.
	 * <p>
	 * INITIALIZE_UPDATE command APDU: &lt;CLA:INS:P1:P2:Lc:Host Random&gt;<br>
	 * Example: 8050 00 00 08 0123456789ABCDEF<br>
	 * P1 holds the key version number, P2 must be 0 and the command data is
	 * the 8 byte host random.
	 * 
	 * INITIALIZE_UPDATE command APDU response data:<br>
	 * 
	 * <blockquote>
	 * 
	 * | Key derivation data -- 10 bytes<br>
	 * | Key version number -- 1 byte<br>
	 * | SCP identifier -- 1 byte<br>
	 * | Sequence counter -- 2 bytes<br>
	 * | Card random -- 6 bytes<br>
	 * | Card cryptogram -- 8 bytes
	 * </blockquote>
	 * @param apduBuf
	 *            The APDU buffer including &lt;CLA:INS:P1:P2:Lc:Data&gt;; the
	 *            response overrides the command APDU data in apduBuf
	 * @return the number of bytes in the response data
	 * @throws ISOException
	 *             with the reasons:<br>
	 *             SW_CLA_NOT_SUPPORTED - CLA is not 0x80<br>
	 *             SW_INCORRECT_P1P2 - P2 is not 0, or the key version is out
	 *             of range and the caller has the 0x80 privilege<br>
	 *             SW_DATA_NOT_FOUND - the key version is out of range<br>
	 *             SW_WRONG_LENGTH - the length of the command data is not 8
	 *             bytes<br>
	 *             SW_SECURITY_STATUS_NOT_SATISFIED - the card random equals
	 *             the host random<br>
	 */
	private short initializeUpdate(byte[] apduBuf) {

		if (apduBuf[ISO7816.OFFSET_CLA] != (byte) 0x80)
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);

		if (apduBuf[ISO7816.OFFSET_P2] != 0x00)
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);

		// key version number in P1
		if (apduBuf[ISO7816.OFFSET_P1] > 0x6F || apduBuf[ISO7816.OFFSET_P1] < 0)
		{
			if(AppletMgr.isPrivileged(PrivAccess.getPreviousAppID(),
					(byte) 0x80))
			{
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}else
			{
				ISOException.throwIt(SW_DATA_NOT_FOUND);
			}
		}

		if (apduBuf[ISO7816.OFFSET_LC] != 0x08)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		resetSecurity();
		
		SDInterface oSD = PrivAccess.getPrivAccess().
		getSecureSD(PrivAccess.getPreviousAppID());
		
		// the key set is written to the buffer after the host random
		oSD.getScKeyInfo(
				apduBuf[ISO7816.OFFSET_P1],
				apduBuf, (short) (apduBuf[ISO7816.OFFSET_LC] + ISO7816.OFFSET_CDATA));
		sdOrKey[OFFSET_SCP_SD] = oSD;
		scpBuffer[OFFSET_SCKEY_VERSION] = apduBuf[OFFSET_KEY_VERSION];

		// Generate the session key ENC_SESSION according GP recommendation
		genSCP02SessionKey(S_ENC, apduBuf);

		// Generate the session key CMAC_SESSION according GP recommendation
		genSCP02SessionKey(C_MAC, apduBuf);

		// Generate the session key DEK_SEESION according GP recommendation
		genSCP02SessionKey(S_DEK, apduBuf);

		SharedObjects.oRandomData.generateData(apduBuf, OFFSET_SCP02_RANDOM, LENGTH_SCP02_RANDOM);

		DESKey des16Key = SharedObjects.des16Key;
		Signature sigm2 = SharedObjects.sigm2;

		short scpInfo=oSD.getScpInfo();


		if(scpInfo==(short)0x0105){

			SharedObjects.oRandomData.generateData(apduBuf,OFFSET_SCP01_RANDOM,LENGTH_SCP01_RANDOM);

			genSCP01SessionKey(S_ENC,apduBuf);
			genSCP01SessionKey(C_MAC,apduBuf);
			genSCP01SessionKey(S_DEK,apduBuf);

		}else if((byte)scpInfo==(byte)0x55){
			
			// Card random derived from the MAC over the AID
			des16Key.setKey(scpBuffer, OFFSET_SESSION_MAC);
			sigm2.init(des16Key, Signature.MODE_SIGN);
			AID aid = JCSystem.getAID();
			short aidlen = aid.getBytes(apduBuf, OFFSET_STATIC_ENC);
			sigm2.sign(apduBuf, OFFSET_STATIC_ENC, aidlen, apduBuf, OFFSET_STATIC_ENC);
			Util.arrayCopyNonAtomic(apduBuf, OFFSET_STATIC_ENC, apduBuf, OFFSET_SCP02_RANDOM, LENGTH_SCP02_RANDOM);

			if (Util.arrayCompare(apduBuf, OFFSET_HOST_RAND, apduBuf, OFFSET_KEY_COUNTER, LENGTH_HOST_RAND) == 0)
			{
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			}
		}

		// card cryptogram and expected host cryptogram
		des16Key.setKey(scpBuffer, OFFSET_SESSION_ENC);
		sigm2.init(des16Key, Signature.MODE_SIGN);
		sigm2.update(apduBuf, OFFSET_HOST_RAND, LENGTH_HOST_RAND);
		sigm2.sign(apduBuf, OFFSET_KEY_COUNTER, (short) (LENGTH_KEY_COUNTER + LENGTH_SCP02_RANDOM), apduBuf, OFFSET_OUTPUT_CARD_CRYPTOGRAM);

		sigm2.update(apduBuf, OFFSET_KEY_COUNTER, LENGTH_HOST_CRYPTOGRAM);
		sigm2.sign(apduBuf, OFFSET_HOST_RAND, LENGTH_HOST_CRYPTOGRAM, scpBuffer, OFFSET_HOST_CRYPTOGRAM);

		oSD.getKeyDerivation(apduBuf, (byte) OFFSET_OUTPUT_KEY_DERIVATION);
		
		
		apduBuf[OFFSET_OUTPUT_KEY_VERSION] = apduBuf[OFFSET_KEY_VERSION];
		apduBuf[OFFSET_OUTPUT_SCP] = (byte) (scpInfo == (short) 0x0105 ? 0x01 : 0x02);
		Util.arrayCopyNonAtomic(apduBuf, OFFSET_KEY_COUNTER, apduBuf, OFFSET_OUTPUT_KEY_COUNTER,
				(short) (LENGTH_KEY_COUNTER + LENGTH_SCP02_RANDOM));

		// output the data length in unsigned byte
		apduBuf[ISO7816.OFFSET_LC] = 28;
		
		return (short) (apduBuf[ISO7816.OFFSET_LC]);
	}

	// true while a host cryptogram from INITIALIZE_UPDATE is pending
	private boolean isInitializeUpdated()
	{
		byte n = 0; 
		for (short i = OFFSET_HOST_CRYPTOGRAM; i < LENGTH_SCP_BUFFER; i++) {
			if (scpBuffer[i] == 0) {
				n++;
			}
		}
		if (n != LENGTH_HOST_CRYPTOGRAM) {
			return true;
		}
		return false;
	}
	private void clearInitializeUpdated()
	{
		Util.arrayFillNonAtomic(scpBuffer, OFFSET_HOST_CRYPTOGRAM,
				LENGTH_HOST_CRYPTOGRAM, (byte) 0);
	}
	/**
	 * Process the EXTERNAL_AUTHENTICATE APDU command.
	 * <p>
	 * EXTERNAL_AUTHENTICATE command APDU: &lt;CLA:INS:P1:P2:Lc:Data&gt;<br>
	 * P1 holds the requested security level (0, 1 or 3), P2 must be 0.
	 * 
	 * <a name="dataExternal"></a>EXTERNAL_AUTHENTICATE command APDU data:<br>
	 * 
	 * <blockquote>
	 * | Host cryptogram -- 8 bytes<br>
	 * | MAC -- 8 bytes<br>
	 * </blockquote>
	 * @param apduBuf
	 *            The APDU buffer including &lt;CLA:INS:P1:P2:Lc:Data&gt;
	 * @return 0, there is no response data
	 * @throws ISOException
	 *             with the reasons, the session being cleared before:<br>
	 *             SW_CLA_NOT_SUPPORTED - CLA is not 0x84<br>
	 *             SW_INCORRECT_P1P2 - the parameters error, not support the
	 *             security level<br>
	 *             SW_WRONG_LENGTH - the length of the command data is not 16
	 *             bytes<br>
	 *             SW_CONDITIONS_NOT_SATISFIED - not the state of after
	 *             INITIALIZE_UPDATE<br>
	 *             SW_SECURITY_STATUS_NOT_SATISFIED - the MAC cannot be
	 *             verified<br>
	 *             SW_WRONG_CRYPTOGRAM - the host cryptogram does not match<br>
	 */
	protected short externalAuthenticate(byte[] apduBuf) throws ISOException {

		byte p1 = apduBuf[ISO7816.OFFSET_P1];

		if (apduBuf[ISO7816.OFFSET_CLA] != (byte) 0x84)
			resetAndThrow(ISO7816.SW_CLA_NOT_SUPPORTED);

		if (apduBuf[ISO7816.OFFSET_P2] != 0x00)
			resetAndThrow(ISO7816.SW_INCORRECT_P1P2);

		if ((p1 != 0) && (p1 != C_MAC) && (p1 != C_MAC + R_MAC))
			resetAndThrow(ISO7816.SW_INCORRECT_P1P2);	

		if (apduBuf[ISO7816.OFFSET_LC] != LENGTH_HOST_CRYPTOGRAM + MAC_LENGTH)
			resetAndThrow(ISO7816.SW_WRONG_LENGTH);

		
		if(!isInitializeUpdated())
			resetAndThrow(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		
		DESKey des16Key = SharedObjects.des16Key;
		SDInterface oSD = (SDInterface)sdOrKey[OFFSET_SCP_SD];

		Signature sigm2alg3 = SharedObjects.sigm2alg3;

		short scpInfo = oSD.getScpInfo();
		if (scpInfo == (short) 0x0105) {
			sigm2alg3 = SharedObjects.sigm2;
		}
		
		des16Key.setKey(scpBuffer, OFFSET_SESSION_MAC);
		sigm2alg3.init(des16Key, Signature.MODE_VERIFY);

		if (sigm2alg3.verify(apduBuf, (short) 0, LENGTH_COMMAND_NOSIGN_CHL,
				apduBuf, LENGTH_COMMAND_NOSIGN_CHL, LENGTH_HOST_CRYPTOGRAM) == true) {
			// verify success

		} else  {
			resetAndThrow(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

		}

		// Verify the host cryptogram

		if (Util.arrayCompare(scpBuffer, OFFSET_HOST_CRYPTOGRAM, apduBuf, ISO7816.OFFSET_CDATA, LENGTH_HOST_CRYPTOGRAM) == 0)
		{
		} else {
			resetAndThrow(SW_WRONG_CRYPTOGRAM);

		}

		clearInitializeUpdated();
		
		// save the iv for next command to use
		Util.arrayCopyNonAtomic(apduBuf, LENGTH_COMMAND_NOSIGN_CHL, scpBuffer,
				OFFSET_IV, LENGTH_IV);

		// increment the sequence counter of the key set
		oSD.scKeyCounterInc(scpBuffer[OFFSET_SCKEY_VERSION]);

		// authenticated, with the security level from P1
		scFlag = (byte)(Byte.MIN_VALUE | apduBuf[ISO7816.OFFSET_P1]);

		return 0;
	}

	/**
	 * Response wrapping is not applied; the data is left unchanged.
	 * 
	 * @param baBuffer
	 *            the byte array containing the cleartext APDU response
	 * @param sOffset
	 *            the offset within baBuffer the cleartext data starts at
	 * @param sLength
	 *            the length of the cleartext data
	 * @return sLength
	 */
	public short wrap(byte[] baBuffer, short sOffset, short sLength)
			throws ArrayIndexOutOfBoundsException, ISOException {
		
		return sLength;

	}

	/**
	 * Verifies and removes the secure messaging of an incoming command APDU.
	 * Without an authenticated session, or with a session without command
	 * security, the APDU is returned unchanged. Otherwise the command data is
	 * decrypted if required, the C-MAC is verified and removed, and the C-MAC
	 * becomes the ICV of the next command.
	 * 
	 * @param baBuffer
	 *            the byte array containing the security APDU, which will be
	 *            overwritten by the cleartext APDU after unwrapping
	 * @param sOffset
	 *            the offset within baBuffer the security APDU starts at
	 * @param sLength
	 *            the length in bytes of the security APDU
	 * @return the length of the unwrapped APDU including the header and Lc
	 * @throws ISOException
	 *             with the following reasons:
	 *             <ul>
	 *             <li>ISO7816.SW_CONDITIONS_NOT_SATISFIED - if the caller is
	 *             not allowed to use the session or no session is open
	 *             <li>ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED - if the APDU
	 *             is not secured, too short, cannot be decrypted or the MAC
	 *             cannot be verified
	 *             </ul>
	 */
	public short unwrap(byte[] baBuffer, short sOffset, short sLength)
			throws ISOException {

		if (!checkAccess(PrivAccess.getPreviousAppID()))
		{
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		
		if (scFlag == (byte) 0x80) {

			// Return if the command describes no additional security service
			return sLength;
		}else if(scFlag == 0){
			
			return sLength;
			
		}else if ((baBuffer[0] & CLA_SECURE_MASK) != CLA_SECURE_MASK) {

			// the secure messaging bit must be set
			resetAndThrow(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			
		}
		
		// a secure channel session must be open
		if (sdOrKey[OFFSET_SCP_SD] == null || (byte)0xFF == scpBuffer[OFFSET_APPID]
		    )
		{
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		if(sLength < LENGTH_COMMAND_NOSIGN_CHL)
		{
			resetAndThrow(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		byte  channel = (byte)(baBuffer[0]&3);
		
		//set CLA.bit0 and bit1 to 0.
		baBuffer[0] = (byte)(baBuffer[0]&0xFC);
		
		// decrypt the command data when command encryption is set
		if (scFlag == (byte)0x83 && sLength > LENGTH_COMMAND_NOSIGN_CHL) {
			SharedObjects.des16Key.setKey(scpBuffer, OFFSET_SESSION_ENC);
			SharedObjects.cipherCBCm2.init(SharedObjects.des16Key, Cipher.MODE_DECRYPT);
			try {
				// Decrypt the command data without the MAC
				short msgLen = SharedObjects.cipherCBCm2.doFinal(baBuffer, ISO7816.OFFSET_CDATA,
						(short) (sLength - ISO7816.OFFSET_CDATA - LENGTH_HOST_CRYPTOGRAM), baBuffer,
						ISO7816.OFFSET_CDATA);
				baBuffer[ISO7816.OFFSET_LC] = (byte) (msgLen + LENGTH_HOST_CRYPTOGRAM);
				
			} catch (CryptoException e) {
				resetAndThrow(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

			}

		}

		Signature sigm2alg3 = SharedObjects.sigm2alg3;
		DESKey des16Key = SharedObjects.des16Key;
		des16Key.setKey(scpBuffer, OFFSET_SESSION_MAC);
		sigm2alg3.init(des16Key, Signature.MODE_VERIFY);
		
		sigm2alg3.update(scpBuffer, OFFSET_IV, LENGTH_IV);

		SDInterface oSD = (SDInterface)sdOrKey[OFFSET_SCP_SD];
		
		short scpInfo=oSD.getScpInfo();
		
		if (scpInfo == (short) 0x0105)
		{

			sigm2alg3  = SharedObjects.sigm2;

		}

		if ((byte) scpInfo == (byte) 0x05)
		{
			sigm2alg3.init(des16Key, Signature.MODE_VERIFY, scpBuffer, OFFSET_IV, LENGTH_IV);

		}

		if (!sigm2alg3.verify(baBuffer, sOffset,
				(short) (((short)(baBuffer[ISO7816.OFFSET_LC] & 0xFF)) 
						+ 5 - LENGTH_HOST_CRYPTOGRAM), baBuffer,
				(short) (sLength - LENGTH_HOST_CRYPTOGRAM),
				LENGTH_HOST_CRYPTOGRAM)) 
		{
			resetAndThrow(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		// the C-MAC becomes the ICV for the next command
		Util.arrayCopy(baBuffer, (short) (sLength - LENGTH_HOST_CRYPTOGRAM), scpBuffer, OFFSET_IV, LENGTH_HOST_CRYPTOGRAM);
				
		baBuffer[ISO7816.OFFSET_LC] = (byte)(((short)(baBuffer[ISO7816.OFFSET_LC] & 0xFF)) - LENGTH_HOST_CRYPTOGRAM);
		baBuffer[0] = (byte) ((baBuffer[0] & ~CLA_SECURE_MASK)|channel);
		return (short) (((short)(baBuffer[ISO7816.OFFSET_LC] & 0xFF)) + 5);
	}

	/**
	 * Decrypts data with the SCP80 DEK when an SCP80 key is in use, otherwise
	 * with the session DEK of the authenticated secure channel.
	 * 
	 * @param baBuffer
	 *            the buffer containing the data
	 * @param sOffset
	 *            the offset bytes in the buffer where the data starts
	 * @param sLength
	 *            the byte length to be decrypted
	 * @return the number of the decrypted data
	 * @throws ISOException
	 *             with the following reasons:
	 *             <ul>
	 *             <li>ISO7816.SW_CONDITIONS_NOT_SATISFIED - if the caller is
	 *             not allowed to use the session
	 *             <li>ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED - the secure
	 *             status is not authenticated
	 *             <li>ISO7816.SW_WRONG_LENGTH - data is not the multiple of 8
	 *             </ul>
	 */
	public short decryptData(byte[] baBuffer, short sOffset, short sLength)
			throws ISOException {
		DESKey des16Key = SharedObjects.des16Key;
		Cipher cipherECBnopad = SharedObjects.cipherECBnopad;

		if (sdOrKey[OFFSET_SCP80_KEY] != null) {
			des16Key = GPKeySet.loadDesKey(
					scp80Buffer, OFFSET_SCP80_LENGTH_DEK);
		} else {
			if (!checkAccess(PrivAccess.getPreviousAppID()))
			{
				ISOException
					.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}

			if((scFlag & (byte)(~0x7F)) != (byte)0x80)
			{
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);

			}
			des16Key.setKey(scpBuffer, OFFSET_SESSION_DEK);
		}

		cipherECBnopad.init(des16Key, Cipher.MODE_DECRYPT);
		try {
			// decrypt the data in place
			cipherECBnopad.doFinal(baBuffer, sOffset, sLength, baBuffer, sOffset);
		} catch (CryptoException e) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		return sLength;
	}

	/**
	 * Pads the data with zeros to a multiple of 8 bytes and processes it in
	 * place with the SCP80 DEK when an SCP80 key is in use, otherwise with the
	 * session DEK.
	 * 
	 * @param baBuffer
	 *            the buffer including &lt;Data&gt;
	 * @param sOffset
	 *            the offset bytes in the data buffer
	 * @param sLength
	 *            the length bytes in the data buffer to process
	 * @return the length of processed data
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the offset and length is wrong
	 */
	public short encryptData(byte[] baBuffer, short sOffset, short sLength)
			throws ArrayIndexOutOfBoundsException {

		DESKey desKey = SharedObjects.des16Key;
		Cipher cipherECBnopad = SharedObjects.cipherECBnopad;

		baBuffer[0] = baBuffer[0];

		while (sLength % 8 != 0)
			baBuffer[(short) (sOffset + sLength++)] = 0;

		if (sdOrKey[OFFSET_SCP80_KEY] != null) {
			desKey = GPKeySet.loadDesKey(
					scp80Buffer, OFFSET_SCP80_LENGTH_DEK);
		} else if (sdOrKey[OFFSET_SCP_SD] != null) {
			desKey.setKey(scpBuffer, OFFSET_SESSION_DEK);
		} else {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		cipherECBnopad.init(desKey, Cipher.MODE_ENCRYPT);
		try {
			cipherECBnopad.doFinal(baBuffer, sOffset, sLength, baBuffer, sOffset);
		} catch (Exception e) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		}

		return sLength;
	}

	/**
	 * Clears the secure channel session, unless the session belongs to
	 * another logical channel.
	 */
	public void resetSecurity() {
		if(sdOrKey[OFFSET_SCP_SD] != null && 
				    (byte)0xff != scpBuffer[OFFSET_APPID]){
			if(JCSystem.getAssignedChannel() != 
				scpBuffer[OFFSET_CHANNEL])
				return;
		}
		sdOrKey[OFFSET_SCP_SD] = null;
		Util.arrayFillNonAtomic(scpBuffer, (short) 0, (short) (scpBuffer.length), (byte) 0);

		scpBuffer[OFFSET_APPID] = (byte)0xFF;
		
		scFlag = 0;
	}

	/**
	 * Returns the current security level, derived from the SPI when an SCP80
	 * key is in use.
	 */
	public byte getSecurityLevel() {

		if(sdOrKey[OFFSET_SCP80_KEY] != null)
		{
			byte sl = 0;
			if ( (scp80Buffer[OFFSET_SCP80_SPI] & 0x03) == 0x02 )
			{
				// command cryptographic checksum
				sl |= (byte) 0x81;
			}
			if ( (scp80Buffer[OFFSET_SCP80_SPI] & 0x04) == 0x04 )
			{
				// command ciphered
				sl |= (byte) 0x02;
			}
			if ( (scp80Buffer[OFFSET_SCP80_SPI + 1] & 0x0c) == 0x08 )
			{
				// response cryptographic checksum
				sl |= (byte) 0x10;
			}
			if ( (scp80Buffer[OFFSET_SCP80_SPI + 1] & 0x10) == 0x10 )
			{
				// response ciphered
				sl |= (byte) 0x20;
			}
				
			return sl;
		}else if (checkAccess(PrivAccess.getPreviousAppID()))
		{
			return scFlag;
		}
		return 0;
	}

	/**
	 * Clears the secure channel session and throws an ISOException with the
	 * given reason.
	 */
	protected void resetAndThrow(short reason) {
		sdOrKey[OFFSET_SCP_SD] = null;
		Util.arrayFillNonAtomic(scpBuffer, (short) 0, (short) (scpBuffer.length), (byte) 0);
		if(!Constants.isVGPCard)
		{
			scpBuffer[OFFSET_APPID] = (byte)0xFF;
		}
		ISOException.throwIt(reason);
	}

	/**
	 * Generates an SCP02 session key from the static key in buffer, the
	 * derivation constant and the sequence counter, and stores it in
	 * scpBuffer.
	 * 
	 * @param keyType the key type to be produced
	 * @param buffer the buffer containing the relative data
	 * @throws ISOException
	 * with SW_FUNC_NOT_SUPPORTED when the key cannot be generated
	 */
	private void genSCP02SessionKey(byte keyType, byte[] buffer) {

		short offset = (short) 70;
		short outOffset = 0;

		DESKey des16Key = SharedObjects.des16Key;

		
		switch (keyType ) {
		case C_MAC:
			des16Key.setKey(buffer, OFFSET_STATIC_MAC);
			Util.setShort(buffer, offset, C_MAC_CONSTANT);
			outOffset = OFFSET_SESSION_MAC;
			break;

		case S_ENC:
			des16Key.setKey(buffer, OFFSET_STATIC_ENC);
			Util.setShort(buffer, offset, S_ENC_CONSTANT);
			outOffset = OFFSET_SESSION_ENC;
			break;

		case S_DEK:
			des16Key.setKey(buffer, OFFSET_STATIC_DEK);
			Util.setShort(buffer, offset, S_DEK_CONSTANT);
			outOffset = OFFSET_SESSION_DEK;
			break;
		}

		offset += 2;
		Util.arrayCopyNonAtomic(buffer, OFFSET_KEY_COUNTER, buffer, offset, LENGTH_KEY_COUNTER);

		offset += 2;
		Util.arrayFillNonAtomic(buffer, offset, (short) 12, (byte) 0);
		Cipher cipherCBCnopad = SharedObjects.cipherCBCnopad;
		cipherCBCnopad.init(des16Key, Cipher.MODE_ENCRYPT);
		
		try {
			cipherCBCnopad.doFinal(buffer, (short) 70, (short) 16, scpBuffer, outOffset);

		} catch (CryptoException e) {
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		}
		
	}

	private boolean checkAccess(byte caller) {
		if (caller == -1) {
			return true;
		}

		if ((byte)0xFF == scpBuffer[OFFSET_APPID]) {
			return true;
		}

		if(JCSystem.getAssignedChannel() == 
			scpBuffer[OFFSET_CHANNEL]
			 && scpBuffer[OFFSET_PROTOCOL] == APDU.getProtocol()){
		}
		else{
			return false;
		}

		if (caller != scpBuffer[OFFSET_APPID]) {
			resetSecurity();
		}

		return true;
	}
	
	//---------for SCP80 method---------------
	/**
	 * @param buffer
	 *            the input buffer key is in, and also the check value is out
	 * @param KeyValueOffset
	 *            the offset of key in buffer
	 */
	public static void computeCheckValue(byte[] buffer, short KeyValueOffset) 
	{
		Cipher cipherECBnopad = SharedObjects.cipherECBnopad;

		DESKey desKey = GPKeySet.loadDesKey(buffer, (short) (KeyValueOffset - 1));
		desKey.setKey(buffer, KeyValueOffset);
		
		cipherECBnopad.init(desKey, Cipher.MODE_ENCRYPT);

		// all zero
		Util.arrayFillNonAtomic(buffer, (short) (200), (short) 8, (byte) 0);
		cipherECBnopad.doFinal(buffer, (short)200, (short)8, buffer, (short)200);
	}

	/**
	 * Get the size of the length field of a TLV
	 * 
	 * @param packet
	 *            the buffer contains the TLV
	 * @param offset
	 *            the offset of the length field
	 * @return the number of bytes of the length field
	 */
	public byte getLength(byte[] packet, short offset) {
		if (packet[offset] == (byte) 0x81) {
			return 2;
		} else if (packet[offset] == (byte) 0x82) {
			return 3;
		} else {
			return 1;
		}
	}

	/**
	 * Get the length value of a TLV
	 * 
	 * @param packet
	 *            the buffer contains the TLV
	 * @param len
	 *            the size of the length field
	 * @param offset
	 *            the offset of the length field
	 * @return Value
	 */
	public short getValue(byte[] packet, byte len, short offset) {

		if (len == 1) {
			return packet[offset];
		} else if (len == 2) {
			return (short) (packet[++offset] & 0xFF);
		} else {
			return Util.getShort(packet, ++offset);
		}
	}

	/**
	 * 
	 {@inheritDoc }
	 * 
	 */
	public void pack(byte[] respPacket, short offset, short lengthBeforeMac, short offset_additional,
			short lengthAfterMac) {

		sdOrKey[OFFSET_SCP80_KEY] = null;
		byte spi2 = scp80Buffer[OFFSET_SCP80_SPI + 1];
		
		Signature sigm1 = SharedObjects.sigm1;

		byte macLength = 0;

		byte kid =  scpBuffer[OFFSET_SCP80_KID];
		
		if ((kid & LOGICAL_NUMBER_MASK) != 0 &&
				(kid & LOGICAL_NUMBER_MASK) != 1) {
			return;
		}  
		switch (spi2 & 0x0c) {

		case 0x04: {
			Checksum crc = null;
			if ((kid & 0x0c) == 0x00) {
				crc = SharedObjects.crc16;
				macLength = 2;
			}
			else if ((kid & 0x0c) == 0x04) {
				crc = SharedObjects.crc32;
				macLength = 4;
			}else 
			{
				return;
			} 
			Util.arrayFillNonAtomic(scp80Buffer, OFFSET_SCP80_KID, macLength, (byte) 0xFF);

			crc.init(scp80Buffer, OFFSET_SCP80_KID, macLength);
			crc.update(respPacket, offset, lengthBeforeMac);
			crc.doFinal(respPacket, offset_additional, lengthAfterMac, scp80Buffer, (short)(OFFSET_SCP80_KID-1));
			
			Util.arrayCopyNonAtomic(scp80Buffer, (short)(OFFSET_SCP80_KID - 1), respPacket, (short) (offset + lengthBeforeMac), macLength);
			break;
		}	
		case 0x08: {
			if ((kid & LOGICAL_NUMBER_MASK) == 2 ||
					(kid & LOGICAL_NUMBER_MASK) == 3 ||
					(kid & 0x0c) == 0x0c) {
				return;
			}
			DESKey desKey = GPKeySet.loadDesKey(
					scp80Buffer, (short)(OFFSET_SCP80_KID-1));
			
			sigm1.init(desKey, Signature.MODE_SIGN);
			sigm1.update(respPacket, offset, lengthBeforeMac);
			sigm1.sign(respPacket, offset_additional, lengthAfterMac, scp80Buffer, (short)(OFFSET_SCP80_KID-1));

			macLength = MAC_LENGTH;
			Util.arrayCopyNonAtomic(scp80Buffer, (short)(OFFSET_SCP80_KID - 1), respPacket, (short) (offset + lengthBeforeMac), macLength);
			break;
		}	
		case 0x0c:
			return;
		}
		
		if ((spi2 & 0x10) != 0)// response ciphering
		{
			byte kic = scpBuffer[OFFSET_SCP80_KIC];
			
			if ((kic & LOGICAL_NUMBER_MASK) == 2 ||
					(kic & LOGICAL_NUMBER_MASK) == 3) {
				return;
			}
			Cipher cipherDes;
			if ((kic & 0x0c) == 0x0c) {
				cipherDes = SharedObjects.cipherECBnopad;
			} else {
				cipherDes = SharedObjects.cipherCBCnopad;
			}
			DESKey desKey = GPKeySet.loadDesKey(
					scp80Buffer, OFFSET_SCP80_LENGTH_KIC);

			cipherDes.init(desKey, Cipher.MODE_ENCRYPT);
			byte counterOffset = (byte) (lengthBeforeMac - LENGTH_RESPONSE_COUNTER - 2);

			cipherDes.doFinal(respPacket, (short) (offset + counterOffset),
					(short) (lengthAfterMac + macLength + LENGTH_RESPONSE_COUNTER + 2),
					respPacket, (short) (offset + counterOffset));

		}
	}

	private boolean checkMSL(byte spi1, byte msl) {

		if ((spi1 & 0x03) >= (msl & 0x03) && // RC/CC/DS
				(spi1 & 0x04) >= (msl & 0x04) &&// ciphering
				(spi1 & 0x18) >= (msl & 0x18) ) {// counter
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * unpack the COMMAND packet according to the provision of SCP80.
	 * This is only for internal use.
	 *
	 * @param commPacket
	 *            the array contains the packet
	 * @param offset
	 *            the offset of the first byte of the packet in commPacket.
	 * @param appID
	 *            the ID of the target application
	 * @param cpi
	 *            the command packet identifier
	 * @return error code: 0---succ; 1---cc verify failed; 2---Cntr LOW;
	 *         3----Cntr HIGH; 4---Cntr BLOCK; 5----Decipher error;
	 *         10---InsufficientSecurityLevel; 6---Unidentified security error;
	 */
	public byte unpack(byte[] commPacket, short offset, byte appID, byte cpi) {

		sdOrKey[OFFSET_SCP80_KEY] = null;
		
		short headerLength = 3;
		
		byte chlLength = LENGTH_COMMAND_CHL;
		
		short cpl= Util.getShort(commPacket, (short) (offset + OFFSET_COMMAND_START));
		
		short chl= commPacket[(short) (offset +	OFFSET_SMSCB_COMMAND_CHL)];
		
		// get and check spi
		byte spi1 = commPacket[(short) (offset + OFFSET_COMMAND_SPI	+ headerLength)];

		//use for access tar counter
		Util.arrayCopyNonAtomic(commPacket, 
				(short) (offset + OFFSET_COMMAND_SPI + 1 + headerLength),
				Care.byteRamBuf, (short)8, (short)6);
		
		Util.arrayCopy(commPacket, (short)(offset + OFFSET_COMMAND_SPI+headerLength), scp80Buffer, OFFSET_SCP80_SPI,(short)2);
		
		byte wibtype = WIBCARE.instance.checkTAR(commPacket, 
				(short)(offset+OFFSET_COMMAND_TAR+headerLength));
		
		if(wibtype != 3 && !checkMSL(spi1, AppletMgr.getAppMSL(appID))){
			
			return RESP_INSUFFICIENT_SECURITY_LEVEL;
		}
		// get and check kic and kid
		byte kic = commPacket[(short) (offset + OFFSET_COMMAND_KIC + headerLength)];
		byte kid = commPacket[(short) (offset + OFFSET_COMMAND_KID + headerLength)];
		scpBuffer[OFFSET_SCP80_KID] = kid;
		scpBuffer[OFFSET_SCP80_KIC] = kic;
		
		OTAKeyInterface otaKey = null;
		short counterindex=0;
		
		if(wibtype==0)
		{
			byte keyVersion = (byte)(((short)(kic & 0x00ff)) >>> 4);
			
			if(keyVersion != 0 && (( ((short)(kid & 0x00ff)) >>> 4 )!=0)
					&& keyVersion != (byte)(((short)(kid & 0x00ff)) >>> 4))
			{
				return RESP_UNIDENTIFIED_SECURITY_ERROR;
			}
			if (keyVersion == 0) {
				keyVersion = (byte) (((short)(kid & 0x00ff)) >>> 4);
			}
			if(keyVersion==0)
			{
				keyVersion=AppletMgr.getAppOTADefaultKeyVersion(appID);
			}else
			{
				AppletMgr.checkAppOTAKeyVersion(appID, keyVersion);	
			}

			otaKey = PrivAccess.getPrivAccess().getOTAKey(
					appID, keyVersion);
			
			if(otaKey==null) return RESP_UNIDENTIFIED_SECURITY_ERROR;
			
			scp80Buffer[OFFSET_SCP80_VERSION]=keyVersion;
			
			scp80Buffer[OFFSET_SCP80_KEY_TYPE]=otaKey.getKeyType();
			
			otaKey.getKIc(scp80Buffer,OFFSET_SCP80_LENGTH_KIC);
			
			otaKey.getKID(scp80Buffer,OFFSET_SCP80_LENGTH_KID);

			otaKey.getDEK(scp80Buffer,OFFSET_SCP80_LENGTH_DEK);
		}else
		{
			counterindex=WIBCARE.instance.checkSC(wibtype,
				(short)(offset + OFFSET_COMMAND_TAR + headerLength),
				commPacket,
				scp80Buffer);
		}
		
		if(wibtype==3 || wibtype==2)
		{
			if(counterindex==10) return 10;
			if(counterindex==6) return 6;
		}
		
		Signature sigm1 = SharedObjects.sigm1;
		
		
		if ((spi1 & 0x04) != 0) {// CC1 decryption

			if ((kic & LOGICAL_NUMBER_MASK) == 2 ||
					(kic & LOGICAL_NUMBER_MASK) == 3) {
				return RESP_UNIDENTIFIED_SECURITY_ERROR;
			}
			Cipher cipherDes;
			if ((kic & 0x0c) == 0x0c) {
				cipherDes = SharedObjects.cipherECBnopad;
			} else {
				cipherDes = SharedObjects.cipherCBCnopad;
			}
			DESKey desKey = GPKeySet.loadDesKey(
					scp80Buffer, OFFSET_SCP80_LENGTH_KIC);

			cipherDes.init(desKey, Cipher.MODE_DECRYPT);
			
			cipherDes.doFinal(
					commPacket, (short) (offset + OFFSET_COMMAND_COUNTER + headerLength),
					(short) (cpl - LENGTH_COMMAND_CHL - LENGTH_COMMAND_SPI - LENGTH_COMMAND_KIC
							- LENGTH_COMMAND_KID - LENGTH_COMMAND_TAR),
					commPacket, (short) (offset + OFFSET_COMMAND_COUNTER + headerLength));


			//use for access counter
			Util.arrayCopyNonAtomic(commPacket, 
					(short) (offset + OFFSET_COMMAND_COUNTER + headerLength),
					Care.byteRamBuf, (short)14, (short)5);
			
			//the padding counter must be between 0 and 7
			if(commPacket[(short) (offset + OFFSET_COMMAND_PCOUNTER + headerLength)] < 0 ||
					commPacket[(short) (offset + OFFSET_COMMAND_PCOUNTER + headerLength)] > 7)
			{
				return RESP_CIPHER_ERROR;
			}
		}
		
		//use for access counter
		Util.arrayCopyNonAtomic(commPacket, 
				(short) (offset + OFFSET_COMMAND_COUNTER + headerLength),
				Care.byteRamBuf, (short)14, (short)5);
		
		// checking cc according to the spi1
		switch (spi1 & 0x03) {

		case 0x00:// No RC/CC/DS

			if (chl != LENGTH_COMMAND_NOSIGN_CHL) {
				return RESP_UNIDENTIFIED_SECURITY_ERROR;
			}
			break;

		case 0x01: {// rc.
			Checksum crc = null;
			byte rcLength = 0;
			// start and length of the packet header covered by the checksum
			short crcOffset = offset;
			short crcLength = (short) (headerLength + LENGTH_COMMAND_NOSIGN_CHL);
			if ((kid & 0x0c) == 0x04 ||
					((kid & LOGICAL_NUMBER_MASK) == 0 && wibtype != 0)) {
				crc = SharedObjects.crc32;
				rcLength = LENGTH_COMMAND_RC32;
			}
			else if ((kid & 0x0c) == 0x00) {
				// use crc16.
				crc = SharedObjects.crc16;
				rcLength = LENGTH_COMMAND_RC16;
				if (wibtype != 0) {
					crcOffset = (short) (offset + 1);
					crcLength = LENGTH_COMMAND_NOSIGN_CHL;
				}
			}else 
			{
				return RESP_UNIDENTIFIED_SECURITY_ERROR;
			}
			
			if (chl != (LENGTH_COMMAND_NOSIGN_CHL + rcLength))
			{
				return RESP_UNIDENTIFIED_SECURITY_ERROR;
			}
			
			// use crcX to calculate for full pcl
			Util.arrayFillNonAtomic(scp80Buffer, OFFSET_SCP80_KID, rcLength, (byte) 0xFF);
			crc.init(scp80Buffer, OFFSET_SCP80_KID, rcLength);
			crc.update(commPacket, crcOffset, crcLength);
			
			crc.doFinal(
					commPacket,
					(short)(offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL + rcLength),
							(short) (cpl - chl - chlLength), scp80Buffer, OFFSET_SCP80_KID);
			if ((Util.arrayCompare(commPacket,
					(short)(offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL),
							scp80Buffer,
							OFFSET_SCP80_KID,
							rcLength)) != 0) {
				return RESP_RCCCDS_FAILED;
			}
			break;
		}

		case 0x02: {// cc.

			if(wibtype == 0)
			{
				if (chl != (LENGTH_COMMAND_NOSIGN_CHL + LENGTH_COMMAND_CC)) {
					return RESP_UNIDENTIFIED_SECURITY_ERROR;
				}
				
				if((kid & LOGICAL_NUMBER_MASK) == 2 ||
						(kid & 0x0c) == 0x0c) {
					return RESP_UNIDENTIFIED_SECURITY_ERROR;
				}
			}
				
			if ((kid & LOGICAL_NUMBER_MASK) == 3 && 
					wibtype != 0) {
				// DES key for single DES calculate
				Util.arrayFillNonAtomic(scp80Buffer, OFFSET_SCP80_DEK, 
						LENGTH_COMMAND_CC,(byte)0);
				
				SharedObjects.des8Key.setKey(scp80Buffer, OFFSET_SCP80_KID);

				// DES key for triple DES calculate
				Util.arrayCopy(scp80Buffer,OFFSET_SCP80_KIC, scp80Buffer,(short)(OFFSET_SCP80_KIC + 16),LENGTH_COMMAND_CC);
				SharedObjects.des24Key.setKey(scp80Buffer, OFFSET_SCP80_KIC);

				// save the packet header and move it 4 bytes ahead for the MAC
				Util.arrayCopy(commPacket,offset,scp80Buffer,OFFSET_SCP80_KID,
						(short)((short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL) - offset + 4));
				
				short len_before = (short)(chl + 3 - 4);
				
				short len = (short) (cpl + 2);
				Util.arrayCopy(scp80Buffer, OFFSET_SCP80_KID, commPacket,
						(short)(offset + 4), len_before);
				
				short filllen = (short)(LENGTH_COMMAND_CC - ((short)(len - 4)) % LENGTH_COMMAND_CC);
				if (filllen == LENGTH_COMMAND_CC) {
					filllen = 0;
				} else {
					Util.arrayFillNonAtomic(commPacket,(short)(offset + len),filllen,(byte)0);
				}
				for (short cmdoffset=0; cmdoffset < (short) (len - 4 + filllen - 8); cmdoffset += LENGTH_COMMAND_CC) {
					SharedObjects.cipherCBCnopad.init(SharedObjects.des8Key, Cipher.MODE_ENCRYPT, 
							scp80Buffer, OFFSET_SCP80_DEK, LENGTH_COMMAND_CC);
					
					SharedObjects.cipherCBCnopad.doFinal(commPacket, (short)((short)(offset + 4) + cmdoffset), LENGTH_COMMAND_CC, 
							scp80Buffer, OFFSET_SCP80_DEK);
				}
				SharedObjects.cipherCBCnopad.init(SharedObjects.des24Key, Cipher.MODE_ENCRYPT, 
						scp80Buffer, OFFSET_SCP80_DEK, LENGTH_COMMAND_CC);
				
				SharedObjects.cipherCBCnopad.doFinal(commPacket, (short)(offset + len + filllen - 8), LENGTH_COMMAND_CC, 
						scp80Buffer, OFFSET_SCP80_DEK);
				
				// restore the packet header
				Util.arrayCopy(scp80Buffer, 
						OFFSET_SCP80_KID, 
						commPacket, 
						offset,
						(short)((short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL) - offset + 4));
				if (Util.arrayCompare(commPacket,
						(short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL),
						scp80Buffer,
						OFFSET_SCP80_DEK,
						(short) 4) != 0) {

					return RESP_RCCCDS_FAILED;
				}
			}else if((kid & LOGICAL_NUMBER_MASK) == 0 &&
					wibtype != 0)
			{
				// build a further key from the nibbles of the KID key
				for(short i=8;i<16;i++){
					scp80Buffer[(short)(OFFSET_SCP80_KID + 8 + i)] = 
						(byte)((scp80Buffer[(short)(OFFSET_SCP80_KID + 15 - i)] & 0xf0) 
							+
							(byte)(scp80Buffer[(short)(OFFSET_SCP80_KID + i)] & 0x0f));
				}
				Util.arrayCopy(commPacket,
						offset, 
						scp80Buffer,
						OFFSET_SCP80_DEK,
						(short)(chl + 3 - LENGTH_COMMAND_CC));
				
				// keep the received MAC
				Util.arrayCopy(commPacket, 
						(short)(offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL), 
						scp80Buffer, 
						OFFSET_SCP80_KIC, 
						LENGTH_COMMAND_CC);
				
				Util.arrayCopy(scp80Buffer, OFFSET_SCP80_DEK, 
						commPacket,
						(short)(offset + LENGTH_COMMAND_CC),
						(short)(chl + 3 - LENGTH_COMMAND_CC));
				
				Util.arrayFillNonAtomic(commPacket, offset, LENGTH_COMMAND_CC, (byte)0);
				
				short len = (short) (cpl + 2);
				short maclen = (short)(cpl - 6);
				
				Util.setShort(commPacket, (short)(offset + 6), 
						(short)(maclen<<3));

				Util.setShort(commPacket, (short)(offset + 4), 
						(short)(maclen >> (3 + 10)));
				
				short filllen = (short)(LENGTH_COMMAND_CC - len % LENGTH_COMMAND_CC);
				
				if (filllen == LENGTH_COMMAND_CC) {
					filllen = 0;
				} else {
					Util.arrayFillNonAtomic(commPacket,(short)(offset + len),filllen,(byte)0);
				}
				
				Util.arrayFillNonAtomic(scp80Buffer, OFFSET_SCP80_DEK, 
						LENGTH_COMMAND_CC,(byte)0);
				
				SharedObjects.des8Key.setKey(scp80Buffer, OFFSET_SCP80_KID);
				
				SharedObjects.cipherCBCnopad.init(SharedObjects.des8Key, Cipher.MODE_ENCRYPT, 
						scp80Buffer, OFFSET_SCP80_DEK, LENGTH_COMMAND_CC);
				
				SharedObjects.cipherCBCnopad.doFinal(commPacket, offset, LENGTH_COMMAND_CC, scp80Buffer, (short)(OFFSET_SCP80_KIC + LENGTH_COMMAND_CC));
				
				SharedObjects.des8Key.setKey(scp80Buffer, (short)(OFFSET_SCP80_KID + 16));
				
				SharedObjects.cipherCBCnopad.init(SharedObjects.des8Key, Cipher.MODE_ENCRYPT, 
						scp80Buffer, OFFSET_SCP80_DEK, LENGTH_COMMAND_CC);
				SharedObjects.cipherCBCnopad.doFinal(scp80Buffer, (short)(OFFSET_SCP80_KIC + LENGTH_COMMAND_CC), LENGTH_COMMAND_CC, scp80Buffer, (short)(OFFSET_SCP80_KIC + LENGTH_COMMAND_CC));
				
				SharedObjects.des8Key.setKey(scp80Buffer, OFFSET_SCP80_KID);
				
				for (short cmdoffset=0; cmdoffset < (short) (len + filllen - LENGTH_COMMAND_CC); cmdoffset += LENGTH_COMMAND_CC) {
					SharedObjects.cipherCBCnopad.init(SharedObjects.des8Key, Cipher.MODE_ENCRYPT, 
							scp80Buffer, (short) (OFFSET_SCP80_KIC + LENGTH_COMMAND_CC), LENGTH_COMMAND_CC);
					
					SharedObjects.cipherCBCnopad.doFinal(commPacket, (short)((short)(offset + LENGTH_COMMAND_CC) + cmdoffset), LENGTH_COMMAND_CC, 
							scp80Buffer, (short) (OFFSET_SCP80_KIC + LENGTH_COMMAND_CC));
				}
				
				SharedObjects.des8Key.setKey(scp80Buffer, (short)(OFFSET_SCP80_KID + 8));
				SharedObjects.cipherCBCnopad.init(SharedObjects.des8Key, Cipher.MODE_ENCRYPT, 
						scp80Buffer, OFFSET_SCP80_DEK, LENGTH_COMMAND_CC);
				
				SharedObjects.cipherCBCnopad.doFinal(scp80Buffer, (short)(OFFSET_SCP80_KIC + LENGTH_COMMAND_CC), LENGTH_COMMAND_CC, 
						scp80Buffer, (short) (OFFSET_SCP80_KIC + LENGTH_COMMAND_CC));
				
				Util.arrayCopy(commPacket, (short)(offset + LENGTH_COMMAND_CC), 
						commPacket, 
						offset,
						(short)(chl + 3));
				
				Util.arrayCopy(scp80Buffer, OFFSET_SCP80_KIC, 
						commPacket,
						(short)(offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL),
								LENGTH_COMMAND_CC);
				
				if (Util.arrayCompare(commPacket,
						(short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL),
						scp80Buffer,
						(short) (OFFSET_SCP80_KIC + LENGTH_COMMAND_CC),
						LENGTH_COMMAND_CC) != 0) {

					return RESP_RCCCDS_FAILED;
				}
			}else{
				
				DESKey desKey = GPKeySet.loadDesKey(
						scp80Buffer, (short)(OFFSET_SCP80_KID - 1));
				
				sigm1.init(desKey, Signature.MODE_VERIFY);
				
				sigm1.update(commPacket, (short) (offset + OFFSET_COMMAND_START), 
						(short) (headerLength + LENGTH_COMMAND_NOSIGN_CHL));

				if (sigm1.verify(commPacket, 
						(short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL
								+ LENGTH_COMMAND_CC),
								(short) (cpl - chl - chlLength), 
								commPacket,
								(short) (offset + headerLength + LENGTH_COMMAND_NOSIGN_CHL),			
								LENGTH_COMMAND_CC)) {
				} else {
					return RESP_RCCCDS_FAILED;
				}
			}
			break;
		}

		default:
			// Error
			return RESP_UNIDENTIFIED_SECURITY_ERROR;
		}
		
		if(wibtype==0)
		{
			if ((spi1 & 0x10) != 0) {
				// check if counter is blocked
				if (otaKey.isCounterBlocked()) {
					return RESP_COUNTER_BLOCKED;
				}
				// check if counter is in right range
				if (!otaKey.isCounterHigher(commPacket, (short) (offset + headerLength
						+ 7))) {
					return RESP_COUNTER_LOW;
				}
				// the counter must be exactly one higher
				if ((spi1 & 0x08) != 0) {
					if (!otaKey.isCounterOneHigher(commPacket, (short) (offset + headerLength
							+ 7))) {
						return RESP_COUNTER_HIGH;
					}
				}
				// update the OTA counter value
				otaKey.updateCounter(commPacket, (short) (offset + headerLength
						+ 7));
			}
			sdOrKey[OFFSET_SCP80_KEY] = otaKey;
			return RESP_POR_OK;
		}else
		{
			return WIBCARE.instance.countercheck(wibtype,
				spi1,
				counterindex,
				commPacket,
				(short) (offset + headerLength + 7));
		}
		
	}
	
	/**
	 * Generates the SCP01 session keys in scpBuffer from the static keys and
	 * the randoms in buffer. The DEK is copied from the static DEK; ENC and MAC
	 * are the static key's triple DES ECB encryption of the derivation data:
	 * card random bytes 4-7, host random bytes 0-3, card random bytes 0-3 and
	 * host random bytes 4-7.
	 * 
	 * @param keyType the key type to be produced
	 * @param buffer the buffer containing the relative data
	 * @throws ISOException
	 * with SW_FUNC_NOT_SUPPORTED when the ENC/MAC key is not generated correctly
	 */
	private void genSCP01SessionKey(byte keyType, byte[] buffer) {

		short outOffset = 0;

		if(keyType == S_DEK)
		{
			Util.arrayCopyNonAtomic(buffer, 
					OFFSET_STATIC_DEK, 
						scpBuffer, 
						OFFSET_SESSION_DEK, 
						LENGTH_STATIC_KEY);
			return;
		}

		DESKey des16Key = SharedObjects.des16Key;

		switch (keyType) {
		case C_MAC:
			des16Key.setKey(buffer, OFFSET_STATIC_MAC);
			outOffset = OFFSET_SESSION_MAC;
			break;

		case S_ENC:
			des16Key.setKey(buffer, OFFSET_STATIC_ENC);
			outOffset = OFFSET_SESSION_ENC;
			break;
		}

		Cipher cipherECBnopad = SharedObjects.cipherECBnopad;
		cipherECBnopad.init(des16Key, Cipher.MODE_ENCRYPT);

		try {
			outOffset+=cipherECBnopad.update(buffer, (short) (OFFSET_SCP01_RANDOM + 4), (short) 4, 
					scpBuffer, outOffset);
					
			outOffset+=cipherECBnopad.update(buffer, OFFSET_HOST_RAND, (short) 4, 
					scpBuffer, outOffset);
			outOffset+=cipherECBnopad.update(buffer, OFFSET_SCP01_RANDOM, 
					(short) 4, 
					scpBuffer, outOffset);
			
			cipherECBnopad.doFinal(buffer, (short) (OFFSET_HOST_RAND + 4), 
					(short) 4, scpBuffer, outOffset);

		} catch (CryptoException e) {
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		}

	}
	
}
