/*
 * Keeps a fixed, unmodifiable table from lower-case program names to descriptions and looks up the
 * last named element of a path in it; the class has only static members and cannot be
 * instantiated.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Locale;
import java.util.Map;

/**
 * Short descriptions of well-known dual-use programs, looked up by the last element of a path
 * (the program's file name or the folder it is installed in), for file descriptions.
 */
public class ProgramDescriptions {

    /**
     * Keys must be lower case and carry no extension, since the lookup lowers and strips the name
     * before matching.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "mimikatz", "Password dump tool",
            "psexec", "Tool to remotely run programs",
            "procdump", "Tool to dump the memory of processes",
            "wevtutil", "Tool to edit the Windows event log",
            "nc", "Netcat network tool",
            "ncat", "Netcat network tool",
            "plink", "Command line SSH client",
            "rclone", "Tool to copy files to cloud storage");

    private ProgramDescriptions() {
    }

    /**
     * The last path element, without its extension and ignoring case, is looked up; "/" and "\"
     * both separate elements. Returns "" when the program is not known or the path is null.
     */
    public static String getProgramDescription(String path) {
        if (path == null) {
            return "";
        }
        String[] elements = path.replace('\\', '/').split("/");
        String name = "";
        // Walks back from the end to the first non-blank element, so "tools/psexec/ " splits into
        // ["tools", "psexec", " "], skips the blank, and finds "psexec".
        for (int i = elements.length - 1; i >= 0 && name.isEmpty(); i--) {
            name = elements[i].trim();
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name that starts with its only dot, such as ".nc", whole, while
        // "PsExec.exe" becomes "PsExec" and then matches as "psexec".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return DESCRIPTIONS.getOrDefault(name.toLowerCase(Locale.ENGLISH), "");
    }
}
