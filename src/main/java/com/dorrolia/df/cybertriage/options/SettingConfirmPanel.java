/*
 * Bottom bar of the global settings view: it mirrors the status and warning messages of a
 * GlobalSettingsPanel and offers an OK button. Both labels follow the panel's observable message
 * properties, so whatever text the panel publishes appears here. OK asks the panel to validate and
 * save; on success it closes the owner window, and when a restart is also needed it first marks
 * the NetBeans platform for restart and then exits.
 */
package com.dorrolia.df.cybertriage.options;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.Pair;

import javax.swing.JPanel;

import org.openide.LifecycleManager;

public class SettingConfirmPanel extends JPanel {

 
    /**
     * Supplies both the messages and the validation result; the constructor attaches listeners to
     * it, so it must not be null.
     */
    private final GlobalSettingsPanel globalSettingsPanel;

    /**
     * Creates new form SettingConfirmPanel
     */
    public SettingConfirmPanel(GlobalSettingsPanel globalSettingsPanel) {
        initComponents();
       
        this.globalSettingsPanel = globalSettingsPanel;
        
        // Each change replaces the label text, but a listener only sees changes made after it is
        // added, so a message already set before this constructor runs is not copied to the label.
        globalSettingsPanel.getStatusMessageProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            statusMessage.setText((String) newValue);
        });
        
        globalSettingsPanel.getWarningMessageProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            warningMessage.setText((String) newValue);
        });
    }

   
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        okButton = new javax.swing.JButton();
        warningMessage = new javax.swing.JLabel();
        statusMessage = new javax.swing.JLabel();

        setMinimumSize(new java.awt.Dimension(500, 50));
        setPreferredSize(new java.awt.Dimension(660, 50));

        org.openide.awt.Mnemonics.setLocalizedText(okButton, org.openide.util.NbBundle.getMessage(SettingConfirmPanel.class, "SettingConfirmPanel.okButton.text")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // Both message labels use red text, whatever kind of message the panel publishes.
        warningMessage.setForeground(new java.awt.Color(255, 0, 0));
        org.openide.awt.Mnemonics.setLocalizedText(warningMessage, org.openide.util.NbBundle.getMessage(SettingConfirmPanel.class, "SettingConfirmPanel.warningMessage.text")); // NOI18N

        statusMessage.setForeground(new java.awt.Color(255, 0, 0));
        org.openide.awt.Mnemonics.setLocalizedText(statusMessage, org.openide.util.NbBundle.getMessage(SettingConfirmPanel.class, "SettingConfirmPanel.statusMessage.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(warningMessage)
                    .addComponent(statusMessage))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 527, Short.MAX_VALUE)
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(warningMessage)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(statusMessage))
                    .addComponent(okButton))
                .addContainerGap(10, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // The key says whether validation passed, and the value says whether the saved settings
        // need a restart.
        Pair<Boolean, Boolean> validateAndRequiresRestart = globalSettingsPanel.validateAndRequiresRestart();
        if (validateAndRequiresRestart.getKey() && validateAndRequiresRestart.getValue()) {
            // Restart is marked before exit so the platform starts again after it shuts down;
            // hiding the owner is queued on the JavaFX thread, while exit is requested at once
            // from this Swing thread.
            LifecycleManager.getDefault().markForRestart();
            Platform.runLater(globalSettingsPanel.getOwner()::hide);
            LifecycleManager.getDefault().exit();
        } else if (validateAndRequiresRestart.getKey() && !validateAndRequiresRestart.getValue()) {
            Platform.runLater(globalSettingsPanel.getOwner()::hide);
        }
    }//GEN-LAST:event_okButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton okButton;
    private javax.swing.JLabel statusMessage;
    private javax.swing.JLabel warningMessage;
    // End of variables declaration//GEN-END:variables

}
