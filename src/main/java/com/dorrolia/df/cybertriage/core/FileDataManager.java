/*
 * Stores uploaded files in a content-addressed layout, base directory, then the first two
 * characters of the hash, then the full hash, and looks them up there. Both saveFile variants
 * reject a hash that is blank or would resolve outside that layout, and both return
 * RC_ALREADY_EXISTS when the target is present. They accept content only when the MD5 of its
 * zlib-inflated bytes matches the given hash. The path variant copies an existing temporary file
 * into place. The stream variant first writes the upload beside the target under a unique name and
 * renames it after verification.
 */
package com.dorrolia.df.cybertriage.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle saving of file data.
 * 
 */
public class FileDataManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDataManager.class);
    /**
     * Root of the hash layout; every path is built from it and the hash string, and the
     * constructor neither creates nor checks it.
     */
    private final Path filesBaseDirPath;

    public enum ReturnCode {
        RC_SUCCESS,
        RC_ERROR,
        RC_MD5_VERIFICATION_FAIL,
        RC_ALREADY_EXISTS,
        RC_UNKNOWN
    }

    public FileDataManager(String filedataDir) {
        this.filesBaseDirPath = Paths.get(filedataDir);
    }

    /*
     * Returns the full path of the file if it exists otherwise returns null.
     */
    public String checkFile(String fileHash) {

        // The blank check runs first so isWithinBaseDir never gets a null or empty hash; a
        // non-blank hash still needs at least two characters, or substring throws
        // StringIndexOutOfBoundsException.
        if (StringUtils.isBlank(fileHash) || !isWithinBaseDir(fileHash)) {
            return null;
        }

        // check if the hash dir exists
        String hashDirPath = Paths.get(
                this.filesBaseDirPath.toString(), fileHash.substring(0, 2)).toString();
        File dir = new File(hashDirPath);
        // A missing subdirectory means no file with this two-character prefix has been stored.
        if (!dir.exists()) {
            return null;
        }

        // check if the file exists
        String fullPath = Paths.get(hashDirPath, fileHash).toString();
        File file = new File(fullPath);
        if (!file.exists()) {
            return null;
        }

        return fullPath;
    }

    public ReturnCode saveFile(String tempFilePath, String fileHash) {

        if (StringUtils.isBlank(fileHash) || !isWithinBaseDir(fileHash)) {
            return ReturnCode.RC_ERROR;
        }

        // Building the directory path also creates the subdirectory, so it exists even when the
        // method returns early afterwards.
        String hashDirPath = createHashDirPath(fileHash);
        File tgtFile = createFilePath(hashDirPath, fileHash);
        if (tgtFile.exists()) {
            return ReturnCode.RC_ALREADY_EXISTS;
        }

        // verify the uncompressed content against the given hash
        ReturnCode rc = verifyHash(tempFilePath, fileHash);

        // verifyHash inflates the given file, so it must hold zlib-compressed data; on a mismatch
        // it deletes that file, which here is the caller's file.
        if (rc != ReturnCode.RC_SUCCESS) {
            return rc;
        }

        //recheck to avoid duplication
        if (tgtFile.exists()) {
            return ReturnCode.RC_ALREADY_EXISTS;
        }

        try {
            // The compressed bytes are copied as they are, so the stored file stays compressed and
            // the source file is left in place.
            FileUtils.copyFile(new File(tempFilePath), tgtFile);
        } catch (IOException ex) {
            LOGGER.error("FileDataManager: Error in trying to copy the uploaded file = " + fileHash, ex);
            return ReturnCode.RC_ERROR;
        }

        return ReturnCode.RC_SUCCESS;
    }

    /*
     * Save the compressed file.
     * 
     */
    public ReturnCode saveFile(InputStream uploadedInputStream, String fileHash) {
        if (StringUtils.isBlank(fileHash) || !isWithinBaseDir(fileHash)) {
            return ReturnCode.RC_ERROR;
        }

        String hashDirPath = createHashDirPath(fileHash);
        File tgtFile = createFilePath(hashDirPath, fileHash);

        if (tgtFile.exists()) {
            return ReturnCode.RC_ALREADY_EXISTS;
        }

        // save the uploaded file to a temporary file in hashDir and then check the md5 sum
        //the check is done on the uncompressed file
        //if it matches then rename the file hashDir/hash
        try {
            // The temporary name is '__' plus the hash, '_' and a random UUID. It sits in the same
            // subdirectory as the target so the later rename stays within one directory, and
            // concurrent uploads of the same hash write to different files.
            Path tempsaveFilePathPath = Paths.get(hashDirPath, "__" + fileHash + "_" + UUID.randomUUID().toString());
            String tempsaveFilePath = tempsaveFilePathPath.toString();
            try (
                    ReadableByteChannel inChannel = Channels.newChannel(uploadedInputStream);
                    FileChannel outChannel = new FileOutputStream(tempsaveFilePath).getChannel();) {
                // Each transferFrom call copies up to 1024 bytes at the running offset; the loop
                // stops at the first call that transfers nothing, such as at end of stream.
                long chunkSize = 1024;
                long transferred;
                long offset = 0;
                while ((transferred = outChannel.transferFrom(inChannel, offset, chunkSize)) > 0) {
                    offset += transferred;
                }

            }

            // If another upload of the same hash completed while this one was being written, this
            // temporary copy is discarded.
            if (tgtFile.exists()) {
                Files.delete(tempsaveFilePathPath);
                return ReturnCode.RC_ALREADY_EXISTS;
            }

            // On a hash mismatch verifyHash deletes the temporary file itself before returning.
            ReturnCode rc = verifyHash(tempsaveFilePath, fileHash);
            if (rc != ReturnCode.RC_SUCCESS) {
                return rc;
            }
            // verification passed, we can rename and save the file

            try {
                //recheck before saving the file, it would be bad to trust that it will not be  tampered.
                if (tgtFile.exists()) {
                    Files.delete(tempsaveFilePathPath);
                    return ReturnCode.RC_ALREADY_EXISTS;
                }

                File tempSavedFile = new File(tempsaveFilePath);
                // The boolean result of renameTo is not used; success is judged by whether the
                // target exists afterwards.
                tempSavedFile.renameTo(tgtFile);
                if (!tgtFile.exists()) {
                    return ReturnCode.RC_ERROR;
                }
            } catch (IOException ex) {
                // Reached when deleting the temporary file during the recheck fails.
                LOGGER.error("FileDataManager: IOException in trying to uncompress file = " + fileHash, ex);
                return ReturnCode.RC_ERROR;
            }
        } catch (IOException ex) {
            LOGGER.error("FileDataManager: Error in trying to save the uploaded file = " + fileHash, ex);
            return ReturnCode.RC_ERROR;
        }

        return ReturnCode.RC_SUCCESS;
    }

    private boolean isWithinBaseDir(String fileHash) {
        // Both paths are normalized so '..' segments collapse. Hash 'ab12' gives base/ab and
        // base/ab/ab12; both parents match, so the result is true. Hash '../x' gives a
        // subdirectory '..' that normalizes to the parent of base, so the first test fails. Hash
        // 'ab/cd' gives target base/ab/ab/cd, whose parent is not base/ab, so the second test
        // fails.
        Path base = this.filesBaseDirPath.toAbsolutePath().normalize();
        Path hashDir = base.resolve(fileHash.substring(0, 2)).normalize();
        Path target = hashDir.resolve(fileHash).normalize();
        return base.equals(hashDir.getParent()) && hashDir.equals(target.getParent());
    }

    private String createHashDirPath(String fileHash) {
        String hashDirPath = Paths.get(
                this.filesBaseDirPath.toString(), fileHash.substring(0, 2)).toString();
        File dir = new File(hashDirPath);
        // mkdirs also creates a missing base directory. Its result is not checked, so a failure
        // shows up later, when the file is written.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return hashDirPath;
    }

    private File createFilePath(String hashDirPath, String fileHash) {
        String saveFilePath = Paths.get(hashDirPath, fileHash).toString();
        File tgtFile = new File(saveFilePath);
        return tgtFile;
    }

    private ReturnCode verifyHash(String tempsaveFilePath, String fileHash) {
        //unzip the file and check its MD5
        File zippedFile = new File(tempsaveFilePath);
        // Reads in 8 KB blocks, so memory use does not grow with file size.
        byte[] buffer = new byte[8192];
        try {
            try (FileInputStream fis = new FileInputStream(zippedFile);) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                int numBytes = 0;
                // InflaterInputStream expects zlib-format data. Malformed input raises
                // ZipException, which is an IOException and so maps to RC_ERROR.
                try (InflaterInputStream iis = new InflaterInputStream(fis)) {
                    while ((numBytes = iis.read(buffer)) != -1) {
                        digest.update(buffer, 0, numBytes);
                    }
                }

                byte[] md5sum = digest.digest();
                // Hex produces lowercase digits; comparing while ignoring case also accepts an
                // uppercase hash.
                String computedMD5 = new String(Hex.encodeHex(md5sum));
                if (!computedMD5.equalsIgnoreCase(fileHash)) {
                    LOGGER.error("FileDataManager: MD5 mismatch, file will not be saved. Given Hash = " + fileHash + ", Computed = " + computedMD5);
                    zippedFile.delete();
                    return ReturnCode.RC_MD5_VERIFICATION_FAIL;
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("FileDataManager: Failed to uncompress file = " + fileHash, ex);
            return ReturnCode.RC_ERROR;
        } catch (IOException ex) {
            LOGGER.error("FileDataManager: IOException in trying to uncompress file = " + fileHash, ex);
            return ReturnCode.RC_ERROR;
        }

        return ReturnCode.RC_SUCCESS;
    }
}
