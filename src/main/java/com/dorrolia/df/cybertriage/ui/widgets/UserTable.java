/*
 * Shows the user accounts of a collection in a sortable JavaFX table with its own filter panel,
 * search field, CSV export and help pop-over. The constructor loads UserTable.fxml with this
 * object as controller, and the loader then calls initialize, which wires columns, sorting,
 * buttons and control bindings. The paint job copies the current UserQueryConstraints into the
 * filter controls and then refreshes the table. A refresh keeps only entries that pass every
 * constraint, then wraps them in a FilteredList tied to the search field and a SortedList tied to
 * the table's sort order. The constraints object is shared by the button handlers, the filtering
 * code and tear-down, which sets it back to null.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountAdminPriv;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountType;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.models.UserTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.views.UserPopOverView;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.ui.widgets.filters.AccountsFilter;
import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;
import org.openide.util.Exceptions;
import org.sleuthkit.datamodel.OsAccountInstance.OsAccountInstanceType;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the view's root pane, table, data-load task id, paint job and CSV rows to the
 * ContentDataLoader base class, and keeps its own filter state in UserQueryConstraints.
 */
public class UserTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserTable.class.getName());

    @FXML
    private CheckBox accessedObsActCombo;
    @FXML
    private TableColumn<UserTableEntry, String> accountTypeColumn;
    @FXML
    private CheckComboBox<AccountType> accountTypeCombo;
    @FXML
    private HBox accountTypeHbox;
    @FXML
    private TableColumn<UserTableEntry, String> adminPrivColumn;
    @FXML
    private AnchorPane containerAnchorPane;
    @FXML
    private StackPane containerStackPane;
    @FXML
    private ComboBox<DateFilterOption> dateCombo;
    @FXML
    private Label disclaimerMessageLabel;
    @FXML
    private FlowPane disclaimerPane;
    @FXML
    private Hyperlink dismiss;
    @FXML
    private Button downloadCSVButton;
    @FXML
    private TextField dtlSearchField;
    @FXML
    private StackPane dtlSearchIcon;
    @FXML
    private HBox dtlSearchTopElement;
    @FXML
    private TableColumn<UserTableEntry, ZonedDateTime> earliestActivityColumn;
    @FXML
    private CheckBox hideDisabledAccountsCheckBox;
    @FXML
    private HBox hideDisabledAccountsHbox;
    @FXML
    private HBox hideHbox;
    @FXML
    private HBox hideNonAdminAccountsHbox;
    @FXML
    private CheckBox hideNonexistentAccountsCheckBox;
    @FXML
    private HBox hideNonexistentAccountsHbox;
    @FXML
    private CheckBox hideStandardAccountsCheckBox;
    @FXML
    private HBox hideStandardAccountsHbox;
    @FXML
    private VBox hideVbox;
    @FXML
    private CheckBox hidenonAdminAccountsCheckBox;
    @FXML
    private TableColumn<UserTableEntry, String> instanceTypeColumn;
    @FXML
    private TableColumn<UserTableEntry, String> isDisabledColumn;
    @FXML
    private TableColumn<UserTableEntry, ZonedDateTime> lastActivityColumn;
    @FXML
    private CheckBox launchedObsActCombo;
    @FXML
    private Button nextBtn;
    @FXML
    private HBox observedActionsHbox;
    @FXML
    private HBox observedActionsHbox1;
    @FXML
    private HBox observedActionsHbox11;
    @FXML
    private HBox observedActionsHbox111;
    @FXML
    private VBox observedActionsVbox;
    @FXML
    private Label pageDetailsLbl;
    @FXML
    private Button previousBtn;
    @FXML
    private CheckBox referencedObsActCombo;
    @FXML
    private Button resetActionButton;
    @FXML
    private Button searchActionButton;
    @FXML
    private ScrollPane searchControlContainer;
    @FXML
    private HBox searchControlsHbox;
    @FXML
    private CheckBox showOnlySuspiciousItemsCheckbox;
    @FXML
    private HBox showSuspOnlyHbox;
    @FXML
    private HBox timeHbox;
    @FXML
    private Label titleLabel;
    @FXML
    private TableColumn<UserTableEntry, Pair<String, CTScore>> userIdColumn;
    @FXML
    private TableView<UserTableEntry> userTable;
    @FXML
    private ImageView helpImageView;

    /**
     * Instance types chosen in an external filter; this class only adds to it, and setFilterSource
     * may swap it for the set owned by an AccountsFilter so both share one set object.
     */
    private Set<OsAccountInstanceType> accountInstanceTypeFilterSet = new HashSet<>();

    /**
     * Entries that passed the constraint checks in the latest refresh, before the search-text
     * filter and sorting; it stays null until the first refresh runs on the FX thread and is
     * replaced whole by each later one.
     */
    private ObservableList<UserTableEntry> userEntriesList;
    /**
     * Null until initFilterView, search or reset creates it, and null again after tearDown;
     * volatile because it is written by UI handlers and read by filtering code that can run off
     * the FX thread.
     */
    private volatile UserQueryConstraints userQueryConstraints = null;

    /**
     * Bound both ways to the suspicious-only checkbox; while true it disables the other filter
     * groups, because the significance test then decides every row by itself.
     */
    private SimpleBooleanProperty showOnlySuspiciousItems = new SimpleBooleanProperty(false);

    /**
     * Domains of system and virtual accounts
     */
    private final Set<String> SYSTEM_VIRTUAL_ACCOUNTS = Set.of("NT AUTHORITY", "NT SERVICE", "IIS APPPOOL",
            "NT VIRTUAL MACHINE", "NT TASK", "WINDOW MANAGER", "WINRM VIRTUAL USERS", "FONT DRIVER HOST");

    /**
     * Built on the first help click and reused on later clicks.
     */
    private PopOver helpPopOver;
       
    @FXML
    void initialize() {
        assert accessedObsActCombo != null : "fx:id=\"accessedObsActCombo\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert accountTypeColumn != null : "fx:id=\"accountTypeColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert accountTypeCombo != null : "fx:id=\"accountTypeCombo\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert accountTypeHbox != null : "fx:id=\"accountTypeHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert adminPrivColumn != null : "fx:id=\"adminPrivColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert containerAnchorPane != null : "fx:id=\"containerAnchorPane\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert containerStackPane != null : "fx:id=\"containerStackPane\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert dateCombo != null : "fx:id=\"dateCombo\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert disclaimerMessageLabel != null : "fx:id=\"disclaimerMessageLabel\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert disclaimerPane != null : "fx:id=\"disclaimerPane\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert dismiss != null : "fx:id=\"dismiss\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert downloadCSVButton != null : "fx:id=\"downloadCSVButton\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert dtlSearchField != null : "fx:id=\"dtlSearchField\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert dtlSearchIcon != null : "fx:id=\"dtlSearchIcon\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert dtlSearchTopElement != null : "fx:id=\"dtlSearchTopElement\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert earliestActivityColumn != null : "fx:id=\"earliestActivityColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideDisabledAccountsCheckBox != null : "fx:id=\"hideDisabledAccountsCheckBox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideDisabledAccountsHbox != null : "fx:id=\"hideDisabledAccountsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideHbox != null : "fx:id=\"hideHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideNonAdminAccountsHbox != null : "fx:id=\"hideNonAdminAccountsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideNonexistentAccountsCheckBox != null : "fx:id=\"hideNonexistentAccountsCheckBox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideNonexistentAccountsHbox != null : "fx:id=\"hideNonexistentAccountsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideStandardAccountsCheckBox != null : "fx:id=\"hideStandardAccountsCheckBox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideStandardAccountsHbox != null : "fx:id=\"hideStandardAccountsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hideVbox != null : "fx:id=\"hideVbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert hidenonAdminAccountsCheckBox != null : "fx:id=\"hidenonAdminAccountsCheckBox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert instanceTypeColumn != null : "fx:id=\"instanceTypeColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert isDisabledColumn != null : "fx:id=\"isDisabledColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert lastActivityColumn != null : "fx:id=\"lastActivityColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert launchedObsActCombo != null : "fx:id=\"launchedObsActCombo\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert nextBtn != null : "fx:id=\"nextBtn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert observedActionsHbox != null : "fx:id=\"observedActionsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert observedActionsHbox1 != null : "fx:id=\"observedActionsHbox1\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert observedActionsHbox11 != null : "fx:id=\"observedActionsHbox11\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert observedActionsHbox111 != null : "fx:id=\"observedActionsHbox111\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert observedActionsVbox != null : "fx:id=\"observedActionsVbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert pageDetailsLbl != null : "fx:id=\"pageDetailsLbl\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert previousBtn != null : "fx:id=\"previousBtn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert referencedObsActCombo != null : "fx:id=\"referencedObsActCombo\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert resetActionButton != null : "fx:id=\"resetActionButton\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert searchActionButton != null : "fx:id=\"searchActionButton\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert searchControlContainer != null : "fx:id=\"searchControlContainer\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert searchControlsHbox != null : "fx:id=\"searchControlsHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert showOnlySuspiciousItemsCheckbox != null : "fx:id=\"showOnlySuspiciousItemsCheckbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert showSuspOnlyHbox != null : "fx:id=\"showSuspOnlyHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert timeHbox != null : "fx:id=\"timeHbox\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert titleLabel != null : "fx:id=\"titleLabel\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert userIdColumn != null : "fx:id=\"userIdColumn\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert userTable != null : "fx:id=\"userTable\" was not injected: check your FXML file 'UserTable.fxml'.";
        assert helpImageView != null : "fx:id=\"helpImageView\" was not injected: check your FXML file 'UserTable.fxml'.";

        // Runs after the checks, so each control that init touches is already injected.
        init();
    }

    private void init() {
        /*
         * Display label for User table
         */
        userTable.setPlaceholder(new Label("No users found"));

        // listen for selection on the table.
        userTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        registerItemSelectionEventDispatch(this.userTable);
        registerSuspiciousItemsCountObserver(userTable);

        // Cells hold a name and score pair; one ScoreDecoratedTextCell builds the cells through
        // forTable for this column.
        this.userIdColumn.setCellValueFactory(p -> p.getValue().userNameScorePairProperty());
        ScoreDecoratedTextCell<Pair<String, CTScore>> userIdCell
                = new ScoreDecoratedTextCell<>();
        this.userIdColumn.setCellFactory(column -> userIdCell.forTable(column));

        // Sorting compares only the CTScore half of the pair and ignores the name, so users with
        // equal scores are ordered by the next columns in the table's sort order.
        this.userIdColumn.setComparator((u1, u2) -> CTScore.getScoreComparator().compare(
                u1.getValue(), u2.getValue()
        ));
        this.userIdColumn.setSortType(SortType.DESCENDING);

        this.isDisabledColumn.setCellValueFactory(p -> p.getValue().accountStatusProperty());

        this.accountTypeColumn.setCellValueFactory(p -> p.getValue().accountTypeProperty());

        this.adminPrivColumn.setCellValueFactory(p -> p.getValue().adminPrivProperty());

        this.instanceTypeColumn.setCellValueFactory(p -> p.getValue().instanceTypeProperty());

        // Maps each short description back to its key through the inverse mapping and compares
        // those keys. Text with a mapping comes before text without one, and two unmapped texts
        // compare equal. For example, a recognised description against unknown text gives -1, so
        // in ascending order recognised types come first.
        this.instanceTypeColumn.setComparator((s1, s2) -> {
            if (CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().containsKey(s1)
                    && CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().containsKey(s2)) {
                return CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().get(s1).compareTo(CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().get(s2));
            } else {
                if (CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().containsKey(s1)) {
                    return -1;
                } else if (CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().containsKey(s2)) {
                    return 1;
                }
                return 0;
            }
        });
        this.instanceTypeColumn.setSortType(SortType.ASCENDING);

        this.earliestActivityColumn.setCellValueFactory(p -> p.getValue().earliestActivityDateProperty());
        // One EventTimeFormatCell per time column supplies that column's cells through forTable.
        EventTimeFormatCell<UserTableEntry> earliestActivityCell = new EventTimeFormatCell<>();
        this.earliestActivityColumn.setCellFactory(column -> earliestActivityCell.forTable(column));

        this.lastActivityColumn.setCellValueFactory(p -> p.getValue().latestActivityDateProperty());
        EventTimeFormatCell<UserTableEntry> lastActivityCell = new EventTimeFormatCell<>();
        this.lastActivityColumn.setCellFactory(column -> lastActivityCell.forTable(column));
        // ObjectUtils.compare counts null as smaller than any date, so in descending order rows
        // with no last activity sink to the bottom.
        this.lastActivityColumn.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));
        this.lastActivityColumn.setSortType(SortType.DESCENDING);
        initTableView();

        userTable.setRowFactory(tv -> new ContextTableRowFactory<>());

        // Every DateFilterOption is offered except LAST_1_DAY.
        ObservableList<DateFilterOption> daysFilterOption = FXCollections.observableArrayList(DateFilterOption.values());
        daysFilterOption.remove(DateFilterOption.LAST_1_DAY);
        dateCombo.setItems(daysFilterOption);
        // All account types are listed; which ones are checked is set by initFilterView.
        accountTypeCombo.getItems().addAll(FXCollections.observableArrayList(AccountType.values()));

        // Score is the main sort key, with instance type and then last activity breaking ties.
        userTable.getSortOrder().add(userIdColumn);
        userTable.getSortOrder().add(instanceTypeColumn);
        userTable.getSortOrder().add(lastActivityColumn);

        // The search text is cleared first, then the constraints are rebuilt from the controls,
        // and only then is the table refreshed, so the refresh reads the new constraints.
        searchActionButton.setOnAction(event -> {
            dtlSearchField.clear();
            updateConstraints();
            updateUserTable();
        });

        // Restores default constraints and repaints the controls from them; the table keeps its
        // rows until the next search or paint job.
        resetActionButton.setOnAction(event -> {
            dtlSearchField.clear();
            userQueryConstraints = new UserQueryConstraints();
            initFilterView();
        });

        showOnlySuspiciousItemsCheckbox.selectedProperty().bindBidirectional(showOnlySuspiciousItems);
        
        // Each filter group is tied to the suspicious-only flag, since those filters are skipped
        // while a significance filter is set.
        accountTypeHbox.disableProperty().bind(showOnlySuspiciousItems);
        timeHbox.disableProperty().bind(showOnlySuspiciousItems);
        observedActionsVbox.disableProperty().bind(showOnlySuspiciousItems);
        hideStandardAccountsHbox.disableProperty().bind(showOnlySuspiciousItems);
        hideDisabledAccountsHbox.disableProperty().bind(showOnlySuspiciousItems);
        hideNonexistentAccountsHbox.disableProperty().bind(showOnlySuspiciousItems);
        hideNonAdminAccountsHbox.disableProperty().bind(showOnlySuspiciousItems);

        downloadCSVButton.setOnAction((event) -> {
            handleExportTableEvent(new ExportTableEvent(this, event));
        });

        String placeholderTxt = "No User Accounts found.";
        userTable.setPlaceholder(new Label(placeholderTxt));

        // The whole filtered list goes on one page, so paging stays off and the page label always
        // reads from 1 to the row count.
        nextBtn.setDisable(true);
        previousBtn.setDisable(true);
    }

    /**
     * Records the external filter's selected types, then on the FX thread inverts
     * filterEventToggle so its value changes on each event, and reselects and scrolls to the row
     * that was selected before. Every selected type is cast to OsAccountInstanceType, so only such
     * values may arrive here.
     */
    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
       super.handleFilterChangeEvent(event);
       event.getSelectedFilterTypes().forEach((t) -> {
             accountInstanceTypeFilterSet.add((OsAccountInstanceType) t);
        });
       
       // Read before the FX task is posted, so the row selected at event time is the one restored.
       UserTableEntry selectedItem = userTable.getSelectionModel().getSelectedItem();
       FXUtils.executeOnFxThread( () -> {
        filterEventToggle.set(! filterEventToggle.get());
        if(selectedItem != null) {
            userTable.getSelectionModel().select(selectedItem);
            userTable.scrollTo(userTable.getSelectionModel().getSelectedIndex());
        }
       });
    }
    
    /**
     * Builds a fresh constraints object from the defaults and overwrites each field from the
     * controls. For example, ticking accessed and referenced gives the set {ACCESSED, REFERENCED}.
     * Ticking no action, or checking no account type, leaves an empty set that rejects every row
     * unless suspicious-only is on.
     */
    private void updateConstraints() {
        this.userQueryConstraints = new UserQueryConstraints();
       
        // Both significance levels are added only in suspicious-only mode; an empty set means no
        // significance filter.
        if(showOnlySuspiciousItems.get()) {
            this.userQueryConstraints.significance.add(Score.Significance.LIKELY_NOTABLE);
            this.userQueryConstraints.significance.add(Score.Significance.NOTABLE);
        } 
       
        userQueryConstraints.accountTypes = accountTypeCombo.getCheckModel().getCheckedItems().stream().collect(Collectors.toSet());
        userQueryConstraints.daysFilter = dateCombo.getValue();
        Set<OsAccountInstanceType> accInstTypes = new HashSet<>();
        if (accessedObsActCombo.isSelected()) {
            accInstTypes.add(OsAccountInstanceType.ACCESSED);
        }
        if (launchedObsActCombo.isSelected()) {
            accInstTypes.add(OsAccountInstanceType.LAUNCHED);
        }
        if (referencedObsActCombo.isSelected()) {
            accInstTypes.add(OsAccountInstanceType.REFERENCED);
        }

        userQueryConstraints.accountInstanceTypes = accInstTypes;

        userQueryConstraints.hideNonAdminAccounts = hidenonAdminAccountsCheckBox.isSelected();
        userQueryConstraints.hideDisabledAccounts = hideDisabledAccountsCheckBox.isSelected();
        userQueryConstraints.hideNonexistentAccounts = hideNonexistentAccountsCheckBox.isSelected();
        userQueryConstraints.hideSystemVirtualAccounts = hideStandardAccountsCheckBox.isSelected();
    }

    /**
     * Filters entries on the calling thread and posts every control change to the FX thread. The
     * title is chosen from the constraints, not from the checkbox, so it matches the rows that are
     * actually filtered.
     */
    public void updateUserTable() {
        FXUtils.executeOnFxThread(() -> {
            dtlSearchField.clear();
            disclaimerPane.setVisible(false);
        });
        displayDisclaimerTextDefault();
        StringBuilder labelText = new StringBuilder();
        if (!userQueryConstraints.significance.isEmpty()) {
            labelText.append("All Bad And Suspicious User Accounts.");
        } else {
            labelText.append("User Accounts");
        }

        // Each item from the USER item processor is cast to UserTableEntry; the checks run in
        // order and the first failing check drops the entry.
        List<UserTableEntry> userTableEntries = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.USER).getItems().stream().filter(entry -> {
            if(userQueryConstraints == null) {
                LOGGER.warn("User query constraints is null. this is unexpected. initialization error.");
                // With no constraints every entry is kept, and a warning is logged for each one.
                return true;
            }
            UserTableEntry te = (UserTableEntry) entry;
            
            //Filtering by significance indicates we are dealing with flagged items
            if (!userQueryConstraints.significance.isEmpty()) {
                // In suspicious-only mode the entry's significance is the only test; the hide,
                // date, type and instance checks below are skipped.
                return userQueryConstraints.significance.contains(te.getScore().getSignificance());
            }
            
            if (userQueryConstraints.hideDisabledAccounts) {
                if (te.getBackingThreatItem().getAccountStatus() == AccountStatus.DISABLED) {
                    return false;
                }
            }
            
            if (userQueryConstraints.hideNonexistentAccounts) {
                if (te.getBackingThreatItem().getAccountStatus() == AccountStatus.NON_EXISTENT) {
                    return false;
                }
            }
            
            /*
             * System and virtual accounts are matched by their domain, or by a
             * trailing '$' on accounts that are not regular accounts.
             */
            if (userQueryConstraints.hideSystemVirtualAccounts) {
                // The domain is upper-cased with the English locale, so a case difference still
                // matches the list. For example, domain "nt authority" becomes "NT AUTHORITY" and
                // is hidden. A user id ending in "$" is hidden only when its account type is not
                // REGULAR.
                if (SYSTEM_VIRTUAL_ACCOUNTS.contains(te.getBackingThreatItem().getUserDomain().toUpperCase(Locale.ENGLISH)) || 
                    (te.getBackingThreatItem().getUserID().endsWith("$") && 
                    te.getBackingThreatItem().getAccountType() != AccountType.REGULAR ) ) {
                    return false;
                }
            }
            
            if (userQueryConstraints.hideNonAdminAccounts) {
                // Accounts with NONE or UNKNOWN admin privilege are hidden; any other level is
                // kept.
                if(te.getBackingThreatItem().getAdminPriv() == AccountAdminPriv.NONE || te.getBackingThreatItem().getAdminPriv() == AccountAdminPriv.UNKNOWN) {
                    return false;
                }
            }

            //Filter by Date
            if (userQueryConstraints.daysFilter != DateFilterOption.ALL_DAYS) {
                // The cutoff is the collection date from the cache, or the current UTC time if
                // none is cached, minus the option's day count, in epoch seconds. For example,
                // with a 7-day option, an account last active 8 days before that date is dropped,
                // and one active 6 days before is kept.
                long refDate = -1L;
                ZonedDateTime collectionDate = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"));
                if (CachedCollectionInfo.get().getCollectionInfo(this.getCollection().getCollectionId()).isPresent()) {
                    Optional<ZonedDateTime> oCollectionDate = CachedCollectionInfo.get().getCollectionInfo(this.getCollection().getCollectionId()).get().getCollectionDate();
                    if(oCollectionDate.isPresent()) {
                        collectionDate = oCollectionDate.get();
                    }
                }
                refDate = collectionDate.minusDays(userQueryConstraints.daysFilter.getDays()).toEpochSecond();
                
                // Accounts with no latest activity date pass the date filter.
                if (te.getBackingThreatItem().getLatestActivityDate() != null && te.getBackingThreatItem().getLatestActivityDate().toEpochSecond() < refDate) {
                    return false;
                }
            }

            //Filter by OS Account Type
            if (!userQueryConstraints.accountTypes.contains(te.getBackingThreatItem().getAccountType()) ) {
                return false;
            }

            //Verify that the instance Type falls within the desired set.
            if(!te.getBackingThreatItem().getAccountInstanceType().isPresent()) {
                return false;
            } else if(!userQueryConstraints.accountInstanceTypes.contains(te.getBackingThreatItem().getAccountInstanceType().get())) {
                return false;
            }
            
            return true;
        }).toList();

        FXUtils.executeOnFxThread(() -> {
            
            // A new list is built on every refresh, so any list handed out earlier by getUserList
            // is not updated.
            userEntriesList = FXCollections.observableArrayList(userTableEntries );

            if(userEntriesList.size() > 0) {
                // %,d adds grouping separators; 1234 rows read "1 - 1,234 of 1,234" in an English
                // locale.
                pageDetailsLbl.setText(String.format("%,d - %,d of %,d", 1, userEntriesList.size(), userEntriesList.size()));
            } else {
                pageDetailsLbl.setText("-/-");
            }

            titleLabel.setText(labelText.toString());

            FilteredList<UserTableEntry> filteredData = new FilteredList<>(userEntriesList);

            // The predicate is rebuilt each time the search text changes and keeps users whose
            // name contains the text, ignoring case; empty text keeps every row.
            filteredData.predicateProperty().bind(Bindings.createObjectBinding(() -> usr
                    -> StringUtils.containsIgnoreCase(usr.userNameScorePairProperty().get().getKey(), dtlSearchField.getText()),
                    dtlSearchField.textProperty()));

            final SortedList<UserTableEntry> sortedList = new SortedList<>(filteredData);
            // Binding to the table's comparator makes header clicks and the sort order re-sort the
            // new rows.
            sortedList.comparatorProperty().bind(userTable.comparatorProperty());
            this.userTable.setItems(sortedList);
            // A selection is restored only if an equal entry is in the new rows; otherwise it
            // stays cleared.
            UserTableEntry selectedEntry = userTable.getSelectionModel().getSelectedItem();
            userTable.getSelectionModel().clearSelection();
            if (userTable.getItems().contains(selectedEntry)) {
                userTable.getSelectionModel().select(selectedEntry);
            }
        });
    }
    
    /**
     * True when the type is in the external filter's set.
     */
    protected boolean getInstanceTypeFilterStatus(OsAccountInstanceType instanceType) {
        return accountInstanceTypeFilterSet.contains(instanceType);
    } 

    /**
     * Creates a new instance of <code>UserTable</code>.
     */
    public UserTable() {
        // Loading with this object as controller injects the @FXML fields and runs initialize
        // before the constructor returns.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // On a load failure the stack trace is printed and construction goes on with the
            // fields still uninjected.
            Exceptions.printStackTrace(exception);
        }
    }

    private void initFilterView() {
        // Creates default constraints at once, on the calling thread, so an updateUserTable call
        // made right after can read them.
        if(Objects.isNull(userQueryConstraints)) userQueryConstraints = new UserQueryConstraints();
        FXUtils.executeOnFxThread(() -> {
            dateCombo.getSelectionModel().select(userQueryConstraints.daysFilter);
            // check() only adds checks, so types checked before stay checked.
            userQueryConstraints.accountTypes.forEach(acct -> {
                accountTypeCombo.getCheckModel().check(acct);
            });
    
            accessedObsActCombo.setSelected(userQueryConstraints.accountInstanceTypes.contains(OsAccountInstanceType.ACCESSED));
            launchedObsActCombo.setSelected(userQueryConstraints.accountInstanceTypes.contains(OsAccountInstanceType.LAUNCHED));
            referencedObsActCombo.setSelected(userQueryConstraints.accountInstanceTypes.contains(OsAccountInstanceType.REFERENCED));
    
            hideDisabledAccountsCheckBox.setSelected(userQueryConstraints.hideDisabledAccounts);
            hideNonexistentAccountsCheckBox.setSelected(userQueryConstraints.hideNonexistentAccounts);
            hideStandardAccountsCheckBox.setSelected(userQueryConstraints.hideSystemVirtualAccounts);
            hidenonAdminAccountsCheckBox.setSelected(userQueryConstraints.hideNonAdminAccounts);    
            showOnlySuspiciousItems.set(userQueryConstraints.significance.contains(CTScore.LIKELY_NOTABLE));
        });
    }

    /**
     * Return a job that will load the User data
     *
     * @return the job that initializes the filters and fills the table
     */
    @Override
    public Runnable getPaintJob() {
        // The order matters: initFilterView makes sure constraints exist before updateUserTable
        // reads them, and the refresh filters by the constraints object, not by the controls.
        return () -> {
            initFilterView();
            updateUserTable();
        };
    }

    public ObservableList<UserTableEntry> getUserList() {
        // Returns the constraint-filtered list of the last refresh; it ignores the search text and
        // sort order, and is null before the first refresh.
        return userEntriesList;
    }

    @Override
    public Region getRoot() {
        return this.containerAnchorPane;
    }
    
    @Override
    public TreeTableView<? extends ThreatItemTableEntry<?>> getTreeTableView() {
        // Returns null because this widget shows only a flat table.
        return null;
    }

    @Override
    public TableView getTableView() {
        return this.userTable;
    }
    
    @Override
    public void setFilterSource(Region region) {
        super.setFilterSource(region);
        // Sharing the AccountsFilter's own set means later filter events add to that same set.
        if(region instanceof AccountsFilter) {
            this.accountInstanceTypeFilterSet  =  ((AccountsFilter)region).getAccountInstanceTypeFilterSet();
          
        }
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.USER;
    }
    @Override
    protected List<Map<String, String>> getCSVformCurretView() {
        List<Map<String, String>> csvData = new ArrayList<>();
        getUserList().forEach((userEntry) -> {
             ThreatItem threat = userEntry.getBackingThreatItem();
             Map<String, String> columnsWithHeaders = threat.getThreatItemDetails().entrySet().stream()
                     .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getResolvedStringValue()));
             csvData.add(columnsWithHeaders);
        });
       return csvData;
    }

      @FXML
    void helpClicked(MouseEvent event) {
        // The pop-over is built once, hides on escape or when focus leaves it, and cannot be
        // detached.
        if (helpPopOver == null) {
            helpPopOver = new PopOver();
            
            UserPopOverView userHelpView = new UserPopOverView();
            
            helpPopOver.setContentNode(userHelpView);
            helpPopOver.setAutoFix(true);
            helpPopOver.setAutoHide(true);
            helpPopOver.setHideOnEscape(true);
            helpPopOver.setDetachable(false);
            
        }

        // A click toggles it: hidden if showing, otherwise shown on the help icon.
        if (helpPopOver.isShowing()) {
            helpPopOver.hide();
        } else {
            helpPopOver.show(helpImageView, -5.0);
        }

    }
    @Override
    protected void tearDown() {
        super.tearDown();
        this.userQueryConstraints = null;
    }

    /**
     * Holds the filter values that reset restores: no significance filter, every account type, all
     * days, accessed and launched actions, and hiding disabled, nonexistent and system or virtual
     * accounts, with non-admin accounts shown.
     */
    private class UserQueryConstraints {
        /**
         * A mutable set, because updateConstraints adds to it; the other sets are replaced whole.
         */
        private Set<Score.Significance> significance = new HashSet<>();
        private Set<AccountType> accountTypes = Set.of(AccountType.values());
        private DateFilterOption daysFilter = DateFilterOption.ALL_DAYS;
        /**
         * REFERENCED is left out, so referenced-only accounts are hidden until that box is ticked.
         */
        private Set<OsAccountInstanceType> accountInstanceTypes = Set.of(OsAccountInstanceType.ACCESSED, OsAccountInstanceType.LAUNCHED);
        private boolean hideDisabledAccounts = true;
        private boolean hideNonexistentAccounts = true;
        private boolean hideSystemVirtualAccounts = true;
        /**
         * Off, so accounts without admin privilege are shown by default.
         */
        private boolean hideNonAdminAccounts = false;
    } 
}
