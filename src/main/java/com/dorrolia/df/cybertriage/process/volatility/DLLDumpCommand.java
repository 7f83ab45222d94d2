/*
 * Builds a Volatility dlldump command line for one memory image and parses its JSON output into
 * one map per module whose dump result reports OK. The builder collects the image path, profile,
 * KDBG value, dump directory and an optional PID, and the constructor turns them into the argument
 * list that getCommand and toString expose. After the process runs, the executor calls the
 * post-processor returned by getPostProcessor, which fills the dump list and errorDetails. Both
 * getters therefore only hold results once that post-processor has run.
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

public class DLLDumpCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(DLLDumpCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * Argument list filled once by the constructor; getCommand hands out an unmodifiable copy, so
     * callers cannot change the command after construction.
     */
    private final List<String> command = new ArrayList<>();
    private final String DLL_DUMP = "dlldump";
    /**
     * Null until the post-processor runs; every path through it assigns this field, including the
     * early return on empty output.
     */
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
     * Options are added in a fixed order with the plugin name appended last, and the PID option
     * appears only when the builder was given one. Example: profile Win7SP1x64 and pid 1234 give
     * ... --profile=Win7SP1x64 --kdbg=... --output=json --dump-dir <dir> --pid=1234 dlldump.
     */
    public DLLDumpCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add("--output=json");
        command.add("--dump-dir");
        command.add(builder.dumpDir);
        if (Objects.nonNull(builder.pid)) {
            command.add("--pid=" + builder.pid);
        }
        command.add(DLL_DUMP);
    }

    /**
     * Each fluent setter stores its value and returns the same builder, so calls can be chained in
     * any order before build; fields never set stay null.
     */
    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private String dumpDir;
        private String pid = null;

        public Builder memoryImageFilePath(String val) {
            memoryImageFilePath = val;
            return this;
        }

        public Builder kdbg(String val) {
            kdbg = val;
            return this;
        }

        public Builder profile(String val) {
            profile = val;
            return this;
        }
        
        public Builder dumpDir(String val) {
            dumpDir = val;
            return this;
        }        

        public Builder pid(String val) {
            pid = val;
            return this;
        }        
        
        public DLLDumpCommand build() {
            return new DLLDumpCommand(this);
        }
    }

    ObjectMapper mapper = new ObjectMapper();

    /**
     * Grows with every post-processor run, because each run appends with addAll and nothing clears
     * it; getDllDumpList returns an unmodifiable snapshot.
     */
    private final List<Map<String, Object>> DLL_DUMP_LIST = new ArrayList<>();
    public List<Map<String, Object>> getDllDumpList() {
        return List.copyOf(DLL_DUMP_LIST);
    }
    
    /**
     * Receives the exit code, stderr lines and stdout lines, the latter two as optionals; stderr
     * lines are treated as errors only when the exit code is non-zero.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }

        if (output.isPresent()) {
            // Stdout lines are joined with spaces so that JSON spread over several lines parses as
            // one document, e.g. "{", "\"rows\": []", "}" become "{ \"rows\": [] }".
            final String jsonString = output.get().stream().collect(Collectors.joining(" "));
            // Empty output assigns errorDetails from the collected error lines and returns.
            if (StringUtils.isEmpty(jsonString)) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            
            try {
                // Expects an object with a columns list of header names and a rows list of value
                // lists; fields are found by header position, so column order in the output does
                // not matter.
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");                

                int nameIndex = columns.indexOf("Name");
                int resultIndex = columns.indexOf("Result");
                int moduleBaseIndex = columns.indexOf("Module Base");
                int moduleNameIndex = columns.indexOf("Module Name");
                
                // A row is kept only if its name and result are non-blank and the result text
                // starts with OK; each kept row becomes a map of name, result, module name and
                // module base as strings.
                List<Map<String, Object>> lst = values.stream()
                        .filter(row -> StringUtils.isNotBlank(String.valueOf(row.get(nameIndex))))
                        .filter(row -> StringUtils.isNotBlank(String.valueOf(row.get(resultIndex))))
                        .filter(row -> String.valueOf(row.get(resultIndex)).startsWith("OK"))
                        .map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(nameIndex)));
                                rowMap.put("result", String.valueOf(row.get(resultIndex)));
                                rowMap.put("module_name", String.valueOf(row.get(moduleNameIndex)));
                                rowMap.put("module_base", String.valueOf(row.get(moduleBaseIndex)));
                                
                            } catch (Throwable ex) {
                                errorsList.add(String.format("Error when processing dlldump command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing dlldump output row - {}", row, ex);
                            }
                            // If the first put throws, the map comes back empty and the following
                            // filter drops the row; the error is kept in errorsList.
                            return rowMap;
                        })
                        .filter(row -> !row.isEmpty())
                        .collect(Collectors.toList());
                DLL_DUMP_LIST.addAll(lst);
            } catch (Throwable ex) {
                // Catches failures in parsing or in the stream outside a row's own try; in that
                // case addAll is skipped, so none of this run's rows reach the dump list.
                errorsList.add(String.format("Error parsing json output - dlldump - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - dlldump \n{}", jsonString, ex);
            }                    
        }
        // Reached after both success and failure, so errorDetails combines stderr, row errors and
        // parse errors from this run.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
