/*
 * Builds a Volatility moddump command line that writes modules from a memory image into a dump
 * directory with JSON output. It parses that output into records for modules whose result begins
 * with OK. The constructor fixes the argument list from the builder. The post processor from
 * getPostProcessor takes the exit code, error lines and output lines of a run, appends records to
 * MOD_DUMP_LIST and sets errorDetails. modDumpList and getErrorDetails then expose what was
 * parsed.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModdumpCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModdumpCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");        // NON-NLS
    private final List<String> command = new ArrayList<>();
    private final String MOD_DUMP = "moddump";
    private String errorDetails;

    public String getErrorDetails() {
        return errorDetails;
    }
    
    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }
    
    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    /**
     * Argument order is executable, -f image, --profile=, --kdbg=, --output=json, --dump-dir and
     * its path, then the moddump plugin; all four builder values are inserted as given.
     */
    public ModdumpCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add("--output=json");
        command.add("--dump-dir");
        command.add(builder.dumpDir);
        command.add(MOD_DUMP);
    }

    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private String dumpDir;

        public Builder() {
            //empty constructor
        }

        public Builder memoryImageFilePath(final String val) {
            memoryImageFilePath = val;
            return this;
        }

        public Builder kdbg(final String val) {
            kdbg = val;
            return this;
        }

        public Builder profile(final String val) {
            profile = val;
            return this;
        }

        public Builder dumpDir(final String val) {
            dumpDir = val;
            return this;
        }

        public ModdumpCommand build() {
            return new ModdumpCommand(this);
        }
    }
    
    // JSON output holds a "columns" list and a "rows" list of value lists
    
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Collects records across parser runs; modDumpList returns an immutable copy.
     */
    private final List<Map<String, Object>> MOD_DUMP_LIST = new ArrayList<>();
    
    public List<Map<String, Object>> modDumpList(){
        return List.copyOf(MOD_DUMP_LIST);
    }

    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (Integer exitCd, Optional<List<String>> errors, Optional<List<String>> output) -> {
                List<String> errorsList = new ArrayList<>();
                // Error lines are kept only when the exit code is non-zero.
                if (exitCd != 0) {
                    if(errors.isPresent()){
                        errorsList.addAll(errors.get());
                    }
                }
                if(output.isPresent()) {
                    // Output lines are joined with spaces so that multi-line JSON parses as one
                    // document.
                    String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    if(StringUtils.isEmpty(jsonString)){
                        // An empty output records the collected errors and returns.
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                        List<String> columns = (List<String>)map.get("columns");
                        List<List<Object>> values = (List<List<Object>>)map.get("rows");
                        // Cells are found by column name, so the column order in the output does
                        // not matter.
                        int resultIndex = columns.indexOf("Result");
                        int moduleBaseIndex = columns.indexOf("Module Base");
                        int moduleNameIndex = columns.indexOf("Module Name");

                        // A row survives only when base, name and result are non-blank and the
                        // result text starts with OK. A result beginning with OK is kept; any
                        // other result is dropped.
                        List<Map<String, Object>> lst = values.stream()
                                .filter(row -> (StringUtils.isNotBlank(String.valueOf(row.get(moduleBaseIndex))) 
                                        && StringUtils.isNotBlank(String.valueOf(row.get(moduleNameIndex))) 
                                        && StringUtils.isNotBlank(String.valueOf(row.get(resultIndex))))
                                        && String.valueOf(row.get(resultIndex)).startsWith("OK"))
                                .map(row->{
                                    Map<String,Object> rowMap = new HashMap<>();
                                    try{
                                        // Records use the fixed keys result, module_name and
                                        // module_base with string values. A row that throws while
                                        // being read leaves its map empty and records the error,
                                        // and the next filter drops it.
                                        rowMap.put("result", String.valueOf(row.get(resultIndex)));
                                        rowMap.put("module_name", String.valueOf(row.get(moduleNameIndex)));
                                        rowMap.put("module_base", String.valueOf(row.get(moduleBaseIndex)));
                                    }catch(Throwable ex){
                                        errorsList.add(String.format("Error when processing moddump command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                        LOGGER.error("Error when processing moddump output row - {}", row,ex);
                                    }
                                    return rowMap;
                                })
                                .filter(row -> !row.isEmpty())
                                .collect(Collectors.toList());
                    
                        // Rows are appended only after the whole stream completes, so a failure
                        // partway through adds none from this run.
                        MOD_DUMP_LIST.addAll(lst);
                    } catch (IOException ex) {
                        errorsList.add(String.format("Error parsing json output - moddump - %s \n%s", jsonString, ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - moddump \n{}", jsonString,ex);
                    }
                }
                // Replaces errorDetails on each run that did not take the empty-output return,
                // even when the list is empty.
                errorDetails = getFormattedErrorMessage(errorsList);
            };

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
