package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends threat telemetry for a collection to ct-cloud, skipping excluded hosts.
 */
public class SessionTelemetryReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionTelemetryReporter.class);
    private static final SessionTelemetryReporter INSTANCE = new SessionTelemetryReporter();

    private static final String TELEMETRY_ENDPOINT = "/_ah/api/telemetry/v1/record/threats";
    private static final String EXCLUDED_HOST_ENDPOINT = "/_ah/api/telemetry/v1/query/excluded/hosts";
    private ObjectMapper mapper = new ObjectMapper();

    private SessionTelemetryReporter() {
    }

    public static SessionTelemetryReporter get() {
        return INSTANCE;
    }

    private final Supplier<List<String>> excludedHostsCache = Suppliers.memoizeWithExpiration(new Supplier<List<String>>() {
        @Override
        public List<String> get() {
            return getExcludedHosts();
        }
    }, 1, TimeUnit.DAYS);


    private List<String> getExcludedHosts() {

        try {

            CTCloudApiClient excluedHostEndpoint = new CTCloudApiClient(EXCLUDED_HOST_ENDPOINT, null);
            CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, ExcludedHostResult> excludedResponseHandler = (CloseableHttpResponse response) -> {

                ObjectReader reader  = mapper.reader().forType(ExcludedHostResult.class);
                return reader.readValue(EntityUtils.toString(response.getEntity()));
            };
            ExcludedHostResult excludedHostResult = excluedHostEndpoint.doGetRequest(true, false, excludedResponseHandler);
            return excludedHostResult.getItems();


        } catch (CTCloudException ex) {
            LOGGER.error( "Error when requesting excluded hosts from ct-cloud server", ex);
            return Collections.EMPTY_LIST;
        }
    }



    
    public void requestThreatAnalytics(Long collectionId) {
        if (GlobalState.isAirGapped()) {
            LOGGER.info("Not sending telemetry data because internet connectivity is disabled.");
            return;
        }

        try {
            List<String> excludedHosts = excludedHostsCache.get();
            String hostId = CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent() ? CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getHostId() : "";

            if (Objects.nonNull(excludedHosts) && excludedHosts.contains(hostId)) {
                return;
            }

            TelemetryReportGenerator telemetryReportGenerator = new TelemetryReportGenerator(collectionId);
            String telemetry = telemetryReportGenerator.generate();
            if (StringUtils.isBlank(telemetry)) {
                LOGGER.warn("telemetry JSON for collection " + collectionId + " is empty");
                return;
            }

            CTCloudApiClient telemetryEndpoint = new CTCloudApiClient(TELEMETRY_ENDPOINT, collectionId);
            CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, TeleMetryResultBean> responseHandler
                    = (CloseableHttpResponse response) -> {

                ObjectReader reader  = mapper.reader().forType(TeleMetryResultBean.class);
                return reader.readValue(EntityUtils.toString(response.getEntity()));
            };


            TeleMetryResultBean bean = telemetryEndpoint.doPostRequest(true, true, telemetry, responseHandler);

        } catch (CTCloudException ex) {
            LOGGER.error( "CTCloud request Threat analytics failed. {}", ex.getErrorDetails(), ex);
        }
    }


}
