package com.garbebex.file;

import com.sun.javacard.impl.ApduAccessDomain;
import com.sun.javacard.impl.UiccAccessDomain;
import com.garbebex.care.Care;
import com.garbebex.care.CareUtil;

import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * Static-only class whose private constructor blocks instances; apart from dfList, every decision
 * input lives in ChannelMgr static fields, so a snapshot or header set up by one call stays in
 * force until the next call overwrites it.
 */
public final class Wdss {
   /**
    * WDSS_OK grants, WDSS_AUTHEN_FAIL denies and WDSS_ERR_DO_STRUCT marks malformed security data;
    * WDSS_AUTH_FREE (0x03) means "no rule decided yet" inside authenExpSa and is also the success
    * value of the two access-domain setup methods.
    */
   public static final byte WDSS_OK = 0x00;
   public static final byte WDSS_ERR_DO_STRUCT = 0x01;
   public static final byte WDSS_AUTHEN_FAIL = 0x02;
   public static final byte WDSS_AUTH_FREE = 0x03;
   /**
    * Evaluation modes for authenScDo: AND returns at the first failing DO, OR returns at the first
    * granting DO.
    */
   public static final byte WDSS_MODE_AND = 0x01;
   public static final byte WDSS_MODE_OR = 0x00;

   /**
    * authenScDo rejects a nestCount above this, so the top-level call (0) plus five nested OR/AND
    * templates are accepted and a sixth nested level yields WDSS_ERR_DO_STRUCT.
    */
   public static final byte SC_DO_MAX_NEST_COUNT = 5;

   /**
    * SC DO tags understood by authenScDo; any other tag inside an SC range makes it return
    * WDSS_ERR_DO_STRUCT.
    */
   public static final byte WDSS_SCDO_FREE = (byte) 0x90;
   public static final byte WDSS_SCDO_NEVER = (byte) 0x97;
   public static final byte WDSS_SCDO_SCBYTE = (byte) 0x9E;
   public static final byte WDSS_SCDO_OR = (byte) 0xA0;
   public static final byte WDSS_SCDO_NOT = (byte) 0xA7;
   public static final byte WDSS_SCDO_AND = (byte) 0xAF;
   public static final byte WDSS_SCDO_AT = (byte) 0xA4;
   public static final byte WDSS_SCDO_CCT = (byte) 0xB4;
   public static final byte WDSS_SCDO_DST = (byte) 0xB6;
   public static final byte WDSS_SCDO_CT = (byte) 0xB8;

   /**
    * Tags inside a control reference template: usage qualifier 0x95 and key reference 0x83, read
    * by authenAtDo, updatePsdo and parsePinStatusDo, all of which require a one-byte value.
    */
   public static final byte WDSS_CRT_USAGE = (byte) 0x95;
   public static final byte WDSS_CRT_KEYID = (byte) 0x83;

   /**
    * Life-cycle values checked by allowLcsiReverse, where NOINFO (0) acts both as a starting state
    * and as a target; termination is recognised by the mask test (value & 0xFC) == 0x0C, so 0x0C
    * to 0x0F all count as termination.
    */
   public static final byte WDSS_LCSI_CREATION = 0x01;
   public static final byte WDSS_LCSI_INITIALISATION = 0x03;
   public static final byte WDSS_LCSI_DEACTIVATED = 0x04;
   public static final byte WDSS_LCSI_DEACTIVATED_B = 0x06;
   public static final byte WDSS_LCSI_ACTIVATED = 0x05;
   public static final byte WDSS_LCSI_ACTIVATED_B = 0x07;
   public static final byte WDSS_LCSI_TERMINATION = (byte) 0x0C;

   public static final byte WDSS_LCSI_DEFAULT = WDSS_LCSI_ACTIVATED;
   public static final byte WDSS_LCSI_NOINFO = 0x00;

   /**
    * Access-mode bits for DFs, tested against the 0x80 AM DO by authenExpSa and against compact AM
    * bytes by authenCompSaAm.
    */
   public static final byte WDSS_AM_FREE = 0x00;
   public static final byte WDSS_DF_AM_DELSELF = 0x40;
   public static final byte WDSS_DF_AM_TERMINATE = 0x20;
   public static final byte WDSS_DF_AM_ACTIVATE = 0x10;
   public static final byte WDSS_DF_AM_DEACTIVATE = 0x08;
   public static final byte WDSS_DF_AM_CREATDF = 0x04;
   public static final byte WDSS_DF_AM_CREATEF = 0x02;
   public static final byte WDSS_DF_AM_DELCHILD = 0x01;

   /**
    * Access-mode bits for EFs; APPEND shares the WRITE bit and ERASE shares the UPDATE bit, so a
    * rule for one grants the other as well.
    */
   public static final byte WDSS_EF_AM_DELETE = 0x40;
   public static final byte WDSS_EF_AM_TERMINATE = 0x20;
   public static final byte WDSS_EF_AM_ACTIVATE = 0x10;
   public static final byte WDSS_EF_AM_DEACTIVATE = 0x08;
   public static final byte WDSS_EF_AM_WRITE = 0x04;
   public static final byte WDSS_EF_AM_APPEND = WDSS_EF_AM_WRITE;
   public static final byte WDSS_EF_AM_UPDATE = 0x02;
   public static final byte WDSS_EF_AM_ERASE = WDSS_EF_AM_UPDATE;
   public static final byte WDSS_EF_AM_READ = 0x01;

   /**
    * SIM access-mode codes that authenSimAccessMode maps to an FCI byte index; SEEK shares the
    * READ code and therefore the same access condition.
    */
   public static final byte WDSS_SIM_AM_REHABILITATE = 0x10;
   public static final byte WDSS_SIM_AM_INVALID = 0x08;
   public static final byte WDSS_SIM_AM_INCREASE = 0x04;
   public static final byte WDSS_SIM_AM_UPDATE = 0x02;
   public static final byte WDSS_SIM_AM_READ = 0x01;
   public static final byte WDSS_SIM_AM_SEEK = WDSS_SIM_AM_READ;

   /**
    * Security attribute tags that checkRight looks for at File.getSaOff of the file's FCI.
    */
   public static final byte FCP_EXP_SA = (byte) 0xAB;
   public static final byte FCP_EXP_SA_REF = (byte) 0x8B;
   public static final byte FCP_COM_SA = (byte) 0x8C;

   /**
    * Values for ChannelMgr.g_wdss_type recording which path built the current status snapshot;
    * TYPE_FILEVIEW changes FREE in authenScDo and TYPE_SIMVIEW changes CHV level 0 in
    * authenSimAccessMode.
    */
   private final static byte TYPE_UICCAPDU = 0;
   private final static byte TYPE_FILEVIEW = 1;
   private final static byte TYPE_SIMAPDU = 2;
   private final static byte TYPE_SIMVIEW = 3;
   /**
    * Fixed 100-slot table filled from the front by addDfList; once every slot is taken a further
    * DF is not recorded and upDfListPsdo will not refresh it.
    */
   private static File[] dfList;

   private Wdss() {

   }

   /**
    * Allocates the table once and leaves it untouched on later calls; addDfList and upDfListPsdo
    * dereference dfList, so this must run first.
    */
   public static void init() {
      if (null == dfList) {
         dfList = new File[100];
      }
   }

