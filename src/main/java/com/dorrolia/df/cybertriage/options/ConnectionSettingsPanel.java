/*
 * A Swing panel with one checkbox, bound to two shared JavaFX properties supplied by its owner.
 * Ticking the box updates the air-gapped property at once and sets or clears a restart notice in
 * the status property; nothing is written to disk until validateAndSave. requiresRestart compares
 * the box with the value the panel read when it was built.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.awt.Font;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Window;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Options panel for offline (air-gapped) mode, in which the application contacts no internet
 * service. The choice is shared with the network tab through the air-gapped property, and a
 * changed choice is written to the runtime configuration and takes effect after a restart.
 */
public class ConnectionSettingsPanel extends JPanel implements OptionsPanel {

    /**
     * Shared with the owning dialog, which shows the text; set to an empty string when no notice
     * applies.
     */
    private final SimpleStringProperty statusMessageProperty;
    /**
     * Listeners of this property react to every click, before any save.
     */
    private final SimpleBooleanProperty airGappedProperty;

    /**
     * The offline setting the application was started with.
     */
    private final boolean startupAirGapped;

    public ConnectionSettingsPanel(Window owner, SimpleStringProperty statusMessageProperty, SimpleBooleanProperty airGappedProperty) {
        this.statusMessageProperty = statusMessageProperty;
        this.airGappedProperty = airGappedProperty;
        initComponents();
        // Read after initComponents, since the checkbox must exist before it is set.
        startupAirGapped = LocalRuntimeConfigMgr.getRuntimeConfig().isAirGapped();
        // setSelected does not fire an ActionEvent, so building the panel neither sets the shared
        // property nor posts a restart notice.
        offlineCheckBox.setSelected(startupAirGapped);
    }

    /**
     * The shared property is set on the Swing thread, where the network tab's listener changes
     * its Swing panels.
     */
    private void offlineCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Property listeners run right here on the Swing thread, inside this handler.
        airGappedProperty.set(offlineCheckBox.isSelected());
        // Started online, the user ticks the box, requiresRestart is true and the restart notice
        // appears; unticking it again makes them equal and clears the notice.
        statusMessageProperty.set(requiresRestart()
                ? NbBundle.getMessage(ConnectionSettingsPanel.class, "ConnectionSettingsPanel.restartMessage") : "");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Generated form code: builds the two components, attaches the listener and lays them out.
        offlineCheckBox = new JCheckBox();
        descriptionLabel = new JLabel();

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), NbBundle.getMessage(ConnectionSettingsPanel.class, "ConnectionSettingsPanel.border.title"))); // NOI18N

        Mnemonics.setLocalizedText(offlineCheckBox, NbBundle.getMessage(ConnectionSettingsPanel.class, "ConnectionSettingsPanel.offlineCheckBox.text")); // NOI18N
        offlineCheckBox.addActionListener(this::offlineCheckBoxActionPerformed);

        // Style 0 is Font.PLAIN, so the description is plain 11-point Dialog text.
        descriptionLabel.setFont(new Font("Dialog", 0, 11)); // NOI18N
        Mnemonics.setLocalizedText(descriptionLabel, NbBundle.getMessage(ConnectionSettingsPanel.class, "ConnectionSettingsPanel.descriptionLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both components share one left-aligned column; the label may stretch to the panel's
        // width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(offlineCheckBox)
                                .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // The checkbox sits above the label with related-component spacing, and spare height goes
        // below them.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(offlineCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(descriptionLabel)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Writes a changed offline setting to the runtime configuration; it never fails.
     */
    @Override
    public boolean validateAndSave() {
        // Compared with the current configuration rather than the start-up value, so an unchanged
        // setting, or a second save of the same choice, writes nothing.
        if (offlineCheckBox.isSelected() != LocalRuntimeConfigMgr.getRuntimeConfig().isAirGapped()) {
            LocalRuntimeConfigMgr.getRuntimeConfig().setAirGapped(offlineCheckBox.isSelected());
            LocalRuntimeConfigMgr.persistConfig();
        }
        return true;
    }

    /**
     * True while the choice differs from the setting the application was started with, which is
     * only read at start-up.
     */
    @Override
    public boolean requiresRestart() {
        // Saving does not change this: the start-up value stays fixed for the panel's lifetime.
        return offlineCheckBox.isSelected() != startupAirGapped;
    }

    // Variables declaration
    private JLabel descriptionLabel;
    private JCheckBox offlineCheckBox;
    // End of variables declaration
}
