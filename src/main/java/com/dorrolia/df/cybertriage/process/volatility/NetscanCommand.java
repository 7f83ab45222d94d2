/*
 * Builds a volatility netscan command line for a memory image with JSON output, and turns the
 * reply into one map per network connection. After build, the caller runs the arguments from
 * getCommand and passes the exit code, standard error and standard output to the PostProcessor
 * from getPostProcessor. For each row the parser splits the local and remote addresses into IP and
 * port, shortens the protocol, forces the state of UDP entries and formats the creation time. It
 * then drops rows without a positive local port and rows that repeat a PID-and-address key.
 * Results accumulate in netscanout, which getOutput returns, and messages go to errorDetails.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and parses the volatility command for network scan
 * The output is parsed from JSON
 */
public class NetscanCommand extends AbstractCommandImpl {

    /**
     * logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NetscanCommand.class);

    /**
     * The same logger name is used by every command class here, so netscan output shares the
     * volatility_log log.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * the command that is used to execute this
     */
    private final List<String> command = new ArrayList<>();

    /**
     * Plugin name, always added as the last argument.
     */
    private final String SCAN_CMD = "netscan";

    // error messages, retrieved via getter
    private String errorDetails;

    /**
     * Returns the command that will be executed
     *
     * @return volatility cli command
     */
    @Override
    public List<String> getCommand() {
        // Unmodifiable copy. List.copyOf throws NullPointerException if the image path was never
        // set on the builder.
        return List.copyOf(this.command);
    }

    /**
     * A user friendly version of the command
     *
     * @return volatility command string
     */
    @Override
    public String toString() {
        return String.join(" ", this.command);
    }

