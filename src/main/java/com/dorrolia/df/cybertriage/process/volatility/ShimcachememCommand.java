/*
 * Builds a Volatility shimcachemem command line for a memory image and turns the plugin's JSON
 * table into "Program Run" records tagged with an AppCompat Cache registry source. The nested
 * Builder gathers the image path, kdbg, profile and major version, and the private constructor
 * fixes them into an ordered argument list. The post-processor from getPostProcessor takes an exit
 * code, error lines and output lines, then fills programsRunList and sets errorDetails.
 * getProgramsRunList and getErrorDetails report those results, so they hold data only after the
 * post-processor has run.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShimcachememCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShimcachememCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    /**
     * Argument list in execution order; getCommand hands out an unmodifiable copy, so callers
     * cannot alter the command after construction.
     */
    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "shimcachemem";
    private String errorDetails;
    /**
     * Splits the row rules at 6: below 6, rows with an empty or non-positive File Size are dropped
     * and Last Update is used as the time; at 6 or above, rows whose Exec Flag is "False" are
     * dropped and Last Modified is used.
     */
    private int majorVersionNumber = 0;

    @Override
    public List<String> getCommand()
    {
        return List.copyOf(command);
    }

    @Override
    public String toString()
    {
        return String.join(" ", command);
    }

    /**
     * Argument order is exe, plugins path, -f with the image, JSON output, kdbg, profile, and the
     * plugin name last; builder values go in unchecked, so an unset kdbg becomes the text
     * "--kdbg=null".
     */
    private ShimcachememCommand(Builder builder)
    {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("--plugins=" + LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityPluginsPath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--kdbg=" + builder.kdbg);
        command.add("--profile=" + builder.profile);
        command.add(SCAN_CMD);

        majorVersionNumber = builder.majorVersionNumber;
    }

    @Override
    public Logger getCommandLogger()
    {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger()
    {
        return LOGGER;
    }

    /**
     * Unset fields stay null, and an unset majorVersion stays 0, which selects the below-6
     * filtering rules.
     */
    public static class Builder {
        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private int majorVersionNumber;

        public Builder memoryImageFilePath(String val) { memoryImageFilePath = val; return this; }
        public Builder kdbg(String val)  { kdbg = val; return this; }
        public Builder profile(String val) { profile = val; return this; }
        public Builder majorVersion(int val) { majorVersionNumber = val; return this; }

        public ShimcachememCommand build() {
            return new ShimcachememCommand(this);
        }
    }

    /**
     * Only appended to by the post-processor, so running it more than once keeps rows from every
     * run.
     */
    private final List<Map<String, Object>> programsRunList = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Stderr lines count as errors only on a nonzero exit code. An empty joined output returns
     * early, after errorDetails is assigned from the collected errors.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) ->  {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }

        if (output.isPresent()) {
            // Output lines are joined with spaces so a JSON document printed over several lines
            // parses as one value.
            String jsonString = output.get().stream().collect(Collectors.joining(" "));
            if (jsonString.isEmpty()) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            try {
                // Expects an object whose "columns" lists names and whose "rows" holds value lists
                // aligned by position; a missing key gives null, and the NullPointerException that
                // follows is recorded by the outer catch.
                Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");

                // indexOf returns -1 for an absent column, and row.get(-1) then throws for every
                // row, so each row lands in errorsList instead of the result.
                int lastModifiedIndex = columns.indexOf("Last Modified");
                int lastUpdateIndex = columns.indexOf("Last Update");
                int execFlagIndex = columns.indexOf("Exec Flag");
                int fileSizeIndex = columns.indexOf("File Size");
                int filePathIndex = columns.indexOf("File Path");

                List<Map<String, Object>> lst = values
                        .stream()
                        .map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {

                                // String.valueOf turns a JSON null into the text "null", not an
                                // empty string, so the isEmpty checks below catch only truly empty
                                // values.
                                String lastModified = String.valueOf(row.get(lastModifiedIndex));
                                String lastUpdated = String.valueOf(row.get(lastUpdateIndex));
                                String execFlag = String.valueOf(row.get(execFlagIndex));
                                String fileSize = String.valueOf(row.get(fileSizeIndex));
                                String filePath = String.valueOf(row.get(filePathIndex));

                                if(filePath.isEmpty()) {
                                    return null;
                                }

                                // With version 5, a File Size of "0" drops the row; a value such
                                // as "null" makes Long.valueOf throw, which the row catch records,
                                // and the empty map is filtered out later.
                                if(majorVersionNumber < 6 && (fileSize.isEmpty() || Long.valueOf(fileSize) <= 0)) {
                                    return null;
                                }

                                // The match is case-sensitive against the exact text "False"; any
                                // other value keeps the row.
                                if(majorVersionNumber >= 6 && "False".equals(execFlag)) {
                                    return null;
                                }

                                rowMap.put(FieldName.TYPE.toString(), "Program Run");
                                rowMap.put(FieldName.ARGUMENTS.toString(), null);
                                rowMap.put(FieldName.DESCRIPTION.toString(), filePath);
                                // Example: version 6 takes Last Modified and version 5 takes Last
                                // Update; a blank time is stored as "" instead of being formatted.
                                String time = majorVersionNumber < 6 ? lastUpdated : lastModified;
                                rowMap.put(FieldName.TIME.toString(),
                                        StringUtils.isNotBlank(time) ? getFormattedTime(time) : "");

                                rowMap.put(FieldName.PATH.toString(), cleanupPathString(filePath, true, false, majorVersionNumber));

                                // These source values are constants, so every kept row points at
                                // the same registry location; all are non-null, as ImmutableMap.of
                                // requires.
                                rowMap.put(FieldName.SOURCE_INFO.toString(), ImmutableMap.of(
                                        FieldName.SOURCE_TYPE.toString(), "RegistryKey",
                                        FieldName.SUB_TYPE.toString(), "AppCompat Cache",
                                        FieldName.PATH.toString(), "/Windows/System32/config/system",
                                        FieldName.KEY_NAME.toString(), "ControlSet001\\Control\\Session Manager\\AppCompatibility",
                                        FieldName.VALUE_NAME.toString(), ""));

                            } catch(Throwable ex) {
                                // log error
                                errorsList.add(String.format("Error when processing shimcachemem command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing shimcachemem command output row - {}", row, ex);
                            }
                            // Skipped rows return null and rows that fail before the first put
                            // return an empty map; the two filters below remove both.
                            return rowMap;
                        })
                        .filter(Objects::nonNull)
                        .filter(row -> !row.isEmpty())
                        .collect(Collectors.toList());

                programsRunList.addAll(lst);

            } catch(Throwable ex) {
                // A failure here happens before addAll, so no rows from this run are kept and the
                // whole joined output is recorded in the message.
                errorsList.add(String.format("Error parsing json output - shimcachemem - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - shimcachemem \n{}", jsonString, ex);
            }
        }
        // Replaces errorDetails on every run, so it reflects only the latest output.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public List<Map<String, Object>> getProgramsRunList() {
        return List.copyOf(programsRunList);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
