/*
 * Serves two JSON endpoints for browsing the file tree of a collection's disk image in its TSK
 * case database. Both first check that the collection is in CachedCollections. Browse-by-pid lists
 * the direct children of one object. Browse-by-path lists a file's siblings, then its ancestors
 * upward, then the file system that holds them. A missing parent id, or a blank or "/" path, lists
 * the image's file systems instead. Each node becomes a CTFileAdapter whose parentObjectId lets
 * the client rebuild the tree. File systems get volume labels kept in per-instance state.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.Content;
import org.sleuthkit.datamodel.Directory;
import org.sleuthkit.datamodel.FileSystem;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Path("/api/files")
public class FileSystemBrowserServerImpl implements FileSystemBrowser {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemBrowserServerImpl.class);
    private int volumeCount = 1;
    /**
     * Maps a file system's image offset to its "volN" label, so the same offset keeps the same
     * label across calls on this instance; volumeCount starts at 1, so the first label is "vol1".
     */
    private final Map<Long, String> volumeName = new HashMap<>();

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/browse-by-pid")
    @Produces("application/json")
    public List<CTFileAdapter> getDescendantFiles(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("parentId") Long parentObjectId) throws AppException {

        // Rejects unknown collections with 404 before touching the case database.
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                        "Session " + collectionId + " not found"));

        try {
            List<CTFileAdapter> filesList = getChildFiles(collectionId, parentObjectId);
            return filesList;
        } catch (Throwable ex) {
            LOGGER.error("Unknown error occurred ", ex);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), String.format(
                    "Error geting descendant files for object id %d,  session %d ",
                    parentObjectId, collectionId), ex);
        }

    }

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/browse-by-path")
    @Produces("application/json")
    public List<CTFileAdapter> getSiblingsAncestorsAndFile(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("path") String filePath) throws AppException {

        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                        "Session " + collectionId + " not found"));
        // StringUtils.trim keeps a null path null, and getSiblingFilesAtPath treats null like a
        // blank path.
        filePath = StringUtils.trim(filePath);
        try {
            List<CTFileAdapter> filesList = getSiblingFilesAtPath(collectionId, filePath);
            return filesList;
        } catch (Throwable ex) {
            LOGGER.error("Unknown error occurred ", ex);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), String.format(
                    "Error geting siblings and ancestors for path %s,  session %d ",
                    filePath, collectionId), ex);
        }
    }

    /**
     * File systems with no children are left out, because the mapper returns null for them.
     */
    private List<CTFileAdapter> getFileSystems(SleuthkitCase tskCase, Long sessionId) throws TskCoreException {
        List<CTFileAdapter> filesList = new ArrayList<>();
        Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(sessionId);
        for (FileSystem fileSystem : tskCase.getImageFileSystems(image)) {
            CTFileAdapter file = mapFileSystemToFileAdapter(sessionId, fileSystem);
            if (Objects.nonNull(file)) {
                filesList.add(file);
            }
        }
        return filesList;
    }

    /**
     * The entry's recordId is the id of the file system's first child, so browsing into it by pid
     * lists that child's children; returns null when there is no child to point at.
     */
    private CTFileAdapter mapFileSystemToFileAdapter(Long sessionId, FileSystem fileSystem) throws TskCoreException {

        CTFileAdapter file = new CTFileAdapter((Collection) CachedCollections.get().getCollection(sessionId).orElseThrow(
                () -> new IllegalStateException("Collection not found. id" + sessionId)));
        // For example, a file system named "data" at a new offset with 2147483648 bytes becomes
        // "data vol1 (2.0 GB)"; a blank name drops the first part, giving "vol1 (2.0 GB)".
        file.setName(String.format("%s%s (%s)",
                StringUtils.isNotBlank(fileSystem.getName()) ? fileSystem.getName() + " " : "",
                getVolumeName(fileSystem.getImageOffset()),
                humanReadableByteCount(fileSystem.getSize())));
        file.setStyleClass("diskImageIcon");
        file.setObjectType(DataTypeName.FILE_SYSTEM);
        List<Content> children = fileSystem.getChildren();
        if (!children.isEmpty()) {
            file.setRecordId(children.get(0).getId());
        } else {
            return null;
        }
        return file;
    }

    /**
     * If offsets 0 and 1048576 are seen in that order, they get "vol1" and "vol2", and asking for
     * 0 again still returns "vol1".
     */
    private String getVolumeName(long imageOffset) {
        if (volumeName.containsKey(imageOffset)) {
            return volumeName.get(imageOffset);
        }
        volumeName.put(imageOffset, "vol" + volumeCount++);
        return volumeName.get(imageOffset);
    }

    /**
     * Sizes strictly between -1000 and 1000 print as bytes, so 512 gives "512 B"; anything else is
     * divided by 1024^3, so 2147483648 gives "2.0 GB" and 5000 gives "0.0 GB".
     */
    private String humanReadableByteCount(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        return String.format("%.1f GB", bytes / (1024 * 1024 * 1024.0)); // GB
    }

    /**
     * A null parent id means the tree root. Otherwise only the AbstractFile children of the object
     * are listed, each tagged with that object as parent. An id that resolves to no file gives an
     * empty list, and so does a TskCoreException.
     */
    public List<CTFileAdapter> getChildFiles(Long collectionId, Long parentObjectId) {
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            if (Objects.isNull(parentObjectId)) {
                return getFileSystems(caseDb, collectionId);

            }
            List<CTFileAdapter> filesList = new ArrayList<>();

            AbstractFile af = caseDb.getAbstractFileById(parentObjectId);
            if (Objects.nonNull(af)) {
                for (Content content : af.getChildren()) {
                    if (content instanceof AbstractFile) {
                        CTFileAdapter file = mapAbstractFileToFileAdapter(collectionId, content, parentObjectId);
                        filesList.add(file);
                    }
                }
            }
            return filesList;

        } catch (TskCoreException tskCoreEx) {
            LOGGER.error("TSK Core ex ", tskCoreEx);
            return Collections.EMPTY_LIST;
        }
    }

    private CTFileAdapter mapAbstractFileToFileAdapter(Long sessionId, Content content, Long parentObjectId) {
        CTFileAdapter file = new CTFileAdapter((Collection) CachedCollections.get().getCollection(sessionId).orElseThrow(
                () -> new IllegalStateException("Collection not found. id" + sessionId)));
        // A name that is blank after trimming is stored as an empty string; any other name is kept
        // untrimmed.
        file.setName(StringUtils.isNotBlank(content.getName().trim()) ? content.getName() : "");
        file.setRecordId(content.getId());
        file.setParentObjectId(parentObjectId);

        // The ALLOC name flag separates allocated entries from deleted ones, which get the deleted
        // icon variants.
        boolean isAllocated = ((AbstractFile) content).isDirNameFlagSet(TskData.TSK_FS_NAME_FLAG_ENUM.ALLOC);

        // Only File and Directory get a style class and creation time; other AbstractFile kinds
        // keep the adapter defaults.
        if (content instanceof org.sleuthkit.datamodel.File) {
            file.setStyleClass(isAllocated ? "fileIcon" : "fileDeletedIcon");
            // getCrtime is in epoch seconds, so it is multiplied by 1000 to give milliseconds.
            file.setCrtime(((org.sleuthkit.datamodel.File) content).getCrtime() * 1000);
        }
        if (content instanceof Directory) {
            file.setStyleClass(isAllocated ? "folderIcon" : "folderDeletedIcon");
            file.setCrtime(((Directory) content).getCrtime() * 1000);
        }
        return file;
    }

    /**
     * Returns the children of the file's parent directory, then each ancestor from the nearest
     * upward, then the containing file system with parentObjectId -1. If the file does not exist,
     * the nearest existing ancestor directory takes its place and that directory's own children
     * are listed.
     */
    public List<CTFileAdapter> getSiblingFilesAtPath(Long collectionId, String filePath) {
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            if (StringUtils.isBlank(filePath) || filePath.equals("/")) {
                return getFileSystems(caseDb, collectionId);
            }
            List<CTFileAdapter> filesList = new ArrayList<>();
            FileUtils.FileLocation fileLocation = FileUtils.getFileLocation(filePath);
            String fileName = fileLocation.getFileName();
            String parentDirPath = fileLocation.getParentPath();

            List<AbstractFile> afList = new ArrayList<>();
            afList.addAll(findFiles(caseDb, collectionId, fileName, parentDirPath));
            Content currentNode;

            if (afList.isEmpty()) {
                // file not found: fall back to the nearest existing ancestor directory
                afList.addAll(resolveParentDirectory(caseDb, collectionId, parentDirPath));

                if (afList.isEmpty()) {
                    // path is invalid.
                    return Collections.EMPTY_LIST;
                }

                // The found ancestor becomes the node whose children are listed, so the response
                // shows the deepest directory that exists.
                AbstractFile aFile = afList.get(0);
                currentNode = aFile;

            } else {
                // file has a parent. 
                AbstractFile aFile = afList.get(0);

                // Only the first match is used; its parent's children are the siblings, and they
                // include the file itself.
                currentNode = aFile.getParent();
            }
            List<Content> siblings = currentNode.getChildren();
            Long parentObjectId = currentNode.getId();
            // A blank-named node still gives the siblings their parent id, but the upward walk
            // starts at its own parent, so the blank node never appears among the ancestors.
            if (StringUtils.isBlank(currentNode.getName())) {
                parentObjectId = currentNode.getId();
                currentNode = currentNode.getParent();

            }

            for (Content content : siblings) {
                if (content instanceof AbstractFile) {
                    CTFileAdapter file = mapAbstractFileToFileAdapter(collectionId, content, parentObjectId);
                    filesList.add(file);
                }
            }
            // walk backwards. and add parents. 
            while (Objects.nonNull(currentNode)) {
                // Each pass adds currentNode as an ancestor entry and moves up one level, so
                // ancestors follow the siblings, nearest first.
                Content parentFileNode = currentNode;
                // Reaching a FileSystem ends the walk. Setting currentNode to null makes the while
                // test fail. The file system is added only if it has a child.
                if (parentFileNode instanceof FileSystem) {
                    // we are at the root, -level.
                    CTFileAdapter filesystem = mapFileSystemToFileAdapter(collectionId, (FileSystem) parentFileNode);
                    if (Objects.nonNull(filesystem)) {
                        // these filesystems were not actually children of the file, they are not siblings
                        filesystem.setParentObjectId(-1L);
                        filesList.add(filesystem);
                    }

                    currentNode = null;
                    continue;

                }
                Long pObjId = null;
                currentNode = parentFileNode.getParent();
                // A blank-named parent is skipped here too: its id becomes this ancestor's parent
                // id, and the walk goes on from the node above it. Otherwise the parent id is the
                // id of the node one level up.
                if (StringUtils.isBlank(currentNode.getName())) {
                    pObjId = currentNode.getId();
                    currentNode = currentNode.getParent();

                }
                pObjId = Objects.nonNull(pObjId) ? pObjId : currentNode.getId();
                CTFileAdapter pfolder = mapAbstractFileToFileAdapter(collectionId, parentFileNode, pObjId);
                filesList.add(pfolder);
            }

            return filesList;

        } catch (TskCoreException tskCoreEx) {
            LOGGER.error("TSK Core ex ", tskCoreEx);
            return Collections.EMPTY_LIST;
        }

    }

    /**
     * Keeps only the results whose parent path equals parentDirPath, ignoring case, so a name
     * match under any other path does not count.
     */
    private List<AbstractFile> findFiles(SleuthkitCase caseDb, Long collectionId, String fileName, String parentDirPath) throws TskCoreException {

        Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
        List<AbstractFile> tskFindResults = caseDb.findFiles(image, fileName, parentDirPath);
        return tskFindResults.stream().filter(f -> StringUtils.equalsIgnoreCase(f.getParentPath(), parentDirPath)).collect(Collectors.toList());

    }

    /**
     * Climbs the path one level per call, looking up each ancestor directory by its name and
     * parent path, and returns the first level that exists. A path of "/" stops the climb with an
     * empty list, and so does a TskCoreException, which is logged only at debug level.
     */
    private List<AbstractFile> resolveParentDirectory(SleuthkitCase caseDb, Long collectionId, String parentDirPath) {

        if (parentDirPath.equals("/")) {
            return Collections.EMPTY_LIST;
        }
        try {
            FileUtils.FileLocation fileLocation = FileUtils.getFileLocation(parentDirPath);

            List<AbstractFile> foundFiles = findFiles(caseDb, collectionId, fileLocation.getFileName(), fileLocation.getParentPath());
            if (!foundFiles.isEmpty()) {
                return foundFiles;
            }

            return resolveParentDirectory(caseDb, collectionId, fileLocation.getParentPath());

        } catch (TskCoreException ex) {
            LOGGER.debug("TSK Core ex ", ex);
            return Collections.EMPTY_LIST;
        }

    }

}
