/*
 * Swing settings panel with four controls: the JVM maximum-memory percentage, a button that opens
 * the log folder, a button that opens the Yara rules folder, and a display time zone picker. The
 * constructor fills memoryValues and timezoneValues before initComponents runs, because the
 * generated code builds both combo models from those arrays. A time zone choice is persisted as
 * soon as it changes. A memory choice only sets the restart flag and the shared status message,
 * and validateAndSave writes it later. Runtime mode and license checks run after the components
 * exist and disable the controls that do not apply.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.CTErrorNotifier;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.DefaultOptionsManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the constructor, validateAndSave and requiresRestart are the only public members;
 * everything else is driven by Swing listeners wired in initComponents.
 */
public class SystemSettingsPanel extends javax.swing.JPanel implements OptionsPanel {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemSettingsPanel.class);    

    private final Window owner;
    /**
     * Property supplied by the caller; this panel writes the restart prompt into it and clears it
     * with an empty string.
     */
    private final SimpleStringProperty statusMessageProperty;
    /**
     * Holds the active percentage as text such as "75%", so it can be compared directly with the
     * String items in memoryCombo.
     */
    private String currentMemorySetting = "";
    private String[] memoryValues = new String[]{};
    private TimezoneItem[] timezoneValues = new TimezoneItem[]{};
    /**
     * Set and cleared only by memoryComboActionPerformed; validateAndSave does not reset it, so it
     * stays true after a memory change is saved.
     */
    private boolean requiresRestart = false;  
    
    public SystemSettingsPanel(final Window owner, SimpleStringProperty statusMessageProperty) {
        this.owner = owner;
        long currentMemoryValue = DefaultOptionsManager.getJVMMaxMemorySetting();
        // For example, a stored value of 60 becomes "60%", which is not a preset, so it is
        // appended as the sixth choice at index 5.
        currentMemorySetting = currentMemoryValue + "%";
        List<String> memoryList = new ArrayList<>(Arrays.asList("40%", "50%", "75%", "85%", "95%"));
        if(!memoryList.contains(currentMemorySetting)) {
            memoryList.add(currentMemorySetting);
        }
        this.memoryValues = memoryList.toArray(new String[0]);
        
        // Must run before initComponents, which reads timezoneValues through
        // getTimezoneComboValues.
        populateTimezoneValues();
        
        this.statusMessageProperty = statusMessageProperty;
        initComponents();
        // Clears the bundle text set in initComponents; the mode and license checks below may put
        // a message back.
        timezonetip.setText("");
        yaratip.setText("");
        // findFirst matters because UTC and the local zone each appear twice in timezoneValues. A
        // preference of "UTC" selects index 0, and one equal to the system zone id selects index
        // 1, rather than their later sorted entries.
        String preferredZone = LocalRuntimeConfigMgr.getRuntimeConfig().getTimezonePreference();
        //Get the matching timezone index
        int indexOfZone = IntStream.range(0, timezoneValues.length)
            .filter(i -> preferredZone.equalsIgnoreCase(timezoneValues[i].getZoneId()))
            .findFirst()
            .orElse(-1);
        // The listener is already attached, so this selection also fires
        // timezoneComboActionPerformed and writes the same preference back to the config.
        if(indexOfZone > -1) {
            timezoneCombo.setSelectedIndex(indexOfZone);
        }
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            yaraRulesLabel.setEnabled(false);
            yaraRulesButton.setEnabled(false);
            yaratip.setText("Yara rules is available on the Server.");
        } 
        // Runs after the CLIENT check, so when both apply the tip shows the Lite-mode text.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            yaraRulesLabel.setEnabled(false);
            yaraRulesButton.setEnabled(false);
            yaratip.setText("Yara rules analysis is not available in Lite mode.");
        }
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            timezoneCombo.setEnabled(false);
            timeZoneLabel.setEnabled(false);
            timezonetip.setText("Timezone change is available on the Client.");
        }
    }

    private DefaultComboBoxModel<String> getMemoryComboValues() {
        return new DefaultComboBoxModel<>(memoryValues);
    }    
    
    /**
     * Always finds a match when called from initComponents, because the constructor appends
     * currentMemorySetting to memoryValues when it is not one of the presets.
     */
    private int getSelectedItemIndex() {
        for (int i = 0; i < memoryValues.length; i++) {
            String memoryValue = memoryValues[i];
            if (memoryValue.equals(currentMemorySetting)) {
                return i;
            }
        }
        return -1;
    }    
    
    private void populateTimezoneValues() {
        // Load all zone names from target system and put it in list.
        // Add UTC and the local time zone at the top
        Set<String> zoneIdSet = ZoneId.getAvailableZoneIds();
        List<TimezoneItem> timezoneList = new ArrayList<>();
        // Each TimezoneItem measures its offset at the current instant, so zones with daylight
        // saving sort by their offset today.
        for(String id : zoneIdSet){
            TimezoneItem timezoneItem = new TimezoneItem(id);
            timezoneList.add(timezoneItem);
        }
        timezoneList.sort(Comparator.comparing(TimezoneItem::getDescription));
        timezoneList.sort(Comparator.comparing(TimezoneItem::getOffsetSeconds));
        // The final order comes from this comparator: ascending offset, with ties broken by
        // description. For example, a zone at -18000 seconds comes before one at 3600, and two
        // zones at 3600 are ordered alphabetically by their "(UTC+01:00) ..." text.
        timezoneList.sort((t1, t2) ->{
            int offset1 = t1.getOffsetSeconds();
            int offset2 = t2.getOffsetSeconds();
            if (offset1 == offset2) {
                String description1 = t1.getDescription();
                String description2 = t2.getDescription();
                return description1.compareTo(description2);
            } else {
                return (offset1 < offset2) ? -1 : 1;
            }
        });
        ZoneId localZoneId = ZoneId.systemDefault();
        LocalDateTime now = LocalDateTime.now();
        // The offset is taken for the current local date-time in the system zone, matching how
        // TimezoneItem computes it.
        ZoneOffset localZoneOffset = now.atZone(localZoneId).getOffset();
        // ZoneOffset.UTC has the id "Z", so the replacement gives "(UTC+00:00)" and keeps the
        // label format consistent with other offsets.
        String localOffsetString = localZoneOffset.getId().replace("Z", "+00:00");
        String localZoneDescription = String.format("(UTC%s) Local Time (%s)", localOffsetString,localZoneId.getId());
        TimezoneItem localItem = new TimezoneItem(localZoneId.getId(), localZoneDescription, localZoneOffset.getTotalSeconds());
        // Inserting at index 0 twice leaves UTC first and the local zone second, above the sorted
        // list.
        timezoneList.add(0, localItem);
        TimezoneItem utcItem = new TimezoneItem("UTC");
        timezoneList.add(0, utcItem);
        this.timezoneValues = timezoneList.toArray(new TimezoneItem[timezoneList.size()]);
    }

    private DefaultComboBoxModel<TimezoneItem> getTimezoneComboValues() {
        return new DefaultComboBoxModel<>(timezoneValues);
    }  
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        timezonegroup = new javax.swing.ButtonGroup();
        openLogFolderButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        memoryCombo = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        yaraRulesLabel = new javax.swing.JLabel();
        yaraRulesButton = new javax.swing.JButton();
        timeZoneLabel = new javax.swing.JLabel();
        timezonetip = new javax.swing.JLabel();
        yaratip = new javax.swing.JLabel();
        timezoneCombo = new javax.swing.JComboBox<>();

        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(openLogFolderButton, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.openLogFolderButton.text")); // NOI18N
        openLogFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openLogFolderButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.jLabel1.text")); // NOI18N

        // The model and selection are set before the action listener is added, so the initial
        // selection does not flag a restart.
        memoryCombo.setModel(getMemoryComboValues());
        memoryCombo.setSelectedIndex(getSelectedItemIndex());
        memoryCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                memoryComboActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.jLabel2.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(yaraRulesLabel, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.yaraRulesLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(yaraRulesButton, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.yaraRulesButton.text")); // NOI18N
        yaraRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                yaraRulesButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(timeZoneLabel, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.timeZoneLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(timezonetip, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.timezonetip.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(yaratip, org.openide.util.NbBundle.getMessage(SystemSettingsPanel.class, "SystemSettingsPanel.yaratip.text")); // NOI18N

        // No selection is made here; the constructor chooses the preferred zone after
        // initComponents returns.
        timezoneCombo.setModel(getTimezoneComboValues());
        timezoneCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timezoneComboActionPerformed(evt);
            }
        });

        // Horizontally, the labels form one column and the controls another; the three left
        // controls are fixed at 161 pixels, and timezoneCombo stretches to fill its column.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(yaraRulesLabel)
                    .addComponent(jLabel2)
                    .addComponent(timeZoneLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(timezonetip)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(yaraRulesButton, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(openLogFolderButton, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(memoryCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(yaratip))
                    .addComponent(timezoneCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(258, Short.MAX_VALUE))
        );
        // Vertically, each label shares a baseline row with its control, and timezonetip sits
        // alone below the time zone row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(memoryCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(openLogFolderButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(yaraRulesLabel)
                    .addComponent(yaraRulesButton)
                    .addComponent(yaratip))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(timeZoneLabel)
                    .addComponent(timezoneCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(timezonetip)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    private void openLogFolderButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openLogFolderButtonActionPerformed
        // The log folder is the var/log subfolder of the configured content directory.
        String logDir = LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + "/var/log";
        // Only IOException is handled; it is reported through CTErrorNotifier as a dialog that
        // includes the path.
        try {
            Desktop.getDesktop().open(new File(logDir));
        } catch (IOException ex) {
            new CTErrorNotifier().notifyErrorEvent(new CTErrorEvent(
                    new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN,
                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                            null, "Cyber Triage",
                            "Error opening log location. " + logDir, "")));
        }
    }//GEN-LAST:event_openLogFolderButtonActionPerformed

    private void memoryComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_memoryComboActionPerformed
        // Selecting the original value again clears both the flag and the message, so going back
        // and forth leaves no restart pending.
        if (Objects.nonNull(memoryCombo.getSelectedItem())
                && !currentMemorySetting.equals(memoryCombo.getSelectedItem())) {
            requiresRestart = true;
            statusMessageProperty.set("System Memory settings change requires restart. Select OK to restart now.");
        } else {
            statusMessageProperty.set("");
            requiresRestart = false;
        }
    }//GEN-LAST:event_memoryComboActionPerformed

    private void yaraRulesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_yaraRulesButtonActionPerformed
        try {
            // The warning dialog is modal, so the folder opens only after the user dismisses it.
            JOptionPane.showMessageDialog(SystemSettingsPanel.this,
                    "Place a small number of Yara rules in this folder. They will be compiled before each session. \n\n" +
                            "NOTE: Do not copy the entire \"Yara Rules\" GitHub repository into here. This repository causes problems because it has links between its .yar files and produces many false positives."
                                    ,
                    "Yara Rules Warning",
                    JOptionPane.WARNING_MESSAGE);
            Desktop.getDesktop().open(new File(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath()));
        } catch (IOException ex) {
            new CTErrorNotifier().notifyErrorEvent(new CTErrorEvent(
                    new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN,
                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                            null, "Cyber Triage",
                            "Error opening log location. " + LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath(), "")));
        }

    }//GEN-LAST:event_yaraRulesButtonActionPerformed

    private void timezoneComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timezoneComboActionPerformed
        // getItemAt returns null for index -1, which is why a missing selection is skipped rather
        // than persisted.
        TimezoneItem selectedItem = timezoneCombo.getItemAt(timezoneCombo.getSelectedIndex());
        if(selectedItem != null ) {
            // Saved and persisted right away, independently of validateAndSave and without any
            // restart.
            LocalRuntimeConfigMgr.getRuntimeConfig().setTimezonePreference(selectedItem.getZoneId());
            LocalRuntimeConfigMgr.persistConfig();
        }
    }//GEN-LAST:event_timezoneComboActionPerformed

    @Override
    public boolean validateAndSave() {
        // Saves only when the choice differs from the active setting; otherwise nothing is written
        // and the method still reports success.
        if (Objects.nonNull(memoryCombo.getSelectedItem())
                && !currentMemorySetting.equals(memoryCombo.getSelectedItem())) {
            String newMemoryValue = (String) memoryCombo.getSelectedItem();
            // Drops the percent sign before parsing, so "85%" becomes 85; the preset strings and
            // the constructor-built "N%" value all follow this form.
            long newValue = Long.parseLong(newMemoryValue.replace("%", ""));
            DefaultOptionsManager.updateJVMMemorySettings(newValue);
            // Updating the active setting means a second save with the same selection writes
            // nothing.
            currentMemorySetting = (String) memoryCombo.getSelectedItem();
        }
        return true;
    }
    
    @Override
    public boolean requiresRestart() {
        return requiresRestart;
    }
    
    /**
     * One entry in the time zone combo: the zone id that is persisted, the label shown through
     * toString, and the offset used for sorting.
     */
    private class TimezoneItem{

        private String zoneId;
        private String description;
        private int offsetSeconds;
        
        /**
         * Builds the label from the current offset and the zone's US-English full display name,
         * for example "(UTC+05:30) <display name> (<id>)".
         */
        public TimezoneItem(String id) {
            ZoneId zoneId = ZoneId.of(id);
            LocalDateTime now = LocalDateTime.now();
            ZoneOffset zoneOffset = now.atZone(zoneId).getOffset();
            String offsetString = zoneOffset.getId().replace("Z", "+00:00");
            this.zoneId = id;
            this.description = String.format("(UTC%s) %s (%s)", offsetString,zoneId.getDisplayName(TextStyle.FULL, Locale.US),id);
            this.offsetSeconds = zoneOffset.getTotalSeconds();
        }
        
        /**
         * Used for the local-time entry, whose description is composed by the caller instead of
         * using the display-name format.
         */
        public TimezoneItem(String zoneId, String description, int offsetSeconds) {
            this.zoneId = zoneId;
            this.description = description;
            this.offsetSeconds = offsetSeconds;
        }

        public String getZoneId() {
            return zoneId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getOffsetSeconds() {
            return offsetSeconds;
        }

        public void setOffsetSeconds(int offsetSeconds) {
            this.offsetSeconds = offsetSeconds;
        }

        /**
         * JComboBox renders items through toString, so the combo shows the description.
         */
        @Override
        public String toString() {
            return description;
        }
        
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JComboBox<String> memoryCombo;
    private javax.swing.JButton openLogFolderButton;
    private javax.swing.JLabel timeZoneLabel;
    /**
     * Entries come from timezoneValues; the selection's zone id is what gets stored as the
     * preference.
     */
    private javax.swing.JComboBox<TimezoneItem> timezoneCombo;
    private javax.swing.ButtonGroup timezonegroup;
    private javax.swing.JLabel timezonetip;
    private javax.swing.JButton yaraRulesButton;
    private javax.swing.JLabel yaraRulesLabel;
    /**
     * Shows why the Yara controls are disabled in client mode or under a license without
     * analytics.
     */
    private javax.swing.JLabel yaratip;
    // End of variables declaration//GEN-END:variables
}
