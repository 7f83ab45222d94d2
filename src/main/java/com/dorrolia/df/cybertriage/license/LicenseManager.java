/*
 * Locates, validates and imports the license file under the app data "licenses" directory, and
 * records when evaluation of the current app version started. The singleton fixes the license path
 * and loads the stored start date once, at construction. Every validateLicense overload calls the
 * two-argument form, which replaces the shared static license on each call and can fall back to an
 * embedded license. The start date lives in user-root preferences under a per-version key; it is
 * stored minus FUDGE_FACTOR and restored by adding it back, so writing and reading must use the
 * same offset. getAppVersionEvalDaysUsed works from the value cached in this instance.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Objects;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Validates and imports the license file kept in the app data "licenses" directory
 * and tracks the eval start date per app version.
 */
public class LicenseManager {

    // offset applied to the eval start date stored in preferences
    final long FUDGE_FACTOR = 1425186123456L;
     
    /**
     * The key includes the app version, so each version keeps its own start date and a new version
     * begins with none stored.
     */
    private final String EVAL_STARTDATE_KEY = "ct_"+VersionInfo.getAppVersion().toString();

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class.getName());

    private final Path licensePath;
    
    /**
     * Static, so it is shared across instances; it is set by validateLicense and lazily by
     * getLicense, and stays null until one of them assigns it.
     */
    private static License license = null;
    // singleton class for license, only for one application at a time 
    private static volatile LicenseManager instance;

    /**
     * Zero means no start date is known, and getAppVersionEvalDaysUsed then reports 0 days.
     */
    private long evalStartDate = 0;
    
    /**
     * Double-checked locking; because instance is volatile, another thread never sees a partly
     * built manager.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager();                    
                }
            }
        }
        return instance;
    }

    public LicenseManager() {
        // The path is held in a final field built from the runtime config at construction, so
        // later changes to the app data path do not move it.
        licensePath = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath(), "licenses", "cyber-triage-license.xml");
        evalStartDate = readAppVersionEvalStartDate();
    }
  
    public synchronized License validateLicense() throws License.InvalidLicenseException, FileNotFoundException, License.ExpiredLicenseException, License.UnsupportedLicenseException, License.ExpiredEmbeddedLicenseException {
        return validateLicense(licensePath.toFile());
    }
    
    public synchronized License validateLicense(boolean useEmbeddedFallback) throws License.InvalidLicenseException, License.ExpiredLicenseException, FileNotFoundException, License.UnsupportedLicenseException, License.ExpiredEmbeddedLicenseException {
        return validateLicense(licensePath.toFile(), useEmbeddedFallback);
    }
    
    public synchronized License validateLicense(File licenseFile) throws License.InvalidLicenseException, License.ExpiredLicenseException, FileNotFoundException, License.UnsupportedLicenseException, License.ExpiredEmbeddedLicenseException {
        return validateLicense(licenseFile, false);
    }
    
    /**
     * With useEmbeddedFallback set, any of the five caught failures switches to the embedded
     * license, validated with a null file, and any exception from that validation propagates to
     * the caller. Without the flag the original exception is rethrown.
     */
    public synchronized License validateLicense(File licenseFile, boolean useEmbeddedFallback) throws License.InvalidLicenseException, License.ExpiredLicenseException, FileNotFoundException, License.UnsupportedLicenseException, License.ExpiredEmbeddedLicenseException {
        LOGGER.info(MessageFormat.format("validating license {0}", licenseFile.getPath()));        
        
        try {
            license = new License4JLicense();
            license.validate(licenseFile);           
        } catch (License.InvalidLicenseException | License.ExpiredLicenseException | License.ExpiredEmbeddedLicenseException | FileNotFoundException | License.UnsupportedLicenseException ex) {
            if (useEmbeddedFallback) {
                license = new EvalLiteLicense();
                license.validate(null);
            } else {
                throw ex;
            }            
        }
        return license;
    }

    // copy the license file into the app data license location
    public synchronized void importLicense(File licenseFile) throws IOException {
        // Overwrites any file already at licensePath; no validation happens here.
        FileUtils.copyFile(licenseFile, licensePath.toFile());
    }

    public synchronized License getLicense() {
        // Only in development builds, and only while no license has been assigned, is the
        // development license loaded by reflection; if that fails, the error is logged and null is
        // returned.
        if (Objects.isNull(license) && VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            try {
                license = (License)Class.forName("com.dorrolia.df.cybertriage.license.DevelopmentLicense").newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.error("Development license Class not found.", ex);
            } 
        }
        return license;
    }
    
    public synchronized long readAppVersionEvalStartDate() {
        Preferences prefs = Preferences.userRoot();
        
        // A missing key yields 0, which is treated as never written.
        long evalStartDateMillis = prefs.getLong(EVAL_STARTDATE_KEY, 0L);
        
        // A nonzero value undoes the subtraction done on write: a stored s becomes s +
        // FUDGE_FACTOR, the original epoch millis.
        if (0L == evalStartDateMillis) {
            LOGGER.warn("Failed to read eval start date");
            return 0L;
        } else {
            // restore
            return evalStartDateMillis+FUDGE_FACTOR;
        }
    }
    
    public synchronized boolean writeAppVersionEvalStartDate() {
        Preferences prefs = Preferences.userRoot();
        
        long nowMillis = java.time.Instant.now().toEpochMilli();
        // obfuscate just a little
        nowMillis = nowMillis-FUDGE_FACTOR;
        // Stores now minus FUDGE_FACTOR; for example, now = FUDGE_FACTOR + 5000 stores 5000, and
        // reading it back yields FUDGE_FACTOR + 5000 again.
        prefs.putLong(EVAL_STARTDATE_KEY, nowMillis);
        
        // Reads the value back to confirm it was stored, and treats 0 as a failure. On success it
        // updates the cached evalStartDate, so getAppVersionEvalDaysUsed uses the new date at
        // once.
        long evalStartDateMillis = prefs.getLong(EVAL_STARTDATE_KEY, 0L);
        
        if (0L == evalStartDateMillis) {
            LOGGER.error("Failed to write eval start date");
            return false;
        } else {
            evalStartDate = evalStartDateMillis+FUDGE_FACTOR;
            return true;
        }      
    }
    
    public long getAppVersionEvalDaysUsed() {
        // 86,400,000 ms, which fits in an int without overflow.
        final long ONE_DAY = 1000*60*60*24;
        // Counts whole days by integer division: 36 hours after the start gives 1, and a start
        // date in the future gives a negative count.
        long nowMillis = java.time.Instant.now().toEpochMilli();
        // return 0 if we failed to read eval date
        return (0L == evalStartDate) ? 0L : (nowMillis-evalStartDate)/ONE_DAY;
    }
    
    /**
     * Returns the cached value, or 0 when none was read or written; the license prompt checks for
     * 0 to decide whether to record a start.
     */
    public long getAppVersionEvalStartDate() {
        return evalStartDate;
    }
    
}
