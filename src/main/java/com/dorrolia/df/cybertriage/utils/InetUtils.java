package com.dorrolia.df.cybertriage.utils;

import com.google.common.net.InetAddresses;
import com.maxmind.geoip2.exception.GeoIp2Exception;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for classifying, probing and geolocating network addresses. Every method reports
 * failure through its return value, never by throwing.
 */
public class InetUtils {

    private static final Logger LOGGER = Logger.getLogger(DefaultOptionsManager.class.getCanonicalName());

    /**
     * Check if inet address is for local machine.
     *
     * @param ia InetAddress to test
     *
     * @return true if it is local, false otherwise
     */
    public static boolean isLocalAddress(InetAddress ia) {
        try {
            // The local canonical name is resolved on every call, so one check can trigger DNS
            // lookups for both this machine and the given address.
            String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            // Cheap flag checks run first. The reverse-name comparison and the interface lookup
            // run only when those flags are all false.
            return ia.isLoopbackAddress() || ia.isAnyLocalAddress()
                    || ia.getCanonicalHostName().equalsIgnoreCase(hostName)
                    || (NetworkInterface.getByInetAddress(ia) != null);
        } catch (UnknownHostException | SocketException ex) {
            return false;
        }
    }

    /**
     * Checks if string is IP and is local.
     *
     * @param ipAddress IP address
     *
     * @return true if it is local, false otherwise
     */
    public static boolean isLocalIP(String ipAddress) {
        try {
            // Guava's forString accepts only literal addresses and never queries DNS, so a host
            // name is rejected with IllegalArgumentException.
            InetAddress address = InetAddresses.forString(ipAddress);
            // Site-local covers the private IPv4 ranges, e.g. 10.x, 172.16–31.x and 192.168.x.
            return address.isAnyLocalAddress() || address.isSiteLocalAddress()
                    || address.isLoopbackAddress() || address.isLinkLocalAddress();
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "Invalid IP string", ex);
            return false;
        }
    }

    /**
     * Checks if address can be reached.
     *
     * @param address To check reachibility of
     *
     * @return InetAddress if it's reachable, null otherwise
     */
    public static InetAddress isReachable(String address) {

        // Get the host name by visiting the DNS servers
        try {
            // Checks address can be resolved and is reachable
            InetAddress ia = InetAddress.getByName(address);

            // Waits up to 2000 ms. Depending on privileges this may be an ICMP echo or a TCP echo
            // attempt, so live hosts can still answer false here.
            if (ia.isReachable(2000)) {
                return ia;
            }

            // If ping is not available as a service testing.139 connection
            Socket socket139 = null;
            // Ports 139 (NetBIOS session) and 445 (SMB) are tried for hosts that drop echo
            // requests. This constructor has no explicit timeout, so an unresponsive host can
            // block for the OS connect timeout.
            try {
                socket139 = new Socket(ia, 139);
                // A socket built by this constructor is already connected when it returns. A
                // failed connect surfaces as IOException instead.
                if (socket139.isConnected()) {
                    return ia;
                }
            } catch (IOException ex) {
                LOGGER.log(Level.FINE, "Network Connection Test to 139 failed");
            } finally {
                if (null != socket139) {
                    socket139.close();
                }
            }
            // If ping and port 139 both failed check if 445 is reachable
            Socket socket445 = null;
            try {
                socket445 = new Socket(ia, 445);
                if (socket445.isConnected()) {
                    return ia;
                }
            } catch (IOException ex) {
                LOGGER.log(Level.FINE, "Network Connection Test to 445 failed");
                // Only a 445 failure ends with null. A 139 failure falls through to the 445
                // attempt.
                return null;
            } finally {
                if (null != socket445) {
                    socket445.close();
                }
            }
            return ia;

        } catch (UnknownHostException ex) {
            LOGGER.log(Level.SEVERE, "Error reaching address unknown host " + address, ex);
            return null;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Error reaching address io-ex " + address, ex);
            return null;
        }
    }

    /**
     * Test if port is reachable.
     *
     * @param ia   InetAddress to check
     * @param port number to test connectivity to
     *
     * @return true if it is reachable, false otherwise
     */
    public static boolean isPortReachable(InetAddress ia, int port) {
        Socket socket = null;
        try {
            // Any connect failure, including a refused connection, is logged at SEVERE and
            // reported as false.
            socket = new Socket(ia, port);
            if (socket.isConnected()) {
                return true;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Network connection test failed to port: " + port);
            return false;
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "Error closing the socket connection to " + port);
                    // A return inside finally replaces the true returned above, so a close failure
                    // reports the port as unreachable.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Performs GeoIP lookup of host name or IP to determine its location.
     *
     * @param input host name or IP
     *
     * @return location
     */
    public static String geoLookup(String input) {
        // Only name resolution is timed and logged at FINER. The geo lookup itself is not timed.
        Instant startTime = Instant.now();
        try {
            InetAddress ipAddress = InetAddress.getByName(input);
            LOGGER.log(Level.FINER, input + " resolved in " + (Instant.now().toEpochMilli() - startTime.toEpochMilli()) + "ms");
            return geoLookup(ipAddress);
        } catch (UnknownHostException ex) {
            // This is the same text the InetAddress overload returns for lookup errors, so callers
            // cannot tell resolution failures from database failures.
            return "Cannot resolve host";
        }
    }

    /**
     * Performs GeoIP lookup of InetAddress.
     *
     * @param ipAddress InetAddress values
     *
     * @return location
     */
    public static String geoLookup(InetAddress ipAddress) {
        String geolocation;
        try {
            // Private, multicast and loopback addresses are labelled without consulting the
            // database. Any other address, including link-local, goes to the country lookup.
            if (ipAddress.isSiteLocalAddress()) {
                geolocation = "Local";
            } else if (ipAddress.isMulticastAddress()) {
                geolocation = "Multicast";
            } else if (ipAddress.isLoopbackAddress()) {
                geolocation = "Loopback";
            } else {
                MaxMindGeoIpLookup maxMind = MaxMindGeoIpLookup.getInstance();
                // Yields an empty string when the database is absent or holds no country name.
                geolocation = maxMind.lookupCountry(ipAddress);
            }
        } catch (IOException | GeoIp2Exception ex) {
            geolocation = "Cannot resolve host";
        }
        return geolocation;
    }

    /**
     * Checks if port is available for binding to.
     *
     * @param host IP address
     * @param port port number to test against
     *
     * @return true if it is available, false otherwise
     */
    public static boolean isAvailable(String host, int port) {

        ServerSocket serverSocket = null;
        try {
            // The socket is closed in every path, so true only means the address and port were
            // bindable at this instant.
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            LOGGER.log(Level.FINE, "Port free to bind " + port);
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Port not available " + port);
            return false;
        } finally {
            if (null != serverSocket) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Error closing the socket connection to " + port);
                    // This return inside finally overrides the true above, so a close failure
                    // reports the port as unavailable.
                    return false;
                }
            }
        }
    }

    /**
     * Check is port number is within allowable range.
     *
     * @param port port number
     *
     * @return integer if it's within range, null otherwise
     */
    public static Integer validatePortNo(int port) {
        // Check for allowed range of port numbers.
        if (port > 1024 && port <= 65535) {
            // Accepts 1025–65535. Port 1024 and everything below it give null.
            return port;
        }
        return null;
    }
}
