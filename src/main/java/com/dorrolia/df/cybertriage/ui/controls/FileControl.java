/*
 * Tabbed viewer for the files tied to a selected threat. A caller supplies a title plus a file
 * list; the paint service's task reads it off the FX thread, then on the FX thread fills the title
 * and combo box and selects a file. Selecting a file sets selectedFile, which all five panes read
 * through suppliers, enables only the tabs that file's data supports, and paints the current tab;
 * switching tabs repaints the new one. setSelected stores a file path and tab id to preselect on
 * the next paint, but setSupplier clears both, so setSelected must come after setSupplier. The
 * view button posts an event to activate a table view on the file's path.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.AbstractTabControlWidgetLifeCycle;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.df.cybertriage.ui.widgets.FileAnalysisResultPane;
import com.dorrolia.df.cybertriage.ui.widgets.MalwareScanResultPane;
import com.dorrolia.df.cybertriage.ui.widgets.PEHeaderPane;
import com.dorrolia.df.cybertriage.ui.widgets.StringsPane;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.util.Callback;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileControl extends AbstractTabControlWidgetLifeCycle<Pair<String, List<CTFile>>> implements InterComponentEventPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileControl.class.getName());
    
    //Widget Elements
    private final DetailsViewPane fileDetails = new DetailsViewPane(false);

    /**
     * Each pane gets a supplier of selectedFile in _initialize, so it shows whichever file the
     * combo box last selected.
     */
    private final MalwareScanResultPane malwareScanResults = new MalwareScanResultPane();

    private final FileAnalysisResultPane fileAnalysisResults = new FileAnalysisResultPane();

    private final StringsPane stringsPane = new StringsPane();
    
    private final PEHeaderPane pEHeaderPane = new PEHeaderPane();
    
    /**
     * Handed on only to fileDetails, in setEventBus.
     */
    private EventBus _eventBus;
    
    private ThreatItem selectedThreatItem;
    
    /**
     * File path and tab id to select on the next paint, set by setSelected. The tab id is cleared
     * once it has been used; the path is cleared only by setSupplier.
     */
    private String preselectedFileName = null;
    private String preselectedTabName = null;
    
    /**
     * Current file for all panes; emptied at the start of each paint task and set by the combo box
     * listener.
     */
    private Optional<CTFile> selectedFile = Optional.empty();

    @FXML
    private Label titleText;

    @FXML
    private ComboBox<CTFile> fileSelector;

    @FXML
    private Button viewFileBtn;

    @FXML
    private TabPane filesTabPane;

    @FXML
    private javafx.scene.control.Tab fileDetailsTab;

    @FXML
    private javafx.scene.control.Tab malwareScanResultsTab;

    @FXML
    private javafx.scene.control.Tab analysisResultsTab;
    
    @FXML
    private javafx.scene.control.Tab stringsTab;
    
    @FXML
    private javafx.scene.control.Tab peHeaderTab;
    
    /**
     * Read once per paint task, on the task's worker thread.
     */
    private Supplier<Optional<Pair<String, List<CTFile>>>> fileListSupplier;
    
    /**
     * Replaced by each initPaintService call.
     */
    private volatile Service<Void> paintService;

    /**
     * A failed FXML load is only logged; the control is still returned.
     */
    public FileControl() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FileControl.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("FileControl fxml load failed.", exception);
        }

    }

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert fileSelector != null : "fx:id=\"fileSelector\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert viewFileBtn != null : "fx:id=\"viewFileBtn\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert filesTabPane != null : "fx:id=\"filesTabPane\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert fileDetailsTab != null : "fx:id=\"fileDetailsTab\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert malwareScanResultsTab != null : "fx:id=\"malwareScanResultsTab\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert analysisResultsTab != null : "fx:id=\"analysisResultsTab\" was not injected: check your FXML file 'FileControl.fxml'.";
        assert stringsTab != null : "fx:id=\"stringsTab\" was not injected: check your FXML file 'FileControl.fxml'.";     
        assert peHeaderTab != null : "fx:id=\"peHeaderTab\" was not injected: check your FXML file 'FileControl.fxml'.";
        
        _initialize();
    }

    /**
     * Runs once from initialize, connecting each pane to its supplier and each tab to its pane
     * before any file is shown.
     */
    private void _initialize() {

        // The details pane gets the file's detail values plus one extra CTITEM entry carrying the
        // file itself. If reading the details throws, the error is logged and an empty Optional is
        // returned.
        fileDetails.setSupplier(()->{
            return selectedFile.flatMap(file->{
                try{
                    List<DetailNameValuePair<?>> _values = new ArrayList<>(file.getThreatItemDetails().values());
                    // add a meta value to post an event on the selected file->
                    _values.add(new DetailNameValuePair.Bldr(DetailNameValuePair.ActionMetadata.CTITEM.name(), file, true, 0).bld());
                    return Optional.of(_values);
                }catch(Exception ex) {
                    LOGGER.error("Error rendering detail", ex);
                    return Optional.empty();
                }
            });
        });
        fileDetailsTab.setContent(fileDetails);
        
        malwareScanResults.setSupplier(()->selectedFile);
        malwareScanResultsTab.setContent(malwareScanResults);

        fileAnalysisResults.setSupplier(()->selectedFile);
        analysisResultsTab.setContent(fileAnalysisResults);
        
        stringsPane.setSupplier(()->selectedFile);
        stringsTab.setContent(stringsPane);
        
        pEHeaderPane.setSupplier(()->selectedFile);
        peHeaderTab.setContent(pEHeaderPane);

        // Adds the shared style class to each tab's content, which the lines above have just set.
        filesTabPane.getTabs().forEach(t-> t.getContent().getStyleClass().add("tab-content-widget"));
        
        //ComboBox Stuff

        fileSelector.setButtonCell(threatItemComboCellFactory.call(null));
        // The button cell comes from the same factory with no ListView, so the closed combo box
        // renders its item the same way as the list rows.
        fileSelector.setCellFactory(threatItemComboCellFactory);
        // Runs on every selection change, including a change to null. A null or non-CTFile value
        // only empties selectedFile and shows the details tab.
        fileSelector.getSelectionModel()
                .selectedItemProperty()
                .addListener((ChangeListener<CTFile>) (observable, oldValue, selectedFileItem) -> {
            
            // Clear up the running tasks
            reset();
            
            if (selectedFileItem instanceof CTFile) {
                selectedFile = Optional.ofNullable((CTFile)selectedFileItem);
                paintTab((javafx.scene.control.Tab) filesTabPane.getSelectionModel().getSelectedItem());
                layout();
                // All tabs are disabled first and then re-enabled one by one. Details and malware
                // scan open for any file; strings opens when content was collected; PE header
                // opens only when content was collected and the MIME type is EXE; analysis results
                // opens only on a badlist, partial badlist or YARA hit. For example, an EXE
                // without collected content gets neither strings nor PE header.
                disableTabs();
                fileDetailsTab.setDisable(false);
                // The other tabs are enabled depending on the collected content and analysis results of the file.
                selectedFile.ifPresent((CTFile file) -> {
                    malwareScanResultsTab.setDisable(false);
                    if (file.wasContentCollected()) {
                        stringsTab.setDisable(false);
                        if (file.getFileMIMEType() == CTFile.FileMIMEType.EXE) {
                            peHeaderTab.setDisable(false);
                        }
                    }
                    //Another requirement to enable fileAnalysisResults
                    if(file.getAnalysisResults().stream().
                                anyMatch(cat -> cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.BADLIST_HIT) ||
                                cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.BADLIST_PARTIAL_HIT) ||
                                cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.YARA_HIT))) {
                        analysisResultsTab.setDisable(false); 
                    }
                                
                    
                });
                // With no preselected tab id the details tab is shown. Otherwise the tab whose id
                // matches is selected if one exists, and the id is dropped either way, so later
                // selections fall back to details.
                if (null == preselectedTabName) {
                    getTabPane().getSelectionModel().select(fileDetailsTab);
                } else {
                    getTabPane().getTabs().stream().filter(t->t.getId().equals(preselectedTabName)).findAny().ifPresent(tab->{
                        getTabPane().getSelectionModel().select(tab);
                    });
                    
                    //clearup preselected keys, since it is already handled.
                    preselectedTabName = null;
                }
            } else {
                selectedFile = Optional.empty();
                //even though nothing is selected in the drop-down, ensure the first tab is selected
                getTabPane().getSelectionModel().select(fileDetailsTab);
            }
        });

        // Repaints whichever tab becomes selected, so a pane is painted when it is shown.
        filesTabPane.getSelectionModel().
                selectedItemProperty().
                addListener((ChangeListener<Tab>) (observable, oldTab, newTab) -> {
                    paintTab(newTab);
                });

    }

    @Override
    public TabPane getTabPane() {
        return filesTabPane;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }
    
    /**
     * Also drops any preselection, so setSelected must be called after this to take effect.
     */
    @Override 
    public void setSupplier(Supplier<Optional<Pair<String, List<CTFile>>>> fileListSupplier) {
        this.fileListSupplier = fileListSupplier;
        preselectedFileName = null;
        preselectedTabName = null;
    }

    /**
     * Each service's task empties selectedFile, reads the supplier off the FX thread, and does all
     * control updates through FXUtils.executeOnFxThread. Cancellation is checked at the start,
     * after reading the list, inside the scheduled block and after filling the combo box; at each
     * of these points a cancelled task stops without further view changes.
     */
    @Override
    public Service<Void> initPaintService() {
        paintService = new Service<Void>() {
            
            @Override
            protected Task<Void> createTask() {
                
                return new Task<Void>(){
                    
                    @Override
                    protected Void call() throws Exception {
                        
                        if (isCancelled()) {
                            return null;
                        }
                        
                        // Cleared before the supplier is read, so a pane painted before a new file
                        // is selected sees no file.
                        selectedFile = Optional.empty();

                        /**
                         * The Pair might not be created if non-file correlated
                         * threat is selected. 
                         */
                        Optional<Pair<String, List<CTFile>>> optPairReasonFiles = fileListSupplier.get();
                        if (optPairReasonFiles.isPresent()) {
                            
                            
                            List<CTFile> _relatedFiles = optPairReasonFiles.get().getValue();

                            if (isCancelled()) {
                                return null;
                            }
                        
                            FXUtils.executeOnFxThread(() -> {
                                
                                if (isCancelled()) {
                                    return;
                                }
                                // Set Title Data
                                titleText.setText(optPairReasonFiles.get().getKey());

                                // Set SelectedDropdown Data
                                fileSelector.getItems().clear();

                                // With files present, every tab is first enabled; the selection
                                // below triggers the combo listener, which narrows the tabs to
                                // what that file supports.
                                if (_relatedFiles.size() > 0) {

                                    // Enable tabs and by default select the first file item
                                    fileSelector.setDisable(false);
                                    filesTabPane.getTabs().forEach(tab -> tab.setDisable(false));
                                    viewFileBtn.setDisable(false);

                                    // check to see if there is already a selected threatItem to preselect.
                                    CTFile _preselectedFile = null;
                                    // The path comparison ignores case, and when several files
                                    // match, the last one wins. With no match, or no preselected
                                    // path, the first file is selected.
                                    for (CTFile relatedFile : _relatedFiles) {
                                        fileSelector.getItems().add(relatedFile);
                                        if (null != preselectedFileName) {
                                            if (relatedFile.getPath().equalsIgnoreCase(preselectedFileName)) {
                                                _preselectedFile = relatedFile;
                                            }
                                        }
                                    }
                                    if (isCancelled()) {
                                        return;
                                    }

                                    // select first
                                    if (_preselectedFile == null) {
                                        fileSelector.getSelectionModel().selectFirst();
                                    } else {
                                        fileSelector.getSelectionModel().select(_preselectedFile);
                                    }
                                } else {
                                    //Nothing to Show Disable everything
                                    fileSelector.setPromptText("No files collected for this item");
                                    // With an empty list the selector and view button are locked,
                                    // and the current tab is painted while no file is selected.
                                    fileSelector.setDisable(true);
                                    viewFileBtn.setDisable(true);
                                    disableTabs();
                                    paintTab((javafx.scene.control.Tab) filesTabPane.getSelectionModel().getSelectedItem());
                                }

                            });
                            
                        } else {
                            // With no file list at all, the tabs are disabled and the current tab
                            // is painted with selectedFile empty.
                            FXUtils.executeOnFxThread(() -> {
                                disableTabs();
                                paintTab((javafx.scene.control.Tab) filesTabPane.getSelectionModel().getSelectedItem());
                            });
                        }

                        return null;
                    }
                    
                    /**
                     * Logs the exception of a failed paint task.
                     */
                    @Override
                    protected void failed(){                
                        LOGGER.error("Error during fx task Execution ", getException());
                    }
                };
    
                
                }
        
        };
        
        return paintService;
    }
    
    /**
     * Only stores the keys: the tab id is later matched against tab ids and the key against file
     * paths, when the next paint fills the combo box.
     */
    @Override
    public void setSelected(String subTabId, String key) {
        preselectedTabName = subTabId;
        preselectedFileName = key;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        _eventBus = eventBus;
        
        initEventBus(fileDetails);
    }
    
    @Override
    public EventBus getEventBus() { return _eventBus; }
    
    /**
     * Passes the bus on if the object is a publisher and registers the object if it is a
     * subscriber; both can apply to the same object.
     */
    private void initEventBus(Object region) {
        
        if (InterComponentEventPublisher.isPublisher(region)) {
            ((InterComponentEventPublisher)region).setEventBus(_eventBus);
        }
        
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            _eventBus.register(region);
        }
    }
    
    /**
     * Posts to the global event manager rather than _eventBus, using the FILE_PATH key with the
     * file's record id and path; does nothing when no file is selected.
     */
    @FXML
    void viewFileBtnAction(ActionEvent event) {
        
        if (selectedFile.isPresent()) {
            // Select File
            ActivateTableViewEvent<String> actEvt = new ActivateTableViewEvent<>(ActivateTableViewEvent.Key.FILE_PATH, 
                    selectedFile.get().getRecordId(), selectedFile.get().getPath(), null);
            GlobalEventManager.get().postEvent(actEvt);
        }
            
    }

    // ComboCellFactory
    final Callback<ListView<CTFile>, ListCell<CTFile>> threatItemComboCellFactory = (ListView<CTFile> threatItem) -> {
        // Only FileCorrelatedThreat items show their path; any other CTFile, and empty cells, show
        // no text.
        final ListCell<CTFile> cell = new ListCell<CTFile>() {
            @Override
            protected void updateItem(CTFile item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && item instanceof FileCorrelatedThreat) {
                    setText(item.getPath());
                } else {
                    setText(null);
                }
            }
        };
        return cell;
    };

}
