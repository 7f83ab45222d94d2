/*
 * Stores and reads file content by hash in a local upload directory, handing lookup and saving to
 * a FileDataManager rooted at the configured upload path. Every public method builds a fresh
 * FileDataManager, so the root path read once at construction is the only state calls share.
 * Lookups go through checkFile, which gives the stored path or null. downloadFile inflates the
 * stored file fully into memory under a size cap, while getFilecontentStream returns a
 * ChunkedFileContentStream that copies the raw stored bytes to the response in chunks. Both upload
 * overloads map FileDataManager return codes onto the same small integer codes.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.core.FileDataManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAFileDataClient implements FileDataClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAFileDataClient.class);
    /**
     * Root directory for every FileDataManager this client creates; it is read from the runtime
     * config once, in the constructor, so an existing instance keeps the path it started with.
     */
    private String sessionFilesRootPath;

    public SAFileDataClient() {
        this.sessionFilesRootPath = LocalRuntimeConfigMgr.getRuntimeConfig().getUploadFilePath();
    }

    @Override
    public int checkFile(String fileHash) {
        /*
         * return codes: 0 = not present 1 = already exists  -1 = null input  
         */
        int rc = -1;
        if(null == fileHash) 
            return -1;
        
        //Setup file data manager instance
        FileDataManager sfdm = new FileDataManager(sessionFilesRootPath);
        
        // A non-null path means the hash is already stored; only its presence decides the result
        // of 1 or 0, and the path itself is discarded.
        String filePath = sfdm.checkFile(fileHash);
        if(null != filePath) {
            rc = 1;
        } else {
            rc = 0;
        }
        
        return rc;
    }

    @Override
    public int uploadFile(byte[] fileData, String fileHash) {
        /*
         * return codes: 0 = success 1 = file already exists -1 = invalid input or MD5 mismatch -2 = unknown error
         */
        if(null == fileHash) 
            return -1;
        
        int retVal = 0; 
        
        //Setup file data manager instance
        FileDataManager sfdm = new FileDataManager(sessionFilesRootPath);
        
        // Only the hash is checked above, so a null fileData makes ByteArrayInputStream throw
        // NullPointerException here.
        InputStream inputStream = new ByteArrayInputStream(fileData);
        FileDataManager.ReturnCode rc = sfdm.saveFile(inputStream, fileHash);
        
        // Each FileDataManager code maps to one integer: success gives 0, already present gives 1,
        // MD5 mismatch gives -1 and any other code gives -2, and the last two are also logged.
        if(FileDataManager.ReturnCode.RC_SUCCESS == rc) 
        {
            retVal = 0;
        } else if(FileDataManager.ReturnCode.RC_ALREADY_EXISTS == rc) 
        {
            retVal = 1;
        } else if(FileDataManager.ReturnCode.RC_MD5_VERIFICATION_FAIL == rc) 
        {
            retVal = -1;
            LOGGER.error("SAFileDataClient: Server returned MD5 mismatch error while uploading file = {}", fileHash);
        } else 
        {
            retVal = -2;
            LOGGER.error("SAFileDataClient: Server returned unknown error while uploading file = {}, httpResponseCode = ", fileHash);
        }

        return retVal;             
    }

    @Override
    public byte[] downloadFile(String fileHash) throws FileContentLoadException {
        /*
         * Returns the decompressed file content, or null if the hash is null,
         * the file is not present or it could not be read
         */
        byte[] fileData = null;

        if (null == fileHash) {
            return null;
        }
        //Setup file data manager instance
        FileDataManager sfdm = new FileDataManager(sessionFilesRootPath);        
        String filePath = sfdm.checkFile(fileHash);
        
        if (null != filePath) 
        {
            // Read file content to byte[]
            Path path = Paths.get(filePath);
            
            // Check file size (100 MB in-memory limit)
            if (path.toFile().length() > 104857600L) {
                // This check uses the on-disk size, which for compressed content is smaller than
                // the inflated size, so it only rejects files already over 104857600 bytes before
                // reading; the loop below applies the same cap to the inflated bytes.
                throw new FileContentLoadException("File content size exceeds maximum in-memory thresholds.");
            }

            try {
                // Stored files are compressed, so inflate them while reading
                byte[] buffer = new byte[1024*16];
                
                // Running count of inflated bytes, kept as a long so it cannot overflow before the
                // cap is reached.
                long decompLen = 0L;
                int decompBytes;

                try (FileInputStream fis = new FileInputStream(path.toFile());
                    InflaterInputStream iis = new InflaterInputStream(fis);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();) {

                    // Each read inflates up to 16384 bytes; exactly 6400 full reads reach
                    // 104857600 bytes, which still passes, and any further byte pushes decompLen
                    // over the cap and aborts.
                    while ((decompBytes = iis.read(buffer)) > 0) {
                        baos.write(buffer, 0, decompBytes);
                        decompLen += decompBytes;
                        if(decompLen > 104857600L) {
                            // Thrown inside try-with-resources, so all three streams are closed
                            // before it leaves this block.
                            throw new FileContentLoadException("File content size exceeds maximum in-memory thresholds.");
                        }
                    }    
                    
                     fileData = baos.toByteArray();
                }                
            } catch (IOException ex) {
                // A read or inflate failure, such as stored content that is not in deflate format,
                // is logged and yields null rather than an exception.
                fileData = null;
                LOGGER.error("SAFileDataClient: IOException  while processing downloaded data for file = {},  ex = {}", fileHash, ex);
            } catch (OutOfMemoryError error) {
                LOGGER.error("OOM raised when reading file contents from disk {} ", fileHash, error);
                // Running out of heap while buffering is turned into a FileContentLoadException,
                // so the caller gets a checked error instead of an Error.
                throw new FileContentLoadException("File content size exceeds available JVM memory");
            }
        }

        return fileData;
    }

    @Override
    public StreamingOutput getFilecontentStream(String fileHash) throws AppException {
        // Unlike downloadFile, a blank or null hash and a missing file both raise AppException
        // instead of returning null.
        if(StringUtils.isBlank(fileHash)) {
            throw new AppException("File hash is required");
        }
        
        FileDataManager sfdm = new FileDataManager(sessionFilesRootPath);        
        String filePath = sfdm.checkFile(fileHash);
        
        if (null != filePath) {            
            File file = new File(filePath);
            // Nothing is opened here; the file is read only when write is later invoked on the
            // returned object.
            return new ChunkedFileContentStream(file);
        }
        throw new AppException ("File not found for hash: " + fileHash);
    }

    /**
     * StreamingOutput that copies a stored file byte for byte to the output stream, without
     * inflating it, in reads of up to 8 MB.
     */
    static class ChunkedFileContentStream implements StreamingOutput {

        private final File file; 
        
        public ChunkedFileContentStream(File file) {
            this.file = file;
        }

        @Override
        public void write(OutputStream out) throws IOException, WebApplicationException {
            // Read file contents in chunks of 8mb and write to the http output stream
            int chunkSize = 8 * 1024 * 1024;
            try (RandomAccessFile aFile = new RandomAccessFile(file, "r");
                    FileChannel inChannel = aFile.getChannel();) {
                // One 8388608-byte heap buffer is reused for every chunk, so memory use stays
                // fixed whatever the file size.
                ByteBuffer buffer = ByteBuffer.allocate(chunkSize);
                int len = 0;
                while ((len = inChannel.read(buffer)) > 0) {
                    buffer.flip();
                    // After flip the data starts at index 0 of the backing array, so copying the
                    // first len bytes takes exactly this read; a 20 MB file goes out as writes of
                    // 8388608, 8388608 and 4194304 bytes, each flushed.
                    byte[] cpy = Arrays.copyOf(buffer.array(), len);
                    out.write(cpy);
                    out.flush();
                    // Clearing resets the position to 0 so the next read refills from the start; a
                    // full buffer would make read return 0 and end the loop early.
                    buffer.clear();

                }
            } catch (IOException ex) {
                LOGGER.error("Error reading file: {}", file.getAbsolutePath(), ex);
                // Any IOException, including one from writing to out, is logged and rethrown as a
                // WebApplicationException for the JAX-RS layer to report.
                throw new WebApplicationException("Error reading file contents");
            }
        }
    }

    @Override
    public int uploadFile(String filePath, String fileHash) {
        /*
         * return codes: 0 = success 1 = file already exists -1 = invalid input or MD5 mismatch -2 = unknown error
         */
        if(StringUtils.isBlank(filePath) || StringUtils.isBlank(fileHash)) {
            return -1;
        }
        
        int retVal = 0; 
        
        //Setup file data manager instance        
        FileDataManager sfdm = new FileDataManager(sessionFilesRootPath);
        
        // Uses the same code mapping as the byte-array overload, but here FileDataManager reads
        // the content from filePath itself.
        FileDataManager.ReturnCode rc = sfdm.saveFile(filePath, fileHash);
        
        if(FileDataManager.ReturnCode.RC_SUCCESS == rc) 
        {
            retVal = 0;
        } else if(FileDataManager.ReturnCode.RC_ALREADY_EXISTS == rc) 
        {
            retVal = 1;
        } else if(FileDataManager.ReturnCode.RC_MD5_VERIFICATION_FAIL == rc) 
        {
            retVal = -1;
            LOGGER.error("SAFileDataClient: Server returned MD5 mismatch error while uploading file = {}", fileHash);
        } else 
        {
            retVal = -2;
            LOGGER.error("SAFileDataClient: Server returned unknown error while uploading file = {}", fileHash);
        }

        return retVal;       
    }
}
