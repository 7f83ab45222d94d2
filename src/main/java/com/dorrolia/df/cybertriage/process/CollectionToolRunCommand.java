/*
 * Builds the command line that starts the collection agent and points it back at a server host,
 * port and session id. The Builder collects the settings, build() fills in default scan options,
 * and the private constructor lays out the arguments in a fixed order. toString() joins them with
 * spaces into one string for callers that need a single command line.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CollectionToolRunCommand {
    private final List<String> command = new ArrayList<>();

    public List<String> getCommand() {
        return List.copyOf(command);
    }

    private CollectionToolRunCommand(Builder builder) {
        // The agent path and the host are wrapped in double quotes so that a value containing
        // spaces stays one argument in the single string built by toString().
        command.add("\"" + builder.ctAgentPath + "\"");
        if (builder.deployDummyAgent) {
            command.add("--dummy_agent");
        }
        command.add("--dtypes");
        // Scan option ids are joined with commas; for example, options with ids a and b give a,b.
        command.add(builder.scanOptions.stream()
                .map(ScanOption::getId)
                .collect(Collectors.joining(",")));
        
        command.add("--server");
        command.add("\"" + builder.serverHostName + "\"");
        command.add("--port");
        command.add(String.format("%d", builder.serverPortNumber));
        command.add("--sessionid");
        // sessionId must be set before build(), because a null value throws NullPointerException
        // here.
        command.add(builder.sessionId.toString());
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    static public class Builder {

        private String ctAgentPath;
        private boolean deployDummyAgent;
        private Long sessionId;
        private String serverHostName;
        private int serverPortNumber;
        /**
         * Starts empty; build() replaces an empty list with every option except UNKNOWN.
         */
        private List<ScanOption> scanOptions = Collections.EMPTY_LIST;

        public Builder ctAgentPath(String val) {
            ctAgentPath = val;
            return this;
        }

        public Builder deployDummyAgent(boolean val) {
            deployDummyAgent = val;
            return this;
        }

        public Builder sessionId(Long val) {
            sessionId = val;
            return this;
        }

        public Builder serverHostName(String val) {
            serverHostName = val;
            return this;
        }

        public Builder serverPortNumber(int val) {
            serverPortNumber = val;
            return this;
        }

        /**
         * A null argument is ignored and keeps the previous list; otherwise an immutable copy is
         * stored, which rejects null elements.
         */
        public Builder scanOptions(List<ScanOption> val) {
            if (Objects.nonNull(val)) {
                scanOptions = ImmutableList.copyOf(val);
            }
            return this;
        }

        public CollectionToolRunCommand build() {
            if (scanOptions.isEmpty()) {
                scanOptions = Arrays.stream(ScanOption.values())
                        .filter(o -> o != ScanOption.UNKNOWN).collect(Collectors.toList());
            }
            return new CollectionToolRunCommand(this);
        }
    }
}
