package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.CollectionDataSource;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.ws.rs.core.StreamingOutput;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;

/**
 * This class provides APIs for placing streams to disk for further parsing
 *
 */
public class FileUtils {

    /**
     * Split the given full file path into name and parent directory path
     *
     * @param path full file path
     *
     * @return Pair path file name, parent dir
     */
    public static Pair<String, String> splitPath(String path) {

        // An empty or null path gives ("", "/"). The parent is returned without a trailing slash,
        // e.g. "/a/b.txt" gives ("b.txt", "/a") and "/x" gives ("x", "").
        String fileName = "";
        String parentPath = "/";
        if (StringUtils.isNotEmpty(path)) {
            // Every name must have a '/' character in it.
            int lastIndex = path.lastIndexOf("/");
            // A path with no slash or ending in a slash is kept whole as the file name with "/" as
            // parent, e.g. "/a/" gives ("/a/", "/").
            if (lastIndex > -1 && (lastIndex + 1) < path.length()) {
                fileName = path.substring(lastIndex + 1, path.length());
                parentPath = path.substring(0, lastIndex);
            } else {
                fileName = path;
            }
        }

        return Pair.of(fileName, parentPath);
    }

    /**
     * Create file location object
     *
     * @param path file path
     *
     * @return FileLocation
     */
    public static FileLocation getFileLocation(String path) {
        return new FileLocation(path);
    }

    public static boolean isUNCPath(String path) {
        // A null path throws NullPointerException.
        return path.startsWith("//");
    }

    /**
     *
     * Given a $SI[....] ntfs timestamp string return the appropriate activity description (eg
     * "File Created" or "File Modified").
     *
     * @param inp
     *
     * @return
     */
    public static String getPriorityDescr(String inp) {

        // Tokens are split on single spaces. The $SI form reads the third token and every other
        // form reads the first. Fewer tokens than that throws ArrayIndexOutOfBoundsException.
        if (inp.startsWith("$SI[....]")) {
            return inferDesc(inp.split(" ")[2]);
            //special case of $SI.  Need to check other timestamps in this very weird case
        } else {
            return inferDesc(inp.split(" ")[0]);
        }
    }

    /**
     * Order matters: B is checked before M, C and A, so a token holding several letters maps to
     * the first match, e.g. "MACB" gives "File Created". No letter gives "".
     */
    private static String inferDesc(String inp) {
        if (inp.contains("B")) {
            return ("File Created");
        } else if (inp.contains("M")) {
            return ("File Modified");
        } else if (inp.contains("C")) {
            return ("File Changed");
        } else if (inp.contains("A")) {
            return ("File Accessed");
        } else {
            return ("");
        }
    }

    /**
     * Get a sanitized unique linux file name that has the full file path name
     *
     * @param parentFolderPath temporary location of parent
     * @param candidateName    candidate name
     *
     * @return full path name
     */
    public static Path getFilesystemSafeUniqueName(String parentFolderPath, String candidateName, String postfix) {

        // A blank postfix becomes "" so that concatenation never appends "null".
        String cleanPostFix = StringUtils.isNotBlank(postfix) ? postfix : "";
        String dbName = getFilesystemSafeName(candidateName);
        // The suffix is added after sanitizing and truncation, so a 47-character name can grow by
        // "_99" or by "_" plus a 36-character UUID, before the postfix.
        Path filePath = Paths.get(parentFolderPath, dbName + cleanPostFix);

        if (filePath.toFile().exists()) {
            // Tries name_1 through name_99 in order, then up to 199 random UUID suffixes, then
            // gives up with IllegalStateException.
            for (int i = 1; i < 100; i++) {
                String _cname = dbName + "_" + i;
                Path _fP = Paths.get(parentFolderPath, _cname + cleanPostFix);
                if (!_fP.toFile().exists()) {
                    return _fP;
                }
            }
            //just try something random and hope that it is unique
            for (int i = 1; i < 200; i++) {
                UUID uuid = UUID.randomUUID();
                String randomStr = uuid.toString();
                String _cname = dbName + "_" + randomStr;
                Path _fP = Paths.get(parentFolderPath, _cname + cleanPostFix);
                if (!_fP.toFile().exists()) {
                    return _fP;
                }
            }

            throw new IllegalStateException("Unable to find unique name for" + candidateName);

        }

        return filePath;

    }

    /**
     * Returns name, or the first of "2_name", "3_name", ... that usedNames does not hold yet, and
     * adds it to usedNames, so files with the same name from different folders stay distinct.
     */
    public static String getUniqueName(String name, Set<String> usedNames) {
        String uniqueName = name;
        for (int i = 2; !usedNames.add(uniqueName); i++) {
            uniqueName = i + "_" + name;
        }
        return uniqueName;
    }

