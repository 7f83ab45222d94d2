/*
 * Loads every view FXML of the UI on the JavaFX thread and checks the controller that each load
 * produced; a second test checks that the host review's navigation menu and the table keys match
 * one for one. Setup registers the NetBeans URL handlers, starts JavaFX, puts a SQLite database in
 * a temp folder and installs a licence. The views stream pairs a name with a Callable that loads
 * one view and returns its controller. The load test runs each Callable through TestFx.onFx and
 * records a message for every view that threw or left an @FXML field null. It then fails once with
 * all the messages, so one broken view does not hide the others.
 */
package com.dorrolia.df.cybertriage.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.AboutWindow;
import com.dorrolia.df.cybertriage.ItemTypeFilter;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.httpclient.ssl.CertificateController;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.ui.controls.*;
import com.dorrolia.df.cybertriage.ui.graphview.FXProcessNode;
import com.dorrolia.df.cybertriage.ui.graphview.FXThreatNode;
import com.dorrolia.df.cybertriage.ui.views.*;
import com.dorrolia.df.cybertriage.ui.views.home.*;
import com.dorrolia.df.cybertriage.ui.widgets.*;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.controls.DefaultTableControl;
import com.dorrolia.df.cybertriage.ui.widgets.filters.*;
import com.dorrolia.df.cybertriage.ui.widgets.sequencer.EventSequencer;
import com.dorrolia.df.cybertriage.ui.widgets.watchlist.WatchlistDialogContent;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.netbeans.ProxyURLStreamHandlerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every view FXML loaded the way the program loads it: through the constructor of a control that is
 * its own root and controller, through setController, or through its fx:controller. The constructors
 * only log a failed load, so the check is that each @FXML field of the controller got injected; one
 * test loads them all and names every view that failed.
 */
public class ViewFxmlLoadTest {

    @TempDir
    static Path contentDir;

    @BeforeAll
    static void start() throws Exception {
        // Branding reads the window icons through NetBeans' nbresloc: URLs, as in the running
        // platform.
        ProxyURLStreamHandlerFactory.register();
        // JavaFX must be running before any view is built through TestFx.onFx.
        TestFx.start();
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        // The provider may already have been set up by an earlier test in the same JVM, so it is
        // initialized only when it is missing.
        if (CoreDatabaseProvider.get() == null) {
            CoreDatabaseProvider.initialize();
        }
        // Views that read licence features while they are built find this licence in place.
        useLicense(LicenseManager.getInstance());
    }

