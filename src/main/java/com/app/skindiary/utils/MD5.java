/*
 * Computes MD5 digests of a string, a byte array or a file's contents and renders them as
 * lowercase hexadecimal text. Each getMD5 variant feeds its input to a MessageDigest and passes
 * the resulting bytes to toHexString, which maps every byte to two characters from hexDigits. Null
 * input, or any exception during hashing, yields null.
 */
package com.app.skindiary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5のハッシュ値を取得する
 */
public class MD5 {
    public MD5() {
    }

    public static String toHexString(byte[] b) {
        return b == null ? null : toHexString(b, 0, b.length);
    }

    /**
     * Converts bytes from index s (inclusive) to e (exclusive), stopping early at the array end,
     * so an e past the length is clamped rather than thrown.
     */
    public static String toHexString(byte[] b, int s, int e) {
        if (b == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();

            for(int i = s; i < e && i < b.length; ++i) {
                // Masking before shifting drops sign extension, so byte -1 (0xFF) gives (255 &
                // 240) >> 4 = 15 and 255 & 15 = 15, producing "ff" instead of a negative index.
                char high = hexDigits[(b[i] & 240) >> 4];
                char low = hexDigits[b[i] & 15];
                sb.append(high);
                sb.append(low);
            }

            return sb.toString();
        }
    }

    public static String getMD5(String str) {
        // A string that is empty or only whitespace gives null rather than a hash; getBytes() uses
        // the platform default charset.
        return str != null && str.trim().length() > 0 ? getMD5(str.getBytes()) : null;
    }

    public static String getMD5(byte[] data) {
        if (data != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                return toHexString(md.digest(data));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static String getMD5(File file) {
        FileInputStream in = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads the file in 8192-byte chunks, so the whole file is never held in memory at
            // once.
            byte[] buffer = new byte[8192];

            int len;
            while((len = in.read(buffer)) != -1 ) {
                md.update(buffer, 0, len);
            }

            return toHexString(md.digest());

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {

            // Closing runs whether hashing succeeded or failed, and any error from close is
            // swallowed.
            if(in != null ) {
                try {
                    in.close();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
