/*
 * Builds the command that runs an ESE database export tool in tables mode on one input file, with
 * the tool path taken from the runtime config. The Builder takes the input file and an output
 * folder. The constructor appends, in order, the tool path, -m tables, -t with the target, and the
 * input file.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESEDbExportCommand extends AbstractCommandImpl{
    private static final Logger LOGGER = LoggerFactory.getLogger(ESEDbExportCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log"); //NON-NLS
    private final List<String> command = new ArrayList<>();
    private final String ESEDATABASE_DUMPER_PATH = LocalRuntimeConfigMgr.getRuntimeConfig().getEsedbExportFilePath();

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
        return List.copyOf(command);
    }

    private ESEDbExportCommand(Builder builder){
        command.add(ESEDATABASE_DUMPER_PATH);
        command.add("-m");
        command.add("tables");
        // The value after -t is the output folder joined with output using the platform separator;
        // for example, C:\case becomes C:\case\output on Windows.
        command.add("-t");

        //Adding 'output' to the path.
        command.add(builder.outputFolderPath + File.separator + "output");
        // The input database path goes last, after all options.
        command.add(builder.inputFilePath);
    }

    public static class Builder{
        private String inputFilePath;
        private String outputFolderPath;

        public Builder inputFilePath(String inputFilePath){
            this.inputFilePath = inputFilePath;
            return this;
        }

        public Builder outputFolderPath(String outputFolderPath){
            this.outputFolderPath = outputFolderPath;
            return this;
        }

        public ESEDbExportCommand build(){
            return new ESEDbExportCommand(this);
        }
    }
}
