/*
 * Turns rows read from browser files into web artifact items for an ingest consumer. A subclass
 * copies a collected file out with extractFileContent, queries the copy with dbConnect, and passes
 * the rows to the process method for their artifact type. Each row is copied, reshaped for its
 * type, tagged, completed by enrichArtifactInfo, and queued unless it has no url or points to a
 * local file or a "place:" entry. The subclass supplies the logger and the mapping of visit codes.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.ingest.BufferedItemIngestConsumer;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Shared part of the browser modules (Chrome, Firefox, Edge, Internet Explorer). The subclasses
 * find the browser files among the collected files and read rows out of them; this class copies a
 * file's content to a temporary file, runs SQLite queries on such copies, and turns the rows into
 * web artifact items (history, downloads, cookies, bookmarks) for the ingest consumer.
 *
 * Row keys are the FieldName names: url, title, dateAccessed, dateCreated (epoch milliseconds),
 * visitType (the browser's own code), visitCount, refURL and path; cookie rows carry the cookie
 * path as url and the domain under "host".
 */
public abstract class WebArtifactExtractorModule {

    /**
     * Cookie rows name the cookie domain under this key.
     */
    private static final String HOST_KEY = "host";

    /**
     * Passed to getVisitType when a row has no visit code; the browser mappings give UNKNOWN for
     * it.
     */
    private static final int NO_VISIT_CODE = -1;

