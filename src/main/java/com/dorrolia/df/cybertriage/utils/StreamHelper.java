/*
 * Wraps input streams in two ways. getDecompressedStream looks at the first two bytes and, when
 * they match the gzip magic bytes, returns a GZIPInputStream over the same pushback stream;
 * otherwise it returns the pushback stream, so the caller always reads every byte from the start.
 * getDecryptedStream derives an AES key from a password and returns a stream that decrypts a file
 * while it is read.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 *
 * Stream manipulation helper
 *
 */
public class StreamHelper {

    /**
     * Checks for GZ magic number and returns decompressed stream if found
     * otherwise returns regular stream
     *
     * @param istream
     * @return Decompressed stream if the file is compressed file. otherwise
     * regular inputStream
     * @throws IOException
     */
    public static InputStream getDecompressedStream(InputStream istream) throws IOException {
        // A pushback capacity of 2 lets both peeked bytes be put back.
        PushbackInputStream pb = new PushbackInputStream(istream, 2); //we need a pushbackstream to look ahead
        int header;
        header = pb.read();
        // An empty stream is returned as is, with nothing to push back.
        if (header == -1) {
            return pb;
        }
        int secondByte = pb.read();

        // A one-byte stream cannot be gzip; its single byte is pushed back so the reader still
        // sees it.
        if (secondByte == -1) {
            // push back
            pb.unread(header);
            return pb;
        }
        byte[] bytes = new byte[]{(byte) header, (byte) secondByte};
        // push back
        pb.unread(bytes);
        // Builds the value little-endian: gzip starts with bytes 0x1f then 0x8b, giving 0x1f |
        // (0x8b << 8) = 0x8b1f.
        header = (secondByte << 8) | header;
        if (header == 0x8b1f) {
            //this is a gzip stream
            return new GZIPInputStream(pb);
        } else {
            //this is not a gzip stream
            return pb;
        }
    }
    
    /**
     * The key is the hex text of the password's MD5 digest; the password bytes use the platform
     * default charset.
     */
    public static InputStream getDecryptedStream(String filePathName, String password) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, FileNotFoundException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(password.getBytes());
        String key = new String(Hex.encodeHex(messageDigest.digest()));
        // The 16-byte digest becomes 32 hex characters, and their 32 bytes form the AES key, so
        // the cipher runs with a 256-bit key.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        // With NoPadding the file length must be a multiple of the 16-byte block size, and no
        // padding is stripped from the output.
        String transformation = "AES/ECB/NoPadding";
        Cipher aesCipher = Cipher.getInstance(transformation);
        aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        
        // The file is opened here; closing the returned CipherInputStream closes the file, so the
        // caller owns that close.
        return new CipherInputStream(new FileInputStream(filePathName), aesCipher);
    }
}
