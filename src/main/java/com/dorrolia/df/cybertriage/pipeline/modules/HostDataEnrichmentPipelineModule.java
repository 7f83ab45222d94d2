/*
 * Enriches host-address items with DNS and location data and, for host names, records the resolved
 * IP in the case database. startUp stores the context and opens a pooled HTTP client, which the
 * SOA lookup uses and shutdown closes. For each CTHostAddress, process adds an SOA result, then
 * adds a geo-location result if the address is IPv4 or IPv6. For a host name, it maps the name to
 * an IP host address and queues any newly created address back into the pipeline task. Other items
 * are ignored, and failures are logged rather than returned, so process always yields SUCCESS.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.utils.DNSUtils;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.dorrolia.df.cybertriage.utils.MaxMindGeoIpLookup;
import com.maxmind.geoip2.exception.GeoIp2Exception;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sleuthkit.datamodel.HostAddress;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enrich host data by adding SOA and Geo IP lookup.
 *
 */
public class HostDataEnrichmentPipelineModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private final static Logger LOGGER = LoggerFactory.getLogger(HostDataEnrichmentPipelineModule.class);
    /**
     * Kept so newly created IP host addresses can be queued back into the running pipeline task.
     */
    Context context;
    private CloseableHttpClient httpClient;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        // One pooled client serves every SOA lookup this module makes until shutdown closes it.
        httpClient = CTHttpClient.createPooledConnection(true, null);
    }

    @Override
    public void shutdown() {
        // Guards against shutdown being called when startUp never created the client.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException ex) {
                LOGGER.error("Failed to close client connection", ex);
            }
        }
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // All lookup and database errors are caught and logged inside, so the result does not
        // reflect enrichment failures.
        preprocessHostData(threatItem);
       
        return Result.SUCCESS;
    }

    private void preprocessHostData(ThreatItem threatItem) {
        if (threatItem instanceof CTHostAddress) {
            CTHostAddress host = (CTHostAddress) threatItem;
            String hostName = host.getRemoteHostName();
            try {
                // Skips the lookup if the host already carries an SOA result, so an item processed
                // twice does not get a duplicate result or a second network call.
                boolean alreadyApplied = host.getAnalysisResults().stream()
                        .anyMatch(cData -> cData.getType().equals(CTAnalysisResult.CTAnalysisResultType.NS_SOA_RECORD));
                if (!alreadyApplied) {
                    String soaResp = DNSUtils.doSOALookup(hostName, httpClient);
                    // A blank or null response gives NO and anything else gives YES. The raw
                    // response is stored as the result's final argument either way.
                    CTConclusion.YesOrNoConclusion conclusion = StringUtils.isBlank(soaResp) ? CTConclusion.YesOrNoConclusion.NO : CTConclusion.YesOrNoConclusion.YES;
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                        threatItem,
                        CTAnalysisResult.CTAnalysisResultType.NS_SOA_RECORD,
                        CTScore.UNKNOWN,
                        "",
                        conclusion,
                        "",
                        soaResp);
                    }
            } catch (AppException ex) {
                // Logging and carrying on lets the geo-location and host-name mapping steps still
                // run for this host.
                LOGGER.error("Error applying analysis result to CTHost {}", threatItem, ex);
            }

            //Geo location lookup
            if (host.getAddressType() == HostAddress.HostAddressType.IPV4
                    || host.getAddressType() == HostAddress.HostAddressType.IPV6) {
                // The lookup runs before the already-applied check. An unresolvable name comes
                // back as the text "Cannot resolve host" rather than an exception.
                String geoLocation = geoLookup(hostName);
                try {
                    boolean alreadyApplied = host.getAnalysisResults().stream()
                            .anyMatch(cData -> cData.getType().equals(CTAnalysisResult.CTAnalysisResultType.GEO_LOCATION));
                    if (!alreadyApplied) {
                        // YES needs a non-blank value other than the failure text. For example,
                        // "Private IP", "Loopback" or a country name all give YES, while "Cannot
                        // resolve host" gives NO.
                        CTConclusion.YesOrNoConclusion conclusion = (!StringUtils.isBlank(geoLocation) && !geoLocation.equals("Cannot resolve host")) ? CTConclusion.YesOrNoConclusion.YES : CTConclusion.YesOrNoConclusion.NO;
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                                threatItem,
                                CTAnalysisResult.CTAnalysisResultType.GEO_LOCATION,
                                CTScore.UNKNOWN,
                                "",
                                conclusion,
                                "",
                                geoLocation);
                    }
                } catch (AppException ex) {
                    LOGGER.error("Error applying analysis result to CTHost {}", threatItem, ex);
                }
            }

            // Only host-name addresses go through resolution and IP mapping. IP-typed hosts stop
            // after the geo step.
            if (host.getAddressType() == HostAddress.HostAddressType.HOSTNAME) {
                try {
                    SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(threatItem.getCollectionId());

                    // If a name-to-IP mapping already exists for this record, the host is not
                    // resolved or mapped again.
                    if (!caseDb.getHostAddressManager().hostNameAndIpMappingExists(host.getRecordId())) {
                        HostAddress hAddr = caseDb.getHostAddressManager().getHostAddress(host.getRecordId());
                        String ipAddressString;
                        // Names ending in ".ipv6-literal.net" are converted straight to an IPv6
                        // string without DNS. Other names go through InetAddress.getByName, whose
                        // UnknownHostException is caught below.
                        if (hostName.toLowerCase().endsWith(".ipv6-literal.net")) {
                            ipAddressString = IPAddressUtils.fromIPv6Literal(hostName);
                        } else {
                            InetAddress ipAddress = InetAddress.getByName(hostName);
                            /* Since we have resolved the hostname to an ip address, record it in the database
                             * The insert is synchronized in case this is done for multiple hostnames at the same time - need to avoid insertion as a duplicate
                             */
                            ipAddressString = ipAddress.getHostAddress();
                        }
                        // The collection image is fetched before taking the lock, so the locked
                        // section holds only the database checks and writes.
                        Image tskCollectionImage = IncidentDatabaseProvider.getInstance().getCollectionImage(threatItem.getCollectionId());
                        // Locks on this module instance, so only threads sharing this object are
                        // serialized for the look-up-then-insert.
                        synchronized (this) {
                            Optional<HostAddress> oha = caseDb.getHostAddressManager().getHostAddress(HostAddress.HostAddressType.DNS_AUTO, ipAddressString);
                            if (!oha.isPresent()) {
                                // New IP: create a DNS_AUTO address, map the name to it stamped
                                // with the current epoch seconds, record its use by the collection
                                // image, cache it, and queue it so the pipeline modules also
                                // process it.
                                HostAddress ipHostAddr = caseDb.getHostAddressManager().newHostAddress(HostAddress.HostAddressType.DNS_AUTO, ipAddressString);
                                caseDb.getHostAddressManager().addHostNameAndIpMapping(hAddr, ipHostAddr, Instant.now().getEpochSecond(), hAddr /* dsItemData*/);
                                caseDb.getHostAddressManager().addUsage(tskCollectionImage, ipHostAddr);
                                CTHostAddress ipAddrHostAddr = new CTHostAddress(threatItem.getCollectionId(), ipHostAddr.getId(), ipHostAddr.getAddress(), ipHostAddr.getAddressType());
                                CachedHosts.get().add(ipAddrHostAddr);
                                
                                //Queue the new host so it is processed by the pipeline
                                context.getPipelineTask().queueThreatItem(ipAddrHostAddr);
                            } else {
                                // The IP already exists, so only the name mapping and image usage
                                // are added, and no new item is queued.
                                caseDb.getHostAddressManager().addHostNameAndIpMapping(hAddr, oha.get(), Instant.now().getEpochSecond(), hAddr);
                                caseDb.getHostAddressManager().addUsage(tskCollectionImage, oha.get());
                            }
                        }
                    }

                } catch (TskCoreException ex) {
                    // Case-database failures are logged with the host and collection id, and
                    // processing of the item still ends in SUCCESS.
                    LOGGER.error("Error looking up host {} in TSK case db Session Id {}", hostName, threatItem.getCollectionId(), ex);
                } catch (UnknownHostException ex) {
                    // A name that does not resolve is logged only at trace level and is left
                    // unmapped.
                    LOGGER.trace("Unknown host {}. Ip resolution failed", hostName);
                }
            }
        }
    }

    /**
     * Resolves the string to an address and delegates to the InetAddress overload. If resolution
     * fails, it returns the same failure text that the caller treats as NO.
     */
    private String geoLookup(String input) {
        //Convert String to InetAddress
        Instant startTime = Instant.now();
        try {
            InetAddress ipAddress = InetAddress.getByName(input);
            // Logs how long resolution took, in milliseconds, from the start instant to now.
            LOGGER.trace("{} resolved in {}ms", input, Instant.now().toEpochMilli() - startTime.toEpochMilli());
            return geoLookup(ipAddress);
        } catch (UnknownHostException ex) {
            return "Cannot resolve host";
        }
    }

    private String geoLookup(InetAddress ipAddress) {
        String geolocation;
        try {
            if (ipAddress.isSiteLocalAddress()) {
                geolocation = "Private IP";
            } else if (ipAddress.isMulticastAddress()) {
                geolocation = "Multicast";
            } else if (ipAddress.isLoopbackAddress()) {
                geolocation = "Loopback";
            } else {
                MaxMindGeoIpLookup maxMind = MaxMindGeoIpLookup.getInstance();
                geolocation = maxMind.lookupCountry(ipAddress);
            }
        } catch (IOException | GeoIp2Exception ex) {
            geolocation = "Cannot resolve host";
        }
        return geolocation;
    }
}
