/*
 * Runs the cmdline plugin of a Volatility executable on a memory image and turns each JSON row
 * into a record of PID, cleaned process path and arguments. A Builder sets the image, kdbg,
 * profile and version, and the private constructor builds the argument list. The process results
 * go into getPostProcessor's lambda, which appends to processMapList and sets errorDetails, and
 * these are read through getProcessList and getErrorDetails. Output from repeated runs
 * accumulates.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdLineCommand extends AbstractCommandImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmdLineCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");
    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "cmdline";
    private String errorDetails;
    /**
     * Passed to cleanupPathString for every path this command cleans.
     */
    private int majorVersionNumber = 0;

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", this.command);
    }

    /**
     * Unlike autoruns there is no --plugins option; the plugin name is still the last argument.
     */
    private CmdLineCommand(Builder builder) {

        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);

        this.command.add("--output=json");
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--profile=" + builder.profile);
        this.command.add("-v");
        this.command.add(SCAN_CMD);
        this.majorVersionNumber = builder.majorVersionNumber;
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private int majorVersionNumber = 0;

        public Builder memoryImageFilePath(String val) {
            memoryImageFilePath = val;
            return this;
        }

        public Builder kdbg(String val) {
            kdbg = val;
            return this;
        }

        public Builder majorVersion(int val) {
            majorVersionNumber = val;
            return this;
        }

        public Builder profile(String val) {
            profile = val;
            return this;
        }

        public CmdLineCommand build() {
            return new CmdLineCommand(this);
        }
    }

    /**
     * Filled only by outputParser and never cleared.
     */
    private final List<Map<String, Object>> processMapList = new ArrayList<>();

    ObjectMapper mapper = new ObjectMapper();

    /**
     * Unlike autoruns, stderr from a zero exit code is dropped rather than kept as a warning.
     * Empty output returns early after assigning errorDetails.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }
        if (output.isPresent()) {
            // Stdout lines are joined with spaces before JSON parsing.
            String jsonString = output.get().stream().collect(Collectors.joining(" "));
            if (jsonString.isEmpty()) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            try {
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");
                
                // The path comes from the Process column and the arguments from CommandLine. A
                // missing column gives -1, and each row then throws inside its own try.
                final int pathIndex = columns.indexOf("Process");
                final int pidIndex = columns.indexOf("PID");
                final int cmdLineIndex = columns.indexOf("CommandLine");

                List<Map<String, Object>> lst = values.stream().map(row -> {
                    Map<String, Object> rowMap = new HashMap<>();
                    try {
                        // PID is stored first, so a row that fails after this point is still
                        // non-empty and is kept with partial fields.
                        String pid = String.valueOf(row.get(pidIndex));
                        rowMap.put(FieldName.PID.toString(), pid);
                        String rawPath = String.valueOf(row.get(pathIndex));
                        String path = cleanupPathString(rawPath, true, false, majorVersionNumber);
                        rowMap.put(FieldName.PATH.toString(), path);
                        String rawArgs = String.valueOf(row.get(cmdLineIndex)).trim();

                        // Only the argument half of the command line is used; the command line's
                        // own path is discarded.
                        rowMap.put(FieldName.ARGUMENTS.toString(), extractPathAndArgumentsFrom(rawArgs).getValue());
                        
                        // PID 4 is the System process
                        if ("4".equals(pid)) {
                            rowMap.put(FieldName.PATH.toString(), "");
                            rowMap.put(FieldName.ARGUMENTS.toString(), "");
                        }
                    } catch (Throwable ex) {
                        errorsList.add(String.format("Error when processing cmdline command output row - %s \n%s", row, ex.getLocalizedMessage()));
                        LOGGER.error("Error when processing cmdline output row - {}", row, ex);
                    }
                    return rowMap;

                }).filter(row -> !row.isEmpty()).collect(Collectors.toList());
                processMapList.addAll(lst);

            } catch (Throwable ex) {
                errorsList.add(String.format("Error parsing json output - cmdline - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - cmdline \n{}", jsonString, ex);
            }
        }
        
        // Formats the stderr from a nonzero exit together with any row or parse errors.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public List<Map<String, Object>> getProcessList() {
        return List.copyOf(processMapList);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return this.outputParser;
    }
}
