/*
 * Builds the Windows "net use /delete" argument list that drops this machine's connection to a
 * host's admin$ share, with "/y" answering the confirmation prompt. The host name passes through
 * toIPv6Literal in the builder before it reaches the constructor.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.utils.IPAddressUtils;

import java.util.ArrayList;
import java.util.List;

public class UnMountAdminShareCommand implements ICommand<Void, Void> {

    private final List<String> command = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        // Returns an unmodifiable copy, so callers cannot change the stored arguments.
        return List.copyOf(this.command);
    }

    private UnMountAdminShareCommand(String hostName) {
        command.add("net");
        command.add("use");
        command.add("/delete");
        command.add("\\\\" + hostName + "\\admin$");
        command.add("/y");
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    public static class Builder {

        private String hostName;

        public Builder hostName(String hostName) {
            // Converted here, so the constructor always receives the converted form; if hostName
            // is never set, string concatenation yields "\\null\admin$".
            this.hostName = IPAddressUtils.toIPv6Literal(hostName);
            return this;
        }

        public UnMountAdminShareCommand build() {
            return new UnMountAdminShareCommand(hostName);
        }
    }
}
