/*
 * Keeps three sets of ransomware data: note name patterns, exempt name patterns, and excluded
 * path-and-name pairs. They are loaded from the cloud configuration endpoint or, failing that,
 * from bundled gzip resources. initialize builds the single instance, whose constructor forces a
 * first load, and loadConfig can be called again later to refresh. Each refresh merges the new
 * response into the existing thread-safe lists and the first-character map in place, so views
 * handed out earlier reflect the update.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.RansomwareConfigResponse;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudException;
import com.dorrolia.df.cybertriage.pipeline.modules.RansomNoteModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a an Register that stores and controls access
 * to Ransomware Config lists.
 *
 *
 */
public class RansomwareConfigListsProvider {

    /**
     * One exclusion parsed from a "path,pattern" line. Record equality on both parts lets the
     * in-place merge match entries across reloads.
     */
    public record ExcludedPathAndName(String pathSubstring, String namePattern){};
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalSettingsDatabaseProvider.class);

    private static RansomwareConfigListsProvider INSTANCE = null;

    private final CopyOnWriteArrayList<String> ransomNoteNamePatternList;
    /**
     * Non-blank patterns grouped by their lowercased first character, rebuilt from
     * ransomNoteNamePatternList on each load.
     */
    private final Map<Character, List<String>> ransomNoteDict;
    private final CopyOnWriteArrayList<String> ransomNoteExemptNamePatternsList;
    private final CopyOnWriteArrayList<ExcludedPathAndName> ransomNoteExemptPathAndNamePatternsList;

    private RansomwareConfigListsProvider() {

        ransomNoteNamePatternList = new CopyOnWriteArrayList<>();
        ransomNoteDict = new ConcurrentHashMap<>();

        ransomNoteExemptNamePatternsList = new CopyOnWriteArrayList<>();
        ransomNoteExemptPathAndNamePatternsList = new CopyOnWriteArrayList<>();

        this.loadConfig(true);
    }

    /**
     * When force is false and the system is air-gapped, this returns without changing anything.
     * When force is true it still loads; if the system is air-gapped the online lookup yields
     * nothing, so the bundled resources are used.
     */
    public final void loadConfig(boolean force) {
        if (force || !GlobalState.isAirGapped()) {
            RansomwareConfigResponse config = getRansomwareConfig();
            loadConfig(config);
        }
    }

    /**
     * Each list is merged with retainAll and then addAllAbsent: surviving entries keep their
     * order, dropped ones go, and new ones are appended once. Example: old [a, b] and new [b, c]
     * become [b] and then [b, c]. Each call is atomic on its own, so a reader between the two
     * calls may see the shorter list.
     */
    private void loadConfig(RansomwareConfigResponse config) {

        // only remove items which exist in ransomNoteNamePatternList but not in config response
        ransomNoteNamePatternList.retainAll(config.getRansomNoteNameList());
        // now add new items to ransomNoteNamePatternList
        ransomNoteNamePatternList.addAllAbsent(config.getRansomNoteNameList());

        // recreate the dict map and copy any elements that are present
        Map<Character, List<String>> tempRansomNoteDict = ransomNoteNamePatternList.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.groupingBy(inp -> Character.toLowerCase(inp.charAt(0))));

        // remove any elements from old ransomNoteDict that may not be present in the new list
        Set<Character> keySet = ransomNoteDict.keySet();
        // Removing entries from a ConcurrentHashMap while iterating its key set is allowed, so
        // stale first characters are dropped without taking a copy. putAll then replaces the list
        // for every remaining key. Example: the patterns "Readme*" and "restore*" both land under
        // 'r'.
        for (Character key : keySet) {
            if (!tempRansomNoteDict.containsKey(key)) {
                ransomNoteDict.remove(key);
            }
        }
        // add all elements from the tempRansomNoteDict into the ransomNoteDict
        ransomNoteDict.putAll(tempRansomNoteDict);

        // again follow the same two step process. First keep the items which exist in both new and old list
        // then add the unique elements in the new list
        ransomNoteExemptNamePatternsList.retainAll(config.getRansomNoteExcludedNameList());
        ransomNoteExemptNamePatternsList.addAllAbsent(config.getRansomNoteExcludedNameList());

        List<ExcludedPathAndName> tempExcludedPathList = new ArrayList<ExcludedPathAndName>();
        // Each line is split on commas. The first token is the path substring and the second, when
        // present, is the name pattern, defaulting to "*.*"; further tokens are ignored and both
        // parts are trimmed. Example: "Temp , *.txt" gives ("Temp", "*.txt") and "Temp" gives
        // ("Temp", "*.*").
        for (String lineText : config.getRansomNoteExcludedPathList()) {
            String[] tokens = lineText.split(",");
            String pathSubstring = tokens[0];
            String namePattern = "*.*";
            if (tokens.length > 1) {
                namePattern = tokens[1];
            }
            tempExcludedPathList.add(new ExcludedPathAndName(pathSubstring.trim(), namePattern.trim()));
        }

        // Same two-step merge as for the name lists, matched by record equality.
        ransomNoteExemptPathAndNamePatternsList.retainAll(tempExcludedPathList);
        ransomNoteExemptPathAndNamePatternsList.addAllAbsent(tempExcludedPathList);
    }

    /**
     * A second call throws. No method here resets INSTANCE, so the first instance lasts for the
     * rest of the process.
     */
    public static synchronized void initialize() {
        if (null == INSTANCE) {
            INSTANCE = new RansomwareConfigListsProvider();
            LOGGER.info("Ransomware config lists are ready.");
        } else {
            throw new IllegalStateException("RansomwareConfigListsProvider instance was already initialized. use get() to get an instance.");
        }
    }

    /**
     * Returns null until initialize has completed.
     */
    public static RansomwareConfigListsProvider get() {

        return INSTANCE;
    }

    /**
     * get the list of all ransomeware note values
     * @return
     */
    public List<String> getRansomNoteNamePatternsList() {
        return Collections.unmodifiableList(this.ransomNoteNamePatternList);
    }

    /**
     * get the first character for mapped ransome note name values. (fast lookup)
     * @return
     */
    public Map<Character, List<String>> getRansomNoteNameDict() {
        // Returns the live map itself rather than a read-only view, so holders of it see each
        // reload.
        return ransomNoteDict;
    }

    /**
     * returns an unmodifiable list of of ransome note name exemption patterns
     * @return
     */
    public List<String> getRansomNoteExemptPatternsList() {
        return Collections.unmodifiableList(this.ransomNoteExemptNamePatternsList);
    }

    public List<ExcludedPathAndName> getRansomNoteExemptPathAndNamePatternsList() {
        return Collections.unmodifiableList(this.ransomNoteExemptPathAndNamePatternsList);
    }

    /**
     * Reads a gzip resource resolved against RansomNoteModule's class, taking one trimmed pattern
     * per line. It skips blank lines and lines that both start and end with "##", such as "##
     * notes ##". A FileNotFoundException is logged and the lines read so far are returned; any
     * other IOException aborts with IllegalStateException.
     */
    private List<String> getList(String fileName) {

        List<String> patternsList = new ArrayList<>();
        try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(RansomNoteModule.class.getResourceAsStream(fileName)), StandardCharsets.UTF_8));) {
            String lineText;
            while ((lineText = lineReader.readLine()) != null) {
            	String ransomeNoteNamePattern = lineText.trim();
                if (!StringUtils.isBlank(ransomeNoteNamePattern)
                        && (!(ransomeNoteNamePattern.startsWith("##") && ransomeNoteNamePattern.endsWith("##")))) {
                    patternsList.add(ransomeNoteNamePattern);
                }
            }
        } catch (FileNotFoundException ex) {
            LOGGER.warn("Ransomware name patterns list not found {}", fileName, ex);
        } catch (IOException ex) {
            LOGGER.error("Error reading Ransomware name patterns list {}", fileName, ex);
            throw new IllegalStateException("Error reading Ransomware name patterns list.", ex);
        }
        return patternsList;
    }

    private RansomwareConfigResponse getRansomwareConfig() {
        Optional<RansomwareConfigResponse> onlineResponse = getRansomwareConfigOnline();
        if (onlineResponse.isPresent()) {
            return onlineResponse.get();
        }
        return getRansomwareConfigOffline();
    }

    private static final String RANSOMWARE_CONFIG_ENDPOINT = "/_ah/api/config/v1/ransomware";

    /**
     * Sends a GET to the ransomware config endpoint and parses the response body as JSON into
     * RansomwareConfigResponse. A null result or a CTCloudException gives an empty Optional, which
     * makes getRansomwareConfig fall back to the bundled lists. Air-gapped systems skip the
     * request entirely.
     */
    private Optional<RansomwareConfigResponse> getRansomwareConfigOnline() {
        if (!GlobalState.isAirGapped()) {
            try {
                CTCloudApiClient versionEndpoint = new CTCloudApiClient(
                        RANSOMWARE_CONFIG_ENDPOINT, null);
                CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, RansomwareConfigResponse> responseHandler
                        = (response) -> {
                            ObjectMapper mapper = new ObjectMapper();
                            ObjectReader reader = mapper.reader()
                            .forType(RansomwareConfigResponse.class);

                            return reader.readValue(EntityUtils.toString(response.getEntity()));
                        };

                return Optional.ofNullable(versionEndpoint.doGetRequest(true, false, responseHandler));
            } catch (CTCloudException ex) {
                LOGGER.warn("Error when requesting ransomware configuration from ct-cloud server.", ex);
            }
        }
        return Optional.empty();
    }

    /**
     * Builds the response from three bundled resources, passed in this order: note names, exempt
     * names, excluded paths.
     */
    private RansomwareConfigResponse getRansomwareConfigOffline() {
        List<String> ransomNoteNameList = getList("rware-notes.gz");
        List<String> ransomNoteExcludedNameList = getList("rware-excluded-names-list.gz");
        List<String> ransomNoteExcludedPathList = getList("rware-excluded-pathnames-list.gz");
        return new RansomwareConfigResponse(ransomNoteNameList, ransomNoteExcludedNameList, ransomNoteExcludedPathList);
    }

}