   /**
    * Marks CHV1 and CHV2 as satisfied in g_chvHStatus (bits 0x02 and 0x04) when the MF store lacks
    * that 2G PIN or its valid flag is 0; bits are only ORed in here, and if the MF has no PIN
    * store both status bytes become 0xFF. authenSimAccessMode tests bit 1 << chvId, so CHV1
    * missing gives 0x02 and level 1 then passes.
    */
   static void syncChvStatus() {
      final WDPinStore chvObject = File.getDfPinObj(Care.mf);
      if (chvObject == null) {
         ChannelMgr.g_chvLStatus = (byte) 0xFF;
         ChannelMgr.g_chvHStatus = (byte) 0xFF;
         return;
      }

      for (byte index = 1; index <= 2; index++) {
         final byte chvIndex = chvObject.getPinBodyIndexNoExcep(
               WDPinStore.TYPE_2G_PIN, index);
         if (chvIndex == -1) {
            ChannelMgr.g_chvHStatus |= (1 << index);
         } else {
            final byte chvStatus = chvObject.getPinValidFlag(chvIndex);
            if (chvStatus == 0) {
               ChannelMgr.g_chvHStatus |= (1 << index);
            }
         }
      }
   }

   /**
    * uiccApduAccess and checkSimAccessMode deny every request on the RFM_CHANNEL_NO channel unless
    * the stored value equals WDSS_AUTH_FREE, the value the two set...AccessDomainParam methods
    * return on success.
    */
   public static void setRfmAdStatus(final byte adStatus) {
      ChannelMgr.g_wdss_rfmAD = adStatus;
   }

   /**
    * For any DF other than file ID 0x3F00 the SE id is synchronised and the DF's PS DO rewritten
    * before it is recorded, so a malformed PS DO aborts here with 0x6983 and the DF is not added;
    * the MF is recorded without a refresh.
    */
   static void addDfList(final File dfRef) {
      if (File.getFid(dfRef) != 0x3F00) {
         ChannelMgr.syncSeID();
         updatePsdo(dfRef);
      }

      for (short i = 0; i < dfList.length; i++) {
         if (dfList[i] == null) {
            dfList[i] = dfRef;
            return;
         }
      }
   }

   /**
    * Synchronises the SE id once, then rewrites the PS DO of every recorded DF, the MF included if
    * it was added, so the stored status bits follow the current PIN stores.
    */
   public static void upDfListPsdo() {
      ChannelMgr.syncSeID();
      for (short i = 0; i < dfList.length; i++) {
         if (dfList[i] != null) {
            updatePsdo(dfList[i]);
         }
      }
   }

