/*
 * Hosts the tabbed global settings panel: it builds each tab's panel, decides which tabs exist,
 * and validates and saves them on request. The constructor first creates the empty tabbed pane,
 * then builds the general, network, deployment and license panels, all sharing two message
 * properties that the getters expose. With a working database connection it also fires a watchlist
 * reload, builds the watchlist, DNS, malware and reporting panels, and inserts nine tabs; after a
 * connection error only four tabs are inserted. A change listener refreshes the newly selected tab
 * when it implements OptionsPanel, and validateAndRequiresRestart reports whether the save
 * succeeded and whether a restart is needed.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public final class GlobalSettingsPanel extends JPanel {

    private final GlobalSettingsOptionsPanelController controller;   
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettingsPanel.class.getName());
    private GeneralOptionsPanel generalOptionsPanel;
    /**
     * These five panels are non-final because they are only created when the database connection
     * worked; otherwise they stay null.
     */
    private WatchlistPanel whitelistPanel;
    private WatchlistPanel blacklistPanel;
    private MalwareSettingsPanel malwareSettingsPanel;
    private DynamicDNSPanel dnsPanel;
    private ReportingOptionsPanel reportingOptionsPanel;
    /**
     * The three final panels are created in both constructor branches, so later code can use them
     * without null checks.
     */
    private final DeploymentModeSettingsPanel deploymentModeSettingsPanel;
    private final NetworkSettingsPanel networkSettingsPanel;
    private final LicenseInfoSettingsPanel licenseInfoSettingsPanel;
    
    /**
     * Created here and passed to every sub-panel, so binding to one of these properties shows
     * messages written by any of them.
     */
    private SimpleStringProperty statusMessageProperty = new SimpleStringProperty();
    private SimpleStringProperty warningMessageProperty = new SimpleStringProperty();  
    /**
     * validateAndRequiresRestart refuses to save anything when this is null.
     */
    private final Window owner;
    
    
    /**
     * Creates new form GlobalSettingsPanel
     */
    public GlobalSettingsPanel(GlobalSettingsOptionsPanelController controller, Window owner, String intialTab, Long currentSessionId, boolean dbConnectionError) {
        this.controller = controller;
        this.owner = owner;
        
        // Has to come first: it creates tabbedPane, which the insertTab and selectTab calls below
        // dereference.
        initComponents();
        this.setName(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.title"));
        generalOptionsPanel = new GeneralOptionsPanel(owner, statusMessageProperty, warningMessageProperty);
        networkSettingsPanel = new NetworkSettingsPanel(owner, statusMessageProperty, warningMessageProperty, dbConnectionError);
        deploymentModeSettingsPanel = new DeploymentModeSettingsPanel(owner, statusMessageProperty);
        licenseInfoSettingsPanel = new LicenseInfoSettingsPanel(owner, statusMessageProperty);
        
        // Only in this branch are the database-backed panels built. The watchlist reload is fired
        // before the two watchlist panels are constructed.
        if (dbConnectionError == false) {
            CyberDbEvents.fireWatchlistReloadNeeded();
            whitelistPanel = new WatchlistPanel(WatchlistEntry.WatchlistType.Goodlist, currentSessionId, owner);
            blacklistPanel = new WatchlistPanel(WatchlistEntry.WatchlistType.Badlist, currentSessionId, owner);
            dnsPanel = new DynamicDNSPanel();
            malwareSettingsPanel = new MalwareSettingsPanel(currentSessionId, owner);
            reportingOptionsPanel = new ReportingOptionsPanel(owner);
            
            // Without analytics support, the whitelist, blacklist and DNS panels are disabled; the
            // malware and reporting panels stay enabled.
            if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false) {
                whitelistPanel.disablePanel();
                blacklistPanel.disablePanel();
                dnsPanel.disablePanel();
            }

            // Each insert index equals the current tab count, so tabs appear in call order 0 to 8.
            // Titles and tooltips come from resource-bundle keys.
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.generalOptionsTabTitle"), null, generalOptionsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.generalOptionsTabToolTip"), 0);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.networkSettingsTabTitle"), null, networkSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.networkSettingsTabToolTip"), 1);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.malwareSettingsTabTitle"), null, malwareSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.malwareSettingsTabToolTip"), 2);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.deploymentModeSettingsTabTitle"), null, deploymentModeSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.deploymentModeSettingsTabToolTip"), 3);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.whitelistTabTitle"), null, whitelistPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.whitelistTabToolTip"), 4);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.blacklistTabTitle"), null, blacklistPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.blacklistTabToolTip"), 5);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.dnsTabTitle"), null, dnsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.dnsTabToolTip"), 6);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.licenseInfoTabTitle"), null, licenseInfoSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.licenseInfoTabToolTip"), 7);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.reportingOptionsTabTitle"), null, reportingOptionsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.reportingOptionsTabToolTip"), 8);
            
            selectTab(intialTab);
        }
        else {
            // After a connection error, only the four panels that were built unconditionally
            // become tabs, at indices 0 to 3.
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.generalOptionsTabTitle"), null, generalOptionsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.generalOptionsTabToolTip"), 0);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.networkSettingsTabTitle"), null, networkSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.networkSettingsTabToolTip"), 1);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.deploymentModeSettingsTabTitle"), null, deploymentModeSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.deploymentModeSettingsTabToolTip"), 2);
            tabbedPane.insertTab(NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.licenseInfoTabTitle"), null, licenseInfoSettingsPanel, NbBundle.getMessage(GlobalSettingsPanel.class, "GlobalSettingsPanel.licenseInfoTabToolTip"), 3);
        }
        
        // Runs in both branches. An unrecognised name changes nothing, which leaves the first
        // inserted tab (General) selected. The listener is added afterwards, so this initial
        // selection does not trigger a refresh.
        selectTab(intialTab);
       
        // check is selected tab  implements OptionsPanel
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               
                // Selected tabs that do not implement OptionsPanel are ignored; the others reload
                // their state each time they are selected.
                if( tabbedPane.getSelectedComponent() instanceof OptionsPanel) {
                    ((OptionsPanel)tabbedPane.getSelectedComponent()).refresh();
                }
            }
        });

        //if in Client mode disable the Network Settings Panel
        if ( LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            // In CLIENT mode only the tab header is disabled, so the tab cannot be selected; the
            // panel is still validated and saved by validateAndRequiresRestart. indexOfComponent
            // returns -1 when the panel is not a tab.
            int indexOfComponent = tabbedPane.indexOfComponent(networkSettingsPanel);
            if ( indexOfComponent> -1) {
                tabbedPane.setEnabledAt(indexOfComponent, false); 
            }
        }
        
    }

    
    /**
     * Selects the tab matching the given name; a null name selects the General tab.
     * 
     * @param tabName 
     */
    public void selectTab(String tabName) {
        
        // default General tab
        if( null == tabName) 
            tabbedPane.setSelectedComponent(generalOptionsPanel);
         
        // the nsrl settings are on the General tab
        if( "nsrl".equals(tabName))
            tabbedPane.setSelectedComponent(generalOptionsPanel);
        
        // Each test puts the literal first, so a null name cannot throw. The tests are independent
        // ifs, but the names are distinct, so at most one matches. Matching is case-sensitive.
        if( "General".equals(tabName))
            tabbedPane.setSelectedComponent(generalOptionsPanel);
        
        // Only the general, deployment and network panels can be chosen by name; any other string
        // leaves the selection unchanged.
        if( "DeploymentMode".equals((tabName)))
            tabbedPane.setSelectedComponent(deploymentModeSettingsPanel);
        
        if ("NetworkSettings".equals((tabName)))
            tabbedPane.setSelectedComponent(networkSettingsPanel);
    }
    
    /**
     * Returns (saved, restartNeeded). Saving runs through a short-circuit chain over the general,
     * network and deployment panels, plus the reporting panel when it exists. The first failure
     * stops the chain, leaves earlier panels already saved, and yields (false, false). The
     * watchlist, DNS, malware and license panels are not saved here.
     */
    public Pair<Boolean,Boolean> validateAndRequiresRestart() {
        if (owner != null) {
            //reporting options are only created when there was no database connection error
            if (reportingOptionsPanel != null)  {
                if (generalOptionsPanel.validateAndSave() &&
                    networkSettingsPanel.validateAndSave() &&
                    deploymentModeSettingsPanel.validateAndSave() &&
                    reportingOptionsPanel.validateAndSave()) {
                    // Restart is asked only after every save succeeds. If any of these four panels
                    // answers true, the result is (true, true); for example, if only the license
                    // panel needs a restart, the result is still (true, true). The reporting panel
                    // is not asked.
                    if (deploymentModeSettingsPanel.requiresRestart() || licenseInfoSettingsPanel.requiresRestart() ||
                        networkSettingsPanel.requiresRestart() || generalOptionsPanel.requiresRestart()) {
                        return new Pair<>(true,true);
                    }
                    return new Pair<>(true,false);
                }
            }
            else {
                // The same sequence without the reporting step, used when the database-backed
                // panels were never created.
                if (generalOptionsPanel.validateAndSave() &&
                    networkSettingsPanel.validateAndSave() &&
                    deploymentModeSettingsPanel.validateAndSave()) {
                        if (deploymentModeSettingsPanel.requiresRestart() || licenseInfoSettingsPanel.requiresRestart() ||
                        networkSettingsPanel.requiresRestart() || generalOptionsPanel.requiresRestart()) {
                        return new Pair<>(true,true);
                    }
                    return new Pair<>(true,false);
                }
            }
        }
        // Reached when owner is null or when any save step returned false.
        return new Pair<>(false,false);
    }
    
    public Window getOwner() {
        return owner;
    }
    
    /**
     * Each getter returns the same instance the sub-panels were given, not a copy made by this
     * method.
     */
    public SimpleStringProperty getWarningMessageProperty()  {
        return warningMessageProperty;
    }
    
    public SimpleStringProperty getStatusMessageProperty() {
        return statusMessageProperty;
    }
    
    
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The pane starts empty; the constructor adds the tabs after this method returns.
        tabbedPane = new javax.swing.JTabbedPane();

        setMinimumSize(new java.awt.Dimension(500, 500));
        setPreferredSize(new java.awt.Dimension(660, 660));

        // Within the layout below, the pane stretches to fill the panel between the container
        // gaps, so this preferred size only matters where the layout uses it.
        tabbedPane.setPreferredSize(new java.awt.Dimension(682, 610));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Vertically the pane asks for 648 pixels, which overrides its own preferred height of 610
        // here, and it can grow without limit.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 648, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    boolean valid() {
        return true;
    }
    
    

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTabbedPane tabbedPane;
    // End of variables declaration//GEN-END:variables
}
