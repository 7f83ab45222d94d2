/*
 * Builds the IP address report body from the collection's cached host addresses. Only IPv4 entries
 * are kept, their remote host names are taken, and names that resolve to site-local addresses are
 * dropped. The rest are written once each, in first-seen order, one per line using the platform
 * line separator. Writer failures are rethrown as AppException with HTTP status 500.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.sleuthkit.datamodel.HostAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPReportWriter implements ReportWriter{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(IPReportWriter.class);
    private String localHostName;
    private final Collection collection;
    /**
     * The set drops repeated addresses and keeps first-seen order. The set and the buffer below
     * belong to the instance and are never cleared, so a second writeReport call on the same
     * instance writes the collected lines again.
     */
    private final Set<String> addresses = new LinkedHashSet<>();
    private final StringBuilder ipAddressBufferBuilder = new StringBuilder();
    
    
    public IPReportWriter(Collection session) {
        this.collection = session;
        localHostName = CachedHostInfo.get().getHostInfo(collection.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(collection.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
    }

    @Override
    public void writeReport(Writer w) throws AppException {
        try {
            List<CTHostAddress> allHosts = CachedHosts.get().getAll(collection.getCollectionId());
            
            // Type filter first, then the name mapping, so isLocalHost, which may need a name
            // lookup, only runs for IPv4 entries.
            addresses.addAll(allHosts.stream()
                    .filter(h -> h.getAddressType() == HostAddress.HostAddressType.IPV4)
                    .map(h -> h.getRemoteHostName())
                    .filter(addr -> !isLocalHost(addr))
                    .toList());

            for(String address : addresses) {
                ipAddressBufferBuilder.append(address);
                // Uses the platform line separator, unlike the hash report's fixed "\n".
                ipAddressBufferBuilder.append(System.lineSeparator());
            }
            w.write(ipAddressBufferBuilder.toString());
        } catch (IOException ex) {
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error when generating IP addresses report", ex);
        }
    }
    
    static boolean isLocalHost(String address) {
        try {
            return InetAddress.getByName(address).isSiteLocalAddress();
        } catch (UnknownHostException ex) {
            LOGGER.info("Could not find Inet Address for host " + address);
            return false;
        }
    }
    
}
