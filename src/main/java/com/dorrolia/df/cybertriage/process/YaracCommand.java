/*
 * Builds a YARA compiler command: the compiler executable, then the bare file name of each ".yar"
 * file sitting directly in the configured rules folder, then the output file name last.
 * getWorkingDir returns that same folder, so the relative rule names and the output name resolve
 * inside it when the command runs.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YaracCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(YaracCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private final List<String> command = new ArrayList<>();

    @Override
    public List<String> getCommand() {
        return List.copyOf(this.command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    @Override
    public Optional<File> getWorkingDir() {
        // Must match the folder scanned in the constructor, or the bare rule names would not
        // resolve.
        return Optional.of(Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath()).toFile());
    }

    private YaracCommand(Builder builder) {

        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraCompilerPath());

        // Depth 1 lists the folder itself and its direct children only; the folder is dropped by
        // isRegularFile and subfolders are not searched. Rule files keep the order the walk
        // returns them in.
        try (Stream<Path> files = Files.walk(Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath()), 1)) {
            files.filter(path -> Files.isRegularFile(path))
                    .filter(p -> p.toString().endsWith(".yar"))
                    .map(p -> p.getFileName().toString())
                    .forEach(yaraRuleFile -> {
                        // relative path
                        command.add(yaraRuleFile);
                    });
        } catch (IOException ex) {
            // On an IOException the command is still built from whatever rule names were added
            // before the failure, plus the output name.
            LOGGER.error("Error building Yarac Command", ex);
        }

        // compiled output file name
        command.add(builder.compiledFileName);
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

        private String compiledFileName;

        public Builder compiledYaraFileName(String fileName) {
            this.compiledFileName = fileName;
            return this;
        }

        public YaracCommand build() {
            return new YaracCommand(this);
        }
    }
}
