/*
 * Looks up the country name of an IP address in a GeoLite2 country database bundled with the
 * module, through one shared instance that is created on first use.
 */
package com.dorrolia.df.cybertriage.utils;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.modules.InstalledFileLocator;

public class MaxMindGeoIpLookup {

    private static MaxMindGeoIpLookup instance = null;
    private DatabaseReader reader;

    protected MaxMindGeoIpLookup() {

        File database = InstalledFileLocator.getDefault().locate("geolite2/GeoLite2-Country.mmdb", "com.dorrolia.df.cybertriage", false);

        // A missing file, or a reader that fails to build, leaves reader null; after that every
        // lookup returns an empty string instead of failing.
        if (database == null) {
            reader = null;
            return;
        }

        try {
            reader = new DatabaseReader.Builder(database).build();

        } catch (IOException ex) {
            reader = null;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and its database is
     * opened once.
     */
    public static synchronized MaxMindGeoIpLookup getInstance() {
        if (instance == null) {
            instance = new MaxMindGeoIpLookup();
        }
        return instance;
    }

    public String lookupCountry(InetAddress address) throws IOException, GeoIp2Exception {
        return (reader == null) ? "" : (String) ObjectUtils.defaultIfNull(reader.country(address).getCountry().getName(), "");
    }

}
