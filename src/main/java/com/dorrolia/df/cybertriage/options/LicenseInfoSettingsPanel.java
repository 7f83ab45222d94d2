/*
 * Shows the current license's details in a Swing options panel and lets the user import a new
 * license file. On construction the layout code builds two titled sections of caption/value label
 * pairs. It then fills the values from the license held by LicenseManager and from the
 * malware-scan limit type. The import button passes work from the Swing event thread to the JavaFX
 * thread to run a LicenseValidationTask. On success it refreshes the labels back on the Swing
 * thread, flags that a restart is needed and writes a message to the shared status property, while
 * clicking the license ID copies it to the clipboard.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.license.LicenseValidationTask;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "License information" panel.
 */
public class LicenseInfoSettingsPanel extends JPanel implements OptionsPanel {

    /**
     * Records button clicks, the switch to the JavaFX thread and failed validations during import.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseInfoSettingsPanel.class);

    /**
     * JavaFX window handed to each LicenseValidationTask as its owner, matching the task, which is
     * built and run on the JavaFX thread.
     */
    private final Window owner;
    /**
     * Starts false and becomes true only after an import whose validation result key is true;
     * requiresRestart() reports it and nothing here sets it back to false.
     */
    private boolean requiresRestart = false;
    /**
     * Property supplied by the caller; this panel only writes to it, once per successful import,
     * and does so from the JavaFX thread.
     */
    private final SimpleStringProperty statusMessageProperty;

    /**
     * initComponents both builds the components and fills them from the current license, so
     * LicenseManager must already hold a license when this panel is constructed.
     */
    public LicenseInfoSettingsPanel(Window owner, SimpleStringProperty statusMessageProperty) {
        this.owner = owner;
        this.statusMessageProperty = statusMessageProperty;
        initComponents();
    }

    /**
     * Hook called from inside initComponents once every license label exists; it replaces the
     * placeholder texts loaded from the resource bundle with live license values.
     */
    private void postInitialize() {
        /*
         * Update the internal state of the form for the current options.
         */
        updateLicenseInfoDetails();
    }

