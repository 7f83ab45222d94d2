/*
 * Fetches DNS SOA records through a JSON DNS-over-HTTPS resolver and WHOIS records over a TCP
 * client, returning the record text, an empty string, or a readable message when a lookup is
 * skipped or fails. doSOALookup maps its input to a query name with getNameForLookup, then passes
 * that name and the caller's HTTP client to doSOAoHTTPLookup. The two WHOIS entry points first
 * filter out empty, local, wildcard and air-gapped cases, then call runWhoisQuery, which is the
 * only place a WHOIS connection is opened. System properties can redirect the resolver URL and the
 * WHOIS host and port.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.GlobalState;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.whois.WhoisClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DNSUtils.class);

    /**
     * System properties that point the look-ups at other servers: the DNS-over-HTTPS resolver
     * URL, and the host and port that every WHOIS query goes to instead of the server it names.
     */
    public static final String DNS_RESOLVER_URL_PROPERTY = "cybertriage.dns.resolver.url";
    public static final String WHOIS_HOST_PROPERTY = "cybertriage.whois.host";
    public static final String WHOIS_PORT_PROPERTY = "cybertriage.whois.port";

    /**
     * The default resolver over HTTPS. The query string "?name=...&type=SOA" is appended to it.
     */
    private static final String GOOGLE_DNS_RESOLVER_URL = "https://8.8.8.8/resolve";
    
    /**
     * Get name to be used for SOA lookups
     */
    private static Optional<String> getNameForLookup(String hostAddr) {
        
        if (StringUtils.isEmpty(hostAddr)) {
            return Optional.empty();
        }
        
        // Addresses starting with 10., 192.168., 169.254., 127. or fe80: get no name, so no SOA
        // query is made for them. Other addresses are queried by whatever
        // IPAddressUtils.reverseIPAddress returns, and input that is not an address is used as
        // given.
        if (InetAddresses.isInetAddress(hostAddr)) {
            // It's an IP address
            if (hostAddr.startsWith("10.") || hostAddr.startsWith("192.168.") || hostAddr.startsWith("169.254.") 
                    || hostAddr.startsWith("127.") || hostAddr.startsWith("fe80:")) {
                return Optional.empty();
            }
            String queryName = IPAddressUtils.reverseIPAddress(hostAddr);
            return Optional.of(queryName);
        } else {
            // It is a hostname
            return Optional.of(hostAddr);
        }
    }
    
    public static String doSOALookup(String hostName, CloseableHttpClient httpClient) {
        
        // The air-gap check comes before any parsing, so no request is sent while connectivity is
        // disabled. An absent or blank lookup name also returns an empty string without calling
        // the resolver.
        if(GlobalState.isAirGapped()){
            LOGGER.info("Not performing SOA lookup for '{}' because internet connectivity is disabled", hostName);
            return "";
        }

        Optional<String> nameForLookup = getNameForLookup(hostName);
        
        if ((!nameForLookup.isPresent()) || (StringUtils.isBlank(nameForLookup.get()))) {
            return "";
        }
        
        LOGGER.debug(String.format("Input host address = %s mapped to lookup name = %s", hostName, nameForLookup.get()));

        return doSOAoHTTPLookup(nameForLookup.get(), httpClient);
    }
    
    
    public static String doWhoisLookupForIP(String ipAddress) {
        
        if (StringUtils.isEmpty(ipAddress)) {
            return "";
        }
        
        // The checks run in a fixed order: empty input gives an empty string, then private
        // prefixes and a trailing wildcard such as "203.0.113.*" give fixed messages. The air-gap
        // flag is read only after those, so those messages appear even when offline.
        if (ipAddress.startsWith("10.") || ipAddress.startsWith("192.168.") || ipAddress.startsWith("169.254.") 
                || ipAddress.startsWith("127.") || ipAddress.startsWith("fe80:")) {  
            return "Whois information is not available for local or non-routable addresses";
        }

        if (ipAddress.endsWith("*")) {
            return "Can not query IP address with wildcard";
        }

        if(GlobalState.isAirGapped()){
            LOGGER.info("Not performing whoise lookup for '{}' because internet connectivity is disabled", ipAddress);
            return "Whois information is not available because internet connectivity is disabled";
        }
        
        // No server is passed, so whois.internic.net is used unless the host property overrides
        // it.
        return runWhoisQuery(ipAddress, Optional.empty());
    }
    
    public static String extractFirstLevelDomain(String remoteHostName) {
                
        // Keeps the label before a final three-character label: "mail.example.com" matches
        // ".example.com", and group 1 is "example.com". When the last label is not exactly three
        // word characters, as in "a.example.info", nothing matches and the input is returned
        // unchanged.
        Pattern firstLevelDomainPattern = Pattern.compile("\\.?([^\\.]+\\.\\w\\w\\w$)");
        
        Matcher matcher = firstLevelDomainPattern.matcher(remoteHostName);
        
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return remoteHostName;        
    }
    
    public static String doWhoisLookupForDomain(String domain) {
        
        if (StringUtils.isEmpty(domain)) {
            return "";
        }
        
        // An IP address is refused with a warning and an empty string, leaving addresses to
        // doWhoisLookupForIP. A name with no dot at all is reported as local.
        if (InetAddresses.isInetAddress(domain)) {
            LOGGER.warn("doWhoisLookupForDomain called with IP address");
            return "";
        }
        
        if (!domain.contains(".")) {
            return "Whois information is not available for local or non-routable addresses";
        }
        
        if(GlobalState.isAirGapped()){
            LOGGER.info("Not performing whoise lookup for '{}' because internet connectivity is disabled", domain);
            return "Whois information is not available because internet connectivity is disabled";
        }
        
        /**
         * for whois lookups of .com and .net domains we first run a query
         * against the TLD's whois server with the supplied domain name and
         * parse the results to find the appropriate whois server
         * 
         * for now we're only handling .com and .net, and defaulting
         * to a direct lookup for any other TLD
         */
        InternetDomainName dn = InternetDomainName.from(domain);
        // InternetDomainName.from throws IllegalArgumentException to the caller for a
        // syntactically invalid name. A valid name whose suffix is not on the public suffix list
        // gets the non-routable message.
        if (!dn.isUnderPublicSuffix()) {
            return "Whois information is not available for local or non-routable addresses";
        }
        // Reduces the name to its registrable part, so "a.b.example.com" becomes "example.com".
        // The tld is then "com", which gives com.whois-servers.net; for TLDs other than com and
        // net, that first server is also the final one.
        domain = dn.topPrivateDomain().toString();
        String tld = domain.substring(domain.lastIndexOf("."));        
        String whoisServer = "";
        if (tld.length() > 1) {
            tld = tld.substring(1);            
            whoisServer = tld + ".whois-servers.net";
            if (tld.equalsIgnoreCase("com") || tld.equalsIgnoreCase("net")) {                
                /**
                 * first level extraction needs to be done because lookups for domain 
                 * that are not in this form return unhelpful results
                 */
                domain = extractFirstLevelDomain(domain);
                // The registry is asked for "=example.com", and its reply is lowercased. Unless
                // the reply contains both "name: " and "whois server:", there is no referral to
                // follow.
                String firstLevel = runWhoisQuery("=" + domain, Optional.of(whoisServer)).toLowerCase();
                if (!(firstLevel.contains("name: ") && firstLevel.contains("whois server:"))) {
                    return "Whois lookup failed for " + domain;
                }
                /**
                 * we have to resort to pattern matching here because whois lookups
                 * may return results for multiple domains, with each entry
                 * starting with "Name: " ; however, there may also be subdomains
                 * that do not have a whois server entry; so we match the lowercased
                 * domain against the lowercased response to find the correct entry
                 */
                Pattern domainPattern = Pattern.compile("^\\Q" + domain.toLowerCase() + "\\E\\s+");
                // Every split piece after the first begins with a domain name. The pattern needs
                // the exact domain followed by whitespace, so "example.com" does not match a
                // record for "example.com.au". When several records match, the last one read sets
                // the server.
                String[] records = firstLevel.split(" name: ");
                String secondWhoisServer = "";
                for (String record : records) {
                    Matcher matcher = domainPattern.matcher(record);
                    if (matcher.find()) {
                        String whoisServerStr = "whois server: ";
                        if (record.contains(whoisServerStr)) {
                            int whoisIndex = record.indexOf(whoisServerStr);
                            int secondServerIndex = (whoisIndex + whoisServerStr.length());
                            if (whoisIndex >= 0 && secondServerIndex < record.length()) {
                                // The server is the text after "whois server: " up to the next
                                // newline, or up to the end of the record if no newline follows.
                                secondWhoisServer = record.substring(secondServerIndex);
                                if (secondWhoisServer.contains("\n")) {
                                    secondWhoisServer = secondWhoisServer.substring(0, secondWhoisServer.indexOf("\n"));
                                }
                            }
                        }
                    }
                }
                if (secondWhoisServer.isEmpty()) {
                    return "Whois lookup failed for " + domain;
                }
                // Replies may end lines with CRLF, so a leftover carriage return is removed before
                // the name is used as a host.
                whoisServer = secondWhoisServer.replaceAll("\\r", "");
            }            
        } else {
            return "Error parsing host " + domain + " for whois lookup";
        }
        return runWhoisQuery(domain, Optional.of(whoisServer));
    }
    
    /**
     * Being static synchronized, it lets only one thread at a time run a WHOIS exchange. When set,
     * WHOIS_HOST_PROPERTY replaces the chosen server in every stage, including the referral step,
     * and the port comes from WHOIS_PORT_PROPERTY or 43. IOExceptions become a message string
     * instead of being thrown.
     */
    private static synchronized String runWhoisQuery(String whoisHostName, Optional<String> whoisServer) {
        WhoisClient  whois = new WhoisClient();        
        try {
            // The connect timeout is set before connecting and the read timeouts after, each 2000
            // ms, so a silent server cannot hold the class lock indefinitely.
            whois.setConnectTimeout(2000);
            // connect to the whois server (default whois.internic.net) on the standard whois port 43
            whois.connect(System.getProperty(WHOIS_HOST_PROPERTY, whoisServer.orElse("whois.internic.net")),
                    Integer.getInteger(WHOIS_PORT_PROPERTY, 43));
            
            whois.setSoTimeout(2000);
            whois.setDefaultTimeout(2000);
            // get the whois record with UTF8 encoding            
            String whoisResponse = new String(whois.query(whoisHostName).getBytes(),"UTF8");
            whois.disconnect();
            return whoisResponse;
        } catch (IOException ex) {
            LOGGER.warn("Error running whois query on " + whoisHostName);
            return "Error running whois query - " + ex.getLocalizedMessage();
        }        
    }
        
    // SOA lookup via the DNS-over-HTTPS JSON resolver
    @SuppressWarnings("unchecked")
    private static String doSOAoHTTPLookup(String hostName, CloseableHttpClient httpClient) {
        
        // Stays empty unless the first Authority or Answer entry carries SOA data. Non-200
        // replies, I/O failures and answers without such data therefore all return an empty
        // string.
        String soaRespStr = "";
        try {
            String params = "?name=" + URLEncoder.encode(hostName, StandardCharsets.UTF_8) + "&type=SOA";            
            String resolverUrl = System.getProperty(DNS_RESOLVER_URL_PROPERTY, GOOGLE_DNS_RESOLVER_URL);
            HttpGet httpget = new HttpGet(resolverUrl + params);
            
            // Try-with-resources closes only the response; the client belongs to the caller and
            // stays open.
            try (CloseableHttpResponse response = httpClient.execute(httpget)) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    LOGGER.debug("SOA Response Received. - Status OK");
                    String returnData = EntityUtils.toString(response.getEntity());
                    Map<String, Object> respJsonMap = JSONUtil.toMap(returnData);
                    // Only the first entry of the list is examined, and its data is kept when its
                    // numeric type field equals 6.
                    if (respJsonMap.containsKey("Authority") && respJsonMap.get("Authority") instanceof List) {
                        List authRespList = (List<Object>) respJsonMap.get("Authority");
                        if (authRespList.get(0) instanceof Map) {
                            Map<String, Object> authRespMap = (Map<String, Object>) authRespList.get(0);
                            if (authRespMap.containsKey("type")) {
                                int type = Integer.parseInt(authRespMap.getOrDefault("type", "").toString());
                                if (type == 6) {
                                    soaRespStr = (String) authRespMap.getOrDefault("data", "");
                                }
                            }
                        }
                    }
                    // Answer is read only when Authority yielded no SOA data, so an Authority
                    // value takes precedence.
                    if (StringUtils.isBlank(soaRespStr) && (respJsonMap.get("Answer") instanceof List)) {
                        List ansList = (List<Object>) respJsonMap.get("Answer");
                        if (ansList.get(0) instanceof Map) {
                            Map<String, Object> ansRespMap = (Map<String, Object>) ansList.get(0);
                            if (ansRespMap.containsKey("type")) {
                                int type = Integer.parseInt(ansRespMap.getOrDefault("type", "").toString());
                                // SOA response type value is assumed to be 6
                                if (type == 6) {
                                    soaRespStr = (String) ansRespMap.getOrDefault("data", "");
                                }
                            }
                        }
                    }
                } else {
                    LOGGER.error("Error Response Received for SOA query {}. Status Error {}", resolverUrl + params, response.getStatusLine());
                }
            }
        } catch (IOException ex) {
            LOGGER.error("SOA lookup over HTTP failed for hostname = {}. Error = {}", hostName, ex.getMessage());
        }
        LOGGER.debug("hostName: {} SOA query response:  {}", hostName, soaRespStr);
        return soaRespStr;       
    }
    
    
}
