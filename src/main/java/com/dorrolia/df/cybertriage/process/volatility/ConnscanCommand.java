/*
 * Runs the connscan plugin of a Volatility executable on a memory image and turns each JSON row
 * into a TCP connection record of PID, local and remote IP and port. A Builder supplies the image,
 * kdbg and profile, and the private constructor fixes the arguments. getPostProcessor's lambda
 * parses the process output, and only the first row for each buildKey key passes
 * NetscanCommand.distinctByKey. The kept rows are appended to netscanout and errorDetails is set;
 * getOutput and getErrorDetails read both. Results from repeated runs accumulate.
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

public class ConnscanCommand extends AbstractCommandImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnscanCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");
    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "connscan";
    private String errorDetails;

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", this.command);
    }

    private ConnscanCommand(Builder builder) {

        this.command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        this.command.add("-f");
        this.command.add(builder.memoryImageFilePath);

        this.command.add("--output=json");
        this.command.add("--kdbg=" + builder.kdbg);
        this.command.add("--profile=" + builder.profile);
        // Unlike the other commands, no -v flag is passed, and there is no version setting.
        this.command.add(SCAN_CMD);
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

        public ConnscanCommand build() {
            return new ConnscanCommand(this);
        }
    }

    /**
     * Filled only by outputParser and never cleared.
     */
    private final List<Map<String, Object>> netscanout = new ArrayList<>();

    ObjectMapper mapper = new ObjectMapper();

    /**
     * Nonzero exit codes turn stderr into errors, and stderr on success is ignored. Empty output
     * still assigns errorDetails before returning.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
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
                Map<String,Object> map = mapper.readValue(jsonString, Map.class);
                List<String> columns = (List<String>) map.get("columns");
                List<List<Object>> values = (List<List<Object>>) map.get("rows");
                // A missing column gives -1, which makes row.get throw inside each row's try.
                final int pidIndex = columns.indexOf("PID");
                final int localAddressIndx = columns.indexOf("LocalAddress");
                final int remoteAddrIndx = columns.indexOf("RemoteAddress");
                List<Map<String, Object>> lst = values.stream().map(row -> {
                    Map<String, Object> rowMap = new HashMap<>();
                    try {
                        rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                        String localAddr = String.valueOf(row.get(localAddressIndx));
                        String[] localAddrs = localAddr.split(":");
                        rowMap.put(FieldName.LOCAL_IP.toString(), localAddrs[0]);
                        rowMap.put(FieldName.LOCAL_PORT.toString(), localAddrs[1]);
                        String remoteAddr = String.valueOf(row.get(remoteAddrIndx));
                        String[] remoteAddrs = remoteAddr.split(":");
                        rowMap.put(FieldName.REMOTE_IP.toString(), remoteAddrs[0]);
                        rowMap.put(FieldName.REMOTE_PORT.toString(), remoteAddrs[1]);
                        
                        // Every record is labelled TCP; nothing is read from the row for this
                        // field.
                        rowMap.put(FieldName.CONNECTION_TYPE.toString(), "TCP");
                    } catch (Throwable ex) {
                        errorsList.add(String.format("Error when processing connscan command output row - %s \n%s", row, ex.getLocalizedMessage()));
                        LOGGER.error("Error when processing connscan command output row - {}", row, ex);
                    }

                    return rowMap;
                }).filter(row -> !row.isEmpty()).filter(NetscanCommand.distinctByKey(ConnscanCommand::buildKey)).collect(Collectors.toList());

                netscanout.addAll(lst);
            } catch (Throwable ex) {
                errorsList.add(String.format("Error parsing json output - connscan - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - connscan \n{}", jsonString, ex);
            }
        }
        
        // Set after parsing and includes the stderr from a nonzero exit plus any row or parse
        // errors.
        errorDetails = getFormattedErrorMessage(errorsList);
    };

    public List<Map<String, Object>> getOutput() {
        return List.copyOf(netscanout);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    static String buildKey(Map<String, Object> inp) {
        return inp.getOrDefault(FieldName.PID.toString(), "") + "#" + inp.getOrDefault(FieldName.LOCAL_IP.toString(), "")
                + inp.getOrDefault(FieldName.LOCAL_PORT.toString(), "") + "#" + inp.getOrDefault(FieldName.REMOTE_IP.toString(), "")
                + inp.getOrDefault(FieldName.REMOTE_PORT.toString(), "") ;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return this.outputParser;
    }
}
