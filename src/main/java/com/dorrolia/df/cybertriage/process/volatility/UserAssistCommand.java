/*
 * Builds a Volatility command line that runs the userassist plugin with JSON output against a
 * memory image, and turns that output into program-run records. The nested Builder collects the
 * image path, kdbg, profile and an OS major version, and the private constructor fixes the
 * argument order. A caller takes the argument list from getCommand and the parser from
 * getPostProcessor. The parser receives an exit code plus optional stderr and stdout line lists.
 * It appends one field map per usable JSON row to the list read by getProgramsRunList, and stores
 * a formatted error summary for getErrorDetails, so both stay empty or null until it has run.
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAssistCommand extends AbstractCommandImpl {

    private final static Logger LOGGER = LoggerFactory.getLogger(UserAssistCommand.class);
    /**
     * The logger name is the same string YarascanCommand uses, so both commands write to one
     * shared command logger.
     */
    private final static Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log"); // NOI18N
    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "userassist";
    /**
     * Null until outputParser runs, and each run overwrites it, including the early return on
     * empty output.
     */
    private String errorDetails;
    /**
     * Stays 0 if Builder.majorVersion is never called, and is passed to every cleanupPathString
     * call, for both the registry path and the file path.
     */
    private int majorVersionNumber = 0;

    @Override
    public List<String> getCommand() {
        // List.copyOf returns an unmodifiable snapshot but throws NullPointerException on a null
        // element, for example when memoryImageFilePath was never set; the kdbg and profile
        // arguments are concatenated strings and are never null.
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    /**
     * The resulting argument order is: exe path, "-f", image, "--output=json", "--kdbg=…",
     * "--profile=…", "userassist".
     */
    private UserAssistCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--kdbg=" + builder.kdbg);
        command.add("--profile=" + builder.profile);
        command.add(SCAN_CMD);
        majorVersionNumber = builder.majorVersionNumber;
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    /**
     * Each setter returns the builder so calls chain, and each build call creates a new command
     * with its own argument list and result state.
     */
    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private int majorVersionNumber;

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
            majorVersionNumber = val;
            return this;
        }
        
        public UserAssistCommand build() {
            return new UserAssistCommand(this);
        }
    }

    /**
     * Each parser run appends to this list rather than replacing it.
     */
    private final List<Map<String, Object>> userAssistList = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();

    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
                List<String> errorsList = new ArrayList<>();
                // Stderr lines count as errors only on a non-zero exit; after a zero exit they are
                // discarded.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (output.isPresent()) {
                    // The stdout lines are joined with spaces and trimmed, so JSON printed across
                    // several lines parses as one document, and whitespace-only output counts as
                    // empty.
                    String jsonString = output.get().stream().collect(Collectors.joining(" ")).trim();
                    // With no JSON to parse, no rows are added and errorDetails reflects stderr
                    // alone.
                    if (jsonString.isEmpty()) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                        List<String> columns = (List<String>) map.get("columns");
                        List<List<Object>> values = (List<List<Object>>) map.get("rows");
                        // Columns are located by header name, so their order may change; a missing
                        // header gives -1, and row.get(-1) then throws inside the per-row try.
                        int pathIndex = columns.indexOf("Path");
                        int registryIndex = columns.indexOf("Registry");
                        int lastWriteIndex = columns.indexOf("LastWrite");
                        int subkeyIndex = columns.indexOf("Subkey");
                        int valueIndex = columns.indexOf("Value");
                        int idIndex = columns.indexOf("ID");
                        int countIndex = columns.indexOf("Count");
                        int focusCountIndex = columns.indexOf("FocusCount");
                        int timeFocusedIndex = columns.indexOf("TimeFocused");
                        int lastUpdatedIndex = columns.indexOf("LastUpdated");
                        
                        List<Map<String, Object>> lst = values.stream().map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                // TYPE is set before anything can fail, so a row that throws later
                                // is still non-empty and is dropped only by the PATH filter below.
                                rowMap.put(FieldName.TYPE.toString(), "Program Run");
                                
                                String rawFilePath = String.valueOf(row.get(valueIndex));
                                rowMap.put(FieldName.ARGUMENTS.toString(), null);
                                rowMap.put(FieldName.DESCRIPTION.toString(), rawFilePath);
                                String updatedTime = String.valueOf(row.get(lastUpdatedIndex));
                                // A blank LastUpdated value stores an empty TIME instead of
                                // calling getFormattedTime.
                                rowMap.put(FieldName.TIME.toString(), (StringUtils.isNotBlank(updatedTime) ? getFormattedTime(updatedTime) : ""));
                                
                                String keyName =  String.valueOf(row.get(pathIndex));
                                String regpath = String.valueOf(row.get(registryIndex));

                                // The registry path is cleaned first because it feeds both the
                                // user lookup and the file-path cleanup further down.
                                String registryPath = cleanupPathString(regpath, false, false,majorVersionNumber);
                                Matcher userpatternMatcher = USER_PATTERN.matcher(registryPath);
                                // When USER_PATTERN finds no match, the record simply has no user
                                // fields.
                                if (userpatternMatcher.find()) {
                                    String user = userpatternMatcher.group(2);
                                    // For example, "corp.admin" gives USER_DOMAIN "corp" and
                                    // USER_ID "admin"; any parts after a second dot are ignored.
                                    if (user.contains(".")) {    // check if user contains domain
                                        rowMap.put(FieldName.USER_DOMAIN.toString(), user.split("\\.")[0]);
                                        rowMap.put(FieldName.USER_ID.toString(), user.split("\\.")[1]);
                                    } else {
                                        rowMap.put(FieldName.USER_ID.toString(), user);
                                    }
                                }

                                rowMap.put(FieldName.SOURCE_INFO.toString(), ImmutableMap.of(
                                        FieldName.SOURCE_TYPE.toString(), "RegistryKey",
                                        FieldName.SUB_TYPE.toString(), "UserAssist",
                                        FieldName.PATH.toString(), registryPath,
                                        FieldName.KEY_NAME.toString(), keyName,
                                        FieldName.VALUE_NAME.toString(), ""));
                                // Clean up the file path with the help of the registry path
                                rowMap.put(FieldName.PATH.toString(), cleanupPathString(rawFilePath,registryPath, true, false,majorVersionNumber));
                            } catch (Throwable ex) {
                                // The row keeps whatever fields were set before the failure and
                                // survives only if it already has a non-empty PATH.
                                errorsList.add(String.format("Error when processing userassist command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing userassist command output row - {}", row, ex);
                            }
                            return rowMap;
                        }).filter(row -> !row.isEmpty())
                        .filter(item -> !((String) item.getOrDefault(FieldName.PATH.toString(), "")).isEmpty()).collect(Collectors.toList());
                        
                        // The kept rows accumulate across runs in userAssistList.
                        userAssistList.addAll(lst);

                    } catch (Throwable ex) {
                        // If the JSON is malformed or lacks "columns" or "rows", the whole output
                        // is recorded as an error and no rows from this run are added.
                        errorsList.add(String.format("Error parsing json output - userassist - %s \n%s", jsonString, ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - userassist \n{}", jsonString, ex);
                    }
                }
                // The summary covers both the stderr errors and the row errors collected above.
                errorDetails = getFormattedErrorMessage(errorsList);
            };

    public List<Map<String, Object>> getProgramsRunList() {
        // The list is a snapshot, but the row maps inside it are the same HashMap objects, not
        // copies.
        return List.copyOf(userAssistList); // copy of is for immutable copy
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * The same parser instance is returned every time, and it writes into this command's fields.
     */
    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return this.outputParser;
    }

}
