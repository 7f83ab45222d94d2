/*
 * Lets the user pick how outbound connections reach the network (no proxy, the operating system's
 * proxy, or a typed host and port) and checks that the choice works. Each choice and result is
 * written into the shared RuntimeConfig object and saved at once with
 * LocalRuntimeConfigMgr.persistConfig. Test Connection first checks and stores the host and port.
 * A SwingWorker then fetches the ping page through CTHttpClient, asks for proxy credentials on the
 * JavaFX thread when the proxy answers 407, and finally asks the malware scan service for its
 * status. postInitialize must run before any radio, test or credential handler, because those
 * handlers use rc, which is set only there.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.ProxyCredentialsDialog;
import com.dorrolia.df.cybertriage.core.config.ConnectionSettings;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;
import com.dorrolia.df.cybertriage.httpclient.ssl.CertificateManager;
import com.dorrolia.df.cybertriage.malware.ConnectionStatus;
import com.dorrolia.df.cybertriage.malware.MalwareScannerException;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.dorrolia.df.cybertriage.malware.model.CTErrorCode;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.services.SSLTest;
import com.dorrolia.df.cybertriage.utils.StringEscapeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Window;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthState;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.netbeans.core.ProxySettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing options panel whose widget state follows rc's ConnectionSettings. All event handlers
 * except the system-settings button read or write rc, so it must be set by postInitialize first.
 */
