/*
 * Scores listening ports and the processes that own them. A static block loads a CSV resource of
 * standard ports into a map keyed by port number when the class is loaded. The single-item method
 * flags a non-loopback port missing from PortMapper's standard local ports. The collection method,
 * for each non-loopback port with a known process, flags a process path outside the system and
 * program-files folders and, using the CSV map, a process other than the one expected on that
 * port. Those scores drop from LIKELY_NOTABLE to UNKNOWN when the process started over twelve
 * months before the collection date, and nothing runs without an analytics-capable license.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortHeuristics extends ItemHeuristicsAbstract<CTListeningPort> {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(PortHeuristics.class.getName());

    /**
     * Filled only by the static block and only read afterward; a port listed twice in the CSV
     * keeps its last row, and an IOException part way leaves the rows read before it.
     */
    private static final Map<Long, StandardPort> STANDARD_PORTS_MAP = new HashMap<>();
    
    static {
        try (Reader fileReader = new InputStreamReader(
                PortHeuristics.class.getResourceAsStream("CommonListeningPorts.csv"))) {
            
            // withHeader takes the column names from the first row, so the record.get calls below
            // depend on those exact header texts.
            CSVParser parser = CSVFormat.DEFAULT.withHeader().parse(fileReader);
            
            for (CSVRecord record : parser) {
                String portNumber = record.get("Port #");
                
                /* Ignore the line if it is a comment starting with # */
                if (portNumber.startsWith("#")) {
                    continue;
                }
                
                // Transport protocols are split on commas with any surrounding whitespace, e.g.
                // "TCP, UDP" gives TCP and UDP.
                StandardPort standardPort = new StandardPort(portNumber,
                        record.get("Application Protocol Name"),
                        Sets.newHashSet(record.get("Transportation Protocol").split("\\s*,\\s*")),
                        record.get("Associated Processes"),
                        record.get("Associated Services"));
                
                // A non-numeric port value that is not a comment throws NumberFormatException,
                // which the two IOException handlers below do not catch.
                STANDARD_PORTS_MAP.put(Long.valueOf(portNumber), standardPort);
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error("StandardProcesses data file not found.", ex);
        } catch (IOException ex) {
            LOGGER.error("Error parsing StandardProcesses data file.", ex);
        }
    }
    
    @SuppressWarnings("omit.shadowing")
    public PortHeuristics(Long collectionId) {
        super(collectionId);
    }
    
    @Override
    public void analyzeAndApplyHeuristic(CTListeningPort port) {
        
        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false)
            return;
        
        /* We don't apply this heuristic to loopback IPs. */
        if (PortMapper.getStandardLocalPorts().contains(port.getLocalPort()) == false &&
                IPAddressUtils.isLoopbackIP(port.getLocalIP()) == false ) {
            
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(port, 
                            CTAnalysisResult.CTAnalysisResultType.PORT_NONSTD, CTScore.LIKELY_NOTABLE);
        }
    }
    
    /**
     * Checks if the process is usual to have as the listening port
     * 
     * @param port
     * @param process
     * @return null if the the process listening on port is usual,
     *   otherwise a reason naming the expected process is returned.
     */
    private String isUnusual(CTListeningPort port, CTProcessInstance process) {
        StandardPort standardPort = STANDARD_PORTS_MAP.get(port.getLocalPort());
        if (Objects.nonNull(standardPort)) {
            // The CSV path uses %systemroot%, while process paths start with windows/, as the path
            // test in the collection method shows. Example: a row %systemroot%/system32/x.exe
            // becomes /windows/system32/x.exe and matches that process path ignoring case.
            String sanitizedProcessPath = standardPort.getProcessName().replace("%systemroot%", "/windows");
            // A row naming System matches by the port's process name or PID text instead of by
            // path.
            if ((sanitizedProcessPath.equals("System") && port.getProcessNameOrPID().equals("System"))
                    || sanitizedProcessPath.equalsIgnoreCase(process.getPath())) {
                return null; //expected
            } else {
                // A mismatch is reported only when the port's connection type is one of the row's
                // transport protocols; otherwise the method falls through to null.
                if (standardPort.getTransPortProtocols().contains(port.getConnectionType()))
                    return "Expected process " + sanitizedProcessPath;
            }
        }
        
        return null; //We can't infer anything from the port number, so no conclusion
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTListeningPort> ports) throws CTBaseException {

        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false)
            return;
        
        if (ports.isEmpty()) {
            return;
        }

        CTListeningPort firstPort = ports.iterator().next();

        ports.stream()
                .filter(port -> IPAddressUtils.isLoopbackIP(port.getLocalIP()) == false)
                .filter(port -> port.getProcess().isPresent())
                .forEach((CTListeningPort port) -> {
                    CTProcessInstance process = port.getProcess().get();
                    // Example: a process started 13 months before the collection date scores
                    // UNKNOWN, one started 11 months before keeps LIKELY_NOTABLE, and a null start
                    // time also keeps LIKELY_NOTABLE. The collection date is looked up once and
                    // then reused.
                    CTScore suspOrUnknownScore = CTScore.LIKELY_NOTABLE;
                    if( Objects.nonNull(process.getStartTime()) && 
                        process.getStartTime().isBefore(getCollectionDateTime().minusMonths(12))) {
                        suspOrUnknownScore = CTScore.UNKNOWN;
                    }
                    if (StringUtils.isNotBlank(process.getPath())) {
                        
                        // When the display name equals the path, the path check is skipped for
                        // that process.
                        if (process.getDisplayName().equalsIgnoreCase(process.getPath()) == false) {
                            // A path counts as standard when, lowercased, it starts with an
                            // optional slash and then windows/, program files/, program files
                            // (x86)/, progra~1/ or progra~2/. Example: /windows/system32/a.exe and
                            // program files (x86)/app/b.exe pass, while /temp/app.exe is flagged.
                            if (process.getPath().toLowerCase().matches("^[/]?\\Qwindows\\E/.+") == false &&
                                    process.getPath().toLowerCase().matches("^[/]?" + "(" +
                                            "\\Qprogram files\\E" + "(\\Q (x86)\\E)?|" +
                                            "\\Qprogra~\\E[12])/.+") == false) { 

                                // Both the process and the port get a result, so the finding shows
                                // on either item.
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process,
                                        CTAnalysisResult.CTAnalysisResultType.PROCESS_PATH_NONSTD_WITHPORT, suspOrUnknownScore,
                                        String.format("Process listening on port %d", port.getLocalPort()));

                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(port,
                                        CTAnalysisResult.CTAnalysisResultType.PORT_PROCESS_PATH_NONSTD, suspOrUnknownScore,
                                        "Process path is " + process.getPath());
                            }
                        }
                    }

                    // Runs for every non-loopback port with a process, whether or not the path
                    // check above added anything.
                    String unusual = isUnusual(port, process);
                    if (unusual != null) {
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(port,
                                        CTAnalysisResult.CTAnalysisResultType.PORT_PROCESS_UNEXPECT, suspOrUnknownScore, unusual);
                    }
                });
    }
    
    /**
     * Represents a single row from the CSV that contains the list of standard ports.
     */
    private static class StandardPort {
        private final String portNumber;
        private final String appProtocol;
        private final Set<String> transPortProtocols;
        private final String processName;
        private final String services;

        public StandardPort(String portNumber, String appProtocol,
                Collection<String> transPortProtocols,
                String processName, String services) {
            this.portNumber = portNumber;
            this.appProtocol = appProtocol;
            // Trimming also strips spaces the split leaves at the ends of the whole field, e.g. "
            // TCP,UDP " gives TCP and UDP; connection types are then compared against these exact,
            // case-sensitive values.
            this.transPortProtocols = transPortProtocols.stream().map(String::trim).collect(Collectors.toSet());
            this.processName = processName;
            this.services = services;
        }
        
        public String getPortNumber() {
            return portNumber;
        }

        public String getAppProtocol() {
            return appProtocol;
        }
        
        /**
         * Returns a read-only view, so callers cannot change a row shared through the static map.
         */
        public Set<String> getTransPortProtocols() {
            return Collections.unmodifiableSet(transPortProtocols);
        }

        public String getProcessName() {
            return processName;
        }

        public String getServices() {
            return services;
        }
    }
}
