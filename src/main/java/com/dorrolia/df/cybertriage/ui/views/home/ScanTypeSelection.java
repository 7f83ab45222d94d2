/*
 * A wizard step where the user picks a quick, full or custom scan and the data categories to
 * collect, shown as checkboxes that `init` builds from `ScanOption` categories. Each radio action
 * sets the selected and disabled state of every checkbox. It then runs the disk-image and
 * memory-image helpers, which force source-specific options off or on. The checked options are
 * written both to the wizard data and to module preferences under the session source's name, and
 * the custom scan reads them back from there. `setWizardContainer` must be called before
 * `initView` and the scan-type actions, because those dereference the container without a null
 * check.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData.ScanType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.NbPreferences;

/**
 * Wizard step for choosing the scan type and the data types to collect.
 */
public class ScanTypeSelection implements WizardContent {

    @FXML
    private VBox scanTypePane;

    @FXML
    private Button collectionDetailsButton;

    @FXML
    private RadioButton quickscanOption;

    @FXML
    private ToggleGroup scanTypeGroup;

    @FXML
    private RadioButton fullscanOption;

    @FXML
    private RadioButton customOption;

    @FXML
    private Label scanOptionHelpText;

    @FXML
    private GridPane scanOptionsGrid;

    @FXML
    private Button continueButton;

    @FXML
    private Button backButton;

    private WizardContainer<SessionWizardData> wizardContainer;
    static final String NAME = "Scan Type";
    /**
     * This is set in `init` to the ALL_FILES checkbox. It stays null if no category yields that
     * option, which is why `quickscanAction` checks it for null.
     */
    CheckBox allFilesOption;
    /**
     * This box is also a CheckBox child of the grid, so `getScanOptions` returns it too. The
     * select-all and disable-all helpers therefore reach it, and it counts toward enabling
     * Continue. Its user data is null, so `saveSelectedOptions` never stores it.
     */
    CheckBox collectOnlyHashesOption;

    @FXML
    void continueAction(ActionEvent event) {
        if (Objects.nonNull(this.wizardContainer)) {
            // The toggle's user data is the ScanType set in `init`. `initView` selects a radio on
            // every branch, so after it has run there is a selected toggle to read.
            this.wizardContainer.getWizardData().setScanType((ScanType) this.scanTypeGroup.getSelectedToggle().getUserData());
            saveSelectedOptions();
            this.wizardContainer.getWizardData().setSkipFileContentCollection(this.collectOnlyHashesOption.isSelected());
            // Memory images skip the malware options page and go straight to launching.
            if (this.wizardContainer.getWizardData().getSessionSource() == SessionIngestType.MEMORY_IMAGE) {
                this.wizardContainer.advance(getName(), "Launch Status", WizardContainer.TxDirection.FORWARD);
            } else {
                this.wizardContainer.advance(getName(), "Malware Scan Options", WizardContainer.TxDirection.FORWARD);
            }
        }
    }

