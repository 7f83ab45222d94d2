/*
 * Hashes file content delivered as Base64 text of deflate-compressed bytes. It decodes the text,
 * inflates it as a stream and feeds the inflated bytes to SHA-1 and SHA-256 together, returning
 * both hashes as lowercase hex.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Computes the sha hashes of the input content.
 */
public class SHAHashUtil {

    /**
     * Computes the SHA Hashes of input content.
     *
     * @param fileContent Base64 encoded, deflate compressed content
     *
     * @return return SHA1 and SHA-256 hash values.
     */
    public static Pair<String, String> computeSHAHashes(String fileContent) throws IOException {

        // Null input, or the withheld-contents placeholder, yields a pair of empty strings instead
        // of hashes.
        if (null == fileContent || fileContent.startsWith("File contents withheld...")) {
            return Pair.of("", "");
        }

        byte[] decodedData = null;

        // Invalid Base64 throws IllegalArgumentException, which is not caught here.
        decodedData = Base64.getDecoder().decode(fileContent);

        byte[] buffer = new byte[16384];
        try (InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(decodedData))) {
            MessageDigest digestSha1 = MessageDigest.getInstance("SHA-1");
            MessageDigest digestSha256 = MessageDigest.getInstance("SHA-256");

            digestSha1.reset();
            digestSha256.reset();
            int decompBytes;
            // Reading in 16 KiB chunks keeps memory bounded by the buffer whatever the inflated
            // size. read returns -1 at the end of the stream, which ends the loop.
            while ((decompBytes = iis.read(buffer, 0, buffer.length)) > 0) {
                digestSha1.update(buffer, 0, decompBytes);
                digestSha256.update(buffer, 0, decompBytes);
            }
            byte[] sha1 = digestSha1.digest();
            String sha1Computed = new String(Hex.encodeHex(sha1));

            byte[] sha256 = digestSha256.digest();
            String sha26Computed = new String(Hex.encodeHex(sha256));
            return Pair.of(sha1Computed, sha26Computed);

        } catch (NoSuchAlgorithmException ex) {
            // Wrapped so that callers handle a single checked exception type.
            throw new IOException("SHA Hash calculation algorithm unavailable.");
        }
    }
}
