/*
 * Serves the application icon at /favicon.ico by reading a classpath resource into memory and
 * returning its bytes as image/x-icon.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Serves a hardcoded ICO.
 *
 */
@Path("/favicon.ico")
@Produces("image/x-icon")
public class FavIconResource {

    /**
     * Return an Image representing the CyberTriage icon
     * @return Images/x-icon
     */
    @GET
    public Response getIcon() throws IOException {
        // The path is absolute on the classpath. getResource returns null when no such resource
        // exists.
        URL urlToResource = this.getClass().getResource("/com/dorrolia/df/cybertriage/images/icon.ico");
        URLConnection conn = urlToResource.openConnection();

        InputStream inConnectionReader = conn.getInputStream();

        int size = conn.getContentLength();

        // The buffer is sized from the content length that the connection reports for the
        // resource.
        byte[] imageData = new byte[size];

        inConnectionReader.read(imageData, 0, size);

        // The bytes are wrapped in a new in-memory stream, so the response entity does not depend
        // on the connection.
        return Response.ok(new ByteArrayInputStream(imageData)).build();
    }    
    
}
