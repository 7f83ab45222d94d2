/*
 * Assembles the arguments of a "net use" call that maps a host's admin share with the given user
 * and password and keeps the mapping only for this logon. The builder converts the host name, the
 * private constructor builds the list once, and toString gives a loggable form with the password
 * masked.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.utils.IPAddressUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds "net use \\host\admin$ &lt;password&gt; /user:&lt;user&gt; /persistent:no", which maps the
 * admin share of a host and so proves that the credentials have admin rights there. Exit code 0
 * means the share was mapped; the error lines tell why it was not. UnMountAdminShareCommand removes
 * the mapping again.
 */
public class MountAdminShareCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountAdminShareCommand.class);
    /**
     * The same "command_log" logger name as Pasco2Command, so both commands write to one command
     * log.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private final List<String> command = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        // Returns a copy, so callers cannot change the arguments the executor runs.
        return List.copyOf(this.command);
    }

    private MountAdminShareCommand(Builder builder) {
        command.add("net");
        command.add("use");
        // The Java literal "\\\\" is two backslashes, giving "\\host\admin$" as a single argument.
        command.add("\\\\" + builder.hostName + "\\admin$");
        command.add(builder.password);
        command.add("/user:" + builder.userId);
        // The mapping is not restored at the next logon.
        command.add("/persistent:no");
    }

    /**
     * The password is masked, so the text can be logged.
     */
    @Override
    public String toString() {
        List<String> masked = new ArrayList<>(command);
        // Index 3 is the password because of the order the constructor adds the arguments; moving
        // the password means changing this index too.
        masked.set(3, "********");
        return String.join(" ", masked);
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

        private String hostName;
        private String userId;
        private String password;

        public Builder hostName(String val) {
            // Same conversion as UnMountAdminShareCommand, so both address the same share.
            this.hostName = IPAddressUtils.toIPv6Literal(val);
            return this;
        }

        public Builder userId(String val) {
            this.userId = val;
            return this;
        }

        public Builder password(String val) {
            this.password = val;
            return this;
        }

        public MountAdminShareCommand build() {
            return new MountAdminShareCommand(this);
        }
    }
}
