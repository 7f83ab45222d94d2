/*
 * Client-side FileSystemBrowser that fetches file listings from the server's /api/files resource
 * over HTTP GET. Both methods send the restApiKey header, read the JSON response as a list of maps
 * and wrap each map in a CTFileAdapter. Any failure during the call or the conversion is turned
 * into an AppException with status 500.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client code to get the Files/Folders from server for specified parent. 
 */
public class FileSystemBrowserClientImpl extends AbstractRESTApiClient implements FileSystemBrowser {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemBrowserClientImpl.class);

    private static final String urlTemplate = "https://%s:%s/api/files";

    /**
     * Appended after the collection id to choose between browsing by parent object id and browsing
     * by file path.
     */
    private String browseByParentObjectId = "browse-by-pid";
    private String browseByPath = "browse-by-path";

    /**
     * Package-private, so instances are created within this package, as FileSystemBrowser.Holder
     * does.
     */
    FileSystemBrowserClientImpl() {
        super(urlTemplate);
    }

    @Override
    public List<CTFileAdapter> getDescendantFiles(Long collectionId, Long parentObjectId) throws AppException {
        List<Map<String, Object>> itemsMap = Collections.<Map<String, Object>>emptyList();
        try {
            // Example: collection 3 and parent 12 request <root>/3/browse-by-pid?parentId=12, and
            // each map in the JSON list becomes one CTFileAdapter in the same order.
            itemsMap = getResourceTarget()
              .path(collectionId.toString())
              .path(browseByParentObjectId)
              .queryParam("parentId",parentObjectId)
              .request(MediaType.APPLICATION_JSON)
              .header("restApiKey", GlobalState.getRestAPIKey())
              .get(new GenericType<List<Map<String, Object>>>(){});
            List<CTFileAdapter> results =  itemsMap.stream().map(i -> new CTFileAdapter(i)).collect(Collectors.toList());
            
            return results;
        } catch (Throwable ex) {
            LOGGER.error("Error :: getFiles api call ", ex);
            // Because Throwable is caught, a null collectionId, a non-2xx response and a failed
            // CTFileAdapter conversion all become the same 500 AppException, with the original
            // kept as the cause.
            throw new AppException(
                    HttpURLConnection.HTTP_INTERNAL_ERROR, 
                    String.format("Error geting descendant files for object id = %d,  collection = %s ", parentObjectId, collectionId), ex);
        }
    }

    @Override
    public List<CTFileAdapter> getSiblingsAncestorsAndFile(Long collectionId, String filePath) throws AppException {

        List<Map<String, Object>> itemsMap = Collections.<Map<String, Object>>emptyList();
        List<CTFileAdapter> results = new ArrayList<>();
        try {
             // The path is put in as a URI template value and filled by resolveTemplate, so its
             // characters are encoded as data rather than read as URI syntax.
             itemsMap = getResourceTarget()
                    .path(collectionId.toString())
                    .path(browseByPath)
                    .queryParam("path","{filePath}")
                    .resolveTemplate("filePath", filePath)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {});
            
            results = itemsMap.stream().map(i -> new CTFileAdapter(i)).collect(Collectors.toList());
        } catch (Throwable ex) {
            LOGGER.error("Error :: getFiles api call Collection Id: {} path: {}", collectionId, filePath, ex);
            throw new AppException(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    String.format("Error geting siblings and ancestors for path %s,  collection %s ", filePath, collectionId), ex);
        }
        // Reached only after a successful call, since every failure above throws instead of
        // returning the empty list.
        return results;
    }

}
