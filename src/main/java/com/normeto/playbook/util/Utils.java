/*
 * Groups stateless helpers used across the app. Okio computes the MD5 and the streamed SHA-1
 * digests, and javax.crypto does the AES decryption that page image loading relies on.
 * closeQuietly is shared by the stream-handling code in this package.
 */
package com.normeto.playbook.util;

import android.os.Debug;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okio.BufferedSource;
import okio.ByteString;
import okio.HashingSource;
import okio.Okio;

import org.slf4j.Logger;

/**
 * Small static helpers: hashes, AES decryption, closing streams, time text and memory logging.
 */
public class Utils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }

    /**
     * Lower-case hex SHA-1 of the file's content, streamed, or null when the file cannot be read.
     */
    public static String createSHA1(File file) {
        HashingSource hashing = null;
        BufferedSource source = null;
        try {
            // Every byte read through the buffer passes through the hashing source. Reading
            // everything into a blackhole therefore hashes the whole file without keeping it in
            // memory.
            hashing = HashingSource.sha1(Okio.source(file));
            source = Okio.buffer(hashing);
            source.readAll(Okio.blackhole());
            return hashing.hash().hex();
        } catch (IOException e) {
            // Also covers a missing file, since opening the source throws FileNotFoundException.
            return null;
        } finally {
            // Closing the buffer also closes the hashing and file sources beneath it.
            closeQuietly(source);
        }
    }

    /**
     * Decrypts Base64 (with or without line breaks) AES/ECB/PKCS5Padding ciphertext with the key's
     * UTF-8 bytes, e.g. a 16 character key for AES-128, and returns the plain text as UTF-8.
     */
    public static String decryptAES(String base64CipherText, String key) throws Exception {
        byte[] data = Base64.decode(base64CipherText, Base64.DEFAULT);
        return new String(decryptAES(data, key), UTF_8);
    }

    /**
     * Decrypts raw AES/ECB/PKCS5Padding ciphertext with the key's UTF-8 bytes.
     */
    public static byte[] decryptAES(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is used as raw bytes, so its UTF-8 length must be 16, 24 or 32 bytes, or init
        // throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        // doFinal checks and strips the padding. A wrong key or damaged data usually fails here
        // with an exception.
        return cipher.doFinal(data);
    }

    /**
     * Closes a possibly null stream, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Seconds as "mm:ss", e.g. 125 gives "02:05".
     */
    public static String getFormatTime(int seconds) {
        // Minutes are not capped at an hour, so 3700 gives "61:40".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Logs the native heap's size, allocated and free bytes in KB, marked as before or after the
     * measured work.
     */
    public static void printNativeMemory(Logger logger, boolean before) {
        // Sizes are divided by 1024 with integer division, so fractions of a KB are dropped.
        logger.info((before ? "before" : "after") + " native heap size = " + Debug.getNativeHeapSize() / 1024
                + "KB allocated = " + Debug.getNativeHeapAllocatedSize() / 1024
                + "KB free = " + Debug.getNativeHeapFreeSize() / 1024 + "KB");
    }
}
