/*
 * Creates, once at startup, the transient buffer and DES, MAC, random and CRC objects that several
 * components share through public static fields. initObjects fills every reference field and marks
 * each object with NativeMethods.setJCREentry. Until it runs, each of those fields is null, so any
 * code that uses them must run after it. The annotated byte fields are kept separately from
 * rtrBytes.
 */
package com.sun.javacard.impl;

import com.garbebex.jcattr.RamField;
import com.garbebex.jcattr.RamFieldType;

import javacard.framework.JCSystem;
import javacard.security.Checksum;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

/**
 * Defines and initializes objects that will be shared between different components.
 */
public class SharedObjects {
    public static final short OFFSET_DISPATCHER_SELECTCRITERIA = 0;
    @RamField(type = RamFieldType.RTR)
    public static byte firstSelect;
    @RamField(type = RamFieldType.RTR)
    public static byte selectStartIndex;
    public static final short OFFSET_SD_GETSTATUSCRITERIA = 20;
    @RamField(type = RamFieldType.RTR)
    public static byte sdIsMoreData;
    @RamField(type = RamFieldType.RTR)
    public static byte sdGetStatusStartIndex;
    @RamField(type = RamFieldType.RTR)
    public static byte sdBlockNum;
    public static final short LENGTH_RTR_BYTES = 53;
    /**
     * Allocated by initObjects as a clear-on-reset transient array of LENGTH_RTR_BYTES (53) bytes,
     * so its contents are zeroed on each card reset but survive applet deselection.
     */
    public static byte[] rtrBytes;

    /**
     * *** KEY OBJECTS **
     */
    public static DESKey des8Key;

    public static DESKey des16Key;

    public static DESKey des24Key;

    public static Signature sigm2alg3;
    public static Signature sigm2;
    public static Signature sigm1;

    public static Cipher cipherCBCm2;
    public static Cipher cipherCBCnopad;
    public static Cipher cipherECBnopad;

    public static RandomData oRandomData;

    public static MessageDigest mdSha;
    /**
     * CRC16, CRC32 checksum generators.
     */
    public static Checksum crc16;
    public static Checksum crc32;

    /**
     * Allocates the shared buffers and crypto objects and marks each of them
     * as a JCRE entry point.
     */
    public static void initObjects() {
        rtrBytes = JCSystem.makeTransientByteArray(LENGTH_RTR_BYTES,
                JCSystem.CLEAR_ON_RESET);
        NativeMethods.setJCREentry(rtrBytes, true);

        // TYPE_DES_TRANSIENT_RESET keeps the key material in RAM and clears it on reset, so
        // callers must set key bytes before each use after a reset.
        des8Key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET,
                KeyBuilder.LENGTH_DES, false);
        NativeMethods.setJCREentry(des8Key, true);

        // LENGTH_DES3_2KEY gives a 128-bit two-key triple DES key (16 bytes); des8Key is single
        // DES (64 bits) and des24Key three-key (192 bits).
        des16Key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET,
                KeyBuilder.LENGTH_DES3_2KEY, false);
        NativeMethods.setJCREentry(des16Key, true);

        des24Key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET,
                KeyBuilder.LENGTH_DES3_3KEY, false);
        NativeMethods.setJCREentry(des24Key, true);

        // The true argument requests external access, so these instances can be used while their
        // owner is not the selected applet.
        cipherCBCm2 = Cipher.getInstance(Cipher.ALG_DES_CBC_ISO9797_M2, true);
        NativeMethods.setJCREentry(cipherCBCm2, true);

        // Both NOPAD ciphers require input lengths that are a multiple of the 8-byte DES block;
        // only cipherCBCm2 pads.
        cipherCBCnopad = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
        NativeMethods.setJCREentry(cipherCBCnopad, true);

        cipherECBnopad = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, true);
        NativeMethods.setJCREentry(cipherECBnopad, true);

        sigm2alg3 = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3, true);
        NativeMethods.setJCREentry(sigm2alg3, true);

        sigm2 = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_M2, true);
        NativeMethods.setJCREentry(sigm2, true);

        sigm1 = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_M1, true);
        NativeMethods.setJCREentry(sigm1, true);



        // RandomData.getInstance takes no external-access flag, unlike the other factories here.
        oRandomData = RandomData.getInstance(RandomData.ALG_PSEUDO_RANDOM);
        NativeMethods.setJCREentry(oRandomData, true);

        crc16 = Checksum.getInstance(Checksum.ALG_ISO3309_CRC16, true);
        NativeMethods.setJCREentry(crc16, true);

        crc32 = Checksum.getInstance(Checksum.ALG_ISO3309_CRC32, true);
        NativeMethods.setJCREentry(crc32, true);

    }

}
