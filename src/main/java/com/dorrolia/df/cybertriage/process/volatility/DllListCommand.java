/*
 * Builds a Volatility dlllist command for a memory image, optionally limited to one PID, and turns
 * its JSON table into one map per loaded module. Each map holds the PID, base address, normalized
 * path and file name. The builder supplies the command arguments plus a major version number that
 * is not part of the command and is used only to normalize paths during parsing. The executor runs
 * the argument list from getCommand and then calls the post-processor from getPostProcessor, which
 * fills the module list and errorDetails read by the getters.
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DllListCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(DllListCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    private final List<String> command = new ArrayList<>();
    private final String DLL_LIST = "dlllist";
    private String errorDetails;
    /**
     * Passed to cleanupPathString for every row; stays 0 when the builder never sets a version,
     * because the builder field is a primitive int.
     */
    private int majorVersion = 0;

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
     * There is no dump directory here, unlike dlldump; the PID option is added only when a PID was
     * given, the plugin name goes last, and majorVersion is copied for use by the parser.
     */
    public DllListCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add("--output=json");
        if (Objects.nonNull(builder.pid)) {
            command.add("--pid=" + builder.pid);
        }
        command.add(DLL_LIST);
        this.majorVersion = builder.majorVersion;
    }

    /**
     * Setters chain and return the same builder; string fields left unset are null, while
     * majorVersion defaults to 0.
     */
    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private int majorVersion;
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

        public Builder majorVersion(int val) {
            majorVersion = val;
            return this;
        }

        public Builder pid(String val) {
            pid = val;
            return this;
        }        
        
        public DllListCommand build() {
            return new DllListCommand(this);
        }
    }

    ObjectMapper mapper = new ObjectMapper();

    /**
     * Appended to by each post-processor run and never cleared; getDlllistOutput returns an
     * unmodifiable copy.
     */
    private final List<Map<String, Object>> DLL_LIST_OUTPUT = new ArrayList<>();
    public List<Map<String, Object>> getDlllistOutput() {
        return List.copyOf(DLL_LIST_OUTPUT);
    }

    /**
     * Stderr lines count as errors only for a non-zero exit code; stdout, when present, is
     * expected to hold the JSON table.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }

        if (output.isPresent()) { 
            // Lines are joined with single spaces, which is whitespace between JSON tokens, so a
            // multi-line document still parses.
            final String jsonString = output.get().stream().collect(Collectors.joining(" "));
            // Empty output returns once errorDetails is assigned.
            if (StringUtils.isEmpty(jsonString)) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            
            try {
                // Reads the columns header list and the rows value lists; Pid, Base and Path are
                // located by header name rather than by fixed position.
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");                

                int pidIndex = columns.indexOf("Pid");
                int baseIndex = columns.indexOf("Base");
                int pathIndex = columns.indexOf("Path");

                // Rows need a non-blank pid, base and path. No result or status filter applies
                // here, unlike the dlldump parser.
                List<Map<String, Object>> lst = values.stream()
                        .filter(row -> StringUtils.isNotBlank(String.valueOf(row.get(pidIndex))))
                        .filter(row -> StringUtils.isNotBlank(String.valueOf(row.get(baseIndex))))
                        .filter(row -> StringUtils.isNotBlank(String.valueOf(row.get(pathIndex))))
                        .map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                                rowMap.put("module_base", String.valueOf(row.get(baseIndex)));
                                // The raw path goes through the inherited cleanupPathString with
                                // both flags true and the stored major version. The module name is
                                // the last segment of the normalized path, e.g. a path ending in
                                // \system32\kernel32.dll yields kernel32.dll.
                                String normalizedPath = cleanupPathString(String.valueOf(row.get(pathIndex)), true, true, majorVersion);
                                rowMap.put(FieldName.PATH.toString(), normalizedPath);
                                rowMap.put("module_name", FilenameUtils.getName(normalizedPath));
                            } catch (Throwable ex) {
                                errorsList.add(String.format("Error when processing dlllist command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing dlllist output row - {}", row, ex);
                            }
                            // A row that threw before its first put returns an empty map and is
                            // dropped by the next filter; its error is already recorded.
                            return rowMap;
                        })
                        .filter(row -> !row.isEmpty())
                        .collect(Collectors.toList());
                DLL_LIST_OUTPUT.addAll(lst);                        
            } catch (Throwable ex) {
                // Any parse or stream failure outside the per-row try lands here; addAll is then
                // skipped, so this run adds no rows at all.
                errorsList.add(String.format("Error parsing json output - dlllist - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - dlllist \n{}", jsonString, ex);
            }                    
        }
        // Runs on every path except the empty-output return above, so errorDetails always reflects
        // this run's stderr, row errors and parse errors.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