    /**
     * Matches a url that starts with a scheme and a colon not followed by "//" or a digit:
     * "about:blank" and "mailto:a@b" match and have no host, while "example.com:8080/a" does not
     * match, because a digit follows the colon, and is read as host and port.
     */
    private static final Pattern SCHEME_WITHOUT_HOST = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:(?!//)(?!\\d).*");

    /**
     * Temporary copies go to this folder below the collection's temp directory.
     */
    private static final String TEMP_SUB_DIR = "web_artifacts";

    /**
     * Logger of the subclass; every warning and debug message of this class goes to it.
     */
    protected abstract Logger getLogger();

    /**
     * Maps the browser's visit code of a history row to a visit type.
     */
    protected abstract CTWebArtifact.VisitType getVisitType(Integer type);

    /**
     * Copies the collected content of the file to a new temporary file with the given suffix. The
     * caller deletes it.
     *
     * @return the path of the copy, or null when the file has no stored content or its collection
     * is unknown
     */
    protected String extractFileContent(CTFile file, String suffix) throws IOException {
        // A blank MD5 hash is taken as no stored content, so nothing is copied and the caller gets
        // null instead of an exception.
        if (StringUtils.isBlank(file.getMD5Hash())) {
            getLogger().warn("No content stored for {}", file.getPath());
            return null;
        }
        // The collection supplies the temp directory the copy goes to; without it there is nowhere
        // to put the file.
        Optional<Collection> collection = CachedCollections.get().getCollection(file.getCollectionId());
        if (collection.isEmpty()) {
            getLogger().warn("Collection {} of file {} not found", file.getCollectionId(), file.getPath());
            return null;
        }
        // A random UUID name keeps copies of same-named files apart; the suffix is appended
        // unchanged, so ".db" gives "<uuid>.db".
        String tempFilePath = FileUtils.getCollectionTempDir(collection.get(), TEMP_SUB_DIR)
                .resolve(UUID.randomUUID().toString() + suffix).toString();
        try {
            FileUtils.extractFileContent(file, tempFilePath);
        } catch (IOException ex) {
            // A partly written copy is removed before the exception goes on, so a failed call
            // leaves no file for the caller to delete.
            org.apache.commons.io.FileUtils.deleteQuietly(new File(tempFilePath));
            throw ex;
        }
        return tempFilePath;
    }

    /**
     * A progress item that shows the message while the consumer works.
     */
    protected Map<String, Object> getProgressObject(String message) {
        Map<String, Object> progress = new HashMap<>();
        progress.put(FieldName.MESSAGE.toString(), message);
        return progress;
    }

    /**
     * Runs a query on a SQLite file and returns one map per row, keyed by column label. The query
     * is a fixed statement of the calling module.
     */
    protected List<Map<String, Object>> dbConnect(String dbFilePath, String query) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Connection, statement and result set are closed by try-with-resources even when the
        // query fails; the SQLException then reaches the caller and no rows are returned.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(query)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (resultSet.next()) {
                // LinkedHashMap keeps the column order; keys are column labels, so aliases in the
                // query become the FieldName keys, and a label that appears twice keeps only the
                // later column's value.
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Ingests history rows; the visit code of each row becomes its visit type.
     */
    protected void processWebHistory(List<Map<String, Object>> history, CTFile file, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) {
        for (Map<String, Object> row : history) {
            Map<String, Object> artifact = new HashMap<>(row);
            // The raw code is removed first and its mapped name put back under the same key, so no
            // row reaches the consumer with the numeric code; a missing or non-numeric value
            // becomes NO_VISIT_CODE.
            Object visitCode = artifact.remove(FieldName.VISIT_TYPE.toString());
            Integer code = visitCode instanceof Number ? ((Number) visitCode).intValue() : NO_VISIT_CODE;
            artifact.put(FieldName.VISIT_TYPE.toString(), getVisitType(code).name());
            consumeArtifact(CTWebArtifact.ArtifactType.HISTORY, artifact, file, sourceInfo, consumer);
        }
    }

    /**
     * Ingests download rows; "path" is where the download was saved.
     */
    protected void processDownloads(List<Map<String, Object>> downloads, CTFile file, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) {
        for (Map<String, Object> row : downloads) {
            // Each row is copied, so enrichment never changes the caller's rows.
            consumeArtifact(CTWebArtifact.ArtifactType.DOWNLOAD, new HashMap<>(row), file, sourceInfo, consumer);
        }
    }

    /**
     * Ingests cookie rows. The cookie domain (without a leading dot) and the cookie path are
     * joined into the url, e.g. ".example.com" and "/a" give "example.com/a".
     */
    protected void processCookies(List<Map<String, Object>> cookies, CTFile file, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) {
        for (Map<String, Object> row : cookies) {
            Map<String, Object> artifact = new HashMap<>(row);
            // The host key is always removed and so never reaches the consumer; with an empty host
            // the url stays the bare cookie path, such as "/a", in which getHostName finds no
            // host.
            Object hostValue = artifact.remove(HOST_KEY);
            String host = StringUtils.stripStart(Objects.toString(hostValue, "").trim(), ".");
            if (StringUtils.isNotEmpty(host)) {
                String path = Objects.toString(artifact.get(FieldName.URL.toString()), "").trim();
                // A missing path or one without a leading slash gets one, so null gives
                // "example.com/" and "a" gives "example.com/a".
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                artifact.put(FieldName.URL.toString(), host + path);
                // Setting the remote host here stops enrichArtifactInfo from deriving it again
                // from the joined url; the url keeps the domain's case while this value is lower
                // case.
                artifact.put(FieldName.REMOTE_HOST_NAME.toString(), host.toLowerCase(Locale.ENGLISH));
            }
            consumeArtifact(CTWebArtifact.ArtifactType.COOKIE, artifact, file, sourceInfo, consumer);
        }
    }

    protected void processBookmarks(List<Map<String, Object>> bookmarks, CTFile file, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) {
        for (Map<String, Object> row : bookmarks) {
            consumeArtifact(CTWebArtifact.ArtifactType.BOOKMARK, new HashMap<>(row), file, sourceInfo, consumer);
        }
    }

    /**
     * Completes an artifact map before it is ingested: drops empty values and a blank url, turns
     * dates into epoch milliseconds (Long) and the visit count into an Integer, names the remote
     * host of the url, and adds the source info and the user of the browser file.
     */
    protected void enrichArtifactInfo(Map<String, Object> artifact, CTFile file, Map<String, Object> sourceInfo) {
        // Null values are removed first, so a column that was NULL in the database is absent
        // rather than null, and the checks below only see real values.
        artifact.values().removeIf(Objects::isNull);

        Object url = artifact.get(FieldName.URL.toString());
        // A missing or blank url is removed, which is what makes consumeArtifact skip the row; a
        // kept url is trimmed and stored as a String.
        if (url == null || StringUtils.isBlank(url.toString())) {
            artifact.remove(FieldName.URL.toString());
        } else {
            artifact.put(FieldName.URL.toString(), url.toString().trim());
        }

        // Dates may arrive as any number or as digit text; both become Long, and text that is not
        // a whole number drops the key.
        toLong(artifact, FieldName.ACCESS_DATE.toString());
        toLong(artifact, FieldName.CREATE_DATE.toString());
        Object visitCount = artifact.get(FieldName.VISIT_COUNT.toString());
        // Any Number, such as a Long from SQLite, is narrowed to int; a value of another type is
        // left as it is.
        if (visitCount instanceof Number) {
            artifact.put(FieldName.VISIT_COUNT.toString(), ((Number) visitCount).intValue());
        }

        // Only when no host is set yet, so a host taken from a cookie domain is kept; urls without
        // a host add nothing.
        if (!artifact.containsKey(FieldName.REMOTE_HOST_NAME.toString()) && artifact.containsKey(FieldName.URL.toString())) {
            String host = getHostName(artifact.get(FieldName.URL.toString()).toString());
            if (StringUtils.isNotEmpty(host)) {
                artifact.put(FieldName.REMOTE_HOST_NAME.toString(), host);
            }
        }

        // Each artifact gets its own copy of sourceInfo, so later changes to the caller's map do
        // not reach items already queued.
        artifact.put(FieldName.SOURCE_INFO.toString(), new HashMap<>(sourceInfo));
        putIfNotBlank(artifact, FieldName.USER_SID.toString(), file.getUserSID());
        putIfNotBlank(artifact, FieldName.USER_ID.toString(), file.getUserID());
        putIfNotBlank(artifact, FieldName.USER_DOMAIN.toString(), file.getUserDomain());
    }

    /**
     * Tags, enriches and queues one artifact. Artifacts without a url, and local file or Firefox
     * "place:" urls, are skipped.
     */
    private void consumeArtifact(CTWebArtifact.ArtifactType type, Map<String, Object> artifact, CTFile file,
            Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) {
        // The type is set before enrichment so every item carries it, and enrichment must run
        // before the url check because it is what removes blank urls.
        artifact.put(FieldName.TYPE.toString(), type.toString());
        enrichArtifactInfo(artifact, file, sourceInfo);
        // The cast holds because enrichArtifactInfo stores any kept url as a trimmed String.
        String url = (String) artifact.get(FieldName.URL.toString());
        if (url == null) {
            getLogger().debug("Skipping {} without url from {}", type, file.getPath());
            return;
        }
        if (url.startsWith("file://") || url.startsWith("place:")) {
            return;
        }
        consumer.consumeItem(DataTypeName.WEB_ARTIFACT, artifact);
    }

    /**
     * Host part of a url, lower case, without user info and port: "https://u@Example.com:8080/a"
     * gives "example.com", "example.com/a" gives "example.com". Urls of a scheme without host, such
     * as "about:blank" or "file:///c:/a", give null.
     */
    static String getHostName(String url) {
        String rest = url.trim();
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd >= 0) {
            rest = rest.substring(schemeEnd + 3);
        } else if (SCHEME_WITHOUT_HOST.matcher(rest).matches()) {
            return null;
        }
        rest = StringUtils.substringBefore(rest, "/");
        rest = StringUtils.substringBefore(rest, "?");
        rest = StringUtils.substringBefore(rest, "#");
        // The last "@" is used, so a user name that itself contains "@" is dropped whole.
        if (rest.contains("@")) {
            rest = StringUtils.substringAfterLast(rest, "@");
        }
        // "[::1]:80" gives "::1"; without a closing bracket substringBetween gives null, which
        // trimToEmpty below turns into an empty string and so a null result.
        if (rest.startsWith("[")) {
            // IPv6 literal, keep the brackets' content
            rest = StringUtils.substringBetween(rest, "[", "]");
        } else if (rest.contains(":")) {
            // For other hosts everything from the first colon on is the port and is dropped.
            rest = StringUtils.substringBefore(rest, ":");
        }
        // Leading dots are stripped as for cookie domains, and an empty remainder gives null
        // rather than an empty host.
        rest = StringUtils.stripStart(StringUtils.trimToEmpty(rest), ".");
        return rest.isEmpty() ? null : rest.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Converts the value under key to Long in place: numbers are truncated (1.5 gives 1), digit
     * text such as " 42 " gives 42, other text such as "1.5" removes the key, and values of other
     * types are left alone.
     */
    private static void toLong(Map<String, Object> artifact, String key) {
        Object value = artifact.get(key);
        if (value instanceof Number) {
            artifact.put(key, ((Number) value).longValue());
        } else if (value instanceof String) {
            try {
                artifact.put(key, Long.valueOf(((String) value).trim()));
            } catch (NumberFormatException ex) {
                artifact.remove(key);
            }
        }
    }

    private static void putIfNotBlank(Map<String, Object> artifact, String key, String value) {
        // A value already in the artifact wins, so a user field that came with the row is not
        // replaced by the file's, and blank values from the file are never added.
        if (StringUtils.isNotBlank(value) && !artifact.containsKey(key)) {
            artifact.put(key, value);
        }
    }
}
