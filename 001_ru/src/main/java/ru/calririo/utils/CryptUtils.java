/*
 * Holds a string-hashing helper that returns an MD5 digest as lower-case hex text.
 */
package ru.calririo.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, always 32 characters.
     */
    public static String getMD5Hash(String s) {
        try {
            // A null s throws NullPointerException here, before any hashing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. The 0xf masks drop sign
                // extension, so byte -1 gives "ff" and byte 10 gives "0a".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
