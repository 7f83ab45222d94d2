/*
 * Builds a lookup from port number and transport protocol to service records read from a bundled
 * CSV resource, and exposes two fixed sets of ports treated as standard for remote and local
 * endpoints. The single INSTANCE constant creates the lookup once. The constructor parses each CSV
 * row into a PortRecord and stores it under a PortKey in a multimap, so one key can hold several
 * records. getPortRecords builds a key the same way to query the multimap. Protocol strings are
 * upper-cased both when storing and when querying, so lookups ignore protocol case.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.openide.util.Exceptions;

public enum PortMapper {

    /**
     * Enum singleton: the constructor, and so the CSV load, runs once, when the enum class is
     * initialised.
     */
    INSTANCE;
    
    private static final Set<Long> STANDARD_REMOTE_PORTS;
    private static final Set<Long> STANDARD_LOCAL_PORTS;
    
    static {
        // Both sets are immutable, so callers of the getters cannot change them. The elements are
        // Long, so callers must test membership with long values; an Integer such as 80 would
        // never be found by contains.
        STANDARD_REMOTE_PORTS = ImmutableSet.of(0L, 22L, 80L, 443L, 445L, 8080L);
        STANDARD_LOCAL_PORTS = ImmutableSet.of(53L, 67L, 80L, 88L, 111L, 123L, 135L, 137L, 138L,
                139L, 389L, 445L, 500L, 593L, 636L, 1900L, 2049L, 3268L, 3269L, 3389L, 4500L, 5355L, 9389L);
    }

    /**
     * unmodifiable set
     * @return 
     */
    public static Set<Long> getStandardRemotePorts() {
        return STANDARD_REMOTE_PORTS;
    }

    public static Set<Long> getStandardLocalPorts() {
        return STANDARD_LOCAL_PORTS;
    }
    /**
     * Map of PortKey to PortRecord
     */
    private final SetMultimap<PortKey, PortRecord> portMap;
    
    PortMapper() {
        portMap = HashMultimap.create();
        
        try (Reader fileReader = new InputStreamReader(PortMapper.class.getResourceAsStream(
                "/com/dorrolia/df/cybertriage/heuristics/service-names-port-numbers.csv"))) {
            // withHeader takes the column names from the first row, which is why the fields below
            // are read by name.
            CSVParser parse = CSVFormat.DEFAULT.withHeader().parse(fileReader);

            for (CSVRecord record : parse) {
                try {
                    String value = record.get("Port Number");
                    //skip port ranges like "3200-2399"
                    if ((!value.isEmpty()) && (!value.contains("-"))) {
                        
                        // A non-numeric value that is not a range throws NumberFormatException
                        // here; the catch below reports it and the loop moves on to the next row.
                        Integer port = Integer.valueOf(record.get("Port Number"));
                        // For port 80, only rows whose service name equals "http", ignoring case,
                        // are kept, so a lookup of 80 returns that service rather than other rows
                        // listed for the port.
                        if (port == 80 && (!StringUtils.equalsIgnoreCase("http", record.get("Service Name")))) {
                            continue;
                        }
                        // Locale.ENGLISH keeps upper-casing independent of the default locale and
                        // matches what PortKey does on lookup.
                        String protocol = record.get("Transport Protocol").toUpperCase(Locale.ENGLISH);
                        portMap.put(new PortKey(port, protocol), new PortRecord(
                                port, protocol, record.get("Service Name"), record.get("Description")));
                    }
                } catch (NumberFormatException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }        
    }
    
    /**
     * Returns the records stored for this port and protocol, matching the protocol regardless of
     * case. Guava returns an empty set, never null, when nothing was loaded for the key, for
     * example after a failed CSV read.
     */
    public Set<PortRecord> getPortRecords(long port, String protocol) {
        return portMap.get(new PortKey(port, protocol));
    }
    
    private static class PortKey {
        private final long port;
        private final String protocol;

        public PortKey(long port, String protocol) {
            this.port = port;
            // Upper-casing here makes "tcp" and "TCP" equal keys, so lookups built from either
            // spelling meet the entries stored by the constructor.
            this.protocol = protocol.toUpperCase(Locale.ENGLISH);
        }

        /**
         * Combines the same two fields that equals compares, so equal keys always hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 31 * hash + Long.hashCode(this.port);
            hash = 31 * hash + Objects.hashCode(this.protocol);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PortKey other = (PortKey) obj;
            if (this.port != other.port) {
                return false;
            }
            if (!Objects.equals(this.protocol, other.protocol)) {
                return false;
            }
            return true;
        }
        
        
    }
    
    public static class PortRecord {
        private final int port;
        private final String protocol;
        private final String name;
        private final String description;

        private PortRecord(int port, String protocol, String name, String description) {
            this.port = port;
            this.protocol = protocol;
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public int getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getDescription() {
            return description;
        }
        
        @Override
        public String toString() {
            return "PortRecord{" + "port=" + port + ", protocol=" + protocol + ", name=" + name + '}';
        }
    }
    
    
    
}
