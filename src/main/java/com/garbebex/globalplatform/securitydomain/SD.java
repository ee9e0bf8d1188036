package com.garbebex.globalplatform.securitydomain;

import com.garbebex.care.Event;
import com.garbebex.care.ToolKitAppInstaller;
import com.garbebex.globalplatform.securitydomain.impl.DataStore;
import com.garbebex.globalplatform.securitydomain.impl.GPKeySet;
import com.garbebex.globalplatform.securitydomain.impl.GPSecureChannel;
import com.garbebex.globalplatform.securitydomain.impl.SDInterface;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.SharedObjects;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.MultiSelectable;
import javacard.framework.SystemException;
import javacard.framework.Util;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

/**
 * A security domain: the ISD (application 0) or a supplementary one. process receives each
 * command, opens the secure channel (INITIALIZE UPDATE, EXTERNAL AUTHENTICATE) or unwraps the
 * command through it, and processSwitch runs the command: INSTALL, LOAD, DELETE, GET STATUS,
 * SET STATUS, GET DATA, STORE DATA and PUT KEY. RAMApplet calls processSwitch for the commands
 * that arrive over the air. Card content management (INSTALL, LOAD, DELETE, SET STATUS) is the
 * ISD's.
 */
public abstract class SD extends Applet implements SDInterface, MultiSelectable {

	public static final byte INS_INITIALIZE_UPDATE = (byte) 0x50;
	public static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
	public static final byte INS_INSTALL = (byte) 0xE6;
	public static final byte INS_LOAD = (byte) 0xE8;
	public static final byte INS_DELETE = (byte) 0xE4;
	public static final byte INS_GET_STATUS = (byte) 0xF2;
	public static final byte INS_SET_STATUS = (byte) 0xF0;
	public static final byte INS_GET_DATA = (byte) 0xCA;
	public static final byte INS_STORE_DATA = (byte) 0xE2;
	public static final byte INS_PUT_KEY = (byte) 0xD8;

	private static final byte P1_FOR_LOAD = (byte) 0x02;
	private static final byte TAG_AID = (byte) 0x4F;
	private static final short TAG_KEY_INFORMATION = (short) 0x00E0;
	private static final short OFFSET_CHECK_VALUE = (short) 200;
	private static final short SW_DATA_NOT_FOUND = (short) 0x6A88;

	/** GET STATUS: the most response data one command returns. */
	private static final short MAX_STATUS_DATA = (short) 256;

	/** The ISD, and the installer of the card's content. */
	static SD isd;
	static Installer myInstaller;

	/** The secure channel protocol and options of this domain (GET DATA / INITIALIZE UPDATE). */
	short scpInfo;
	GPKeySet GPkeyset;
	DataStore dataStore;
	boolean isAcceptExtradition;

	/** Selecting the security domain (also at a card reset) ends its secure channel session. */
	public boolean select() {
		GPSystem.getSecureChannel().resetSecurity();
		return true;
	}

	/** On a further logical channel the domain keeps the session of the channel it is active on. */
	public boolean select(boolean appInstAlreadyActive) {
		return true;
	}

	public void deselect(boolean appInstStillActive) {
	}

