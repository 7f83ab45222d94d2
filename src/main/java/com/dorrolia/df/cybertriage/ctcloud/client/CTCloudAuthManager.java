package com.dorrolia.df.cybertriage.ctcloud.client;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class handles Auth token and auth refresh.
 */
public class CTCloudAuthManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTCloudAuthManager.class);
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Created during static initialization, before CTCLOUD_SERVER and CTCLOUD_AUTH_BUFFER are
     * assigned, so the constructor must not read either of them. It does call LicenseManager,
     * which must therefore be usable when this class first loads.
     */
    private final static CTCloudAuthManager INSTANCE = new CTCloudAuthManager();
    /**
     * Seconds of margin before expiration at which a token counts as expired. With an expiration
     * of 1000 the token is replaced once the clock reaches 970.
     */
    private static final Integer CTCLOUD_AUTH_BUFFER = 30;

    private CTCloudAuthBean ctCloudAuthBean = null;

    private final static String CTCLOUD_SERVER = VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT
            ? "https://auth-dev.example" : "https://auth.example";
    private final static String CTCLOUD_AUTH_PATH = "/_ah/api/auth/v1/generate_token";
    /**
     * System property that points the token request at another server, e.g.
     * "http://127.0.0.1:9080".
     */
    public static final String URL_PROPERTY = "cybertriage.ctcloud.auth.url";

    private final String AUTH_JSON;
    /**
     * Starts true so the first request always fetches a token. Only a 200 response whose body
     * parses clears it.
     */
    private boolean invalid = true;

    private CTCloudAuthManager() {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new JavaTimeModule());
        // Built once, so the license id, host id and app version sent are fixed for the life of
        // the process.
        AUTH_JSON = createAuthJson();
    }

    static public CTCloudAuthManager get() {
        return INSTANCE;
    }

    private String createAuthJson() {
        return "{\n"
                + "\"license_id\" : \"" + LicenseManager.getInstance().getLicense().getLicenseId() + "\",\n"
                + "\"host_id\" : \"" + CTHostIDGenerationUtil.generateLicenseHostID() + "\",\n"
                + "\"ct_version\" : \"" + VersionInfo.getAppVersion().toString() + "\"\n"
                + "}";
    }

    /**
     * Returns the current auth bean, if there is no auth bean or token expired,
     * it gets a new auth bean and returns it.
     *
     * @return current auth token
     */
    public synchronized CTCloudAuthBean getCTCloudAuthBean() throws CTCloudException {

        // A token is fetched in three cases: none is held, its expiration (epoch seconds) is
        // within the buffer, or it was marked invalid. Otherwise the cached bean is returned
        // unchanged.
        if (Objects.isNull(ctCloudAuthBean)) {

            updateAuthToken();

        } else if (Objects.nonNull(ctCloudAuthBean)
                && (Instant.now().getEpochSecond() >= Long.valueOf(ctCloudAuthBean.getExpiration())
                - CTCLOUD_AUTH_BUFFER)) {

            // token is expired or about to expire, get a new one.
            ctCloudAuthBean = null;
            updateAuthToken();

        } else if (Objects.nonNull(ctCloudAuthBean) && invalid) {

            // token was marked invalid, discard it and get a new one.
            ctCloudAuthBean = null;
            updateAuthToken();
        }

        return ctCloudAuthBean;
    }

    /**
     * Marks the current auth token invalid, so that a new one is generated the
     * next time the auth bean is requested.
     */
    synchronized public void setInValid() {
        invalid = true;
    }

    /**
     * Called with ctCloudAuthBean already null. If this throws, the bean stays null and invalid
     * stays true, so the next call tries again.
     */
    private void updateAuthToken() throws CTCloudException {
        // In the update of the key lets reset the invalid flag to true. Once we pass Authorization we
        // set this flag to false so we reuse the JWT for future fetches.
        invalid = true;

        // A new client per fetch, closed on exit. ctcloudAuthRetryHandler allows at most one
        // retry.
        try (CloseableHttpClient httpclient = CTHttpClient.createConnection(ctcloudAuthRetryHandler)) {

            HttpPost postRequest = new HttpPost(System.getProperty(URL_PROPERTY, CTCLOUD_SERVER) + CTCLOUD_AUTH_PATH);
            postRequest.addHeader("Content-Type", "application/json");
            HttpEntity entity = new StringEntity(AUTH_JSON, "UTF-8");
            postRequest.setEntity(entity);

            // Setting timeouts for the request
            configureRequestTimeout(postRequest);

            // very important to close response
            try (CloseableHttpResponse response = httpclient.execute(postRequest)) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    LOGGER.debug("Response Received. - Status OK");
                    ObjectReader reader = mapper.reader().forType(CTCloudAuthBean.class);

                    // Unknown JSON fields are ignored (see constructor). A malformed body throws
                    // an IOException subclass, handled below.
                    ctCloudAuthBean = reader.readValue(EntityUtils.toString(response.getEntity()));

                    invalid = false;

                } else {
                    LOGGER.error("Response Received. - Status Error {}", response.getStatusLine());
                    // Always throws, so a non-200 response never leaves a bean set.
                    handleNonOKResponse(response, "License ID :" + LicenseManager.getInstance().getLicense().getLicenseId());
                }
            }
        } catch (IOException ex) {
            LOGGER.error("IO Exception raised when connecting to CyberTriage CLOUD service for authentication", ex);
            // Network failures and parse failures both surface here as UNKNOWN.
            throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN, ex);
        }
    }

    /**
     * Configure default timeouts on a HTTP request.
     *
     * @param request The HTTP request to configure.
     */
    private void configureRequestTimeout(HttpRequestBase request) {
        // The same 58000 ms limit applies separately to getting a connection from the manager, to
        // connecting, and to each socket read.
        int CONNECTION_TIMEOUT_MS = 58000;
        RequestConfig config = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                .setSocketTimeout(CONNECTION_TIMEOUT_MS)
                .build();
        request.setConfig(config);
    }

    HttpRequestRetryHandler ctcloudAuthRetryHandler = new HttpRequestRetryHandler() {
        public boolean retryRequest(IOException exception, int executionCount, HttpContext httpContext) {
            // executionCount is the number of attempts made so far. The request is sent at most
            // twice, and the second send happens only after NoHttpResponseException.
            if (executionCount >= 2) {
                // Do not retry if over max retry count
                return false;
            }
            if (exception instanceof NoHttpResponseException) {
                // Retry if the server dropped connection on us
                return true;
            }
            return false;
        }
    };

    /**
     * Handle Non OK response from CT cloud
     */
    private void handleNonOKResponse(CloseableHttpResponse response, String fileName) throws CTCloudException, IOException {
        // The body is logged for every status; fileName appears only in the default branch's
        // warning.
        LOGGER.error("Response code {}. Message Body {}", response.getStatusLine().getStatusCode(),
                EntityUtils.toString(response.getEntity()));
        // 401 maps to INVALID_KEY and 403 to UN_AUTHORIZED. 500 and 503 both map to
        // TEMP_UNAVAILABLE, and any other status becomes UNKNOWN.
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_BAD_REQUEST:
                throw new CTCloudException(CTCloudException.ErrorCode.BAD_REQUEST);
            case HttpStatus.SC_UNAUTHORIZED:
                throw new CTCloudException(CTCloudException.ErrorCode.INVALID_KEY);
            case HttpStatus.SC_FORBIDDEN:
                throw new CTCloudException(CTCloudException.ErrorCode.UN_AUTHORIZED);
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                throw new CTCloudException(CTCloudException.ErrorCode.GATEWAY_TIMEOUT);
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                throw new CTCloudException(CTCloudException.ErrorCode.PROXY_UNAUTHORIZED);
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new CTCloudException(CTCloudException.ErrorCode.TEMP_UNAVAILABLE);
            default:
                String returnData = EntityUtils.toString(response.getEntity());
                LOGGER.warn("upload response content for {}:\n {}", fileName, returnData);
                throw new CTCloudException(CTCloudException.ErrorCode.UNKNOWN);
        }
    }
}
