/*
 * Checks the rows of the ports table built from listening ports that the ingest would read. One
 * collection is set up once for the whole class, and the `port` helper builds each port on it. The
 * tests cover the values a single row shows, the grouping and filtering that
 * `TreeTableHelper.updateTreeStructure` produces, and how a selection survives a rebuild. They
 * also check that a connection counted on a loader thread reaches a shown row on the FX thread.
 */
package com.dorrolia.df.cybertriage.ui.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.data.PortItems;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rows of the ports table: a listening port of a collection shown with its protocol, its
 * process and the services that the IANA port registry (service-names-port-numbers.csv) names for
 * its port and protocol; and the ports of one process grouped under one row, as PortsTable builds
 * its tree through TreeTableHelper.
 */
class PortTableEntryTest {

    @TempDir
    static Path contentDir;

    /**
     * Set once in `start` and shared by every port the helper builds, so each test works in the
     * same collection.
     */
    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void aPortRowNamesTheRegisteredServicesOfItsPortAndProtocol() {
        // A PID of -1 gives no process, and the row shows "[Not Running]" in place of a process
        // name.
        PortTableEntry<CTListeningPort> smb = PortTableEntry.getInstance(port("tcp", 445, -1));
        assertEquals("445", smb.portStringProperty().get());
        assertEquals("TCP", smb.protocolProperty().get());
        // The names come from the registry entries for port 445 over TCP, formatted as the
        // description with the short name in brackets.
        assertEquals(Set.of("Microsoft-DS (microsoft-ds)"), smb.serviceNameProperty());
        assertEquals("[Not Running]", smb.getProcessNameProperty().get());

        // of the services registered on port 80 only http is shown
        assertEquals(Set.of("World Wide Web HTTP (http)"), PortTableEntry.getInstance(port("tcp", 80, 4012)).serviceNameProperty());
        // UDP 53 is looked up on its own, and it yields the DNS service name.
        assertEquals(Set.of("Domain Name Server (domain)"), PortTableEntry.getInstance(port("udp", 53, 4012)).serviceNameProperty());
        // The lookup needs both the port and the protocol to match, so UDP 445 gets no name even
        // though TCP 445 has one.
        assertEquals(Set.of(), PortTableEntry.getInstance(port("udp", 445, 4012)).serviceNameProperty());
        // With a PID but no process of that PID in the collection, the row reads "PID: 4012 [Not
        // Running] ", trailing space included.
        assertEquals("PID: 4012 [Not Running] ", PortTableEntry.getInstance(port("udp", 53, 4012)).getProcessNameProperty().get());
    }

    @Test
    void portsOfOneProcessShareAGroupRowWhoseListenerSeesTheFilteredPorts() throws Exception {
        // A `LinkedHashMap` keeps the insertion order, so the first tree row is the svchost group.
        Map<String, List<PortTableEntry<CTListeningPort>>> byProcess = new LinkedHashMap<>();
        byProcess.put("svchost.exe", List.of(PortTableEntry.getInstance(port("tcp", 135, 4012)),
                PortTableEntry.getInstance(port("tcp", 445, 4012))));
        byProcess.put("spoolsv.exe", List.of(PortTableEntry.getInstance(port("tcp", 9100, 5120))));
        List<Integer> shownInGroup = new ArrayList<>();

        TreeTableView<PortTableEntry<CTListeningPort>> table = TestFx.onFx(() -> {
            TreeTableView<PortTableEntry<CTListeningPort>> tree = new TreeTableView<>();
            // The selection list is empty, the factory builds a group entry from a process's
            // entries, and the optional listener records how many children a group row shows.
            TreeTableHelper.updateTreeStructure(tree, byProcess, List.of(),
                    (process, entries) -> PortTableEntry.getInstance(entries),
                    Optional.of(group -> shownInGroup.add(group.getChildren().size())));
            return tree;
        });

        List<TreeItem<PortTableEntry<CTListeningPort>>> rows = TestFx.onFx(() -> List.copyOf(table.getRoot().getChildren()));
        // svchost has two ports and becomes a group row, while spoolsv has a single port whose
        // entry sits on its top-level row directly.
        assertEquals(2, rows.size());
        assertEquals(List.of("135", "445"), TestFx.onFx(() -> rows.get(0).getChildren().stream().map(r -> r.getValue().portStringProperty().get()).toList()));
        assertEquals("9100", rows.get(1).getValue().portStringProperty().get());

        // Filtering out port 445 leaves the svchost group with one visible child.
        TestFx.onFx(() -> {
            ((SortableTreeItem<PortTableEntry<CTListeningPort>>) table.getRoot())
                    .setPredicate(TreeItemPredicate.create(entry -> !"445".equals(entry.portStringProperty().get())));
            return null;
        });
        // The listener ran exactly once, after the filter, and saw one child. It was not called
        // while the tree was first built.
        assertEquals(List.of(1), shownInGroup);
    }

