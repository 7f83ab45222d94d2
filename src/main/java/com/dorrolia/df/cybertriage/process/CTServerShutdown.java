/*
 * Builds a fixed Windows wmic command that deletes processes selected by a where clause on process
 * name and command line. The Builder carries no settings, so every instance holds the same five
 * arguments.
 */
package com.dorrolia.df.cybertriage.process;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class/methods that aid in creation of command</p>
 */
public class CTServerShutdown implements ICommand<Void, Void> {

    private final List<String> command = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    private CTServerShutdown(Builder builder) {
        command.add("wmic");
        command.add("process");
        command.add("where");
        // The whole where clause, with its surrounding double quotes, is one argument element
        // rather than several.
        command.add("\"name like '%%java%%' and commandline like '%%CyberTriageServer%%'\"");
        command.add("delete");
    }

    @Override
    public String toString() {
        // Joins with spaces for display; getCommand keeps the elements separate for execution.
        return String.join(" ", command);
    }

    /**
     * <p>Utility class to build command</p>
     */
    public static class Builder {

        public CTServerShutdown build() {
            return new CTServerShutdown(this);
        }
    }
}
