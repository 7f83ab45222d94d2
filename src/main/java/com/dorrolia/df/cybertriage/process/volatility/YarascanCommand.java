/*
 * Builds a Volatility command line that runs the yarascan plugin with a rules file against a
 * memory image, and parses its JSON output into process name and PID records. The nested Builder
 * supplies the image, kdbg, profile and rules file, and the private constructor fixes the argument
 * order. getOutputParser returns the parser that receives the exit code and the optional stderr
 * and stdout lines. It splits stderr into errors or warnings depending on the exit code, turns the
 * Owner column of each row into a NAME/PID map for getYaraOutputList, and leaves a formatted error
 * summary for getErrorDetails.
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

public class YarascanCommand extends AbstractCommandImpl {

    private final static Logger LOGGER = LoggerFactory.getLogger(YarascanCommand.class);
    private final static Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log"); // NOI18N

    private final List<String> command = new ArrayList<>();
    /**
     * The plugin name is followed by "-y" and the rules file path, so those two arguments always
     * end the command.
     */
    private final String YARA_SCAN_CMD = "yarascan";

    private String errorDetails;
    /**
     * Holds stderr text from a run that exited with code 0, kept apart from errorDetails.
     */
    private String warningMessages;

    
    /**
     * The resulting argument order is: exe path, "-f", image, "--output=json", "--kdbg=…",
     * "--profile=…", "yarascan", "-y", rules file.
     */
    private YarascanCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--kdbg=" + builder.kdbg);
        command.add("--profile=" + builder.profile);
        command.add(YARA_SCAN_CMD);
        command.add("-y");
        command.add(builder.yaraFile);
    }

    /**
     * Each setter returns the builder so calls chain; the yaraFile value is added to the command
     * as given.
     */
    public static class Builder {

        private String memoryImageFilePath;
        private String kdbg;
        private String profile;
        private String yaraFile;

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

        public Builder yaraFile(String val) {
            yaraFile = val;
            return this;
        }
        
        public YarascanCommand build() {
            return new YarascanCommand(this);
        }
    }

    
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Each parser run appends to this list rather than replacing it.
     */
    private final List<Map<String, Object>> yaraOutputList = new ArrayList<>();

    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (exitCd, errors, output) -> {
                List<String> errorsList = new ArrayList<>();
                
                // The exit code decides where stderr goes: a non-zero exit makes it errors, and
                // zero makes it warnings.
                if (exitCd != 0 && errors.isPresent()) {
                    errorsList.addAll(errors.get());
                }
                if (exitCd == 0 && errors.isPresent()) {
                    this.warningMessages = getFormattedErrorMessage(errors.get());
                }
                if (output.isPresent()) {
                    // This output is not trimmed, so only zero-length joined output takes the
                    // early return.
                    String jsonString = output.get().stream().collect(Collectors.joining(" "));
                    if (jsonString.isEmpty()) {
                        errorDetails = getFormattedErrorMessage(errorsList);
                        return;
                    }
                    try {
                        Map<String, Object> map = mapper.readValue(jsonString, Map.class);
                        List<String> columns = (List<String>) map.get("columns");
                        List<List<Object>> values = (List<List<Object>>) map.get("rows");
                        // Columns are located by header name; if Owner is missing, row.get(-1)
                        // throws inside the per-row try and every row is dropped.
                        int ruleIndex = columns.indexOf("Rule");
                        int ownerIndex = columns.indexOf("Owner");

                        // Only rows that produced a PID pass the filter after this map step, so
                        // rows that failed to parse never reach yaraOutputList.
                        List<Map<String, Object>> lst = values.stream().map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                String owner = String.valueOf(row.get(ownerIndex));
                                // For example, an owner of "notepad.exe (Pid 1234)" gives NAME
                                // "notepad.exe"; an owner without "(" makes substring(0, -1)
                                // throw, and the row is dropped.
                                String processString = owner.substring(0, owner.indexOf("(")).trim();
                                String pidString = owner.substring(owner.indexOf('(')).replace("(", "").replace(")", "");
                                // After the parentheses are removed the text is "Pid 1234", so the
                                // second space-separated token, "1234", becomes the PID string.
                                String pid = pidString.split(" ")[1];

                                rowMap.put(FieldName.NAME.toString(), processString);
                                rowMap.put(FieldName.PID.toString(), pid);
                            } catch (Throwable ex) {
                                errorsList.add(String.format("Error when processing yarascan command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing yarascan command output row - {}", row, ex);
                            }
                            return rowMap;
                        }).filter(row -> row.containsKey(FieldName.PID.toString()))
                        .collect(Collectors.toList());
                        
                        yaraOutputList.addAll(lst);

                    } catch (Throwable ex) {
                        // Malformed JSON, or JSON lacking "columns" or "rows", records the whole
                        // output as an error, and no rows from this run are added.
                        errorsList.add(String.format("Error parsing json output - yarascan - %s \n%s", jsonString, ex.getLocalizedMessage()));
                        LOGGER.error("Error parsing json output - yarascan \n{}", jsonString, ex);
                    }
                }
                // Every run that reaches this point replaces errorDetails with both the stderr
                // errors and the row errors.
                errorDetails = getFormattedErrorMessage(errorsList);
            };

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getOutputParser() {
        return this.outputParser;
    }

    @Override
    public String toString() {
        return String.join(" ", command);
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
        // List.copyOf throws NullPointerException if the image path or rules file was never set,
        // because those elements are added as given.
        return List.copyOf(command);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public List<Map<String, Object>> getYaraOutputList() {
        // The list is an unmodifiable snapshot, but it holds the same row maps, not copies.
        return List.copyOf(yaraOutputList);
    }
}