    /**
     * Create a filesystem-safe name from the given candidate string.
     * <p>
     * Rules for the resulting name:
     * Cannot have 'space' or '/' or '?' or ':' or quotes or backslash.
     * Must start with a letter or '_'.
     * Cannot contain any non-ASCII or control characters.
     * No Capital letters.
     * At most 47 characters, leaving room for a uniqueness suffix.
     *
     * @param inp The original string that IS NOT filesystem compatible.
     *
     * @return The filesystem safe string - db safe string.
     */
    public static String getFilesystemSafeName(String inp) {
        String dbName;
        // A null input throws NullPointerException. An empty input becomes "_".
        if (!inp.isEmpty()) {
            //Non ASCII character (unicode) and make them _
            dbName = inp.replaceAll("[^\\p{ASCII}]", "_");
            //Control characters
            dbName = dbName.replaceAll("[\\p{Cntrl}]", "_");
            //Other characters not allowed in names
            dbName = dbName.replaceAll("[ /?:'\"\\\\]", "_");
            //No capital letters.
            dbName = dbName.toLowerCase();
            //Names must start with a letter or an underscore.
            if (dbName.length() > 0 && !Character.isLetter(dbName.codePointAt(0)) && dbName.codePointAt(0) != '_') {
                dbName = "_" + dbName;
            }
            //Truncate name to 47 characters if over 47 characters.
            if (dbName.length() > 47) {
                dbName = dbName.substring(0, 47);
            }
        } else {
            dbName = "_";
        }

        return dbName;
    }

    /**
     * Unlike splitPath, the parent here keeps its trailing slash and a trailing slash on the input
     * is dropped first. "/a/b/" gives parent "/a/" and name "b". "/" gives parent "/" and name "".
     * A path with no slash gives parent "" and the whole path as name. A null path throws
     * NullPointerException.
     */
    public static class FileLocation {

        private String filePath;
        private String fileName;
        private String parentPath;

        public FileLocation(String filePath) {
            this.filePath = filePath;
            splitPath();
        }

        private void splitPath() {
            if (filePath.equals("/")) {
                parentPath = "/";
                fileName = "";
            } else {
                // Every name must have a '/' character in it.
                int lastSlash = filePath.lastIndexOf('/');
                if (lastSlash == filePath.length() - 1) {
                    //This is a special case when path ends with a slash, we need to find last part of the string
                    filePath = filePath.substring(0, lastSlash);
                    lastSlash = filePath.lastIndexOf('/');
                }
                parentPath = filePath.substring(0, lastSlash + 1);
                fileName = filePath.substring(lastSlash + 1);
            }
        }

        public String getFileName() {
            return fileName;
        }

        public String getParentPath() {
            return parentPath;
        }
    }

