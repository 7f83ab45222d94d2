package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.options.GlobalSettingsPanel;
import com.dorrolia.df.cybertriage.options.SettingConfirmPanel;
import com.dorrolia.df.cybertriage.ui.views.OptionsView;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.df.cybertriage.utils.ServerConnectionTestUtils;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowOptionsAction extends Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShowOptionsAction.class);

    // The following variables are static in order to reuse the options stage
    // across multiple invocations of this action.
    static private volatile Stage STAGE = null;
    static private volatile GlobalSettingsPanel GLOBAL_SETTINGS_PANEL = null;
    static private volatile SettingConfirmPanel settingConfirmPanel = null;
    static private volatile Long panelIngestJobId = null;

    /**
     * Set on each connection check; true forces getStage to rebuild the stage and both panels.
     */
    private static AtomicBoolean reloadStage = new AtomicBoolean(false);
    private static AtomicBoolean isConnectedToServer = new AtomicBoolean(true);

    public ShowOptionsAction(Node owner) {
        this(owner, null, null);
    }

    /**
     * Returns the shared options stage. A new stage and panels are built when none exists yet or
     * when the connection state or ingest job changed at the last check; otherwise the cached stage is reused
     * and only switched to the requested tab.
     */
    private Stage getStage(Node owner, String tab, Long ingestJobId) {
        // Initialize the GUI objects
        if (STAGE == null || reloadStage.get()) {

            CountDownLatch cd = new CountDownLatch(1);

            Stage stage = new Stage();
            SwingNode swingNode = new SwingNode();
            SwingNode bottomSwingNode = new SwingNode();
            OptionsView optionsView = new OptionsView();

            if (GLOBAL_SETTINGS_PANEL == null || reloadStage.get() == true) {
                // In client mode the panel is told whether the server is unreachable; other modes
                // always pass false.
                if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                    GLOBAL_SETTINGS_PANEL = new GlobalSettingsPanel(null, stage, tab, ingestJobId, !isConnectedToServer.get());
                } else {
                    GLOBAL_SETTINGS_PANEL = new GlobalSettingsPanel(null, stage, tab, ingestJobId, false);
                }
                panelIngestJobId = ingestJobId;
            }

            if (settingConfirmPanel == null || reloadStage.get() == true) {
                settingConfirmPanel = new SettingConfirmPanel(GLOBAL_SETTINGS_PANEL);
            }

            JScrollPane jScrollPane = new JScrollPane(GLOBAL_SETTINGS_PANEL);
            swingNode.setContent(jScrollPane);

            bottomSwingNode.setContent(settingConfirmPanel);

            optionsView.getContainer().getChildren().add(swingNode);
            optionsView.getSettingsContainer().getChildren().add(bottomSwingNode);

            stage.setScene(new Scene(optionsView));

            // Setup the stage
            stage.setTitle("Cyber Triage | Options");
            stage.getIcons().addAll(Branding.getLogos());
            stage.setResizable(true);
            stage.toFront();
            stage.initOwner(owner.getScene().getWindow());
            stage.initStyle(StageStyle.DECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);

            // Revalidate and repaint the embedded Swing components shortly
            // after the stage is shown or resized.
            Timer refreshTimer = new Timer(200, e -> {
                SwingUtilities.invokeLater(() -> {
                    swingNode.getContent().revalidate();
                    swingNode.getContent().repaint();
                    bottomSwingNode.getContent().revalidate();
                    bottomSwingNode.getContent().repaint();
                });
            });
            refreshTimer.setRepeats(false);
            // Rerun the refresh whenever the window dimensions change
            stage.heightProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                refreshTimer.restart();
            });
            stage.widthProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                refreshTimer.restart();
            });
            // Run the refresh when the stage is first shown
            stage.setOnShown(t -> {
                refreshTimer.restart();
            });

            // Published only after the stage is fully configured, so later calls never see a
            // half-built stage.
            STAGE = stage;
        }
        // Reset the close event so the current owner is brought to front.
        STAGE.setOnCloseRequest(event -> ((Stage) owner.getScene().getWindow()).toFront());

        // In case we need to reuse the stage, we still need to go to the correct tab.
        SwingUtilities.invokeLater(() -> {
            if (GLOBAL_SETTINGS_PANEL != null) {
                GLOBAL_SETTINGS_PANEL.selectTab(tab);
            }
        });

        return STAGE;
    }

    public ShowOptionsAction(Node owner, String tab, Long ingestJobId) {

        super("Options");

        setGraphic(CSSImageView.withStyleClass("optionsIcon"));
      
        // Only client mode needs a server check; every other mode counts as connected.
        final Callable<Boolean> isConnectedToServerCallable = () -> {
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
                return true;
            } else {
                return isConnectedToServer();
            }
        };
        
        setEventHandler(t -> {
            final PerformActionService<Boolean> checkConnectionToServer
                    = new PerformActionService<>(owner.getScene().getWindow(),
                            "Loading Options...",
                            false,
                            isConnectedToServerCallable, null);

            checkConnectionToServer.setOnSucceeded(
                    event -> {
                        // If server was connected, but all server connection is lost OR
                        // Vice Versa then the Options dialog needs to be refreshed.
                        reloadStage.set(Boolean.compare(isConnectedToServer.get(), checkConnectionToServer.getValue()) != 0
                                || !Objects.equals(panelIngestJobId, ingestJobId));
                        // Must be stored before getStage, which reads this flag when it builds a
                        // new settings panel.
                        isConnectedToServer.set(checkConnectionToServer.getValue());
                        
                        Stage stage = getStage(owner, tab, ingestJobId);
                        stage.show();
                    });

            // The check runs through PerformActionService with a "Loading Options..." message; the
            // stage is shown only when it succeeds.
            checkConnectionToServer.exec(true, owner.getScene().getWindow());
        });

    }

    /**
     * Server health is queried only while the global flag says connected, and the result is
     * written back to it. Once the flag is false, this returns false without querying the server.
     */
    boolean isConnectedToServer() {
        boolean isConnectedToServer = GlobalState.IsConnectedToServer();
        if (isConnectedToServer) {
            isConnectedToServer = (Boolean) ServerConnectionTestUtils.getServerHealth().getKey();
            GlobalState.setIsConnectedToServer(isConnectedToServer);
            return isConnectedToServer;
        }

        return false;
    }

}