public class ProxySettingsPanel extends javax.swing.JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxySettingsPanel.class);
    /**
     * Read once when the class loads: the system property named by SSLTest.URL_PROPERTY, or else
     * the built-in address. A test passes only when this page answers 200 and its body contains
     * "success".
     */
    private final static String pingURL = System.getProperty(SSLTest.URL_PROPERTY, "https://www2.vendor.example/ssl_test.html");

    /**
     * JavaFX window handed to ProxyCredentialsDialog as its owner, on the FX thread.
     */
    private final Window owner;
    /**
     * The four icons may be null when the image resource is missing, because createImageIcon
     * returns null then. Passing null to setIcon simply shows no icon.
     */
    private final ImageIcon iconRed;
    private final ImageIcon iconGreen;
    private final ImageIcon inProgress;
    private final ImageIcon caution;

    /**
     * Package-private and null until postInitialize runs. Every change the handlers make through
     * it is followed by persistConfig, so the saved file tracks the panel.
     */
    RuntimeConfig rc;
    
    /**
     * Loads the icons before building the widgets. Until postInitialize runs, the panel shows only
     * the form defaults: No Proxy selected and the address and port fields disabled.
     */
    public ProxySettingsPanel(Window owner) {
        this.owner = owner;
        iconRed = createImageIcon("/com/dorrolia/df/cybertriage/images/cross-octagon.png",
                "Connection unsuccessful.");
        iconGreen = createImageIcon("/com/dorrolia/df/cybertriage/images/tick-octagon.png",
                "Connection successful.");
        inProgress = createImageIcon("/com/dorrolia/df/cybertriage/images/working_spinner.gif",
                "Connection in progress.");        
        caution = createImageIcon("/com/dorrolia/df/cybertriage/images/caution2_small.png",
                "Caution.");        
        
        initComponents();
    }

    /**
     * Copies the saved proxy mode, host and port into the widgets. It must run before the user can
     * click anything, since it is the only place rc is assigned.
     */
    protected void postInitialize() {  
        rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        // setSelected on a radio button fires no ActionEvent, so restoring the saved choice does
        // not call the radio handlers and does not reset the saved test status.
        updateUIState(rc.getConnectionSettings().getProxyChoice());
        
        // The host and port are copied only when set. Otherwise the fields keep their bundle
        // default text, for example port 8080 becomes "8080" by string concatenation.
        if (Objects.nonNull(rc.getConnectionSettings().getProxyHost())){
            addressText.setText(rc.getConnectionSettings().getProxyHost());
        }
        
        if (Objects.nonNull(rc.getConnectionSettings().getProxyPort())){
            portText.setText(rc.getConnectionSettings().getProxyPort() + "");
        }        
        // The status icon and message start blank whatever test status was saved.
        // setConnectionTestStatus is not called here.
        validationMsg.setText("");     
        connectionStatusLabel.setIcon(null);
    }
        
    
    // GEN-BEGIN:initComponents
    private void initComponents() {

        // The ButtonGroup created here makes the three mode radios mutually exclusive.
        modeSelectionGroup = new javax.swing.ButtonGroup();
        noProxy = new javax.swing.JRadioButton();
        systemProxy = new javax.swing.JRadioButton();
        manualProxy = new javax.swing.JRadioButton();
        testConnectionButton = new javax.swing.JButton();
        connectionStatusLabel = new javax.swing.JLabel();
        changeSystemProxySettingsButton = new javax.swing.JButton();
        addressLabel = new javax.swing.JLabel();
        addressText = new javax.swing.JTextField();
        portText = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        validationMsg = new javax.swing.JLabel();
        manageProxyUserCred = new javax.swing.JButton();

        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.border.title"))); // NOI18N

        modeSelectionGroup.add(noProxy);
        // No Proxy is selected by default. postInitialize then overrides this with the saved
        // choice.
        noProxy.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(noProxy, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.noProxy.text")); // NOI18N
        noProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noProxyActionPerformed(evt);
            }
        });

        modeSelectionGroup.add(systemProxy);
        org.openide.awt.Mnemonics.setLocalizedText(systemProxy, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.systemProxy.text")); // NOI18N
        systemProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemProxyActionPerformed(evt);
            }
        });

        modeSelectionGroup.add(manualProxy);
        org.openide.awt.Mnemonics.setLocalizedText(manualProxy, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.manualProxy.text")); // NOI18N
        manualProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                manualProxyActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(testConnectionButton, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.testConnectionButton.text")); // NOI18N
        testConnectionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testConnectionButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(connectionStatusLabel, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.connectionStatusLabel.text")); // NOI18N

        // The button starts disabled and is enabled only by updateUIState for the SYSTEM choice.
        changeSystemProxySettingsButton.setEnabled(false);
        changeSystemProxySettingsButton.setLabel(org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.changeSystemProxySettingsButton.label")); // NOI18N
        changeSystemProxySettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeSystemProxySettingsButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(addressLabel, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.addressLabel.text")); // NOI18N
        addressLabel.setEnabled(false);

        addressText.setText(org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.addressText.text")); // NOI18N
        addressText.setEnabled(false);

        portText.setText(org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.portText.text")); // NOI18N
        portText.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(portLabel, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.portLabel.text")); // NOI18N
        portLabel.setEnabled(false);

        // A small red label that every handler uses for validation and connection errors.
        // manageProxyUserCredActionPerformed also uses it for its retest prompt.
        validationMsg.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        validationMsg.setForeground(new java.awt.Color(255, 51, 51));
        org.openide.awt.Mnemonics.setLocalizedText(validationMsg, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.validationMsg.text")); // NOI18N
        validationMsg.setMaximumSize(new java.awt.Dimension(210, 16));
        validationMsg.setMinimumSize(new java.awt.Dimension(200, 14));
        validationMsg.setPreferredSize(new java.awt.Dimension(200, 16));

        org.openide.awt.Mnemonics.setLocalizedText(manageProxyUserCred, org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.manageProxyUserCred.text")); // NOI18N
        manageProxyUserCred.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                manageProxyUserCredActionPerformed(evt);
            }
        });

        // Horizontal layout: the mode radios run down the left. The system-settings button and the
        // address/port row sit beside them, and the credentials button, Test Connection and the
        // status icon sit below.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(validationMsg, javax.swing.GroupLayout.DEFAULT_SIZE, 583, Short.MAX_VALUE)
                        .addGap(10, 10, 10))
                    .addComponent(noProxy)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(systemProxy)
                            .addComponent(manualProxy))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(changeSystemProxySettingsButton)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(addressLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(addressText, javax.swing.GroupLayout.PREFERRED_SIZE, 210, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portText, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(manageProxyUserCred)
                        .addGap(18, 18, 18)
                        .addComponent(testConnectionButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(connectionStatusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(noProxy)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(systemProxy)
                    .addComponent(changeSystemProxySettingsButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(manualProxy)
                    .addComponent(addressLabel)
                    .addComponent(addressText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(portLabel)
                    .addComponent(portText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(connectionStatusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(manageProxyUserCred)
                        .addComponent(testConnectionButton)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(validationMsg, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        validationMsg.getAccessibleContext().setAccessibleName(org.openide.util.NbBundle.getMessage(ProxySettingsPanel.class, "ProxySettingsPanel.validationMsg.AccessibleContext.accessibleName")); // NOI18N
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stores only the MANUAL choice. The typed host and port are checked and saved later, by Test
     * Connection.
     */
    private void manualProxyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_manualProxyActionPerformed
        LOGGER.debug("Manual Proxy Selected");
        updateUIState(ConnectionSettings.ProxyChoice.MANUAL);
        rc.getConnectionSettings().setProxyChoice(ConnectionSettings.ProxyChoice.MANUAL);
        // Any earlier test result belonged to the previous mode, so the status goes back to
        // UNKNOWN before persisting.
        rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.UNKNOWN);
        LocalRuntimeConfigMgr.persistConfig();
    }//GEN-LAST:event_manualProxyActionPerformed

    /**
     * Stores the SYSTEM choice. The operating system's host and port are copied into rc only when
     * Test Connection runs.
     */
    private void systemProxyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemProxyActionPerformed
        LOGGER.debug("System Proxy selected");
        // Re-reads the platform proxy settings so that Test Connection sees the current system
        // values.
        ProxySettings.reload();
        updateUIState(ConnectionSettings.ProxyChoice.SYSTEM);
        rc.getConnectionSettings().setProxyChoice(ConnectionSettings.ProxyChoice.SYSTEM);
        rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.UNKNOWN);
        LocalRuntimeConfigMgr.persistConfig();

    }//GEN-LAST:event_systemProxyActionPerformed

    /**
     * Stores the NONE choice. Any host and port already in rc stay there untouched.
     */
    private void noProxyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noProxyActionPerformed
        LOGGER.debug("No Proxy selected");
        updateUIState(ConnectionSettings.ProxyChoice.NONE);
        rc.getConnectionSettings().setProxyChoice(ConnectionSettings.ProxyChoice.NONE);
        rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.UNKNOWN);
        LocalRuntimeConfigMgr.persistConfig();
    }//GEN-LAST:event_noProxyActionPerformed

    /**
     * Sets the radio and the enabled state of the dependent widgets for one proxy mode. It always
     * clears the message and status icon first, so switching modes hides any old test result. It
     * is the only place that enables the address and port fields or the system-settings button. An
     * unlisted choice leaves the widgets as they are, apart from that clearing.
     */
    private void updateUIState(ConnectionSettings.ProxyChoice choice) {
        this.validationMsg.setText("");
        this.connectionStatusLabel.setIcon(null);
        switch (choice) {
            case NONE:
                this.noProxy.setSelected(true);
                this.changeSystemProxySettingsButton.setEnabled(false);
                this.addressLabel.setEnabled(false);
                this.addressText.setEnabled(false);
                this.portLabel.setEnabled(false);
                this.portText.setEnabled(false);
                break;
            case SYSTEM:
                this.systemProxy.setSelected(true);
                this.changeSystemProxySettingsButton.setEnabled(true);
                this.addressLabel.setEnabled(false);
                this.addressText.setEnabled(false);
                this.portLabel.setEnabled(false);
                this.portText.setEnabled(false);
                break;
            case MANUAL:
                this.manualProxy.setSelected(true);
                this.changeSystemProxySettingsButton.setEnabled(false);
                this.addressLabel.setEnabled(true);
                this.addressText.setEnabled(true);
                this.portLabel.setEnabled(true);
                this.portText.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the Windows internet control panel through "cmd /c" so the user can edit the system
     * proxy. The command list is built lazily by the supplier passed to ManagedProcessExecutor.
     */
    private void changeSystemProxySettingsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_changeSystemProxySettingsButtonActionPerformed
        ManagedProcessExecutor<?, ?> cp = new ManagedProcessExecutor<>(() -> {
            List<String> commandList = new ArrayList<>();
            commandList.add("cmd");
            commandList.add("/c");
            commandList.add("inetcpl.cpl,4");
            return commandList;
        });
        try {
            // Called directly on the Swing event thread. An interruption is logged and not
            // rethrown.
            cp.call();
        } catch (InterruptedException ex) {
            LOGGER.error("Could not launch System Proxy configuration panel.", ex);
        }
    }//GEN-LAST:event_changeSystemProxySettingsButtonActionPerformed

    /**
     * Checks a host and a port string and, only when both pass, stores them in rc and persists. On
     * failure it writes the reason to validationMsg and returns false, leaving the stored values
     * unchanged. The address is checked first, so an empty address with a bad port reports only
     * the address.
     */
    private boolean updateProxySettings(String proxyAddress, String proxyPort) {
        // Only null or "" is rejected. The address is not trimmed, so a value of spaces alone
        // passes.
        if (proxyAddress == null || proxyAddress.isEmpty()) {
            validationMsg.setText("Proxy address must be provided.");
            return false;
        }
        int portNumber;
        try {
            // Integer.valueOf throws NumberFormatException for null, "" or text with spaces, such
            // as " 80". All of these give the integer message.
            portNumber = Integer.valueOf(proxyPort);
            // Accepts 1 to 65535. For example "0" or "70000" gives "Invalid port number.", while
            // "3128" passes.
            if (portNumber < 1 || portNumber > 65535) {
                validationMsg.setText("Invalid port number.");
                return false;
            }
        } catch (NumberFormatException ex) {
            validationMsg.setText("Port number must be an integer value.");
            return false;
        }
        rc.getConnectionSettings().setProxyHost(proxyAddress);
        rc.getConnectionSettings().setProxyPort(portNumber);        
        LocalRuntimeConfigMgr.persistConfig();
        return true;

    }

    /**
     * Starts a connection test on the Swing event thread. It resets the status, checks and stores
     * the host and port for the selected mode, and then hands the network work to a SwingWorker.
     * With No Proxy selected, both checks are skipped and the worker starts at once.
     */
    private void testConnectionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testConnectionButtonActionPerformed
                // Clear message label
        this.validationMsg.setText("");
        
        // Persisting UNKNOWN first means a test that never finishes does not leave an old SUCCESS
        // or FAILURE in the saved config.
        rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.UNKNOWN);
        LocalRuntimeConfigMgr.persistConfig();
        
        // With UNKNOWN stored, this clears the status icon before the new attempt.
        setConnectionTestStatus();        
        
        // A failed check shows the red icon and returns before any request is made.
        if (this.manualProxy.isSelected()) {
            String proxyAddress = this.addressText.getText();
            if (!updateProxySettings(addressText.getText(), portText.getText())) {
                this.connectionStatusLabel.setIcon(iconRed);
                return;
            }
        }
        // The system values are reloaded and pushed through the same checks, so the manual fields
        // are not used in this mode.
        if (this.systemProxy.isSelected()) {
            ProxySettings.reload();
            String port;
            port = ProxySettings.getSystemHttpPort();
            // A missing system port becomes "0", so it fails the range check with "Invalid port
            // number." rather than the integer message. A missing system host is rejected first as
            // an empty address.
            port = (port == null || port.isEmpty()) ? "0" : port;
            if (!updateProxySettings(ProxySettings.getSystemHttpHost(), port)) {
                this.connectionStatusLabel.setIcon(iconRed);
                return;
            }
        }

        // The worker's result value is not used to draw the status. done() reads the status that
        // doInBackground stored in rc. The returned value matters only in that an exception
        // surfaces through get().
        SwingWorker<ConnectionSettings.ProxyTestStatus, Void> worker = new SwingWorker<ConnectionSettings.ProxyTestStatus, Void>() {

            // Requests the ping page through the configured client. A 407 answer prompts for
            // credentials and retries. A 200 answer whose body contains "success" records the auth
            // details and then checks the malware service. Every other outcome stores FAILURE and
            // sets a message in validationMsg.
            @Override
            protected ConnectionSettings.ProxyTestStatus doInBackground() throws Exception {

                // Shows the spinner for the whole attempt. done() later replaces it with the final
                // icon.
                connectionStatusLabel.setIcon(inProgress);
                
                // A new request and a new client context are built for each attempt, including
                // retries. The proxy auth state read after success therefore belongs to this
                // request.
                HttpGet getReq = new HttpGet(pingURL);                
                HttpClientContext context = HttpClientContext.create();                
                try {
                    // The client and the response are closed by try-with-resources. A recursive
                    // retry runs while this attempt's client and response are still open, and they
                    // close once it returns.
                    try (CloseableHttpClient httpclient = CTHttpClient.createConnection(false, null);){
                        
                        try (CloseableHttpResponse response = httpclient.execute(getReq, context)) {
                            LOGGER.debug("Response Message {}", response.getStatusLine());
                            
                            // The 407 path shows the proxy's reason phrase and asks for
                            // credentials. If the dialog is cancelled, control falls through to
                            // the non-200 branch below and the test fails with the 407 code in the
                            // message.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                                ProxySettingsPanel.this.validationMsg.setText(response.getStatusLine().getReasonPhrase());
                                
                                // The latch keeps this background thread waiting until the FX
                                // dialog closes. The AtomicBoolean carries the user's choice back
                                // across threads.
                                CountDownLatch latch = new CountDownLatch(1);
                                AtomicBoolean shouldRetry = new AtomicBoolean(false);
                                
                                // The dialog must be built and shown on the JavaFX application
                                // thread, not on the worker thread.
                                Platform.runLater(() -> {
                                    String currentUser = rc.getConnectionSettings().getProxyUserId();
                                    String currentDomain = "";
                                    if (StringUtils.isNotBlank(currentUser) && currentUser.contains("\\")) {
                                        currentDomain = currentUser.split("\\\\")[0];
                                        currentUser = currentUser.split("\\\\", -1)[1];
                                    }                                    
                                    
                                    // The dialog is given the value of the proxy's
                                    // Proxy-Authenticate header.
                                    ProxyCredentialsDialog cDialog = new ProxyCredentialsDialog(response.getFirstHeader(AUTH.PROXY_AUTH).getValue(), owner, currentDomain, currentUser);
                                    Optional<Triple<String, String, String>> result = cDialog.showDialog();
                                    if (result.isPresent()) {
                                        // Only the user name passes through escapeEscapeSequences.
                                        // The password and domain are stored as entered.
                                        String userId = StringEscapeUtil.escapeEscapeSequences(result.get().getLeft());
                                        String password = result.get().getMiddle();
                                        String domain = result.get().getRight();
                                        
                                        rc.getConnectionSettings().setProxyUserId((StringUtils.isBlank(domain))?userId:domain+"\\"+userId);
                                        rc.getConnectionSettings().saveProxyPassword(password.toCharArray());
                                        // Set only on OK. A cancelled dialog leaves it false, so
                                        // no retry happens.
                                        shouldRetry.getAndSet(true);
                                    }
                                    // Counted down whether or not the dialog returned a result, so
                                    // the worker is always released.
                                    latch.countDown();
                                });
                                latch.await();
                                if (shouldRetry.get()) {
                                    // Starts a completely new attempt. This repeats for as long as
                                    // the proxy answers 407 and the user confirms the dialog.
                                    return doInBackground();
                                }
                            }
                            // The body is read only when the status is 200, because of
                            // short-circuit evaluation. Success needs the substring "success"
                            // somewhere in that body.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK 
                                    && EntityUtils.toString(response.getEntity()).contains("success")) {
                                // The auth state recorded by HttpClient for this request shows
                                // which proxy scheme and credentials were used.
                                AuthState proxyAuthState = context.getProxyAuthState();
                                
                                LOGGER.info("Proxy auth state: {}", proxyAuthState.getState());
                                LOGGER.info("Proxy auth scheme: {}" + proxyAuthState.getAuthScheme());
                                LOGGER.info("Proxy auth credentials: {}" + proxyAuthState.getCredentials());
                                
                                // The negotiated scheme name is saved only when the proxy actually
                                // authenticated with one. Otherwise the old name stays.
                                if (Objects.nonNull(proxyAuthState) && Objects.nonNull(proxyAuthState.getAuthScheme()) && Objects.nonNull(proxyAuthState.getAuthScheme().getSchemeName())) {
                                    rc.getConnectionSettings().setAuthSchemeName(proxyAuthState.getAuthScheme().getSchemeName());
                                }
                                // A principal reported by the client fills in the user id only
                                // when none is stored. When no credentials were used at all, the
                                // stored user id is cleared to "".
                                if (Objects.nonNull(proxyAuthState)
                                        && Objects.nonNull(proxyAuthState.getCredentials())
                                        && Objects.nonNull(proxyAuthState.getCredentials().getUserPrincipal())
                                        && Objects.nonNull(proxyAuthState.getCredentials().getUserPrincipal().getName())) {
                                    if (StringUtils.isBlank(rc.getConnectionSettings().getProxyUserId())) {
                                        rc.getConnectionSettings().setProxyUserId(proxyAuthState.getCredentials().getUserPrincipal().getName());
                                    }
                                } else {
                                    rc.getConnectionSettings().setProxyUserId("");
                                }
                                // SUCCESS is persisted before the malware service check. That
                                // check alone then decides the returned status.
                                rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.SUCCESS);
                                LocalRuntimeConfigMgr.persistConfig();
                                return malwareScanServiceConnectionTest();        
                            } else {
                                // For example, a 502 Bad Gateway answer gives "502: Bad Gateway.
                                // Please verify your proxy host name and credentials." A 200
                                // answer without "success" gives the invalid-response message
                                // instead.
                                LOGGER.error("{}:{}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    ProxySettingsPanel.this.validationMsg.setText(response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase() + ". Please verify your proxy host name and credentials.");
                                } else {
                                    ProxySettingsPanel.this.validationMsg.setText("Connection Error: Invalid response returned from " + pingURL);
                                }
                                rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);
                                LocalRuntimeConfigMgr.persistConfig();
                                return ConnectionSettings.ProxyTestStatus.FAILURE;
                            }
                        } catch (SSLHandshakeException ex) {                     
                            // Thrown by execute when the TLS handshake with the ping server fails.
                            // The test is recorded as FAILURE, and the user is offered a
                            // certificate import for that server.
                            ProxySettingsPanel.this.validationMsg.setText("Connection test failed due to SSL Certificate Error. Please retry Test Connection after importing certificate.");

                            rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);
                            LocalRuntimeConfigMgr.persistConfig();
                            LOGGER.warn("SSL certificate error - will attempt to add manually");
                            try {
                                // the certificate of the server the test page came from
                                URI page = URI.create(pingURL);
                                // URI.getPort returns -1 when the URL has no explicit port, so 443
                                // is used for an https address without one.
                                CertificateManager cm = new CertificateManager(page.getHost(), page.getPort() < 0 ? 443 : page.getPort());
                                cm.displayCertificateUI();
                            } catch (Throwable exc) {
                                // Any failure of the certificate UI replaces the SSL message with
                                // its root cause message.
                                ProxySettingsPanel.this.validationMsg.setText(ExceptionUtils.getRootCauseMessage(exc));                         
                                LOGGER.error("Error while trying to import certs manually {}", exc);
                                LOGGER.error("afte this : SSL Error", ex);
                            }

                            // The result is FAILURE even after a successful import, so the user
                            // has to run Test Connection again.
                            return ConnectionSettings.ProxyTestStatus.FAILURE;
                        }
                    }
                } catch (Exception ioe) {
                    // Catches every other failure of the attempt, such as a proxy that refuses the
                    // connection or an unknown host. The exception's message is shown, and FAILURE
                    // is persisted.
                    LOGGER.error("Exception occured ", ioe);
                    ProxySettingsPanel.this.validationMsg.setText("Connection test failed. " + ioe.getLocalizedMessage());
                    rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);
                    LocalRuntimeConfigMgr.persistConfig();                    
                    return ConnectionSettings.ProxyTestStatus.FAILURE;
                }
            }

            // Checks that the malware scan service is reachable through the new settings. Any
            // status other than SERVICE_OK becomes a MalwareScannerException with NETWORK_ERROR,
            // which is caught at once to get its error details for display.
            private ConnectionSettings.ProxyTestStatus malwareScanServiceConnectionTest() {
                // Assumed to contact the service, so this runs on the worker thread rather than
                // the Swing event thread.
                Pair<ConnectionStatus, CTErrorCode> status = SessionMalwareScanManager.get().getStatus(false);
                try {
                    if (status.getKey() == ConnectionStatus.NETWORK_ERROR) {
                        throw new MalwareScannerException(MalwareScannerException.ErrorCode.NETWORK_ERROR);
                    } else if (status.getKey() != ConnectionStatus.SERVICE_OK) {
                        throw new MalwareScannerException(MalwareScannerException.ErrorCode.NETWORK_ERROR);
                    }                    
                } catch (MalwareScannerException ex) {
                    // Shows the exception's details and overwrites the in-memory status that the
                    // SUCCESS path set just before this call.
                    ProxySettingsPanel.this.validationMsg.setText(ex.getErrorDetails());
                    rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);    
                    return ConnectionSettings.ProxyTestStatus.FAILURE;
                }
                return ConnectionSettings.ProxyTestStatus.SUCCESS;
            }
            
            
            // Runs on the Swing event thread after doInBackground finishes. get() rethrows
            // anything doInBackground threw as an ExecutionException.
            @Override
            protected void done() {
                try {
                    get();
                    // Draws the icon from the status stored in rc. For SUCCESS this also clears
                    // the message.
                    setConnectionTestStatus();
                } catch (InterruptedException | ExecutionException ex) {
                    // This path covers exceptions that escaped doInBackground or an interruption.
                    // It persists FAILURE and replaces the message with a generic one pointing to
                    // the logs.
                    LOGGER.error("Error Occurred ..", ex);
                    rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);
                    LocalRuntimeConfigMgr.persistConfig();                    
                    ProxySettingsPanel.this.validationMsg.setText("Connection test failed due to unexpected error. Please check the log files for details.");               
                    setConnectionTestStatus();
                }
            }
        };
        worker.execute();                
    }//GEN-LAST:event_testConnectionButtonActionPerformed

    /**
     * Lets the user enter or clear the proxy credentials without running a test. The dialog is
     * shown on the JavaFX thread, and the Swing event thread waits on the latch until it closes.
     * On OK, the new credentials are saved and the status is set to FAILURE, so the icon turns red
     * until the next successful test. On cancel, nothing changes.
     */
    private void manageProxyUserCredActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_manageProxyUserCredActionPerformed
        try {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                
                String currentUser = rc.getConnectionSettings().getProxyUserId();
                String currentDomain = "";
                if (StringUtils.isNotBlank(currentUser) && currentUser.contains("\\")) {
                    currentDomain = currentUser.split("\\\\")[0];
                    currentUser = currentUser.split("\\\\", -1)[1];
                }
                // Unlike the 407 path, the dialog here is given the stored proxy host.
                ProxyCredentialsDialog cDialog = new ProxyCredentialsDialog(rc.getConnectionSettings().getProxyHost(), owner, currentDomain, currentUser);
                Optional<Triple<String, String, String>> result = cDialog.showDialog();
                if (result.isPresent()) {
                    
                    String userId = StringEscapeUtil.escapeEscapeSequences(result.get().getLeft());
                    String password = result.get().getMiddle();
                    String domain = result.get().getRight();                    
                    
                    rc.getConnectionSettings().setProxyUserId((StringUtils.isBlank(domain))?userId:domain+"\\"+userId);
                    rc.getConnectionSettings().saveProxyPassword(password.toCharArray());
                    // Marks the new credentials as untested, so a red icon shows until Test
                    // Connection succeeds.
                    rc.getConnectionSettings().setProxyTestStatus(ConnectionSettings.ProxyTestStatus.FAILURE);
                    // A blank user name means the credentials were removed, so the remembered auth
                    // scheme name is cleared as well.
                    if (StringUtils.isBlank(userId)) {
                        rc.getConnectionSettings().setAuthSchemeName("");
                    }
                    this.validationMsg.setText("Please use Test Connection to ensure network connectivity.");                    
                    setConnectionTestStatus();
                    LocalRuntimeConfigMgr.persistConfig();
                }
                // Runs for cancel and OK alike, so latch.await below always returns once the
                // dialog is closed.
                latch.countDown();
            });
            latch.await();
        } catch(InterruptedException ex)  {
            LOGGER.error("Exception ", ex);
        }        
    }//GEN-LAST:event_manageProxyUserCredActionPerformed

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    protected final ImageIcon createImageIcon(String path, String description) {
        // The path is absolute, so it is resolved from the classpath root. The method is final, so
        // no subclass override can run from the constructor before that subclass is initialised.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            LOGGER.error("Cant find image at path {}", path);
            return null;
        }
    }


    /**
     * Draws the status icon from the test status stored in rc. FAILURE keeps the current message
     * so the error text stays visible. SUCCESS clears it. UNKNOWN only removes the icon.
     */
    private void setConnectionTestStatus() {
        switch (rc.getConnectionSettings().getProxyTestStatus()) {
            case FAILURE:
                ProxySettingsPanel.this.connectionStatusLabel.setIcon(iconRed);
                break;
            case SUCCESS:
                ProxySettingsPanel.this.connectionStatusLabel.setIcon(iconGreen);
                ProxySettingsPanel.this.validationMsg.setText("");
                break;
            case UNKNOWN:
                ProxySettingsPanel.this.connectionStatusLabel.setIcon(null);
                break;
            default:
                break;
        }    
    }
    
    /**
     * Always returns true without reading the fields. Choices and tested settings are already
     * persisted by the handlers, and a typed host and port that were never tested are not stored
     * at all.
     */
    @Override
    public boolean validateAndSave() {
        LOGGER.debug("Proxy is all ok");
        return true;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel addressLabel;
    private javax.swing.JTextField addressText;
    private javax.swing.JButton changeSystemProxySettingsButton;
    private javax.swing.JLabel connectionStatusLabel;
    private javax.swing.JButton manageProxyUserCred;
    private javax.swing.JRadioButton manualProxy;
    private javax.swing.ButtonGroup modeSelectionGroup;
    private javax.swing.JRadioButton noProxy;
    private javax.swing.JLabel portLabel;
    private javax.swing.JTextField portText;
    private javax.swing.JRadioButton systemProxy;
    private javax.swing.JButton testConnectionButton;
    private javax.swing.JLabel validationMsg;
    // End of variables declaration//GEN-END:variables
}
