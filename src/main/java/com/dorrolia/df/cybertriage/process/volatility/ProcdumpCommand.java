/*
 * Builds a volatility procdump command line that dumps processes from a memory image into a dump
 * directory, optionally limited to one pid, and parses the JSON reply into one map per successful
 * dump. A Builder collects the image path, profile, kdbg, dump directory and optional pid. The
 * caller runs the arguments from getCommand and gives the exit code, standard error and standard
 * output to the PostProcessor from getPostProcessor. Rows whose Result text contains OK are kept
 * as name-and-result maps in PROC_DUMP_LIST, which getProcDumpList returns, and messages go to
 * errorDetails.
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the volatility command for dumping processes information
 *
 */
public class ProcdumpCommand extends AbstractCommandImpl {

    /**
     * logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcdumpCommand.class);

    /**
     * Shared log name volatility_log, also used by the other command classes.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * the command that is used to execute this
     */
    private final List<String> command = new ArrayList<>();

    /**
     * Plugin name, always the last argument.
     */
    private final String PROCDUMP_CMD = "procdump";

    // error messages, retrieved via getter
    private String errorDetails;

    /**
     * Returns the error messages associated with this execution
     * @return formatted error messages
     */
    public String getErrorDetails(){
        // Null until the PostProcessor has run; each run replaces it.
        return errorDetails;
    }

    @Override
    public Logger getCommandLogger() {
        return ProcdumpCommand.CMD_LOGGER;
    }

    /**
     * returns class level logger
     *
     * @return LOGGER
     */
    @Override
    public Logger getClassLogger() {
        return ProcdumpCommand.LOGGER;
    }

    /**
     * Returns the command that will be executed
     *
     * @return volatility cli command
     */
    @Override
    public List<String> getCommand() {
        // Unmodifiable copy. List.copyOf throws NullPointerException if the image path or the dump
        // directory was left unset.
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
     * constructor used by the builder
     */
    public ProcdumpCommand(final Builder builder) {
        // The executable comes first, and -f and --dump-dir are each followed by their value as a
        // separate argument. A profile or kdbg left unset becomes the text null.
        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);
        this.command.add("--profile=" + builder.profile);
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--dump-dir");
        this.command.add(builder.dumpDirPath);
        // --pid is added only when a pid was set; a value of 1234 gives --pid=1234, and a null pid
        // leaves the option out.
        if (Objects.nonNull(builder.pid)) {
            this.command.add("--pid=" + builder.pid);
        }

        // These come after the optional pid so the plugin name stays last.
        this.command.add("--output=json");
        this.command.add(PROCDUMP_CMD);
    }

    /**
     * Builder for {@link ProcdumpCommand}s
     */
    public static class Builder {

        private String memoryImageFilePath;

        private String kdbg;

        private String profile;

        private String dumpDirPath;

        /**
         * Null means no --pid argument is built.
         */
        private String pid = null;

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

        public Builder dumpDirPath(final String val) {
            this.dumpDirPath = val;
            return this;
        }

        public Builder pid(final String val) {
            this.pid = val;
            return this;
        }

        /**
         * build the ProcdumpCommand from the various inputs.
         *
         * @return ProcdumpCommand the resultant command object
         */
        public ProcdumpCommand build() {
            return new ProcdumpCommand(this);
        }
    }
    /**
     * Reads the JSON reply into a Map.
     */
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Grows across runs, because each PostProcessor call appends to it.
     */
    private final List<Map<String, Object>> PROC_DUMP_LIST = new ArrayList<>();

    /**
     * Returns results of volatility procdump command
     *
     * @return procdump scan results
     */
    public List<Map<String, Object>> getProcDumpList() {
        // Unmodifiable snapshot of the dump results so far.
        return List.copyOf(PROC_DUMP_LIST);
    }

    /**
     * parse the output of procdump
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
                final List<String> errorsList = new ArrayList<>();
                // Standard error lines count as errors only when the exit code is non-zero.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (output.isPresent()) {
                    // Output lines are joined with spaces into one JSON text.
                    final String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    // Returning here skips the errorDetails assignment at the end, so errorDetails
                    // is set from this run's messages before returning.
                    if (StringUtils.isEmpty(jsonString)) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        // Expects columns to hold header names and rows to hold one value list per
                        // process, in column order.
                        final Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                        final List<String> columns = (List<String>) map.get("columns");
                        final List<List<Object>> values = (List<List<Object>>) map.get("rows");
                        // Positions are found by header name, so the order of columns in the JSON
                        // does not matter.
                        final int nameIndex = columns.indexOf("Name");
                        final int resultIndex = columns.indexOf("Result");

                        // A row is kept only when both name and result are non-blank and the
                        // result contains OK; for example, OK: saved is kept and Error: failed is
                        // dropped without an error message.
                        final List<Map<String, Object>> lst = values.stream().filter(row
                                -> StringUtils.isNotBlank(String.valueOf(row.get(nameIndex)))
                                && StringUtils.isNotBlank(String.valueOf(row.get(resultIndex)))
                                && String.valueOf(row.get(resultIndex)).contains("OK")
                        )
                                .map(row -> {
                                    final Map<String, Object> rowMap = new HashMap<>();
                                    try {
                                        // Only the name and the raw result text are stored; the
                                        // result key is a plain string, not a FieldName.
                                        rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(nameIndex)));
                                        rowMap.put("result", String.valueOf(row.get(resultIndex)));

                                    } catch (Throwable ex1) {
                                        // The row error is recorded and logged; an empty map is
                                        // removed by the isEmpty filter.
                                        errorsList.add(String.format("Error when processing procdump command output row - %s \n%s", row,
                                                ex1.getLocalizedMessage()));
                                        LOGGER.error("Error when processing procdump output row - {}", row, ex1);
                                    }
                                    return rowMap;
                                })
                                .filter(row -> !row.isEmpty())
                                .filter(row -> !row.isEmpty())
                                .collect(Collectors.toList());

                        // Appended only after the whole stream has finished.
                        PROC_DUMP_LIST.addAll(lst);
                    } catch (Throwable ex) {
                        // Catches any Throwable from parsing or the stream, so no rows from this
                        // reply are added.
                        errorsList.add(String.format("Error parsing json output - procdump - %s \n%s", jsonString,
                                ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - procdump \n{}", jsonString, ex);
                    }

                }
            // Overwrites errorDetails when the output was absent or non-empty.
            errorDetails = getFormattedErrorMessage(errorsList);
            };

    /**
     * The lambda takes the exit code, then the optional standard error lines, then the optional
     * standard output lines.
     */
    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
