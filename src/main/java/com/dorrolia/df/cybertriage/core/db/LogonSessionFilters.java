/*
 * Holds the chosen user filters and logon type filters as two lists that start empty. The getters
 * return the stored list itself and the setters replace it, so changes made through a returned
 * list are seen by later readers.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Data transfer object. Stores one or more filter entries to filter along user
 * and logon type.
 */
public class LogonSessionFilters {

    /**
     * toString returns only the user name, so the id is left out wherever an entry is turned into
     * a string.
     */
    public record UserFilterEntry(Long id, String userName) {

        @Override
        public String toString() {
            return userName;
        }
    };

    private List<UserFilterEntry> userFilterEntries = new ArrayList<>();
    private List<CTLogonSession.LogonType> logonTypes = new ArrayList<>();

    public List<UserFilterEntry> getUserFilterEntries() {
        return userFilterEntries;
    }

    public void setUserFilterEntries(List<UserFilterEntry> userFilterEntries) {
        this.userFilterEntries = userFilterEntries;
    }

    public List<CTLogonSession.LogonType> getLogonTypes() {
        return logonTypes;
    }

    public void setLogonTypes(List<CTLogonSession.LogonType> logonTypes) {
        this.logonTypes = logonTypes;
    }

}
