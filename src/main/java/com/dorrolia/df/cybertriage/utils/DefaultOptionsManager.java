/*
 * Reads and writes the JVM launch options kept in two config files: a system one found next to the
 * installation and a per-user one under the platform user directory. Both are parsed the same way:
 * the first line starting with default_options= is split into option tokens. Reads check the user
 * file first and fall back to the system file, then to a built-in default. Writes always start
 * from the system options, so the user file is regenerated rather than edited. Each write stamps
 * the app version, which lets the post-upgrade check tell whether the user file needs rebuilding.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.CTErrorNotifier;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.modules.InstalledFileLocator;

/**
 * Stateless utility; every call re-resolves and re-reads the files, so edits made outside the app
 * are seen on the next call.
 */
public class DefaultOptionsManager {
    
    private static final Logger LOGGER = Logger.getLogger(DefaultOptionsManager.class.getCanonicalName());
    /**
     * Floor applied only when writing a new setting; values read back from files are not clamped.
     */
    private static final long MIN_RAM_PERCENTAGE = 40l;
    /**
     * Returned when neither file has a MaxRAMPercentage option, and written after an upgrade.
     */
    private static final long DEFAULT_RAM_PERCENTAGE = 85l;
    /**
     * Resolved by InstalledFileLocator against the installed module layout, one level above the
     * module's own directory.
     */
    private static final String SYSTEM_CT_CONF_LOCATION = "../etc/cybertriage.conf";
    /**
     * Relative to the directory named by the netbeans.user system property.
     */
    private static final String USER_CT_CONF_LOCATION = "etc/cybertriage.conf";
    
