/*
 * Reads and writes string settings in a preferences node chosen by the caller. Every method looks
 * the node up again through node(). The two writers push their change to the backing store through
 * flush(), which logs a failure instead of throwing it.
 */
package com.dorrolia.df.cybertriage.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small per-user settings of this machine (recent incidents and collections, one-time notices,
 * pending deletions), kept under a named node of the NetBeans preferences, which live in the
 * application's user directory and survive restarts. Every change is flushed at once.
 */
public class ModuleSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleSettings.class);

    private ModuleSettings() {
    }

    /**
     * NbPreferences.root() is shared by the whole application, so callers that pass the same
     * module name share one node and its keys.
     */
    private static Preferences node(String moduleName) {
        return NbPreferences.root().node(moduleName);
    }

    private static void flush(Preferences preferences) {
        try {
            // A failed flush is only logged, so the caller cannot tell whether the change reached
            // the store.
            preferences.flush();
        } catch (BackingStoreException ex) {
            LOGGER.error("Error saving settings of {}", preferences.name(), ex);
        }
    }

    /**
     * @return the stored value, or null when the setting was never set or was removed
     */
    public static String getConfigSetting(String moduleName, String settingName) {
        return node(moduleName).get(settingName, null);
    }

    public static void setConfigSetting(String moduleName, String settingName, String value) {
        Preferences preferences = node(moduleName);
        // Preferences.put rejects a null value with NullPointerException, so a setting is cleared
        // through removeProperty, not by setting null.
        preferences.put(settingName, value);
        flush(preferences);
    }

    /**
     * @return a new, modifiable map of all settings of the module; changing it changes nothing
     *         stored
     */
    public static Map<String, String> getConfigSettings(String moduleName) {
        Preferences preferences = node(moduleName);
        Map<String, String> settings = new HashMap<>();
        try {
            for (String key : preferences.keys()) {
                String value = preferences.get(key, null);
                // The null check skips a key that was removed between keys() and get(), so the map
                // never holds a null value.
                if (value != null) {
                    settings.put(key, value);
                }
            }
        } catch (BackingStoreException ex) {
            // keys() fails before the loop begins, so a read failure gives the caller an empty map
            // and never an exception.
            LOGGER.error("Error reading settings of {}", moduleName, ex);
        }
        return settings;
    }

    public static void removeProperty(String moduleName, String settingName) {
        Preferences preferences = node(moduleName);
        preferences.remove(settingName);
        flush(preferences);
    }
}