    /**
     * Puts a paid stand-alone licence in place, the way the licence check leaves one after it passed.
     */
    public static void useLicense(LicenseManager manager) throws Exception {
        // Turns on the analytics and malware scan features and leaves the second map empty.
        TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true, "supportsMalwareScan", true), Map.of()));
    }

    /**
     * Nothing is loaded here: each Callable runs later on the FX thread, and the order in this
     * list is the order in which failures are reported.
     */
    static Stream<Map.Entry<String, Callable<Object>>> views() {
        // A Callable rather than a Stage, so each view that needs an owner gets a new Stage made
        // inside its own Callable, on the FX thread where JavaFX requires a Stage to be created.
        Callable<Stage> stage = Stage::new;
        // Three ways of loading are covered: a control's constructor that loads its own FXML, an
        // explicit loader with a controller factory, and page() for wizard pages that name their
        // fx:controller.
        return Stream.of(
                view("AboutWindow", AboutWindow::new),
                view("ItemTypeFilter", ItemTypeFilter::new),
                view("Certificate", () -> {
                    // The factory answers every controller request with a new
                    // CertificateController, so the controller that gets checked is the one
                    // FXMLLoader injected into.
                    FXMLLoader loader = new FXMLLoader(CertificateController.class.getResource("Certificate.fxml"));
                    loader.setControllerFactory(type -> new CertificateController());
                    loader.load();
                    return loader.getController();
                }),
                page("LandingPageContainer"), page("EvalExperience"), page("CollectFileContentContainer"),
                page("HomeScreen"), page("RecentIncidents"), page("NewSessionSelection"), page("ScanTypeSelection"),
                page("CollectionDetails"), page("CollectionFileDetails"), page("LaunchStatusScreen"),
                page("OpenIncidents"), page("OpenSessions"), page("AllHosts"),
                view("Footer", Footer::new),
                view("IncidentDashboard", IncidentDashboard::new),
                view("ExtractToolsDialog", ExtractToolsDialog::new),
                view("SessionReview", SessionReview::getInstance),
                view("OptionsView", OptionsView::new),
                view("UpgradingView", () -> new UpgradingView(1L)),
                view("CollectionDetailsView", () -> new CollectionDetailsView(stage.call())),
                view("DashboardView", () -> new DashboardView(stage.call())),
                view("LogonsHelpPopOverView", LogonsHelpPopOverView::new),
                view("ProcessesPopOverView", ProcessesPopOverView::new),
                view("UserPopOverView", UserPopOverView::new),
                view("CollectionTypePopOverView", CollectionTypePopOverView::new),
                view("MalwareScanResultPane", MalwareScanResultPane::new),
                page("NewIncident"), page("MalwareScanSelection"),
                view("InboundLogonSummaryView", () -> new InboundLogonSummaryView(stage.call())),
                view("OutgoingLogonSummaryView", () -> new OutgoingLogonSummaryView(stage.call())),
                view("ContentView", () -> new ContentView(stage.call(), new EventBus())),
                view("FileControl", FileControl::new),
                view("UserControl", UserControl::new),
                view("SplitPaneControl", () -> new SplitPaneControl("Title", "fileIcon", "Description", new EventBus())),
                view("CommentControl", CommentControl::new),
                view("RecommendThreatControl", RecommendThreatControl::new),
                view("FilteredItemViewControl", () -> new FilteredItemViewControl(new ThreatTable("Bad"), "host", 0L, Optional.empty(), stage.call())),
                view("ProcessControl", ProcessControl::new),
                view("UserScoreAdjustmentControl", UserScoreAdjustmentControl::new),
                view("RelatedDataControl", RelatedDataControl::new),
                view("FXProcessNode", FXProcessNode::new),
                view("FXThreatNode", FXThreatNode::new),
                view("ActiveConnectionTable", () -> new ActiveConnectionTable(stage.call())),
                view("ActiveConnectionsPane", ActiveConnectionsPane::new),
                view("CorrelationDetailsPane", CorrelationDetailsPane::new),
                view("DNSEntryTable", () -> new DNSEntryTable(stage.call())),
                view("DetailsViewPane", () -> new DetailsViewPane(true)),
                view("DllPane", DllPane::new),
                view("ErrorsTableView", ErrorsTableView::new),
                view("FileAnalysisResultPane", FileAnalysisResultPane::new),
                view("FileTable", () -> new FileTable(stage.call())),
                view("HostDetailsPane", HostDetailsPane::new),
                view("LoginEventsPane", () -> new LoginEventsPane(new AvailableContextMenu(true, true, true), RelativeDirection.INCOMING, false)),
                view("LogonSessionPane", LogonSessionPane::new),
                view("LogonSessionsDetailsInbound", () -> new LogonSessionsDetailsInbound(stage.call())),
                view("LogonSessionsDetailsOutbound", () -> new LogonSessionsDetailsOutbound(stage.call())),
                view("NetworkShareTable", () -> new NetworkShareTable(stage.call())),
                view("NetworkSharesPane", NetworkSharesPane::new),
                view("OsConfigSettingTable", () -> new OsConfigSettingTable(stage.call())),
                view("PEHeaderPane", PEHeaderPane::new),
                view("PortsPane", PortsPane::new),
                view("PortsTable", () -> new PortsTable(stage.call())),
                view("ProcessTable", () -> new ProcessTable(stage.call())),
                view("ProcessTreePane", ProcessTreePane::new),
                view("ProcessVisualTree", ProcessVisualTree::new),
                view("RegistryEntryTable", () -> new RegistryEntryTable(stage.call())),
                view("ScheduledTasksTable", ScheduledTasksTable::new),
                view("SearchTable", SearchTable::new),
                view("SourcesPane", SourcesPane::new),
                view("StartupItemTable", () -> new StartupItemTable(stage.call())),
                view("StartupItemsPane", StartupItemsPane::new),
                view("StringsPane", StringsPane::new),
                view("ThreatAnalysisResultsPane", ThreatAnalysisResultsPane::new),
                view("ThreatTable", () -> new ThreatTable("Bad")),
                view("TimelineTable", () -> new TimelineTable(stage.call())),
                view("UserAccessedDataPane", UserAccessedDataPane::new),
                view("UserAccessedDataTable", () -> new UserAccessedDataTable(stage.call())),
                view("UserTable", UserTable::new),
                view("VisualPane", VisualPane::new),
                view("WebArtifactTable", () -> new WebArtifactTable(stage.call())),
                view("DefaultTableControl", DefaultTableControl::new),
                view("EventSequencer", () -> new EventSequencer(event -> { })),
                view("WatchlistDialogContent", () -> new WatchlistDialogContent(WatchlistEntry.WatchlistType.Badlist, new Button())),
                view("AccountsFilter", AccountsFilter::new),
                view("DefaultItemFilter", DefaultItemFilter::new),
                view("FileBrowserFilter", FileBrowserFilter::new),
                view("ProgramRunFilter", ProgramRunFilter::new),
                view("RemoteLoginFilter", RemoteLoginFilter::new),
                view("ScheduledTasksFilter", ScheduledTasksFilter::new),
                view("StartupItemsFilter", StartupItemsFilter::new),
                view("TimelineFilter", TimelineFilter::new),
                view("UserAccessedDataFilter", UserAccessedDataFilter::new),
                view("WebArtifactFilter", WebArtifactFilter::new));
    }

    /**
     * Only pairs the name with the loader so that a failure can be reported by name; the Callable
     * is not run here.
     */
    private static Map.Entry<String, Callable<Object>> view(String name, Callable<Object> controller) {
        return Map.entry(name, controller);
    }

    /**
     * A wizard page, loaded from the landing page's package with its fx:controller.
     */
    private static Map.Entry<String, Callable<Object>> page(String name) {
        // The loader is made inside the Callable, so the FXML is read only when the test runs it
        // on the FX thread.
        return view(name, () -> {
            // Resolves name + ".fxml" next to LandingPageContainer; a missing file leaves the
            // loader without a location, and its load throws, which is reported as "did not load".
            FXMLLoader loader = new FXMLLoader(LandingPageContainer.class.getResource(name + ".fxml"));
            loader.load();
            return loader.getController();
        });
    }

    @Test
    void everyViewLoadsWithItsController() {
        // Failures are collected rather than asserted one view at a time, so a single run names
        // every broken view.
        List<String> failures = new ArrayList<>();
        views().forEach(view -> {
            try {
                Object controller = TestFx.onFx(view.getValue());
                // A null controller is reported as missing "the controller" instead of being
                // passed to emptyFields.
                List<String> missing = controller == null ? List.of("the controller") : emptyFields(controller);
                if (!missing.isEmpty()) {
                    failures.add(view.getKey() + ".fxml left these fields empty: " + missing);
                }
            } catch (Exception ex) {
                // Any exception, whether from a constructor, the FXML itself or the reflection in
                // emptyFields, becomes one failure line that carries the view's name.
                failures.add(view.getKey() + " did not load: " + ex);
            }
        });
        // Fails only when at least one view failed, with one line per view in the message.
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }

    private static List<String> emptyFields(Object controller) throws IllegalAccessException {
        List<String> missing = new ArrayList<>();
        // The walk ends at the first class whose name lacks the com.dorrolia prefix, so JavaFX and
        // JDK base classes are never inspected.
        for (Class<?> type = controller.getClass(); type.getName().startsWith("com.dorrolia"); type = type.getSuperclass()) {
            // The walk also ends at ContentDataLoader, so its fields and those of its superclasses
            // go unchecked.
            if (type == ContentDataLoader.class) {
                break;
            }
            for (Field field : type.getDeclaredFields()) {
                // FXMLLoader may inject fields named resources and location (the ResourceBundle
                // and the URL); they are not nodes of the FXML, so they are skipped.
                if (field.isAnnotationPresent(FXML.class) && !field.getName().equals("resources") && !field.getName().equals("location")) {
                    // Needed because @FXML fields are usually private.
                    field.setAccessible(true);
                    if (field.get(controller) == null) {
                        missing.add(field.getName());
                    }
                }
            }
        }
        return missing;
    }

    /**
     * The host review jumps to a table by the id of its menu button, so every table key must name
     * one button of the navigation menu, and every button must be a table key.
     */
    @Test
    void everyTableKeyHasItsMenuButton() throws Exception {
        // A bare Object is the controller, so only the markup is loaded and the real controller is
        // never built; the toggle group is read from the loader's namespace by its fx:id.
        List<String> buttonIds = TestFx.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(SessionReview.class.getResource("SessionReview.fxml"));
            loader.setController(new Object());
            loader.load();
            return ((ToggleGroup) loader.getNamespace().get("navigationMenu")).getToggles().stream()
                    .map(toggle -> ((RadioButton) toggle).getId()).collect(Collectors.toList());
        });
        // The table id of every ActivateTableViewEvent.Key, in declaration order.
        List<String> keyIds = Arrays.stream(ActivateTableViewEvent.Key.values())
                .map(ActivateTableViewEvent.Key::getTableId).collect(Collectors.toList());
        // Both lists are sorted before they are compared, so order does not matter, but a
        // duplicate or a missing id on either side fails; for example keys [a, b] against buttons
        // [a, a, b] fail.
        assertEquals(keyIds.stream().sorted().collect(Collectors.toList()), buttonIds.stream().sorted().collect(Collectors.toList()));
        // Also checks the reverse mapping: fromId must turn each button id back into the key whose
        // table id is that same id.
        buttonIds.forEach(id -> assertEquals(id, ActivateTableViewEvent.Key.fromId(id).getTableId()));
    }

}
