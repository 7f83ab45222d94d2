package com.dorrolia.df.cybertriage.utils;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;

public class IPAddressUtils {

    private static final String INADDR4 = "in-addr.arpa.";
    private static final String INADDR6 = "ip6.arpa.";

    /**
     * Return a list of valid IPv4 Addresses
     *
     * @return list of valid IPv4 Addresses.
     *
     */
    public static List<String> getIpV4Addresses() {
        Enumeration<NetworkInterface> nets;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            return Collections.emptyList();
        }

        // Only interfaces that are up, not loopback, not virtual, have a hardware address and at
        // least one address are kept. Only their IPv4 addresses are returned.
        List<String> ipV4Address = Collections.list(nets).stream().filter(ni -> {
            try {
                return (null != ni.getHardwareAddress()//mac address should be valid
                        && ni.isUp() //link should be up
                        && !ni.isLoopback()
                        && !ni.isVirtual()
                        && (ni.getInetAddresses().hasMoreElements()));
            } catch (Exception e) {
                // interfaces that can't be queried are skipped
            }
            return false;
        }).map(ni
                    -> Collections.list(ni.getInetAddresses())
                            .stream()
                            .filter(address -> address instanceof Inet4Address)
                            .map(i -> i.getHostAddress())
                            .collect(Collectors.toList()
                            )
        ).flatMap(l -> l.stream()).collect(Collectors.toList());

        return ipV4Address;
    }

    public static String uncompressIPv6(String hostAddress) {
        // Only IP literals are accepted, with no DNS lookup. Other input throws
        // IllegalArgumentException. Zero groups are written out, e.g. "::1" gives
        // "0:0:0:0:0:0:0:1".
        return InetAddresses.forString(hostAddress).getHostAddress();
    }

    /**
     * Returns the top private domain if public suffix exists.
     * E.g : when the hostname is a.b.c.google.com, getTopDomainName() returns google.com
     *
     * @param hostAddress
     *
     * @return the top domain of hostname
     */
    public static String getTopDomainName(String hostAddress) {
        // When the name is already the top private domain, its parent is returned, e.g.
        // "google.com" gives "com". Invalid names and names not under a public suffix come back
        // unchanged.
        if (InternetDomainName.isValid(hostAddress)) {
            InternetDomainName domainName = InternetDomainName.from(hostAddress);
            if (domainName.isUnderPublicSuffix() && !domainName.isTopPrivateDomain()) {
                return domainName.topPrivateDomain().toString();
            } else if (domainName.isUnderPublicSuffix() && domainName.isTopPrivateDomain()) {
                return domainName.parent().toString();
            }
        }
        return hostAddress;
    }

    /*
     * Utility function for checking whether the passed IP address is loopback.
     *
     */
    public static boolean isLoopbackIP(String ip) {
        return (Objects.nonNull(ip) && (ip.equals("127.0.0.1") || ip.equals("::1")));
    }

    /**
     * Translate the passed hostname to IPv6 string - Colons (:) are replaced by dash (-)
     *
     * @param name IPv6 address from {@link InetAddress#getHostAddress()}
     *
     * @return IPv6 address in the format <ipv6-address>.ipv6-literal.net
     */
    public static String toIPv6Literal(String name) {
        // A zone id after '%' is accepted, e.g. "fe80::1%4" becomes "fe80--1s4.ipv6-literal.net".
        if (InetAddressUtils.isIPv6Address(name)
                || (StringUtils.contains(name, '%')
                && InetAddressUtils.isIPv6Address(name.substring(0, name.indexOf('%'))))) {
            // replace the : with - and % with s
            name = name.replace(':', '-').replace('%', 's');
            name += IPV6_LITERAL_SUFFIX;
        }
        return name;
    }

    /**
     * Convert IPv6 literal to IPv6 address.
     *
     * @param ipv6Literal ipv6-literal
     *
     * @return
     */
    public static String fromIPv6Literal(String ipv6Literal) {
        String ipv6Address = ipv6Literal;
        // Every '-' and every 's' in the remainder is mapped back, e.g.
        // "fe80--1s4.ipv6-literal.net" gives "fe80::1%4".
        if (ipv6Address.toLowerCase().endsWith(IPV6_LITERAL_SUFFIX)) {
            ipv6Address = ipv6Address.replace(IPV6_LITERAL_SUFFIX, "")
                    //replace s with % and - with :
                    .replace('-', ':').replace('s', '%');
        }
        return ipv6Address;
    }

    public static final String IPV6_LITERAL_SUFFIX = ".ipv6-literal.net";

    /**
     * Given an IPv6 or IPv4 address return a properly formatted string reversed
     * IP address.
     *
     * @param ipAddr String representation of an IP address IPv6 example :
     *               2001:0db8:0000:0000:0c98:0000:0000:1234 IPv4 example /
     *               192.168.21.1
     *
     * @return String representation of te reversed IP address
     */
    public static String reverseIPAddress(String ipAddr) {
        // Blank input, including null, is returned as given.
        if (StringUtils.isBlank(ipAddr)) {
            return ipAddr; // return the original string
        }
        try {
            // getByName also resolves host names through DNS, so a name is reversed by its
            // resolved address. An unresolvable name yields "".
            InetAddress a = InetAddress.getByName(ipAddr);
            byte[] bytes = a.getAddress();
            String reverseIP = reverseAddress(bytes);
            return reverseIP;
        } catch (UnknownHostException ex) {
            // unresolvable input yields an empty string
        }
        return "";
    }

    private static String reverseAddress(byte[] addr) {
        // Only 4-byte IPv4 and 16-byte IPv6 addresses are allowed.
        if (addr.length != 4 && addr.length != 16) {
            throw new IllegalArgumentException("IP address bytes array must contain 4 or 16 elements");
        }

        StringBuffer sb = new StringBuffer();

        if (addr.length == 4) {
            for (int i = addr.length - 1; i >= 0; i--) {
                sb.append(((int) addr[i]) & 0xFF);
                if (i > 0) {
                    sb.append(".");
                }
            }
        } else {
            int[] nibbles = new int[2];

            for (int i = addr.length - 1; i >= 0; i--) {
                // Each byte yields two nibbles and the low one is emitted first, e.g. a final byte
                // 0x34 gives "4.3". An IPv6 address always gives 32 nibbles.
                nibbles[0] = (((int) addr[i]) & 0xFF) >> 4;
                nibbles[1] = (((int) addr[i]) & 0xFF) & 0x0F;

                for (int j = nibbles.length - 1; j >= 0; j--) {
                    sb.append(Integer.toHexString(nibbles[j]));

                    // A dot goes after every nibble but the last. The dot before the suffix is
                    // added on return.
                    if (i > 0 || j > 0) {
                        sb.append(".");
                    }
                }
            }
        }
        if (addr.length == 4) {
            return (sb.toString() + "." + INADDR4);
        }
        return (sb.toString() + "." + INADDR6);
    }
}
