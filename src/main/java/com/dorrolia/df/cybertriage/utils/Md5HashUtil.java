/*
 * Hashes text to 32 lower-case hex digits with Commons Codec; the private constructor leaves only
 * the static method.
 */
package com.dorrolia.df.cybertriage.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of text, used for host ids and path keys.
 */
public class Md5HashUtil {

    private Md5HashUtil() {
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes as 32 lower-case hex digits
     */
    public static String getMD5MessageDigest(String text) {
        // Encoding as UTF-8 instead of the platform default gives the same text the same digest on
        // every machine.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
