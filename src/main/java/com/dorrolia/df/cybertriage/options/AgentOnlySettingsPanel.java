/*
 * Swing options panel for the agent-only settings held in the local runtime configuration: whether
 * the mode is on, whether scanning runs, what happens to unknown files, how incident names are
 * chosen, and the session key with a ready-made command line. The constructor only builds the
 * controls; initializePanel must then copy the stored values into them, and validateAndSave writes
 * every control back and persists the configuration. Between the two, the checkbox handlers keep
 * dependent controls enabled or disabled, and the rc field holds the configuration last read for
 * the radio-button updates.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.security.SecureRandom;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentOnlySettingsPanel extends JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentOnlySettingsPanel.class);

    /**
     * Set by initializePanel and again by updateFileUploadButtons; it is null until then, so
     * updategetAutoIncidentNameButtons must not run earlier.
     */
    private RuntimeConfig rc;
        
    private JLabel autogenratedNameLabel;
    private JRadioButton doNothingRadioButton;
    private JCheckBox enableCheckBox;
    private ButtonGroup fileUploadButtonGroup;
    private JLabel headerLabel;
    private JRadioButton hostAddressRadioButton;
    private JRadioButton hostnameRadioButton;
    private ButtonGroup incidentNameGroup;
    private JLabel jLabel1;
    private JRadioButton markUnknownSuspiciousRadioButton;
    private JButton newKeyButton;
    private JCheckBox scanCheckBox;
    private JLabel sessionKeyLabel;
    private JTextField sessionKeyTextField;
    private JRadioButton uploadFileRadioButton;
    private JTextField usageTextField;
    
    /**
     * Builds the controls with their designer defaults; stored values appear only after
     * initializePanel.
     */
    public AgentOnlySettingsPanel() {
        initComponents();
    }

    /**
     * Order matters: rc is fetched first because the incident-name update reads it, and
     * updateEnabledState runs last because it depends on the checkbox states set here.
     */
    public void initializePanel() {
        rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        
        sessionKeyTextField.setText(rc.getAgentMagicNumber());
        // The stored flag is negative, so disableScan false shows the box ticked.
        scanCheckBox.setSelected(!rc.getDisableScan());
        enableCheckBox.setSelected(rc.getAgentOnlyModeEnabled());
        updateFileUploadButtons();
        updategetAutoIncidentNameButtons();

        // Uses the stored key, so the usage line matches the key field just filled in.
        updateUsage(rc.getAgentMagicNumber());
        updateEnabledState();        
    }

            
    /**
     * Derives enabled states from the two checkboxes without changing any selection: the key
     * controls follow the enable box alone, while the three file-handling buttons need both boxes
     * ticked, so enable on with scan off leaves them disabled. The incident-name buttons and the
     * labels are not touched here.
     */
    private void updateEnabledState() {
        boolean enabled = enableCheckBox.isSelected();
        scanCheckBox.setEnabled(enabled);
        
        newKeyButton.setEnabled(enabled);
        sessionKeyLabel.setEnabled(enabled);
        sessionKeyTextField.setEnabled(enabled);
        usageTextField.setEnabled(enabled);
        
        if (enabled == true && scanCheckBox.isSelected()) {
            uploadFileRadioButton.setEnabled(true);
            markUnknownSuspiciousRadioButton.setEnabled(true);
            doNothingRadioButton.setEnabled(true);
        } else {
            uploadFileRadioButton.setEnabled(false);
            markUnknownSuspiciousRadioButton.setEnabled(false);
            doNothingRadioButton.setEnabled(false);
        }
    }
    
    /**
     * Re-reads the runtime config into rc and selects one file-handling button; sendContent takes
     * precedence, so sendContent true with markUnknown also true still selects upload, and only
     * both false selects do nothing.
     */
    private void updateFileUploadButtons() {
        rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        if (rc.getSendContent()) {
            fileUploadButtonGroup.setSelected(uploadFileRadioButton.getModel(), true);
        } else if (rc.getSendContent() == false && rc.isMarkUnknownFilesAsSuspicious()) {
            fileUploadButtonGroup.setSelected(markUnknownSuspiciousRadioButton.getModel(), true);
        } else {
            fileUploadButtonGroup.setSelected(doNothingRadioButton.getModel(), true);
        }
    }
    
    /**
     * Selects the host-address button whenever the hostname flag is false; reads rc, which must
     * already be set.
     */
    private void updategetAutoIncidentNameButtons() {
        if (rc.getAutoIncidentNameUsesHostname()) {
            incidentNameGroup.setSelected(hostnameRadioButton.getModel(), true);
        } else {
            incidentNameGroup.setSelected(hostAddressRadioButton.getModel(), true);
        }        
    }
    
    // Update usage area's text to reflect desired session key and remote agent's
    // communication port for the configured server hostname
    private void updateUsage(String agentMagicNumber) {
        try {
            String usageStr = "";
            String server = LocalRuntimeConfigMgr.getRuntimeConfig().getHostName();
            // Example: key 12345678, server host srv and port 8080 give Usage: CyberTriageCLI.exe
            // --serverkey "12345678" --server srv --port 8080.
            usageStr = "Usage: CyberTriageCLI.exe --serverkey \"" + agentMagicNumber + "\" --server " + server;
            // In CLIENT mode the port is never looked up and stays 80, so no port flag is added.
            int portNumber = 80;
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
                // Any other mode reads the collection-tool port from ConfigManager, which may
                // throw AppException.
                portNumber = (int)ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
            }
            
            // Port 80 is left implicit; only a different port adds the flag.
            if (portNumber != 80) {
                usageStr += " --port " + portNumber;
            }        
            usageTextField.setText(usageStr);
        } catch (AppException ex) {
            LOGGER.error("App Exception raised while looking up collection tool communication port number ", ex);
            CTErrorHandler.showErrorDialog("Error", "An error occurred while looking up the collection tool communication port number.", null, ex);
        }        
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileUploadButtonGroup = new javax.swing.ButtonGroup();
        incidentNameGroup = new javax.swing.ButtonGroup();
        headerLabel = new javax.swing.JLabel();
        scanCheckBox = new javax.swing.JCheckBox();
        sessionKeyLabel = new javax.swing.JLabel();
        sessionKeyTextField = new javax.swing.JTextField();
        newKeyButton = new javax.swing.JButton();
        usageTextField = new javax.swing.JTextField();
        enableCheckBox = new javax.swing.JCheckBox();
        uploadFileRadioButton = new javax.swing.JRadioButton();
        markUnknownSuspiciousRadioButton = new javax.swing.JRadioButton();
        doNothingRadioButton = new javax.swing.JRadioButton();
        jLabel1 = new javax.swing.JLabel();
        autogenratedNameLabel = new javax.swing.JLabel();
        hostnameRadioButton = new javax.swing.JRadioButton();
        hostAddressRadioButton = new javax.swing.JRadioButton();

        // Only the height has a floor; the width may shrink to zero.
        setMinimumSize(new java.awt.Dimension(0, 210));

        org.openide.awt.Mnemonics.setLocalizedText(headerLabel, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.headerLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(scanCheckBox, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.scanCheckBox.text")); // NOI18N
        scanCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scanCheckBoxActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(sessionKeyLabel, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.sessionKeyLabel.text")); // NOI18N

        // Not editable: the key changes only through initializePanel or the new-key button.
        sessionKeyTextField.setEditable(false);
        sessionKeyTextField.setText(org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.sessionKeyTextField.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(newKeyButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.newKeyButton.text")); // NOI18N
        newKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newKeyButtonActionPerformed(evt);
            }
        });

        usageTextField.setEditable(false);
        usageTextField.setText(org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.usageTextField.text")); // NOI18N
        // No border, so the read-only usage text looks like a label yet can still be selected and
        // copied.
        usageTextField.setBorder(null);

        org.openide.awt.Mnemonics.setLocalizedText(enableCheckBox, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.enableCheckBox.text")); // NOI18N
        enableCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableCheckBoxActionPerformed(evt);
            }
        });

        // The three file-handling buttons share one group, so at most one is selected;
        // clearSelection in the scan handler can leave none.
        fileUploadButtonGroup.add(uploadFileRadioButton);
        // This default is replaced by updateFileUploadButtons once initializePanel runs.
        uploadFileRadioButton.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(uploadFileRadioButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.uploadFileRadioButton.text")); // NOI18N
        uploadFileRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                uploadFileRadioButtonActionPerformed(evt);
            }
        });

        fileUploadButtonGroup.add(markUnknownSuspiciousRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(markUnknownSuspiciousRadioButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.markUnknownSuspiciousRadioButton.text")); // NOI18N
        markUnknownSuspiciousRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                markUnknownSuspiciousRadioButtonActionPerformed(evt);
            }
        });

        // No listener is attached to the do-nothing button; choosing it is captured only when
        // validateAndSave reads the selection.
        fileUploadButtonGroup.add(doNothingRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(doNothingRadioButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.doNothingRadioButton.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.jLabel1.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(autogenratedNameLabel, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.autogenratedNameLabel.text")); // NOI18N

        // A separate group from the file buttons, so the incident-name choice is independent;
        // neither button is preselected until initializePanel runs.
        incidentNameGroup.add(hostnameRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(hostnameRadioButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.hostnameRadioButton.text")); // NOI18N

        incidentNameGroup.add(hostAddressRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(hostAddressRadioButton, org.openide.util.NbBundle.getMessage(AgentOnlySettingsPanel.class, "AgentOnlySettingsPanel.hostAddressRadioButton.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        // Horizontally the header and enable box sit 6 pixels in, the scan box 13, the key and
        // usage rows 20, and the file-handling row and its label 32, so the dependent controls are
        // indented under the enable box.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(headerLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(enableCheckBox)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(6, 6, 6))
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(32, 32, 32)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(uploadFileRadioButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(markUnknownSuspiciousRadioButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(doNothingRadioButton))
                            .addComponent(jLabel1)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(13, 13, 13)
                        .addComponent(scanCheckBox))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addComponent(sessionKeyLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sessionKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(newKeyButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(usageTextField)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(autogenratedNameLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hostnameRadioButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hostAddressRadioButton)
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Vertically the rows stack in order: header, enable box, scan box, file-handling label,
        // its three buttons, session key row, incident-name row, usage line.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(headerLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(enableCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scanCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(uploadFileRadioButton)
                    .addComponent(markUnknownSuspiciousRadioButton)
                    .addComponent(doNothingRadioButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sessionKeyLabel)
                    .addComponent(sessionKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(newKeyButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(autogenratedNameLabel)
                    .addComponent(hostnameRadioButton)
                    .addComponent(hostAddressRadioButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(usageTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(12, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Ticking the box restores the file-handling choice from the saved configuration, not the one
     * shown before unticking. It ignores the enable box; this box can only be clicked while that
     * one is ticked, since updateEnabledState disables it otherwise.
     */
    private void scanCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_scanCheckBoxActionPerformed
       if (scanCheckBox.isSelected()) {
           updateFileUploadButtons();
           uploadFileRadioButton.setEnabled(true);
           markUnknownSuspiciousRadioButton.setEnabled(true);
           doNothingRadioButton.setEnabled(true);
       } else {
           // With nothing selected, validateAndSave stores both sendContent and
           // markUnknownFilesAsSuspicious as false.
           fileUploadButtonGroup.clearSelection();  
           uploadFileRadioButton.setEnabled(false);
           markUnknownSuspiciousRadioButton.setEnabled(false);
           doNothingRadioButton.setEnabled(false);
       }       
    }//GEN-LAST:event_scanCheckBoxActionPerformed

    /**
     * Shows a fresh random key and refreshes the usage line; the key is stored only when
     * validateAndSave runs.
     */
    private void newKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newKeyButtonActionPerformed
        // eight-digit session key in [10000000, 99999999)
        int magicNumber = new SecureRandom().nextInt(99999999 - 10000000) + 10000000; 
        // nextInt(89999999) returns 0 to 89999998, so adding 10000000 gives 10000000 to 99999998,
        // always eight digits.
        String magicNumberStr = Integer.toString(magicNumber);
        sessionKeyTextField.setText(magicNumberStr);
        updateUsage(magicNumberStr);
    }//GEN-LAST:event_newKeyButtonActionPerformed

    /**
     * Only recomputes enabled states; selections made while controls are disabled are kept and are
     * still saved.
     */
    private void enableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_enableCheckBoxActionPerformed
        updateEnabledState();
    }//GEN-LAST:event_enableCheckBoxActionPerformed

    private void uploadFileRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_uploadFileRadioButtonActionPerformed
    }//GEN-LAST:event_uploadFileRadioButtonActionPerformed

    private void markUnknownSuspiciousRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_markUnknownSuspiciousRadioButtonActionPerformed
    }//GEN-LAST:event_markUnknownSuspiciousRadioButtonActionPerformed


    /**
     * Writes every control back to the runtime config, fetching it afresh for each setter rather
     * than using rc, then persists it. Nothing is checked, so the result is always true. The
     * do-nothing choice is stored as both file flags false, and the host-address choice as
     * hostname false.
     */
    @Override
    public boolean validateAndSave() {
        LocalRuntimeConfigMgr.getRuntimeConfig().setDisableScan(!scanCheckBox.isSelected());
        LocalRuntimeConfigMgr.getRuntimeConfig().setSendContent(uploadFileRadioButton.isSelected());
        LocalRuntimeConfigMgr.getRuntimeConfig().setMarkUnknownFilesAsSuspicious(markUnknownSuspiciousRadioButton.isSelected());
        LocalRuntimeConfigMgr.getRuntimeConfig().setAgentOnlyModeEnabled(enableCheckBox.isSelected());
        // The key is trimmed before saving; because the field is not editable, its text comes from
        // the stored config or the new-key button.
        LocalRuntimeConfigMgr.getRuntimeConfig().setAgentMagicNumber(sessionKeyTextField.getText().trim());
        // With neither incident-name button selected, false is saved, the same as choosing host
        // address.
        LocalRuntimeConfigMgr.getRuntimeConfig().setAutoIncidentNameUsesHostname(hostnameRadioButton.isSelected());
        // Persists once after all setters, so the settings are written together.
        LocalRuntimeConfigMgr.persistConfig();        
        return true;
    }
}
