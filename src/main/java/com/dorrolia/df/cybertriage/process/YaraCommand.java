/*
 * Builds the argument list for one YARA scan: the analyzer executable from the runtime
 * configuration, then the compiled rules file, then the file to scan, in that order. Logging goes
 * through the loggers returned to AbstractCommandImpl.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YaraCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(YaraCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private final List<String> command = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        // List.copyOf throws NullPointerException if either builder field was left unset, because
        // the constructor then adds a null element.
        return List.copyOf(this.command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }



    private YaraCommand(Builder builder) {

        // The analyzer path is read once at construction, so later configuration changes do not
        // affect a command that is already built.
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraAnalyzerPath());
        command.add(builder.compiledYaraRuleFilepath);
        command.add(builder.analysisFilePath);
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

        private String compiledYaraRuleFilepath;
        private String analysisFilePath;

        public Builder compiledYaraFilePath(String val) {
            this.compiledYaraRuleFilepath = val;
            return this;
        }

        public Builder analysisFilePath(String val) {
            this.analysisFilePath = val;
            return this;
        }

        /**
         * Both paths should be set before build(); unset ones become null arguments.
         */
        public YaraCommand build() {
            return new YaraCommand(this);
        }
    }
}
