/*
 * Hashes a string with the JDK's MessageDigest and writes the 20-byte digest out as 40 hex
 * characters.
 */
package com.zenvavan.communicatorgo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text, e.g. "abc" gives
     * "a9993e364706816aba3e25717850c26c9cd0d89d".
     */
    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so %02x gives two digits; for
                // example, -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
