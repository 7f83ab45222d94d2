/*
 * Builds a Volatility getsids command for a memory image and turns its JSON table into one map per
 * row, holding the PID, process name, SID, and the account's user id and domain. Account names
 * containing a dot are split into domain and user, and a pair returned by WellKnownSID for the SID
 * overrides both fields. Rows for PID 4 lose all user fields. The post-processor from
 * getPostProcessor fills the list behind getProcessList and sets errorDetails, so both are
 * meaningful only after the executor has run it.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSIDsCommand extends AbstractCommandImpl { 

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSIDsCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    private final List<String> command = new ArrayList<>();
    private String errorDetails;
    
    private final String SCAN_CMD = "getsids";

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }
    
    /**
     * Private, so instances come only from Builder.build. Here --output=json comes before the
     * profile and kdbg options, the plugin name is still last, and there is no PID option.
     */
    private GetSIDsCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add(SCAN_CMD);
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

        public GetSIDsCommand build() {
            return new GetSIDsCommand(this);

        }
    }

    /**
     * Appended to by each post-processor run and never cleared; getProcessList returns an
     * unmodifiable snapshot.
     */
    private final List<Map<String, Object>> processMapList = new ArrayList<>();

    ObjectMapper mapper = new ObjectMapper();
    
    /**
     * As in the other volatility commands, stderr lines become errors only when the exit code is
     * non-zero.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        List<String> errorsList = new ArrayList<>();
        if (exitCd != 0 && errors.isPresent()) {
            errorsList.addAll(errors.get());
        }
        
        if (output.isPresent()) { 
            // Joining with spaces keeps a JSON document split across lines parseable. Only a truly
            // empty string takes the early return below; whitespace-only text goes on to the
            // parser.
            final String jsonString = output.get().stream().collect(Collectors.joining(" "));
            // Empty output assigns errorDetails and returns.
            if (jsonString.isEmpty()) {
                errorDetails = getFormattedErrorMessage(errorsList);
                return;
            }
            
            try {
                // Columns PID, Process, SID and Name are located by header name within the columns
                // list, and each entry in rows is read by those positions.
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");                

                int pidIndex = columns.indexOf("PID");
                int processNameIndex = columns.indexOf("Process");
                int sidIndex = columns.indexOf("SID");
                int userNameIndex = columns.indexOf("Name");

                // No filter runs before mapping, so every row is mapped, and only rows whose map
                // ends up empty are dropped.
                List<Map<String, Object>> lst = values.stream()
                        .map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                // A name with a dot is split at the dots into domain and user id,
                                // e.g. CORP.alice gives domain CORP and user alice. Without a dot
                                // the whole name becomes the user id and no domain is set.
                                String userName = String.valueOf(row.get(userNameIndex));
                                if (userName.contains(".")) {
                                    rowMap.put(FieldName.USER_DOMAIN.toString(), userName.split("\\.")[0]);
                                    rowMap.put(FieldName.USER_ID.toString(), userName.split("\\.")[1]);
                                } else {
                                    rowMap.put(FieldName.USER_ID.toString(), userName);
                                }
                                rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(processNameIndex)));

                                String pid = String.valueOf(row.get(pidIndex));
                                rowMap.put(FieldName.PID.toString(), pid);

                                String sid = String.valueOf(row.get(sidIndex));
                                rowMap.put(FieldName.USER_SID.toString(), sid);

                                // This runs after the name split, so a returned pair overwrites
                                // both fields: its value becomes the domain and its key the user
                                // id.
                                Pair<String, String> adminUser = WellKnownSID.getInstance().isAdminUser(sid);
                                if (adminUser != null) {
                                    rowMap.put(FieldName.USER_DOMAIN.toString(), adminUser.getValue());
                                    rowMap.put(FieldName.USER_ID.toString(), adminUser.getKey());
                                }

                                // PID 4 is the System process; drop its user details
                                if ("4".equals(pid)) {
                                    // The SID entry is removed with the two-argument remove, which
                                    // deletes it only while it still maps to this row's sid, as
                                    // set just above.
                                    rowMap.remove(FieldName.USER_DOMAIN.toString());
                                    rowMap.remove(FieldName.USER_ID.toString());
                                    rowMap.remove(FieldName.USER_SID.toString(), sid);
                                }
                                
                            } catch (Throwable ex) {
                                errorsList.add(String.format("Error when processing getsids command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing getsids command output row - {}", row, ex);
                            }
                            // If the first put throws, the row stays empty and is filtered out. A
                            // later failure keeps the partly filled map, and the error is recorded
                            // either way.
                            return rowMap;
                        })
                        .filter(row -> !row.isEmpty())
                        .collect(Collectors.toList());

                processMapList.addAll(lst);                        
            } catch (Throwable ex) {
                // If parsing or streaming fails outside a row's own try, addAll is skipped, so
                // nothing from this run reaches processMapList.
                errorsList.add(String.format("Error parsing json output - getsids - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - getsids \n{}", jsonString, ex);
            }            
        }
        // Assigned after both success and failure, combining stderr and any row or parse errors
        // gathered in this run.
        errorDetails = getFormattedErrorMessage(errorsList);            
    };
    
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
