/*
 * Scores host addresses on two checks: whether the SOA lookup response names a dynamic DNS
 * provider from the threat-intel list, and whether the host name contains one of a fixed list of
 * file-sharing domains. The dynamic DNS list is loaded once in the constructor and falls back to
 * an empty list on failure, which turns the first check off for that instance. Before the checks,
 * the item's existing analysis results are scanned so a result type already present is not added
 * again. Only the single-item method does work, and only with an analytics-capable license.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.threatintel.DynamicDNSEntry;
import com.dorrolia.df.cybertriage.core.threatintel.ThreatintelManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostHeuristics extends ItemHeuristicsAbstract<CTHostAddress> {

    private final static Logger LOGGER = LoggerFactory.getLogger(HostHeuristics.class.getName());

    /**
     * Matched as substrings of the lowercased host name, so any host name containing one of these
     * entries anywhere matches, including subdomains.
     */
    private static final List<String> EXFIL_DOMAINS =
            Arrays.asList(
                    "mega.nz", "mega.io", "mega.co.nz", "anonfiles.com", "send.exploit.in",
                    "ufile.io", "sendspace.com", "privatlab.net", "privatlab.com", "fex.net",
                    "transfer.sh"
            );

    /**
     * Each entry's comment becomes the provider text in the HOST_HIGHFLUX description.
     */
    private List<DynamicDNSEntry> dynamicDNSEntries;

    @SuppressWarnings("omit.shadowing")
    public HostHeuristics(Long collectionId) {
        super(collectionId);

        // On AppException the list is set empty instead of failing construction, so the object
        // still works but never reports HOST_HIGHFLUX.
        try {
            dynamicDNSEntries = ThreatintelManager.getInstance().listDynamicDNSEntries();
        } catch (AppException ex) {
            LOGGER.error("Host Heuristics initialization failed. Couldnt load DNS Entries", ex);
            dynamicDNSEntries = new ArrayList<>();
        }
    }

    @Override
    public void analyzeAndApplyHeuristic(CTHostAddress item) {

        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false) {
            return;
        }

        if (Objects.nonNull(item)) {

            /* Skip results that were already applied to this item */
            boolean highFluxApplied = false;
            boolean megaDatApplied = false;
            // The two flags keep repeated analysis of the same item from adding a second
            // HOST_HIGHFLUX or EXFIL_DOMAIN result; each check runs only when its type is absent.
            for (CTAnalysisResult result : item.getAnalysisResults()) {
                if (result.getType().equals(CTAnalysisResult.CTAnalysisResultType.HOST_HIGHFLUX)) {
                    highFluxApplied = true;
                }
                if (result.getType().equals(CTAnalysisResult.CTAnalysisResultType.EXFIL_DOMAIN)) {
                    megaDatApplied = true;
                }
            }

            if (highFluxApplied == false) {
                // The SOA response, not the host name, is searched for the provider domain, and
                // the matched entry's comment is put into the description.
                Optional<String> highFluxDNS = nameServerMatchesDynamicDNS(item.getNslookupSOAResponse());
                if (highFluxDNS.isPresent()) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item,
                            CTAnalysisResult.CTAnalysisResultType.HOST_HIGHFLUX, CTScore.UNKNOWN,
                            String.format("%s uses Dynamic DNS provider - %s", item.getRemoteHostName(), highFluxDNS.get()));
                }
            }

            if (megaDatApplied == false) {
                if (EXFIL_DOMAINS.stream()
                        .anyMatch(inp -> item.getRemoteHostName().toLowerCase(Locale.ENGLISH).contains(inp))) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item,
                            CTAnalysisResult.CTAnalysisResultType.EXFIL_DOMAIN, CTScore.UNKNOWN,
                            "File sharing site that is often used by attackers");
                }
            }
        }
    }

    /**
     * Returns the comment of the first entry whose domain appears in the lowercased response after
     * a dot and before an optional dot plus whitespace, and empty for a null or empty response or
     * no match. Example: with domain example.net, the response "ns1.example.net.
     * hostmaster.example.net. 1 ..." matches because ".example.net." is followed by a space.
     */
    public Optional<String> nameServerMatchesDynamicDNS(String nameServer) {
        if (StringUtils.isEmpty(nameServer)) {
            return Optional.empty();
        }

        for (DynamicDNSEntry entry : dynamicDNSEntries) {
            // The leading dot requires the domain to follow another label, so a response that
            // begins with the bare domain does not match; find() lets the match start anywhere in
            // the text.
            String regexStr = "\\." + entry.getDomainName() + "\\.?\\s+.*";
            Pattern p = Pattern.compile(regexStr);
            Matcher m = p.matcher(nameServer.toLowerCase());
            if (m.find()) {
                // ofNullable means a matched entry with no comment gives an empty result, the same
                // as no match, so no HOST_HIGHFLUX is added.
                return Optional.ofNullable(entry.getComment());
            }
        }

        return Optional.empty();
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTHostAddress> items) throws CTBaseException {

    }
}
