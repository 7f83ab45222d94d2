/*
 * Exposes the fields of a CTLogonSession as JavaFX properties that table columns can read.
 * getInstance creates the entry through the private constructor and then calls
 * loadBackingThreatItem. When the base class accepts the session, that method copies direction,
 * user names, host names, countries, logon type and status, and start and end times into the
 * properties. Missing users become "Unknown", and countries are looked up through the CachedHosts
 * cache by collection id and host name. The two score pairs combine a user name with the entry's
 * getScore() so a single cell can show both.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;

import java.time.ZonedDateTime;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper for CTLogonSession item for use inside of TableView.  Uses
 * composition to supply required TableView features for CTLogonSession data.
 * 
 * Should not be instantiated outside of this class.
 * 
 */
public class LogonSessionTableEntry extends TableEntryBase<CTLogonSession> {

    /**
     * The properties are created once and only their values change on each load, so anything bound
     * to them sees reloaded data.
     */
    private final SimpleObjectProperty<RelativeDirection> direction = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Pair<String, CTScore>> srcUserScorePair = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Pair<String, CTScore>> dstUserScorePair = new SimpleObjectProperty<>();
    private final SimpleStringProperty srcUsername = new SimpleStringProperty();
    private final SimpleStringProperty srcHostname = new SimpleStringProperty();
    private final SimpleStringProperty srcCountry = new SimpleStringProperty("");
    private final SimpleStringProperty dstUsername = new SimpleStringProperty();
    private final SimpleStringProperty dstHostname = new SimpleStringProperty();
    private final SimpleStringProperty dstCountry = new SimpleStringProperty("");
    /**
     * Declared as SimpleStringProperty but created as a ReadOnlyStringWrapper, which extends it.
     * That way set() works here while a read-only view can still be derived; the same applies to
     * the time properties.
     */
    private final SimpleStringProperty logonType = new ReadOnlyStringWrapper();
    private final SimpleStringProperty logonStatus = new ReadOnlyStringWrapper();
    private final SimpleObjectProperty<ZonedDateTime> startTime = new ReadOnlyObjectWrapper<>();
    private final SimpleObjectProperty<ZonedDateTime> endTime = new ReadOnlyObjectWrapper<>();

    /**
     * Factory that creates and loads an entry
     */
    public static LogonSessionTableEntry getInstance(CTLogonSession logonSession) {
        // The result of the load is ignored, so a session the base class rejects still yields an
        // entry whose properties keep their initial values.
        LogonSessionTableEntry entry = new LogonSessionTableEntry(logonSession);
        entry.loadBackingThreatItem(logonSession);
        return entry;
    }

    /**
     * Use Factory method to instantiate
     */
    private LogonSessionTableEntry(CTLogonSession logonSession) {
        super(logonSession);
    }
    
    @Override
    public boolean loadBackingThreatItem(CTLogonSession logonSession) {
        // Properties are filled only when the base load returns true; otherwise they keep their
        // earlier values and false is returned.
        if (super.loadBackingThreatItem(logonSession)) {
            direction.set(logonSession.getDirection());
            
            srcUsername.set(logonSession.getSourceUser().map(u -> u.getItemName()).orElse("Unknown"));
            // Repeats the name lookup from the line above and pairs it with the score the base
            // class provides.
            srcUserScorePair.set(new Pair<>(logonSession.getSourceUser().map(u -> u.getItemName()).orElse("Unknown"), getScore()));
            dstUsername.set(logonSession.getDestinationUser().map(u -> u.getItemName()).orElse("Unknown"));
            dstUserScorePair.set(new Pair<>(logonSession.getDestinationUser().map(u -> u.getItemName()).orElse("Unknown"), getScore()));
            srcHostname.set(logonSession.getSourceHostName());
            dstHostname.set(logonSession.getDestinationHostName());            

            // A blank host name skips the lookup and leaves the country at its earlier value,
            // initially "". A named host with no cache entry, for example a source host absent
            // from the collection, sets "".
            if (StringUtils.isNotBlank(logonSession.getSourceHostName())) {
                srcCountry.set(CachedHosts.get().getHostByName(logonSession.getCollectionId(),
                        logonSession.getSourceHostName()).map(hst -> hst.lookupGeoLocation()).orElse(""));
            }
            if (StringUtils.isNotBlank(logonSession.getDestinationHostName())) {
                dstCountry.set(CachedHosts.get().getHostByName(logonSession.getCollectionId(),
                        logonSession.getDestinationHostName()).map(hst -> hst.lookupGeoLocation()).orElse(""));
            }           

            // The type uses its display name, while the status uses plain toString().
            logonType.set(logonSession.getLogonType().getDisplayName());
            logonStatus.set(logonSession.getLogonStatus().toString());
            startTime.set(logonSession.getStartTime());
            endTime.set(logonSession.getEndTime());
            return true;
        }

        return false;
    }    
    
    public SimpleObjectProperty<RelativeDirection> getDirection() {
        return direction;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> getSrcUserScorePair() {
        return srcUserScorePair;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> getDstUserScorePair() {
        return dstUserScorePair;
    }

    public SimpleStringProperty getSrcUsername() {
        return srcUsername;
    }

    public SimpleStringProperty getSrcHostname() {
        return srcHostname;
    }

    public SimpleStringProperty getSrcCountry() {
        return srcCountry;
    }

    public SimpleStringProperty getDstUsername() {
        return dstUsername;
    }

    public SimpleStringProperty getDstHostname() {
        return dstHostname;
    }

    public SimpleStringProperty getDstCountry() {
        return dstCountry;
    }

    public SimpleStringProperty getLogonType() {
        return logonType;
    }

    public SimpleStringProperty getLogonStatus() {
        return logonStatus;
    }

    public SimpleObjectProperty<ZonedDateTime> getStartTime() {
        return startTime;
    }

    public SimpleObjectProperty<ZonedDateTime> getEndTime() {
        return endTime;
    }

    @Override
    public String getEntryType() {
        // Fixed label for this kind of entry.
        return "Logon Session";
    }    
}
