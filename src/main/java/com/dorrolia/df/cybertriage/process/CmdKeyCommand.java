/*
 * Runs Windows cmdkey to list stored credentials whose target starts with a given host and reports
 * whether that host has an entry. The Builder passes the host through
 * IPAddressUtils.toIPv6Literal, and the constructor builds a "/list:<host>*" argument. The output
 * handler keeps the non-blank stdout lines and sets a flag when a line names the host.
 * isHostInCredentialsMap is only meaningful after that handler has read the whole stream.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.utils.IPAddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdKeyCommand implements ICommand<List<String>, List<String>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdKeyCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private final List<String> command = new ArrayList<>();
    private final String hostName;
    
    /**
     * Starts false, is set only by the output handler and is never reset, so one instance serves
     * one run.
     */
    private boolean hostInCredentialsMap = false;

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    private CmdKeyCommand(Builder builder) {
        hostName = builder.hostName;
        command.add("cmdkey");
        // The trailing wildcard widens the listing: host "srv01" also lists "srv010", which is why
        // the handler checks each line again.
        command.add("/list:" + builder.hostName + "*");
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    public static class Builder {

        private String hostName;

        public Builder hostName(String val) {
            // The converted value is used both in the command and in the handler's match, so the
            // two compare the same text.
            this.hostName = IPAddressUtils.toIPv6Literal(val);
            return this;
        }

        public CmdKeyCommand build() {
            return new CmdKeyCommand(this);
        }
    }
    
    /**
     * <p>If credentials exist for the host, cmdkey lists a record with
     * "Target: <hostName>", otherwise no record.</p>
     * @param outputStream
     * @return 
     */
    @Override
    public Optional<Callable<List<String>>> getOutputHandler(InputStream outputStream) {
        Callable<List<String>> handler = () -> {
            List<String> messages = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(outputStream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.trim().length() > 0) {
                        messages.add(line);
                        LOGGER.debug(line);
                        
                        // Compares the trimmed line case-insensitively. "Target: SRV01" and
                        // "Target: srv01.corp.local" set the flag; "Target: srv010" does not.
                        if(line.trim().toLowerCase().equals(String.format("Target: %s", hostName).toLowerCase())
                                || line.trim().toLowerCase().startsWith(String.format("Target: %s.", hostName).toLowerCase())){
                            hostInCredentialsMap = true;
                        }
                    }
                }
            } catch (IOException ex) {
                // Lines read before the failure are still returned, and the flag keeps any value
                // already set.
                LOGGER.error("Error processing PS Exec Error stream. Aborting", ex);
            }
            return messages;
        };
        return Optional.of(handler);
    }
    
    public boolean isHostInCredentialsMap(){
        return this.hostInCredentialsMap;
    }
}
