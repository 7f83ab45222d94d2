/*
 * Builds the java command line that runs the pasco2 Main class on one index.dat file, and parses
 * the process output once it has ended. The command is run by a ManagedProcessExecutor with
 * getOutputParser as its post processor; that parser fills the history list and the error or
 * warning text, which the getters read afterwards. Before the executor's call has returned, the
 * getters give an empty list and empty strings.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.io.File;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the bundled pasco2 parser (a Java program in the pasco2 folder, started with this JVM's
 * java) on an Internet Explorer index.dat file. With parse type "history" each "URL" record of its
 * tab-separated output becomes one history row with url, dateAccessed and, when given, visitCount.
 * Times are requested in UTC ISO form ("-f standard").
 */
public class Pasco2Command extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pasco2Command.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");

    private static final String PASCO_MAIN_CLASS = "isi.pasco2.Main";
    private static final String URL_RECORD = "URL";

    private final List<String> command = new ArrayList<>();
    /**
     * Filled only by outputParser; an instance holds the results of one run, and a second run
     * would add to them.
     */
    private final List<Map<String, Object>> history = new ArrayList<>();
    /**
     * Empty strings rather than null when the run gave no error lines.
     */
    private String errorDetails = "";
    private String warningMessages = "";

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    private Pasco2Command(Builder builder) {
        // The java binary of the running JVM, so no other Java installation is needed.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // The java launcher expands the wildcard to every jar in the folder.
        command.add(StringUtils.appendIfMissing(LocalRuntimeConfigMgr.getRuntimeConfig().getPascoFolderPath(), File.separator) + "*");
        command.add(PASCO_MAIN_CLASS);
        command.add("-T");
        // Passed unchanged; parseHistoryLine reads only "URL" records whichever type is asked for.
        command.add(builder.parseType);
        command.add("-f");
        command.add("standard");
        // The index file path is the last argument.
        command.add(builder.indexFilePath);
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    /**
     * A nonzero exit keeps stderr as error details; stderr with exit code 0 becomes warnings. The
     * output is parsed in both cases.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) -> {
        // An absent or empty error list leaves both messages empty.
        if (errors.isPresent() && !errors.get().isEmpty()) {
            if (exitCd != 0) {
                errorDetails = getFormattedErrorMessage(errors.get());
            } else {
                warningMessages = getFormattedErrorMessage(errors.get());
            }
        }
        if (output.isPresent()) {
            // Each output line is parsed on its own; lines that are not URL records give an empty
            // map and are dropped.
            for (String line : output.get()) {
                Map<String, Object> row = parseHistoryLine(line);
                if (!row.isEmpty()) {
                    history.add(row);
                }
            }
        }
    };

    /**
     * A record line is "URL", url, modified time, access time, local access time and an optional
     * access count, separated by tabs. Other lines (summaries, unknown records) give an empty map.
     * A history url such as "Visited: bob@http://host/" keeps only the part after the first "@".
     */
    private Map<String, Object> parseHistoryLine(String line) {
        Map<String, Object> row = new HashMap<>();
        // String.split drops trailing empty fields, so a record ending in tabs without a count has
        // fewer fields and the count check below fails.
        String[] fields = line.split("\t");
        // At least four fields are needed for the access time in fields[3]; fields[2], the
        // modified time, is not used.
        if (fields.length < 4 || !fields[0].equals(URL_RECORD)) {
            return row;
        }
        String url = fields[1].trim();
        if (url.contains("@")) {
            // substringAfter cuts at the first "@", so any later "@" stays in the url.
            url = StringUtils.substringAfter(url, "@");
        }
        if (StringUtils.isBlank(url)) {
            return row;
        }
        row.put(FieldName.URL.toString(), url);
        try {
            // Instant.parse accepts only the ISO UTC form with a trailing Z, the form "-f
            // standard" asks for; otherwise the row is kept without a date.
            row.put(FieldName.ACCESS_DATE.toString(), Instant.parse(fields[3].trim()).toEpochMilli());
        } catch (DateTimeParseException ex) {
            LOGGER.debug("Unparsable access time in pasco2 record: {}", line);
        }
        // isNumeric rejects an empty or signed field, so only plain digits become the visit count.
        if (fields.length > 5 && StringUtils.isNumeric(fields[5].trim())) {
            row.put(FieldName.VISIT_COUNT.toString(), Integer.valueOf(fields[5].trim()));
        }
        return row;
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getOutputParser() {
        return outputParser;
    }

    public List<Map<String, Object>> getHistory() {
        // A copy, so callers cannot change the parsed rows.
        return List.copyOf(history);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getWarningMessages() {
        return warningMessages;
    }

    public static class Builder {

        private String indexFilePath;
        /**
         * Defaults to "history" when parseType is never called.
         */
        private String parseType = "history";

        public Builder indexFilePath(String val) {
            this.indexFilePath = val;
            return this;
        }

        /**
         * "history" or "cache".
         */
        public Builder parseType(String val) {
            this.parseType = val;
            return this;
        }

        public Pasco2Command build() {
            return new Pasco2Command(this);
        }
    }
}
