/*
 * Hashes text to the 32-character lower-case hex form of its MD5 digest, using
 * Base64Utils.byte2HexStr for the hex.
 */
package com.zenlator.cgmlib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Locale.ROOT keeps the lower-casing independent of the device language.
            return Base64Utils.byte2HexStr(digest).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // MessageDigest requires every Java platform to provide MD5, so this is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
