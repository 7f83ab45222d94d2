/*
 * Builds one Swing panel that stacks five settings sub-panels (NSRL, PsExec, system, data folder,
 * JSON backup clearing) and forwards save and restart queries to them. The constructor stores the
 * owner window and the two shared message properties before calling initComponents, which builds
 * the sub-panels from those fields. The license type and the runtime mode are read once, during
 * construction, and decide which sub-panels are disabled. validateAndSave and requiresRestart
 * combine the sub-panels' answers with short-circuit operators, so the order of the operands
 * decides which sub-panels run.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General options panel. Contains settings other than those specific to Network mode, 
 * Malware Scanner mode, Whitelist/Blacklist.
 */
public class GeneralOptionsPanel extends javax.swing.JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneralOptionsPanel.class.getName());
    private final Window owner;
    /**
     * Both message properties are handed on unchanged, so every sub-panel writes into the same
     * instances the caller supplied.
     */
    private final SimpleStringProperty statusMessageProperty; 
    private final SimpleStringProperty warningMessageProperty;
    private NSRLPanel nsrlPanel;
    private PsExecPanel psExecPanel;
    private SystemSettingsPanel systemSettingsPanel;
    private DataFolderSettingsPanel dataFolderSettingsPanel;
    private ClearJsonBackupPanel clearJsonBackupPanel;
   
    /**
     * Creates the options panel 
     * @param owner
     * @param statusMessageProperty
     * @param warningMessageProperty
     */
    public GeneralOptionsPanel(Window owner, SimpleStringProperty statusMessageProperty, SimpleStringProperty warningMessageProperty) {
        this.owner = owner;
        this.statusMessageProperty = statusMessageProperty;
        this.warningMessageProperty = warningMessageProperty;
        // Must run after the three assignments above, because the sub-panels are constructed from
        // owner and the message properties and would otherwise receive nulls.
        initComponents();
   
    }

    private void initComponents() {
        nsrlPanel = new NSRLPanel(owner, warningMessageProperty);
        psExecPanel = new PsExecPanel(owner, statusMessageProperty, warningMessageProperty);
        systemSettingsPanel = new SystemSettingsPanel(owner, statusMessageProperty);
        dataFolderSettingsPanel = new DataFolderSettingsPanel(owner, statusMessageProperty);
        clearJsonBackupPanel = new ClearJsonBackupPanel(owner);
       
        // A LITE license turns off both the NSRL and PsExec panels, through each panel's own
        // disablePanel and also through Swing's setEnabled(false).
        if( LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            nsrlPanel.disablePanel();
            nsrlPanel.setEnabled(false);
            psExecPanel.disablePanel();
            psExecPanel.setEnabled(false);
        }
        
        // The two mode checks compare one getter's value, so at most one applies: CLIENT disables
        // the whole data-folder panel, SERVER calls disableServerPanel and leaves it enabled, and
        // any other mode leaves it untouched.
        if ( LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT ) {
            dataFolderSettingsPanel.disablePanel();
            dataFolderSettingsPanel.setEnabled(false);
        }
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            dataFolderSettingsPanel.disableServerPanel();
        }

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally all five sub-panels share one column and stretch to the full width between
        // the container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(nsrlPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(psExecPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(systemSettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataFolderSettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(clearJsonBackupPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically each sub-panel keeps its preferred height, with 10-pixel gaps between them.
        // Their top-to-bottom order is NSRL, PsExec, data folder, JSON backup, system settings.
        // The trailing gap is at least 105 and takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(nsrlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(psExecPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(dataFolderSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(clearJsonBackupPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(systemSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(105, Short.MAX_VALUE))
        );
    }

    
    @Override
    public boolean validateAndSave() {
       // The && chain stops at the first sub-panel that fails. For example, if PsExec fails, NSRL
       // has already saved, the remaining three are never called, and the result is false.
       return ( nsrlPanel.validateAndSave() &&
            psExecPanel.validateAndSave() &&
            systemSettingsPanel.validateAndSave() &&
            dataFolderSettingsPanel.validateAndSave() &&
            clearJsonBackupPanel.validateAndSave());
    }     
    
    @Override
    public boolean requiresRestart() {
        // The NSRL panel is not consulted here. Evaluation stops at the first sub-panel that
        // answers true.
        return (systemSettingsPanel.requiresRestart() || psExecPanel.requiresRestart() || dataFolderSettingsPanel.requiresRestart() || clearJsonBackupPanel.requiresRestart());
    }   

}
