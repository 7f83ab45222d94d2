/*
 * Parses a Windows PE file to report whether it is 32-bit and the ProductVersion string in its
 * version resources. Separately checks a dotted "major.minor" PsExec version string against a
 * minimum of 2.3. The two methods share only the logger and the minimum-version fields.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.IOException;

import javafx.util.Pair;

import org.boris.pecoff4j.PE;
import org.boris.pecoff4j.ResourceDirectory;
import org.boris.pecoff4j.ResourceEntry;
import org.boris.pecoff4j.io.PEParser;
import org.boris.pecoff4j.io.ResourceParser;
import org.boris.pecoff4j.resources.StringFileInfo;
import org.boris.pecoff4j.resources.StringTable;
import org.boris.pecoff4j.resources.VersionInfo;
import org.boris.pecoff4j.util.ResourceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds out version of a Windows-style PE file
 *
 */
public class FileVersionHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileVersionHelper.class);

    private static int PSEXEC_MAJOR_VERSION_MIN = 2;
    private static int PSEXEC_MINOR_VERSION_MIN = 3;

    /**
     *
     * @param path Full path to windows-style PE file
     *
     * @return pair of whether it is 32-bit and the product version
     */
    public static Pair<Boolean, String> getFileVersion(String path) {
        // These defaults are what the caller gets back if parsing fails with an IOException.
        String productVersion = "Unknown";
        boolean is32Bit = false;
        try {
            PE pe = PEParser.parse(path);
            // Set before resources are read, so a later IOException still returns the real bitness
            // with an "Unknown" version.
            is32Bit = !pe.is64();

            ResourceDirectory rd = pe.getImageData().getResourceTable();
            // 16 is the version information resource type
            ResourceEntry[] entries = ResourceHelper.findResources(rd, 16);

            // Only string table 0 of each version entry is searched, and if several entries hold
            // ProductVersion, the last one read wins.
            for (int i = 0; i < entries.length; i++) {
                byte[] data = entries[i].getData();
                VersionInfo version = ResourceParser.readVersionInfo(data);
                StringFileInfo strings = version.getStringFileInfo();
                StringTable table = strings.getTable(0);
                for (int j = 0; j < table.getCount(); j++) {
                    String key = table.getString(j).getKey().trim();
                    String value = table.getString(j).getValue().trim();
                    if ("ProductVersion".equals(key)) {
                        productVersion = value;
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Error reading header", ex);
        }

        return new Pair<Boolean, String>(is32Bit, productVersion);
    }

    /**
     * Check if given PSEXEC file version is supported by the reader.
     *
     * @param version PSEXEC version
     *
     * @return true if supported
     */
    public static boolean isSupportedPsExecVersion(String version) {
        String[] ver = version.split("\\.");

        // Strings with any other number of parts, such as "2" or "2.3.1", skip straight to false
        // without logging.
        if (ver.length == 2) {
            try {
                int majorversion = Integer.valueOf(ver[0]);
                int minorversion = Integer.valueOf(ver[1]);

                // Worked cases: "2.3" and "2.10" pass on the minor check, "3.0" passes on the
                // major check, while "2.2" and "1.9" fail.
                return majorversion > PSEXEC_MAJOR_VERSION_MIN
                        || (majorversion == PSEXEC_MAJOR_VERSION_MIN && minorversion >= PSEXEC_MINOR_VERSION_MIN);

            } catch (NumberFormatException ex) {
                // A non-numeric part such as "2.x" is logged and then falls through to the false
                // result.
                LOGGER.error("Error detecting psexec version number {}", version);

            }
        }

        return false;
    }

}
