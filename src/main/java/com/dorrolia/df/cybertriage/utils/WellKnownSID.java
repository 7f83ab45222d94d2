/*
 * Looks up Windows security identifiers to get account names, using a bundled CSV table of known
 * SIDs with prefix fallbacks for service accounts. The table is read once, on the first
 * getInstance call, through a holder class, and nothing here changes it afterwards. isAdminUser
 * checks three fixed SIDs and does not use the table.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a singleton map for various User SID mapping.
 */
public class WellKnownSID {

    private static final Logger LOGGER = LoggerFactory.getLogger(WellKnownSID.class);

    private Map<String, SecurityPrincipal> knownSids = new HashMap<>();

    /**
     * Gets user name for the the ID.
     *
     * @param userSID SID for the user
     *
     * @return User name
     */
    public String getUserNameForSid(String userSID) {

        // Exact table matches take priority over the prefix rules below.
        if (knownSids.containsKey(userSID)) {
            return knownSids.get(userSID).getName();
        }

        // Prefix checks cover whole SID families, such as any SID starting with S-1-5-80; an
        // unmatched SID gives an empty string, not null.
        if (userSID.startsWith("S-1-5-80")) {
            return "NT SERVICES/ALL SERVICES";
        } else if (userSID.startsWith("S-1-5-82")) {
            return "IIS AppPool";
        } else if (userSID.startsWith("S-1-5-90")) {
            return "Window Manager";
        }
        return "";
    }

    /**
     * Checks if the SID is associated with an admin account and returns the
     * account name.
     *
     * @param userSID SID to check
     *
     * @return Returns the account name and Domain for the account.
     */
    public Pair<String, String> isAdminUser(String userSID) {
        // The pair holds the account name first and the domain second; any other SID gives null.
        switch (userSID) {
            case "S-1-5-18":
                return new Pair<>("SYSTEM", "NT AUTHORITY");
            case "S-1-5-19":
                return new Pair<>("LOCAL SERVICE", "NT AUTHORITY");
            case "S-1-5-20":
                return new Pair<>("NETWORK SERVICE", "NT AUTHORITY");
            default:
                return null;
        }
    }

    private WellKnownSID() {
        // The resource is looked up in this class's package; a read error is logged, and the map
        // keeps whatever rows were already read.
        try (Reader fileReader = new InputStreamReader(WellKnownSID.class.getResourceAsStream("WellKnownSIDs.csv"), StandardCharsets.UTF_8)) {

            // The first row is the header, and each record needs SID, Name and Description
            // columns; a repeated SID keeps the last row's values.
            CSVParser parser = CSVFormat.DEFAULT.withHeader().parse(fileReader);
            for (CSVRecord record : parser) {
                String sid = record.get("SID");
                String name = record.get("Name");
                String desc = record.get("Description");

                knownSids.put(sid, new SecurityPrincipal(sid, name, desc));
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error("StandardProcesses data file not found.", ex);
        } catch (IOException ex) {
            LOGGER.error("Error parsing StandardProcesses data file.", ex);
        }

    }

    public static WellKnownSID getInstance() {
        return WellKnownSIDHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder on first access, so the CSV is loaded lazily and only once.
     */
    private static class WellKnownSIDHolder {

        private static final WellKnownSID INSTANCE = new WellKnownSID();
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the enclosing
     * WellKnownSID.
     */
    public class SecurityPrincipal {

        private String userSID;
        private String name;
        private String description;

        public String getUserSID() {
            return userSID;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public SecurityPrincipal(String userSID, String name, String description) {
            this.userSID = userSID;
            this.name = name;
            this.description = description;
        }

    }
}