    /**
     * Reads the license anew on each call, so the same method serves the first fill and the
     * refresh after an import. It changes Swing labels, so it must run on the Swing event thread,
     * which is why the import path posts it with invokeLater. The returned license is dereferenced
     * without a null check.
     */
    private void updateLicenseInfoDetails() {
        License license = LicenseManager.getInstance().getLicense();
        // User and customer are joined with a comma, skipping null or empty parts: user U and
        // customer C give "U, C", only C gives "C", and neither gives an empty label.
        StringJoiner sj = new StringJoiner(", ");
        if (Objects.nonNull(license.getUser()) && !license.getUser().isEmpty()) {
            sj.add(license.getUser());
        }
        if (Objects.nonNull(license.getCustomer()) && !license.getCustomer().isEmpty()) {
            sj.add(license.getCustomer());
        }
        ctLicensedToLabel.setText(sj.toString());
        ctExpirationLabel.setText(license.getExpirationDate());
        ctDeploymentmode.setText(getDeploymentModeText(license.getLicenseMode()));
        ctLicenseTypeLabel.setText(getLicenseTypeText(license.getLicenseType()));
        // The concurrent collection limit is shown as its decimal string, so 5 becomes "5".
        ctMaxSessionCountLabel.setText(String.valueOf(license.getMaxConcurrentCollections()));

        // OPSWAT Malware Scan license information
        String opsExpDate = license.getKeyValue("expiration_date") == null ? "-" : String.valueOf(license.getKeyValue("expiration_date"));
        // The malware-scan expiration comes from the license's key/value data; a missing key shows
        // "-", otherwise the value's string form is shown as is.
        opswatExpirationLabel.setText(opsExpDate);
        // For an expired malware-scan license the expiration text turns red and both limit labels
        // are set to 0; the colour is not changed back by any later refresh.
        if (MalwareScanLicenseManager.get().isExpired(license)) {
            opswatExpirationLabel.setForeground(Color.red);
            opswatFileScanLimitsLabel.setText("0");
            opswatHashScanLimitsLabel.setText("0");
        }
        // The license ID row is shown only for a license that is not embedded; for an embedded
        // license both its caption and its value are hidden.
        if (!license.isEmbeddedLicense()) {
            licenseID.setText(String.valueOf(license.getLicenseId()));
            licenseID.setVisible(true);
            licenseIDLabel.setVisible(true);
        } else {
            licenseID.setVisible(false);
            licenseIDLabel.setVisible(false);
        }
        // Each of the four limit-type checks reads the type afresh and, on a match, overwrites
        // both limit labels using that period's keys. For example, a file_upload_hourly_limit of
        // 50 shows "50 per Hour", and a missing key shows "-". A limit type matching none of the
        // four leaves both labels with whatever text they already had.
        if (MalwareScanLicenseManager.get().getLimitType() == MalwareScanLicenseManager.LimitType.HOURLY) {
            String opsFileUploadLimit = license.getKeyValue("file_upload_hourly_limit") == null ? "-" : license.getKeyValue("file_upload_hourly_limit") + " per Hour";
            opswatFileScanLimitsLabel.setText(opsFileUploadLimit);
            String opsHashUploadLimit = license.getKeyValue("hash_lookup_hourly_limit") == null ? "-" : license.getKeyValue("hash_lookup_hourly_limit") + " per Hour";
            opswatHashScanLimitsLabel.setText(opsHashUploadLimit);
        }
        // Same pattern with the daily keys and the " per Day" suffix.
        if (MalwareScanLicenseManager.get().getLimitType() == MalwareScanLicenseManager.LimitType.DAILY) {
            String opsFileUploadLimit = license.getKeyValue("file_upload_daily_limit") == null ? "-" : license.getKeyValue("file_upload_daily_limit") + " per Day";
            opswatFileScanLimitsLabel.setText(opsFileUploadLimit);
            String opsHashUploadLimit = license.getKeyValue("hash_lookup_daily_limit") == null ? "-" : license.getKeyValue("hash_lookup_daily_limit") + " per Day";
            opswatHashScanLimitsLabel.setText(opsHashUploadLimit);
        }
        // Same pattern with the weekly keys and the " per Week" suffix.
        if (MalwareScanLicenseManager.get().getLimitType() == MalwareScanLicenseManager.LimitType.WEEKLY) {
            String opsFileUploadLimit = license.getKeyValue("file_upload_weekly_limit") == null ? "-" : license.getKeyValue("file_upload_weekly_limit") + " per Week";
            opswatFileScanLimitsLabel.setText(opsFileUploadLimit);
            String opsHashUploadLimit = license.getKeyValue("hash_lookup_weekly_limit") == null ? "-" : license.getKeyValue("hash_lookup_weekly_limit") + " per Week";
            opswatHashScanLimitsLabel.setText(opsHashUploadLimit);
        }
        // Same pattern with the monthly keys and the " per Month" suffix.
        if (MalwareScanLicenseManager.get().getLimitType() == MalwareScanLicenseManager.LimitType.MONTHLY) {
            String opsFileUploadLimit = license.getKeyValue("file_upload_monthly_limit") == null ? "-" : license.getKeyValue("file_upload_monthly_limit") + " per Month";
            opswatFileScanLimitsLabel.setText(opsFileUploadLimit);
            String opsHashUploadLimit = license.getKeyValue("hash_lookup_monthly_limit") == null ? "-" : license.getKeyValue("hash_lookup_monthly_limit") + " per Month";
            opswatHashScanLimitsLabel.setText(opsHashUploadLimit);
        }
    }

