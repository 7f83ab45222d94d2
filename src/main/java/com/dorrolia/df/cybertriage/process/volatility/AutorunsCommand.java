/*
 * Runs the autoruns plugin of a Volatility executable against a memory image and turns its JSON
 * output into startup-program records. The Builder supplies the image path, kdbg, profile and
 * version, and the private constructor fixes the argument list once. The caller runs getCommand
 * and hands the process's exit code, stderr and stdout to getPostProcessor's lambda. That lambda
 * fills configItemList and errorDetails, and getConfigItemList and getErrorDetails read them
 * afterwards. It never clears the list, so running the same post-processor again appends to it.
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutorunsCommand extends AbstractCommandImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutorunsCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");
    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "autoruns";
    /**
     * Null until the post-processor first runs, then overwritten on every run, with the formatted
     * stderr and per-row errors.
     */
    private String errorDetails;
    /**
     * Holds formatted stderr only when the exit code is zero, and it is only written in this
     * class.
     */
    private String warningMessages;
    private int majorVersionNumber = 0;
    /**
     * Filled only by outputParser and never cleared, so repeated runs add up.
     */
    private final List<Map<String, Object>> configItemList = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        // Returns an unmodifiable snapshot, so callers cannot change the argument list.
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", this.command);
    }

    /**
     * The plugin name goes last, after every option. memoryImageFilePath must be set, because a
     * null element makes List.copyOf in getCommand throw NullPointerException; an unset kdbg or
     * profile becomes the literal text "null" in its option.
     */
    private AutorunsCommand(Builder builder) {

        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("--plugins=" + LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityPluginsPath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);

        this.command.add("--output=json");
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--profile=" + builder.profile);
        this.command.add("--asep-type=" + builder.AESP_TYPES);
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
        /**
         * A comma-separated list passed whole as the single --asep-type option value.
         */
        private final String AESP_TYPES = "autoruns,services,appinit,winlogon,activesetup,sdb";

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

        public Builder profile(String val) {
            profile = val;
            return this;
        }

        public Builder majorVersion(int val) {
            majorVersionNumber = val;
            return this;
        }

        public AutorunsCommand build() {
            return new AutorunsCommand(this);
        }
    }

    ObjectMapper mapper = new ObjectMapper();

    /**
     * A nonzero exit code makes stderr lines errors. With a zero exit code they become
     * warningMessages instead. Empty output assigns errorDetails from the collected errors
     * before returning.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }

        if (exitCd == 0 && errors.isPresent()) {
            warningMessages = getFormattedErrorMessage(errors.get());
        }
        if (output.isPresent()) {
            // Stdout lines are joined with spaces so that JSON split across lines parses as one
            // document.
            String jsonString = output.get().stream().collect(Collectors.joining(" "));
            if (jsonString.isEmpty()) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            try {
                // Expects an object with a "columns" name list and "rows" lists in the same order,
                // so each field is read by its column's position.
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");
                // A missing column gives index -1, and row.get(-1) then throws inside the per-row
                // try, so each row is logged as an error instead of the whole parse failing.
                final int pathIndex = columns.indexOf("Executable");
                final int srcIndex = columns.indexOf("Source");
                final int detailsIndex = columns.indexOf("Details");
                final int hiveIndex = columns.indexOf("Hive");
                final int keyIndex = columns.indexOf("Key");
                final int nameIndex = columns.indexOf("Name");
                final int shrDllIndex = columns.indexOf("Share Process Dll");
                List<Map<String, Object>> lst = values.stream().map(row -> {
                    Map<String, Object> rowMap = new HashMap<>();
                    try {
                        String src = String.valueOf(row.get(srcIndex));
                        String rawPath = String.valueOf(row.get(pathIndex));

                        String details = String.valueOf(row.get(detailsIndex));
                        String hiveName = String.valueOf(row.get(hiveIndex));
                        String keyName = String.valueOf(row.get(keyIndex));
                        String value = String.valueOf(row.get(nameIndex));
                        // Objects.toString maps a JSON null to "" so the emptiness test below
                        // works; the String.valueOf calls above turn null into the text "null",
                        // which is not blank.
                        String shrProcessDll = Objects.toString(row.get(shrDllIndex), "");

                        // ignore values in scheduled tasks.
                        if ("Scheduled Tasks".equals(src)) {
                            // A null return is removed later by the nonNull filter.
                            return null;
                        }

                        rowMap.put(FieldName.TYPE.toString(), "Startup Program");

                        if (StringUtils.isBlank(rawPath)) {
                            return null;
                        }

                        // The key half of the split becomes the cleaned path and the value half
                        // becomes the arguments; both calls split the same rawPath.
                        String path = cleanupPathString(extractPathAndArgumentsFrom(rawPath).getKey(), true, false, majorVersionNumber);
                        String arguments = extractPathAndArgumentsFrom(rawPath).getValue();
                        // For svchost or share-process entries the arguments are cleared and the
                        // path is replaced with the hosted DLL, taken from the Share Process Dll
                        // column or from the details text.
                        if (path.toLowerCase().contains("svchost.exe") || details.toLowerCase().contains("share_process")) {
                            arguments = "";

                            if (StringUtils.isEmpty(shrProcessDll)) {
                                // Takes the text between the first '@' and the next comma, e.g.
                                // details "x @C:\a\b.dll,-100" gives "C:\a\b.dll" before cleanup.
                                int atInd = details.indexOf("@");
                                if (atInd > -1) {
                                    path = details.substring(atInd + 1, details.indexOf(",", atInd));
                                    path = cleanupPathString(path, true, false, majorVersionNumber);
                                }
                            } else {
                                path = cleanupPathString(extractPathAndArgumentsFrom(shrProcessDll).getKey(), true, false, majorVersionNumber);
                            }
                        }

                        // Rows whose final path is blank after cleanup are dropped.
                        if (StringUtils.isBlank(path)) {
                            return null;
                        }
                        rowMap.put(FieldName.DESCRIPTION.toString(), path);
                        rowMap.put(FieldName.DETAILS.toString(), details);
                        rowMap.put(FieldName.ARGUMENTS.toString(), arguments); // Startup Arguments
                        // The hive name goes through the same cleanup as file paths and becomes
                        // SOURCE_INFO's PATH.
                        String registryPath = cleanupPathString(hiveName, true, false, majorVersionNumber);

                        // Group 2 of USER_PATTERN holds the user; a dotted value is split into its
                        // first two parts, e.g. "CORP.alice" gives domain CORP and id alice.
                        Matcher userpatternMatcher = USER_PATTERN.matcher(hiveName);
                        if (userpatternMatcher.find()) {
                            String user = userpatternMatcher.group(2);
                            if (user.contains(".")) {
                                rowMap.put(FieldName.USER_DOMAIN.toString(), user.split("\\.")[0]);
                                rowMap.put(FieldName.USER_ID.toString(), user.split("\\.")[1]);
                            } else {
                                rowMap.put(FieldName.USER_ID.toString(), user);
                            }
                        }

                        // Records where in the registry the entry was found, as one nested map.
                        rowMap.put(FieldName.SOURCE_INFO.toString(), ImmutableMap.of(FieldName.SOURCE_TYPE.toString(), "RegistryKey", FieldName.PATH.toString(),
                                registryPath, FieldName.KEY_NAME.toString(), keyName, FieldName.VALUE_NAME.toString(), value));
                    } catch (Throwable ex) {
                        // A failing row adds to errorsList, and its rowMap is still returned with
                        // whatever was put before the failure.
                        errorsList.add(String.format("Error when processing autoruns command output row - %s \n%s", row, ex.getLocalizedMessage()));
                        LOGGER.error("Error when processing autoruns command output row - {}", row, ex);
                    }
                    return rowMap;
                }).filter(Objects::nonNull).filter(row -> !row.isEmpty()).collect(Collectors.toList());

                configItemList.addAll(lst);
            } catch (Throwable ex) {
                // Reached when the JSON cannot be read or lacks "columns" or "rows"; no records
                // are added then.
                errorsList.add(String.format("Error parsing json output - autoruns - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - autoruns \n{}", jsonString, ex);
            }
        }

        // Set after parsing, so it includes stderr for a nonzero exit together with any row and
        // parse errors.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public List<Map<String, Object>> getConfigItemList() {
        return List.copyOf(configItemList);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return this.outputParser;
    }
}
