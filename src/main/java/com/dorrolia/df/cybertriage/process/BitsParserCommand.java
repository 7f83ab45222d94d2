/*
 * Builds the argument list that runs the configured BITS parser executable on one input file and
 * writes to an output file in the same directory with the --carvedb option. The Builder collects a
 * directory and two file names, and the private constructor assembles the arguments in a fixed
 * order. getCommand returns an unmodifiable copy. Output and error streams are read by the
 * inherited handlers, which log each non-blank line to "command_log".
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitsParserCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(BitsParserCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private final List<String> command = new ArrayList<>();
    /**
     * Read from runtime config as each instance is constructed, so the executable path reflects
     * the config at build time.
     */
    private final String BITS_PARSER_PATH = LocalRuntimeConfigMgr.getRuntimeConfig().getBitsParserExePath();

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
        // List.copyOf gives an unmodifiable snapshot and throws NullPointerException if any
        // element is null, such as an unset executable path.
        return List.copyOf(command);
    }

    private BitsParserCommand(Builder builder) {

        command.add(BITS_PARSER_PATH);

        // With directory "C:\work", input "qmgr.db" and output "out.json" on Windows, the result
        // is [exe, -i, C:\work\qmgr.db, -o, C:\work\out.json, --carvedb].
        command.add("-i");
        // The input and output files both sit in inputFilePath. A builder field left unset appears
        // as the text "null".
        command.add(builder.inputFilePath + File.separator + builder.inputFileName);

        command.add("-o");
        command.add(builder.inputFilePath + File.separator + builder.outputFileName);

        command.add("--carvedb");
    }

    /**
     * No setter is checked; build accepts any combination of set and unset fields.
     */
    public static class Builder {

        private String inputFilePath;
        private String inputFileName;
        private String outputFileName;

        public Builder inputFilePath(String inputFilePath) {
            this.inputFilePath = inputFilePath;
            return this;
        }

        public Builder inputFileName(String inputFileName) {
            this.inputFileName = inputFileName;
            return this;
        }

        public Builder outputFileName(String outputFileName) {
            this.outputFileName = outputFileName;
            return this;
        }

        public BitsParserCommand build() {
            return new BitsParserCommand(this);
        }
    }
}