    /**
     * Maps the license type to display text; any other constant gives an empty label, and a null
     * type throws NullPointerException from the switch.
     */
    private String getLicenseTypeText(License.LicenseType licenseType) {
        switch (licenseType) {
            case EVAL:
                return "Evaluation Copy";
            case PAID:
                return "Licensed Copy";
            case LITE:
                return "Limited use free copy";
            default:
                return "";
        }
    }

    /**
     * Maps the deployment mode to display text; any other constant gives an empty label, and a
     * null mode throws NullPointerException from the switch.
     */
    private String getDeploymentModeText(License.LicenseMode licenseMode) {
        switch (licenseMode) {
            case STAND_ALONE:
                return "Standalone Mode";
            case STD_PRO:
                return "Standard Pro";
            case CLIENT_SERVER:
                return "Client Server";
            default:
                return "";
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created first, because the layout groups and postInitialize below all
        // refer to these fields.
        ctLicensePanel = new JPanel();
        ctLicensetolabellabel = new JLabel();
        ctExpLabelLabel = new JLabel();
        ctLicensedToLabel = new JLabel();
        ctExpirationLabel = new JLabel();
        ctDeployModeLabelLabel = new JLabel();
        ctDeploymentmode = new JLabel();
        ctMaxSessionCntLabelLabel = new JLabel();
        ctMaxSessionCountLabel = new JLabel();
        ctLicensetoLabelLabel = new JLabel();
        ctLicenseTypeLabel = new JLabel();
        licenseIDLabel = new JLabel();
        licenseID = new JLabel();
        opswatLicensePanel = new JPanel();
        opswatExpLabelLabel = new JLabel();
        opswatHashLabelLabel = new JLabel();
        opswatExpirationLabel = new JLabel();
        opswatHashScanLimitsLabel = new JLabel();
        opswatFileUploadLabelLabel = new JLabel();
        opswatFileScanLimitsLabel = new JLabel();
        importLicenseButton = new JButton();

        // Section titles and all captions come from the resource bundle keyed by this class;
        // Mnemonics.setLocalizedText also takes any '&' mnemonic marker out of the text and
        // applies it.
        ctLicensePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctLicensePanel.border.title"))); // NOI18N

        Mnemonics.setLocalizedText(ctLicensetolabellabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctLicensetolabellabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctExpLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctExpLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctLicensedToLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctLicensedToLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctExpirationLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctExpirationLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctDeployModeLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctDeployModeLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctDeploymentmode, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctDeploymentmode.text")); // NOI18N

        Mnemonics.setLocalizedText(ctMaxSessionCntLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctMaxSessionCntLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctMaxSessionCountLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctMaxSessionCountLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctLicensetoLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctLicensetoLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(ctLicenseTypeLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.ctLicenseTypeLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(licenseIDLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.licenseIDLabel.text")); // NOI18N

        // Value labels get bundle placeholder text here; postInitialize later overwrites every one
        // that updateLicenseInfoDetails writes.
        Mnemonics.setLocalizedText(licenseID, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.licenseID.text")); // NOI18N
        licenseID.setToolTipText(NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.licenseID.toolTipText")); // NOI18N
        // licenseID is the only component given this listener, which is what makes the JLabel cast
        // in licenseIDMouseClicked hold.
        licenseID.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                licenseIDMouseClicked(evt);
            }
        });

        GroupLayout ctLicensePanelLayout = new GroupLayout(ctLicensePanel);
        ctLicensePanel.setLayout(ctLicensePanelLayout);
        // Two columns: captions on the left, values on the right stretching to the panel width.
        // The licensed-to value's preferred width of 508 sets the value column's preferred width.
        ctLicensePanelLayout.setHorizontalGroup(
            ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ctLicensePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ctLicensetolabellabel)
                    .addComponent(ctExpLabelLabel)
                    .addComponent(ctDeployModeLabelLabel)
                    .addComponent(ctMaxSessionCntLabelLabel)
                    .addComponent(ctLicensetoLabelLabel)
                    .addComponent(licenseIDLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(ctLicensePanelLayout.createSequentialGroup()
                        .addComponent(licenseID)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(ctMaxSessionCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(ctDeploymentmode, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(ctExpirationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(ctLicensedToLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                    .addComponent(ctLicenseTypeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The vertical group fixes the row order, baseline-aligning each caption with its value:
        // licensed to, expiration, license type, license ID, deployment mode, max sessions.
        // ctLicensetoLabelLabel is the caption paired with the license type value.
        ctLicensePanelLayout.setVerticalGroup(
            ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ctLicensePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ctLicensetolabellabel)
                    .addComponent(ctLicensedToLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ctExpLabelLabel)
                    .addComponent(ctExpirationLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ctLicensetoLabelLabel)
                    .addComponent(ctLicenseTypeLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(licenseIDLabel)
                    .addComponent(licenseID))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ctDeployModeLabelLabel)
                    .addComponent(ctDeploymentmode))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ctLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ctMaxSessionCntLabelLabel)
                    .addComponent(ctMaxSessionCountLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        opswatLicensePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatLicensePanel.border.title"))); // NOI18N

        Mnemonics.setLocalizedText(opswatExpLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatExpLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(opswatHashLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatHashLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(opswatExpirationLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatExpirationLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(opswatHashScanLimitsLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatHashScanLimitsLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(opswatFileUploadLabelLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatFileUploadLabelLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(opswatFileScanLimitsLabel, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.opswatFileScanLimitsLabel.text")); // NOI18N

        GroupLayout opswatLicensePanelLayout = new GroupLayout(opswatLicensePanel);
        opswatLicensePanel.setLayout(opswatLicensePanelLayout);
        // Same caption/value column pattern for the malware-scan section.
        opswatLicensePanelLayout.setHorizontalGroup(
            opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(opswatLicensePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(opswatExpLabelLabel)
                    .addComponent(opswatFileUploadLabelLabel)
                    .addComponent(opswatHashLabelLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(opswatFileScanLimitsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(opswatExpirationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(opswatHashScanLimitsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows run expiration, file upload limit, then hash lookup limit, each caption
        // baseline-aligned with its value.
        opswatLicensePanelLayout.setVerticalGroup(
            opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(opswatLicensePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(opswatExpLabelLabel)
                    .addComponent(opswatExpirationLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(opswatFileUploadLabelLabel)
                    .addComponent(opswatFileScanLimitsLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(opswatLicensePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(opswatHashLabelLabel)
                    .addComponent(opswatHashScanLimitsLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Must stay after all label creation and bundle texts above, so the labels it writes exist
        // and its live values replace the placeholders; it reads none of the components set up
        // after it.
        postInitialize();

        Mnemonics.setLocalizedText(importLicenseButton, NbBundle.getMessage(LicenseInfoSettingsPanel.class, "LicenseInfoSettingsPanel.importLicenseButton.text")); // NOI18N
        // Clicks are forwarded to importLicenseButtonActionPerformed on the Swing event thread.
        importLicenseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                importLicenseButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Both sections stretch horizontally, and the zero-to-maximum gap pushes the import button
        // to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ctLicensePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(opswatLicensePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(importLicenseButton)))
                .addContainerGap())
        );
        // Sections keep their preferred heights; the trailing gap of at least 115 absorbs extra
        // vertical space so the content stays at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ctLicensePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(opswatLicensePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(importLicenseButton)
                .addContainerGap(115, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the Swing event thread and only queues work on the JavaFX thread, so the click
     * handler returns at once. Validation, the status update and any error alert then happen on
     * the JavaFX thread.
     */
    private void importLicenseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importLicenseButtonActionPerformed
        LOGGER.info("License import button clicked.");
        // The task and its JavaFX owner window belong to the JavaFX thread, hence the hop before
        // any of them is touched.
        Platform.runLater(() -> {
            LOGGER.info("In Fx thread");

            // init() is declared on LicenseValidationTask, hence the cast; it is called before
            // run().
            Task<Pair<Boolean, String>> licenseValidationTask = new LicenseValidationTask(owner, true);
            ((LicenseValidationTask) licenseValidationTask).init();
            // run() executes the task body synchronously on this thread. By the next line the task
            // is therefore done, and get() returns its result without waiting, or throws
            // ExecutionException if the body threw.
            licenseValidationTask.run();
            try {
                // Only the pair's key decides success; its String value is not read. A false key
                // only logs a warning and leaves the labels, restart flag and status text
                // unchanged.
                if (!licenseValidationTask.get().getKey()) {
                    LOGGER.warn("CyberTriage license is missing, invalid, or expired.");
                } else {
                    // Swing labels must be changed on the event thread, so the refresh is posted
                    // back there; it may run after the flag and message below are already set.
                    SwingUtilities.invokeLater(() -> {
                        updateLicenseInfoDetails();
                    });
                    // From here on requiresRestart() reports true to the caller of this options
                    // panel.
                    requiresRestart = true;
                    // Written on the JavaFX thread, the thread JavaFX properties are normally
                    // changed from.
                    statusMessageProperty.set("New license file imported. Select OK to restart now.");
                }

            } catch (InterruptedException | ExecutionException ex) {
                // showAndWait keeps this alert modal until dismissed. The handler then ends with
                // the restart flag and status text unchanged.
                DialogUtils.newExceptionAlert("Cyber Triage", "error validating the Cyber Triage License. Cyber Triage will exit.", ex).showAndWait();
            }
        });

    }//GEN-LAST:event_importLicenseButtonActionPerformed

    /**
     * Only a left click copies anything. The copied text is whatever licenseID currently shows:
     * the ID written by updateLicenseInfoDetails, or the bundle placeholder if that row was never
     * filled.
     */
    private void licenseIDMouseClicked(MouseEvent evt) {//GEN-FIRST:event_licenseIDMouseClicked
        // Copy the license ID to the system clipboard on left click
        if (SwingUtilities.isLeftMouseButton(evt)) {
            StringSelection stringSelection = new StringSelection(((JLabel) evt.getComponent()).getText());
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Passing null as the clipboard owner means this panel gets no notice when other
            // content later replaces the copied ID.
            clpbrd.setContents(stringSelection, null);
        }
    }//GEN-LAST:event_licenseIDMouseClicked

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel ctDeployModeLabelLabel;
    /**
     * Caption labels, the names ending in LabelLabel or labellabel plus licenseIDLabel, keep their
     * bundle text; the remaining labels hold values rewritten by updateLicenseInfoDetails.
     */
    private JLabel ctDeploymentmode;
    private JLabel ctExpLabelLabel;
    private JLabel ctExpirationLabel;
    private JPanel ctLicensePanel;
    private JLabel ctLicenseTypeLabel;
    private JLabel ctLicensedToLabel;
    private JLabel ctLicensetoLabelLabel;
    private JLabel ctLicensetolabellabel;
    private JLabel ctMaxSessionCntLabelLabel;
    private JLabel ctMaxSessionCountLabel;
    private JButton importLicenseButton;
    private JLabel licenseID;
    private JLabel licenseIDLabel;
    private JLabel opswatExpLabelLabel;
    private JLabel opswatExpirationLabel;
    private JLabel opswatFileScanLimitsLabel;
    private JLabel opswatFileUploadLabelLabel;
    private JLabel opswatHashLabelLabel;
    private JLabel opswatHashScanLimitsLabel;
    private JPanel opswatLicensePanel;
    // End of variables declaration//GEN-END:variables
    @Override
    public boolean validateAndSave() {
        // Always true: the panel has no editable values, and an import is handled entirely by the
        // button handler.
        return true;
    }


    @Override
    public boolean requiresRestart() {
        // True only after a successful import during this panel's lifetime.
        return requiresRestart;
    }
}
