/*
 * Static state and helpers: getContext gives whatever setContext last stored, and null before
 * that. encrypt and decryptDesEde run the private desEde, while decrypt hands its text to
 * CryptoUtils.decryptDesede.
 */
package com.quatetec.plugin.utils;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Holds the host's context, which the start hands in, and the time and cipher helpers the
 * spiders share.
 */
public class DeviceInfo {
    private static Context context;
    private static String appChannel;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Remembers the channel being played.
     */
    public static void setAppChannel(String channel) {
        appChannel = channel;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The counterpart of decrypt: DESede with the key CryptoUtils.decryptDesede uses, as Base64.
     */
    public static String encrypt(String text) throws GeneralSecurityException {
        // The text is encoded with the platform default charset; NO_WRAP keeps the Base64 free of
        // line breaks.
        byte[] encrypted = desEde(Cipher.ENCRYPT_MODE, text.getBytes(), "YOUR_DESEDE_KEY_24_BYTES".getBytes());
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws GeneralSecurityException {
        return CryptoUtils.decryptDesede(text);
    }

    public static String formatTime(long time, String pattern) {
        // A new SimpleDateFormat is made per call, so no formatter is shared between threads; the
        // default time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static long parseTime(String time, String pattern) throws ParseException {
        // Throws ParseException when the start of time does not fit the pattern; text left after a
        // match is ignored.
        return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
    }

    public static byte[] decryptDesEde(byte[] data, byte[] key) throws GeneralSecurityException {
        return desEde(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] desEde(int mode, byte[] data, byte[] key) throws GeneralSecurityException {
        // The key must hold at least 24 bytes, of which the first 24 are used, or an
        // InvalidKeyException follows.
        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);

        // ECB needs no IV. PKCS5 padding fills the data to 8-byte blocks, so decrypting with a
        // wrong key or cut data usually fails in doFinal.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, secretKey);
        return cipher.doFinal(data);
    }
}