   /**
    * Grants everything before the run phase or without a current DF. On the RFM_CHANNEL_NO channel
    * it reuses the snapshot left by setUiccAccessDomainParam and builds a header holding only INS;
    * on other channels it snapshots the channel's SE id and PIN status bytes before evaluating the
    * file's attributes.
    */
   static byte uiccApduAccess(final File currentDf, final File currentFile,
         final byte amByte) {
      final byte[] contextBuf = ChannelMgr.contextBuf;

      if (!Care.inRunPhase())
         return WDSS_OK;

      if (currentDf == null)
         return WDSS_OK;

      if (ChannelMgr.g_chNo == ChannelMgr.RFM_CHANNEL_NO) {
         if (ChannelMgr.g_wdss_rfmAD != WDSS_AUTH_FREE) {
            return WDSS_AUTHEN_FAIL;
         }
         return authUiccAccessDomain(currentDf, currentFile, amByte, ChannelMgr.g_apduIns);
      } else {
         ChannelMgr.g_wdss_type = TYPE_UICCAPDU;

         ChannelMgr.g_wdss_seId = ChannelMgr.g_seId;
         ChannelMgr.g_wdss_universal = ChannelMgr.g_universalPinStatus;
         ChannelMgr.g_wdss_app = ChannelMgr.g_appPinStatus;
         ChannelMgr.g_wdss_admH = ChannelMgr.g_admHStatus;
         ChannelMgr.g_wdss_admL = ChannelMgr.g_admLStatus;
         // The local PIN status is kept per channel in contextBuf, so it is read from the slot for
         // the current channel rather than from a global.
         ChannelMgr.g_wdss_local = contextBuf[ChannelMgr.getCurChLocalPinStatusIndex()];
         // The header is stored in reverse order, P2, P1, INS, CLA, so that context byte
         // OFF_WDSS_CMD_HEAD + i matches tag bit i in authenExpSa; CLA has its low two bits
         // cleared so a rule matches whatever those bits hold.
         contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD] = ChannelMgr.g_apduP2;
         contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 1] = ChannelMgr.g_apduP1;
         contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 2] = ChannelMgr.g_apduIns;
         contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 3] = (byte) (0xFC & ChannelMgr.g_apduCla);

         return checkRight(currentDf, currentFile, amByte);
      }
   }

   /**
    * Builds a file-view snapshot from an access domain: ADP -1 fails, ADP 0 grants every
    * application, ADM and local bit, and any other ADP takes application bits from add[0], ADM low
    * bits from add[1] and ADM high bits from the low three bits of add[2]. The universal status is
    * set to 0, so key reference 0x11 fails in checkAccessRight under this view, and the SE id is
    * fixed at 1.
    */
   public static byte setUiccAccessDomainParam(final UiccAccessDomain adObject) {
      if (adObject == null) {
         return WDSS_AUTHEN_FAIL;
      }

      final short adp = adObject.getADP();
      final byte[] add = adObject.getADD();

      // TYPE_FILEVIEW changes how FREE is judged in authenScDo.
      ChannelMgr.g_wdss_type = TYPE_FILEVIEW;
      ChannelMgr.g_wdss_seId = 1;
      ChannelMgr.g_wdss_universal = 0;
      if (adp == -1) {
         return WDSS_AUTHEN_FAIL;
      } else if (adp == 0) {
         ChannelMgr.g_wdss_app = (byte) 0xFF;
         ChannelMgr.g_wdss_admH = (byte) 0xFF;
         ChannelMgr.g_wdss_admL = (byte) 0xFF;
         ChannelMgr.g_wdss_local = (byte) 0xFF;
      } else {
         ChannelMgr.g_wdss_app = add[0];
         ChannelMgr.g_wdss_admL = add[1];
         // Bit 0x04 of the ADM high byte also decides FREE DOs in authenScDo: with add[2] = 0x03,
         // admH becomes 0x03 and every FREE DO fails, while add[2] = 0x07 lets FREE grant.
         ChannelMgr.g_wdss_admH = (byte) (add[2] & 0x07);

         // Bit 0x08 of add[2] grants all eight local PIN bits at once; without it every local key
         // reference fails.
         if ((add[2] & 0x08) == 0x08) {
            ChannelMgr.g_wdss_local = (byte) 0xFF;
         } else {
            ChannelMgr.g_wdss_local = 0;
         }
      }

      return WDSS_AUTH_FREE;
   }

   /**
    * Evaluates with a header whose CLA, P1 and P2 bytes are zero, so a command-header rule matches
    * only on INS or on entries whose other compared bytes are zero (CLA after masking with 0xFC).
    */
   static byte authUiccAccessDomain(final File currentDf,
         final File currentFile, final byte amByte, final byte cmdIns) {
      final byte[] contextBuf = ChannelMgr.contextBuf;
      contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD] = 0;
      contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 1] = 0;
      contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 2] = cmdIns;
      contextBuf[ChannelMgr.OFF_WDSS_CMD_HEAD + 3] = 0;

      return checkRight(currentDf, currentFile, amByte);
   }

   /**
    * 检测结束改变生命周期状态
    *
    * @param oldLcsi 原状态字
    * @param newLcsi 新状态字
    */
   static boolean allowLcsiReverse(final byte oldLcsi, final byte newLcsi) {
      // Allowed transitions: from NOINFO to any of the six creation, initialisation, activated or
      // deactivated values; from creation to initialisation or either activated value; from
      // initialisation to either activated value; from any activated or deactivated value to
      // NOINFO, to any activated or deactivated value or to termination; from termination only to
      // NOINFO. For example 0x05 to 0x0E is allowed because 0x0E & 0xFC is 0x0C, while 0x01 to
      // 0x01 falls through to false.
      if (oldLcsi == WDSS_LCSI_NOINFO) {
         switch (newLcsi) {
         case WDSS_LCSI_CREATION:
         case WDSS_LCSI_INITIALISATION:
         case WDSS_LCSI_DEACTIVATED:
         case WDSS_LCSI_ACTIVATED:
         case WDSS_LCSI_DEACTIVATED_B:
         case WDSS_LCSI_ACTIVATED_B:
            return true;
         default:
            return false;
         }
      } else if (oldLcsi == WDSS_LCSI_CREATION) {
         if (newLcsi == WDSS_LCSI_INITIALISATION
               || newLcsi == WDSS_LCSI_ACTIVATED
               || newLcsi == WDSS_LCSI_ACTIVATED_B) {
            return true;
         }
      } else if (oldLcsi == WDSS_LCSI_INITIALISATION) {
         if (newLcsi == WDSS_LCSI_ACTIVATED
               || newLcsi == WDSS_LCSI_ACTIVATED_B) {
            return true;
         }
      } else if (oldLcsi == WDSS_LCSI_ACTIVATED
            || oldLcsi == WDSS_LCSI_ACTIVATED_B
            || oldLcsi == WDSS_LCSI_DEACTIVATED
            || oldLcsi == WDSS_LCSI_DEACTIVATED_B) {

         if (newLcsi == WDSS_LCSI_NOINFO 
               || newLcsi == WDSS_LCSI_ACTIVATED
               || newLcsi == WDSS_LCSI_ACTIVATED_B
               || newLcsi == WDSS_LCSI_DEACTIVATED
               || newLcsi == WDSS_LCSI_DEACTIVATED_B
               || (newLcsi & 0xFC) == 0x0C) {
            return true;
         }

      } else if ((oldLcsi & 0xFC) == 0x0C) {
         if (newLcsi == WDSS_LCSI_NOINFO)
            return true;
      }

      return false;
   }

   /**
    * Combines rule groups as OR: a failing SC result replaces the running result only while that
    * result is not yet OK, so an earlier granting group wins. With running WDSS_AUTH_FREE and a
    * new FAIL the result is FAIL; with running OK and a new FAIL it stays OK; OK and ERR_DO_STRUCT
    * pass through unchanged.
    */
   private static byte subResultConvert(final byte scAuthenRes,
         final byte finalResult) {
      if (WDSS_AUTHEN_FAIL == scAuthenRes) {
         if (finalResult != WDSS_OK)
            return scAuthenRes;
         else
            return WDSS_OK;
      }
      return scAuthenRes;
   }

   /**
    * Walks an expanded attribute list in which each AM DO (tags 0x80 to 0x8F) is followed by SC
    * DOs. When an AM DO matches, the SC DOs up to the next AM DO are evaluated with AND through
    * authenScDo; tag 0x80 matches by access-mode bits and tags 0x81 to 0x8F match the stored
    * command header. An empty list grants.
    */
   private static byte authenExpSa(final File curDf, final byte[] expSa,
         final short saOffset, final short arrLen, final byte amByte) {
      short offset = saOffset;

      byte bitCount = 0;
      boolean amMatchFlag = false;
      boolean cmdMatchFlag = false;

      short scdoOffset = 0;

      byte scAuthenRes = WDSS_AUTH_FREE;
      byte amAuthenRes = WDSS_AUTH_FREE;
      byte cmdAuthenRes = WDSS_AUTH_FREE;

      if (arrLen == 0) {
         return WDSS_OK;
      }

      // A 0xFF tag byte ends the scan early, and lengths are read as a single byte, so only
      // short-form TLVs are handled.
      while (offset < (saOffset + arrLen)) {
         byte doTag = expSa[offset];
         if (doTag == -1)
            break;

         short doLen = expSa[(short) (offset + 1)];

         short tlSize = 2;
         offset += tlSize;

         // A new AM DO closes any pending group: its SC DOs run from scdoOffset up to the start of
         // this tag, which is offset minus the two TL bytes already skipped.
         if ((doTag & 0xF0) == 0x80) {
            if (amMatchFlag) {
               scAuthenRes = authenScDo(curDf, expSa, scdoOffset,
                     (short) (offset - scdoOffset - tlSize), WDSS_MODE_AND,
                     (byte) 0);

               amAuthenRes = subResultConvert(scAuthenRes, amAuthenRes);
               if (amAuthenRes == WDSS_ERR_DO_STRUCT) {
                  return amAuthenRes;
               }

               amMatchFlag = false;
            } else if (cmdMatchFlag) {
               scAuthenRes = authenScDo(curDf, expSa, scdoOffset,
                     (short) (offset - scdoOffset - tlSize), WDSS_MODE_AND,
                     (byte) 0);

               cmdAuthenRes = subResultConvert(scAuthenRes, cmdAuthenRes);
               if (cmdAuthenRes == WDSS_ERR_DO_STRUCT) {
                  return cmdAuthenRes;
               }

               cmdMatchFlag = false;
            }

            if (doTag == (byte) 0x80) {
               // Once a command-header rule has granted, further access-mode DOs are skipped
               // because the header result takes precedence at the end.
               if (cmdAuthenRes == WDSS_OK) {
                  offset += doLen;
                  continue;
               }

               if (doLen != 1) {
                  return WDSS_ERR_DO_STRUCT;
               }

               // Every requested bit must be present: amByte 0x03 against a DO value of 0x01 does
               // not match, and amByte 0 never matches.
               if (amByte != 0
                     && ((expSa[offset] & amByte) == amByte)) {
                  amMatchFlag = true;
                  scdoOffset = (short) (offset + doLen);
               }
               offset += doLen;
               continue;
            }

            // Once an access-mode rule has granted, later header DOs are skipped without being
            // compared.
            if (amAuthenRes == WDSS_OK) {
               offset += doLen;
               continue;
            }

            // The number of set bits in the tag's low nibble is the number of header bytes per
            // entry: tag 0x84 gives 1 (INS only) and 0x8F gives 4; tag 0x80 was handled above, so
            // the count here is at least 1.
            bitCount = 0;
            byte i;
            for (i = 0; i < 4; i++) {
               if ((byte) (1 << i) == (byte) (doTag & (1 << i))) {
                  bitCount++;
               }
            }

            // The value must hold whole entries, e.g. tag 0x86 (P1 and INS, two bytes per entry)
            // with length 4 holds two entries, while length 3 is a structure error.
            if (doLen == 0 || ((doLen % bitCount) != 0)) {
               return WDSS_ERR_DO_STRUCT;
            }

            byte entryCount = (byte) (doLen / bitCount);
            // Entries are tried in order and the first one whose bytes all equal the stored header
            // wins; with tag 0x84, value B0 D6 and a stored INS of 0xD6, entry 0 fails and entry 1
            // matches.
            for (byte j = 0; j < entryCount; j++) {
               cmdMatchFlag = true;

               // Within an entry the bytes run from the highest tag bit down, so byteIndex counts
               // backwards. For tag 0x8F an entry reads CLA, INS, P1, P2.
               byte byteIndex = bitCount;
               // context bytes 35..38 hold P2, P1, INS and the masked CLA
               for (i = 0; i < 3; i++) {
                  if ((byte) (1 << i) == (byte) (doTag & (1 << i))) {
                     byteIndex--;

                     if (ChannelMgr.contextBuf[(short) (ChannelMgr.OFF_WDSS_CMD_HEAD + i)] != expSa[(short) (offset
                           + j * bitCount + byteIndex)]) {
                        cmdMatchFlag = false;
                        break;
                     }
                  }
               }

               // Reached with cmdMatchFlag still set only when the loop above ran to the end, so i
               // is 3 here and indexes the stored CLA, which is compared with the entry byte
               // masked by 0xFC.
               if (cmdMatchFlag && (byte) 0x08 == (byte) (doTag & 0x08)) {
                  byteIndex--;

                  if (ChannelMgr.contextBuf[(short) (ChannelMgr.OFF_WDSS_CMD_HEAD + i)] != (byte) (expSa[(short) (offset
                        + j * bitCount + byteIndex)] & (byte) 0xFC)) {
                     cmdMatchFlag = false;
                  }
               }

               // scdoOffset is set past the whole DO, not just the matching entry, so the SC DOs
               // that follow belong to every entry of this rule.
               if (cmdMatchFlag) {
                  scdoOffset = (short) (offset + doLen);
                  break;
               }
            }
         }

         offset += doLen;
      }

      // The last pending group runs to the end of the scanned data, so no TL size is subtracted
      // here.
      if (amMatchFlag) {
         scAuthenRes = authenScDo(curDf, expSa, scdoOffset,
               (short) (offset - scdoOffset), WDSS_MODE_AND, (byte) 0);
         amAuthenRes = subResultConvert(scAuthenRes, amAuthenRes);
         if (amAuthenRes == WDSS_ERR_DO_STRUCT) {
            return amAuthenRes;
         }
      } else if (cmdMatchFlag) {
         scAuthenRes = authenScDo(curDf, expSa, scdoOffset,
               (short) (offset - scdoOffset), WDSS_MODE_AND, (byte) 0);
         cmdAuthenRes = subResultConvert(scAuthenRes, cmdAuthenRes);
         if (cmdAuthenRes == WDSS_ERR_DO_STRUCT) {
            return cmdAuthenRes;
         }
      }

      // If no access-mode rule decided, a request without access-mode bits (amByte 0) is granted
      // and any other request is denied; if no header rule decided, the header side grants.
      if (amAuthenRes == WDSS_AUTH_FREE) {
         if (amByte == 0) {
            amAuthenRes = WDSS_OK;
         } else {
            amAuthenRes = WDSS_AUTHEN_FAIL;
         }
      }

      if (cmdAuthenRes == WDSS_AUTH_FREE) {
         cmdAuthenRes = WDSS_OK;
      }

      // A decided header result that is not OK is returned ahead of the access-mode result;
      // otherwise the access-mode result decides.
      if (cmdAuthenRes != WDSS_OK) {
         return cmdAuthenRes;
      } else {
         return amAuthenRes;
      }
   }

   /**
    * Resolves a 0x8B reference. A three-byte value is a file ID plus a 1-based record number;
    * longer values must be even and at least four bytes, a file ID followed by (SE id, record)
    * pairs, of which only pairs matching g_wdss_seId are used. A missing EF, a short read or a
    * record starting with 0xFF grants, and a non-record EF throws 0x6981.
    */
   private static byte authenExpSaRef(final File curDf, final byte[] expSa,
         final short saOffset, final byte amByte) {

      short saLen = CareUtil.getTlvValueSize(expSa, saOffset);
      short offset = (short) (saOffset + CareUtil.getTlSizeForCurTlv(expSa, saOffset));

      short arrLen = 0;
      File saFile = null;
      byte finalAuthenRes = WDSS_OK;
      byte tmpAuthenRes = WDSS_OK;

      switch (saLen) {
      case 3:
         final short saFid = Util.getShort(expSa, offset);
         final byte arr = expSa[(short) (offset + 2)];

         saFile = findSaEf(curDf, saFid);
         if (saFile == null)
            return WDSS_OK;

         if (!File.isRecStr(saFile)) {
            ISOException.throwIt((short) 0x6981);
         }

         arrLen = saFile.getEfRecLen();
         // Record numbers in the attribute are 1-based, so one is subtracted before File.readRec;
         // the record is read into the shared Care.workBuf and evaluated from there.
         if (File.readRec(saFile, (short) (arr - 1), (short) 0, arrLen, Care.workBuf,
               (short) 0) != arrLen) {
            return WDSS_OK;
         }

         if (Care.workBuf[0] == -1) {
            return WDSS_OK;
         }

         finalAuthenRes = authenExpSa(curDf, Care.workBuf, (short) 0, arrLen, amByte);
         break;
      default:
         if (saLen < 4 || ((saLen & 1) == 1)) {
            return WDSS_ERR_DO_STRUCT;
         }
         final short efFid = Util.getShort(expSa, offset);
         saFile = findSaEf(curDf, efFid);
         if (saFile == null)
            return WDSS_OK;

         if (!File.isRecStr(saFile))
            ISOException.throwIt((short) 0x6981);

         offset += 2;
         saLen -= 2;
         final byte arrCount = (byte) (saLen >> 1);

         // The first matching pair whose record does not fail decides; if every matching pair
         // fails the result is FAIL, and if no pair matches the initial WDSS_OK is returned. With
         // file ID then 00 01 01 02 and g_wdss_seId 1, only record 2 is read.
         for (byte i = 0; i < arrCount; i++) {
            if (expSa[(short) (offset + i * 2)] == ChannelMgr.g_wdss_seId) {
               final byte arrNo = expSa[(short) (offset + i * 2 + 1)];
               arrLen = saFile.getEfRecLen();

               if (File.readRec(saFile, (short) (arrNo - 1), (short) 0, arrLen, Care.workBuf,
                     (short) 0) != arrLen) {
                  return WDSS_OK;
               }

               if (Care.workBuf[0] == -1) {
                  return WDSS_OK;
               }

               tmpAuthenRes = authenExpSa(curDf, Care.workBuf, (short) 0, arrLen,
                     amByte);
               if (tmpAuthenRes != WDSS_AUTHEN_FAIL) {
                  return tmpAuthenRes;
               }

               finalAuthenRes = WDSS_AUTHEN_FAIL;
            }
         }
         break;
      }
      return finalAuthenRes;
   }

   /**
    * A file still in the creation state is granted everything. Otherwise the tag at File.getSaOff
    * selects the format; for 0x8B the EF search starts from the file's parent (the MF if there is
    * none) rather than from curDf, and a file without any of the three tags is granted.
    */
   private static byte checkRight(final File curDf, final File curFile,
         final byte amByte) {
      final byte[] fciBuf = File.getFciBuf(curFile);
      File df = curDf;
      if (curFile.getUiccFileLcsi() == WDSS_LCSI_CREATION)
         return WDSS_OK;

      final short saOff = File.getSaOff(curFile);

      if (fciBuf[saOff] == FCP_EXP_SA_REF) {
         df = File.getParent(curFile);
         if (df == null) {
            df = Care.mf;
         }
         return authenExpSaRef(df, fciBuf, saOff, amByte);
      } else if (fciBuf[saOff] == FCP_EXP_SA) {
         final byte[] saBuf = fciBuf;
         final short saLen = CareUtil.getTlvValueSize(saBuf, saOff);
         final short offset = (short) (saOff + CareUtil.getTlSizeForCurTlv(saBuf, saOff));
         return authenExpSa(curDf, saBuf, offset, saLen, amByte);
      } else if (fciBuf[saOff] == FCP_COM_SA) {
         return authenCompSaAm(curDf, fciBuf, saOff, amByte);
      } else {
         return WDSS_OK;
      }
   }

   /**
    * Evaluates the SC DOs in a range: in AND mode the first failure returns, in OR mode the first
    * grant returns, and otherwise the result of the last deciding DO is returned. A range shorter
    * than two bytes cannot hold a TL and is a structure error; retval starts at WDSS_OK, so a
    * range whose DOs decide nothing grants.
    */
   private static byte authenScDo(final File curDf, final byte[] scDo,
         final short scDoOffset, final short scDoLen, final byte mode,
         final byte nestCount) {
      byte retval = WDSS_OK;
      if ((nestCount > SC_DO_MAX_NEST_COUNT) || (scDoLen < 2)) {
         return WDSS_ERR_DO_STRUCT;
      }

      short tmpOffset = scDoOffset;
      while (tmpOffset < (scDoOffset + scDoLen)) {
         final byte doTag = scDo[tmpOffset];
         final short doLen = scDo[(short) (tmpOffset + 1)];

         final short tlSize = 2;
         tmpOffset += tlSize;

         byte tmpRet = WDSS_OK;
         switch (doTag) {
         case WDSS_SCDO_FREE:
            if (doLen != 0) {
               return WDSS_ERR_DO_STRUCT;
            }

            // Under the file view, FREE grants only when ADM high bit 0x04 is set; on the other
            // paths FREE grants, returning at once in OR mode.
            if ((ChannelMgr.g_wdss_type == TYPE_FILEVIEW)
                  && (ChannelMgr.g_wdss_admH & 0x04) == 0) {
               if (mode == WDSS_MODE_AND)
                  return WDSS_AUTHEN_FAIL;
               retval = WDSS_AUTHEN_FAIL;
            } else {
               if (mode == WDSS_MODE_OR)
                  return WDSS_OK;
               retval = WDSS_OK;
            }
            tmpOffset += doLen;
            continue;
         case WDSS_SCDO_NEVER:
            if (doLen != 0)
               return WDSS_ERR_DO_STRUCT;

            if (doLen == 0 && mode == WDSS_MODE_AND) {
               return WDSS_AUTHEN_FAIL;
            }
            retval = WDSS_AUTHEN_FAIL;
            tmpOffset += doLen;
            continue;
         case WDSS_SCDO_SCBYTE:
            if (doLen != 1)
               return WDSS_ERR_DO_STRUCT;

            // A one-byte SC DO carries a compact SC byte, decided by authenScByte against the
            // current DF.
            tmpRet = authenScByte(curDf, scDo[tmpOffset]);
            break;
         case WDSS_SCDO_OR:
            // OR and AND templates recurse on their own value with an incremented nestCount, and
            // their result is folded in by the switch below like any other DO.
            tmpRet = authenScDo(curDf, scDo, tmpOffset, doLen, WDSS_MODE_OR,
                  (byte) (nestCount + 1));
            break;
         case WDSS_SCDO_NOT:
            tmpOffset += doLen;
            continue;
         case WDSS_SCDO_AND:
            tmpRet = authenScDo(curDf, scDo, tmpOffset, doLen, WDSS_MODE_AND,
                  (byte) (nestCount + 1));
            break;
         case WDSS_SCDO_AT:
            // An AT template is decided by its usage qualifier and key reference in authenAtDo.
            tmpRet = authenAtDo(scDo, tmpOffset, doLen);
            break;
         case WDSS_SCDO_CCT:
         case WDSS_SCDO_DST:
         case WDSS_SCDO_CT:
            tmpOffset += doLen;
            continue;
         default:
            return WDSS_ERR_DO_STRUCT;
         }

         // A nested structure error aborts the whole evaluation; a grant returns early in OR mode
         // and a failure returns early in AND mode.
         switch (tmpRet) {
         case WDSS_OK:
            if (mode == WDSS_MODE_OR)
               return WDSS_OK;
            retval = WDSS_OK;
            break;
         case WDSS_ERR_DO_STRUCT:
            return WDSS_ERR_DO_STRUCT;
         case WDSS_AUTHEN_FAIL:
            if (mode == WDSS_MODE_AND)
               return WDSS_AUTHEN_FAIL;
            retval = WDSS_AUTHEN_FAIL;
            break;
         default:
            break;
         }

         tmpOffset += doLen;
      }
      return retval;
   }

   /**
    * Compact format: each AM byte (bit 7 ignored) is followed by one SC byte per set bit, ordered
    * from the highest bit down. For every AM byte sharing a bit with amByte, the first SC byte
    * that does not fail decides; if none is found the result is FAIL, and a request with amByte 0
    * is granted without looking.
    */
   private static byte authenCompSaAm(final File curDf, final byte[] compSa,
         final short saOffset, final byte amByte) {
      final short saLen = CareUtil.getCurTlvSize(compSa, saOffset);
      short offset = (short) (saOffset + CareUtil.getTlSizeForCurTlv(compSa, saOffset));

      byte scCount;
      byte tmpAmByte;

      short scOffset = 0;

      byte finalResult = WDSS_AUTHEN_FAIL;

      if (amByte == 0)
         return WDSS_OK;

      while (offset < (saOffset + saLen)) {
         tmpAmByte = (byte) (compSa[offset] & (byte) 0x7F);
         scCount = 0;

         byte tmp = tmpAmByte;
         while (tmp != 0) {
            tmp = (byte) (tmp & (tmp - 1));
            scCount++;
         }

         if ((amByte & tmpAmByte) != 0) {
            // count the AM bits above amByte to locate its SC byte
            tmp = (byte) ((amByte - 1) | amByte);
            tmp = (byte) (~tmp);
            tmp = (byte) (tmpAmByte & tmp);
            scOffset = 0;
            while (tmp != 0) {
               tmp = (byte) (tmp & (tmp - 1));
               scOffset++;
            }

            final byte scByte = compSa[(short) (offset + scOffset + 1)];

            final byte tmpResult = authenScByte(curDf, scByte);
            if (tmpResult != WDSS_AUTHEN_FAIL) {
               return tmpResult;
            }

            finalResult = tmpResult;
         }
         // Skips the AM byte and its SC bytes; AM byte 0x43 has three set bits, so the next rule
         // starts four bytes later.
         offset = (short) (offset + scCount + 1);
      }

      return finalResult;
   }

   /**
    * Searches the given DF, then each ancestor in turn, returning the first child with the file ID
    * or null once the top is passed without a match.
    */
   private static File findSaEf(final File currentDf, final short fid) {
      File saFile = null;
      File df = currentDf;
      saFile = File.selectChild(df, fid);

      while (saFile == null) {
         df = File.getParent(df);
         if (df == null)
            return null;
         saFile = File.selectChild(df, fid);
      }
      return saFile;
   }

   /**
    * 获取某一个Tag所在的首地址
    * 
    * @param tlvListBuf tlv列表字节数组
    * @param offset tlv列表所在字节数组的开始位置
    * @param totalLength tlv列表的总长度
    * @param tag 要找的某一个tag
    * @param meetTime 该tag出现的次数
    */
   static short findTagInTlvList(final byte[] tlvListBuf, short offset,
         final short totalLength, final byte tag, final short meetTime) {
      // Compares only the first byte of each TLV with the one-byte tag and advances by each TLV's
      // full size; meetTime 1 returns the first occurrence as an absolute offset, and -1 is
      // returned when the count is not reached inside totalLength.
      short curMeetTime = 0;
      short tempLength = 0;
      short curTlvlength;

      while (tempLength < totalLength) {
         if (tlvListBuf[(short) (offset + tempLength)] == tag) {
            curMeetTime++;
            if (curMeetTime == meetTime) {
               return (short) (offset + tempLength);
            }
         }

         curTlvlength = CareUtil.getCurTlvSize(tlvListBuf, (short) (offset + tempLength));
         tempLength += curTlvlength;
      }

      return -1;
   }

   /**
    * An absent usage qualifier counts as 0xFF; if usage bit 0x08 is clear the template grants
    * without a key check. Otherwise a one-byte key reference other than 0xFF is required and
    * decided by checkAccessRight, e.g. 95 01 08 83 01 01 checks application PIN bit 0.
    */
   private static byte authenAtDo(final byte[] atBuf, final short atOffset,
         final short atLen) {

      byte atUsage = 0;
      final short atUsageOffset = findTagInTlvList(atBuf, atOffset, atLen,
            WDSS_CRT_USAGE, (short) 1);

      if (atUsageOffset == -1) {
         atUsage = (byte) 0xFF;
      } else {
         if (atBuf[(short) (atUsageOffset + 1)] != 1) {
            return WDSS_ERR_DO_STRUCT;
         }
         atUsage = atBuf[(short) (atUsageOffset + 2)];
      }

      if ((atUsage & 0x08) != 0x08) {
         return WDSS_OK;
      }

      byte keyId = (byte) 0xFF;

      final short keyIdOffset = findTagInTlvList(atBuf, atOffset, atLen,
            WDSS_CRT_KEYID, (short) 1);
      if (keyIdOffset == -1) {
         return WDSS_ERR_DO_STRUCT;
      }

      if (atBuf[(short) (keyIdOffset + 1)] != 1) {
         return WDSS_ERR_DO_STRUCT;
      }

      keyId = atBuf[(short) (keyIdOffset + 2)];
      if (keyId == (byte) 0xFF) {
         return WDSS_ERR_DO_STRUCT;
      }

      return checkAccessRight(keyId);
   }

   /**
    * Maps a key reference to a status byte and bit: 0x11 to universal bit 0, 0x01-0x08 to
    * application bits 0-7, 0x0A-0x0E to ADM low bits 0-4, and 0x8X by its low five bits to local
    * bits 0-7 (1-8), ADM low bits 5-7 (0x0A-0x0C) or ADM high bits 0-1 (0x0D-0x0E). For example
    * 0x8B gives ADM low bit 6.
    */
   private static byte checkAccessRight(final byte keyId) {
      byte statusByte = 0, i = (byte) 0xFF;
      if (keyId == 0x11) {
         statusByte = ChannelMgr.g_wdss_universal;
         i = 0x00;
      } else if (keyId >= 0x01 && keyId <= 0x08) {
         statusByte = ChannelMgr.g_wdss_app;
         i = (byte) (keyId - 0x01);
      } else if (keyId >= 0x0A && keyId <= 0x0E) {
         statusByte = ChannelMgr.g_wdss_admL;
         i = (byte) (keyId - 0x0A);
      } else if ((keyId & 0xF0) == 0x80) {
         i = (byte) (keyId & 0x1F);
         if (i >= 0x01 && i <= 0x08) {
            statusByte = ChannelMgr.g_wdss_local;
            i -= 0x01;
         } else if (i >= 0x0A && i <= 0x0C) {
            statusByte = ChannelMgr.g_wdss_admL;
            i -= 0x05;
         } else if (i >= 0x0D && i <= 0x0E) {
            statusByte = ChannelMgr.g_wdss_admH;
            i -= 0x0D;
         }
      }

      // An unmapped key leaves statusByte at 0, so it fails here before the out-of-range shift
      // count i = 0xFF can matter.
      if ((statusByte == 0) || ((statusByte & (1 << i)) == 0)) {
         return WDSS_AUTHEN_FAIL;
      }

      return WDSS_OK;
   }

   /**
    * SC byte 0x00 grants and 0xFF denies; otherwise the low nibble is an SE id that must be 0 or
    * 1. A byte for another SE, or one without bit 0x10, grants; with bit 0x10 the PIN status DO of
    * the current DF decides, e.g. 0x11 with g_wdss_seId 1 goes to parsePinStatusDo.
    */
   private static byte authenScByte(final File curDf, final byte scByte) {
      if (scByte == 0)
         return WDSS_OK;
      if (scByte == -1)
         return WDSS_AUTHEN_FAIL;

      final byte seId = (byte) (scByte & 0x0F);
      if ((seId != 0) && (seId != 1)) {
         return WDSS_ERR_DO_STRUCT;
      }

      if (seId != ChannelMgr.g_wdss_seId) {
         return WDSS_OK;
      }

      if ((scByte & 0x10) != 0x10) {
         return WDSS_OK;
      }

      final byte[] fciBuf = File.getFciBuf(curDf);
      return parsePinStatusDo(fciBuf, File.getPsdoOff(curDf),
            File.getPsdoLen(curDf));
   }

   /**
    * Returns the MF's PIN store for universal, application and ADM references (0x11, 0x01-0x08,
    * 0x0A-0x0E, 0x8A-0x8E), the given DF's store for local references 0x81-0x88, and null for
    * anything else.
    */
   private static WDPinStore getPinObjectById(final File currentDf,
         final byte keyId) {
      if (keyId == 0x11) {
         return File.getDfPinObj(Care.mf);
      } else if (keyId >= 0x01 && keyId <= 0x08) {
         return File.getDfPinObj(Care.mf);
      } else if (keyId >= 0x0A && keyId <= 0x0E) {
         return File.getDfPinObj(Care.mf);
      } else if ((keyId & 0xF0) == 0x80) {
         byte i = (byte) (keyId & 0x1F);
         if (i >= 0x01 && i <= 0x08) {
            return File.getDfPinObj(currentDf);
         } else if (i >= 0x0A && i <= 0x0E) {
            return File.getDfPinObj(Care.mf);
         }
      }
      return null;
   }

   /**
    * The reference is looked up as a 3G PIN, and it counts as valid only when the store's valid
    * flag is exactly 1.
    */
   private static boolean isPinValid(final WDPinStore pinObject,
         final byte pinId) {
      final byte pinType = WDPinStore.TYPE_3G_PIN;
      final short pinBodyIndex = pinObject.getPinBodyIndexNoExcep(pinType,
            pinId);
      if (pinBodyIndex == -1) {
         return false;
      }
      final byte pinValidFlag = pinObject.getPinValidFlag(pinBodyIndex);
      if (pinValidFlag == 1) {
         return true;
      }
      return false;
   }

   /**
    * Rewrites the PS DO at File.getPsdoOff: it must start with tag 0x90 carrying at most two
    * status bytes, followed by key references, each optionally preceded by a usage qualifier. Each
    * key reference consumes the next status bit from the top, 0x8000 first, and that bit is set
    * when the PIN is valid; malformed content throws 0x6983. With keys 01, 81, 0A where 01 and 0A
    * are valid, pinStatus is 0xA000 and one status byte stores 0xA0.
    */
   private static void updatePsdo(final File currentDf) {
      final byte[] fci = File.getFciBuf(currentDf);
      final short parsedOffset = File.getPsdoOff(currentDf);
      final short totalSize = File.getPsdoLen(currentDf);

      short valueOffset = parsedOffset;

      byte doTag = fci[parsedOffset];
      if (doTag != (byte) 0x90)
         ISOException.throwIt((short) 0x6983);

      short offset = parsedOffset;
      byte tlSize = CareUtil.getTlSizeForCurTlv(fci, offset);
      short doSize = CareUtil.getTlvValueSize(fci, offset);

      short psdoOffset = (short) (parsedOffset + tlSize);
      short psdoLen = doSize;
      if (psdoLen > 2) {
         ISOException.throwIt((short) 0x6983);
      }
      short pinStatus = 0;

      offset += tlSize;
      offset += doSize;

      // Eight key references are allowed per status byte, so a PS DO with one status byte and a
      // ninth key reference throws 0x6983.
      short maxPinCount = (short) (psdoLen << 3);
      byte pinUsage = (byte) 0xFF;
      short usageOffset = 0;

      byte pinCount = 0;
      byte pinId;
      while (offset < (valueOffset + totalSize)) {
         doTag = fci[offset];
         doSize = CareUtil.getTlvValueSize(fci, offset);
         if (doSize != 1)
            ISOException.throwIt((short) 0x6983);

         tlSize = CareUtil.getTlSizeForCurTlv(fci, offset);
         offset = (short) (offset + tlSize);

         // pinUsage 0xFF means no usage qualifier is pending, so either a qualifier or a bare key
         // reference may come next; after a qualifier only a key reference is accepted.
         if (pinUsage == -1) {
            if (doTag == WDSS_CRT_USAGE) {
               pinUsage = fci[offset];
               usageOffset = offset;

            } else if (doTag == WDSS_CRT_KEYID) {
               pinId = fci[offset];
               pinCount++;

               if (pinCount > maxPinCount) {
                  ISOException.throwIt((short) 0x6983);
               }

               final WDPinStore pinObject = getPinObjectById(currentDf, pinId);
               // A reference with no PIN store still used up its status bit, because pinCount was
               // incremented first, so later references keep their positions.
               if (pinObject == null) {
                  pinUsage = (byte) 0xFF;
                  offset = (short) (offset + doSize);
                  continue;
               }

               if (isPinValid(pinObject, pinId)) {
                  pinStatus |= (0x8000 >> (pinCount - 1));
               }

               pinUsage = (byte) 0xFF;
            } else {
               ISOException.throwIt((short) 0x6983);
            }
         } else {
            if (doTag != WDSS_CRT_KEYID) {
               ISOException.throwIt((short) 0x6983);
            }

            pinId = fci[offset];
            // For key 0x11 the usage byte of the preceding qualifier has bit 0x08 set or cleared
            // according to ChannelMgr.g_wdss_repFlag, which in turn decides whether authenAtDo
            // checks that key.
            if (pinId == 0x11) {
               if (ChannelMgr.g_wdss_repFlag == 1) {
                  File.setFciByte(currentDf, usageOffset, (byte) (pinUsage | 0x08));
               } else {
                  File.setFciByte(currentDf, usageOffset,
                        (byte) (pinUsage & (byte) 0xf7));
               }
            }

            pinCount++;
            if (pinCount > maxPinCount) {
               ISOException.throwIt((short) 0x6983);
            }

            final WDPinStore pinObject = getPinObjectById(currentDf, pinId);
            if (pinObject == null) {
               pinUsage = (byte) 0xFF;
               offset = (short) (offset + doSize);
               continue;
            }

            if (isPinValid(pinObject, pinId)) {
               pinStatus |= (0x8000 >> (pinCount - 1));
            }

            pinUsage = (byte) 0xFF;
         }
         offset = (short) (offset + doSize);
      }
      File.setFciByte(currentDf, psdoOffset, (byte) ((pinStatus >> 8) & 0xff));

      // With a single status byte only the high half of pinStatus is stored.
      if (psdoLen == 2) {
         psdoOffset++;
         File.setFciByte(currentDf, psdoOffset, (byte) (pinStatus & 0xff));
      }
   }

   /**
    * Reads the status bits of a PS DO and walks its key references in the same order as
    * updatePsdo, each consuming the next bit from the top. References whose bit is clear are
    * skipped, and every reference whose bit is set must pass checkAccessRight, with the first
    * failure returned; status 0xA0 with keys 01, 81, 0A checks 01 and 0A and skips 81.
    */
   private static byte parsePinStatusDo(final byte[] psdoBuf,
         final short offset, final short psDoLen) {

      final short totalSize = psDoLen;
      short parsedOffset = offset;
      byte doTag = psdoBuf[parsedOffset];
      byte tlSize = CareUtil.getTlSizeForCurTlv(psdoBuf, parsedOffset);
      short doSize = CareUtil.getTlvValueSize(psdoBuf, parsedOffset);

      parsedOffset += tlSize;

      byte pinCount = 0;
      short pinStatus = 0;

      // A status field of one byte covers eight key references and two bytes cover sixteen; any
      // other size is a structure error.
      switch (doSize) {
      case 1:
         pinCount = 8;
         pinStatus = (short) (psdoBuf[parsedOffset] & 0xFF);
         break;
      case 2:
         pinCount = 16;
         pinStatus = (short) ((psdoBuf[parsedOffset] << 8) | (psdoBuf[(short) (parsedOffset + 1)] & 0xFF));
         break;
      default:
         return WDSS_ERR_DO_STRUCT;
      }

      parsedOffset += doSize;

      byte pinId;
      byte pinUsage = (byte) 0xFF;

      while (parsedOffset < (offset + totalSize)) {
         doTag = psdoBuf[parsedOffset];
         doSize = CareUtil.getTlvValueSize(psdoBuf, parsedOffset);
         if (doSize != 1)
            return WDSS_ERR_DO_STRUCT;

         tlSize = CareUtil.getTlSizeForCurTlv(psdoBuf, parsedOffset);
         parsedOffset += tlSize;

         if (pinUsage == (byte) 0xFF) {
            if (doTag == WDSS_CRT_USAGE) {
               pinUsage = psdoBuf[parsedOffset];
               // A usage qualifier of 0xFF is rejected here, since that value marks "no qualifier
               // pending" in this loop.
               if (pinUsage == (byte) 0xFF)
                  return WDSS_ERR_DO_STRUCT;
            } else if (doTag == WDSS_CRT_KEYID) {
               pinCount--;
               // status bits follow the order of the key references
               if ((pinStatus & (1 << pinCount)) == 0) {
                  parsedOffset += doSize;
                  continue;
               }
               pinId = psdoBuf[parsedOffset];
               final byte checkResult = checkAccessRight(pinId);
               if (checkResult != WDSS_OK) {
                  return checkResult;
               }
            } else {
               return WDSS_ERR_DO_STRUCT;
            }
         } else {
            if (doTag != WDSS_CRT_KEYID) {
               return WDSS_ERR_DO_STRUCT;
            }

            pinCount--;
            // status bits follow the order of the key references
            if ((pinStatus & (1 << pinCount)) == 0) {
               parsedOffset += doSize;
               continue;
            }
            pinId = psdoBuf[parsedOffset];
            final byte checkResult = checkAccessRight(pinId);
            if (checkResult != WDSS_OK) {
               return checkResult;
            }

            pinUsage = (byte) 0xFF;
         }

         parsedOffset = (short) (parsedOffset + doSize);
      }

      return WDSS_OK;
   }

   /**
    * Builds a SIM-view snapshot: ADP 0 grants every CHV bit, ADP 1 takes the low group from add[0]
    * and the high group from add[1], and any other ADP fails. Under TYPE_SIMVIEW an access
    * condition of level 0 also needs bit 0 of the high byte.
    */
   public static byte setSimAccessDomainParam(final ApduAccessDomain adObject) {
      if (adObject == null) {
         return WDSS_AUTHEN_FAIL;
      }

      final short adp = adObject.getADP();
      final byte[] add = adObject.getADD();

      syncChvStatus();
      ChannelMgr.g_wdss_type = TYPE_SIMVIEW;

      if (adp == -1) {
         return WDSS_AUTHEN_FAIL;
      } else if (adp == 0) {
         ChannelMgr.g_wdss_chvL = (byte) 0xFF;
         ChannelMgr.g_wdss_chvH = (byte) 0xFF;
      } else if (adp == 1) {
         ChannelMgr.g_wdss_chvL = add[0];
         ChannelMgr.g_wdss_chvH = add[1];
      } else {
         return WDSS_AUTHEN_FAIL;
      }

      return WDSS_AUTH_FREE;
   }

   /**
    * Grants everything before the run phase. On the RFM_CHANNEL_NO channel it requires
    * WDSS_AUTH_FREE from setRfmAdStatus and reuses the SIM-view snapshot; on other channels it
    * refreshes the CHV status from the MF's PIN store and copies it into the snapshot first.
    */
   static byte checkSimAccessMode(final File currentFile, final byte amByte) {
      if (!Care.inRunPhase())
         return WDSS_OK;

      if (ChannelMgr.g_chNo == ChannelMgr.RFM_CHANNEL_NO) {
         if (ChannelMgr.g_wdss_rfmAD != WDSS_AUTH_FREE) {
            return WDSS_AUTHEN_FAIL;
         } else {
            return authenSimAccessMode(currentFile, amByte);
         }
      } else {
         syncChvStatus();
         ChannelMgr.g_wdss_type = TYPE_SIMAPDU;
         ChannelMgr.g_wdss_chvL = ChannelMgr.g_chvLStatus;
         ChannelMgr.g_wdss_chvH = ChannelMgr.g_chvHStatus;

         return authenSimAccessMode(currentFile, amByte);
      }
   }

   /**
    * Maps the access mode to an FCI byte and uses that byte's low nibble as the CHV level:
    * READ/SEEK byte 0, UPDATE byte 1, REHABILITATE byte 2, INVALIDATE byte 3, INCREASE byte 4; any
    * other code grants.
    */
   static byte authenSimAccessMode(final File currentFile, final byte amByte) {
      final byte[] fci = File.getFciBuf(currentFile);

      short index = 0xFF;
      switch (amByte) {
      case WDSS_SIM_AM_READ:
         index = 0x00;
         break;
      case WDSS_SIM_AM_UPDATE:
         index = 0x01;
         break;
      case WDSS_SIM_AM_INCREASE:
         index = 0x04;
         break;
      case WDSS_SIM_AM_INVALID:
         index = 0x03;
         break;
      case WDSS_SIM_AM_REHABILITATE:
         index = 0x02;
         break;
      default:
         return WDSS_OK;
      }

      // Level 0 grants except under the SIM view without high bit 0; levels 3 and 15 deny; levels
      // 1-2 and 4-7 need bit 1 << level of the high byte; levels 8-14 need bit level - 8 of the
      // low byte, e.g. level 0x0A tests low bit 0x04.
      final byte chvId = (byte) (fci[index] & 0x0F);
      if (chvId == 0) {
         if (ChannelMgr.g_wdss_type == TYPE_SIMVIEW && ((ChannelMgr.g_wdss_chvH & 0x01) == 0)) {
            return WDSS_AUTHEN_FAIL;
         }
      } else if (chvId == 0x0F || chvId == 0x03) {
         return WDSS_AUTHEN_FAIL;
      } else if ((chvId >= 0x01 && chvId <= 0x02)
            || (chvId >= 0x04 && chvId <= 0x07)) {
         if ((ChannelMgr.g_wdss_chvH & 1 << chvId) == 0) {
            return WDSS_AUTHEN_FAIL;
         }
      } else if (chvId >= 0x08 && chvId <= 0x0E) {
         if ((ChannelMgr.g_wdss_chvL & 1 << (chvId - 0x08)) == 0) {
            return WDSS_AUTHEN_FAIL;
         }
      }

      return WDSS_OK;
   }

   /**
    * Returns the valid flag of 2G PIN 1 in the MF's store, or 0 when the store or that PIN is
    * absent.
    */
   static byte getChv1Status() {
      final WDPinStore pinObject = File.getDfPinObj(Care.mf);
      if (pinObject == null) {
         return 0;
      }

      final short pinBodyIndex = pinObject.getPinBodyIndexNoExcep(
            WDPinStore.TYPE_2G_PIN, (byte) 1);
      if (pinBodyIndex == -1) {
         return 0;
      }

      return pinObject.getPinValidFlag(pinBodyIndex);
   }

   /**
    * Counts the 2G PINs plus the 2G unblock PINs held in the MF's store, and returns 0 when the MF
    * has no store.
    */
   static byte getChvCount(final File currentDf) {
      final WDPinStore pinObject = File.getDfPinObj(Care.mf);
      if (pinObject == null)
         return 0;

      final byte pinCount = (byte) pinObject
            .getPinCount(WDPinStore.TYPE_2G_PIN);
      final byte unblockPinCount = (byte) pinObject
            .getPinCount(WDPinStore.TYPE_2G_PUK);

      return (byte) (pinCount + unblockPinCount);
   }

   /**
    * Writes 0x80 plus the getPinRec value for a PIN that exists, so a value of 3 gives 0x83, and
    * writes 0 for a PIN that is absent.
    */
   private static void setPinStatus(final WDPinStore pinObject,
         final byte pinType, final byte pinId, final byte[] buf,
         final short offset) {
      final short pinBodyIndex = pinObject.getPinBodyIndexNoExcep(pinType,
            pinId);
      if (pinBodyIndex != -1) {
         buf[offset] = -128;
         final byte pinRec = pinObject.getPinRec(pinBodyIndex);
         buf[offset] += pinRec;
      } else {
         buf[offset] = 0;
      }
   }

   /**
    * Fills four bytes at offset: CHV1, its unblock PIN, CHV2, its unblock PIN, with the unblock id
    * taken from getPukID; all four are zero when the MF has no PIN store.
    */
   static void getPinStatus(final File currentDf, final byte[] buf,
         final short offset) {
      final WDPinStore pinObject = File.getDfPinObj(Care.mf);
      if (pinObject == null) {
         Util.arrayFillNonAtomic(buf, offset, (short) 4, (byte) 0);
         return;
      }

      byte unblockPin;
      short o = offset;
      for (byte chvIndex = 1; chvIndex <= 2; chvIndex++) {
         setPinStatus(pinObject, WDPinStore.TYPE_2G_PIN, chvIndex, buf, o++);
         unblockPin = pinObject.getPukID(WDPinStore.TYPE_2G_PIN, chvIndex);
         setPinStatus(pinObject, WDPinStore.TYPE_2G_PUK, unblockPin, buf,
               o++);
      }
   }
}
