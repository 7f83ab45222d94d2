package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base for commands whose stdout and stderr are collected as lists of their non-blank lines.
 */
public abstract class AbstractCommandImpl implements ICommand<List<String>, List<String>> {

    protected static final Pattern USER_PATTERN = Pattern.compile("(?i)(.*\\\\)(.*)(\\\\ntuser\\.dat)$");

    public abstract Logger getCommandLogger();

    public abstract Logger getClassLogger();

    /**
     * Blank lines are neither stored nor logged. On a read error, the lines read so far are still
     * returned.
     */
    @Override
    public final Optional<Callable<List<String>>> getOutputHandler(InputStream inputStream) {
        Callable<List<String>> handler = () -> {
            List<String> messages = new ArrayList<>();
            try {
                // No charset is given, so the platform default decodes the output.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.trim().length() > 0) {
                        messages.add(line);
                        getCommandLogger().info(line);
                    }
                }
            } catch (IOException ex) {
                getClassLogger().error("Error processing PS Exec Error stream. Aborting", ex);
            }
            return messages;
        };
        return Optional.of(handler);
    }

    /**
     * Same as the output handler, except that each kept line is logged at error level.
     */
    @Override
    public final Optional<Callable<List<String>>> getErrorHandler(InputStream errorStream) {
        Callable<List<String>> handler = () -> {
            List<String> messages = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(errorStream)));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.trim().length() > 0) {
                        messages.add(line);
                        getCommandLogger().error(line);
                    }
                }
            } catch (IOException ex) {
                getClassLogger().error("Error processing PS Exec Error stream. Aborting", ex);
            }
            return messages;
        };
        return Optional.of(handler);
    }

    /**
     * Joins the first two space-separated tokens with "T" and appends ".000000000Z", e.g. "d
     * 12:30:05" becomes "dT12:30:05.000000000Z". Extra tokens are dropped. Blank input, "-", or a
     * single token gives "".
     */
    public String getFormattedTime(String timeInp) {
        try {
            if (StringUtils.isNotBlank(timeInp) == false || timeInp.equals("-")) {
                return "";
            }

            String[] splitTime = timeInp.split(" ");
            return splitTime[0] + "T" + splitTime[1] + ".000000000Z";
        } catch (ArrayIndexOutOfBoundsException ex) {
            getClassLogger().warn("Array index out of bounds raised - Time parsing {}", timeInp);
            return "";
        }
    }

    /**
     * clean and format raw file path string extracted from raw dump data
     *
     * @param rawFilePath raw string extracted from dump - file path can contain env variables
     * @param registryPath raw string extracted from dump
     * @param normalizePathSeparator true/false , should separator be replaced with standard file separator
     * @param toLower true/false , should path string toLower
     * @param osVersion windows os version - used to determine actual path. To determine paths like All Users profile
     * @return
     */
    public static String cleanupPathString(String rawFilePath, String registryPath, boolean normalizePathSeparator, boolean toLower, int osVersion) {

        // The registry path is always normalised to "/", its last segment is dropped, and
        // AppData/Roaming is appended. After cleanup it must contain a "/", or substring throws.
        if (rawFilePath.startsWith("%APPDATA%") && StringUtils.isNotBlank(registryPath)) {
            registryPath = cleanupPathString(registryPath, true, toLower, osVersion);
            String appDataDir = registryPath.substring(0, registryPath.lastIndexOf("/")) + "/AppData/Roaming";
            rawFilePath = rawFilePath.replace("%APPDATA%", appDataDir);
        }

        // Same as the %APPDATA% case, but resolves to AppData/Local.
        if (rawFilePath.startsWith("%LOCALAPPDATA%") && StringUtils.isNotBlank(registryPath)) {
            registryPath = cleanupPathString(registryPath, true, toLower, osVersion);
            String appDataDir = registryPath.substring(0, registryPath.lastIndexOf("/")) + "/AppData/Local";
            rawFilePath = rawFilePath.replace("%LOCALAPPDATA%", appDataDir);
        }

        return cleanupPathString(rawFilePath, normalizePathSeparator, toLower, osVersion);
    }

    /**
     * clean and format raw file path string extracted from raw dump data
     *
     * @param rawFilePath raw string extracted from dump - file path can contain env variables
     * @param normalizePathSeparator true/false , should separator be replaced with standard file separator
     * @param toLower true/false , should path string toLower
     * @param osVersion windows os version - used to determine actual path. To determine paths like All Users profile
     * @return
     */
    public static String cleanupPathString(String rawFilePath, boolean normalizePathSeparator, boolean toLower, int osVersion) {

        // Keeps only the text after the first colon, e.g. "UEME_RUN:C:\a.exe" becomes "C:\a.exe".
        // With no colon the result is empty.
        if (rawFilePath.startsWith("UEME_")) {
            if (rawFilePath.contains(":")) {
                rawFilePath = rawFilePath.substring(rawFilePath.indexOf(":") + 1);
            } else {
                rawFilePath = "";
            }
        }

        // "(null)" and shell namespace entries beginning "::{" carry no file path, so they become
        // empty.
        if (rawFilePath.equalsIgnoreCase("(null)") || rawFilePath.startsWith("::{")) {
            rawFilePath = "";
        }

        // Keeps the text between the first two quotes and drops any arguments after the closing
        // quote.
        if (rawFilePath.startsWith("\"") && StringUtils.ordinalIndexOf(rawFilePath, "\"", 2) > 0) {
            rawFilePath = rawFilePath.substring(1, StringUtils.ordinalIndexOf(rawFilePath, "\"", 2));
        }

        // Must run before separator normalisation, because the pattern expects backslashes.
        // "\??\C:\x" becomes "/x".
        if (rawFilePath.matches("^\\\\\\?\\?\\\\[a-zA-Z]:\\\\.*$")) {
            rawFilePath = rawFilePath.replaceFirst("^\\\\\\?\\?\\\\[a-zA-Z]:\\\\", "/");
        }

        // The drive letter is dropped, e.g. "C:\Windows\a" becomes "/Windows\a".
        if (rawFilePath.matches("^[a-zA-Z]:\\\\.*$")) {
            rawFilePath = rawFilePath.replaceFirst("^[a-zA-Z]:\\\\", "/");
        }

        rawFilePath = normalizePathSeparator ? rawFilePath.replaceAll("\\\\", "/") : rawFilePath;

        // Matches only when separators were normalised above. "/Device/HarddiskVolume3/a" becomes
        // "/a".
        if (rawFilePath.matches("^(?i)/Device/HarddiskVolume[0-9]+/.*$")) {
            rawFilePath = rawFilePath.replaceFirst("^(?i)/Device/HarddiskVolume[0-9]+/", "/");
        }

        // A relative system32 path gets a %systemroot% prefix ahead of the substitution pass.
        if (rawFilePath.matches("^(?i)system32/.*$")) {
            rawFilePath = "%systemroot%/" + rawFilePath;
        }
        
        // Each key is a regex and each value a replacement string where "$" is special. Only the
        // first match per entry is replaced, in the map's iteration order.
        for (Map.Entry<String, String> entry: Constants.ENV_PATH_SUBSTITUTION_MAP.entrySet()) {
            rawFilePath = rawFilePath.replaceFirst(entry.getKey(), entry.getValue());
        }

        // Windows major versions below 6 keep All Users under Documents and Settings; later ones
        // use ProgramData.
        if (osVersion < 6) {
            rawFilePath = rawFilePath.replaceFirst("(?i)%allusersprofile%", "/Documents and Settings/All Users");
        } else {
            rawFilePath = rawFilePath.replaceFirst("(?i)%allusersprofile%", "/ProgramData");
        }

        // Trimming comes last so that whitespace exposed by the earlier stripping is removed.
        return toLower ? rawFilePath.toLowerCase().trim() : rawFilePath.trim();
    }

    /**
     * for commands such as psexec, schtasks where the path of command executable is listing along with the arguments and command (cmd)
     * for scheduled tasks to be executed
     *
     * @param input
     * @return
     */
    public static Pair<String, String> extractPathAndArgumentsFrom(String input) {
        String processedArgs = "";
        String path = "";

        // Quoted input: the path is the text inside the quotes and the arguments are the rest.
        // Without a closing quote, both come back empty.
        if (input.startsWith("\"")) {
            //Try extracting path within quotes
            int quoteEndIndex = StringUtils.ordinalIndexOf(input, "\"", 2);
            if (quoteEndIndex > 0) {
                processedArgs = input.substring(quoteEndIndex + 1);
                path = input.substring(1, quoteEndIndex);
            }
        } else if (input.contains(" ")) {
            //Try extracting path up to the first part that ends with a file extension

            //possible execution path that contains space
            StringBuilder _path = new StringBuilder();
            //command arguments
            StringBuilder _arg = new StringBuilder();

            boolean endofpathFound = false;

            //split the input text by space char
            String[] parts = input.split(" ");
            // Tokens go into the path up to the first one that looks like a file name; later
            // tokens are arguments. "C:\Program Files\a.exe -x" gives the path "C:\Program
            // Files\a.exe" and the arguments "-x". If no token matches, the whole input is the
            // path.
            for (String part : parts) {
                // Matches tokens ending in a dot plus exactly three characters, optionally
                // followed by a dot, e.g. "a.exe" or "a.exe.", but not "a.js".
                if (!endofpathFound && part.matches(".*\\..{3}[.]?$")) {
                    _path.append(part);
                    endofpathFound = true;
                } else if (endofpathFound) {
                    _arg.append(part).append(" ");
                } else {
                    _path.append(part).append(" ");
                }
            }

            processedArgs = _arg.toString().trim();
            path = _path.toString().trim();
        } else {
            path = input;
        }
        return new Pair<>(path.trim(), processedArgs.trim());
    }

    /**
     * Returns "" for an empty list, so callers can append it unconditionally.
     */
    public String getFormattedErrorMessage(List<String> errors) {
        if (errors.isEmpty() == false) {
            return "Module output (" + errors.stream().collect(Collectors.joining(" ")) + ")";
        }

        return "";
    }

}
