/*
 * Reads a Builder once, in the constructor, and turns its settings into the ordered argument list
 * of one PsExec call. The order is fixed: PsExec's own switches come first, then the host, then
 * the copy and run switches, then the quoted tool path, and then the tool's own options. The list
 * never changes after construction. getCommand hands out a copy and toString joins the list with
 * single spaces.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the PsExec arguments that copy the collection tool to a remote host and run it there
 * with elevated rights, pointing it back at this server's ingest port. PsExec itself is started by
 * the caller, so toString gives only its arguments, joined into one command line.
 */
public class PsExecCommand {

    /**
     * Filled only by the constructor. getCommand returns an unmodifiable copy through List.copyOf,
     * so callers cannot change this list.
     */
    private final List<String> command = new ArrayList<>();

    public List<String> getCommand() {
        return List.copyOf(command);
    }

    private PsExecCommand(Builder builder) {
        if (builder.help) {
            // Only the usage text, so PsExec runs locally and touches no remote host.
            command.add("-?");
            return;
        }
        if (builder.remoteExecutorEULA) {
            command.add("-accepteula");
        }
        // Two leading backslashes give the UNC form of the host. hostName was already converted by
        // IPAddressUtils.toIPv6Literal when it was set. It is not checked here, so an unset host
        // becomes the text "null".
        command.add("\\\\" + builder.hostName);
        // -c copies the tool to the remote host, -f overwrites an older copy there and -h runs it
        // with the elevated token of the account.
        command.add("-c");
        command.add("-f");
        command.add("-h");
        // Quoted because the arguments are joined into one command line.
        command.add("\"" + builder.ctAgentPath + "\"");
        if (builder.deployDummyAgent) {
            command.add("--dummy_agent");
        }
        command.add("--dtypes");
        // Scan option ids joined with commas and no spaces; two options with ids a and b give
        // "a,b". build() ensures that the list is never empty at this point.
        command.add(builder.scanOptions.stream()
                .map(ScanOption::getId)
                .collect(Collectors.joining(",")));
        command.add("--server");
        command.add("\"" + builder.serverHostName + "\"");
        command.add("--port");
        // The port is an int that defaults to 0 when serverPortNumber was never called.
        command.add(String.format("%d", builder.serverPortNumber));
        command.add("--sessionid");
        // String.valueOf of a null Long gives "null", so sessionId has to be set before build.
        command.add(String.valueOf(builder.sessionId));
        // A null, empty or whitespace-only path leaves out both the option and its value.
        if (StringUtils.isNotBlank(builder.contentCollectFilePath)) {
            // The path arrives already quoted.
            command.add("--collect_file");
            command.add(builder.contentCollectFilePath);
        }
        if (builder.skipFileContentCollection) {
            command.add("--skip_file_contents");
        }
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    public static class Builder {

        private boolean help = false;
        private boolean remoteExecutorEULA = false;
        private String hostName;
        private String ctAgentPath;
        private boolean deployDummyAgent = false;
        private String serverHostName;
        /**
         * Starts as an empty list rather than null, so the isEmpty check in build works. A later
         * call of scanOptions(null) keeps whatever value was set before.
         */
        private List<ScanOption> scanOptions = Collections.emptyList();
        private String contentCollectFilePath;
        private int serverPortNumber;
        private Long sessionId;
        private boolean skipFileContentCollection = false;

        /**
         * Builds the help call instead of a remote run; every other setting is ignored.
         */
        public Builder help() {
            this.help = true;
            return this;
        }

        public Builder remoteExecutorEULA(boolean val) {
            this.remoteExecutorEULA = val;
            return this;
        }

        public Builder hostName(String val) {
            // Converted when it is set, so the command always holds the converted form and never
            // the raw input.
            this.hostName = IPAddressUtils.toIPv6Literal(val);
            return this;
        }

        public Builder ctAgentPath(String val) {
            this.ctAgentPath = val;
            return this;
        }

        public Builder deployDummyAgent(boolean val) {
            this.deployDummyAgent = val;
            return this;
        }

        public Builder serverHostName(String val) {
            this.serverHostName = val;
            return this;
        }

        public Builder scanOptions(List<ScanOption> val) {
            if (Objects.nonNull(val)) {
                // Guava's copyOf makes an immutable snapshot, so later changes to the caller's
                // list do not reach the command. It rejects null elements.
                this.scanOptions = ImmutableList.copyOf(val);
            }
            return this;
        }

        public Builder contentCollectFilePath(String val) {
            this.contentCollectFilePath = val;
            return this;
        }

        public Builder serverPortNumber(int val) {
            this.serverPortNumber = val;
            return this;
        }

        public Builder sessionId(Long val) {
            this.sessionId = val;
            return this;
        }

        public Builder skipFileContentCollection(boolean val) {
            this.skipFileContentCollection = val;
            return this;
        }

        public PsExecCommand build() {
            // As in CollectionToolRunCommand, no options means all of them except UNKNOWN.
            if (scanOptions.isEmpty()) {
                // Every ScanOption except UNKNOWN, in declaration order.
                scanOptions = Arrays.stream(ScanOption.values())
                        .filter(o -> o != ScanOption.UNKNOWN).collect(Collectors.toList());
            }
            return new PsExecCommand(this);
        }
    }
}
