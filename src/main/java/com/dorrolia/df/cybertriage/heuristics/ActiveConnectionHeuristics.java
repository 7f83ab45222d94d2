/*
 * Scores a batch of active network connections by their ports against the standard port lists from
 * PortMapper. The constructor copies the set of local listening ports, and the collection method
 * uses it to decide for each connection whether to judge it by its local port (the local port is
 * listening) or by its remote port. Connections to local IPs or with no owning process only get an
 * unusual-port result scored UNKNOWN. The single-item method does nothing, and the batch method
 * returns early without an analytics-capable license.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.InetUtils;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveConnectionHeuristics extends ItemHeuristicsAbstract<CTActiveConnection> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ActiveConnectionHeuristics.class.getName());

    /**
     * Local port numbers seen listening in the collection; a connection whose local port is in
     * here is judged by that local port.
     */
    private final Set<Long> listeningPortNumbers;

    @SuppressWarnings("omit.shadowing")
    public ActiveConnectionHeuristics(Long collectionId, Set<Long> listeningPortNumbers){
        super(collectionId);
        
        // Set.copyOf keeps an unmodifiable snapshot, so later changes to the caller's set do not
        // change results; it throws on a null set or a null element.
        this.listeningPortNumbers = Set.copyOf(listeningPortNumbers);
    }
    
    /**
     * Left empty; connection scoring is done only in the collection method.
     */
    @Override
    public void analyzeAndApplyHeuristic(CTActiveConnection connection) {
    
        
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTActiveConnection> connections) {
        
        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false)
            return;
        
        for (CTActiveConnection connection : connections) {
            /* Connections to local IPs or without a process only get the unusual port check */
            if (InetUtils.isLocalIP(connection.getRemoteIP()) == true ||
                    connection.getProcess().isPresent() == false) {
                
                // Recorded with score UNKNOWN, below the LIKELY_NOTABLE used for the other port
                // results.
                if (PortMapper.getStandardRemotePorts().contains(connection.getRemotePort()) == false) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                            connection, CTAnalysisResult.CTAnalysisResultType.UNUSUAL_PORT, CTScore.UNKNOWN);
                }
                
                // Skipping the listening and remote checks means such a connection gets at most
                // one result.
                continue;
            }
            
            long localPort = connection.getLocalPort();
            long remotePort = connection.getRemotePort();
            
            // Example: with listening ports {3389}, a connection with local port 3389 is judged
            // only against the standard local ports; one with local port 51000 and remote port
            // 4444 is judged only by 4444 against the standard remote ports.
            if (this.listeningPortNumbers.contains(localPort)) {
                if (PortMapper.getStandardLocalPorts().contains(localPort) == false) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                            connection, CTAnalysisResult.CTAnalysisResultType.CONNECTION_PORT_LOC_NONSTD, CTScore.LIKELY_NOTABLE);
                }
            } else {
                if (PortMapper.getStandardRemotePorts().contains(remotePort) == false) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                            connection, CTAnalysisResult.CTAnalysisResultType.CONNECTION_PORT_REM_NONSTD, CTScore.LIKELY_NOTABLE);
                }
            }
        }
    }
    
}
