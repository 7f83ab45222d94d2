/*
 * Shows a modal window that reports the progress of one incident's upgrade and cannot be closed by
 * the user. showUpgradingWindow builds the view, which loads its layout from UpgradingView.fxml
 * with itself as both root and controller. Then, on the FX thread, it creates the stage and
 * registers the view on the synchronous and asynchronous event buses. Each IncidentUpgradeEvent
 * for the matching incident replaces the details text, and hiding the stage unregisters the view.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradingView extends VBox {

    private final static Logger LOGGER = LoggerFactory.getLogger(UpgradingView.class);

    /**
     * Identifies whose upgrade events this view reacts to; handle ignores events for other
     * incidents.
     */
    private Long incidentId;

    @FXML private Label titleLabel;
    @FXML private Label detailsLabel;

    @FXML
    void intialize() {
        assert titleLabel != null : "fx:id=\"titleLabel\" was not injected: check your FXML file 'UpgradingView.fxml'.";
        assert detailsLabel != null : "fx:id=\"detailsLabel\" was not injected: check your FXML file 'UpgradingView.fxml'.";
    }

    public UpgradingView(Long incidentId) {
        this.incidentId = incidentId;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UpgradingView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // If loading fails, the error is logged and the view is still returned, without its
            // labels injected.
            LOGGER.error("Error loading the options panel", exception);
        }
    }

    @Subscribe
    public void handle(IncidentUpgradeEvent event) {
        // Objects.equals compares the boxed ids by value and accepts a null on either side.
        if (!Objects.equals(event.getIncidentId(), incidentId)) {
            return;
        }
        // Events can arrive on an async bus thread, so the label is updated on the FX thread.
        FXUtils.executeOnFxThread(() -> detailsLabel.setText(event.getStatusDescription()));
    }

    public void close() {
        FXUtils.executeOnFxThread(() -> {
            Stage stage = (Stage) this.getScene().getWindow();
            stage.close();
        });
    }

    public static UpgradingView showUpgradingWindow(Long incidentId) {
        UpgradingView upgradingView = new UpgradingView(incidentId);
        FXUtils.executeOnFxThread(() -> {
            Scene upgradingScene = new Scene(upgradingView);
            Stage stage = new Stage();
            stage.setTitle("Upgrading Incident");
            stage.setScene(upgradingScene);
            stage.getIcons().addAll(Branding.getLogos());
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setOnCloseRequest(event -> {
                // event.consume() prevents the dialog from closing
                event.consume();
            });
            GlobalEventManager.getAsync().registerEventSubscriber(upgradingView);
            GlobalEventManager.get().registerEventSubscriber(upgradingView);
            // Unregistering on hide keeps a closed dialog from still receiving upgrade events from
            // either bus.
            stage.setOnHidden(evt -> {
                GlobalEventManager.getAsync().unregisterEventSubscriber(upgradingView);
                GlobalEventManager.get().unregisterEventSubscriber(upgradingView);
            });
            stage.show();
        });

        // The view is returned at once, possibly before the stage has been created on the FX
        // thread.
        return upgradingView;
    }

}
