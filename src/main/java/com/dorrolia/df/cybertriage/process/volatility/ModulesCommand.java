/*
 * Builds a volatility command line that lists the modules loaded in a memory image as JSON, and
 * parses that JSON into one map per module. A caller sets up a Builder, calls build, runs the
 * argument list from getCommand, and then passes the exit code, the standard error lines and the
 * standard output lines to the PostProcessor returned by getPostProcessor. The parser appends rows
 * to MODULES_LIST, which getModulesList returns, and stores its messages in errorDetails. Both
 * getters are meaningful only after the PostProcessor has run. The OS major version taken from the
 * builder is used to normalise each module path.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and parses the volatility command for listing loaded modules
 * The output is parsed from JSON
 */
public class ModulesCommand extends AbstractCommandImpl {

    /**
     * logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ModulesCommand.class);

    /**
     * Every command class in this package uses the logger name volatility_log, so all their
     * process output goes to one log; getCommandLogger returns it.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * the command that is used to execute this
     */
    private final List<String> command = new ArrayList<>();

    /**
     * Plugin name, added as the last argument after all options.
     */
    private final String MODULES = "modules";

    // error messages, retrieved via getter
    private String errorDetails;

    /**
     * major version of the OS
     */
    private int majorVersion = 0;

    /**
     * Returns the error messages associated with this execution
     * @return formatted error messages
     */
    public String getErrorDetails(){
        // Null until the PostProcessor has run; each run replaces the previous value.
        return errorDetails;
    }

    @Override
    public Logger getCommandLogger() {
        return ModulesCommand.CMD_LOGGER;
    }

    /**
     * returns class level logger
     *
     * @return LOGGER
     */
    @Override
    public Logger getClassLogger() {
        return ModulesCommand.LOGGER;
    }

    /**
     * Returns the command that will be executed
     *
     * @return volatility cli command
     */
    @Override
    public List<String> getCommand() {
        // Returns an unmodifiable copy. List.copyOf throws NullPointerException on a null element,
        // so the memory image path must be set on the builder before this is called.
        return List.copyOf(this.command);
    }

    /**
     * A user friendly version of the command
     *
     * @return volatility command string
     */
    @Override
    public String toString() {
        // Joins the arguments with single spaces and adds no quoting, so a path containing spaces
        // cannot be split back into the same arguments; use getCommand to execute.
        return String.join(" ", this.command);
    }

    /**
     * constructor used by the builder
     */
    public ModulesCommand(final Builder builder) {
        // Argument order is the executable, then -f and the image path as two separate entries,
        // then the options, then the plugin name last. A profile or kdbg left unset is
        // concatenated as the text null, for example --profile=null.
        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);
        this.command.add("--profile=" + builder.profile);
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--output=json");
        this.command.add(MODULES);
        // Copied so the output parser can pass it to the path cleanup for each row.
        this.majorVersion = builder.majorVersion;
    }

    /**
     * Builder for {@link ModulesCommand}s
     */
    public static class Builder {

        private String memoryImageFilePath;

        private String kdbg;

        private String profile;

        /**
         * Stays 0 when majorVersion is never called.
         */
        private int majorVersion;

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

        /**
         * major version of the OS
         */
        public Builder majorVersion(final int val) {
            this.majorVersion = val;
            return this;
        }

        /**
         * build the ModulesCommand from the various inputs.
         *
         * @return ModulesCommand the resultant command object
         */
        public ModulesCommand build() {
            return new ModulesCommand(this);
        }
    }
    /**
     * Reads the whole JSON reply into a generic Map of lists and values.
     */
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Grows across runs: each PostProcessor call appends to it and nothing clears it.
     */
    private final List<Map<String, Object>> MODULES_LIST = new ArrayList<>();

    /**
     * Returns the parsed modules
     *
     * @return modules scan results
     */
    public List<Map<String, Object>> getModulesList() {
        // Unmodifiable snapshot; rows appended by a later run do not appear in a list already
        // returned.
        return List.copyOf(MODULES_LIST);
    }

    /**
     * parse the output of modules
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
                final List<String> errorsList = new ArrayList<>();
                // Standard error lines count as errors only when the process exited non-zero; with
                // exit code 0 they are discarded.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (output.isPresent()) {
                    // Output lines are joined with spaces into one JSON text before parsing.
                    final String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    // With empty output, any standard error collected above is recorded in
                    // errorDetails before returning.
                    if (StringUtils.isEmpty(jsonString)) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        // Expects a top-level object whose columns entry lists header names and
                        // whose rows entry holds one list of values per module, in the same order
                        // as columns.
                        final Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                        final List<String> columns = (List<String>) map.get("columns");
                        final List<List<Object>> values = (List<List<Object>>) map.get("rows");
                        // Positions are looked up by header name, so the order of columns in the
                        // JSON does not matter.
                        final int moduleNameIndex = columns.indexOf("Name");
                        final int moduleBaseIndex = columns.indexOf("Base");
                        final int sizeIndex = columns.indexOf("Size");
                        final int pathIndex = columns.indexOf("File");

                        // A row is kept only if base, size, file and name all render as non-blank
                        // text. For example, a module whose File value is empty is dropped without
                        // adding any error message.
                        final List<Map<String, Object>> lst = values.stream().filter(row
                                -> StringUtils.isNotBlank(String.valueOf(row.get(moduleBaseIndex)))
                                && StringUtils.isNotBlank(String.valueOf(row.get(sizeIndex)))
                                && StringUtils.isNotBlank(String.valueOf(row.get(pathIndex)))
                                && StringUtils.isNotBlank(String.valueOf(row.get(moduleNameIndex)))
                        )
                                .map(row -> {
                                    final Map<String, Object> rowMap = new HashMap<>();
                                    try {

                                    // The flags and the OS major version are passed to the
                                    // inherited path cleanup, and the cleaned path is stored under
                                    // the PATH field name.
                                    String normalizedPath = cleanupPathString(String.valueOf(row.get(pathIndex)), true,true,majorVersion);

                                    rowMap.put(FieldName.PATH.toString(), normalizedPath);
                                    rowMap.put("size", String.valueOf(row.get(sizeIndex)));
                                    rowMap.put("module_name", String.valueOf(row.get(moduleNameIndex)));
                                    rowMap.put("module_base", String.valueOf(row.get(moduleBaseIndex)));
                                    } catch (Throwable ex1) {
                                        // When processing a row throws, the error is recorded and
                                        // logged, and the map built so far is still returned; an
                                        // empty one is removed by the isEmpty filter below.
                                        errorsList.add(String.format("Error when processing modules command output row - %s \n%s", row,
                                                ex1.getLocalizedMessage()));
                                        LOGGER.error("Error when processing modules output row - {}", row, ex1);
                                    }
                                    return rowMap;

                                })
                                .filter(row -> !row.isEmpty())
                                .collect(Collectors.toList());

                        // Rows are added only after the whole stream has finished, so a parse
                        // failure adds none.
                        MODULES_LIST.addAll(lst);
                    } catch (IOException ex) {
                        // Only the IOException from readValue is caught here, and the full JSON
                        // text is included in the message.
                        errorsList.add(String.format("Error parsing json output - modules - %s \n%s", jsonString,
                                ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - modules \n{}", jsonString, ex);
                    }

                }
            // Reached when the output was absent or was parsed; it overwrites errorDetails from
            // any earlier run.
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
