/*
 * Authenticated endpoints under /api/sessionFiles that check, download and upload session files
 * keyed by an MD5 hash. Every method first requires the id to be exactly 32 hex digits and answers
 * 400 otherwise. Existence checks and saves go through a FileDataManager created per request over
 * the root path given at construction. Downloads go through a stand-alone FileDataClient instead.
 * Save results map to statuses: 201 for a new file, 200 if it already exists, 422 on hash mismatch
 * and 500 for anything else.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.FileDataManager;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;

import java.io.InputStream;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint to upload and retrieve files; uses file system.
 */
@Authenticator
@Path("/api/sessionFiles")
public class FileDataResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDataResource.class);
    /**
     * The root folder for the file data
     */
    private final String sessionFilesRootPath;

    /**
     * The root path is only held here. Each check or save passes it to a new FileDataManager, so
     * no manager state survives between requests.
     */
    public FileDataResource(String sessionFilesRootPath) {
        this.sessionFilesRootPath = sessionFilesRootPath;
    }

    /**
     * Checks whether a file exists in the session files folder
     *
     * @param fileHash md5 hash of the file to find
     * @return OK if the file exists, NOT_FOUND otherwise
     */
    @GET
    @Timed
    @Path("/query")
    @Produces("text/plain")
    public Response checkFile(@NotNull @NotBlank @QueryParam("id") String fileHash) {

        // The annotations reject a missing or blank id. This check then rejects anything that is
        // not 32 hex digits before any file lookup happens.
        if (!isValidMD5(fileHash)) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST.getStatusCode(),
                                                                "The id is not a valid MD5 hash.");
            return response.build();
        }

        Response.ResponseBuilder response;
        FileDataManager sfdm = new FileDataManager(this.sessionFilesRootPath);
        // Only null versus non-null is used. The found path is never sent back, so both outcomes
        // have an empty body.
        String filePath = sfdm.checkFile(fileHash);
        if (null != filePath) {
            response = Response.ok();
        } else {
            response = Response.status(Response.Status.NOT_FOUND);
        }

        return response.build();
    }

    /**
     * Returns a file with the specified hash from the session files folder
     *
     * @param fileHash md5 hash of the file to find
     * @return the file content, if it exists
     */
    @GET
    @Timed
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFile(@PathParam("id") String fileHash) {

        // Same 32-hex-digit rule as the query endpoint. A bad id gets 400 without reaching the
        // file client.
        if (!isValidMD5(fileHash)) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST.getStatusCode(),
                                                                "The id is not a valid MD5 hash.");
            return response.build();
        }
        Response.ResponseBuilder response;
        // Content is read through the client for STAND_ALONE mode, not through the root path held
        // by this resource.
        FileDataClient fileDataClient = FileDataClientFactory.getFDC(RuntimeMode.STAND_ALONE);
        try {
            // The content stream becomes the response entity, and JAX-RS writes it out after this
            // method returns.
            response = Response.ok(fileDataClient.getFilecontentStream(fileHash));
            // The hash doubles as the download file name. It holds only hex digits after
            // validation, so the header value needs no quoting.
            response.header("Content-Disposition", "attachment; filename=" + fileHash);
        } catch (AppException ex) {
            // Only an AppException is mapped to 404. Any other exception leaves the method.
            response = Response.status(Response.Status.NOT_FOUND);
        }

        return response.build();
    }

    /**
     * Puts a file with the specified content provided in the multipart form and the id as the location
     *
     * @param fileInputStream the multipart form field value
     * @param contentDispositionHeader meta about the file in the multipart form
     * @param fileHash the md5 hash of the file put in the path parameter
     * @return response with a status message describing the result of the save
     */
    @POST
    @Timed
    @Path("/{id}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response saveFile(@FormDataParam("file") InputStream fileInputStream,
                             @FormDataParam("file") FormDataContentDisposition contentDispositionHeader,
                             @PathParam("id") String fileHash) {

        // Validation runs before the upload stream is read, so a malformed id never causes a
        // write.
        if (!isValidMD5(fileHash)) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST.getStatusCode(),
                                                                "The id is not a valid MD5 hash.");
            return response.build();
        }
        Response.ResponseBuilder response;
        FileDataManager sfdm = new FileDataManager(this.sessionFilesRootPath);
        // The returned code alone decides the response. The manager is given both the content and
        // the expected hash.
        FileDataManager.ReturnCode rc = sfdm.saveFile(fileInputStream, fileHash);
        if (FileDataManager.ReturnCode.RC_SUCCESS == rc) {
            String output = "File saved successfully";
            // 201 Created is used only when a new file was written.
            response = Response.status(201).entity(output);
        } else if (FileDataManager.ReturnCode.RC_ALREADY_EXISTS == rc) {
            String output = "File exists on server";
            // An already stored file answers 200, so re-uploading the same hash counts as success.
            response = Response.ok().entity(output);
        } else if (FileDataManager.ReturnCode.RC_MD5_VERIFICATION_FAIL == rc) {
            String output = "File hash does not match with content";
            // 422 means the content's hash differs from the id in the path.
            response = Response.status(422).entity(output);
        } else //something failed
        {
            // Any other return code yields 500 with no body.
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
        }
        return response.build();
    }

    /**
     *
     * @param s
     * @return true if the given string is a valid MD5
     */
    private boolean isValidMD5(String s) {
        // String.matches needs the whole string to match. So 31 or 33 hex digits fail, and upper-
        // and lower-case digits both pass.
        return s.matches("[a-fA-F0-9]{32}"); // dc133b6ad88e61cf67f1dd2a10df1228
    }
}
