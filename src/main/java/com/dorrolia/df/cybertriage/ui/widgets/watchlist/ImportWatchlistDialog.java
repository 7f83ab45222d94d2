/*
 * Shows a dialog whose content pane collects an import file, a source and an optional incident,
 * and whose result converter turns an OK press into a list of watchlist entries. On OK the
 * converter raises the content's wait pane and reads the file through importWatchListEntries with
 * a default WatchlistImporter. If that importer reports errors, it retries once with a UTF-16
 * importer and shows any remaining errors in an alert. The wait pane is then lowered and the last
 * results are returned. Any other button gives a null result.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.sun.javafx.scene.control.skin.resources.ControlResources;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.NamedArg;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog class for importing a watchlist file
 */
public class ImportWatchlistDialog extends Dialog<List<WatchlistEntry>> { 

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchlistEntryManager.class);
    
    private final DialogPane dialogPane;    
    private final Window window;    
    
    /**
     * watchlistType goes both to the content pane, which uses it to choose the sources it offers,
     * and to every CSV import call made on OK.
     */
    public ImportWatchlistDialog(@NamedArg("watchlistType") final WatchlistEntry.WatchlistType watchlistType, Window window) {
        super();
               
        this.window = window;    
        dialogPane = getDialogPane();
        dialogPane.setHeaderText(ControlResources.getString("Dialog.confirm.header"));
        dialogPane.getStyleClass().add("text-input-dialog");
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
     
        // The OK button is looked up only after the button types are added, so that the node
        // exists. The content pane enables this node only while its file validator passes.
        final WatchlistDialogContent dialogContent = new WatchlistDialogContent(watchlistType, dialogPane.lookupButton(ButtonType.OK));
        dialogPane.setContent(dialogContent);
                
        // Starts with the form in front of the wait pane, not hidden behind it.
        dialogContent.hideWaitPane();
                
        setResultConverter(dialogButton -> {
            // A null button type is treated as having no button data, so it falls through to the
            // null result.
            final ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            if (data == ButtonBar.ButtonData.OK_DONE) {
                LOGGER.trace("Importing file {} ", dialogContent.getFileName());
                final String incident = dialogContent.getIncident();
                WatchlistImporter importer = new WatchlistImporter();
                List<WatchlistEntry> results = new ArrayList<>();

                dialogContent.showWaitPane();
                results = importWatchListEntries(dialogContent, importer, watchlistType);

                // A non-empty error list means the first pass did not read cleanly. The retry
                // replaces the first pass's results entirely.
                if (! importer.getErrors().isEmpty()) {
                    // try a different encoding
                    importer = new WatchlistImporter(StandardCharsets.UTF_16);
                    results = importWatchListEntries(dialogContent, importer, watchlistType);

                    if (! importer.getErrors().isEmpty()) {
                        // still no joy
                        String errorStr =  importer.getErrors().stream().collect(Collectors.joining("\n")); 
                        LOGGER.trace("Error importing file: " + errorStr);
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Cyber Triage");
                        alert.setResizable(false);
                        alert.initStyle(StageStyle.UTILITY);
                        alert.setHeaderText("Error importing CSV file");
                        alert.setContentText(errorStr);
                        alert.showAndWait();
                    }                    
                }
                dialogContent.hideWaitPane();                
                
                return results;
            } 
            
            return null;
        });
    }

    /**
     * Uses the OpenPhish feed parser when the chosen source equals OPENPHISH, passing it the
     * comment text and the incident. Any other source goes to the CSV parser, which receives the
     * dialog's fixed watchlist type, the entry-type text from the combo, the incident and the
     * USER_ENTERED state. The incident is null when the global scope is chosen. equals is called
     * on the source value, so a source must be selected.
     */
    public List<WatchlistEntry> importWatchListEntries(WatchlistDialogContent dialogContent, WatchlistImporter importer, WatchlistEntry.WatchlistType watchlistType) {
        List<WatchlistEntry> results = new ArrayList<>();
        if (dialogContent.getThreatIntelSource().equals(WatchlistDialogContent.OPENPHISH) ) {
            results = importer.convertOpenPhishFeedToWatchlistEntries(dialogContent.getFileName(), dialogContent.getCommentString(), dialogContent.getIncident());
        } else {
            results = importer.convertCSVfileToWatchlistEntries(dialogContent.getFileName(), watchlistType, dialogContent.getWatchlistType(), dialogContent.getIncident(), WatchlistEntry.WatchlistState.USER_ENTERED);
        }
        return results;
    }   
    
}
