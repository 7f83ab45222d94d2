/*
 * Backs one row of a JavaFX ports table with observable values taken from a listening-port threat
 * item and, when there is one, the process that owns it. A normal row is built by getInstance with
 * one port, and its loadBackingThreatItem fills the port, address, protocol, well-known service
 * names and process fields. A grouping row is built from child rows, and updatePhantomRowData
 * merges their values into comma-joined strings, sums and unions. Port and process-name text are
 * also kept as pairs with the row's score, so score-aware cells can read both from one property.
 * Active connections are attached later through addActiveConnection and are handed out read-only.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.heuristics.PortMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.util.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PortTableEntry<T extends CTListeningPort>  extends ThreatItemTableEntry<T> {
    private final SimpleStringProperty portString = new SimpleStringProperty();
    private final SimpleStringProperty localIP = new SimpleStringProperty();
    private final SimpleStringProperty protocol = new SimpleStringProperty();
    private final SimpleLongProperty activeConnectionCount = new SimpleLongProperty(0);
    /**
     * Service descriptions looked up from the port number and protocol; they are held as a set, so
     * the same description appears once.
     */
    private final ObservableSet<String> serviceName = FXCollections.observableSet();
    private final ReadOnlyStringWrapper user = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper processName = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper processPath = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper processID = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper parentProcessID = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper arguments = new ReadOnlyStringWrapper();
    /**
     * One "name: path" string for each service hosted by the owning process; it is refilled on
     * each load and handed out only as a copy.
     */
    private final List<String> hostedSvcsList = new ArrayList<>();

    public SimpleObjectProperty<Pair<String, CTScore>> portNumberScoreStringProperty() {
        return this.portNumberScorePair;
    }

    public SimpleStringProperty portStringProperty() {
        return this.portString;
    }

    /**
     * Keeps the port text and its score pair in step: for port 443 the pair becomes ("443",
     * score), using the score held at the time of the call.
     */
    public final void setPortString(String _port) {
        this.portString.set(_port);
        this.portNumberScorePair.set(new Pair<>(_port, scoreProperty().get()));
    }

    /**
     * Updates the name and its score pair together so the two agree; the pair takes the score that
     * is current at the time of the call.
     */
    public final void setProcessName(String procName) {
        this.processName.set(procName);
        setProcessNameScorePair(procName, scoreProperty().get());
    }

    public final void setProcessNameScorePair(String processName, CTScore score) {
        this.processNameScorePair.set(new Pair<>(processName, score));
    }

    /**
     * Name/score and port/score pairs read by score-aware cells; in this class they are refreshed
     * only through setProcessName, setProcessNameScorePair and setPortString.
     */
    private final SimpleObjectProperty<Pair<String, CTScore>> processNameScorePair = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Pair<String, CTScore>> portNumberScorePair = new SimpleObjectProperty<>();

    public SimpleObjectProperty<Pair<String, CTScore>> processNameScorePairProperty() {
        return processNameScorePair;
    }

    public SimpleLongProperty activeConnectionCountProperty() {
        return activeConnectionCount;
    }

    public SimpleStringProperty localIPProperty() {
        return localIP;
    }

    public SimpleStringProperty protocolProperty() {
        return protocol;
    }

    public ObservableSet<String> serviceNameProperty() {
        return serviceName;
    }

    public ReadOnlyStringProperty getUserProperty() {
        return user.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty getProcessNameProperty() {
        return processName.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty getProcessArgumentsProperty() {
        return arguments.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty getProcessIDProperty() {
        return processID.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty getParentProcessIDProperty() {
        return parentProcessID.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty getProcessPathProperty() {
        return processPath.getReadOnlyProperty();
    }

    /**
     * Returns an unmodifiable snapshot, so a later reload does not change a list a caller already
     * holds, and callers cannot change the row's own list.
     */
    public List<String> hostedSvcsProperty() {
        return List.copyOf(hostedSvcsList);
    }

    /**
     * The active connections this port represents.
     */
    private final ObservableSet<ConnectionTableEntry.ActiveConnectionTableEntry> activeConnections =
            FXCollections.observableSet();

    public Set<ConnectionTableEntry.ActiveConnectionTableEntry> getActiveConnections() {
        return Collections.unmodifiableSet(activeConnections);
    }

    /**
     * Builds a single-port row; the load call fills the displayed properties, and a row built
     * without it would show empty values.
     */
    public static com.dorrolia.df.cybertriage.ui.models.PortTableEntry<CTListeningPort> getInstance(CTListeningPort listeningPort) {
        com.dorrolia.df.cybertriage.ui.models.PortTableEntry<CTListeningPort> instance
                = new com.dorrolia.df.cybertriage.ui.models.PortTableEntry(listeningPort);
        instance.loadBackingThreatItem(listeningPort);
        return instance;
    }

    /**
     * Builds a grouping row over existing rows and computes its merged values at once; the merge
     * casts each child to PortTableEntry, so the children must be port rows.
     */
    public static com.dorrolia.df.cybertriage.ui.models.PortTableEntry getInstance(
            Collection<? extends ThreatItemTableEntry<? extends ThreatItem>> items) {
        com.dorrolia.df.cybertriage.ui.models.PortTableEntry instance = new com.dorrolia.df.cybertriage.ui.models.PortTableEntry(items, true);
        instance.updatePhantomRowData();
        return instance;
    }

    private PortTableEntry(CTListeningPort listeningPort) {
        super((T) listeningPort);
    }

    /**
     * Key made of a port number and a process ID; it is equal and hashed on both values, and
     * ordered by port first and then by process ID.
     */
    public static class PortProcessID implements Comparable<PortProcessID> {

        private final long portNumber;
        private final long processId;

        /**
         * The process ID arrives as text and is parsed here; null, or text that is not a whole
         * number, makes Long.valueOf throw NumberFormatException.
         */
        public PortProcessID(long portNumber, String processId) {
            this.portNumber = portNumber;
            this.processId = Long.valueOf(processId);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }

            PortTableEntry.PortProcessID rhs = (PortTableEntry.PortProcessID) obj;
            return new EqualsBuilder()
                    .append(processId, rhs.processId)
                    .append(portNumber, rhs.portNumber)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(processId)
                    .append(portNumber)
                    .toHashCode();
        }

        /**
         * Example: port 80 against port 443 gives 80 - 443 = -363, so port 80 sorts first; with
         * equal ports the process IDs decide, so PID 10 against PID 4 gives 6. Each difference is
         * cast to int.
         */
        @Override
        public int compareTo(PortTableEntry.PortProcessID o) {
            if ((o.portNumber - this.portNumber) == 0) {
                return (int) (processId - o.processId);
            } else {
                return (int) (portNumber - o.portNumber);
            }
        }


    }

    /**
     * Handles updating the backing threat item values for this object.
     */
    @Override
    public boolean loadBackingThreatItem(T item) {
        // Fills the row only when the superclass accepts the item; otherwise nothing here changes
        // and false is returned.
        if (super.loadBackingThreatItem(item)) {
            setPortString("" + item.getLocalPort());
            processID.set(String.valueOf(getBackingThreatItem().getPID()));
            localIP.set(item.getLocalIP());
            // Protocol text is the upper-cased connection type plus a suffix for IPv6, so "tcp" on
            // IPv6 becomes "TCP (v6)"; this same string is passed to the service lookup below.
            protocol.set(item.getConnectionType().toUpperCase(Locale.ENGLISH) + (item.isIPV6() ? " (v6)" : ""));

            // Each matching port record becomes "description (name)"; distinct and the set
            // collector drop repeats before they are added to the observable set.
            serviceName.addAll(PortMapper.INSTANCE.getPortRecords(item.getLocalPort(), protocol.get()).stream()
                    .map(pR -> {
                        return pR.getDescription() + " (" + pR.getName() + ")";
                    }).distinct()
                    .collect(Collectors.toSet()));

            // Process fields are reset before the process is read, so a reload for a port with no
            // process does not keep the previous process's values.
            processName.set("");
            user.set("");
            processPath.set("");
            arguments.set("");
            hostedSvcsList.clear();

            Optional<CTProcessInstance> ctProcessOpt = getBackingThreatItem().getProcess();
            if (ctProcessOpt.isPresent()) {
                CTProcessInstance ctProcess = ctProcessOpt.get();

                user.set(ctProcess.getUserInfo());
                // The shown name is the display name followed by a space and the arguments when
                // present, so "svchost.exe" with "-k netsvcs" gives "svchost.exe -k netsvcs"; the
                // arguments also go into their own property below.
                setProcessName(ctProcess.getDisplayName() + (ctProcess.getArguments().isPresent()
                        ? " " + ctProcess.getArguments().get() : ""));
                parentProcessID.set(String.valueOf(ctProcess.getPPID()));
                ctProcess.getArguments().ifPresent((String args) -> {
                    arguments.set(args);
                });

                // An empty path falls back to the display name, so the path column is not blank.
                String path = ctProcess.getPath();
                if (path.isEmpty()) {
                    processPath.set(ctProcess.getDisplayName());
                } else {
                    processPath.set(ctProcess.getPath());
                }

                // Each hosted service is written as "name: path"; the list was already cleared
                // above, so a process with no hosted services leaves it empty.
                Optional<Map<String, CTProcessInstance>> optHostedSvcs = ctProcess.getHostedServices();
                if (optHostedSvcs.isPresent()) {
                    Map<String, CTProcessInstance> hostedSvcs = optHostedSvcs.get();
                    List<String> svcsList = new ArrayList<>();
                    hostedSvcs.forEach((svcName, svc) -> {
                        svcsList.add(svcName + ": " + svc.getPath());
                    });
                    hostedSvcsList.clear();
                    hostedSvcsList.addAll(svcsList);
                }
            } else {
                // With no process object the name shows the state instead: a PID of -1 gives "[Not
                // Running]", and any other PID, such as 1234, gives "PID: 1234 [Not Running] "
                // with a trailing space.
                setProcessName(getBackingThreatItem().getPID() == -1 ? "[Not Running]" : String.format("PID: %s [Not Running] ", String.valueOf(getBackingThreatItem().getPID())));
            }
            return true;
        } else {
            return false;
        }
    }

    private PortTableEntry(Collection<? extends ThreatItemTableEntry<?>> items, boolean isPhantomRoot) {
        super(items, isPhantomRoot);
    }

    @Override
    protected void updatePhantomRowData() {
        super.updatePhantomRowData();
        updateDescription("");

        // Port text is the distinct child ports in child order, so children on 80, 80 and 443 give
        // "80, 443".
        this.setPortString(getChildEntries().stream()
                .map(item -> ((PortTableEntry) item).portString.get())
                .distinct().collect(Collectors.joining(", "))
        );

        // Protocols come from the children's raw connection types, upper-cased and collected into
        // a set; each appears once, but the join order follows the set's iteration, not child
        // order.
        Set<String> protocols = getChildEntries().stream()
                .map(cItem -> ((CTListeningPort) cItem.getBackingThreatItem()).getConnectionType().
                        toUpperCase(Locale.ENGLISH)).collect(Collectors.toSet())
                ;
        protocol.set(protocols.stream().map(p -> p.replaceAll("\\(v6\\)", "").trim()).collect(Collectors.joining(", ")));

        localIP.set(getChildEntries().stream()
                .map(item -> ((PortTableEntry) item).localIP.get())
                .distinct().sorted().collect(Collectors.joining(", "))
        );

        // The group's connection count is the sum of the children's counts, so counts of 2, 0 and
        // 5 give 7.
        activeConnectionCount.set(getChildEntries().stream().collect(Collectors.summingLong(i -> ((PortTableEntry) i).activeConnectionCount.get())));

        setProcessName(getChildEntries().stream().map(item -> ((PortTableEntry) item).processName.get())
                .distinct().collect(Collectors.joining(", "))
        );

        // The name becomes the first child's name in lower case with the child count twice, so
        // three children whose first is "Svchost.exe" give "svchost.exe (3/3)"; an empty child
        // list makes get(0) throw.
        setProcessName(((PortTableEntry) getChildEntries().get(0)).processName.get().toLowerCase() + " (" + getChildEntries().size() + "/" + getChildEntries().size() + ")");

        user.set(getChildEntries().stream()
                .map(item -> ((PortTableEntry) item).user.get())
                .distinct().collect(Collectors.joining(", "))
        );

        processPath.set(getChildEntries().stream()
                .map(item -> ((PortTableEntry) item).processPath.get())
                .distinct().collect(Collectors.joining(", "))
        );

        // Service names are the union of every child's set, added to the group's own set.
        serviceName.addAll((Set<String>) getChildEntries().stream()
                .flatMap(item -> ((PortTableEntry<?>) item).serviceName.stream())
                .collect(Collectors.toSet())
        );
    }

    @Override
    public String getEntryType() {
        return "port";
    }

    /**
     * Adds to the set behind getActiveConnections; adding an entry already present leaves the set
     * unchanged, and activeConnectionCount is not touched here.
     */
    public void addActiveConnection(ConnectionTableEntry.ActiveConnectionTableEntry value) {
        activeConnections.add(value);
    }
}