    /**
     * private constructor to force use of builder
     */
    private NetscanCommand(final Builder builder) {
        // Here --output=json comes before kdbg and profile, but the plugin name is still last. A
        // kdbg or profile left unset becomes the text null, for example --kdbg=null.
        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);
        this.command.add("--output=json");
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--profile=" + builder.profile);
        this.command.add(SCAN_CMD);
    }
    
    @Override
    public Logger getCommandLogger() {
        return NetscanCommand.CMD_LOGGER;
    }

    /**
     * returns class level logger
     *
     * @return LOGGER
     */
    @Override
    public Logger getClassLogger() {
        return NetscanCommand.LOGGER;
    }

    /**
     * Builder for {@link NetscanCommand}s
     */
    public static class Builder {

        private String memoryImageFilePath;

        private String kdbg;

        private String profile;

        public Builder memoryImageFilePath(final String val) {
            this.memoryImageFilePath = val;
            return this;
        }

        public Builder kdbg(final String val) {
            this.kdbg = val;
            return this;
        }

        public Builder profile(final String val) {
            this.profile = val;
            return this;
        }

        public NetscanCommand build() {
            return new NetscanCommand(this);
        }
    }

    /**
     * Output of the parser
     */
    private final List<Map<String, Object>> netscanout = new ArrayList<>();

    /**
     * Parses the joined JSON text into a Map with columns and rows entries.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * parse the output of netscan
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
                final List<String> errorsList = new ArrayList<>();
                // Standard error is treated as errors only for a non-zero exit code.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (output.isPresent()) {
                    final String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    // Returning here skips the errorDetails assignment at the end, so errorDetails
                    // is stored before returning.
                    if (jsonString.isEmpty()) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try{
                    // Expects a top-level object with a columns list of header names and a rows
                    // list of value lists, each in column order.
                    Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                    List<String> columns = (List<String>) map.get("columns");
                    List<List<Object>> values = (List<List<Object>>) map.get("rows");
                    final int pidIndex = columns.indexOf("PID");
                    final int protocolIndx = columns.indexOf("Proto");
                    final int localAddressIndx = columns.indexOf("LocalAddr");
                    final int remoteAddrIndx = columns.indexOf("ForeignAddr");
                    final int stateIndx = columns.indexOf("State");
                    columns.indexOf("Owner");
                    final int createdTimeIndx = columns.indexOf("Created");

                    // The mapped rows then pass three filters in order: the map is not empty; the
                    // local port parses to a positive int, so an empty, missing or non-numeric
                    // port counts as 0 and the row is dropped; and the row is the first with its
                    // buildKey. Only rows that survive the port filter are recorded for
                    // deduplication.
                    final List<Map<String, Object>> lst = values.stream().map(row -> {
                        final Map<String, Object> rowMap = new HashMap<>();
                        try {
                            // PID is put first, so a row that fails at a later step still has a
                            // non-empty map and is judged by the local port filter.
                            rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                            String localAddr = String.valueOf(row.get(localAddressIndx));
                            if (StringUtils.isNotBlank(localAddr) && !localAddr.contains("*")) {
                                final int splitIndex = localAddr.lastIndexOf(':');
                                // With no colon, or a colon only at index 0, neither key is put,
                                // so LOCAL_PORT is missing and the port filter treats it as 0.
                                if (splitIndex > 0) {
                                    rowMap.put(FieldName.LOCAL_IP.toString(), localAddr.substring(0, splitIndex));
                                    rowMap.put(FieldName.LOCAL_PORT.toString(), localAddr.substring(splitIndex + 1));
                                }
                            } else {
                                rowMap.put(FieldName.LOCAL_IP.toString(), "");
                                rowMap.put(FieldName.LOCAL_PORT.toString(), "");
                            }
                            String remoteAddr = String.valueOf(row.get(remoteAddrIndx));
                            // The remote address is split by the same rules; it affects which rows
                            // are kept only through the deduplication key.
                            if (StringUtils.isNotBlank(remoteAddr) && !remoteAddr.contains("*")) {
                                final int splitIndex = remoteAddr.lastIndexOf(':');
                                if (splitIndex > 0) {
                                    rowMap.put(FieldName.REMOTE_IP.toString(), remoteAddr.substring(0, splitIndex));
                                    rowMap.put(FieldName.REMOTE_PORT.toString(), remoteAddr.substring(splitIndex + 1));
                                }
                            } else {

                                rowMap.put(FieldName.REMOTE_IP.toString(), "");
                                rowMap.put(FieldName.REMOTE_PORT.toString(), "");
                            }
                            rowMap.put(FieldName.STATE.toString(), String.valueOf(row.get(stateIndx)));

                            // For example TCPv4 becomes TCP and UDPv6 becomes UDP, so the UDP
                            // check below matches both forms.
                            String contype = String.valueOf(row.get(protocolIndx));
                            // limit the length of the connection type values
                            contype = contype.length() > 3 ? contype.substring(0, 3) : contype;
                            rowMap.put(FieldName.CONNECTION_TYPE.toString(), contype);

                            if ("UDP".equals(contype)) {
                                // Overwrites the State value read from the row for every UDP
                                // entry.
                                rowMap.put(FieldName.STATE.toString(), "LISTENING");
                            }

                            String created = String.valueOf(row.get(createdTimeIndx));
                            // A blank creation time is stored as an empty string and is not passed
                            // to getFormattedTime.
                            rowMap.put(FieldName.TIME.toString(), StringUtils.isNotBlank(created) ? getFormattedTime(created) : "");

                        } catch (Throwable ex) {
                            // The row error is recorded and logged; any entries already put stay
                            // in the returned map.
                            errorsList.add(String.format("Error when processing netscan command output row - %s \n%s", row,
                                    ex.getLocalizedMessage()));
                            LOGGER.error("Error when processing netscan command output row - {}", row, ex);
                        }
                        return rowMap;
                    })
                            .filter(row -> !row.isEmpty())
                            .filter(inp -> NumberUtils.toInt(String.valueOf(inp.getOrDefault(FieldName.LOCAL_PORT.toString(), "0")), 0) > 0)
                            .filter(distinctByKey(NetscanCommand::buildKey))
                            .collect(Collectors.toList());

                    // Appended only after the whole stream has finished; nothing is cleared
                    // between runs.
                    netscanout.addAll(lst);
                    
                } catch (Throwable ex) {
                    // Catches any Throwable from parsing or from the stream, for example a reply
                    // without a columns entry; no rows are added then.
                    errorsList.add(String.format("Error parsing json output - netscan - %s \n%s", jsonString,
                            ex.getLocalizedMessage()));
                    LOGGER.error("Error parsing json output - netscan \n{}", jsonString, ex);
                }
            }
            // Overwrites errorDetails on every run that does not return early.
            errorDetails = getFormattedErrorMessage(errorsList);
};

    static String buildKey(Map<String, Object> inp) {
        return inp.getOrDefault(FieldName.PID.toString(), "") + "#" + inp.getOrDefault(FieldName.LOCAL_IP.toString(), "")
                + inp.getOrDefault(FieldName.LOCAL_PORT.toString(), "") + "#"
                + inp.getOrDefault(FieldName.REMOTE_IP.toString(), "")
                + inp.getOrDefault(FieldName.REMOTE_PORT.toString(), "");
    }

    static <T> Predicate<T> distinctByKey(
            Function<? super T, Object> keyExtractor) {

        // Each call makes its own seen map, so deduplication applies within one parser run.
        // ConcurrentHashMap.put returns null only on the first insert of a key, so the first row
        // with a key passes and later ones are rejected.
        Map<Object, String> seen = new ConcurrentHashMap<>();
        return t -> seen.put(keyExtractor.apply(t), "") == null;
    }

    /**
     * Returns the parsed network connections
     *
     * @return list of connections
     */
    public List<Map<String, Object>> getOutput() {
        // Unmodifiable snapshot of the connections parsed so far.
        return List.copyOf(netscanout);
    }
    
    /**
     * Returns the error messages associated with this execution
     * @return formatted error messages
     */
    public String getErrorDetails(){
        // Null until the PostProcessor has run.
        return errorDetails;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return this.outputParser;
    }

}
