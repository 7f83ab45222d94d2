/*
 * Home page of the wizard, a WizardContent whose buttons each move the wizard forward from the
 * scene named Home to a fixed target scene. The wizard container must be set through
 * setWizardContainer first; until then the buttons do nothing. On FXML initialization it prunes
 * the layout according to runtime mode and license. getRoot then exposes the pruned stack for the
 * wizard to display.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeScreen implements WizardContent {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(HomeScreen.class);

    @FXML
    private StackPane stackContainer;

    @FXML
    private HBox homePane;
    
    @FXML
    private Button newSessionButton;
    
    @FXML
    private VBox allHostsVbox;
    
    @FXML
    private Button openSessionButton;

    @FXML
    private Button openIncidentButton;

    @FXML
    private VBox teamServerMsgContainer;
        
    @FXML
    private Button allHostsButton;
    
    private WizardContainer wizardContainer;
    
    private String previousSceneName;
    
    /**
     * Scene name that getName returns and that every advance call passes as the source.
     */
    static final String NAME = "Home";

    @FXML
    void newSessionAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)){
            wizardContainer.advance(getName(), "New Incident",
                    WizardContainer.TxDirection.FORWARD);       
        }        
    }

    @FXML
    void openIncidentAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)){
            wizardContainer.advance(getName(), "Open Incident", 
                    WizardContainer.TxDirection.FORWARD);       
        }        
    }

    @FXML
    void openSessionAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)){
            wizardContainer.advance(getName(), "Recent Incidents", 
                    WizardContainer.TxDirection.FORWARD);       
        }        
    }
    
    @FXML
    void allHostsAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)){
            wizardContainer.advance(getName(), "All Hosts",
                    WizardContainer.TxDirection.FORWARD);       
        }        
    }

    /**
     * The FXML loader calls this after field injection. The asserts run only when assertions are
     * enabled; init uses several of these fields right away.
     */
    @FXML
    void initialize() {
        assert stackContainer != null : "fx:id=\"stackContainer\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert homePane != null : "fx:id=\"homePane\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert newSessionButton != null : "fx:id=\"newSessionButton\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert openSessionButton != null : "fx:id=\"openSessionButton\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert openIncidentButton != null : "fx:id=\"openIncidentButton\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert teamServerMsgContainer != null : "fx:id=\"teamServerMsgContainer\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert allHostsVbox != null : "fx:id=\"allHostsVbox\" was not injected: check your FXML file 'HomeScreen.fxml'.";
        assert allHostsButton != null : "fx:id=\"allHostsButton\" was not injected: check your FXML file 'HomeScreen.fxml'.";

        init();
    }
    
    @Override
    public void setWizardContainer(WizardContainer container) {
        this.wizardContainer = container;
    }
    
    @Override
    public Node getRoot() {
        // The wizard displays the stack container, not the home pane, so the content that init
        // leaves in the stack is what appears.
        return stackContainer;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String name) {
        // Stored only for the wizard to read back through getPreviousSceneName; this class does
        // not use it otherwise.
        this.previousSceneName = name;
    }
    
    @Override
    public String getPreviousSceneName() {
        return this.previousSceneName;
    }

    @Override
    public void initView() {
        
    }
    
    /**
     * Chooses one of three layouts. SERVER mode removes the home pane and keeps the team server
     * message. STAND_ALONE without a batching license removes the All Hosts column and the
     * message. Any other case keeps the whole home pane and removes only the message. For example,
     * a STAND_ALONE run whose license supports batching falls to the last branch and shows All
     * Hosts.
     */
    private void init(){
        
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            stackContainer.getChildren().remove(homePane);
        } else if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE
                && !LicenseManager.getInstance().getLicense().supportsBatching()) {
            homePane.getChildren().remove(allHostsVbox);
            stackContainer.getChildren().remove(teamServerMsgContainer);
        } else {
            stackContainer.getChildren().remove(teamServerMsgContainer);
        }
    }
}
