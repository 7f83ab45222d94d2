/*
 * Builds a volatility pslist command line with JSON output and parses the reply into one map per
 * process, holding the name, PID, parent PID and formatted start time. The caller builds through
 * Builder, runs the arguments from getCommand, and passes the exit code, the standard error lines
 * and the standard output lines to the PostProcessor from getPostProcessor. Parsed maps are
 * appended to processMapList, which getProcessList returns, and messages are stored in
 * errorDetails. Both getters are meaningful only after a run.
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and parses the volatility command for process listing
 * The output is parsed from JSON
 *
 */
public class PSListCommand extends AbstractCommandImpl {

    /**
     * logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PSListCommand.class);

    /**
     * Shared log name volatility_log, the same one used by the other command classes.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * the command that is used to execute this
     */
    private final List<String> command = new ArrayList<>();

    /**
     * Plugin name, added as the last argument.
     */
    private final String SCAN_CMD = "pslist";

    // error messages, retrieved via getter
    private String errorDetails;

    /**
     * Returns the command that will be executed
     *
     * @return volatility cli command
     */
    @Override
    public List<String> getCommand() {
        // Unmodifiable copy; List.copyOf rejects a null element, so the image path must be set
        // before this call.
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
    private PSListCommand(final PSListCommand.Builder builder) {
        // The plugin name is added last; a profile or kdbg left unset is concatenated as the text
        // null.
        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);
        this.command.add("--output=json");
        this.command.add("--profile=" + builder.profile);
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add(SCAN_CMD);
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    /**
     * returns class level logger
     *
     * @return LOGGER
     */
    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    /**
     * Builder for {@link PSListCommand}s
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

        public PSListCommand build() {
            return new PSListCommand(this);
        }
    }

    /**
     * Output of the parser
     */
    private final List<Map<String, Object>> processMapList = new ArrayList<>();

    /**
     * Reads the whole JSON reply into a Map.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * parse the output of pslist
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
        final List<String> errorsList = new ArrayList<>();
                // Standard error lines are kept as errors only when the exit code is non-zero.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (output.isPresent()) {
                    // Output lines are joined with spaces into one JSON text.
                    final String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    // Returning here skips the errorDetails assignment at the end, so errorDetails
                    // is set before returning.
                    if (jsonString.isEmpty()) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        // Expects columns to hold header names and rows to hold one value list per
                        // process, in column order.
                        Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                        List<String> columns = (List<String>) map.get("columns");
                        List<List<Object>> values = (List<List<Object>>) map.get("rows");
                        // A header missing from columns gives index -1, and row.get(-1) then
                        // throws IndexOutOfBoundsException inside the per-row try below.
                        final int pidIndex = columns.indexOf("PID");
                        final int ppidIndex = columns.indexOf("PPID");
                        final int nameIndex = columns.indexOf("Name");
                        final int timeCreatedIndex = columns.indexOf("Start");

                        final List<Map<String, Object>> lst = values.stream().map(row -> {
                            final Map<String, Object> rowMap = new HashMap<>();
                            try {
                                // Name is put first. If a later field throws, the map keeps the
                                // earlier entries and passes the isEmpty filter as a partial
                                // process.
                                rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(nameIndex)));
                                rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                                rowMap.put(FieldName.PPID.toString(), String.valueOf(row.get(ppidIndex)));
                                String processCreatedTime = String.valueOf(row.get(timeCreatedIndex));
                                // A blank start time is stored as an empty string and is not sent
                                // to getFormattedTime.
                                rowMap.put(FieldName.TIME.toString(),
                                        StringUtils.isNotBlank(processCreatedTime) ? getFormattedTime(processCreatedTime) : "");
                            } catch (Throwable ex) {
                                // The row error is recorded and logged, and the map built so far
                                // is returned.
                                errorsList.add(String.format("Error when processing pslist command output row - %s \n%s", row,
                                        ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing pslist command output row - {}", row, ex);
                            }
                            return rowMap;
                        })
                                .filter(row -> !row.isEmpty())
                                .collect(Collectors.toList());

                        // Appended after the stream completes; earlier runs' rows are kept.
                        processMapList.addAll(lst);
                    } catch (Throwable ex) {
                        // Catches any Throwable from parsing or the stream, so no rows from this
                        // reply are added.
                        errorsList.add(String.format("Error parsing json output - pslist - %s \n%s", jsonString,
                                ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - pslist \n{}", jsonString, ex);
                    }
                }
            // Overwrites errorDetails whenever the output was absent or non-empty.
            errorDetails = getFormattedErrorMessage(errorsList);
            };

    /**
     * Returns the processes parsed
     *
     * @return list of processes
     */
    public List<Map<String, Object>> getProcessList() {
        // Unmodifiable snapshot of the processes parsed so far.
        return List.copyOf(processMapList);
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
