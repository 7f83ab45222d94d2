/*
 * Combines per-category suppliers into one flat list of threat items related to a selected item.
 * Setting the selection stores it and pushes it into all eleven child suppliers, so those children
 * must never be given a different item directly. Two aggregations read the children. One is the
 * full supplier. The other is getFirstLevelRelatedThreatItems, which uses first-level file and
 * port queries and leaves out logon sessions. Both remove the selected item itself and, when a
 * user score is set, every item whose significance is equal or higher. Users and host addresses
 * get an empty list.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTRegistryEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ActiveConnectionsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedDataSupplier {

    private final static Logger LOGGER = LoggerFactory.getLogger(RelatedDataSupplier.class.getName());

    private ThreatItem selectedThreatItem;
    /**
     * Acts as the significance threshold for filtering. While it is null, no item is removed by
     * score.
     */
    private CTScore userSelectedScore;

    private final RelatedHostSupplier relatedHostSupplier = new RelatedHostSupplier();

    private final RelatedFilesSupplier relatedFilesSupplier = new RelatedFilesSupplier();

    private final RelatedUserDataSupplier relatedUserDataSupplier = new RelatedUserDataSupplier();

    private final RelatedProcessInstancesSupplier relatedProcessInstancesSupplier = new RelatedProcessInstancesSupplier();

    private final ConfigItemsSupplier configItemsSupplier = new ConfigItemsSupplier();

    private final RelatedActiveConnectionsSupplier activeConnectionsSupplier = new RelatedActiveConnectionsSupplier();

    private final RelatedPortsSupplier relatedPortsSupplier = new RelatedPortsSupplier();

    private final RelatedWebArtifactsSupplier relatedWebArtifactSupplier = new RelatedWebArtifactsSupplier();

    private final RelatedUserAccessedDataSupplier relatedUserAccessedDataSupplier = new RelatedUserAccessedDataSupplier();

    private final RelatedLogonSessionSupplier relatedLogonSessionSupplier = new RelatedLogonSessionSupplier();

    private final RelatedDllsSupplier relatedDllsSupplier = new RelatedDllsSupplier();


    /**
     * Each child keeps its own copy of the selection, so this must run on every change.
     * setSelectedThreatItem is its only caller.
     */
    private void setSelectedThreatItemToSuppliers() {
        relatedHostSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedFilesSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedUserDataSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedProcessInstancesSupplier.setSelectedThreatItem(selectedThreatItem);
        configItemsSupplier.setSelectedThreatItem(selectedThreatItem);
        activeConnectionsSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedPortsSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedWebArtifactSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedUserAccessedDataSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedLogonSessionSupplier.setSelectedThreatItem(selectedThreatItem);
        relatedDllsSupplier.setSelectedThreatItem(selectedThreatItem);
    }

    private final Supplier<Optional<List<ThreatItem>>> relatedDataSupplier = () -> {
        // Remains empty only when nothing is selected. Every selected item produces a present
        // list.
        Optional<List<ThreatItem>> data = Optional.empty(); 

            List<ThreatItem> relatedThreatItems = new ArrayList<>();
            if (Objects.nonNull(selectedThreatItem)) {
                // Users and host addresses skip every child query and get a present, empty list.
                if (!(selectedThreatItem instanceof CTUser)&& !(selectedThreatItem instanceof CTHostAddress)) {
                    // All child suppliers run before the mounted-drive and registry check, so that
                    // early-return path still pays for every query.
                    Optional<Pair<String, List<CTFile>>> relatedFilesPair = relatedFilesSupplier.get().get();
                    Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider> relatedUserData = relatedUserDataSupplier.get().get();

                    Optional<Pair<String, List<CTConfig>>> configItems = configItemsSupplier.get().get();
                    Optional<List<CTWebArtifact>> webArtifacts = relatedWebArtifactSupplier.get().get();
                    Optional<ActiveConnectionsWrapper> activeConnections = activeConnectionsSupplier.get().get();
                    Optional<List<CTListeningPort>> ports = relatedPortsSupplier.get().get();
                    Optional<Pair<String, List<CTProcessInstance>>> processInstances = relatedProcessInstancesSupplier.getAll().get();
                    Optional<Pair<String, List<CTUserAccessedData>>> relatedUserAccessedData = relatedUserAccessedDataSupplier.get().get();
                    Optional<List<CTFile>> dlls = relatedDllsSupplier.get().get();
                    Optional<List<CTLogonSession>> logons = relatedLogonSessionSupplier.get().get();

                    // The user supplier is invoked twice, once to test and once to read. The user
                    // is added first, so it is the one item kept on the early return below.
                    if (relatedUserData.isPresent() && relatedUserData.get().getUserSupplier().get().isPresent()) {
                        Optional<CTUser> user = relatedUserData.get().getUserSupplier().get();
                        relatedThreatItems.add(user.get());
                    }

                    // Mounted drives and registry entries are only related to their user
                    if ((selectedThreatItem instanceof CTMountedDrive) || (selectedThreatItem instanceof CTRegistryEntry)) {
                        // This early return skips the score filter, so the user is kept even when
                        // its significance meets or exceeds the selected score.
                        removeThreatItem(relatedThreatItems);
                        return Optional.of(relatedThreatItems);
                    }

                    // Add order fixes the list order: user, files, config items, ports,
                    // connections, processes, web artifacts, user-accessed data, DLLs, logon
                    // sessions. Items reported by more than one child are not de-duplicated.
                    if (relatedFilesPair.isPresent()) {
                        relatedThreatItems.addAll(relatedFilesPair.get().getValue());
                    }
                    if (configItems.isPresent()) {
                        relatedThreatItems.addAll(configItems.get().getValue());
                    }
                    if (ports.isPresent()) {
                        relatedThreatItems.addAll(ports.get());
                    }
                    if (activeConnections.isPresent()) {
                        relatedThreatItems.addAll(activeConnections.get().getActiveConnectionsList());
                    }
                    if (processInstances.isPresent()) {
                        relatedThreatItems.addAll(processInstances.get().getValue());
                    }
                    if (webArtifacts.isPresent()) {
                        relatedThreatItems.addAll(webArtifacts.get());
                    }
                    if (relatedUserAccessedData.isPresent()) {
                        relatedThreatItems.addAll(relatedUserAccessedData.get().getValue());
                    }
                    if (dlls.isPresent()) {
                        relatedThreatItems.addAll(dlls.get());
                    }
                    if (logons.isPresent()) {
                        relatedThreatItems.addAll(logons.get());
                    }

                    // Self-removal runs before the score filter. Either order gives the same list,
                    // because both only drop entries.
                    removeThreatItem(relatedThreatItems);

                    removeEqualOrHigherScoreItems(relatedThreatItems);

                    data=Optional.of(relatedThreatItems);
                } else {
                    data=Optional.of(relatedThreatItems);
                }    
            }
            return data; 
    };
    

    /**
     * Drops every entry equal to the selection, including copies added by several children.
     * Because it uses equals, a distinct object that compares equal is also removed.
     */
    private void removeThreatItem(List<ThreatItem> relatedThreatItems) {
        relatedThreatItems.removeIf((ThreatItem ti) -> ti.equals(selectedThreatItem));
    }
    

    /**
     * Returns the same supplier each time. The supplier reads the current selection and score
     * whenever it is invoked.
     */
    public final Supplier<Optional<List<ThreatItem>>> getRelatedDataSupplier() {
        return relatedDataSupplier;
    }

    public RelatedHostSupplier getRelatedHostSupplier() {
        return relatedHostSupplier;
    }

    public RelatedFilesSupplier getRelatedFilesSupplier() {
        return relatedFilesSupplier;
    }

   
    public RelatedUserDataSupplier getRelatedUserDataSupplier() {
        return relatedUserDataSupplier;
    }

    public RelatedProcessInstancesSupplier getRelatedProcessInstancesSupplier() {
        return relatedProcessInstancesSupplier;
    }


    public ConfigItemsSupplier getConfigItemsSupplier() {
        return configItemsSupplier;
    }
    
    public RelatedActiveConnectionsSupplier getActiveConnectionsSupplier() {
        return activeConnectionsSupplier;
    }

    public RelatedPortsSupplier getRelatedPortsSupplier() {
        return relatedPortsSupplier;
    }

    public RelatedUserAccessedDataSupplier getRelatedUserAccessedDataSupplier() {
        return relatedUserAccessedDataSupplier;
    }

    public RelatedLogonSessionSupplier getRelatedLogonSessionSupplier() {
        return relatedLogonSessionSupplier;
    }

    public RelatedDllsSupplier getRelatedDllsSupplier() {
        return relatedDllsSupplier;
    }


    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
        // The field must be assigned before propagation, because the helper pushes this field's
        // value to the children.
        setSelectedThreatItemToSuppliers();
    }

    public CTScore getUserSelectedScore() {
        return userSelectedScore;
    }

    public void setUserSelectedScore(CTScore userSelectedScore) {
        this.userSelectedScore = userSelectedScore;
    }

    

    /**
     * Builds a narrower list than the full supplier. Files and ports use their first-level
     * queries, and logon sessions are not included. It returns a plain list that is empty when
     * nothing is selected, where the supplier returns Optional.empty.
     */
    public List<ThreatItem> getFirstLevelRelatedThreatItems(){
        List<ThreatItem> relatedThreatItems = new ArrayList<>();
            if (Objects.nonNull(selectedThreatItem)) {
                // Users and host addresses return an empty list without querying any child.
                if ((selectedThreatItem instanceof CTUser)|| (selectedThreatItem instanceof CTHostAddress)) {
                    return relatedThreatItems;
                }
                // Uses the files child's first-level query, where the full supplier calls get.
                Optional<Pair<String, List<CTFile>>> relatedFilesPair = relatedFilesSupplier.getFirstLevel().get();
                Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider> relatedUserData = relatedUserDataSupplier.get().get();

                Optional<Pair<String, List<CTConfig>>> configItems = configItemsSupplier.get().get();
                Optional<List<CTWebArtifact>> webArtifacts = relatedWebArtifactSupplier.get().get();
                Optional<ActiveConnectionsWrapper> activeConnections = activeConnectionsSupplier.get().get();
                // Uses the ports child's first-level query, where the full supplier calls get.
                Optional<List<CTListeningPort>> ports = relatedPortsSupplier.getFirstLevel().get();
                Optional<Pair<String, List<CTProcessInstance>>> relatedProcessInstances = relatedProcessInstancesSupplier.getAll().get();
                Optional<Pair<String, List<CTUserAccessedData>>> relatedUserAccessedData = relatedUserAccessedDataSupplier.get().get();
                Optional<List<CTFile>> dlls = relatedDllsSupplier.get().get();

                // The user is added unconditionally here, with no early return for mounted drives
                // or registry entries. It therefore goes through the score filter below, unlike in
                // the full supplier.
                if (relatedUserData.isPresent() && relatedUserData.get().getUserSupplier().get().isPresent()) {
                    Optional<CTUser> user = relatedUserData.get().getUserSupplier().get();
                    relatedThreatItems.add(user.get());
                }

                if (relatedFilesPair.isPresent()) {
                    relatedThreatItems.addAll(relatedFilesPair.get().getValue());
                }
                if (configItems.isPresent()) {
                    relatedThreatItems.addAll(configItems.get().getValue());
                }
                if (ports.isPresent()) {
                    relatedThreatItems.addAll(ports.get());
                }
                if (activeConnections.isPresent()) {
                    relatedThreatItems.addAll(activeConnections.get().getActiveConnectionsList());
                }
                if (relatedProcessInstances.isPresent()) {
                    relatedThreatItems.addAll(relatedProcessInstances.get().getValue());
                }
                if (webArtifacts.isPresent()) {
                    relatedThreatItems.addAll(webArtifacts.get());
                }
                if (relatedUserAccessedData.isPresent()) {
                    relatedThreatItems.addAll(relatedUserAccessedData.get().getValue());
                }
                if (dlls.isPresent()) {
                    relatedThreatItems.addAll(dlls.get());
                }

                // Self-removal and score filtering run in the same order as in the full supplier.
                removeThreatItem(relatedThreatItems);
                
                removeEqualOrHigherScoreItems(relatedThreatItems);
               
            }
            return relatedThreatItems;
    }

    /**
     * An item is kept only when its significance compares strictly lower than the selected
     * score's. If the two compare equal, compareTo returns 0, and 0 >= 0 removes the item. If the
     * score is null, nothing is removed.
     */
    private void removeEqualOrHigherScoreItems(List<ThreatItem> relatedThreatItems) {
        if (Objects.nonNull(userSelectedScore)) {
            relatedThreatItems.removeIf((ThreatItem ti) -> (ti.getScore().getSignificance().compareTo(userSelectedScore.getSignificance()) >= 0));
        }
    }
}