	public void process(APDU apdu) throws ISOException {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		byte cla = (byte) (buf[ISO7816.OFFSET_CLA] & 0xFC);
		if (cla != (byte) 0x00 && cla != (byte) 0x80 && cla != (byte) 0x84) {
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		byte ins = buf[ISO7816.OFFSET_INS];
		if (ins == (byte) 0xA4) {
			// a SELECT the runtime found no application for
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}
		SecureChannel sc = GPSystem.getSecureChannel();
		short len;
		if (ins == INS_INITIALIZE_UPDATE || ins == INS_EXTERNAL_AUTHENTICATE) {
			len = sc.processSecurity(apdu);
		} else {
			short lc = apdu.setIncomingAndReceive();
			lc = (short) (sc.unwrap(buf, (short) 0, (short) (ISO7816.OFFSET_CDATA + lc)) - ISO7816.OFFSET_CDATA);
			len = processSwitch(buf, ins, lc);
		}
		if (len > 0) {
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
		}
		if (ins == INS_GET_STATUS && SharedObjects.sdIsMoreData == 1) {
			ISOException.throwIt((short) 0x6310);
		}
	}

	/**
	 * Runs a command whose header is at offset 0 of buf and whose lc bytes of data follow at
	 * offset 5. The response data is left at offset 5; returns its length.
	 */
	public short processSwitch(byte[] buf, byte ins, short lc) {
		if (this != isd && (ins == INS_INSTALL || ins == INS_LOAD || ins == INS_DELETE || ins == INS_SET_STATUS)) {
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		switch (ins) {
		case INS_INSTALL:
			return install(buf);
		case INS_LOAD:
			myInstaller.load(buf, lc);
			buf[ISO7816.OFFSET_CDATA] = 0;
			return 1;
		case INS_DELETE:
			return delete(buf);
		case INS_GET_STATUS:
			return getStatus(buf, lc);
		case INS_SET_STATUS:
			setStatus(buf);
			return 0;
		case INS_GET_DATA:
			return getData(buf);
		case INS_STORE_DATA:
			storeData(buf, lc);
			return 0;
		case INS_PUT_KEY:
			return putKey(buf, lc);
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		return 0;
	}

	/**
	 * INSTALL: P1 02 [for load], 04 [for install], 08 [for make selectable], 0C [for install and
	 * make selectable], 10 [for extradition]. Answers 00.
	 */
	private short install(byte[] buf) {
		byte p1 = buf[ISO7816.OFFSET_P1];
		if (p1 != P1_FOR_LOAD && p1 != 0x04 && p1 != 0x08 && p1 != 0x0C && p1 != 0x10) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (p1 == P1_FOR_LOAD) {
			installForLoad(buf);
		}
		myInstaller.install(buf);
		if (p1 == P1_FOR_LOAD) {
			PackageMgr.setPkgAssociateSD(PackageMgr.g_newPackageIdentifier, Component.associateSD);
		}
		buf[ISO7816.OFFSET_CDATA] = 0;
		return 1;
	}

	/**
	 * INSTALL [for load] data: load file AID, security domain AID (empty: the ISD), load file data
	 * block hash, load parameters and load token, each length-prefixed. The load file must not be
	 * on the card yet; the installer then expects its CAP file in LOAD blocks.
	 */
	private void installForLoad(byte[] buf) {
		short offset = ISO7816.OFFSET_CDATA;
		byte len = buf[offset++];
		if (len < 5 || len > 16) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		if (PackageMgr.findPkgID(buf, offset, len) != -1 || AppletMgr.findApplet(buf, offset, len) != -1) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		Util.arrayCopyNonAtomic(buf, offset, Component.g_pkgAID, (short) 0, len);
		Component.g_pkgAIDLength = len;
		offset += len;
		len = buf[offset++];
		Component.associateSD = 0;
		if (len != 0) {
			byte sd = AppletMgr.findApplet(buf, offset, len);
			if (sd == -1) {
				ISOException.throwIt(SW_DATA_NOT_FOUND);
			}
			if (!(AppletMgr.getApplet(sd) instanceof SD)) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			Component.associateSD = sd;
		}
		dapCheck(buf);
	}

	/**
	 * DELETE of an application or of a load file: data 4F, length, AID; P2 00 or 80 (with its
	 * related objects). A load file in ROM, or one another load file imports, cannot be deleted.
	 * Answers 00.
	 */
	private short delete(byte[] buf) {
		if ((buf[ISO7816.OFFSET_P2] & 0x7F) != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (buf[ISO7816.OFFSET_CDATA] != TAG_AID) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		byte len = buf[ISO7816.OFFSET_CDATA + 1];
		short offset = ISO7816.OFFSET_CDATA + 2;
		byte appId = AppletMgr.findApplet(buf, offset, len);
		if (appId != -1) {
			if (appId == 0) {
				invalidDeleteISD();
			}
			dapSSDDeleteCheck(appId);
			// its menu entries, events, handlers, file views and TARs go with it
			ToolKitAppInstaller.uninstallToolKitInfo(appId);
			Event.delAppTar(appId);
			AppletMgr.theAppTable[appId] = null;
		} else {
			byte pkgId = PackageMgr.findPkgID(buf, offset, len);
			if (pkgId == -1) {
				ISOException.throwIt(SW_DATA_NOT_FOUND);
			}
			if (PackageMgr.isRomPackage(pkgId) || PackageMgr.isImported(pkgId)) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
			PackageMgr.deletePackage(pkgId);
		}
		buf[ISO7816.OFFSET_CDATA] = 0;
		return 1;
	}

	/**
	 * GET STATUS: P1 80 the ISD, 40 applications and supplementary security domains, 20 load
	 * files, 10 load files and their modules; P2 00 first or 01 next occurrence. The data 4F,
	 * length, AID selects the entries whose AID starts with these bytes. Each entry: AID length,
	 * AID, life cycle state, privileges (and for P1 10 the module count and the module AIDs). When
	 * the entries do not all fit, SW 6310 asks for the next occurrence.
	 */
	private short getStatus(byte[] buf, short lc) {
		byte p1 = buf[ISO7816.OFFSET_P1];
		byte p2 = buf[ISO7816.OFFSET_P2];
		if ((p1 != (byte) 0x80 && p1 != 0x40 && p1 != 0x20 && p1 != 0x10) || (p2 & 0xFE) != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		byte[] criteria = SharedObjects.rtrBytes;
		short crit = SharedObjects.OFFSET_SD_GETSTATUSCRITERIA;
		if (p2 == 0) {
			if (buf[ISO7816.OFFSET_CDATA] != TAG_AID || lc < 2 || buf[ISO7816.OFFSET_CDATA + 1] > 16) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			Util.arrayCopyNonAtomic(buf, (short) (ISO7816.OFFSET_CDATA + 1), criteria, crit,
					(short) (1 + buf[ISO7816.OFFSET_CDATA + 1]));
			SharedObjects.sdGetStatusStartIndex = 0;
			SharedObjects.sdBlockNum = p1;
		} else if (SharedObjects.sdIsMoreData != 1 || SharedObjects.sdBlockNum != p1) {
			ISOException.throwIt(SW_DATA_NOT_FOUND);
		}
		SharedObjects.sdIsMoreData = 0;
		byte critLen = criteria[crit];
		short critOff = (short) (crit + 1);

		short limit = (short) (buf.length - 32 - ISO7816.OFFSET_CDATA);
		limit = (short) (ISO7816.OFFSET_CDATA + (limit < MAX_STATUS_DATA ? limit : MAX_STATUS_DATA));
		short out = ISO7816.OFFSET_CDATA;
		short count = (p1 == (byte) 0x80) ? (short) 1
				: (p1 == 0x40) ? AppletMgr.MAX_APPLETS : (short) PackageMgr.MAX_PACKAGES;
		short i = SharedObjects.sdGetStatusStartIndex;
		for (; i < count; i++) {
			short end;
			if (p1 == (byte) 0x80 || p1 == 0x40) {
				AID aid = AppletMgr.getAppIdAID((byte) i);
				if (aid == null || (p1 == 0x40 && i == 0)) {
					continue;
				}
				buf[out] = aid.getBytes(buf, (short) (out + 1));
				if (!aid.partialEquals(criteria, critOff, critLen)) {
					continue;
				}
				end = (short) (out + 1 + buf[out]);
				buf[end++] = (i == 0) ? GPSystem.getCardState() : AppletMgr.getAppState((byte) i);
				buf[end++] = AppletMgr.theAppTable[i].privilege;
			} else {
				if (PackageMgr.thePkgState[i] == 0) {
					continue;
				}
				buf[out] = PackageMgr.getPkgAID((byte) i, buf, (short) (out + 1));
				if (critLen > buf[out]
						|| Util.arrayCompare(buf, (short) (out + 1), criteria, critOff, critLen) != 0) {
					continue;
				}
				end = (short) (out + 1 + buf[out]);
				byte modules = PackageMgr.getModuleCount((byte) i);
				if (p1 == 0x10 && (short) (end + 3 + 17 * modules) > limit) {
					SharedObjects.sdIsMoreData = 1;
					break;
				}
				buf[end++] = 0x01; // LOADED
				buf[end++] = 0x00;
				if (p1 == 0x10) {
					buf[end++] = modules;
					for (byte m = 0; m < modules; m++) {
						buf[end] = PackageMgr.getModuleAID((byte) i, m, buf, (short) (end + 1));
						end += (short) (1 + buf[end]);
					}
				}
			}
			if (end > limit) {
				SharedObjects.sdIsMoreData = 1;
				break;
			}
			out = end;
		}
		SharedObjects.sdGetStatusStartIndex = (byte) i;
		if (out == ISO7816.OFFSET_CDATA && SharedObjects.sdIsMoreData == 0) {
			ISOException.throwIt(SW_DATA_NOT_FOUND);
		}
		return (short) (out - ISO7816.OFFSET_CDATA);
	}

	/**
	 * SET STATUS: P1 80 the card (the ISD's life cycle), 40 an application named by the AID in the
	 * data; P2 the new state. The card goes forward from OP_READY to INITIALIZED to SECURED, between
	 * SECURED and CARD_LOCKED, and to TERMINATED from any state. An application is locked (P2 80),
	 * unlocked (P2 00) or, unlocked and selectable, set to an application specific state (P2 with
	 * the low 3 bits set).
	 */
	private void setStatus(byte[] buf) {
		byte p1 = buf[ISO7816.OFFSET_P1];
		byte p2 = buf[ISO7816.OFFSET_P2];
		if (p1 == (byte) 0x80) {
			byte state = GPSystem.getCardState();
			boolean valid;
			switch (p2) {
			case GPSystem.CARD_INITIALIZED:
				valid = state == GPSystem.CARD_OP_READY;
				break;
			case GPSystem.CARD_SECURED:
				valid = state == GPSystem.CARD_OP_READY || state == GPSystem.CARD_INITIALIZED
						|| state == GPSystem.CARD_LOCKED;
				break;
			case GPSystem.CARD_LOCKED:
				valid = state == GPSystem.CARD_SECURED;
				break;
			case GPSystem.CARD_TERMINATED:
				valid = state != GPSystem.CARD_TERMINATED;
				break;
			default:
				valid = false;
			}
			if (!valid) {
				invalidLifeCycleTransition();
			}
			AppletMgr.setAppState((byte) 0, p2);
		} else if (p1 == 0x40) {
			byte appId = AppletMgr.findApplet(buf, ISO7816.OFFSET_CDATA, buf[ISO7816.OFFSET_LC]);
			if (appId == -1) {
				ISOException.throwIt(SW_DATA_NOT_FOUND);
			}
			byte state = AppletMgr.getAppState(appId);
			boolean locked = (state & 0x80) != 0;
			if (appId == 0) {
				invalidLifeCycleTransition();
			} else if (p2 == (byte) 0x80 && !locked) {
				state |= (byte) 0x80;
			} else if (p2 == 0 && locked) {
				state &= 0x7F;
			} else if ((p2 & 0x87) == 0x07 && !locked && (state & 0x07) == 0x07) {
				state = p2;
			} else {
				invalidLifeCycleTransition();
			}
			AppletMgr.setAppState(appId, state);
		} else {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
	}

	/**
	 * GET DATA of the tag in P1 P2: 00E0 the key information template, any other tag from the
	 * data store (42 identification number, 45 image number, 66 card recognition data, CF key
	 * derivation data, proprietary tags stored with STORE DATA).
	 */
	private short getData(byte[] buf) {
		short tag = Util.makeShort(buf[ISO7816.OFFSET_P1], buf[ISO7816.OFFSET_P2]);
		if (tag == TAG_KEY_INFORMATION) {
			short off = (short) (ISO7816.OFFSET_CDATA + 3);
			short len = (short) (GPkeyset.getKeyInfo(buf, off, this == isd) - off);
			buf[ISO7816.OFFSET_CDATA] = (byte) 0xE0;
			if (len > 127) {
				buf[ISO7816.OFFSET_CDATA + 1] = (byte) 0x81;
				buf[ISO7816.OFFSET_CDATA + 2] = (byte) len;
				return (short) (3 + len);
			}
			buf[ISO7816.OFFSET_CDATA + 1] = (byte) len;
			Util.arrayCopyNonAtomic(buf, off, buf, (short) (ISO7816.OFFSET_CDATA + 2), len);
			return (short) (2 + len);
		}
		return dataStore.getDataTLV(tag, buf, ISO7816.OFFSET_CDATA);
	}

	/**
	 * STORE DATA: the data is a list of BER-TLV objects (a 1-byte tag, or 2 bytes when the low 5
	 * bits of the first are set; a length of 1 byte or 81 and 1 byte), each stored in the data
	 * store under its tag.
	 */
	private void storeData(byte[] buf, short lc) {
		short offset = ISO7816.OFFSET_CDATA;
		short end = (short) (offset + lc);
		while (offset < end) {
			short tag = (short) (buf[offset++] & 0xFF);
			if ((tag & 0x1F) == 0x1F) {
				tag = Util.makeShort((byte) tag, buf[offset++]);
			}
			short len = (short) (buf[offset++] & 0xFF);
			if (len == 0x81) {
				len = (short) (buf[offset++] & 0xFF);
			}
			if ((short) (offset + len) > end) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			dataStore.storeData(tag, buf, offset, len);
			offset += len;
		}
	}

	/**
	 * PUT KEY: P1 the version of the key set to replace (0: a new key set), P2 the identifier of
	 * the first key (top bit: several keys). Data: the new key set version, then for each key its
	 * type, length, value, check value length and check value. Versions 20-2F are secure channel
	 * key sets, 01-0F OTA key sets. Under a secure session the key values are encrypted with the
	 * data encryption key. Answers the key set version and the check value of each key.
	 */
	private short putKey(byte[] buf, short lc) {
		paraCheckForPutkey(buf);
		short end = (short) (ISO7816.OFFSET_CDATA + lc);
		short offset = (short) (ISO7816.OFFSET_CDATA + 1);
		byte keynumbers = 0;
		while (offset < end) {
			offset += (short) (2 + (buf[(short) (offset + 1)] & 0xFF));
			offset += (short) (1 + (buf[offset] & 0xFF));
			keynumbers++;
		}
		if (offset != end || keynumbers == 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		keyIDCheck(buf, keynumbers);

		SecureChannel sc = GPSystem.getSecureChannel();
		boolean encrypted = sc.getSecurityLevel() != 0;
		offset = (short) (ISO7816.OFFSET_CDATA + 1);
		for (byte i = 0; i < keynumbers; i++) {
			short keyLen = (short) (buf[(short) (offset + 1)] & 0xFF);
			if (keyLen != 8 && keyLen != 16 && keyLen != 24) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			short value = (short) (offset + 2);
			if (encrypted) {
				sc.decryptData(buf, value, keyLen);
			}
			GPSecureChannel.computeCheckValue(buf, value);
			short kcv = (short) (value + keyLen);
			if (buf[kcv] != 0 && Util.arrayCompare(buf, (short) (kcv + 1), buf, OFFSET_CHECK_VALUE,
					(short) buf[kcv]) != 0) {
				invalidCheckValue();
			}
			// the check values wait after the command data until the keys are saved
			Util.arrayCopyNonAtomic(buf, OFFSET_CHECK_VALUE, buf, (short) (end + 3 * i), (short) 3);
			offset = (short) (kcv + 1 + buf[kcv]);
		}
		try {
			saveKeyForPutKey(buf, (short) (ISO7816.OFFSET_CDATA + 2), keynumbers);
		} catch (SystemException e) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		Util.arrayCopyNonAtomic(buf, end, buf, (short) (ISO7816.OFFSET_CDATA + 1), (short) (3 * keynumbers));
		return (short) (1 + 3 * keynumbers);
	}

	/**
	 * Locates the secure channel key set PUT KEY writes: a new one (P1 00) or the one of version
	 * P1, and copies the keys from bOffset (the length of the first key) into it.
	 */
	public void prepareKeySet(byte[] bArray, short bOffset, byte keynumbers) {
		if ((bArray[ISO7816.OFFSET_P1] & 0x7F) == 0) {
			GPkeyset.locateSCKeySetForAddKeys(bArray, bOffset, keynumbers);
		} else {
			GPkeyset.locateSCKeySetForUpdateKeys(bArray, bOffset, keynumbers);
		}
		if ((bArray[ISO7816.OFFSET_P2] & 0x80) != 0) {
			GPkeyset.setKeyNumbers(keynumbers);
		}
	}

	// the security domain's side of the secure channel

	public void scKeyCounterInc(byte secureChannelVersion) {
		GPkeyset.incSequenceCounter();
	}

	/**
	 * Writes the ENC, MAC and DEK keys of the key set of this version (0: the default one), then
	 * its version and its sequence counter.
	 */
	public void getScKeyInfo(byte version, byte[] keyInfos, short offsetOfScKeyInfos) {
		GPkeyset.getSCkeydata(version, keyInfos, offsetOfScKeyInfos);
		keyInfos[(short) (offsetOfScKeyInfos + 48)] = (version == 0) ? GPkeyset.getDefaultKeyVersion() : version;
		Util.setShort(keyInfos, (short) (offsetOfScKeyInfos + 49), GPkeyset.getSequenceCounter());
	}

	/** Writes the key derivation data at the offset given as the second parameter. */
	public void getKeyDerivation(byte[] bArray, byte offset) {
		dataStore.getDataValue(DataStore.TAG_KEY_DERIVATION, bArray, offset);
	}

	public short getScpInfo() {
		return scpInfo;
	}

	public boolean hasScKey() {
		return GPkeyset.hasSCkey();
	}

	// what the kind of security domain decides

	protected abstract void invalidLifeCycleTransition();

	public abstract void paraCheckForPutkey(byte[] buffer);

	public abstract void keyIDCheck(byte[] buffer, byte keynumbers);

	public abstract void invalidCheckValue();

	public abstract void saveKeyForPutKey(byte[] bArray, short bOffset, byte keynumbers);

	public abstract void dapCheck(byte[] apduBuffer);

	public abstract void dapSSDDeleteCheck(byte appId);

	public abstract void invalidDeleteISD();
}
