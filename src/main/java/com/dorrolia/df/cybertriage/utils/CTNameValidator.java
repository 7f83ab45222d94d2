package com.dorrolia.df.cybertriage.utils;

/**
 * Utility class to validate hostnames, incident names and domain names
 */
public class CTNameValidator {

    private static final String DOMAIN_NAME_REGEX = "^(?!-)(xn--)?[a-zA-Z0-9][a-zA-Z0-9-_]{0,61}[a-zA-Z0-9]{0,1}\\.(?!-)(xn--)?([a-zA-Z0-9\\-]{1,50}|[a-zA-Z0-9-]{1,30}\\.[a-zA-Z]{2,})$";
    /**
     * Leading and trailing whitespace is allowed. The value must start with a letter or digit and
     * end with a non-space. In between, letters, digits, - _ . % : and whitespace are accepted.
     */
    private static final String HOSTNAME_PATTERN = "^\\s*(?=[a-zA-Z0-9])([a-zA-Z0-9-_.%:\\s]*)(?<=\\S)\\s*$";

    /**
     * Returns true if the string represents a valid hostname
     * @param hostname - The hostname to check
     * @return true if the hostname is valid and false otherwise
     */
    public static boolean isValidHostname(String hostname) {
        // A null argument throws NullPointerException.
        return hostname.matches(HOSTNAME_PATTERN);
    }
    
    /**
     * Returns true if the string represents a valid incident name
     * @param incidentName - The incident name to check
     * @return true if the incident name is valid and false otherwise
     */
    public static boolean isValidIncidentName(String incidentName) {
        // Same shape as the hostname pattern, but the value may also start with '('. Only letters,
        // digits, - ( ) _ and whitespace are allowed.
        String pattern = "^\\s*(?=[a-zA-Z0-9\\(])([a-zA-Z0-9-\\(\\)_\\s]*)(?<=\\S)\\s*$";
        return incidentName.matches(pattern);
    }

    /**
     * Returns true if the string represents a valid domain name
     * @param domainName - The domain name to check
     * @return true if the domain is valid and false otherwise
     */
    public static boolean isValidDomain(String domainName) {
        return domainName.matches(DOMAIN_NAME_REGEX);
    }
}
