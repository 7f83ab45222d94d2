/*
 * Lets the user set the host name stored in the local runtime config, and accepts it only if it
 * names this machine. postInitialize must run after construction to load the stored value; until
 * then the field shows its bundle default text. validateAndSave checks the trimmed entry against
 * the local canonical host name and the local IPv4 addresses, then either persists it through
 * LocalRuntimeConfigMgr or shows a red warning.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javafx.stage.Window;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerIPSettingsPanel extends JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerIPSettingsPanel.class);

    private final Window owner;
    /**
     * Runtime config read in postInitialize; it stays null until that call.
     */
    RuntimeConfig rc;

    /**
     * Creates new form ServerIPSettingsPanel
     */
    public ServerIPSettingsPanel(Window owner) {
        this.owner = owner;
        initComponents();
    }

    /**
     * Fills the field from the stored host name and clears any warning; this runs apart from the
     * constructor, so a caller that never calls it sees the bundle default text.
     */
    protected void postInitialize() {
        rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        hostName.setText(rc.getHostName());
        warningText.setText("");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        hostName = new javax.swing.JTextField();
        warningText = new javax.swing.JLabel();

        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(ServerIPSettingsPanel.class, "ProxySettingsPanel.border.title"))); // NOI18N
        setMaximumSize(new java.awt.Dimension(32767, 186));

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ServerIPSettingsPanel.class, "ServerIPSettingsPanel.jLabel1.text")); // NOI18N

        hostName.setText(org.openide.util.NbBundle.getMessage(ServerIPSettingsPanel.class, "ServerIPSettingsPanel.hostName.text")); // NOI18N

        warningText.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        // The warning label is drawn in red, is emptied by postInitialize and is filled by
        // validateAndSave when an entry is rejected.
        warningText.setForeground(new java.awt.Color(255, 0, 0));
        org.openide.awt.Mnemonics.setLocalizedText(warningText, org.openide.util.NbBundle.getMessage(ServerIPSettingsPanel.class, "ServerIPSettingsPanel.warningText.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(hostName, javax.swing.GroupLayout.PREFERRED_SIZE, 306, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(warningText, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(hostName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(warningText))
                .addContainerGap(8, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField hostName;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel warningText;
    // End of variables declaration//GEN-END:variables

    @Override
    public boolean validateAndSave() {
        // Trimming means surrounding spaces never cause a mismatch, and the trimmed value is the
        // one that gets stored.
        String userEnteredHostValue = hostName.getText().trim();
        try {
            String canonicalName = InetAddress.getLocalHost().getCanonicalHostName();

            // There are three ways to pass: a case-insensitive match of the full canonical name, a
            // case-insensitive match of any local IPv4 address, or a leading part of the canonical
            // name that ends at a dot. Example: with the canonical name ws1.lab.example, both ws1
            // and ws1.lab pass, but ws and lab do not. An empty entry becomes the prefix "." and
            // fails unless the canonical name itself starts with a dot.
            if (canonicalName.equalsIgnoreCase(userEnteredHostValue)
                    || IPAddressUtils.getIpV4Addresses()
                            .stream()
                            .anyMatch(addr -> addr.equalsIgnoreCase(userEnteredHostValue))
                    || canonicalName.startsWith(userEnteredHostValue + ".")) {
                LocalRuntimeConfigMgr.getRuntimeConfig().setHostName(userEnteredHostValue);
                // Persists the whole runtime config right away, so the new host name is on disk
                // before success is returned.
                LocalRuntimeConfigMgr.persistConfig();
                return true;
            }
        } catch (UnknownHostException e) {
            // an unresolvable local host is treated as an invalid entry below
        }

        LOGGER.debug("User entered value is not in the list of ips nor is it the FQDN");
        // The warning stays on screen, and the false result tells the caller that nothing was
        // saved.
        warningText.setText("Host name is invalid.");
        return false;
    }

}