    @FXML
    void backButtonAction(ActionEvent event) {
        // Saving before leaving puts the current picks into preferences, so a later custom scan
        // for the same source restores them.
        saveSelectedOptions();
        if (Objects.nonNull(this.wizardContainer)) {
            // Back goes to the forward-previous scene, not the one stored by
            // `setPreviousSceneName`.
            this.wizardContainer.advance(getName(), getForwardPreviousSceneName(), WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void gotoHomeAction(ActionEvent event) {
        if (Objects.nonNull(this.wizardContainer)) {
            this.wizardContainer.advance(getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void gotoNewSessionAction(ActionEvent event) {
        if (Objects.nonNull(this.wizardContainer)) {
            this.wizardContainer.advance(getName(), "New Session", WizardContainer.TxDirection.BACKWARD);
        }
    }
    
    @FXML
    void goToNewIncidentAction(ActionEvent event) {
        if (Objects.nonNull(this.wizardContainer)) {
            this.wizardContainer.advance(getName(), "New Incident", WizardContainer.TxDirection.BACKWARD);
        }
    }
    
    @FXML
    void goToCollectionDetails(ActionEvent event) {
        if (Objects.nonNull(this.wizardContainer)) {
            this.wizardContainer.advance(getName(), "Host Details Automatic", WizardContainer.TxDirection.BACKWARD);
        }
    }
    
    @FXML
    void quickscanAction(ActionEvent event) {
        // Quick scan checks and locks every box first, then unchecks all-files. For a disk image,
        // the helper below also turns network and network caches off.
        setAllCheckboxSelected(true); // select all first
        setAllCheckboxDisabled(true);
        if (Objects.nonNull(allFilesOption)) {
            allFilesOption.setSelected(false);
        }
        // The source helpers run after the blanket selection so their forced states win. For a
        // logical directory, all-files ends up checked even in a quick scan.
        updateDiskImageScanUIOptions();
        updateMemoryImageScanUIOptions();
        setHelp("Collects all artifacts and skips the full file system scan");
        // This comes last because `setAllCheckboxSelected(true)` also ticked the hash box, and
        // this call unchecks and locks it again.
        allowHashOnlyOption(false);
    }

    @FXML
    void fullscanAction(ActionEvent event) {
        setAllCheckboxSelected(true); // select all first
        setAllCheckboxDisabled(true);
        setHelp("Collects all artifacts and does a full file system scan");
        updateDiskImageScanUIOptions();
        updateMemoryImageScanUIOptions();
        allowHashOnlyOption(false);
    }

    @FXML
    void customscanAction(ActionEvent event) {
        // Options are stored under the enum name of the session source, and NOT_FOUND means
        // nothing has been saved for that source yet. A stored value is the comma-joined id list
        // written by `saveSelectedOptions`.
        sessionSourceName = PREFERENCES.get(wizardContainer.getWizardData().getSessionSource().name(), NOT_FOUND);
        if (sessionSourceName.equals(NOT_FOUND)) {
            setAllCheckboxSelected(false);
            getScanOptions().stream().filter(c -> (ScanOption) c.getUserData() == ScanOption.USERS).forEach(cbox -> {
                    cbox.setSelected(true);
                    cbox.setDisable(true);
            });
        } else {
            // The split pattern allows spaces around the commas, so "a, b" and "a,b" both give the
            // two ids a and b.
            List<String> so = Arrays.asList(sessionSourceName.split("\\s*,\\s*"));
            if (so.isEmpty()) {
                setAllCheckboxSelected(false);
            } else {
                List<ScanOption> scanOptions = new ArrayList<>();
                for (String option : so) {
                    scanOptions.add(ScanOption.fromId(option));
                }
                // The stored list always includes USERS, because `saveSelectedOptions` adds it
                // first.
                wizardContainer.getWizardData().setScanOptions(scanOptions);
                // This ticks each box whose label matches a restored option.
                setCheckboxSelected();
            }
        }
        // Every box is unlocked here, and the helpers below lock again the ones the source
        // excludes.
        setAllCheckboxDisabled(false);
        setHelp("Please select datatypes to perform a targeted data collection.");
        updateDiskImageScanUIOptions();
        updateMemoryImageScanUIOptions();

        // The hash-only option is offered only for custom scans of sources other than memory
        // images.
        if (wizardContainer.getWizardData().getSessionSource() == SessionIngestType.MEMORY_IMAGE) {
            allowHashOnlyOption(false);
        }
        else {
            allowHashOnlyOption(true);
        }
    }
    
    private void updateDiskImageScanUIOptions() {
        
        // Sources read from disk-like input cannot supply network or network-cache data, so those
        // two boxes are forced off and locked.
        if (   wizardContainer.getWizardData().getSessionSource() == SessionIngestType.DISK_IMAGE
            || wizardContainer.getWizardData().getSessionSource() == SessionIngestType.KAPE_COLLECTION
            || wizardContainer.getWizardData().getSessionSource() == SessionIngestType.LOGICAL_DIRECTORY
            || wizardContainer.getWizardData().getSessionSource() == SessionIngestType.LOCAL_DISK_IMAGE) {
            getScanOptions().stream().filter(c -> (ScanOption) c.getUserData() == ScanOption.NETWORK ||
                        (ScanOption) c.getUserData() == ScanOption.NETWORK_CACHES).forEach(cbox -> {
                cbox.setSelected(false);
                cbox.setDisable(true);
            });
        }
        
        // A logical directory always gets all-files checked and locked.
        if (wizardContainer.getWizardData().getSessionSource() == SessionIngestType.LOGICAL_DIRECTORY) {
            getScanOptions().stream().filter(c -> (ScanOption) c.getUserData() == ScanOption.ALL_FILES).forEach(cbox -> {
                cbox.setSelected(true);
                cbox.setDisable(true);
            });
        }
    }
    
    private void updateMemoryImageScanUIOptions() {
        
        if (wizardContainer.getWizardData().getSessionSource() == SessionIngestType.MEMORY_IMAGE) {
            // For memory images, each listed option is forced off and locked. Options not listed
            // keep the state the calling action gave them.
            getScanOptions().stream().filter(c -> (ScanOption) c.getUserData() == ScanOption.NETWORK_CACHES
                    || (ScanOption) c.getUserData() == ScanOption.USERS
                    || (ScanOption) c.getUserData() == ScanOption.NETWORK_SHARES
                    || (ScanOption) c.getUserData() == ScanOption.SCHEDULED_TASKS
                    || (ScanOption) c.getUserData() == ScanOption.SYSTEM_CONFIG
                    || (ScanOption) c.getUserData() == ScanOption.USER_LOGINS
                    || (ScanOption) c.getUserData() == ScanOption.WEB
                    || (ScanOption) c.getUserData() == ScanOption.DATA_ACCESSED
                    || (ScanOption) c.getUserData() == ScanOption.ALL_FILES).forEach(cbox -> {
                cbox.setDisable(true);
                cbox.setSelected(false);
            });
        }
    }

    @FXML
    void initialize() {
        assert this.scanTypePane != null : "fx:id=\"scanTypePane\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.collectionDetailsButton != null : "fx:id=\"collectionDetailsButton\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.quickscanOption != null : "fx:id=\"quickscanOption\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.scanTypeGroup != null : "fx:id=\"scanTypeGroup\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.fullscanOption != null : "fx:id=\"fullscanOption\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.customOption != null : "fx:id=\"customOption\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.scanOptionHelpText != null : "fx:id=\"scanOptionHelpText\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.scanOptionsGrid != null : "fx:id=\"scanOptionsGrid\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.continueButton != null : "fx:id=\"continueButton\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        assert this.backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'ScanTypeSelection.fxml'.";
        init();
    }

    @Override
    public void setWizardContainer(WizardContainer container) {
        this.wizardContainer = container;
    }
    
    @Override
    public Node getRoot() {
        return this.scanTypePane;
    }
    
    @Override
    public String getName() { return NAME; }

    /**
     * These are per-module preferences, used so that custom picks carry over to later wizard runs.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(ScanTypeSelection.class);
    private static final String NOT_FOUND = "Not Found";
    private String sessionSourceName;
    private String previousSceneName;
    private String forwardPreviousSceneName;
    
    public void init() {
        this.quickscanOption.setUserData(ScanType.QUICK_SCAN);
        this.fullscanOption.setUserData(ScanType.FULL_SCAN);
        this.customOption.setUserData(ScanType.CUSTOM_SCAN);

        // Each category becomes one grid column: the first is column 0, then 1, then 2. Checkboxes
        // start at row 1 within each column.
        List<String> dataCategories = Arrays.asList("Users", "Malware", "System Configuration");
        int col = 0;
        int row = 1;
        for (String category : dataCategories) {
            List<ScanOption> scanOptions = ScanOption.fromCategory(category);
            for (ScanOption option : scanOptions) {
                // USERS and PROGRAM_RUN get no checkbox. USERS is still added to every saved list
                // by `saveSelectedOptions`.
                if(option == ScanOption.USERS || option == ScanOption.PROGRAM_RUN) {
                    continue;
                }                
                CheckBox checkboxOption;
                checkboxOption = new CheckBox(option.getDisplayString());
                checkboxOption.setUserData(option);
                // The row is assigned and then incremented. For example, a category with three
                // shown options fills rows 1, 2 and 3.
                GridPane.setRowIndex(checkboxOption, row++);
                GridPane.setColumnIndex(checkboxOption, col);
                scanOptionsGrid.getChildren().add(checkboxOption);
                if (option == ScanOption.ALL_FILES) {
                    // All-files is placed at row 4 wherever it falls within its category.
                    GridPane.setRowIndex(checkboxOption, 4); // always on row 4
                    allFilesOption = checkboxOption;
                }
            }
            row = 1;
            col++;
        }
        // The hash box is added after the category boxes, at row 5 of column 2.
        collectOnlyHashesOption = new CheckBox("Collect hash instead of file content");
        GridPane.setRowIndex(collectOnlyHashesOption, 5);
        GridPane.setColumnIndex(collectOnlyHashesOption, 2);
        scanOptionsGrid.getChildren().add(collectOnlyHashesOption);


        // The dependencies are captured once, here: the selected property of every checkbox in the
        // grid at this moment, the hash box included. Continue stays disabled while none of them
        // is checked.
        continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !getScanOptions().stream().anyMatch(CheckBox::isSelected),
                getScanOptions().stream()
                        .map(x -> x.selectedProperty())
                        .toArray(Observable[]::new)));
    }

    private List<CheckBox> getScanOptions() {
        // This is re-filtered from the grid's children on each call, in their insertion order.
        return scanOptionsGrid.getChildren().stream()
                .filter(node -> node instanceof CheckBox)
                .map(cb -> (CheckBox) cb)
                .collect(Collectors.toList());
    }

    private void setAllCheckboxSelected(boolean state) {
        getScanOptions().forEach(cb -> cb.setSelected(state));
    }

    private void setAllCheckboxDisabled(boolean state) {
        getScanOptions().forEach(cb -> cb.setDisable(state));
    }

    private void setCheckboxSelected() {
        // All boxes are cleared first. Then a box is ticked when its label equals the display
        // string of a stored option, and an option without a checkbox matches nothing.
        getScanOptions().forEach(cb -> cb.setSelected(false));

        for (CheckBox box : getScanOptions()) {
            box.isSelected();
            for (ScanOption scanOption : this.wizardContainer.getWizardData().getScanOptions()) {
                if (box.getText().equals(scanOption.getDisplayString())) {
                    box.setSelected(true);
                }
            }
        }
    }

    private void saveSelectedOptions() {
        // USERS always comes first. After it, each checked box that carries user data is added,
        // including checked boxes that are locked, as in quick or full scans.
        List<ScanOption> scanOptions = new ArrayList<>();
        scanOptions.add(ScanOption.USERS);
        getScanOptions().forEach(opt -> { if (opt.isSelected() && null != opt.getUserData()) { scanOptions.add((ScanOption) opt.getUserData()); } });

        // Save in wizard data
        this.wizardContainer.getWizardData().setScanOptions(scanOptions);

        // Save selected options in preferences
        List<String> saveScanOptions = new ArrayList<>();
        for (ScanOption scanOption : this.wizardContainer.getWizardData().getScanOptions() ) {
            saveScanOptions.add(scanOption.getId());
        }
        // The ids are joined with commas under the session source's enum name. For example, USERS
        // plus two checked options are stored as three comma-separated ids, which
        // `customscanAction` splits back apart.
        PREFERENCES.put(this.wizardContainer.getWizardData().getSessionSource().name(), StringUtils.join(saveScanOptions, ","));
    }

    @Override
    public void setPreviousSceneName(String name) {
        previousSceneName = name;
    }

    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    public String getForwardPreviousSceneName() {
        return forwardPreviousSceneName;
    }

    public void setForwardPreviousSceneName(String name) {
        this.forwardPreviousSceneName= name;
    }

    @Override
    public void initView() {
        // The shortcut button is labelled with the session source's display name.
        this.collectionDetailsButton.setText(this.wizardContainer.getWizardData().getSessionSource().getDisplayName());
        if (Objects.isNull(this.wizardContainer.getWizardData().getScanType())) {
            // With no scan type chosen yet, the default is a full scan, or a quick scan for memory
            // images, which cannot use a full scan.
            if (this.wizardContainer.getWizardData().getSessionSource() != SessionIngestType.MEMORY_IMAGE) {
                this.fullscanOption.setSelected(true);
                this.fullscanAction(null);
            } else {
                this.quickscanOption.setSelected(true);
                quickscanAction(null);
            }
        } else {
            switch (this.wizardContainer.getWizardData().getScanType()) {
                case FULL_SCAN:
                    this.fullscanOption.setSelected(true);
                    this.fullscanAction(null);
                    break;
                case QUICK_SCAN:
                    this.quickscanOption.setSelected(true);
                    this.quickscanAction(null);
                    break;
                case CUSTOM_SCAN:
                    // `customscanAction` is not run here, so the checkboxes keep whatever state
                    // they already have.
                    this.customOption.setSelected(true);
                    break;
                default:
                    this.quickscanOption.setSelected(true);
                    this.quickscanAction(null);
                    break;

            }
        }
        // For memory images, full scan is disabled and Continue is relabelled, since
        // `continueAction` then goes straight to the launch status page.
        if(this.wizardContainer.getWizardData().getSessionSource() == SessionIngestType.MEMORY_IMAGE) {
            this.continueButton.setText("Start Collection");
            fullscanOption.setDisable(true);
        }
        else {
            fullscanOption.setDisable(false);
            this.continueButton.setText("Continue");
        }
    }
    
    private void setHelp(String txt) {
        this.scanOptionHelpText.setText(txt);
    }
    
    private void clearHelp() {
        this.scanOptionHelpText.setText("");
    }
    
    private void allowHashOnlyOption(boolean state) {
        // The box is unchecked whether the option is being enabled or disabled.
        collectOnlyHashesOption.setSelected(false);
        if (state) {
            collectOnlyHashesOption.setDisable(false);
        }
        else {
            collectOnlyHashesOption.setDisable(true);
        }
    }
}
