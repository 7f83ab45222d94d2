/*
 * Lets the user pick a deployment mode (standalone, server or client) and, in server mode, the
 * database backend, the server password and the agent settings, then writes those choices to the
 * local runtime configuration. Building the widgets ends in postInitialize, which reads the saved
 * configuration and replays the matching radio-button handler so the visible panels match what is
 * saved. Each handler records the user's pick in selectedMode or selectedDatabaseType and in a set
 * of atomic flags, and updates a shared status message that announces a needed restart.
 * validateAndSave compares the picks with the values read at startup, writes only what differs and
 * sets requiresRestart. Connection tests run on SwingWorker threads, and dialogs and alerts run on
 * the JavaFX thread.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.ChangePasswordDialog;
import com.dorrolia.df.cybertriage.ConfigureDatabaseDialog;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.LocalSettingsDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.dorrolia.df.cybertriage.utils.ServerConnectionTestUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OptionsPanel contract is met by validateAndSave and requiresRestart, and both read state
 * that the event handlers below build up while the panel is open.
 */
public class DeploymentModeSettingsPanel extends JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentModeSettingsPanel.class);
    private final Window owner;
    /**
     * Each icon comes from createImageIcon, which returns null when the resource is missing;
     * passing null to setIcon just clears the label's icon, so a missing image shows as no icon
     * rather than failing.
     */
    private final ImageIcon iconRed;
    private final ImageIcon iconGreen;
    private final ImageIcon inProgress;
    private final ImageIcon caution;
    /**
     * Mode saved in the configuration when the panel was built. It is assigned only in
     * postInitialize, so every comparison with selectedMode is against the opening value, even
     * after a save.
     */
    private RuntimeMode currentMode;
    /**
     * Filled with the hostname and port entries of postgresSettingsMap, for example hostname db1
     * and port 5432 give the label text with those two values in place.
     */
    private static final String POSTGRES_TEMPLATE = "Server Hostname: %s, Port Number: %s";
    /**
     * Mode the user has picked; each of the three mode handlers sets it, and it stays null only if
     * the saved mode matched none of the cases in postInitialize.
     */
    private RuntimeMode selectedMode;
    /**
     * Backend the user has picked, set by the SQLite and PostgreSQL radio handlers and compared
     * with currentDatabaseType to tell whether the backend changes on save.
     */
    private DatabaseType selectedDatabaseType;
    private DatabaseType currentDatabaseType;
    /**
     * True only after a successful client connection test; any edit of the host or password field
     * clears it through cmvMonitor, and a failed test clears it too.
     */
    private final AtomicBoolean clientModeValidated = new AtomicBoolean(false);
    /**
     * Set when the change-password dialog returns a value and reset each time server mode is
     * selected, so a password chosen before switching away is not saved.
     */
    private final AtomicBoolean serverPasswordChanged = new AtomicBoolean(false);
    /**
     * Set true by selecting SQLite, by closing the database dialog with settings, and by a passing
     * PostgreSQL test; only a failing test sets it false.
     */
    private final AtomicBoolean databaseSettingsValidated = new AtomicBoolean(false);
    /**
     * Set only when the database dialog returns settings that differ from postgresSettingsMap;
     * nothing in this class resets it.
     */
    private final AtomicBoolean databaseSettingsChanged = new AtomicBoolean(false);
    /**
     * Holds the keys hostname, port, username and password as strings. It is filled from the
     * configuration when PostgreSQL is saved, passed to the dialog as initial values, merged with
     * its result, and the port is parsed back with Long.valueOf on save.
     */
    private final Map<String, String> postgresSettingsMap = new HashMap<>();
    /**
     * Result of the change-password dialog; written on the JavaFX thread and read by
     * updateServerSettings, which saves it only when serverPasswordChanged is also set.
     */
    private Optional<String> newPassword = Optional.empty();
    /**
     * Shared with the owner of the panel; an empty string means no restart message is pending. The
     * code calls isEmpty on its value, so it expects a non-null string from the start.
     */
    private final SimpleStringProperty statusMessageProperty;
    /**
     * Reported through requiresRestart(); it is set true by saves that change the configuration
     * and by a successful client test, and never set back to false.
     */
    private boolean requiresRestart = false;
    private String currentServerHostName;
    /**
     * Attached to the document of both client fields only at the end of postInitialize, so that
     * text placed in them during startup does not count as a user edit.
     */
    private final ClientModeValidationMonitor cmvMonitor = new ClientModeValidationMonitor();
    /**
     * Set by any edit of the client host or password. validateAndSave uses it when the client mode
     * is unchanged to decide whether the saved credentials need a new test.
     */
    private final AtomicBoolean clientModeValidationNeeded = new AtomicBoolean(false);
    /**
     * The mode-change text always overwrites the status message; the three messages below are set
     * only when the message is empty, and the database one may also replace itself.
     */
    private final String MODE_CHANGE_MESSAGE = "Deployment mode change requires restart. Some data may be lost. Select OK to restart now.";
    private final String CLIENT_CRED_CHANGE_MESSAGE = "Client mode credentials change requires restart. Select OK to restart now.";
    private final String SERVER_PASSWORD_CHANGE_MESSAGE = "Server password change requires restart. Select OK to restart now.";
    private final String DATABASE_CHANGE_MESSAGE = "Database change requires restart. Select OK to restart now.";
    /**
     * Host saved for standalone and server modes; emptyfields rejects it, and localhost, as a
     * client target.
     */
    private String LOOPBACK = "127.0.0.1";
    /**
     * Echo character saved before the current password is revealed, so hiding it again restores
     * the same mask.
     */
    private char defaultEchoChar;
    /**
     * Configuration read once in postInitialize; initFields and the password code read the saved
     * server host from it.
     */
    RuntimeConfig rc;

    /**
     * The icons must be built before initComponents, because it ends in postInitialize, which uses
     * the caution icon and runs mode handlers that set the other icons.
     */
    public DeploymentModeSettingsPanel(Window owner, SimpleStringProperty statusMessageProperty) {
        this.owner = owner;
        this.iconRed = createImageIcon("/com/dorrolia/df/cybertriage/images/cross-octagon.png", "Connection unsuccessful.");
        this.iconGreen = createImageIcon("/com/dorrolia/df/cybertriage/images/tick-octagon.png", "Connection Successful.");
        this.inProgress = createImageIcon("/com/dorrolia/df/cybertriage/images/working_spinner.gif", "Connection in progress.");
        this.caution = createImageIcon("/com/dorrolia/df/cybertriage/images/caution2_small.png", "Caution.");
        this.statusMessageProperty = statusMessageProperty;
        initComponents();
    }

    /**
     * Sets the widgets from the saved configuration; it runs once, as the last step of
     * initComponents, after every component exists.
     */
    private void postInitialize() {
        // Hidden up front; only the client-mode handler makes it visible again.
        clientModeOptionsPanel.setVisible(false);
        // Read before any handler is replayed, since the handlers call initFields, which reads the
        // saved host from rc.
        rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        agentOnlySettingsPanel1.initializePanel();
        currentMode = rc.getMode();
        currentDatabaseType = rc.getDatabaseType();
        currentServerHostName = rc.getServerHostName();
        // Each case selects the button and calls its handler with a null event, which the handlers
        // ignore, so visibility and selectedMode match the saved mode and the mode-change message
        // starts empty.
        switch (currentMode) {
            case STAND_ALONE:
                standaloneMode.setSelected(true);
                standaloneModeActionPerformed(null);
                break;
            case CLIENT:
                clientMode.setSelected(true);
                clientModeActionPerformed(null);
                break;
            case SERVER:
                serverMode.setSelected(true);
                serverModeActionPerformed(null);
                break;
            default:
                break;
        }

        // An EVAL license shows the real database directory, shortened to 100 characters with
        // "..." in the middle, for example a 140-character path keeps its first and last parts
        // around the ellipsis; other licenses show a warning text and a clickable caution button
        // instead.
        if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.EVAL) {
            sqliteDirectoryLabel.setText(StringUtils.abbreviateMiddle(LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseDirectory().toString(), "...", 100));
            sqliteWarningButton.setVisible(false);
        } else {
            sqliteDirectoryLabel.setText("Embedded database should be used for evaluation purposes only");
            sqliteWarningButton.setVisible(true);
        }
        sqliteWarningButton.setIcon(caution);
        // Replays the saved backend the same way; there is no default branch, so another value
        // leaves both database radio buttons as initComponents set them.
        switch (currentDatabaseType) {
            // The SQLite handler runs first, then the PostgreSQL label and configure button text
            // are set for a backend that has never been set up.
            case SQLITE:
                sqliteRadioButton.setSelected(true);
                sqliteRadioButtonActionPerformed(null);
                postgresLabel.setText("Not Configured");
                sqliteDirectoryLabel.setEnabled(true);
                postgresLabel.setEnabled(false);
                postgresConfigureButton.setText("Configure Database Settings");

                break;
            // The map must be filled before the PostgreSQL handler runs, because that handler
            // formats the label from its hostname and port entries.
            case POSTGRESQL:
                postgresRadioButton.setSelected(true);
                String dbHostname = LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseHostNameOrIP();
                postgresSettingsMap.put("hostname", dbHostname);
                postgresSettingsMap.put("port", String.valueOf(LocalRuntimeConfigMgr.getRuntimeConfig().getDatabasePortNumber()));
                postgresSettingsMap.put("username", LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseUserName());
                // The database password is looked up by the database host, so the host is read
                // first and reused as the key.
                postgresSettingsMap.put("password", LocalRuntimeConfigMgr.getRuntimeConfig().getDatabasePassword(dbHostname));
                sqliteDirectoryLabel.setEnabled(false);

                postgresLabel.setEnabled(true);
                postgresConfigureButton.setText("View Database Settings");
                postgresRadioButtonActionPerformed(null);
                break;
        }
        LOGGER.debug("Trying to set up folder" + rc.getUploadFilePath());
        // Attached only after the startup handlers ran initFields; a later mode handler that
        // rewrites the fields goes through these listeners and marks the client credentials as
        // needing a test.
        serverHostNameField.getDocument().addDocumentListener(cmvMonitor);
        passwordField.getDocument().addDocumentListener(cmvMonitor);
        // STAND_ALONE and STD_PRO license modes grey out the client and server choices; any other
        // license mode leaves them enabled, as there is no default branch.
        switch (LicenseManager.getInstance().getLicense().getLicenseMode()) {
            case STAND_ALONE:
            case STD_PRO:
                clientMode.setEnabled(false);
                clientDescription.setEnabled(false);
                serverMode.setEnabled(false);
                serverDescription.setEnabled(false);
                break;
        }

    }

    private boolean emptyfields() {

        //check if field is empty
        if (serverHostNameField.getText().trim().isEmpty() || serverHostNameField.getText().trim().equals(LOOPBACK) || serverHostNameField.getText().trim().equalsIgnoreCase("localhost")) {
            connectionStatusLabel.setIcon(iconRed);
            connectionMessage.setText("Please provide a valid Server host name.");
            return true;
        }
        if (passwordField.getPassword().length < 1) {
            connectionStatusLabel.setIcon(iconRed);
            connectionMessage.setText("Please provide a password.");
            return true;
        }
        return false;

    }

    /**
     * Turns any text change in the client host or password field into a need for a fresh
     * connection test, by setting the needed flag and clearing the validated flag together.
     */
    private class ClientModeValidationMonitor implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            clientModeValidationNeeded.set(true);
            clientModeValidated.set(false);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            clientModeValidationNeeded.set(true);
            clientModeValidated.set(false);
        }

        /**
         * Plain text fields do not fire attribute change events, so only insertions and removals
         * count as edits.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * Helper method to create image icon from path
     *
     * @param path        path of image
     * @param description description of icon
     *
     * @return ImageIcon
     */
    protected final ImageIcon createImageIcon(String path,
                                              String description) {
        // A path with a leading slash is looked up from the root of the class path; when nothing
        // is found the error is logged and null is returned for the caller to pass on.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {

            LOGGER.error("Cant find image at path {}", path);
            return null;
        }
    }

    /**
     * Refreshes the client fields and message labels each time a mode is selected, and starts
     * loading the API key for the server panel.
     */
    private void initFields() {
        // Only a saved remote host is copied into the client fields together with its stored
        // password; when the saved host is loopback or localhost the fields keep whatever text
        // they already had.
        if (!"localhost".equals(rc.getServerHostName()) && !LOOPBACK.equals(rc.getServerHostName())) {
            serverHostNameField.setText(rc.getServerHostName());
            passwordField.setText(rc.getPassword(rc.getServerHostName()));
        }
        connectionMessage.setText("");
        postgresConnectionMessage.setText("");

        // getRestAPIKey runs on a worker thread; done runs on the Swing event thread, so the text
        // field is set there.
        SwingWorker<String, String> loadAPIKeyTask = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {

                return GlobalState.getRestAPIKey();
            }

            @Override
            protected void done() {
                // If the lookup fails or is interrupted, the field keeps its earlier text.
                try {
                    apiKeyValue.setText(this.get());
                } catch (InterruptedException | ExecutionException ex) {
                }
            }
        };
        loadAPIKeyTask.execute();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each ButtonGroup makes its radio buttons mutually exclusive, one group for the mode and
        // one for the database backend.
        modeSelectionGroup = new javax.swing.ButtonGroup();
        databaseButtongroup = new javax.swing.ButtonGroup();
        modesPanelContainer = new javax.swing.JPanel();
        modesOptionsPanel = new javax.swing.JPanel();
        standaloneMode = new javax.swing.JRadioButton();
        serverMode = new javax.swing.JRadioButton();
        clientMode = new javax.swing.JRadioButton();
        standaloneDescription = new javax.swing.JLabel();
        serverDescription = new javax.swing.JLabel();
        clientDescription = new javax.swing.JLabel();
        agentOnlySettingsPanel1 = new com.dorrolia.df.cybertriage.options.AgentOnlySettingsPanel();
        clientModeOptionsPanel = new javax.swing.JPanel();
        serverHostNameLabel = new javax.swing.JLabel();
        serverHostNameField = new javax.swing.JTextField();
        passwordLabel = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        testConnection = new javax.swing.JButton();
        connectionStatusLabel = new javax.swing.JLabel();
        connectionMessage = new javax.swing.JLabel();
        postgresPanel = new javax.swing.JPanel();
        testConnectionButton = new javax.swing.JButton();
        sqliteRadioButton = new javax.swing.JRadioButton();
        postgresRadioButton = new javax.swing.JRadioButton();
        postgresLabel = new javax.swing.JLabel();
        postgresConfigureButton = new javax.swing.JButton();
        sqliteDirectoryLabel = new javax.swing.JLabel();
        postgresConnectionMessage = new javax.swing.JLabel();
        postgresConnectionStatus = new javax.swing.JLabel();
        sqliteWarningButton = new javax.swing.JButton();
        managePasswordPanel = new javax.swing.JPanel();
        currentPasswordField = new javax.swing.JPasswordField();
        jLabel1 = new javax.swing.JLabel();
        changePassword = new javax.swing.JButton();
        showPasswordButton = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        apiKeyPanel = new javax.swing.JPanel();
        copyKeyButton = new javax.swing.JButton();
        apiKeyValue = new javax.swing.JTextField();

        setPreferredSize(new java.awt.Dimension(655, 392));

        modesPanelContainer.setPreferredSize(new java.awt.Dimension(663, 694));

        modesOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.modesOptionsPanel.border.title"))); // NOI18N

        modeSelectionGroup.add(standaloneMode);
        // Startup default only; postInitialize selects the button for the saved mode.
        standaloneMode.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(standaloneMode, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.standaloneMode.text")); // NOI18N
        standaloneMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                standaloneModeActionPerformed(evt);
            }
        });

        modeSelectionGroup.add(serverMode);
        org.openide.awt.Mnemonics.setLocalizedText(serverMode, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.serverMode.text")); // NOI18N
        serverMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serverModeActionPerformed(evt);
            }
        });

        modeSelectionGroup.add(clientMode);
        org.openide.awt.Mnemonics.setLocalizedText(clientMode, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.clientMode.text")); // NOI18N
        clientMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clientModeActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(standaloneDescription, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.standaloneDescription.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(serverDescription, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.serverDescription.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(clientDescription, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.clientDescription.text")); // NOI18N

        // Puts the three mode buttons in one column and their descriptions in a second column, one
        // row per mode.
        javax.swing.GroupLayout modesOptionsPanelLayout = new javax.swing.GroupLayout(modesOptionsPanel);
        modesOptionsPanel.setLayout(modesOptionsPanelLayout);
        modesOptionsPanelLayout.setHorizontalGroup(
            modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(modesOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(standaloneMode)
                    .addComponent(serverMode)
                    .addComponent(clientMode))
                .addGap(18, 18, 18)
                .addGroup(modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(serverDescription)
                    .addComponent(standaloneDescription)
                    .addComponent(clientDescription))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        modesOptionsPanelLayout.setVerticalGroup(
            modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(modesOptionsPanelLayout.createSequentialGroup()
                .addGroup(modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(standaloneMode)
                    .addComponent(standaloneDescription))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serverMode)
                    .addComponent(serverDescription))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(modesOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(clientMode)
                    .addComponent(clientDescription))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        agentOnlySettingsPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.agentOnlySettingsPanel1.border.title"))); // NOI18N
        agentOnlySettingsPanel1.setMinimumSize(new java.awt.Dimension(590, 210));
        agentOnlySettingsPanel1.setPreferredSize(new java.awt.Dimension(600, 210));

        clientModeOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.clientModeOptionsPanel.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(serverHostNameLabel, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.serverHostNameLabel.text")); // NOI18N

        serverHostNameField.setText(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.serverHostNameField.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(passwordLabel, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.passwordLabel.text")); // NOI18N

        passwordField.setText(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.passwordField.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(testConnection, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.testConnection.text")); // NOI18N
        testConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testConnectionActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(connectionStatusLabel, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.connectionStatusLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(connectionMessage, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "GeneralSettingsPanel.text")); // NOI18N
        connectionMessage.setMinimumSize(new java.awt.Dimension(20, 16));
        connectionMessage.setName(""); // NOI18N

        // Places the host and password fields, 218 pixels wide, beside their labels, with the
        // status icon and message to their right and the test button below.
        javax.swing.GroupLayout clientModeOptionsPanelLayout = new javax.swing.GroupLayout(clientModeOptionsPanel);
        clientModeOptionsPanel.setLayout(clientModeOptionsPanelLayout);
        clientModeOptionsPanelLayout.setHorizontalGroup(
            clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(clientModeOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(passwordLabel)
                    .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(testConnection)
                        .addGroup(clientModeOptionsPanelLayout.createSequentialGroup()
                            .addComponent(serverHostNameLabel)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(serverHostNameField, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(connectionStatusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(connectionMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
                .addContainerGap())
        );
        clientModeOptionsPanelLayout.setVerticalGroup(
            clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(clientModeOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serverHostNameLabel)
                    .addComponent(serverHostNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(clientModeOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(passwordLabel)
                        .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(connectionMessage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(connectionStatusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(testConnection)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        postgresPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresPanel.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(testConnectionButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.testConnectionButton.text_1")); // NOI18N
        testConnectionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testConnectionButtonActionPerformed(evt);
            }
        });

        databaseButtongroup.add(sqliteRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(sqliteRadioButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.sqliteRadioButton.text")); // NOI18N
        sqliteRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sqliteRadioButtonActionPerformed(evt);
            }
        });

        databaseButtongroup.add(postgresRadioButton);
        // Startup default only; postInitialize selects the button for the saved database type.
        postgresRadioButton.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(postgresRadioButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresRadioButton.text")); // NOI18N
        postgresRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                postgresRadioButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(postgresLabel, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(postgresConfigureButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresConfigureButton.text_1")); // NOI18N
        postgresConfigureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                postgresConfigureButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(sqliteDirectoryLabel, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.sqliteDirectoryLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(postgresConnectionMessage, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresConnectionMessage.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(postgresConnectionStatus, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.postgresConnectionStatus.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(sqliteWarningButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.sqliteWarningButton.text_1")); // NOI18N
        sqliteWarningButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sqliteWarningButtonActionPerformed(evt);
            }
        });

        // Stacks the SQLite row, the PostgreSQL row and a row of configure button, test button,
        // status icon and message.
        javax.swing.GroupLayout postgresPanelLayout = new javax.swing.GroupLayout(postgresPanel);
        postgresPanel.setLayout(postgresPanelLayout);
        postgresPanelLayout.setHorizontalGroup(
            postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(postgresPanelLayout.createSequentialGroup()
                .addGroup(postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(postgresPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(postgresRadioButton))
                    .addGroup(postgresPanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(sqliteRadioButton)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(postgresPanelLayout.createSequentialGroup()
                        .addComponent(postgresConfigureButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(testConnectionButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(postgresConnectionStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(postgresConnectionMessage))
                    .addComponent(postgresLabel)
                    .addGroup(postgresPanelLayout.createSequentialGroup()
                        .addComponent(sqliteDirectoryLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sqliteWarningButton, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(96, Short.MAX_VALUE))
        );
        postgresPanelLayout.setVerticalGroup(
            postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(postgresPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(sqliteDirectoryLabel)
                    .addComponent(sqliteRadioButton)
                    .addComponent(sqliteWarningButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(postgresRadioButton)
                    .addComponent(postgresLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(postgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(postgresConfigureButton)
                    .addComponent(testConnectionButton)
                    .addComponent(postgresConnectionStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(postgresConnectionMessage))
                .addGap(8, 8, 8))
        );

        managePasswordPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.managePasswordPanel.border.title"))); // NOI18N
        managePasswordPanel.setPreferredSize(new java.awt.Dimension(600, 68));

        // Read-only display of the server password; it changes only through the change-password
        // dialog and the server-mode handler.
        currentPasswordField.setEditable(false);
        currentPasswordField.setText(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.currentPasswordField.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.jLabel1.text")); // NOI18N

        // Starts disabled; only the server-mode handler enables it.
        changePassword.setEnabled(false);
        changePassword.setLabel(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.changePassword.label")); // NOI18N
        changePassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changePasswordActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(showPasswordButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.showPasswordButton.text_1")); // NOI18N
        showPasswordButton.setToolTipText(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.showPasswordButton.toolTipText")); // NOI18N
        showPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.jLabel2.text")); // NOI18N

        javax.swing.GroupLayout managePasswordPanelLayout = new javax.swing.GroupLayout(managePasswordPanel);
        managePasswordPanel.setLayout(managePasswordPanelLayout);
        managePasswordPanelLayout.setHorizontalGroup(
            managePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(managePasswordPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(managePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(managePasswordPanelLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(currentPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(showPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 134, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(changePassword))
                    .addComponent(jLabel2))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        managePasswordPanelLayout.setVerticalGroup(
            managePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(managePasswordPanelLayout.createSequentialGroup()
                .addGap(9, 9, 9)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(managePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(currentPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(changePassword)
                    .addComponent(showPasswordButton))
                .addContainerGap(16, Short.MAX_VALUE))
        );

        apiKeyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.apiKeyPanel.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(copyKeyButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.copyKeyButton.text")); // NOI18N
        copyKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyKeyButtonActionPerformed(evt);
            }
        });

        apiKeyValue.setText(org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.apiKeyValue.text")); // NOI18N
        // Disabled so the key cannot be edited; the copy button still reads its text.
        apiKeyValue.setEnabled(false);

        javax.swing.GroupLayout apiKeyPanelLayout = new javax.swing.GroupLayout(apiKeyPanel);
        apiKeyPanel.setLayout(apiKeyPanelLayout);
        apiKeyPanelLayout.setHorizontalGroup(
            apiKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(apiKeyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(apiKeyValue)
                .addGap(18, 18, 18)
                .addComponent(copyKeyButton, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        apiKeyPanelLayout.setVerticalGroup(
            apiKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(apiKeyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(apiKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(copyKeyButton)
                    .addComponent(apiKeyValue, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks all sub-panels in one column; the mode handlers hide the ones that do not apply,
        // and the layout closes the gaps they leave.
        javax.swing.GroupLayout modesPanelContainerLayout = new javax.swing.GroupLayout(modesPanelContainer);
        modesPanelContainer.setLayout(modesPanelContainerLayout);
        modesPanelContainerLayout.setHorizontalGroup(
            modesPanelContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(modesPanelContainerLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(modesPanelContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(apiKeyPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(agentOnlySettingsPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(modesOptionsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(managePasswordPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 643, Short.MAX_VALUE)
                    .addComponent(clientModeOptionsPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(postgresPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        modesPanelContainerLayout.setVerticalGroup(
            modesPanelContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(modesPanelContainerLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(modesOptionsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(managePasswordPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clientModeOptionsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(postgresPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(agentOnlySettingsPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(apiKeyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(modesPanelContainer, javax.swing.GroupLayout.DEFAULT_SIZE, 655, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(modesPanelContainer, javax.swing.GroupLayout.DEFAULT_SIZE, 781, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Runs last so that every component it and the replayed handlers touch already exists.
        postInitialize();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Copies the displayed API key to the system clipboard; no clipboard owner is given, so
     * nothing is told when another program replaces the contents.
     */
    private void copyKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyKeyButtonActionPerformed
        StringSelection stringSelection = new StringSelection(apiKeyValue.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }//GEN-LAST:event_copyKeyButtonActionPerformed

    /**
     * The dialog is a JavaFX window, so it is built and shown through Platform.runLater; the new
     * password is only held here and saved later by updateServerSettings.
     */
    private void changePasswordActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_changePasswordActionPerformed
        Platform.runLater(() -> {
            // The dialog starts from the password stored for the saved server host, which is the
            // loopback host once server mode has been saved.
            ChangePasswordDialog cd = new ChangePasswordDialog(null, LocalRuntimeConfigMgr.getRuntimeConfig().getPassword(rc.getServerHostName()).toCharArray());
            newPassword = cd.showDialog();

            // An empty Optional means the dialog was closed without a new password, and nothing
            // changes.
            if (newPassword.isPresent()) {
                this.serverPasswordChanged.set(true);
                currentPasswordField.setText(newPassword.get());
                if (statusMessageProperty.get().isEmpty()) {

                    statusMessageProperty.set(SERVER_PASSWORD_CHANGE_MESSAGE);
                }
            }
        });
    }//GEN-LAST:event_changePasswordActionPerformed

    /**
     * A mode that differs from the saved one always sets the mode-change text; going back to the
     * saved mode clears the message entirely, for example a database-change message set in server
     * mode is gone after switching to client and back to server.
     */
    private void updateStatusMessageOnModeChange() {
        if (currentMode != selectedMode) {
            statusMessageProperty.set(MODE_CHANGE_MESSAGE);
        } else {
            statusMessageProperty.set("");
        }
    }

    /**
     * Touches the message only when it is empty or already the database text, so mode-change and
     * credential messages keep priority; picking the saved backend again clears the database text.
     */
    private void updateStatusMessageOnDatabaseChange() {

        if (statusMessageProperty.get().isEmpty() || statusMessageProperty.get().equals(DATABASE_CHANGE_MESSAGE)) {
            if (selectedDatabaseType != currentDatabaseType) {
                statusMessageProperty.set(DATABASE_CHANGE_MESSAGE);
            } else {
                statusMessageProperty.set("");
            }
        }
    }

    /**
     * Client mode shows only the server host and password panel and hides every server-side panel.
     */
    private void clientModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clientModeActionPerformed
        LOGGER.debug("Client Mode selected");
        initFields();
        clientModeOptionsPanel.setVisible(true);
        apiKeyPanel.setVisible(false);
        changePassword.setEnabled(false);
        agentOnlySettingsPanel1.setVisible(false);
        managePasswordPanel.setVisible(false);
        postgresPanel.setVisible(false);
        selectedMode = RuntimeMode.CLIENT;
        updateStatusMessageOnModeChange();

    }//GEN-LAST:event_clientModeActionPerformed

    /**
     * Server mode shows the password, database, agent and API key panels, and loads the stored
     * password into the read-only field.
     */
    private void serverModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_serverModeActionPerformed
        LOGGER.debug("Server Mode selected");
        initFields();
        clientModeOptionsPanel.setVisible(false);
        apiKeyPanel.setVisible(true);
        changePassword.setEnabled(true);
        agentOnlySettingsPanel1.setVisible(true);
        managePasswordPanel.setVisible(true);
        postgresPanel.setVisible(true);
        selectedMode = RuntimeMode.SERVER;
        currentPasswordField.setText(LocalRuntimeConfigMgr.getRuntimeConfig().getPassword(rc.getServerHostName()));
        // Cleared so that a password chosen in an earlier visit to server mode is not saved unless
        // the dialog is used again.
        serverPasswordChanged.set(false);
        updateStatusMessageOnModeChange();
    }//GEN-LAST:event_serverModeActionPerformed

    /**
     * Standalone mode hides every optional panel and keeps only the mode choice.
     */
    private void standaloneModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_standaloneModeActionPerformed
        LOGGER.debug("Standalone Mode selected");
        initFields();
        clientModeOptionsPanel.setVisible(false);
        apiKeyPanel.setVisible(false);
        changePassword.setEnabled(false);
        agentOnlySettingsPanel1.setVisible(false);
        managePasswordPanel.setVisible(false);
        postgresPanel.setVisible(false);
        selectedMode = RuntimeMode.STAND_ALONE;
        updateStatusMessageOnModeChange();
    }//GEN-LAST:event_standaloneModeActionPerformed

    /**
     * An echo character of zero means the password is shown; each click flips between shown and
     * masked and swaps the button text to match.
     */
    private void showPasswordButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showPasswordButtonActionPerformed

        char echoChar = currentPasswordField.getEchoChar();
        if (echoChar == 0) {
            currentPasswordField.setEchoChar(defaultEchoChar);
            org.openide.awt.Mnemonics.setLocalizedText(showPasswordButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.showPasswordButton.text_1"));
        } else {
            // The mask is saved before being cleared so the next click restores the same
            // character.
            defaultEchoChar = currentPasswordField.getEchoChar();
            currentPasswordField.setEchoChar((char) 0);
            org.openide.awt.Mnemonics.setLocalizedText(showPasswordButton, org.openide.util.NbBundle.getMessage(DeploymentModeSettingsPanel.class, "DeploymentModeSettingsPanel.showPasswordButton.text_Hide"));
        }
    }//GEN-LAST:event_showPasswordButtonActionPerformed

    /**
     * Checks the client host and password against the server on a worker thread and records the
     * result in clientModeValidated; validateAndSave calls it with a null event when a save needs
     * a test first.
     */
    private void testConnectionActionPerformed(java.awt.event.ActionEvent evt) {

        SwingWorker<Pair<Boolean, String>, Object> connectionChecker = new SwingWorker<Pair<Boolean, String>, Object>() {
            @Override
            protected Pair<Boolean, String> doInBackground() throws Exception {
                // Runs on the worker thread at the start of the test; it shows the spinner and
                // clears the old message before the server is contacted.
                connectionStatusLabel.setIcon(inProgress);
                connectionMessage.setText("");
                // Uses the host exactly as typed, the user id from the runtime configuration and
                // the trimmed password.
                Pair<Boolean, String> testConnectionToServer = ServerConnectionTestUtils.testConnectionToServer(serverHostNameField.getText(), LocalRuntimeConfigMgr.getRuntimeConfig().getUserId(), new String(passwordField.getPassword()).trim());
                if (!testConnectionToServer.getKey()) {
                    return new Pair(false, testConnectionToServer.getValue());
                } else {
                    return new Pair(true, "Connection check successful");
                }

            }

            @Override
            protected void done() {
                try {

                    // done runs on the Swing event thread; get returns the pair from the worker or
                    // throws if the worker failed or was interrupted.
                    Pair<Boolean, String> response = get();
                    if (response.getKey()) {
                        connectionStatusLabel.setIcon(iconGreen);
                        clientModeValidated.set(true);
                        // A successful test marks a restart as needed even before the settings are
                        // saved.
                        requiresRestart = true;
                        if (statusMessageProperty.get().isEmpty()) {
                            statusMessageProperty.set(CLIENT_CRED_CHANGE_MESSAGE);
                        }
                    } else {
                        connectionStatusLabel.setIcon(iconRed);
                        clientModeValidated.set(false);

                        connectionMessage.setText(response.getValue());
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    connectionStatusLabel.setIcon(iconRed);
                    clientModeValidated.set(false);
                    connectionMessage.setText("Hostname or Password is incorrect.");
                    LOGGER.error("Attempting to validate host failed - ", ex);
                }
            }
        };

        // Nothing runs when emptyfields rejects the input, since it has already shown the reason.
        if (!emptyfields()) {
            // A host containing % (a zone index) or parsed as an IPv6 address is rewritten in the
            // field to its IPv6 literal form first, so the test and a later save use the same
            // text.
            if (serverHostNameField.getText().contains("%") || InetAddressUtils.isIPv6Address(serverHostNameField.getText())) {
                serverHostNameField.setText(IPAddressUtils.toIPv6Literal(serverHostNameField.getText()));
            }
            connectionChecker.execute();
        }

    }

    /**
     * The embedded backend needs no connection test, so selecting it counts as validated, and the
     * PostgreSQL controls are disabled.
     */
    private void sqliteRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sqliteRadioButtonActionPerformed
        databaseSettingsValidated.set(true);
        selectedDatabaseType = DatabaseType.SQLITE;
        postgresConfigureButton.setEnabled(false);
        testConnectionButton.setEnabled(false);
        postgresConnectionStatus.setIcon(null);
        postgresLabel.setEnabled(false);
        sqliteDirectoryLabel.setEnabled(true);
        updateStatusMessageOnDatabaseChange();
    }//GEN-LAST:event_sqliteRadioButtonActionPerformed

    /**
     * Tries to connect to PostgreSQL with the settings held in postgresSettingsMap and records the
     * outcome in databaseSettingsValidated.
     */
    private void testConnectionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testConnectionButtonActionPerformed
        SwingWorker<Pair<Boolean, String>, Object> connectionChecker = new SwingWorker<Pair<Boolean, String>, Object>() {
            @Override
            protected Pair<Boolean, String> doInBackground() throws Exception {
                postgresConnectionStatus.setIcon(inProgress);
                postgresConnectionMessage.setText("");
                try {
                    // Builds the connection from the map's string entries, including the port, so
                    // the map must have been filled from the configuration or from the dialog.
                    CaseDbConnectionInfo info = new CaseDbConnectionInfo(postgresSettingsMap.get("hostname"), postgresSettingsMap.get("port"), postgresSettingsMap.get("username"), postgresSettingsMap.get("password"), TskData.DbType.POSTGRESQL);
                    DBProvider.tryConnect(info, "");

                    return new Pair(true, "Connection check successful");
                } catch (TskCoreException ex) {
                    return new Pair(false, ex.getMessage());
                }

            }

            @Override
            protected void done() {
                try {

                    Pair<Boolean, String> response = get();
                    if (response.getKey()) {
                        postgresConnectionStatus.setIcon(iconGreen);
                        databaseSettingsValidated.set(true);
                    } else {
                        postgresConnectionStatus.setIcon(iconRed);
                        databaseSettingsValidated.set(false);
                        postgresConnectionMessage.setText(response.getValue());
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    postgresConnectionStatus.setIcon(iconRed);
                    databaseSettingsValidated.set(false);
                    postgresConnectionMessage.setText("PostgreSQL settings invalid.");
                    LOGGER.error("PostgreSQL settings invalid - ", ex);
                }
            }
        };

        connectionChecker.execute();
    }//GEN-LAST:event_testConnectionButtonActionPerformed

    /**
     * Shows the database settings dialog on the JavaFX thread, starting from the current map, and
     * merges a changed result into the map.
     */
    private void postgresConfigureButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_postgresConfigureButtonActionPerformed

        FXUtils.executeOnFxThread(() -> {
            ConfigureDatabaseDialog configureDatabaseDialog = new ConfigureDatabaseDialog(owner);
            configureDatabaseDialog.showDialog(postgresSettingsMap);
            Map<String, String> postgresSettings = configureDatabaseDialog.getPostgresSettings();
            // An empty map from the dialog means it was cancelled; a non-empty one counts as
            // validated without a connection test.
            if (!postgresSettings.isEmpty()) {
                databaseSettingsValidated.set(true);
                postgresLabel.setText(String.format(POSTGRES_TEMPLATE, postgresSettings.get("hostname"), postgresSettings.get("port")));
                testConnectionButton.setEnabled(true);
                // The map is updated and the change is flagged only when the result differs; for
                // example returning the same hostname, port, username and password leaves
                // databaseSettingsChanged as it was.
                if (!postgresSettingsMap.equals(postgresSettings)) {
                    databaseSettingsChanged.set(true);
                    // putAll keeps any key the dialog did not return at its old value.
                    postgresSettingsMap.putAll(postgresSettings);
                    if (statusMessageProperty.get().isEmpty()) {
                        statusMessageProperty.set(DATABASE_CHANGE_MESSAGE);
                    }
                }

            } else {
                // Cancelling while SQLite is the saved backend clicks the SQLite button, which
                // switches the selection back and runs its handler.
                if (currentDatabaseType == DatabaseType.SQLITE) {
                    sqliteRadioButton.doClick();
                }
            }
        });
    }//GEN-LAST:event_postgresConfigureButtonActionPerformed

    /**
     * Enables the PostgreSQL controls, then either shows the saved server or, for a switch away
     * from the saved backend, resets the label unless new settings were both entered and
     * validated.
     */
    private void postgresRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_postgresRadioButtonActionPerformed
        postgresConfigureButton.setEnabled(true);
        selectedDatabaseType = DatabaseType.POSTGRESQL;
        sqliteDirectoryLabel.setEnabled(false);
        postgresLabel.setEnabled(true);
        // A saved PostgreSQL backend has its host and port in the map from postInitialize, so they
        // can be shown and tested at once.
        if (currentDatabaseType == DatabaseType.POSTGRESQL) {
            postgresLabel.setText(String.format(POSTGRES_TEMPLATE, postgresSettingsMap.get("hostname"), postgresSettingsMap.get("port")));
            testConnectionButton.setEnabled(true);
        } else if (!(selectedDatabaseType == currentDatabaseType) && (!databaseSettingsChanged.get() || !databaseSettingsValidated.get())) {
            testConnectionButton.setEnabled(false);
            postgresLabel.setText("Not Configured");
        }
        updateStatusMessageOnDatabaseChange();
    }//GEN-LAST:event_postgresRadioButtonActionPerformed

    /**
     * Shows the embedded-database warning as a JavaFX alert on the JavaFX thread.
     */
    private void sqliteWarningButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sqliteWarningButtonActionPerformed
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Embedded database should be used for evaluation purposes only" + "\n\n" + "The embedded database will not scale, it will not support upgrading to newer versions of CyberTriage, and there is no support for migrating your data out of it into Postgresql database engine.", new ButtonType[0]);
            alert.setTitle("Warning");
            alert.showAndWait();
        });
    }//GEN-LAST:event_sqliteWarningButtonActionPerformed

    /**
     * Writes the panel's state to the runtime configuration; returns false when something is
     * missing or invalid, after showing why, and true once all needed writes are done.
     */
    @Override
    public boolean validateAndSave() {

        LOGGER.debug("Validating Deployment Mode settings panel");
        // With the mode unchanged only the settings of that mode are written; standalone mode has
        // nothing to write and returns true.
        if (currentMode == selectedMode) {
            LOGGER.debug("No Mode Change detected, updating other settings.");
            switch (selectedMode) {
                case CLIENT:
                    if (emptyfields()) {
                        return false;
                    } else if (clientModeValidationNeeded.get() && !clientModeValidated.get()) {
                        LOGGER.debug("Client Mode validation failure.");
                        testConnectionActionPerformed(null);

                        return false;
                    } else {
                        // Client settings are saved on every save in client mode, even when the
                        // fields were not edited, and persisted at once.
                        LocalRuntimeConfigMgr.getRuntimeConfig().setServerHostName(serverHostNameField.getText());
                        LocalRuntimeConfigMgr.getRuntimeConfig().savePassword(serverHostNameField.getText(), new String(passwordField.getPassword()).trim());
                        LocalRuntimeConfigMgr.persistConfig();
                        return true;
                    }

                case SERVER:
                    // Runs the password, database and agent checks and writes; their failure stops
                    // the save.
                    if (!updateServerSettings()) {
                        return false;
                    }
                    break;

            }

            return true;
        } else {
            switch (selectedMode) {
                case STAND_ALONE:

                    LOGGER.debug("Reverting password to default.");
                    LocalRuntimeConfigMgr.getRuntimeConfig().setServerHostName(LOOPBACK);
                    // Resets the loopback password to the value updateServerSettings rejects, so a
                    // later move to server mode cannot be saved until a new password is chosen.
                    LocalRuntimeConfigMgr.getRuntimeConfig().savePassword(LOOPBACK, "admin");
                    LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseType(DatabaseType.SQLITE);
                    if (currentMode == RuntimeMode.SERVER) {
                    }

                    // Both standalone and client modes drop the local settings database when they
                    // are newly chosen.
                    deleteLocalSettingsDB();
                    break;

                case CLIENT:
                    if (emptyfields()) {
                        return false;
                    } else if (!clientModeValidated.get()) {
                        testConnectionActionPerformed(null);
                        LOGGER.debug("Client Mode validation failure.");
                        return false;
                    } else {

                        LocalRuntimeConfigMgr.getRuntimeConfig().setServerHostName(serverHostNameField.getText());
                        LocalRuntimeConfigMgr.getRuntimeConfig().savePassword(serverHostNameField.getText(), new String(passwordField.getPassword()).trim());

                        deleteLocalSettingsDB();
                    }
                    break;

                case SERVER:
                    LOGGER.debug("Server Validation...");

                    // The server uses the loopback host. This is set only after updateServerSettings
                    // passes, so a failed check leaves the saved host as it was.
                    if (!updateServerSettings()) {
                        return false;
                    }
                    LocalRuntimeConfigMgr.getRuntimeConfig().setServerHostName(LOOPBACK);
                    break;

            }

            //Saving Mode change
            LOGGER.debug("Persisting Deployment mode {}.", selectedMode);
            LocalRuntimeConfigMgr.getRuntimeConfig().setMode(selectedMode);
            LocalRuntimeConfigMgr.persistConfig();
            // Any mode change needs a restart, which requiresRestart then reports.
            requiresRestart = true;
            return true;
        }

    }

    /**
     * Checks and saves server-mode settings in a fixed order: the server password, then the
     * database backend, then the agent settings; the first failure shows an alert on the JavaFX
     * thread and returns false.
     */
    private boolean updateServerSettings() {
        // The read-only field holds either the stored password or the one from the dialog, so a
        // stored value of "admin" blocks every server save until the password is changed.
        if (String.valueOf(currentPasswordField.getPassword()).equals("admin")) {
            LOGGER.debug("Default password not changed.");
            Platform.runLater(() -> {

                Alert alert = new Alert(Alert.AlertType.ERROR, "Please change the default server password.", new ButtonType[0]);
                alert.setTitle("Error");
                alert.showAndWait();
            });
            return false;
        } else {

            //saving the password only if it was changed, and only for 127.0.0.1
            if (serverPasswordChanged.get() && newPassword.isPresent()) {
                if ("admin".equals(newPassword.get())) {
                    LOGGER.debug("Default password cannot be used.");
                    Platform.runLater(() -> {

                        Alert alert = new Alert(Alert.AlertType.ERROR, "Please change the default server password.", new ButtonType[0]);
                        alert.setTitle("Error");
                        alert.showAndWait();
                    });
                    return false;
                }
                requiresRestart = true;
                LOGGER.debug("Saving new password.");
                LocalRuntimeConfigMgr.getRuntimeConfig().savePassword(LOOPBACK, newPassword.get());
            }

        }
        // With the backend unchanged, PostgreSQL settings are written only when they were changed
        // and validated; unchanged settings need nothing, and SQLite needs nothing.
        if (currentDatabaseType == selectedDatabaseType) {

            switch (selectedDatabaseType) {
                case POSTGRESQL:
                    if (databaseSettingsChanged.get() && databaseSettingsValidated.get()) {
                        String dbHostname = postgresSettingsMap.get("hostname");
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseHostNameOrIP(dbHostname);
                        // The port is kept as a string in the map and parsed here, for example
                        // "5432" becomes 5432.
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabasePortNumber(Long.valueOf(postgresSettingsMap.get("port")));

                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseUserName(postgresSettingsMap.get("username"));
                        // The password is stored under the database host, matching how
                        // postInitialize reads it back.
                        LocalRuntimeConfigMgr.getRuntimeConfig().saveDatabasePassword(dbHostname, postgresSettingsMap.get("password"));
                        LocalRuntimeConfigMgr.persistConfig();
                        requiresRestart = true;
                    } else if (databaseSettingsChanged.get() && !databaseSettingsValidated.get()) {
                        LOGGER.debug("Postgres database settings invalid");
                        Platform.runLater(() -> {

                            Alert alert = new Alert(Alert.AlertType.ERROR, "Invalid postgresql database settings" + "\n" + "Please test connection to database again", new ButtonType[0]);
                            alert.setTitle("Error");
                            alert.showAndWait();
                        });
                        return false;
                    }
                    break;

                case SQLITE:
                    break;

            }
        } else {
            // Switching to PostgreSQL needs settings that were both changed and validated; changed
            // but failed settings and never-configured settings each get their own alert.
            switch (selectedDatabaseType) {
                case POSTGRESQL:
                    if (databaseSettingsChanged.get() && databaseSettingsValidated.get()) {
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseType(DatabaseType.POSTGRESQL);
                        String dbHostname = postgresSettingsMap.get("hostname");
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseHostNameOrIP(dbHostname);
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabasePortNumber(Long.valueOf(postgresSettingsMap.get("port")));
                        LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseUserName(postgresSettingsMap.get("username"));
                        LocalRuntimeConfigMgr.getRuntimeConfig().saveDatabasePassword(dbHostname, postgresSettingsMap.get("password"));

                        LocalRuntimeConfigMgr.persistConfig();
                        requiresRestart = true;
                    } else if (databaseSettingsChanged.get() && !databaseSettingsValidated.get()) {
                        LOGGER.debug("Postgres database settings invalid");
                        Platform.runLater(() -> {

                            Alert alert = new Alert(Alert.AlertType.ERROR, "Invalid postgresql database settings" + "\n" + "Please test connection to database again", new ButtonType[0]);
                            alert.setTitle("Error");
                            alert.showAndWait();
                        });
                        return false;
                    } else {
                        LOGGER.debug("Postgres database settings not configured");
                        Platform.runLater(() -> {

                            Alert alert = new Alert(Alert.AlertType.ERROR, "Postgresql database settings not configured", new ButtonType[0]);
                            alert.setTitle("Error");
                            alert.showAndWait();
                        });
                        return false;
                    }
                    break;

                // Switching to SQLite needs no settings, only the new type and a restart.
                case SQLITE:
                    LocalRuntimeConfigMgr.getRuntimeConfig().setDatabaseType(DatabaseType.SQLITE);
                    LocalRuntimeConfigMgr.persistConfig();
                    requiresRestart = true;
                    break;

            }
        }

        // The agent panel is checked last, so its failure returns false after the password and
        // database steps above have run.
        if (!agentOnlySettingsPanel1.validateAndSave()) {
            return false;
        }
        return true;
    }

    /**
     * Called only when switching to standalone or client mode; the work is done by
     * LocalSettingsDatabaseProvider.deleteOnExit.
     */
    private void deleteLocalSettingsDB() {
        LocalSettingsDatabaseProvider.deleteOnExit();
    }

    /**
     * Read after a save; it stays true once set by a save, a password or database change, or a
     * successful client test.
     */
    @Override
    public boolean requiresRestart() {
        return requiresRestart;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private com.dorrolia.df.cybertriage.options.AgentOnlySettingsPanel agentOnlySettingsPanel1;
    private javax.swing.JPanel apiKeyPanel;
    /**
     * Filled by the background task in initFields and read by the copy button.
     */
    private javax.swing.JTextField apiKeyValue;
    private javax.swing.JButton changePassword;
    private javax.swing.JLabel clientDescription;
    private javax.swing.JRadioButton clientMode;
    private javax.swing.JPanel clientModeOptionsPanel;
    private javax.swing.JLabel connectionMessage;
    private javax.swing.JLabel connectionStatusLabel;
    private javax.swing.JButton copyKeyButton;
    /**
     * Server-mode password display, separate from passwordField, which holds the password typed
     * for client mode.
     */
    private javax.swing.JPasswordField currentPasswordField;
    private javax.swing.ButtonGroup databaseButtongroup;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel managePasswordPanel;
    private javax.swing.ButtonGroup modeSelectionGroup;
    private javax.swing.JPanel modesOptionsPanel;
    private javax.swing.JPanel modesPanelContainer;
    /**
     * Client-mode password, trimmed before it is tested or saved; cmvMonitor watches its document.
     */
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JButton postgresConfigureButton;
    private javax.swing.JLabel postgresConnectionMessage;
    private javax.swing.JLabel postgresConnectionStatus;
    /**
     * Shows either the not-configured text or the host and port filled into POSTGRES_TEMPLATE.
     */
    private javax.swing.JLabel postgresLabel;
    private javax.swing.JPanel postgresPanel;
    private javax.swing.JRadioButton postgresRadioButton;
    private javax.swing.JLabel serverDescription;
    /**
     * Client-mode server host; cmvMonitor watches its document, and testConnection may rewrite an
     * IPv6 host into literal form.
     */
    private javax.swing.JTextField serverHostNameField;
    private javax.swing.JLabel serverHostNameLabel;
    private javax.swing.JRadioButton serverMode;
    private javax.swing.JButton showPasswordButton;
    /**
     * Shows the database directory or the evaluation warning, depending on the license type read
     * in postInitialize.
     */
    private javax.swing.JLabel sqliteDirectoryLabel;
    private javax.swing.JRadioButton sqliteRadioButton;
    private javax.swing.JButton sqliteWarningButton;
    private javax.swing.JLabel standaloneDescription;
    private javax.swing.JRadioButton standaloneMode;
    private javax.swing.JButton testConnection;
    private javax.swing.JButton testConnectionButton;
    // End of variables declaration//GEN-END:variables
}
