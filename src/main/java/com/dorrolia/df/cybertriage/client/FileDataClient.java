/*
 * Contract for checking, uploading and downloading file content identified by a hash string. The
 * check and upload calls return int codes; downloads return a byte array or a streaming output.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;

import javax.ws.rs.core.StreamingOutput;

public interface FileDataClient {
    
    public int checkFile( String fileHash );
    
    public int uploadFile( byte[] fileContent, String fileHash );

    public int uploadFile( String filePath, String fileHash );
    
    public byte[] downloadFile( String fileHash ) throws FileContentLoadException;

    public StreamingOutput getFilecontentStream(String hash) throws AppException;

}
