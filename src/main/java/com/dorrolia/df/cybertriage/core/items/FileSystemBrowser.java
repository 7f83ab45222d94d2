package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Interface for getting file/folders for a given parent
 * 
 */
public interface FileSystemBrowser {
    
    //Get the files under the given parent object
    List<CTFileAdapter> getDescendantFiles(@NotNull @Positive @PathParam("collectionId") Long collectionId, 
            @QueryParam("parentId") Long parentObjectId) throws AppException;
    
    //path is the object path of a file in the collection
    List<CTFileAdapter> getSiblingsAncestorsAndFile(@NotNull @Positive @PathParam("collectionId") Long collectionId, 
            @QueryParam("path") String filePath) throws AppException;
    
    /**
     * Every call returns the same instance, chosen on the first call.
     */
    public static FileSystemBrowser getInstance()  {
        return   FileSystemBrowser.Holder.instance;
    }

    /**
     * Holder idiom: the runtime config must be loaded before the first getInstance call, and class
     * initialization makes the choice thread-safe.
     */
    static class Holder {
        static final FileSystemBrowser instance ;
        static {
            // CLIENT mode browses over REST; any other mode reads local data.
            instance = (LocalRuntimeConfigMgr.getRuntimeConfig().getMode()==RuntimeMode.CLIENT)? new FileSystemBrowserClientImpl():new FileSystemBrowserServerImpl();
        }
    }
}
