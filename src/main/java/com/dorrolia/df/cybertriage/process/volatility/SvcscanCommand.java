/*
 * Builds a Volatility svcscan command line in verbose mode and turns its JSON table into records
 * for services that are running under a positive PID. The Builder supplies the image path, kdbg,
 * profile and major version to the private constructor. The post-processor from getPostProcessor
 * walks each row, splits services into shared-process ones, which get a cleaned ServiceDll path,
 * and the rest, which get ARGUMENTS from the binary path. Kept rows go into processMapList and
 * errors into errorDetails, which getProcessList and getErrorDetails report.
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

public class SvcscanCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(SvcscanCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "svcscan";
    private String errorDetails;
    /**
     * Used only as the version argument to cleanupPathString for ServiceDll paths.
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
     * Argument order is exe, -f with the image, JSON output, profile, kdbg, -v, and the plugin
     * name last.
     */
    private SvcscanCommand(Builder builder)
    {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add("-v");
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

    public static class Builder {
        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private int majorVersionNumber;

        public Builder memoryImageFilePath(String val) { memoryImageFilePath = val; return this; }
        public Builder kdbg(String val)  { kdbg = val; return this; }
        public Builder profile(String val) { profile = val; return this; }
        public Builder majorVersion(int val) { majorVersionNumber = val; return this; }

        public SvcscanCommand build() {
            return new SvcscanCommand(this);
        }
    }


    /**
     * Only appended to, so running the post-processor again adds to rows from earlier runs.
     */
    private final List<Map<String, Object>> processMapList = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();

    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) ->  {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }

        if (output.isPresent()) {
            String jsonString = output.get().stream().collect(Collectors.joining(" "));
            if (jsonString.isEmpty()) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            try {
                Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");

                int pidIndex = columns.indexOf("PID");
                int nameIndex = columns.indexOf("ServiceName");
                int stateIndex = columns.indexOf("State");
                int serviceTypeIndex = columns.indexOf("ServiceType");
                int serviceDllIndex = columns.indexOf("ServiceDll");
                int pathIndex = columns.indexOf("BinaryPath");
                int displayNameIndex = columns.indexOf("DisplayName");

                // Each row has its own try, so a bad row is recorded and the loop goes on with the
                // next one.
                for (List<Object> row :values) {
                            try {
                                Map<String, Object> rowMap = new HashMap<>();
                                String state = String.valueOf(row.get(stateIndex));
                                String pid = String.valueOf(row.get(pidIndex));
                                String serviceType = String.valueOf(row.get(serviceTypeIndex));
                                // Unlike the other fields, a null ServiceDll becomes "" here
                                // rather than the text "null".
                                String serviceDllPath = Objects.toString(row.get(serviceDllIndex), "");
                                String rawPath = String.valueOf(row.get(pathIndex));
                                String displayName = String.valueOf(row.get(displayNameIndex));


                                // State is checked first, so PID is parsed only for running
                                // services; a PID of "null" then throws NumberFormatException,
                                // which the row catch records.
                                if("SERVICE_RUNNING".equals(state) && Long.valueOf(pid) > 0) {

                                    rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(nameIndex)));
                                    rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                                    rowMap.put(FieldName.IS_SERVICE.toString(), "yes");

                                    // A null ServiceDll becomes an empty string, which isNotEmpty
                                    // does not treat as a path.
                                    if (serviceType.contains("SERVICE_WIN32_SHARE_PROCESS") || StringUtils.isNotEmpty(serviceDllPath)) {
                                        // A service typed as shared but with no ServiceDll still
                                        // takes this branch, so cleanupPathString receives an
                                        // empty string and no ARGUMENTS are stored.
                                        rowMap.put("SHARE_PROCESS", "true");
                                        String path = cleanupPathString(serviceDllPath, true, true, majorVersionNumber);
                                        rowMap.put(FieldName.PATH.toString(), path);
                                    } else {
                                        // On this branch no PATH is set; ARGUMENTS holds
                                        // getValue() of what extractPathAndArgumentsFrom returns
                                        // for the raw BinaryPath.
                                        if (serviceType.contains("SERVICE_WIN32_OWN_PROCESS")) {
                                            rowMap.put("OWN_PROCESS", "true");
                                        } else {
                                            // The row is only logged here and is still stored with
                                            // ARGUMENTS but without a process-type flag.
                                            LOGGER.warn("Service found that is neither service nor owned process.. {}", row);
                                        }
                                        rowMap.put(FieldName.ARGUMENTS.toString(), extractPathAndArgumentsFrom(rawPath).getValue());
                                    }
                                    // Only running services with a positive PID reach this add.
                                    processMapList.add(rowMap);
                                }
                            } catch(Throwable ex) {
                                errorsList.add(String.format("Error parsing svcscan output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error parsing svcscan output row {}", row, ex);
                            }
                }

            } catch (Throwable ex) {
                // A parse failure here records the whole joined output; rows already added before
                // the failure stay in processMapList.
                errorsList.add(String.format("Error parsing json output - svcscan - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - svcscan \n{}", jsonString, ex);
            }
        }
        // Holds only this run's errors; an empty joined output sets it before returning
        // early.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored rows.
     */
    public List<Map<String, Object>> getProcessList() {
        return List.copyOf(processMapList);
    }

    public String getErrorDetails() {
        return errorDetails;
    }


    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