    public static boolean isMinIngestDiskSpaceAvailable() {
        long freeSpace = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath()).toFile().getFreeSpace();
        // The L on the last factor makes the product a long: 1024*1024*1024 fits in an int, but
        // times 3 it would overflow. The threshold is 3,221,225,472 bytes, and it must be strictly
        // exceeded.
        return (freeSpace > 1024 * 1024 * 1024 * 3L);
    }

    /**
     * Stream incoming InputStream to disk in the given CollectionDataSource.
     *
     * @param currentCollection
     * @param datasource
     * @param from New stream of data
     * @param sessionActivity   Activity to keep client alive
     *
     * @throws AppException
     * @throws IOException
     */
    public static void stageJSONToDisk(Collection currentCollection, CollectionDataSource datasource, InputStream from, SessionActivity sessionActivity) throws AppException, IOException {

        // The state is set to in-progress before any byte is read. It becomes complete only on end
        // of stream.
        SessionTasksAdmin.sessionActivityStart(sessionActivity);
        IncidentManager.getInstance().setCollectionJobStatus(
                datasource.getCollectionId(),
                FieldName.COLLECTION_STATE.toString(),
                SessionState.STREAM_TO_DISK_IN_PROGRESS.toString());

        byte[] buf = new byte[8192];

        // The true flag turns on sync flush, so each flush() pushes the compressed bytes received
        // so far through the buffer to the file.
        try (GZIPOutputStream to = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(datasource.getFQCollectionDSPath().toFile())), true)) {

            while (true) {

                int r = from.read(buf);
                if (r == -1) {
                    IncidentManager.getInstance().setCollectionJobStatus(
                            datasource.getCollectionId(),
                            FieldName.COLLECTION_STATE.toString(),
                            SessionState.STREAM_TO_DISK_COMPLETE.toString());

                    break;
                }

                to.write(buf, 0, r);
                to.flush();

                // Pulsing after every chunk keeps the session alive during a long transfer.
                sessionActivity.pulse();
            }
        } catch (Throwable ex) {
            LoggerFactory.getLogger(FileUtils.class.getName()).error("Collection from Host: {} ts: {} id: {} failed. End of stream char was never receieved.",
                    currentCollection.getHostName(), currentCollection.getTimestamp(), currentCollection.getCollectionId(), ex);
            IncidentManager.getInstance().setCollectionJobStatus(
                    datasource.getCollectionId(),
                    FieldName.COLLECTION_STATE.toString(),
                    SessionState.ERROR.toString());
            throw ex;

        } finally {
            // The session activity is ended on every path, success or failure.
            SessionTasksAdmin.sessionActivityEnd(sessionActivity);

        }

    }

    /**
     * Stream incoming InputStream to disk in the given CTFile to target path.
     *
     * @param file             incident CTFile to extract from fileserver
     * @param exportedFilePath destination
     *
     */
    public static final void extractFileContent(CTFile file, String exportedFilePath) throws FileNotFoundException, IOException {
        // The destination file is created or truncated, and it is closed even when extraction
        // fails.
        try (FileOutputStream fos = new FileOutputStream(exportedFilePath)) {

            extractFileContent(fos, file);
        }
    }

    /**
     * Stream incoming CTFile to output stream.
     *
     *
     * @param out  destination
     * @param file incident CTFile to extract from fileserver
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static final void extractFileContent(OutputStream out, CTFile file) throws FileNotFoundException, IOException {
        try {
            FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
            StreamingOutput streamingFileContent = fileDataClient.getFilecontentStream(file.getMD5Hash());
            // Stored content is inflated on its way into out.
            streamingFileContent.write(new InflaterOutputStream(out));
        } catch (AppException ex) {
            // AppException from the client is wrapped so callers only handle IOException.
            throw new IOException(ex);
        }

    }

    /**
     * Add file into existing zipfile with the password protection.
     *
     * @param zipFile       destination
     * @param zipParameters ZipParameters
     * @param file          incident CTFile to be zipped
     *
     * @throws IOException
     */
    public static final void zipFileWithPassword(ZipFile zipFile, ZipParameters zipParameters, CTFile file) throws IOException {

        // The whole inflated file is held in memory before it is added, so memory use grows with
        // file size.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        extractFileContent(os, file);
        ByteArrayInputStream input = new ByteArrayInputStream(os.toByteArray());

        zipFile.addStream(input, zipParameters);
    }

    /**
     * Get temporary dir for given incidentId.
     *
     * @param incidentId Incident Id
     *
     * @return temporary dir
     *
     * @throws IOException
     */
    public static final Path getIncidentTempDir(Long incidentId) throws IOException {

        // An unknown incident id throws IllegalStateException before any directory is created.
        Incident incident = CachedIncidents.get().getIncident(incidentId)
                .orElseThrow(() -> new IllegalStateException("Incident Id " + incidentId + " not found"));

        String incidentTempFolderPath = new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator).append("var").append(File.separator).append("temp")
                .append(File.separator).append(incident.getDatabaseFolderName()).toString();
        Path tempPath = Paths.get(incidentTempFolderPath);
        // createDirectories succeeds when the directory already exists, so repeated calls return
        // the same path.
        Files.createDirectories(tempPath);
        return tempPath;
    }

    /**
     * Get temporary dir for given collection.
     *
     * @param collection Collection
     * @param subdirs    subdirs to append after collection dir
     *
     * @return temporary dir
     *
     * @throws IOException
     */
    public static final Path getCollectionTempDir(Collection collection, String... subdirs) throws IOException {

        Incident incident = CachedIncidents.get().getIncident(collection.getIncidentId())
                .orElseThrow(() -> new IllegalStateException("Incident Id " + collection.getIncidentId() + " not found"));

        String tempPathString = new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator).append("var").append(File.separator).append("temp")
                .append(File.separator).append(incident.getDatabaseFolderName())
                .append(File.separator).append(collection.getCollectionId()).toString();

        // Subdirs are appended in order, e.g. ("a", "b") gives .../<collectionId>/a/b. With none,
        // the collection directory itself is returned.
        for (String subdir : subdirs) {
            tempPathString = tempPathString.concat(File.separator).concat(subdir);
        }
        Path tempPath = Paths.get(tempPathString);
        Files.createDirectories(tempPath);
        return tempPath;
    }

    /**
     * Recursively deletes incident temporary directory.
     *
     * @param incidentName incident name
     *
     * @throws IOException
     */
    public static void deleteIncidentTempDir(String incidentName) throws IOException {
        // Development builds keep their temp directories.
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            return;
        }
        String incidentTempFolderPath = new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator).append("var").append(File.separator).append("temp")
                .append(File.separator).append(FileUtils.getFilesystemSafeName(incidentName)).toString();
        File incidentTempDir = new File(incidentTempFolderPath);
        if (incidentTempDir.exists()) {
            // deleteQuietly reports no failure, so a directory that cannot be removed is left
            // silently.
            org.apache.commons.io.FileUtils.deleteQuietly(incidentTempDir);
        }

    }

    /**
     * Recursively deletes collection temporary directory.
     *
     * @param collection collection
     *
     * @throws IOException
     */
    public static void deleteCollectionTempDir(Collection collection) throws IOException {
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            return;
        }
        // This directory is named <safe host name>_<timestamp> under the safe incident name.
        String collectionTempPathString = new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator).append("var").append(File.separator).append("temp")
                .append(File.separator).append(FileUtils.getFilesystemSafeName(collection.getIncidentName()))
                .append(File.separator).append(FileUtils.getFilesystemSafeName(collection.getHostName()))
                .append("_").append(collection.getTimestamp()).toString();
        File collectionTempDir = new File(collectionTempPathString);
        if (collectionTempDir.exists()) {
            org.apache.commons.io.FileUtils.deleteQuietly(collectionTempDir);
        }

    }
}
