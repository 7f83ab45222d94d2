/*
 * Owns the process-wide RuntimeConfig, stored as YAML at appdata/config/v3/config.yml. initialize
 * must run first. It reads the file, or, if reading fails, deletes the file and builds defaults.
 * It then fills in missing fields, refreshes the host name and writes the file after each change.
 * getRuntimeConfig returns the shared object under a read lock and throws IllegalStateException
 * before initialization. Callers may change that object and call persistConfig to write it out. A
 * ReentrantReadWriteLock guards these steps, and persistConfig is also synchronized.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.dorrolia.df.cybertriage.utils.InetUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.ZoneId;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalRuntimeConfigMgr {

    /**
     * The lock is reentrant, so persistConfig can take the write lock while initialize already
     * holds it.
     */
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private static final String fileName = "config.yml";
    private static YAMLFactory yf;
    private static com.fasterxml.jackson.databind.ObjectMapper mapper;
    /**
     * volatile so that a thread sees the reference once initialize has published it.
     */
    private static volatile RuntimeConfig runtimeConfig;
    private static File configFile;
    private static final void log(String message, Level level) {
        Logger.getLogger(LocalRuntimeConfigMgr.class.getCanonicalName()).log(level, message);
    }

    /**
     * Load the runtime configuration, falling back to defaults if the existing file can't be read.
     *
     */
    public static void initialize(String appdataPath, String localAppdata, String ctAppInstallationDirectory) {
        rwl.writeLock().lock();
        try {
            // Only the first call does any work; later calls are ignored whatever paths they pass.
            if (runtimeConfig == null) {
                yf = new YAMLFactory();
                mapper = new ObjectMapper(yf);
                configFile = new File(appdataPath + File.separator + "config" + File.separator + "v3" + File.separator + fileName);
                configFile.mkdirs(); 
                /*
                 Depending on whether its first boot or a subsequent run, either throw away and set up a default
                 runtime config or load the existing one.
                */
                try {
                    // Any IOException, including a missing file on first run or YAML that no
                    // longer maps to RuntimeConfig, leads to defaults.
                    runtimeConfig =  mapper.readValue(new FileInputStream(configFile), RuntimeConfig.class);
                } catch(IOException ioe) {
                    log("Failed to read existing config file : {}. \n Config options will be reset to defaults." + ioe.getLocalizedMessage(), Level.SEVERE);
                    if (configFile.exists()) {
                        // The unreadable file is removed before the defaults are written in its
                        // place.
                        configFile.delete();
                    }
                    setupDefaultRuntimeConfig(appdataPath, localAppdata);            }
                // These checks fill fields that an older loaded file lacks. Each persistConfig
                // call rewrites the whole config.
                if (Objects.isNull(runtimeConfig.getAppDataPath())) {
                    runtimeConfig.setAppDataPath(appdataPath);
                    persistConfig();
                }
                if (Objects.isNull(runtimeConfig.getContentDirectoryPath())) {
                    // When the content directory is missing it falls back to the app data path,
                    // whereas fresh defaults use localAppdata.
                    runtimeConfig.setContentDirectoryPath(runtimeConfig.getAppDataPath());
                    persistConfig();
                }
                if (Objects.isNull(runtimeConfig.getLocalAppDataPath())) {
                    runtimeConfig.setLocalAppDataPath(localAppdata);
                    persistConfig();
                }
                // The hostname could change from run to run.
                runtimeConfig.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
                // If getLocalHost throws UnknownHostException, the outer catch logs it and the
                // remaining steps are skipped. runtimeConfig stays non-null in that case.
                persistConfig();

                if (Objects.isNull(runtimeConfig.getCtUserName())) {
                    runtimeConfig.setCtUserName(System.getProperty("user.name"));
                    persistConfig();
                }

                // Null or "LOCAL" is replaced with the JVM default zone ID, so the stored value is
                // always a concrete zone.
                if (Objects.isNull(runtimeConfig.getTimezonePreference()) || runtimeConfig.getTimezonePreference().equals("LOCAL")) {
                    runtimeConfig.setTimezonePreference(ZoneId.systemDefault().getId());
                    persistConfig();
                }
                // Fall back to the default server ports when missing or invalid
                if (Objects.isNull(runtimeConfig.getActiveMQPort()) || Objects.isNull(InetUtils.validatePortNo(runtimeConfig.getActiveMQPort()))) {
                    runtimeConfig.setActiveMQPort(61616);
                    persistConfig();
                }
                if (Objects.isNull(runtimeConfig.getRestApiPort()) || Objects.isNull(InetUtils.validatePortNo(runtimeConfig.getRestApiPort()))) {
                    runtimeConfig.setRestApiPort(9443);
                    persistConfig();
                }
                if (Objects.isNull(runtimeConfig.getServerHealthPort()) || Objects.isNull(InetUtils.validatePortNo(runtimeConfig.getServerHealthPort()))) {
                    runtimeConfig.setServerHealthPort(48081);
                    persistConfig();
                }
                // Set on every run but not persisted here; it reaches the file on the next
                // persistConfig.
                runtimeConfig.setCyberTriageInstallationDirectory(ctAppInstallationDirectory);

            }
        } catch(IOException e) {
            log("Configuration load error." + e.getMessage(), Level.SEVERE);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    private static void setupDefaultRuntimeConfig(String appdataPath, String localAppdata) {
        log("Default runtime config.yaml is being set up.", Level.INFO);
        //If the old runtime config file is not compatible with the current version being installed replace the file with default runtime config.
        runtimeConfig = new RuntimeConfig();
        // set up the default upload path.
        runtimeConfig.setUploadFilePath(localAppdata + File.separator + "files" + File.separator + "CyberTriage" + File.separator);
        runtimeConfig.setErrorsFilePathName(localAppdata + File.separator + "files"+ File.separator+ "data_incomplete_errors");
        // nextInt excludes its upper bound, so the value is an 8-digit number from 10000000 to
        // 99999998.
        int magicNumber = ThreadLocalRandom.current().nextInt(10000000, 99999999);
        runtimeConfig.setAgentMagicNumber(Integer.toString(magicNumber));
        runtimeConfig.setDisableScan(false);
        runtimeConfig.setSendContent(true);
        runtimeConfig.setAutoIncidentNameUsesHostname(true);
        runtimeConfig.setMarkUnknownFilesAsSuspicious(true);
        runtimeConfig.setAgentOnlyModeEnabled(false);
        runtimeConfig.setAppDataPath(appdataPath);
        runtimeConfig.setLocalAppDataPath(localAppdata);
        runtimeConfig.setContentDirectoryPath(localAppdata);
        runtimeConfig.setTimezonePreference(ZoneId.systemDefault().getId());
        runtimeConfig.setActiveMQPort(61616);
        runtimeConfig.setRestApiPort(9443);
        runtimeConfig.setServerHealthPort(48081);
        runtimeConfig.setAirGapped(false);
        // Runs while initialize holds the write lock, and that reentrant lock lets persistConfig
        // lock again.
        persistConfig();
    }

    public static RuntimeConfig getRuntimeConfig() {
        RuntimeConfig rc;
        try {
            // Only the reference is read under the lock; the returned object is shared rather than
            // copied.
            rwl.readLock().lock();
            if (null == runtimeConfig) {
                throw new IllegalStateException("Runtime Configuration access attempted before initialization.");
            } else {
                rc = runtimeConfig;
            }
        } finally {
            rwl.readLock().unlock();
        }

        return rc;
    }

    /**
     * Must follow initialize, which sets configFile, yf and runtimeConfig. Recreating the parent
     * directories covers the case where the file or its folder was removed.
     */
    public static synchronized void persistConfig() {
        rwl.writeLock().lock();
        configFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(configFile)){
            log("Persisting config file.", Level.INFO);
            // Writes the entire current object, so a change to any field rewrites the whole file.
            yf.createGenerator(fos).writeObject(runtimeConfig);
        } catch(IOException e) {
            log("Unable to write runtime config file.." + e.getMessage(), Level.SEVERE);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Setting the reference to null makes getRuntimeConfig throw and lets the next initialize load
     * from disk again.
     */
    private static synchronized void reset() {
        runtimeConfig = null;
    }
}
