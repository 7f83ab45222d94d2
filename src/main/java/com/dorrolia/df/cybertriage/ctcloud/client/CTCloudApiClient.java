/*
 * Calls one cloud server endpoint over HTTP and hands a successful response to a caller-supplied
 * handler. The constructor fixes the target URL (server from a system property or the build-type
 * default, plus the endpoint path) and, when auth is required, takes the token and API key from
 * CTCloudAuthManager. doGetRequest and doPostRequest build the URI with optional token, api_key
 * and host_id query parameters, apply timeouts, execute, and either pass a status 200 response to
 * the handler or turn the failure into a CTCloudException, marking the auth manager invalid on
 * most failures. The host id is derived lazily and cached per instance.
 */
package com.dorrolia.df.cybertriage.ctcloud.client;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.dorrolia.df.cybertriage.utils.Md5HashUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the cloud server API.
 */
public class CTCloudApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTCloudApiClient.class);

    /**
     * Null when constructed with authRequired false; a request that then asks for auth fails with
     * IllegalStateException.
     */
    private final String apiToken;

    private final String api_key;

    /**
     * Chooses how getHostID derives the id: null or non-positive means a plain file upload.
     */
    private final Long collectionId;

    // cache the host id
    private String hostID;

    private final String url;

    /**
     * System property that points the client at another server, e.g. "http://127.0.0.1:9080".
     */
    public static final String URL_PROPERTY = "cybertriage.ctcloud.api.url";

    /**
     * The default server is fixed once, when the class loads, from the build type.
     */
    private final static String CT_CLOUD_SERVER = VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT
            ? "https://api-dev.example" : "https://api.example";

    public CTCloudApiClient(String urlPath, Long collectionId) throws CTCloudException {
        this(urlPath, collectionId, true);
    }

    public CTCloudApiClient(String urlPath, Long collectionId, boolean authRequired) throws CTCloudException {

        this.collectionId = collectionId;
        // The system property is read at each construction, so setting it affects clients created
        // afterwards; its value replaces the whole server part and urlPath is appended unchanged,
        // with no separator added.
        this.url = System.getProperty(URL_PROPERTY, CT_CLOUD_SERVER) + urlPath;

        if (authRequired) {
            // Token and key are read once here, so a later change in the auth manager is not seen
            // by this instance.
            this.apiToken = CTCloudAuthManager.get().getCTCloudAuthBean().getAuthToken();
            this.api_key = CTCloudAuthManager.get().getCTCloudAuthBean().getApiKey();
        } else {
            this.apiToken = null;
            this.api_key = null;
        }
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getApi_key() {
        return api_key;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Computes the host id once per instance with double-checked locking: the unsynchronized read
     * skips the lock once the id is set, and the recheck under the lock stops two threads from
     * both deriving it.
     */
    protected String getHostID() {
        String _hstId = this.hostID;
        if (_hstId == null) {
            synchronized (this) {
                if (this.hostID == null) {
                    // check if collection id is valid
                    if (null != collectionId && collectionId > 0) {
                        // use the host id of the collection if there is one
                        String hostId = CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent() ? CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getHostId() : "";
                        // Preference order: the cached collection's own host id if it is not
                        // blank; otherwise an MD5 of the lower-cased local host name joined with
                        // the collection time.
                        if (StringUtils.isNotBlank(hostId)) {
                            this.hostID = hostId;
                        } else {
                            // Falls back to an empty name when no host info is cached, so the hash
                            // is then of the empty string.
                            String localHostName = CachedHostInfo.get().getHostInfo(collectionId).isPresent() ? CachedHostInfo.get().getHostInfo(collectionId).get().getLocalHostName().toLowerCase(Locale.ENGLISH) : "";
                            // get collection time
                            String collectionTimestamp = null;
                            try {
                                // The collection time comes from the TIME field of the acquisition
                                // details JSON; a missing field gives an empty string, and a read
                                // or parse error is logged and leaves null, and both fall back to
                                // the current time below.
                                collectionTimestamp = String.valueOf(JSONUtil.toMap(IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId).getAcquisitionDetails())
                                        .getOrDefault(FieldName.TIME.toString(), ""));
                            } catch (TskCoreException | IOException ex) {
                                LOGGER.error("Error parsing acquistion details to get collection time", ex);
                            }
                            // Current time is the default, so without a usable collection time the
                            // id depends on when this instance first asks for it.
                            long epochSecond = ZonedDateTime.now().toEpochSecond();
                            if (StringUtils.isNotBlank(collectionTimestamp)) {
                                // The text must be an ISO zoned date-time; only its epoch second
                                // is used, so two texts for the same instant in different zones
                                // give the same id.
                                epochSecond = ZonedDateTime.parse(collectionTimestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME).toEpochSecond();
                            }
                            // Example: host name "WS01" is lower-cased to "ws01", hashed, and
                            // joined with the epoch second, giving "<md5 of ws01>_1600000000" for
                            // a collection at that second.
                            this.hostID = Md5HashUtil.getMD5MessageDigest(localHostName) + "_" + epochSecond;
                        }
                    } else {
                        // Every null or non-positive collection id shares this fixed id.
                        this.hostID = "FILE_UPLOAD";
                    }
                }
                _hstId = this.hostID;
            }
        }
        return _hstId;
    }

    /**
     * Set timeouts so requests do not hang indefinitely
     */
    protected void configureRequestTimeout(HttpRequestBase request) {
        // 58000 ms (58 seconds) is used for all three limits below: waiting for a pooled
        // connection, opening the socket, and the gap between received data.
        int CONNECTION_TIMEOUT_MS = 58000;
        RequestConfig config = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS) // connect to the connection manager
                .setConnectTimeout(CONNECTION_TIMEOUT_MS) // setup the connection
                .setSocketTimeout(CONNECTION_TIMEOUT_MS).build(); // wait for data
        request.setConfig(config);
    }

    /**
     * Reads the body, which consumes the entity, logs it, and throws on every branch: each listed
     * status maps to its own code, 500 and 503 share TEMP_UNAVAILABLE, and any other code is
     * logged again with fileName and becomes NETWORK_ERROR. An IOException while reading the body
     * propagates instead.
     */
    public void handleNonOKResponse(CloseableHttpResponse response, String fileName) throws CTCloudException, IOException {
        // Get the response body
        String returnData = EntityUtils.toString(response.getEntity());
        LOGGER.error("Response code {}. Message Body {}", response.getStatusLine().getStatusCode(), returnData);

        switch (response.getStatusLine().getStatusCode()) {
            case 400:
                throw new CTCloudException(CTCloudException.ErrorCode.BAD_REQUEST);
            case 401:
                throw new CTCloudException(CTCloudException.ErrorCode.INVALID_KEY);
            case 403:
                throw new CTCloudException(CTCloudException.ErrorCode.UN_AUTHORIZED);

            case 407:
                throw new CTCloudException(CTCloudException.ErrorCode.PROXY_UNAUTHORIZED);

            case 500:
            case 503:
                throw new CTCloudException(CTCloudException.ErrorCode.TEMP_UNAVAILABLE);

            case 504:
                throw new CTCloudException(CTCloudException.ErrorCode.GATEWAY_TIMEOUT);

            default:
                LOGGER.warn("upload response content for {}:\n {}", fileName, returnData);

                throw new CTCloudException(CTCloudException.ErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * The response is cast to T without a check, so T must be a type the response actually is; R
     * is whatever the handler returns.
     */
    public <T, R> R doGetRequest(boolean authRequired, boolean hostIDRequired, ResponseHandlerFunction<T, R> responseHandler) throws CTCloudException {
        try {
            LOGGER.debug("initiating http connection to ctcloud server");

            try (CloseableHttpClient httpclient = CTHttpClient.createConnection()) {

                // Parameters are appended to the query string of url; with auth and host id the
                // URI becomes url?token=...&api_key=...&host_id=....
                URIBuilder builder = new URIBuilder(url);
                if (authRequired) {
                    if (this.apiToken == null || this.api_key == null) {
                        // Thrown inside the outer try but not caught by it, so it leaves as an
                        // unchecked exception rather than a CTCloudException.
                        throw new IllegalStateException("API Token/API key should be initiated");
                    }
                    builder
                            .addParameter("token", getApiToken())
                            .addParameter("api_key", getApi_key());
                }

                if (hostIDRequired) {
                    // On its first call for this instance, getHostID may read the collection and
                    // host caches and the incident database.
                    builder.addParameter("host_id", getHostID());
                }
                URI getUri = builder.build();
                HttpGet getRequest = new HttpGet(getUri);

                configureRequestTimeout(getRequest);
                getRequest.setHeader("Content-type", "application/json");

                // the request URI carries the credentials, so only the base url is logged
                LOGGER.debug("initiating http get request to ctcloud server " + url);

                // Failures in this block, including the CTCloudException from handleNonOKResponse,
                // are caught below and rethrown as UNKNOWN with the original as cause, so callers
                // find the mapped code only through getCause.
                try (CloseableHttpResponse response = httpclient.execute(getRequest)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        // non 200 code
                        LOGGER.error("Response Received. - Status Error {}", response.getStatusLine());
                        CTCloudAuthManager.get().setInValid();
                        handleNonOKResponse(response, "");
                    } else {
                        LOGGER.debug("Response Received. - Status OK");
                        // The handler runs before the response is closed, so it must read what it
                        // needs from the entity here; its result is returned and any exception it
                        // throws becomes UNKNOWN.
                        return responseHandler.apply((T) response);
                    }
                } catch (Exception ex) {
                    LOGGER.error("Error when parsing response from CyberTriage Cloud", ex);
                    // we should invalidate the token if we are checking if token is valid
                    CTCloudAuthManager.get().setInValid();
                    throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN, ex);
                }
            }
        } catch (IOException ex) {
            // Only IOExceptions from outside the inner handler arrive here, that is from creating
            // or closing the HTTP client, since errors from executing the request are caught
            // above.
            LOGGER.error("IO Exception raised when connecting to  CT Cloud using " + this.url, ex);
            CTCloudAuthManager.get().setInValid();
            throw new CTCloudException(CTCloudException.ErrorCode.NETWORK_ERROR, ex);
        } catch (URISyntaxException ex) {
            LOGGER.error("Wrong URL syntax for CT Cloud " + url, ex);
            throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN, ex);
        }
        // Not reached in practice, because handleNonOKResponse throws on every branch.
        return null;
    }

    /**
     * Same flow as doGetRequest, but sends requestBody as a UTF-8 JSON POST.
     */
    public <T, R> R doPostRequest(boolean authRequired, boolean hostIDRequired, String requestBody, ResponseHandlerFunction<T, R> responseHandler) throws CTCloudException {
        try {

            LOGGER.debug("initiating http connection to ctcloud server");

            try (CloseableHttpClient httpclient = CTHttpClient.createConnection()) {

                URIBuilder builder = new URIBuilder(this.url);
                if (authRequired) {
                    if (this.apiToken == null || this.api_key == null) {
                        throw new IllegalStateException("API Token/API key should be initiated");
                    }
                    builder
                            .addParameter("token", getApiToken())
                            .addParameter("api_key", getApi_key());
                }

                if (hostIDRequired) {
                    builder.addParameter("host_id", getHostID());
                }
                URI postURI = builder.build();

                HttpPost postRequest = new HttpPost(postURI);

                configureRequestTimeout(postRequest);
                postRequest.setHeader("Content-type", "application/json");

                // A null or blank body sends the POST with no entity.
                if (StringUtils.isNotBlank(requestBody)) {
                    HttpEntity entity = new StringEntity(requestBody, "UTF-8");
                    postRequest.setEntity(entity);
                }

                // the request URI carries the credentials, so only the base url is logged
                LOGGER.debug("initiating http post request to ctcloud server " + url);

                try (CloseableHttpResponse response = httpclient.execute(postRequest)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        // non 200 code
                        LOGGER.error("Response Received. - Status Error {}", response.getStatusLine());
                        CTCloudAuthManager.get().setInValid();
                        handleNonOKResponse(response, "");
                    } else {
                        LOGGER.debug("Response Received. - Status OK");
                        return responseHandler.apply((T) response);
                    }
                } catch (Exception ex) {
                    // Unlike doGetRequest, the failure is not logged here before it is wrapped.
                    CTCloudAuthManager.get().setInValid();
                    throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN, ex);
                }
            }

        } catch (IOException ex) {
            LOGGER.error("IO Exception raised when connecting to  CT Cloud using " + this.url, ex);
            CTCloudAuthManager.get().setInValid();
            throw new CTCloudException(CTCloudException.ErrorCode.NETWORK_ERROR, ex);
        } catch (URISyntaxException ex) {
            LOGGER.error("Wrong URL syntax for CT Cloud " + url, ex);
            throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN, ex);
        }

        return null;
    }

    @FunctionalInterface
    public interface ResponseHandlerFunction<T, R> {

        /**
         * Like Function.apply but may throw any checked exception, which the request methods turn
         * into a CTCloudException with code UNKNOWN.
         */
        R apply(T item) throws Exception;
    }
}
