/*
 * Static helpers for RSA and triple-DES decryption, Base64 decoding through a hand-built lookup
 * table or the platform decoder, SHA-1 and MD5 hex digests, URL encoding and checks, and file,
 * resource and directory I/O. decryptRsa builds its private key once through decodeBase64ToBytes,
 * which depends on the table filled by the static initializer, and keeps the key in a static
 * field. The digest helpers format their output through toHex, and the stream readers release
 * their streams through closeQuietly. Several helpers swallow failures and return null or an empty
 * string instead of throwing.
 */
package com.quatetec.plugin.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class CryptoUtils {
    /**
     * Built by decryptRsa on first use and reused afterwards; it stays null if key parsing fails,
     * so parsing is tried again on the next call.
     */
    private static PrivateKey privateKey;

    public static final int FLAG_NONE = 0;
    /**
     * Maps each byte value to its 6-bit Base64 digit, or -1 for characters outside the standard
     * alphabet, such as '=' and line breaks, which decodeBase64ToBytes skips.
     */
    private static byte[] base64Table = new byte[256];
    static {
        // 初始化Base64解码表
        for (int i = 0; i < 256; i++) {
            // Every entry starts at -1 so any character not assigned below is ignored during
            // decoding.
            base64Table[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            base64Table[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            // Lowercase letters follow the 26 uppercase ones, e.g. 'c' maps to 2 + 26 = 28.
            base64Table[i] = (byte) (i + 26 - 'a');
        }
        for (int i = '0'; i <= '9'; i++) {
            // Digits take values 52 to 61, leaving 62 and 63 for '+' and '/'.
            base64Table[i] = (byte) (i + 52 - '0');
        }
        base64Table['+'] = 62;
        base64Table['/'] = 63;
    }

    /**
     * Decrypts one RSA PKCS#1 v1.5 block with the cached private key and builds the plaintext with
     * the platform default charset; any failure, including a missing key, wrong block length or
     * bad padding, yields null.
     */
    public static String decryptRsa(byte[] input) {
        String output = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            if (privateKey == null) {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // PEM header and footer lines and newlines are removed first so only the
                    // Base64 body reaches the PKCS#8 key spec.
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodeBase64ToBytes(
                            new String("YOUR_RSA_PRIVATE_KEY_BASE64".getBytes())
                                    .replaceAll("-----\\w+ PRIVATE KEY-----", "").replace("\n", "")));
                    privateKey = keyFactory.generatePrivate(keySpec);
                } catch (Throwable e) {
                    // With the key left null, cipher.init below throws and the outer catch returns
                    // null.
                    privateKey = null;
                }
            }

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] raw = cipher.doFinal(input);
            return new String(raw);
        } catch (Throwable e) {
            // Ignore
            return output;
        }
    }

    /**
     * Decodes with the platform decoder and default flags; null or empty input gives "" without
     * calling the decoder, while malformed input throws IllegalArgumentException to the caller.
     */
    public static String decodeBase64(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return new String(Base64.decode(value, FLAG_NONE));
    }

    public static byte[] decodeBase64ToBytes(String input) {
        // Simple Base64 decoding implementation
        char[] chars = input.toCharArray();
        int length = chars.length;
        // Calculate the length of the decoded data
        int outLength = (length + 3) / 4 * 3;
        // Each trailing '=' removes one byte, so an 8-character input ending in "==" yields 4
        // bytes.
        if (length > 0 && chars[length - 1] == '=') outLength--;
        if (length > 1 && chars[length - 2] == '=') outLength--;

        byte[] output = new byte[outLength];

        // Decoding process
        int buffer = 0;
        int bits = 0;
        int outputPos = 0;

        for (char c : chars) {
            byte value = base64Table[c & 0xFF];
            // Characters outside the alphabet add no bits, so padding and line breaks are skipped
            // here.
            if (value < 0) continue;

            bits += 6;
            buffer = (buffer << 6) | value;

            // Once 8 bits are pending, the top 8 of them are emitted; e.g. after two characters
            // bits is 12, one byte comes from buffer >> 4, and 4 bits remain for the next
            // character.
            if (bits >= 8) {
                bits -= 8;
                output[outputPos++] = (byte) ((buffer >> bits) & 0xFF);
            }
        }

        // Throws an Error rather than an exception when the emitted count differs from the
        // computed length, so only callers catching Throwable, such as decryptRsa, absorb it.
        if (outputPos != outLength) {
            throw new Error("miscalculated data length!");
        }
        return output;
    }

    /**
     * Returns the SHA-1 of the default-charset bytes as 40 lowercase hex characters; because
     * getBytes runs inside the try, null input returns "" as well.
     */
    public static String sha1(String input) {
        String output = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes());
            output = toHex(digest.digest(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Returns the MD5 as 32 lowercase hex characters; unlike sha1, getBytes runs outside the try,
     * so null input throws NullPointerException.
     */
    public static String md5(String input) {
        String output = "";
        byte[] paramString = input.getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(paramString);
            output = toHex(digest.digest(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Form-encodes in UTF-8, so spaces become '+'; returns "" on any failure.
     */
    public static String urlEncode(String value) {
        String output = "";
        try {
            output = URLEncoder.encode(value, "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return output;
    }

    public static boolean isInvalidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return true;
        }

        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        return TextUtils.isEmpty(scheme) || TextUtils.isEmpty(authority);
    }

    public static boolean isM3u8(String response) {
        // Detects an HLS playlist by the "#EXTM3U" tag at the very start, so leading whitespace
        // makes the check fail.
        return !TextUtils.isEmpty(response) && response.startsWith("#EXTM3U");
    }

    /**
     * Reads the file into a default-charset String using a buffer sized by available() and a
     * single read; returns null on any failure, including a null file.
     */
    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            return new String(buffer);
        } catch (Throwable e) {
            // Ignore
        } finally {
            closeQuietly(in);
        }

        return null;
    }

    /**
     * Writes two lowercase hex digits per byte with an optional separator; e.g. {0x0A, 0xFF} gives
     * "0a:ff" with ":" and "0aff" with null.
     */
    public static String toHex(byte[] bytes, String delimiter) {
        StringBuilder builder = new StringBuilder();

        String hex;
        for (byte b : bytes) {
            hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                // Single-digit values get a leading zero so every byte takes exactly two
                // characters.
                builder.append('0');
            }
            builder.append(hex);
            if (delimiter != null) {
                builder.append(delimiter);
            }
        }

        if (delimiter == null) {
            return builder.toString();
        }

        // Cuts off the delimiter appended after the last byte.
        return builder.substring(0, builder.lastIndexOf(delimiter));
    }

    /**
     * Deletes everything inside the directory depth-first but leaves the directory itself; it
     * stops with IOException at the first child that cannot be deleted, and deletions already done
     * are kept.
     */
    public static void deleteRecursively(File file) throws IOException {
        File[] files = file.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be listed.
        if (files == null) {
            throw new IOException("not a readable directory: " + file);
        }
        for (File child : files) {
            if (child.isDirectory()) {
                // Subdirectories are emptied first because delete() fails on a non-empty
                // directory.
                deleteRecursively(child);
            }
            if (!child.delete()) {
                throw new IOException("failed to delete file: " + child);
            }
        }
    }

    /**
     * Returns the requested group of the first match found anywhere in text, or "" when nothing
     * matches; an out-of-range group index throws IndexOutOfBoundsException.
     */
    public static String regexGroup(String text, String regex, int group) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(group);
        }
        return "";
    }

    /**
     * Accepts null and discards any error raised while closing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads a classpath resource from the root, hence the leading "/", optionally gunzipping it,
     * and returns it as a default-charset String; any failure, including a missing resource,
     * returns "".
     */
    public static String readResource(String path, boolean gzip) {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            in = CryptoUtils.class.getResourceAsStream("/" + path);

            if (gzip) {
                in = new GZIPInputStream(in);
            }

            in = new BufferedInputStream(in);
            out = new ByteArrayOutputStream();

            int count;
            byte[] buffer = new byte[8192];
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return out.toString();
        } catch (Throwable ignored) {
            // Ignore
        } finally {
            // Closing the outermost wrapper also closes the streams it wraps.
            closeQuietly(in);
            closeQuietly(out);
        }

        return "";
    }

    /**
     * Decodes unwrapped Base64, then decrypts with triple-DES in ECB mode with PKCS5 padding under
     * a fixed key; crypto failures propagate as the declared checked exceptions.
     */
    public static String decryptDesede(String targetString) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] keyBytes = "YOUR_DESEDE_KEY_24_BYTES".getBytes();
        // DESedeKeySpec reads the first 24 key bytes and throws InvalidKeyException when fewer are
        // supplied.
        DESedeKeySpec keySpec = new DESedeKeySpec( keyBytes );
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DESede" );
        SecretKey key = keyFactory.generateSecret( keySpec );

        Cipher cipher = Cipher.getInstance( "DESede/ECB/PKCS5Padding" );
        cipher.init( Cipher.DECRYPT_MODE, key );

        byte[] encrypted = android.util.Base64.decode(targetString, android.util.Base64.NO_WRAP);
        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted);
    }
}
