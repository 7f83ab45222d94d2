/*
 * Supplies the user-accessed data items related to a selected threat item, together with a title
 * for display. The single supplier returned by get() reads the selected item each time it runs. It
 * then filters the cached user-accessed data items of that item's collection by a rule chosen from
 * the item's runtime type: matching user, path prefix under a mounted drive, user and time window
 * of an incoming logon session, or exact path for web downloads and other file-correlated threats.
 * Its result is always a present Optional.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplier for User Accessed Data items for a threat item. 
 *
 */
public class RelatedUserAccessedDataSupplier {
    private final static Logger LOGGER = LoggerFactory.getLogger(RelatedUserAccessedDataSupplier.class.getName());

    /**
     * Read once at the start of each supplier run into a local, so one run sees a single item even
     * if this changes meanwhile; null yields an empty description and an empty list.
     */
    private ThreatItem selectedThreatItem;

    public RelatedUserAccessedDataSupplier() {

    }

    /**
     * Returns the same supplier instance on every call, so all callers share the selection set on
     * this object.
     */
    public final Supplier<Optional<Pair<String, List<CTUserAccessedData>>>> get(){
        return relatedUserAccessedDataSupplier;
    };
    
    /**
     * Sets the selected ThreatItem.
     * 
     * @param selectedThreatItem 
     */
    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    /**
     * Built once per instance as a field initializer, and the lambda reads the selected-item field
     * of this instance.
     */
    private final Supplier<Optional<Pair<String, List<CTUserAccessedData>>>> 
            relatedUserAccessedDataSupplier = () -> {
        List<CTUserAccessedData> relatedAccessedData = new ArrayList<>();
        String description="";
        ThreatItem ti = selectedThreatItem;
        if (Objects.nonNull(ti)) {
            // This default description remains whenever no branch below replaces it, such as for
            // an outgoing logon session or a web artifact that is not a download, and the list is
            // then empty.
            description = "User accessed data details for " + ti.getItemName();
            ti.getCollection();
            if (ti instanceof CTUser) {
                // get all UserAccessed Data items and filter 
                // ones related to this User based on UserId   
                relatedAccessedData.addAll(CachedSessionItems.getUserAccessedDataItems(ti.getCollectionId()).stream()
                        .filter(item -> item.isItemRelatedToUser((CTUser) ti))
                        .collect(Collectors.toList()));

                // The title depends only on whether any item matched; the same pattern repeats in
                // each branch below.
                if (relatedAccessedData.size() > 0) {
                    description = "Data items accessed by user " + ((CTUser) ti).getUserInfo();
                } else {
                    description = "No data accessed items found for user " + ((CTUser) ti).getUserInfo();
                }

            } else if (ti instanceof CTMountedDrive) {
                // get userAccessed Data items under the mount path.
                // We return items whose path starts with mounted path.
                CTMountedDrive mountedDrive = (CTMountedDrive) ti;
                // The drive's item name is used as a case-insensitive prefix, e.g. name "E:\"
                // matches an item at "e:\reports\q.xlsx"; any path starting with those characters
                // counts, not only whole path segments.
                String path = mountedDrive.getItemName();
                relatedAccessedData.addAll(CachedSessionItems.getUserAccessedDataItems(ti.getCollectionId()).stream()
                        .filter(item -> item.getPath().toLowerCase(Locale.ENGLISH).startsWith(path.toLowerCase(Locale.ENGLISH)))
                        .collect(Collectors.toList()));

                if (relatedAccessedData.size() > 0) {
                    description = "Data accessed items for " + path;
                } else {
                    description = "No data accessed items found for " + path;
                }

            } else if (ti instanceof CTLogonSession) {
                // get all items accessed by logon user between  
                // logon session start time and end time.
                CTLogonSession logonSession = (CTLogonSession) ti;
                // Only incoming sessions with a local user are considered, and the time filter
                // below also needs both start and end times; without them the list stays empty.
                if ((logonSession.getDirection() == RelativeDirection.INCOMING)
                        && (logonSession.getLocalUser().isPresent())) {
                    CTUser user = logonSession.getLocalUser().get();
                    ZonedDateTime startTime = logonSession.getStartTime();
                    ZonedDateTime endTime = logonSession.getEndTime();

                    if (Objects.nonNull(startTime) && Objects.nonNull(logonSession.getEndTime())) {
                        description = String.format("user: %s and start: %s and end: %s",
                                user.getItemName(),
                                TimestampUtil.formatForDisplay(startTime),
                                TimestampUtil.formatForDisplay(endTime));
                        relatedAccessedData.addAll(CachedSessionItems.getUserAccessedDataItems(ti.getCollectionId()).stream()
                                .filter(item -> {
                                    // a user accessed data item is considered to have happened during
                                    // the logon session, if it matches the uid of user in login session
                                    // and its time is between login start time and logout time.
                                    if (item.isItemRelatedToUser(user) && item.getAccessDate().isPresent()) {
                                        // Compared as epoch milliseconds with both ends inclusive,
                                        // e.g. a window of 1000 to 2000 keeps items at exactly
                                        // 1000 and 2000 and drops 2001; items without an access
                                        // date are excluded.
                                        long accessDate = item.getAccessDate().get();
                                        if ((accessDate >= startTime.toInstant().toEpochMilli())
                                                && (accessDate <= endTime.toInstant().toEpochMilli())) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }).collect(Collectors.toList()));
                    }

                    // The prefix is prepended to the user-and-times description built above, and a
                    // missing end time gets its own message.
                    if (relatedAccessedData.size() > 0) {
                        description = "Data accessed items for " + description;
                    } else if (Objects.isNull(logonSession.getEndTime())) {
                        description = "No data accessed items found because logon session does not have end time";
                    } else {
                        description = "No data accessed items found for " + description;
                    }
                }
            } else if (ti instanceof CTWebArtifact) {
                // get all user accessed data items whose path 
                // matches with the path of the web download artifact.
                CTWebArtifact webArtifact = (CTWebArtifact) ti;
                // Web artifacts stop at this branch even when they are not downloads, so they
                // never reach the generic file-correlated branch below.
                if (webArtifact.getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD) {
                    String path = webArtifact.getPath();
                    // Paths are compared whole and case-insensitively, unlike the prefix match
                    // used for mounted drives.
                    relatedAccessedData.addAll(CachedSessionItems.getUserAccessedDataItems(ti.getCollectionId()).stream()
                            .filter(item -> item.getPath().equalsIgnoreCase(path))
                            .collect(Collectors.toList()));

                    if (relatedAccessedData.size() > 0) {
                        description = "Data accessed items for " + ((FileCorrelatedThreat) ti).getPath();
                    } else {
                        description = "No data accessed items found for " + ((FileCorrelatedThreat) ti).getPath();
                    }
                }
            } else if (ti instanceof FileCorrelatedThreat) {
                // get all user accessed data items whose path 
                // matches with the path of the file correlated threat.
                relatedAccessedData.addAll(CachedSessionItems.getUserAccessedDataItems(ti.getCollectionId()).stream()
                        .filter(item -> item.getPath().equalsIgnoreCase(((FileCorrelatedThreat) ti).getPath()))
                        .collect(Collectors.toList()));

                if (relatedAccessedData.size() > 0) {
                    description = "Data accessed items for " + ((FileCorrelatedThreat) ti).getPath();
                } else {
                    description = "No data accessed items found for " + ((FileCorrelatedThreat) ti).getPath();
                }
            }
        }
        return Optional.of(new Pair<>(description, relatedAccessedData));
    };
}
