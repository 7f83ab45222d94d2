/*
 * Builds a live-session start request from the caller's arguments plus client-side details and
 * posts it as JSON to the livesessions endpoint, with the global REST API key in a header. The
 * outcome is always returned as a map rather than thrown. HTTP 202 gives SessionId and
 * PendingQueueSize; anything else gives Error and ErrorCd, with optional ActiveSessionIds and
 * PendingSessionIds. Only argument checks made before the request can throw.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client for the live sessions resource.
 */
public class SessionsResourceClient extends AbstractRESTApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionsResourceClient.class);
    /**
     * Holds two %s placeholders; this class never formats it and only hands it to the superclass
     * constructor.
     */
    private static final String urlTemplate = "https://%s:%s/api/v2/livesessions";

    public SessionsResourceClient() throws AppException {
        super(urlTemplate);
    }

    /**
     * Send collection start request.
     *
     * @param incidentName
     * @param hostName host name of the src system from which collection is to
     * be done
     * @param timestamp
     * @param collectionId
     * @param scanOptions
     * @param contentCollectFilePath
     * @param malwareScanRequested
     * @param sendContent
     * @param markUnknownFileAsSuspicious
     * @param sendIpAddress
     * @param userDomain
     * @param userId
     * @param password
     * @param source
     *
     * @param skipFileContentCollection
     * @param originalFilePath
     * @return map with SessionId and PendingQueueSize on success, otherwise
     * Error and ErrorCd
     */
    public Map<String, Object> startLiveCollection(String incidentName, String hostName, long timestamp,
            Long collectionId, List<ScanOption> scanOptions, String contentCollectFilePath,
            boolean malwareScanRequested, boolean sendContent, boolean markUnknownFileAsSuspicious, boolean sendIpAddress,
            String userDomain, String userId, String password, SessionIngestType source,
            boolean skipFileContentCollection, String originalFilePath) {

        // These checks throw NullPointerException with the given message before the try block, so
        // they reach the caller instead of becoming an error map; a null source likewise throws at
        // source.name() below.
        Preconditions.checkNotNull(hostName, "Host name cannot be null");
        Preconditions.checkNotNull(userDomain, "domain cannot be null");
        Preconditions.checkNotNull(userId, "User Id cannot be null");
        Preconditions.checkNotNull(password, "password cannot be null");
        Preconditions.checkNotNull(timestamp, "Timestamp cannot be null");

        String scanOpts = "";
        if (Objects.nonNull(scanOptions)) {
            // Options are sent as their ids joined by commas, so two options with ids a and b
            // become "a,b"; a null or empty list gives an empty string.
            scanOpts = scanOptions.stream().map(ScanOption::getId).collect(Collectors.joining(","));
        }
        SessionDTO liveSession = new SessionDTO();
        liveSession.setIncidentName(incidentName);
        liveSession.setHostName(hostName);
        liveSession.setTimestamp(timestamp);
        liveSession.setScanOptions(scanOpts);
        liveSession.setMalwareScanRequested(malwareScanRequested);
        liveSession.setSendContent(sendContent);
        liveSession.setMarkUnknownFileAsSuspicious(markUnknownFileAsSuspicious);
        liveSession.setSendIpAddress(sendIpAddress);
        liveSession.setUserDomain(userDomain);
        liveSession.setUserId(userId);
        liveSession.setPassword(password);
        liveSession.setSessionSource(source.name());
        liveSession.setSkipFileContentCollection(skipFileContentCollection);

        // Fetch client side info to be sent to Server 
        String clientUserName = LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName();
        // Read from the process environment; System.getenv returns null when USERDOMAIN is not
        // set, and that null is sent unchanged.
        String clientUserDomain = System.getenv("USERDOMAIN");
        String clientHostName = LocalRuntimeConfigMgr.getRuntimeConfig().getHostName();
        liveSession.setClientUserName(clientUserName);
        liveSession.setClientUserDomain(clientUserDomain);
        liveSession.setClientHostName(clientHostName);

        liveSession.setOriginalFilePath(originalFilePath);

        // Set content collection request file path
        if (StringUtils.isNotBlank(contentCollectFilePath)) {
            // A blank path here and a null collectionId below are simply not set, leaving whatever
            // value SessionDTO already holds.
            liveSession.setContentCollectFilePath(contentCollectFilePath);
        }
        
        if(Objects.nonNull(collectionId)) {
            liveSession.setCollectionId(collectionId);
        }

        try {
            Response response = getResourceTarget().request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(liveSession, MediaType.APPLICATION_JSON_TYPE));

            // Only status 202 counts as success; every other code, including other 2xx codes, goes
            // to the error branch.
            if (response.getStatus() == 202) {
                String respSessionId = "";
                int respQueueCnt = 0;

                HashMap<String, Object> responseMap = response.readEntity(new GenericType<HashMap<String, Object>>() {
                });
                if (responseMap.containsKey("SessionId")) {
                    respSessionId = (String) responseMap.get("SessionId");
                    // A missing PendingQueueSize becomes 0; a null SessionId value makes
                    // ImmutableMap.of throw, and a value of the wrong type fails the cast, so both
                    // end in the 499 result below.
                    respQueueCnt = (Integer) responseMap.getOrDefault("PendingQueueSize", 0);
                    return ImmutableMap.of("SessionId", respSessionId, "PendingQueueSize", respQueueCnt);
                } else {
                    // A 202 reply without SessionId is reported with the fixed code 900.
                    return ImmutableMap.of("ErrorCd", 900, "Error", "Unexpected response. Collection Id was not found in response. Http Return Code 202");
                }

            } else {
                // The error body must also read as a JSON object; if it cannot be read as a map,
                // the exception lands in the catch below.
                HashMap<String, Object> responseMap = response.readEntity(new GenericType<HashMap<String, Object>>() {
                });
                LOGGER.error("Server error while processing request. {}", responseMap.toString());
                ImmutableMap.Builder bldr = ImmutableMap.builder();
                // Each field has a fallback when absent: Error becomes "Unknown Error occurred"
                // and ErrorCd becomes 901. ActiveSessionIds and PendingSessionIds are added only
                // when non-blank, so a body of {"Error":"x","ErrorCd":5} yields exactly those two
                // entries.
                String errorResponse = responseMap.containsKey("Error") ? (String) responseMap.get("Error") : "Unknown Error occurred";
                bldr.put("Error", errorResponse);
                int errorCd = responseMap.containsKey("ErrorCd") ? (int) responseMap.get("ErrorCd") : 901;
                bldr.put("ErrorCd", errorCd);
                String activeSessionIds = responseMap.containsKey("ActiveSessionIds") ? (String) responseMap.get("ActiveSessionIds") : "";
                if (StringUtils.isNotBlank(activeSessionIds)) {
                    bldr.put("ActiveSessionIds", activeSessionIds);
                }
                String pendingSessionIds = responseMap.containsKey("PendingSessionIds") ? (String) responseMap.get("PendingSessionIds") : "";
                if (StringUtils.isNotBlank(pendingSessionIds)) {
                    bldr.put("PendingSessionIds", pendingSessionIds);
                }
                return bldr.build();
            }

        } catch (Throwable ex) {
            LOGGER.error("Exception while processing request.  ", ex);
            // Any Throwable, including connection and parse failures, becomes ErrorCd 499; the
            // message is appended directly, so "timeout" gives "Unknown error occurred.timeout".
            return ImmutableMap.of("Error", "Unknown error occurred." + ex.getMessage(),
                    "ErrorCd", 499);
        }
    }

}
