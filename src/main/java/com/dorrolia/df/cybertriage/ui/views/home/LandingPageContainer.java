/*
 * Controller for the main landing window that hosts a set of wizard screens inside
 * stackPaneContainer and drives navigation between them through the inherited wizard methods. FXML
 * injection triggers initialize, which registers the screens, sets the mode label from the license
 * and runtime mode, subscribes task listeners and wires the Exit and Help buttons. setupListeners
 * and removeListeners are meant to be called as a pair: the first subscribes this controller and,
 * in client-type modes, a cache listener and a message-queue topic, and the second undoes them and
 * closes the queue session. openNewHostWizard, reset and showAllHosts switch the wizard state and
 * the close button's label.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.listener.MQBroadcastEventTopicListener;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.listener.CacheClearListener;
import com.dorrolia.df.cybertriage.listener.TaskEventListenerManager;
import com.dorrolia.df.cybertriage.mq.DefaultActiveMQMessageListnerContainer;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.fx.event.CancelButtonStateUIEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;
import com.sun.javafx.event.EventUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.jms.JMSException;
import javax.jms.Session;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Landing page controller
 *
 */
public class LandingPageContainer extends WizardContainer.AbstractWizardContainer<SessionWizardData> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LandingPageContainer.class);
    
    /**
     * Window this controller belongs to, set through setStage; the close button fires its close
     * request at this stage.
     */
    private Stage stage;
    
    @FXML
    private BorderPane borderPane;
    
    @FXML
    private Label runtimeModeLbl;
    
    @FXML
    private VBox contentVBox;
    
    @FXML
    private StackPane stackPaneContainer;
    
    @FXML
    private Button closeButton;
    
    @FXML
    private Button helpButton;

    // MQ Related
    private Session mqSession;
    /**
     * One instance is kept so that the same object registered in setupListeners can be
     * unregistered later in removeListeners.
     */
    private final CacheClearListener ingestedEventListener = new CacheClearListener();

    /**
     * Called by the FXML loader after the fields are injected; the asserts run only when
     * assertions are enabled with -ea.
     */
    @FXML
    void initialize() {
        assert borderPane != null : "fx:id=\"borderPane\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        assert runtimeModeLbl != null : "fx:id=\"runtimeModeLbl\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        assert contentVBox != null : "fx:id=\"contentVBox\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        assert stackPaneContainer != null : "fx:id=\"stackPaneContainer\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        assert closeButton != null : "fx:id=\"closeButton\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        assert helpButton != null : "fx:id=\"helpButton\" was not injected: check your FXML file 'LandingPageContainer.fxml'.";
        init();
    }

    private void init() {
        
        // Only the home screen is registered with the flag set to true; every other screen passes
        // false.
        registerWizardContent("HomeScreen.fxml",true);
        registerWizardContent("NewIncident.fxml", false);
        registerWizardContent("RecentIncidents.fxml", false);
        registerWizardContent("NewSessionSelection.fxml", false);
        registerWizardContent("ScanTypeSelection.fxml", false);
        registerWizardContent("MalwareScanSelection.fxml", false);
        registerWizardContent("CollectionDetails.fxml", false);
        registerWizardContent("CollectionFileDetails.fxml", false);
        registerWizardContent("LaunchStatusScreen.fxml", false);
        registerWizardContent("OpenIncidents.fxml", false);
        registerWizardContent("OpenSessions.fxml", false);
        registerWizardContent("AllHosts.fxml", false);

        // A LITE license sets the label regardless of runtime mode, so the mode switch runs only
        // for other license types.
        if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            runtimeModeLbl.setText("Lite");
        } else {

            switch (LocalRuntimeConfigMgr.getRuntimeConfig().getMode()) {
                case CLIENT:
                    runtimeModeLbl.setText("Team Client");
                    break;
                case SERVER:
                    runtimeModeLbl.setText("Team Server");
                    break;
                case STAND_ALONE:
                    
                    // In stand-alone mode the label depends on batching support: with batching it
                    // reads "Standard Pro", without it "Standard".
                    if (LicenseManager.getInstance().getLicense().supportsBatching()) {
                        runtimeModeLbl.setText("Standard Pro");
                    } else {
                        runtimeModeLbl.setText("Standard");
                    }
                    break;
            }
        }
        
        // A separate TaskEventListenerManager is created for each of the three event buses:
        // synchronous, async and UI-async.
        GlobalEventManager.get().registerEventSubscriber(new TaskEventListenerManager());
        GlobalEventManager.getAsync().registerEventSubscriber(new TaskEventListenerManager());
        GlobalEventManager.getUIAsync().registerEventSubscriber(new TaskEventListenerManager());

        if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.EVAL) {
            populateContentVBox(true);
        } else {
            populateContentVBox(false);
        }

        // Footer is placed in the bottom region of the border pane once, at initialization.
        borderPane.setBottom(new Footer());
        
        closeButton.setOnAction(event -> {
            // Close handlers run first and the wizard data is cleared before the close request is
            // fired, so those handlers still see the current data.
            invokeCloseHandlers(event);
            setWizardData(null);
            EventUtil.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST), stage);        
        });
        
        helpButton.setOnAction(event -> {
            try {
                // Opens the user guide in the system browser; an IOException is reported through
                // the platform's exception handler and not rethrown.
                Desktop.getDesktop().browse(Constants.USER_GUIDE_LATEST_URL);
            } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
            }
                
        });
    }
    
    public void openNewHostWizard(Incident incident) {
        // All UI changes run on the FX thread, so this method can be called from any thread.
        FXUtils.executeOnFxThread(() -> {
            unloadAllviews();
            closeButton.setText("Cancel Add Host");
            closeButton.setDisable(false);
            stackPaneContainer.getChildren().clear();
            // The new wizard data wraps the given incident with the flag set to true, and the
            // wizard then starts at the "New Session" screen.
            SessionWizardData wizData = new SessionWizardData(incident, true);
            setWizardData(wizData);
            // The screen is looked up by its display name and cast to NewSessionSelection; it gets
            // a reference back to this container before advance moves to it.
            NewSessionSelection newSessionSelection = (NewSessionSelection) getWizardContentMap().get("New Session");
            newSessionSelection.setWizardContainer(this);
            advance("", "New Session", WizardContainer.TxDirection.FORWARD, 10);
        });
        
    }
    
    /**
     * Empties the box and adds the stack pane back as its only child, so calling this more than
     * once does not add the pane twice.
     */
    private void populateContentVBox(boolean isEmbeddedEval) {
        contentVBox.getChildren().clear();
        contentVBox.getChildren().add(stackPaneContainer);
    }
    
    @Override
    public void reset() {
        // The parent reset runs first, then the wizard data is cleared; only the button changes
        // are sent to the FX thread.
        super.reset();
        setWizardData(null);
        FXUtils.executeOnFxThread(() -> {
            closeButton.setText("Exit");
            closeButton.setDisable(false);
        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    } 

    /**
     * Guava event handler that receives the event once setupListeners has registered this object
     * on the UI-async bus. It enables or disables the close button on the FX thread.
     */
    @Subscribe
    public void handle(CancelButtonStateUIEvent event) {
        FXUtils.executeOnFxThread(()->closeButton.setDisable(event.isDisabled()));
    }

    private void registerMQTopicListener() {
        // Subscribes only when the mode is neither STAND_ALONE nor SERVER. For example, in CLIENT
        // mode it subscribes to the sessionAnnouncements topic pattern and keeps the returned
        // session.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.STAND_ALONE
            && LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER)  {
            DefaultActiveMQMessageListnerContainer container = DefaultActiveMQMessageListnerContainer.getInstance();
      
            MQBroadcastEventTopicListener sessionsTopicEventListener = new MQBroadcastEventTopicListener();
            LOGGER.info("Subscribing to topic topic://sessionAnnouncements.*");
            mqSession = container.registerMQListener("topic://sessionAnnouncements.*", sessionsTopicEventListener);
        }
    }
    
    public void setupListeners()  {
        // In SERVER mode this controller is never put on the UI-async bus, so
        // CancelButtonStateUIEvent does not reach handle.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            GlobalEventManager.getUIAsync().registerEventSubscriber(this);
        }
       
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.STAND_ALONE
            && LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            GlobalEventManager.get().registerEventSubscriber(ingestedEventListener);
            GlobalEventManager.getAsync().registerEventSubscriber(ingestedEventListener);
            registerMQTopicListener(); 
        }
    }

    public void removeListeners() {

        // Uses the same SERVER check as setupListeners, so in every mode this controller is
        // unsubscribed from exactly the bus it was subscribed to.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            GlobalEventManager.getUIAsync().unregisterEventSubscriber(this);
        }
        
         // Remove the cache clear listeners only if in client mode
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            GlobalEventManager.getAsync().unregisterEventSubscriber(ingestedEventListener);
            GlobalEventManager.get().unregisterEventSubscriber(ingestedEventListener);
        }

        if (Objects.nonNull(mqSession)) {
            try {
                mqSession.close();
            }catch(JMSException ex) {
                // The JMSException is logged and swallowed, so unloadAllviews below still runs.
                LOGGER.error("Error shutting down session." , ex);
            }
        }
        unloadAllviews();
        
    }
    
    @Override
    public void showAllHosts() {
        // Reset first clears the wizard data and puts "Exit" back on the close button, and only
        // then does the wizard move to the "All Hosts" screen.
        reset();
        forwardTo("All Hosts");
    }
}
