/*
 * Builds a Volatility malfind command line that asks for JSON output for a given image, profile
 * and KDBG address, and parses that JSON into process name and PID records. The constructor fixes
 * the argument list from the builder. The post processor from getPostProcessor takes the exit
 * code, error lines and output lines of a run, appends records to malfindList and sets
 * errorDetails on every path. getMalfindList and getErrorDetails therefore reflect what the parser
 * has processed.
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MalfindCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(MalfindCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");        // NON-NLS
    private final List<String> command = new ArrayList<>();
    private final String MALFIND_CMD = "malfind";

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
     * Argument order is executable, -f image, -W, --output=json, --profile=, --kdbg=, then the
     * malfind plugin. For example, profile P and kdbg K give <exe> -f mem.raw -W --output=json
     * --profile=P --kdbg=K malfind.
     */
    public MalfindCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("-W");
        command.add("--output=json");
        command.add("--profile=" + builder.profile);
        command.add("--kdbg=" + builder.kdbg);
        command.add(MALFIND_CMD);
    }

    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;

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

        public MalfindCommand build() {
            return new MalfindCommand(this);
        }
    }
    
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Collects records from every run of the parser; getMalfindList returns an immutable copy.
     */
    private final List<Map<String, Object>> malfindList = new ArrayList<>();
    
    public List<Map<String, Object>> getMalfindList(){
        return List.copyOf(malfindList);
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
                    // Output lines are joined with spaces, so JSON spread over several lines is
                    // parsed as one document.
                    String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    if(StringUtils.isEmpty(jsonString)){
                        // An empty output records any collected errors and returns.
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                        List<String> columns = (List<String>)map.get("columns");
                        List<List<Object>> values = (List<List<Object>>)map.get("rows");
                        // Cells are found by column name, so the column order in the output does
                        // not matter.
                        int processIndex = columns.indexOf("Process");
                        int pidIndex = columns.indexOf("Pid");
                        List<Map<String, Object>> lst = values.stream()
                                .filter(row->{
                                    // Rows with a blank process name or PID are dropped before
                                    // mapping.
                                    return (StringUtils.isNotBlank(String.valueOf(row.get(processIndex))) 
                                            && StringUtils.isNotBlank(String.valueOf(row.get(pidIndex))));
                                })
                                .map(row->{
                                    Map<String,Object> rowMap = new HashMap<>();
                                    try{
                                        // Each record holds the process name and PID as strings
                                        // under the FieldName NAME and PID keys. A row that throws
                                        // while being read leaves its map empty and records the
                                        // error, and the next filter drops it.
                                        rowMap.put(FieldName.NAME.toString(), String.valueOf(row.get(processIndex)));
                                        rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                                    }catch(Throwable ex){
                                        errorsList.add(String.format("Error when processing malfind command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                        LOGGER.error("Error when processing autoruns malfind output row - {}", row,ex);
                                    }
                                    return rowMap;
                                })
                                .filter(row -> !row.isEmpty())
                                .collect(Collectors.toList());
                        malfindList.addAll(lst);
                    } catch (Throwable ex) {
                        // Any failure while parsing or mapping the document adds its message and
                        // the full JSON text to the errors. No rows from this run reach
                        // malfindList, because addAll runs only after the whole stream completes.
                        errorsList.add(String.format("Error parsing json output - malfind - %s \n%s", jsonString, ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - malfind \n{}", jsonString,ex);
                    }
                }
                // Reached on every path except the empty-output return, so errorDetails is
                // replaced on each run even when no errors were collected.
                errorDetails = getFormattedErrorMessage(errorsList);
            };

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
