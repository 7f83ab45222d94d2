/*
 * Checks the hostname, incident name and domain rules of CTNameValidator, each with sample names
 * that must be accepted and names that must be rejected.
 */
package com.dorrolia.df.cybertriage.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The name rules that the host, incident and dynamic-DNS entry forms apply.
 */
class CTNameValidatorTest {

    @Test
    void hostnamesMustStartWithLetterOrDigit() {
        // Surrounding spaces are accepted here, as are dots and hyphens inside the name.
        assertTrue(CTNameValidator.isValidHostname(" WKSTN-01.corp.local "));
        // An IPv6 address with a zone suffix also passes as a hostname.
        assertTrue(CTNameValidator.isValidHostname("fe80::1%eth0"));
        assertFalse(CTNameValidator.isValidHostname("-host"));
        assertFalse(CTNameValidator.isValidHostname("host/name"));
    }

    @Test
    void incidentNamesMayStartWithParenthesisButNotHoldDots() {
        // Spaces, a leading parenthesis and an underscore are all allowed in an incident name.
        assertTrue(CTNameValidator.isValidIncidentName("(2024) Ransomware case_1"));
        assertFalse(CTNameValidator.isValidIncidentName("case.1"));
        // A name made only of spaces is rejected.
        assertFalse(CTNameValidator.isValidIncidentName("   "));
    }

    @Test
    void domainsNeedADotAndNoLeadingHyphen() {
        assertTrue(CTNameValidator.isValidDomain("duckdns.org"));
        assertTrue(CTNameValidator.isValidDomain("no-ip.co.uk"));
        // A single label with no dot is not a domain.
        assertFalse(CTNameValidator.isValidDomain("localhost"));
        assertFalse(CTNameValidator.isValidDomain("-bad.com"));
    }
}
