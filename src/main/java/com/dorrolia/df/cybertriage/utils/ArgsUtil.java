package com.dorrolia.df.cybertriage.utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle the normalization of command arguments
 */
public class ArgsUtil {

    /**
     * Normalizes the arguments by stripping all white space, converting to lowercase, and replacing quotes to empty string
     * 
     * @param inpArgs The arguments to be normalized
     * @return The normalized arguments
     */

    public static String normalizeArgs(String inpArgs) {
        // Null or blank input gives an empty string. Otherwise 'Run "C:\Temp"' becomes
        // 'runc:\temp', so commands that differ only in spacing, quoting or case compare equal.
        return StringUtils.isNotBlank(inpArgs)
                ? inpArgs.replaceAll("\\s*", "").replaceAll("\"", "").toLowerCase(Locale.ENGLISH)
                : "";
    }
}