    /**
     * Returns the first MaxRAMPercentage token found, with user settings taking priority over
     * system ones. For example, a user file holding default_options="-J-Xss2m
     * -J-XX:MaxRAMPercentage=70" yields 70 without reading the system file.
     */
    public static long getJVMMaxMemorySetting() {
        LOGGER.info("Getting JVM MAX mem settings.");
        //First check for user settings
        for(String s: getUserDefaultOptions()) {
            LOGGER.log(Level.FINE, "Parsing .. {0}", s);
            if(s.startsWith("-J-XX:MaxRAMPercentage=")) {
                s = s.replace("-J-XX:MaxRAMPercentage=", "").trim();
                return Long.parseLong(s);
            } 
        }
        LOGGER.info("Couldnt find one from user settings. looking in system");
        String[] options = getSystemDefaultOptions();
        // In a release build, empty system options raise an error dialog, but the lookup still
        // goes on and ends with the default.
        if (options.length == 0 && VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
	    // If we are a release build, we must have options, so must not have found system config file.
            CTError err = new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, null, "Cyber Triage", "Error reading system config file", "");
            CTErrorEvent cterr = new CTErrorEvent(err);
            new CTErrorNotifier().notifyErrorEvent(cterr);
        }
        for(String s: options) {
            LOGGER.log(Level.FINE, "Parsing .. {0}", s);
            if(s.startsWith("-J-XX:MaxRAMPercentage=")) {
                LOGGER.log(Level.FINE, "Current MaxRAMPercentage Settings .. {0}", s);
                s = s.replace("-J-XX:MaxRAMPercentage=", "").trim();
                return Long.parseLong(s);
            }
        }
        LOGGER.log(Level.WARNING, "No Max memory setting found");
        return DEFAULT_RAM_PERCENTAGE;
    }
    
    /*
        Creating a new config file instead of updating any old user config file.
    */
    public static boolean updateJVMMemorySettings(long memPercentage) {
        //Read all system default options
        String optionString = "";
        // Reads system options even when a user file exists, so earlier user-only options are
        // dropped and only the memory value carries over.
        String[] options = getSystemDefaultOptions();
        // Unlike the read path, a release build missing system options aborts here before anything
        // is written.
        if (options.length == 0 && VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
	    // If we are a release build, we must have options, so must not have found system config file.
            CTError err = new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, null, "Cyber Triage", "Error reading system config file", "");
            CTErrorEvent cterr = new CTErrorEvent(err);
            new CTErrorNotifier().notifyErrorEvent(cterr);
            return false;
        }
        LOGGER.info("Located default options from installation ..");
        
        //create etc dir in user dir
        File userOptionsFile = getUserOptionsFile();
        if(!userOptionsFile.exists()) {
            LOGGER.log(Level.FINE, 
                    "Creating dir {0}", 
                    userOptionsFile.getParentFile().toString());
            userOptionsFile.getParentFile().mkdirs();
        }
        
        // The version line is what defaultSettingsReconAfterUpgrade matches exactly, so its format
        // must stay "#app.version=" followed by the version.
        optionString += "#app.version=" + VersionInfo.getAppVersion() + "\n";
        StringJoiner sj = new StringJoiner(" ");
        // For example, a request of 25 is raised to 40, while 90 is kept as is.
        if(memPercentage < MIN_RAM_PERCENTAGE) {
            memPercentage = MIN_RAM_PERCENTAGE;
        }
        // Removes any existing memory token so that exactly one appears, placed at the end after
        // the other system options.
        for(String s: options) {
            if(!s.startsWith("-J-XX:MaxRAMPercentage=")) {
                sj.add(s);
            }
        }
        sj.add("-J-XX:MaxRAMPercentage="+ memPercentage);
        optionString += "default_options=\""+  sj.toString() +"\"";
        LOGGER.log(Level.INFO, "Updating user default options {0}", optionString);
        try {
            // CREATE with TRUNCATE_EXISTING overwrites the whole file, giving two lines: the
            // version comment and the quoted default_options line.
            Files.write(userOptionsFile.toPath(), 
                    optionString.getBytes(), 
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.info("User default Options updated..");
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, 
                    "Error writing to User Config file " + 
                            userOptionsFile.toString(), 
                    ex);
            // Notifying user about a failure to update config file.
            CTError err = new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, null, "Error updating JVM settings.", "Please update settings manually. ", ex.getLocalizedMessage(), ex);
            // Write failures are reported through the error handler with a manual-update hint, and
            // false tells the caller nothing changed.
            CTErrorHandler.handleErr(err);
            return false;
	}

        return true;
    }

    /*
        If the user config file was not written for the current app version,
        rewrite it with the default memory settings.
    */
    public static boolean defaultSettingsReconAfterUpgrade() {
        // Returns true only when a user file exists but lacks the current version line; without a
        // user file nothing is written, since the system options already apply.
        File userConfigFile = getUserOptionsFile();
        if (userConfigFile.exists()) {
            List<String> content = readConfFile(userConfigFile);
            if (content.stream().filter(s -> s.equals("#app.version=" + VersionInfo.getAppVersion())).findFirst().isPresent()) {
                // The config file was already updated for this version of cybertriage
                return false;
            } else {
                LOGGER.log(Level.INFO, "Config file update required. ");
                // Resets memory to the 85% default, discarding any percentage the user chose under
                // the older version.
                updateJVMMemorySettings(DEFAULT_RAM_PERCENTAGE);
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null file or a read error both give an empty list, so callers treat them like a file with
     * no options.
     */
    private static List<String> readConfFile(File ctConfigFile) {
        List<String> lines = new ArrayList<>();
        
        if ( null != ctConfigFile)  {
            Path filePath = ctConfigFile.toPath();
            Charset charset = Charset.forName("UTF-8");

            try {            
                lines = Files.readAllLines(filePath, charset);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error reading config file contents. " + ctConfigFile.getAbsolutePath(), e);
            }
        }
        return lines;
    }
    
    /**
     * Strips the key and every double quote, then splits on single spaces. For example,
     * default_options="-J-Xms1g -J-Xss2m" gives two tokens; two spaces in a row would give an
     * empty token between them.
     */
    private static String[] getDefaultsFromFileContents(List<String> list) {
        Optional<String> defaultSettings = list
                .stream()
                .filter(s -> s.startsWith("default_options="))
                .findFirst();
        
        if(defaultSettings.isPresent()) {
            return defaultSettings
                    .get()
                    .replace("default_options=", "")
                    .replaceAll("\"", "")
                    .split(" ");
        }
                
        return new String[0];
    }

    private static String[] getSystemDefaultOptions() {
        return getDefaultsFromFileContents(readConfFile(getSystemOptionsFile()));
    }
    
    /**
     * Checks existence first so that a missing user file gives no options without logging a read
     * error.
     */
    private static String[] getUserDefaultOptions() {
        File userOptionsFile = getUserOptionsFile();
        if(userOptionsFile.exists()) {
            return getDefaultsFromFileContents(readConfFile(userOptionsFile));
        }
        return new String[0];
    }

    private static File getUserOptionsFile() {
            // The netbeans.user property sets the per-user directory that holds
            // etc/cybertriage.conf.
            String user_dir = System.getProperty("netbeans.user");
            File ctConfigFile = Paths
                    .get(user_dir, USER_CT_CONF_LOCATION)
                    .toFile();
            LOGGER.log(Level.INFO, "User Dir: " + user_dir + 
                    ". Conf file path: " + ctConfigFile.toString() + 
                    " Exists: " + ctConfigFile.exists());
            return ctConfigFile;
    }

    private static File getSystemOptionsFile() {
            File ctConfigFile = InstalledFileLocator
                    .getDefault()
                    .locate(SYSTEM_CT_CONF_LOCATION, "com.dorrolia.df.cybertriage", false);
            return ctConfigFile;
    }
}