    @Test
    void aRepaintReselectsTheSelectedPort() throws Exception {
        CTListeningPort rpc = port("tcp", 135, 4012);
        // Each port gets its own record id before its entry is built.
        rpc.setRecordId(1L);
        CTListeningPort printer = port("tcp", 9100, 5120);
        printer.setRecordId(2L);
        Map<String, List<PortTableEntry<CTListeningPort>>> byProcess = new LinkedHashMap<>();
        byProcess.put("svchost.exe", List.of(PortTableEntry.getInstance(rpc)));
        byProcess.put("spoolsv.exe", List.of(PortTableEntry.getInstance(printer)));

        List<String> selected = TestFx.onFx(() -> {
            TreeTableView<PortTableEntry<CTListeningPort>> tree = new TreeTableView<>();
            TreeTableHelper.updateTreeStructure(tree, byProcess, List.of(), (process, entries) -> PortTableEntry.getInstance(entries));
            // The 9100 port is the only port of spoolsv, so its row is a direct child of the root
            // and can be selected there.
            tree.getSelectionModel().select(tree.getRoot().getChildren().stream()
                    .filter(row -> "9100".equals(row.getValue().portStringProperty().get())).findFirst().get());
            // a repaint hands over the table's own selection list, as the tables do
            TreeTableHelper.updateTreeStructure(tree, byProcess, tree.getSelectionModel().getSelectedItems(),
                    (process, entries) -> PortTableEntry.getInstance(entries));
            return tree.getSelectionModel().getSelectedItems().stream().map(row -> row.getValue().portStringProperty().get()).toList();
        });
        assertEquals(List.of("9100"), selected);
    }

    @Test
    void aConnectionLoadedAfterItsShownPortCountsOnTheFxThread() throws Exception {
        PortItems ports = new PortItems();
        CTListeningPort https = port("tcp", 443, 4012);
        https.setRecordId(1L);
        // The port is processed first, so its row exists before the connection arrives.
        ports.process(https);
        PortTableEntry<CTListeningPort> row = ports.getItems().get(0);
        // the ports table shows the row: its cells follow the count on the FX thread
        List<Boolean> countChangedOnFx = new ArrayList<>();
        // Each change of the count records whether it happened on the FX thread.
        row.activeConnectionCountProperty().addListener((value, before, after) -> countChangedOnFx.add(Platform.isFxApplicationThread()));

        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(FieldName.TYPE.toString(), "activeNetworkConnection");
        properties.put(FieldName.CONNECTION_TYPE.toString(), "tcp");
        properties.put(FieldName.LOCAL_IP.toString(), "0.0.0.0");
        properties.put(FieldName.LOCAL_PORT.toString(), 443);
        properties.put(FieldName.REMOTE_IP.toString(), "10.1.2.3");
        properties.put(FieldName.REMOTE_PORT.toString(), 50123);
        properties.put(FieldName.PID.toString(), 4012);
        // the loader thread processes the connection
        ports.process(ThreatFactory.get(DataTypeName.NW_CONNECTION_DESCRIPTOR).newThreatItem(properties));

        // The count is read through a task queued on the FX thread, so it runs after the update
        // posted there by the connection.
        assertEquals(1, TestFx.onFx(() -> row.activeConnectionCountProperty().get()).intValue());
        // There was exactly one change, and it ran on the FX thread.
        assertEquals(List.of(true), countChangedOnFx);
    }

    /**
     * A listening port as the ingest reads it, with no process of that PID in the collection.
     */
    private static CTListeningPort port(String protocol, int number, int pid) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(FieldName.TYPE.toString(), "listeningPort");
        properties.put(FieldName.CONNECTION_TYPE.toString(), protocol);
        properties.put(FieldName.LOCAL_IP.toString(), "0.0.0.0");
        properties.put(FieldName.LOCAL_PORT.toString(), number);
        properties.put(FieldName.PID.toString(), pid);
        // A record of type "listeningPort" is built as a `CTListeningPort`, which is what this
        // cast relies on.
        return (CTListeningPort) ThreatFactory.get(DataTypeName.NW_CONNECTION_DESCRIPTOR).newThreatItem(properties);
    }
}
