/*
 * Serves a JSON REST API that matches the hash signatures of one collection against per-type
 * signature tables in an analytics database, and reports how many other hosts saw each hash,
 * overall and within the same incident, and how many of those rows are notable. getCorrelationInfo
 * and getCorrelationDetails both go through queryCorrelationData, which runs fixed-size batched IN
 * queries and groups the rows by hash. getCorrelationInfo also reads every collection from the
 * system database so that collections can be merged into hosts. getBadSignatures does a
 * count-then-detail lookup in two phases, and deleteCorrelationInfo clears one collection from
 * every signature table. The GET endpoints check an MD5 and build a JSON body by hand, and all
 * database methods share the two providers fetched once per instance.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.Md5HashUtil;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/correlation")
public class CorrelationQueryManagerServerImpl implements CorrelationQueryManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(CorrelationQueryManagerServerImpl.class);
    /**
     * Used between the pieces of the hand-built JSON in getAndFormatResponse, so the output's line
     * breaks follow the host platform.
     */
    private final static String SEP = System.getProperty("line.separator");
    /**
     * The query templates below read this value while the class loads, because it is declared
     * before them. Each template therefore holds exactly 150 placeholders, and every batch loop
     * must bind all of them. Changing this field at runtime would make the partition size disagree
     * with the placeholder count already built into the templates.
     */
    private static int MAX_BATCH_SIZE = 150;
    /**
     * The <TABLE_NAME> token is replaced with the signature type's table name. Parameter 1 is the
     * collection to leave out, and parameters 2 to 151 are the hashes. DISTINCT removes duplicate
     * rows for the same collection, incident, hash and score.
     */
    private static String HASH_SEARCH_QUERY_TEMPLATE =
            "SELECT DISTINCT " + FieldName.COLLECTION_ID.toString() + ", " + FieldName.INCIDENT_ID.toString() + ", "
                    + FieldName.SIGNATURE.toString() + ", " + FieldName.SIGNIFICANCE.toString() + ", " + FieldName.PRIORITY.toString()
                    + ", " + FieldName.USER_COMMENT.toString() + " FROM " + "<TABLE_NAME>" + " WHERE "
                    + FieldName.COLLECTION_ID.toString() + " <>  ?  AND " + FieldName.SIGNATURE.toString()
                    + " IN ( " + Stream.generate(() -> " ?").limit(MAX_BATCH_SIZE).collect(Collectors.joining(",")) + " )  "
                    + " ORDER BY " + FieldName.SIGNIFICANCE.toString();
    /**
     * Its single parameter is the collection id whose rows are removed from the table named by
     * <TABLE_NAME>.
     */
    private static String DELETE_CORRELATION_QUERY_TEMPLATE =
            "DELETE FROM " + "<TABLE_NAME>" + " WHERE " + FieldName.COLLECTION_ID.toString() + " = ? ";
    /**
     * Counts the matching rows per signature, skipping rows whose incident and collection both
     * equal the caller's. Parameter 1 is the incident, 2 the collection, 3 the significance, and 4
     * to 153 the signatures. A row from the same collection id under a different incident is still
     * counted.
     */
    private static final String CORRELATION_BAD_ITEM_SIGNATURE_COUNT_QUERY =
            "SELECT " + FieldName.SIGNATURE.toString() + ", count(signature) as count " + " FROM " + "<TABLE_NAME>"
                    + " WHERE NOT (" + FieldName.INCIDENT_ID.toString()
                    + " = ? AND " + FieldName.COLLECTION_ID.toString() + " = ?) AND " + FieldName.SIGNIFICANCE.toString() + " = ? AND "
                    + FieldName.SIGNATURE.toString() + " IN ( "
                    + Stream.generate(() -> " ?").limit(MAX_BATCH_SIZE).collect(Collectors.joining(",")) + " ) GROUP BY " + FieldName.SIGNATURE.toString();

    /**
     * Applies the same filter as the count query but returns at most one whole row. The row chosen
     * is the one with the highest collection id, and the highest incident id within that
     * collection.
     */
    private static final String CORRELATION_BAD_ITEM_QUERY =
            "SELECT * " + " FROM " + "<TABLE_NAME>" + " WHERE NOT (" + FieldName.INCIDENT_ID.toString()
                    + " = ? AND " + FieldName.COLLECTION_ID.toString() + " = ?) AND " + FieldName.SIGNIFICANCE.toString() + " = ? AND "
                    + FieldName.SIGNATURE.toString() + " IN ( "
                    + Stream.generate(() -> " ?").limit(MAX_BATCH_SIZE).collect(Collectors.joining(",")) + " ) "
                    + "ORDER BY " + FieldName.COLLECTION_ID.toString() + " DESC, " + FieldName.INCIDENT_ID.toString() + " DESC LIMIT 1";

    /**
     * Pairs every collection with its incident so that a host identity can be built from the
     * incident name and the collection host name.
     */
    private static final String HOST_NAME_Q = "SELECT i.incident_id, c.collection_id, i.name as incident_name, c.hostname AS collection_name " +
            " FROM ct_collection c  JOIN ct_incident i ON c.incident_id = i.incident_id ";

    /**
     * Splits the hashes into slices of MAX_BATCH_SIZE and runs one query per slice. For example,
     * 320 hashes run as slices of 150, 150 and 20. The result is keyed by hash, and hashes with no
     * matching row are absent from the map.
     */
    private Map<String, List<QueryResult>> queryCorrelationData(final SignatureType signatureType, final Long collectionId, List<String> hashes) throws TskCoreException {
        String query = HASH_SEARCH_QUERY_TEMPLATE.replace("<TABLE_NAME>", signatureType.getTableName());
        List<List<String>> batch = Lists.partition(new ArrayList<>(hashes), MAX_BATCH_SIZE);
        List<QueryResult> queryResults = new ArrayList<>();
        for (List<String> batchHashes : batch) {
            if (batchHashes.isEmpty()) {
                continue;
            }
            // The analytics provider binds the statement through the first lambda and turns the
            // result set into a list through the second. The lists from all slices are added to
            // queryResults.
            queryResults.addAll(analyticsDBProvider.executeQueryStatement(query,
                    ps -> {
                        ps.setLong(1, collectionId);
                        for (int i = 0; i < batchHashes.size(); i++) {
                            ps.setString(i + 2, batchHashes.get(i));
                        }
                        // Pad the unused placeholders with the first hash
                        for (int i = batchHashes.size(); i < MAX_BATCH_SIZE; i++) {
                            // The SQL always has 150 IN slots, so leftover slots repeat a hash
                            // from the same slice. A repeated value in IN matches no extra rows.
                            // For example, a slice of 20 binds parameters 2 to 21 to its hashes
                            // and parameters 22 to 151 to its first hash.
                            ps.setString(i + 2, batchHashes.get(0));
                        }
                    },
                    resultSet -> {
                        List<QueryResult> _entries = new ArrayList<>();
                        while (resultSet.next()) {
                            _entries.add(new QueryResult(resultSet.getLong(FieldName.COLLECTION_ID.toString()),
                                    resultSet.getLong(FieldName.INCIDENT_ID.toString()),
                                    resultSet.getString(FieldName.SIGNATURE.toString()),
                                    resultSet.getInt(FieldName.SIGNIFICANCE.toString()),
                                    resultSet.getInt(FieldName.PRIORITY.toString()),
                                    resultSet.getString(FieldName.USER_COMMENT.toString())));
                        }
                        return _entries;
                    }
            ));
        }

        // groupingBy keys each list by the hash text from the database. Callers look up each
        // requested hash in this map and use getOrDefault for hashes with no rows.
        return queryResults.stream().collect(Collectors.groupingBy(QueryResult::getSignatureHash));
    }

    @Override
    @POST
    @Timed
    @Path("query-signature/{sigType}")
    public List<CorrelationInfo> getCorrelationInfo(
            @NotNull @PathParam("sigType") SignatureType signatureType,
            @NotNull @FormParam("incidentId") Long incidentId,
            @NotNull @Positive @FormParam("collectionId") Long collectionId,
            @FormParam("hashes") List<String> hashes) throws AppException {
        List<CorrelationInfo> results = new ArrayList<>();
        // An empty hash list returns an empty result before the incident and collection are
        // checked, so no 404 is raised in that case.
        if (hashes.isEmpty()) {
            return results;
        }
        CachedIncidents.get().getIncident(incidentId)
                .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));
        CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new AppException(404, "Collection " + collectionId + " not found"));


        // Any error from here on is caught below and only logged. The caller then gets whatever
        // entries were added before the error.
        try {
            AtomicLong totalHostCntGlobal = new AtomicLong(0);
            AtomicLong totalHostCntIncident = new AtomicLong(0);
            // Builds a map from "incidentId_collectionId" to "md5(incident name)_md5(host name)".
            // Collections with the same host name in incidents with the same name share one host
            // identity. While scanning, it counts each distinct identity once, globally, and also
            // under the query's incident if the first row seen for that identity has that incident
            // id.
            Map<String, String> uniqueHostMap = systemDBProvider.executeQueryString(HOST_NAME_Q, (rs) -> {
                Map<String, String> resultMap = new HashMap<>();

                Set<String> hostsSeen = new HashSet<>();
                while (rs.next()) {
                    Long _incidentId = rs.getLong("incident_id");
                    Long _collectionId = rs.getLong("collection_id");
                    String _incidentName = rs.getString("incident_name");
                    String _collectionName = rs.getString("collection_name");

                    String key = String.format("%d_%d", _incidentId, _collectionId);
                    String uniqueHost = String.format("%s_%s", Md5HashUtil.getMD5MessageDigest(_incidentName), Md5HashUtil.getMD5MessageDigest(_collectionName));

                    resultMap.put(key, uniqueHost);

                    if (!hostsSeen.contains(uniqueHost)) {
                        hostsSeen.add(uniqueHost);
                        totalHostCntGlobal.incrementAndGet();
                        // Check to see if it's in the same incident as the query performed
                        if (incidentId.equals(_incidentId)) {
                            totalHostCntIncident.incrementAndGet();
                        }
                    }
                }
                return resultMap;
            });

            // Take out the query collection from the collection numbers
            totalHostCntGlobal.decrementAndGet();
            // Takes one off each total to leave out the host being queried. For example, 5
            // distinct hosts with 2 in this incident give totals of 4 and 1.
            totalHostCntIncident.decrementAndGet();

            String currentHostKey = String.format("%d_%d", incidentId, collectionId);
            String currentHost = uniqueHostMap.get(currentHostKey);

            Map<String, List<QueryResult>> qrMapping = queryCorrelationData(signatureType, collectionId, hashes);
            // Turns a matched row into its host identity using the map built above.
            Function<QueryResult, String> uniqueHostFunc = (q) -> {
                String key = String.format("%d_%d", q.incidentId, q.collectionId);
                return uniqueHostMap.get(key);
            };

            for (String hash : hashes) {
                List<QueryResult> qrs = qrMapping.getOrDefault(hash, Collections.emptyList());

                if (qrs.isEmpty()) {
                    // A hash with no matches elsewhere gets zero for every field, the two host
                    // totals included.
                    results.add(new CorrelationInfo(signatureType, hash, 0L, 0L, 0L, 0L, 0L, 0L));
                    continue;
                }


                // Get unique hosts from unique global cases
                long gCnt = qrs.stream().map(uniqueHostFunc).filter(h -> !currentHost.equals(h)).distinct().count();
                // Get unique hosts from globl bad cases
                long badGCnt = qrs.stream().filter(r -> r.significance == Score.Significance.NOTABLE.getId()).map(uniqueHostFunc).filter(h -> !currentHost.equals(h)).distinct().count();
                // Get unique hosts within the same incident
                long iCnt = qrs.stream().filter(r -> r.incidentId.equals(incidentId)).map(uniqueHostFunc).filter(h -> !currentHost.equals(h)).distinct().count();
                // Get unique hosts from bad cases within the same incident
                long badICnt = qrs.stream().filter(r -> r.incidentId.equals(incidentId) && r.significance == Score.Significance.NOTABLE.getId()).map(uniqueHostFunc).filter(h -> !currentHost.equals(h)).distinct().count();


                // Each requested hash yields one entry, in request order. The last two fields
                // repeat the same global and incident host totals for every hash.
                results.add(new CorrelationInfo(
                        signatureType,
                        hash,
                        gCnt,
                        badGCnt,
                        iCnt,
                        badICnt,
                        totalHostCntGlobal.get(),
                        totalHostCntIncident.get()
                ));
            }
        } catch (Throwable ex) {
            LOGGER.error("Error looking up correlation entries. ", ex);
        }
        return results;
    }

    @Override
    @POST
    @Timed
    @Path("query-signature-details/{sigType}")
    public List<CorrelatedInstance> getCorrelationDetails(
            @NotNull @PathParam("sigType") SignatureType signatureType,
            @NotNull @FormParam("incidentId") Long incidentId,
            @NotNull @FormParam("collectionId") Long collectionId,
            @FormParam("hashes") List<String> hashes) throws AppException {
        // Unlike getCorrelationInfo, this method checks the incident and collection before the
        // empty-hash return, so unknown ids still cause a 404 when no hashes are given.
        CachedIncidents.get().getIncident(incidentId)
                .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));
        CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new AppException(404, "Collection " + collectionId + " not found"));
        List<CorrelatedInstance> results = new ArrayList<>();
        if (hashes.isEmpty()) {
            return results;
        }
        try {
            // Uses the same batched lookup as getCorrelationInfo. Here every matched row becomes
            // its own entry instead of being counted by host.
            Map<String, List<QueryResult>> qrMapping = queryCorrelationData(signatureType, collectionId, hashes);
            for (String hash : hashes) {
                List<QueryResult> qrs = qrMapping.getOrDefault(hash, Collections.emptyList());
                if (qrs.isEmpty())
                    continue;
                List<CorrelatedInstance> relatedInstances = qrs.stream()
                        .map(r -> {
                            // The incident and collection are looked up in the caches. A matched
                            // row whose incident or collection is missing there returns null and
                            // is dropped by the filter below.
                            Optional<com.dorrolia.df.cybertriage.core.datamodel.Incident> _inc = CachedIncidents.get().getIncident(r.incidentId);
                            Optional<com.dorrolia.df.cybertriage.core.datamodel.Collection> _session = CachedCollections.get().getCollection(r.collectionId);
                            if (_session.isPresent() && _inc.isPresent()) {
                                // Builds the score from the stored significance and priority ids.
                                // The host name and timestamp come from the cached collection, and
                                // 0L fills the fifth constructor argument.
                                return new CorrelatedInstance(
                                        signatureType,
                                        r.incidentId,
                                        _inc.get().getName(),
                                        r.collectionId,
                                        0L,
                                        CTScore.getInstance(Score.Significance.fromID(r.significance), Score.Priority.fromID(r.priority)),
                                        r.userComment,
                                        _session.get().getHostName(),
                                        _session.get().getTimestamp());
                            }
                            return null;
                        })
                        // Filter out nulls (correlated entries whose incident or collection is not cached)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                results.addAll(relatedInstances);
            }
        } catch (Throwable ex) {
            LOGGER.error("Error looking up correlation entries. ", ex);
        }
        return results;
    }

    @Override
    public OperationStatus deleteCorrelationInfo(Long collectionId) throws AppException {
        // Deletes the collection's rows from every signature type's table in turn. A failure on
        // one table is logged and the loop goes on to the next type. The returned status is the
        // same whatever happens to each table.
        for (SignatureType signatureType : SignatureType.values()) {
            try {
                String query = DELETE_CORRELATION_QUERY_TEMPLATE.replace("<TABLE_NAME>", signatureType.getTableName());
                analyticsDBProvider.executeUpdate(query, ps -> ps.setLong(1, collectionId));

            } catch (TskCoreException exx) {
                LOGGER.error("Error when deleting correlation info for signature type {} in the system table", signatureType, exx);
            }
        }
        return new OperationStatus(200, "Correlation Info deleted");
    }

    /**
     * Holds one row of the hash search. getSignatureHash is the grouping key used in
     * queryCorrelationData, and the other fields are read directly by the two correlation
     * endpoints.
     */
    static class QueryResult {
        final Long collectionId;
        final Long incidentId;
        final String signatureHash;
        final int significance;
        final int priority;
        final String userComment;

        public QueryResult(Long collectionId, Long incidentId, String signatureHash, int significance, int priority, String userComment) {
            this.collectionId = collectionId;
            this.incidentId = incidentId;
            this.signatureHash = signatureHash;
            this.significance = significance;
            this.priority = priority;
            this.userComment = userComment;
        }

        public String getSignatureHash() {
            return signatureHash;
        }
    }

    /**
     * Identifies a collection by id, host name and timestamp. It is the key type of the session
     * map in getAndFormatResponse, where each session is linked to its set of paths.
     */
    static class SessionContainer {

        private Long collectionId;
        private String hostName;
        private long timeStamp;

        SessionContainer(Long collectionId, String hostName, long timeStamp) {
            this.collectionId = collectionId;
            this.hostName = hostName;
            this.timeStamp = timeStamp;
        }

        /**
         * Mixes collectionId and hostName with the multiplier 97, then adds the timestamp, which
         * += narrows to int. Objects that are equal under equals() have equal fields and so get
         * the same hash.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 97 * hash + Objects.hashCode(this.collectionId);
            hash = 97 * hash + Objects.hashCode(this.hostName);
            hash += timeStamp;
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof SessionContainer)) {
                return false;
            }
            if (object == this) {
                return true;
            }

            SessionContainer that = (SessionContainer) object;

            // Two containers are equal only when host name, collection id and timestamp all match.
            return this.hostName.compareTo(that.hostName) == 0
                    && this.collectionId.compareTo(that.collectionId) == 0
                    && this.timeStamp == that.timeStamp;
        }
    }

    /**
     * The constructor itself does nothing. The database providers are set in the instance
     * initializer at the end of the class, which runs before this body.
     */
    CorrelationQueryManagerServerImpl() {
    }

    @Override
    public List<BadSignatureMetadata> getBadSignatures(@NotNull SignatureType signatureType, @NotNull Collection collection, @NotNull List<SignatureEntry> signatures) throws AppException {
        if (signatures == null || signatures.isEmpty()) {
            return new ArrayList<>();
        }

        // The table is taken from the first entry's own signature type, not from the signatureType
        // argument.
        String signatureCountQuery = CORRELATION_BAD_ITEM_SIGNATURE_COUNT_QUERY.replace("<TABLE_NAME>", signatures.get(0).getSignatureType().getTableName());
        String signatureDetailsQuery = CORRELATION_BAD_ITEM_QUERY.replace("<TABLE_NAME>", signatures.get(0).getSignatureType().getTableName());
        List<List<SignatureEntry>> batch = Lists.partition(new ArrayList<>(signatures), MAX_BATCH_SIZE);

        List<Pair<String, Integer>> badSignatureAndCount = new ArrayList<>();
        List<BadSignatureMetadata> badSignatures = new ArrayList<>();

        for (List<SignatureEntry> batchQuery : batch) {
            if (batchQuery.isEmpty()) {
                continue;
            }

            try {
                badSignatureAndCount.addAll(analyticsDBProvider.executeQueryStatement(signatureCountQuery,
                        ps -> {
                            ps.setLong(1, collection.getIncidentId());
                            ps.setLong(2, collection.getCollectionId());
                            // Binds the significance parameter to the fixed value 19. The hash
                            // slots are then filled and padded with the batch's first hash, as in
                            // queryCorrelationData.
                            ps.setInt(3, 19);
                            for (int i = 0; i < batchQuery.size(); i++) {
                                ps.setString(i + 4, batchQuery.get(i).getHash());
                            }
                            for (int i = batchQuery.size(); i < MAX_BATCH_SIZE; i++) {
                                ps.setString(i + 4, batchQuery.get(0).getHash());
                            }
                        },
                        resultSet -> {
                            List<Pair<String, Integer>> sig = new ArrayList<>();
                            while (resultSet.next()) {
                                // Rows with a null signature are not added, so phase two only runs
                                // for real signature values.
                                if(resultSet.getString(FieldName.SIGNATURE.toString()) != null) {
                                    sig.add(new Pair(resultSet.getString(FieldName.SIGNATURE.toString()), resultSet.getInt("count")));
                                }
                            }
                            return sig;
                        }
                ));
            } catch (TskCoreException ex) {
                LOGGER.error("Issue occured while collecting bad signature hash and count", ex);
            }
        }

        // Runs one detail query per counted signature. Because that query has LIMIT 1, each
        // signature adds at most one BadSignatureMetadata.
        for (Pair<String, Integer> entry : badSignatureAndCount) {
            try {
                badSignatures.addAll(analyticsDBProvider.executeQueryStatement(signatureDetailsQuery,
                        ps -> {
                            ps.setLong(1, collection.getIncidentId());
                            ps.setLong(2, collection.getCollectionId());
                            ps.setInt(3, 19);
                            // These two loops together bind all 150 IN slots to this one
                            // signature. When the list is shorter than 150, the first loop covers
                            // the slots up to its size and the second covers the rest. When the
                            // list is longer, the first loop alone covers slots 0 to 149.
                            for (int i = 0; i < Math.min(badSignatureAndCount.size(), MAX_BATCH_SIZE); i++) {
                                ps.setString(i + 4, entry.getKey());
                            }
                            for (int i = badSignatureAndCount.size(); i < MAX_BATCH_SIZE; i++) {
                                ps.setString(i + 4, entry.getKey());
                            }
                        },
                        resultSet -> {
                            List<BadSignatureMetadata> badSigs = new ArrayList<>();
                            while (resultSet.next()) {
                                // The metadata takes the signature and its phase-one count from
                                // the pair. The object, collection and incident ids come from the
                                // row chosen by the detail query.
                                badSigs.add(new BadSignatureMetadata(entry.getKey(),
                                        resultSet.getLong(FieldName.OBJ_ID.toString()),
                                        resultSet.getLong(FieldName.COLLECTION_ID.toString()),
                                        resultSet.getLong(FieldName.INCIDENT_ID.toString()),
                                        entry.getValue()
                                ));
                            }
                            return badSigs;
                        }
                ));
            } catch (TskCoreException ex) {
                LOGGER.error("Issue occured while creating BadSignatureMetadata", ex);
            }
        }

        return badSignatures;
    }

    /**
     * Just a health check on our rest service.
     */
    @GET
    @Timed
    @Path("/checkcredentials")
    @Produces(MediaType.TEXT_PLAIN)
    public Response checkCredentials() {
        // Returns 200 with an empty text body.
        return Response.status(Response.Status.OK).build();
    }


    /**
     * Query where the query members are in the query parameters.
     *
     * @return json
     */
    @GET
    @Timed
    @Path("/query")
    @Produces(MediaType.APPLICATION_JSON)
    public Response refinedQuery(
            @NotNull
            @NotBlank
            @QueryParam("id") String md5Hash,
            @QueryParam("relatedsessions") boolean returnRelatedSessionsResults,
            @QueryParam("malwarescanresults") boolean returnMalwareScanResults) {
        // In JAX-RS, a missing query parameter of primitive boolean type is false. A request that
        // gives only id, and neither flag, is therefore rejected with 400 by getAndFormatResponse.
        return getAndFormatResponse(md5Hash, returnRelatedSessionsResults, returnMalwareScanResults);
    }


    /**
     * Literal paths such as /query and /checkcredentials take precedence over this template in
     * JAX-RS matching. This route asks for both sections of the response.
     */
    @GET
    @Timed
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMatchingHashHits(@NotNull @NotBlank @PathParam("id") String md5Hash) {
        return getAndFormatResponse(md5Hash, true, true);
    }


    Response getAndFormatResponse(String md5Hash, boolean returnRelatedSessionsResults, boolean returnMalwareScanResults) {

        // Anything that is not exactly 32 hex digits is rejected with 400 and an empty body before
        // any JSON is built.
        if (!isValidMD5(md5Hash)) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
            return response.build();
        }

        // At least one section must be requested, or the response would carry only the md5 field.
        if (false == returnRelatedSessionsResults && false == returnMalwareScanResults) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
            return response.build();
        }

        StringBuilder resultingJSON = new StringBuilder("{" + SEP
                + "\"md5\":\"" + md5Hash + "\"," + SEP);

        // Maps each session to the set of file paths recorded for it. The set lets a session list
        // each path only once.
        Map<SessionContainer, Set<String>> sessionMap = new HashMap<>();

        if (returnRelatedSessionsResults) {
            resultingJSON.append("\"relatedSessions\":[").append(SEP);

            boolean firstOne = true;

            for (SessionContainer sc : sessionMap.keySet()) {
                Set<String> paths = sessionMap.get(sc);
                // Writes a comma before every session except the first, so the array stays valid
                // JSON.
                if (firstOne) {
                    firstOne = false;
                } else {
                    resultingJSON.append(",").append(SEP);
                }
                resultingJSON.append("{\"sessionId\": \"").append(sc.collectionId)
                        .append("\", \"hostName\": \"").append(sc.hostName)
                        .append("\", \"timestamp\": \"").append(sc.timeStamp);

                StringBuilder pathClause = new StringBuilder();
                boolean firstPath = true;
                for (String path : paths) {
                    if (firstPath) {
                        firstPath = false;
                    } else {
                        pathClause.append(",");
                    }
                    pathClause.append("\"").append(path).append("\"");
                }
                // A session with several paths is written as a "paths" array. A session with one
                // path gets a single "path" string instead.
                if (paths.size() > 1) {
                    resultingJSON.append("\", \"paths\": [").append(pathClause.toString()).append("]");
                } else {
                    resultingJSON.append("\", \"path\": ").append(pathClause.toString());
                }
                resultingJSON.append("}");
            }
            // A comma after the array is needed only when the malware section follows, because
            // JSON does not allow a trailing comma before the closing brace.
            if (returnMalwareScanResults) {
                resultingJSON.append("],").append(SEP);
            } else {
                resultingJSON.append("]").append(SEP);
            }
        }

        if (returnMalwareScanResults) {
            resultingJSON.append("\"malwarescanresults\":[").append(SEP);

            boolean firstOne = true;

            resultingJSON.append("]").append(SEP);
        }

        resultingJSON.append("}");

        return Response.ok(resultingJSON.toString()).build();
    }

    /**
     * String.matches requires the whole string to match, so extra characters before or after the
     * 32 hex digits fail.
     */
    private boolean isValidMD5(String s) {
        return s.matches("[a-fA-F0-9]{32}");
    }
    private final DBProvider analyticsDBProvider ;
    private final DBProvider systemDBProvider ;
    {
        // This initializer runs for every instance before the constructor body, so both final
        // providers are set before any endpoint method can use them.
        analyticsDBProvider = CoreDatabaseProvider.get().getAnalyticsDdProvider();
        systemDBProvider = CoreDatabaseProvider.get().getSystemDdProvider();
    }
}
