/*
 * Builds a Volatility sockscan command line for a memory image and turns its JSON table into
 * socket records with PID, local address, port, protocol and creation time. The Builder supplies
 * the image path, kdbg and profile to the private constructor, which fixes the argument order. The
 * post-processor from getPostProcessor parses the output, keeps only TCP and UDP rows with a
 * positive port, filters them by the key from buildKey, appends them to netscanout and sets
 * errorDetails. getOutput and getErrorDetails report those results after the post-processor has
 * run.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockscanCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(SockscanCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");

    private final List<String> command = new ArrayList<>();
    private final String SCAN_CMD = "sockscan";
    private String errorDetails;
    /**
     * Rows are kept only when the protocol text is exactly "TCP" or "UDP"; the check is
     * case-sensitive.
     */
    private Set<String> protocolSet = ImmutableSet.of("TCP", "UDP");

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
     * Argument order is exe, -f with the image, JSON output, kdbg, profile and the plugin name
     * last; no plugins path is passed, and builder values go in unchecked.
     */
    private SockscanCommand(Builder builder)
    {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        command.add("--output=json");
        command.add("--kdbg=" + builder.kdbg);
        command.add("--profile=" + builder.profile);
        command.add(SCAN_CMD);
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

        public Builder memoryImageFilePath(String val) { memoryImageFilePath = val; return this; }
        public Builder kdbg(String val)  { kdbg = val; return this; }
        public Builder profile(String val) { profile = val; return this; }

        public SockscanCommand build() {
            return new SockscanCommand(this);
        }
    }

    /**
     * Only appended to, so repeated runs of the post-processor accumulate rows.
     */
    private final List<Map<String, Object>> netscanout = new ArrayList<>();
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

                // A missing column yields -1, making row.get throw for each row, so every row is
                // recorded as an error and dropped.
                int pidIndex = columns.indexOf("PID");
                int protocolIndx = columns.indexOf("Protocol");
                int localPortIndx = columns.indexOf("Port");
                int localAddrIndx = columns.indexOf("Address");
                int createdTimeIndx = columns.indexOf("Create Time");

                List<Map<String, Object>> lst = values
                        .stream()
                        .map(row -> {
                            Map<String, Object> rowMap = new HashMap<>();
                            try {
                                // All fields are stored as text; a JSON null becomes the string
                                // "null".
                                rowMap.put(FieldName.PID.toString(), String.valueOf(row.get(pidIndex)));
                                rowMap.put(FieldName.LOCAL_IP.toString(), String.valueOf(row.get(localAddrIndx)));
                                rowMap.put(FieldName.LOCAL_PORT.toString(), String.valueOf(row.get(localPortIndx)));
                                String contype = String.valueOf(row.get(protocolIndx));
                                rowMap.put(FieldName.CONNECTION_TYPE.toString(), contype);
                                String createdTime = String.valueOf(row.get(createdTimeIndx));
                                rowMap.put(FieldName.TIME.toString(),
                                        StringUtils.isNotBlank(createdTime) ? getFormattedTime(createdTime) : "");
                            } catch(Throwable ex) {
                                // log error
                                errorsList.add(String.format("Error when processing sockscan command output row - %s \n%s", row, ex.getLocalizedMessage()));
                                LOGGER.error("Error when processing sockscan command output row - {}", row, ex);
                            }
                            return rowMap;
                        })
                        .filter(row -> !row.isEmpty())
                        .filter(rmap -> protocolSet.contains(rmap.getOrDefault(FieldName.CONNECTION_TYPE.toString(), "")) &&
                                        Integer.valueOf(String.valueOf(rmap.getOrDefault(FieldName.LOCAL_PORT.toString(), "0"))) > 0)
                        .filter(NetscanCommand.distinctByKey(SockscanCommand::buildKey))
                        .collect(Collectors.toList());

                netscanout.addAll(lst);

            } catch(Throwable ex) {
                errorsList.add(String.format("Error parsing json output - sockscan - %s \n%s", jsonString, ex.getLocalizedMessage()));
                LOGGER.error("Error parsing json output - sockscan \n{}", jsonString, ex);
            }
        }
        // Replaces errorDetails each run, so it describes only the latest output.
        errorDetails = getFormattedErrorMessage(errorsList);
    };


    public List<Map<String, Object>> getOutput() {
        return List.copyOf(netscanout);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    static String buildKey(Map<String,Object> inp) {
        return inp.getOrDefault(FieldName.PID.toString(), "") + "#" +
                inp.getOrDefault(FieldName.CONNECTION_TYPE.toString(), "") + "#" +
                inp.getOrDefault(FieldName.LOCAL_IP.toString(), "") + "#" +
                inp.getOrDefault(FieldName.LOCAL_PORT.toString(), "");
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
