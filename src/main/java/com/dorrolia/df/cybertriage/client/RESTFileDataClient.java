/*
 * Moves file content to and from the server's /api/sessionFiles resource by hash, attaching the
 * REST API key to each request. checkFile and uploadFile map HTTP status codes to small integers.
 * downloadFile inflates a deflate-compressed body into memory under a size cap.
 * getFilecontentStream hands back the body for later copying into another stream. Errors are
 * logged and then become return codes or are rethrown as FileContentLoadException or AppException.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.security.AuthenticateFilter;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTFileDataClient extends AbstractRESTApiClient implements FileDataClient {

    final private static Logger LOGGER = LoggerFactory.getLogger(RESTFileDataClient.class);
    private static final String urlTemplate = "https://%s:%s/api/sessionFiles";

    public RESTFileDataClient() {
        super(urlTemplate);
    }

    public RESTFileDataClient(String serverHost, String portNo) {
        super(urlTemplate, serverHost, portNo);
    }

    /**
     * Returns 1 when the server has the hash (200) and 0 when it does not (404). It returns -1 for
     * a null hash, any other status or any exception.
     */
    @Override
    public int checkFile(String fileHash) {
        int rc = -1; // by default, assume failure
        if (null == fileHash) {
            return -1;
        }

        try {
            Response response = this.getResourceTarget()
                    .path("query")
                    .queryParam("id", fileHash)
                    .request()
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .get();
            rc = response.getStatus() == javax.ws.rs.core.Response.Status.OK.getStatusCode() ? 1
                    : (response.getStatus() == javax.ws.rs.core.Response.Status.NOT_FOUND.getStatusCode() ? 0 : -1);
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get Error downloading file content for hash {}", fileHash, ex);
        }
        return rc;
    }

    /**
     * Posts the bytes as a multipart field named file to /{hash}. 1 means 200 and 0 means 201. -1
     * means 422, a null hash or an exception, and -2 means any other status.
     */
    @Override
    public int uploadFile(byte[] fileData, String fileHash) {
        /*
        When uploading file content as part of a multi-part POST, handle any
        exceptions thrown and close the multipart form.
         */
        int rc = 0;
        if (null == fileHash) {
            return -1;
        }
        try (FormDataMultiPart form = new FormDataMultiPart()
                .field("file", fileData, MediaType.MULTIPART_FORM_DATA_TYPE)) {
            Response response = getResourceTarget()
                    .path(fileHash)
                    .request()
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .post(Entity.entity(form, form.getMediaType()));
            rc = response.getStatus() == javax.ws.rs.core.Response.Status.OK.getStatusCode() ? 1
                    : (response.getStatus() == javax.ws.rs.core.Response.Status.CREATED.getStatusCode() ? 0
                    : (response.getStatus() == 422 ? -1 : -2));
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get Error uploading file content for hash {}", fileHash, ex);
            rc = -1;
        }
        return rc;
    }

    @Override
    public int uploadFile(String filePath, String fileHash) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A null hash returns null rather than throwing. Otherwise the result is the inflated content,
     * possibly empty but never null.
     */
    @Override
    public byte[] downloadFile(String fileHash) throws FileContentLoadException {
        byte[] fileData = null;
        if (null == fileHash) {
            return null;
        }
        ByteArrayOutputStream fileDataStream = new ByteArrayOutputStream();
        try {
            InputStream inputStream = this.getResourceTarget().path(fileHash)
                    .request()
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .get(InputStream.class);
            // content arrives deflate-compressed
            try (InflaterInputStream iis = new InflaterInputStream(inputStream)) {
                int bytesRead, totalBytesRead = 0;
                byte[] buffer = new byte[1024];
                // Each read copies only bytesRead bytes out of the 1024-byte buffer, so a short
                // final read adds no stale bytes.
                while ((bytesRead = iis.read(buffer)) != -1) {
                    fileDataStream.writeBytes(Arrays.copyOf(buffer, bytesRead));
                    totalBytesRead += bytesRead;
                    // The cap is 100 * 1024 * 1024 = 104,857,600 bytes, checked after each chunk
                    // is written. The exception thrown here is caught by the outer catch and
                    // replaced by a generic FileContentLoadException, so callers see the same
                    // message for size and network failures.
                    if (totalBytesRead > 100 * 1024 * 1024) {
                        throw new FileContentLoadException("File size exceeds maximum allowable for byte array. Hash: "+ fileHash + ". Size:" + totalBytesRead);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Error :: Get IOException when reading fileinput stream", e);
                throw e;
            } finally {
                // Closes the raw response stream on every path out of the inner try, including
                // when inflating fails.
                inputStream.close();
            }
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get Error downloading file content for hash {}", fileHash, ex);
            throw new FileContentLoadException("Error downloading file content for hash " + fileHash + " from the server");
        }
        return fileDataStream.toByteArray();
    }

    /**
     * The GET runs now, so connection and status failures surface here as AppException. The body
     * itself is read only when write is called.
     */
    @Override
    public StreamingOutput getFilecontentStream(String fileHash) throws AppException {
        InputStream inputStream;
        try {
            inputStream = this.getResourceTarget()
                    .path(fileHash)
                    .request()
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .get(InputStream.class);

            return new StreamingOutput() {
                @Override
                public void write(OutputStream out) throws IOException, WebApplicationException {

                    try{
                        // Copies the body as received, without the inflating that downloadFile
                        // applies. It uses chunks of 8 * 1024 * 1024 = 8,388,608 bytes and flushes
                        // after each one.
                        byte[] buffer = new byte[8 * 1024 * 1024];
                        for (int bytesRead; (bytesRead = inputStream.read(buffer)) != -1;) {
                            out.write(buffer, 0, bytesRead);
                            out.flush();
                        }
                    } catch ( java.io.IOException e ) {
                        LOGGER.error("Error :: Get IOException when reading fileinput stream", e);
                        throw e;
                    } finally {
                        // The stream is closed after the first write, so the returned
                        // StreamingOutput can be written only once.
                        inputStream.close();
                    }
                }
            };
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get Error downloading file content for hash {}", fileHash, ex);
            throw new AppException(500, "Get Error downloading file content for hash " + fileHash + " from the server",ex);
        }

    }
}
