/*
 * Builds a data folder path from environment variables, the user.home property and the NetBeans
 * user directory, picking each part through a chain of fallbacks.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.VersionInfo;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.openide.modules.Places;

/**
 * Locations on this machine that come from the environment.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The application's folder for machine-local data (content, uploads, logs): a folder with the
     * same name as the application's user directory (for example %APPDATA%\&lt;name&gt;) under
     * %LOCALAPPDATA% on Windows, or under $XDG_DATA_HOME (default ~/.local/share) elsewhere. Without
     * a user directory the folder is named after the application. The folder is not created here.
     */
    public static String getAppDataLocalDirectory() {
        String root = System.getenv("LOCALAPPDATA");
        // A blank or unset variable both count as missing, so the chain goes on to XDG_DATA_HOME
        // and then to the home-based default.
        if (StringUtils.isBlank(root)) {
            root = System.getenv("XDG_DATA_HOME");
        }
        if (StringUtils.isBlank(root)) {
            root = Paths.get(System.getProperty("user.home"), ".local", "share").toString();
        }
        File userDirectory = Places.getUserDirectory();
        // Example: with user directory /home/u/.cybertriage/dev and neither variable set, the
        // result is /home/u/.local/share/dev.
        String folderName = userDirectory != null ? userDirectory.getName() : VersionInfo.getAppName();
        // Paths.get(root, "") would give root itself, so a blank application name falls back to a
        // fixed folder name.
        if (StringUtils.isBlank(folderName)) {
            folderName = "app";
        }
        return Paths.get(root, folderName).toString();
    }
}
