package com.dorrolia.df.cybertriage.core.local;

import com.dorrolia.df.cybertriage.utils.ModuleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IncidentConfiguration {
    /**
     * Returns a list of recently accessed incidents. Most recent appears first, up to 20 entries.
     *
     * @return values of recently accessed incidents. Can be empty if there are no such recently
     * accessed incidents.
     */
    synchronized public static List<String> getRecentIncidentIds() {
        // Keys recent_incident_0 to 19 are read in key order. Blank values are skipped, values are
        // trimmed, and a repeated value keeps only its first, most recent position.
        List<String> incidents = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            String configSetting = ModuleSettings.getConfigSetting("CyberTriage", "recent_incident_" + i);
            if (StringUtils.isNotBlank(configSetting)) {
                if (!incidents.contains(configSetting.trim()))
                    incidents.add(configSetting.trim());
            }
        }
        return incidents;
    }
    /**
     * Returns the incident db paths queued for deletion and clears them from the settings.
     *
     * @return incident db paths queued for deletion. Can be empty
     */
    synchronized public static List<String> getIncidentDeleteHistory() {
        List<String> files = new ArrayList<>();
        // First read all configs
        Map<String, String> configSettings = ModuleSettings.getConfigSettings("CyberTriage");
        // Only keys starting with incident_delete are kept, which covers the incident_delete_<key>
        // entries written by addIncidentDBForDeletion.
        configSettings.keySet().removeIf(key -> !key.startsWith("incident_delete"));
        files.addAll(configSettings.values());
        // Now, delete all the history
        configSettings.keySet().forEach(key -> ModuleSettings.removeProperty("CyberTriage", key));
        return files;
    }

    synchronized public static void addIncidentDBForDeletion(Long key, String incidentDBPath) {
        ModuleSettings.setConfigSetting("CyberTriage", "incident_delete_" + key, incidentDBPath);
    }

    public void addRecentIncident(long incidentID, Long lastAccessTimestamp) {
        List<String> incidentIDs = IncidentConfiguration.getRecentIncidentIds();
        // Remove the incident id, if it is already existing
        incidentIDs.removeIf(t -> t.startsWith(incidentID + "#"));

        // Now add the incident id and access time at the front
        incidentIDs.add(0, incidentID + "#" + lastAccessTimestamp);

        // Only the first 20 entries are written, so the oldest one drops off once the list is
        // full.
        synchronized (this) {
            // Keys 0..19 hold the most recent incidents, each stored as incident id + "#" + access time.
            for (int i = 0; i < Math.min(20, incidentIDs.size()); i++) {
                String iID = incidentIDs.get(i);
                if (iID != null) {
                    ModuleSettings.setConfigSetting("CyberTriage", "recent_incident_" + i, iID);
                }
            }
        }
    }


}
