/*
 * Combines three settings panels (offline/connection, proxy, and collection tool port) into one
 * stacked network settings page. In client mode all three are hidden. Otherwise the proxy panel is
 * shown only while the shared air-gapped flag is false, and a listener keeps that in sync as the
 * flag changes. Save and restart checks are passed on to the child panels through the OptionsPanel
 * interface.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Child panels are stored as JPanel and cast to OptionsPanel when saving, so each one must
 * implement OptionsPanel or the casts throw ClassCastException.
 */
public class NetworkSettingsPanel extends javax.swing.JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkSettingsPanel.class.getName());

    /**
     * Parent window passed to every child panel.
     */
    private final Window owner;
    private final SimpleStringProperty statusMessageProperty;
    private final SimpleStringProperty warningMessageProperty;
    /**
     * Passed only to CollectionToolPortSettingsPanel.
     */
    private final boolean dbConnectionError;

    /**
     * Starts from the global air-gapped state. The same property object is passed to
     * ConnectionSettingsPanel, and the constructor listens to it to show or hide the proxy panel.
     */
    private final SimpleBooleanProperty airGappedProperty = new SimpleBooleanProperty(GlobalState.isAirGapped());

    /**
     * Creates new form NetworkSettingsPanel
     *
     * @param owner
     * @param statusMessageProperty
     * @param warningMessageProperty
     * @param dbConnectionError
     */
    public NetworkSettingsPanel(Window owner, SimpleStringProperty statusMessageProperty, SimpleStringProperty warningMessageProperty, boolean dbConnectionError) {
        // These fields must be set before initComponents, which passes them to the child panels;
        // if they were set later, the child panels would receive null.
        this.owner = owner;
        this.statusMessageProperty = statusMessageProperty;
        this.warningMessageProperty = warningMessageProperty;
        this.dbConnectionError = dbConnectionError;
        initComponents();

        // Client mode hides all three panels and registers no air-gap listener, so later flag
        // changes do not show the proxy panel again.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            collectionToolPortSettingsPanel.setVisible(false);
            offlineSettingsPanel.setVisible(false);
            proxySettingsPanel.setVisible(false);
        } else {
            collectionToolPortSettingsPanel.setVisible(true);
            offlineSettingsPanel.setVisible(true);

            // Initial proxy visibility comes from the flag's starting value, because the listener
            // below reacts only to later changes.
            if (airGappedProperty.get()) {
                proxySettingsPanel.setVisible(false);
            } else {
                proxySettingsPanel.setVisible(true);
            }

            // Runs whenever the flag changes value: true (air-gapped) hides the proxy panel and
            // false shows it.
            airGappedProperty.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (newValue) {
                    proxySettingsPanel.setVisible(false);
                } else {
                    proxySettingsPanel.setVisible(true);
                }
            });
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings({"unchecked", "PMD.AccessorMethodGeneration"}) // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // postInitialize is called right after construction, before the panel is added to the
        // layout.
        proxySettingsPanel = new ProxySettingsPanel(owner);
        ((ProxySettingsPanel) proxySettingsPanel).postInitialize();

        collectionToolPortSettingsPanel = new CollectionToolPortSettingsPanel(owner, statusMessageProperty, warningMessageProperty, dbConnectionError);
        // Receives airGappedProperty, so this panel and the listener above share one flag.
        offlineSettingsPanel = new ConnectionSettingsPanel(owner, statusMessageProperty, airGappedProperty);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(offlineSettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(proxySettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(collectionToolPortSettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // Panels are stacked top to bottom (offline, proxy, port) at their preferred heights, with
        // 10-pixel gaps between them.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(offlineSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)
                        .addComponent(proxySettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)
                        .addComponent(collectionToolPortSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel proxySettingsPanel;
    private javax.swing.JPanel collectionToolPortSettingsPanel;
    private javax.swing.JPanel offlineSettingsPanel;
    // End of variables declaration//GEN-END:variables

    @Override
    public boolean validateAndSave() {
        // The && stops at the first panel that fails, so later panels are neither validated nor
        // saved. Hidden panels are still validated.
        return ((OptionsPanel) proxySettingsPanel).validateAndSave()
                && ((OptionsPanel) collectionToolPortSettingsPanel).validateAndSave()
                && ((OptionsPanel) offlineSettingsPanel).validateAndSave();
    }

    @Override
    public boolean requiresRestart() {
        // Only the port and offline panels are asked; the proxy panel's answer is not consulted.
        return ((OptionsPanel) collectionToolPortSettingsPanel).requiresRestart()
                || ((OptionsPanel) offlineSettingsPanel).requiresRestart();
    }
}
