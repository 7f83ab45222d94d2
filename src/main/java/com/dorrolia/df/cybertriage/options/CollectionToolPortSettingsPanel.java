/*
 * Swing options panel for editing the port used to talk to the collection tool. The constructor
 * loads the stored port on a background SwingWorker, shows it, and only then attaches a document
 * listener, so every later edit runs portChanged against initialPortValue. portChanged updates the
 * inline warning label, the status message and the restart flag as the user types. validateAndSave
 * checks the text again, test-binds the port and stores it in the background. In client runtime
 * mode the field is read-only and validateAndSave accepts without storing anything.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;

import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Window;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionToolPortSettingsPanel extends JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionToolPortSettingsPanel.class);
    /**
     * Set only by portChanged: true while the field differs from the loaded port and holds an
     * accepted value; validateAndSave does not change it.
     */
    private boolean requiresRestart = false;
    /**
     * Stays 0 until the loading worker finishes, and for good if it fails or never runs;
     * validateAndSave then compares the field against the string "0".
     */
    private int initialPortValue;
    /**
     * Both properties are supplied by the owner: the status one gets the restart hint, the warning
     * one gets the save-time errors shown outside this panel.
     */
    private final SimpleStringProperty statusMessageProperty;
    private final SimpleStringProperty warningMessageProperty;

    /**
     * Creates new form CollectionToolPortSettingsPanel
     */
    public CollectionToolPortSettingsPanel(Window owner, SimpleStringProperty statusMessageProperty, SimpleStringProperty warningMessageProperty, boolean dbConnectionError) {
        this.statusMessageProperty = statusMessageProperty;
        this.warningMessageProperty = warningMessageProperty;
        initComponents();
        // Clears the text that initComponents loaded from the bundle for the warning label.
        warningLabel.setText("");
        // In client mode the port cannot be edited here; validateAndSave also accepts any text in
        // this mode.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            portNumberField.setEditable(false);
        }

        // Reads the stored port off the event thread; done() runs back on the event thread, where
        // touching the text field is allowed.
        SwingWorker worker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
                return ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground as an ExecutionException,
                    // handled below.
                    initialPortValue = get();
                    // The text is set before the listener is attached, so filling in the loaded
                    // value does not trigger portChanged.
                    portNumberField.setText("" + initialPortValue);
                    // All three kinds of document change call portChanged, so every insertion,
                    // deletion or attribute change checks the text again.
                    portNumberField.getDocument().addDocumentListener(new DocumentListener() {
                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            portChanged();
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            portChanged();
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            portChanged();
                        }
                    });
                } catch (InterruptedException ex) {
                    //ignore
                } catch (ExecutionException ex) {
                    // On a lookup failure no listener is attached, the field keeps its form
                    // default text and initialPortValue stays 0.
                    LOGGER.error("App Exception raised while looking up collection tool communication port number ", ex);
                    CTErrorHandler.showErrorDialog("Error", "An error occurred while looking up the collection tool communication port number.", null, ex);
                }
            }
        };
        // With a database connection error the port is never loaded, so no listener is attached
        // and edits never reach portChanged.
        if (!dbConnectionError) {
            worker.execute();
        }
    }

    private void portChanged() {
        // The comparison is textual: with a loaded 443, typing "0443" counts as a change, and it
        // then parses to 443 and is accepted.
        if (!String.valueOf(initialPortValue).equals(portNumberField.getText())) {
            try {
                // Empty text, non-digits or a value beyond int range throw NumberFormatException,
                // which is handled like an out-of-range value.
                int portno = Integer.valueOf(portNumberField.getText());
                // Accepted values are 1025 through 65534, plus 80 and 443; for example 1024 and
                // 65535 both fall to the else branch.
                if ((portno > 1024 && portno < 65535) || portno == 80 || portno == 443) {
                    statusMessageProperty.set("Port number change requires restart. Select OK to restart now.");
                    warningLabel.setText("");
                    requiresRestart = true;
                } else {
                    warningLabel.setText("Please enter a numeric value between 1024 and 65535");
                    requiresRestart = false;
                }
            } catch (NumberFormatException ex) {
                warningLabel.setText("Please enter a numeric value between 1024 and 65535");
                requiresRestart = false;
            }
        } else {
            // Text matches the loaded port again, so the warning and the status hint are cleared
            // and no restart is needed.
            warningLabel.setText("");
            statusMessageProperty.set("");
            requiresRestart = false;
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

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        portNumberField = new JTextField();
        warningLabel = new JLabel();

        // The layout below is generated by the form editor; only portNumberField and warningLabel
        // are used by the rest of the class.
        setBorder(javax.swing.BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.border.title"))); // NOI18N

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.jLabel1.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.jLabel2.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.jLabel3.text")); // NOI18N

        portNumberField.setText(NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.portNumberField.text")); // NOI18N

        warningLabel.setFont(new Font("Dialog", 0, 11)); // NOI18N
        // Red text marks the inline warning next to the port field.
        warningLabel.setForeground(new Color(255, 0, 51));
        Mnemonics.setLocalizedText(warningLabel, NbBundle.getMessage(CollectionToolPortSettingsPanel.class, "CollectionToolPortSettingsPanel.warningLabel.text")); // NOI18N

        // Two stacked description labels sit above one row holding jLabel3, a 53-pixel port field
        // and the stretchable warning label.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabel3)
                                        .addGap(18, 18, 18)
                                        .addComponent(portNumberField, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel1)
                                                .addComponent(jLabel2))
                                        .addGap(0, 133, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel2)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel3)
                                .addComponent(portNumberField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(warningLabel))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public boolean validateAndSave() {
        boolean returnValue = false;
        // An unchanged value or client mode succeeds without saving or probing and clears any
        // earlier warning.
        if (String.valueOf(initialPortValue).equals(portNumberField.getText()) || LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            warningMessageProperty.set("");
            returnValue = true;
        } else {
            try {
                // The text is parsed again because portChanged only updates the label and does not
                // block saving.
                int portno = Integer.valueOf(portNumberField.getText());
                // Uses the same accepted set as portChanged: 1025 to 65534, 80 or 443.
                if ((portno > 1024 && portno < 65535) || portno == 80 || portno == 443) {
                    // Probes the port by binding a ServerSocket and closing it at once; any
                    // IOException, including a bind refused for another reason, is reported as the
                    // port being in use.
                    try {
                        //Check the port is free
                        ServerSocket serverSocket = new ServerSocket(portno);
                        serverSocket.close();
                    } catch (IOException ex) {
                        warningMessageProperty.set("Network Settings: Port " + portno + " is already in use. Please use a different port number");
                        return false;
                    }
                    // The new port is written in the background, so a storage failure appears
                    // later as an error dialog and not through the return value.
                    SwingWorker worker = new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            // portno is effectively final here, which lets the anonymous worker
                            // capture it.
                            ConfigManager.getInstance().updateCollectionToolCommunicationPortNumber(portno);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get(); //Will return null
                            } catch (InterruptedException ex) {
                                //ignore
                            } catch (ExecutionException ex) {
                                LOGGER.error("App Exception raised while updating collection tool communication port number ", ex);
                                CTErrorHandler.showErrorDialog("Error", "An error occurred while updating the collection tool communication port number.", null, ex);
                            }
                        }
                    };
                    worker.execute();
                    // Returns true as soon as the save is queued, before the worker has finished
                    // writing.
                    returnValue = true;
                } else {
                    // Out-of-range and unparsable input both report through the warning property
                    // and return false so the dialog can stay open.
                    warningMessageProperty.set("Network Settings: Please enter a numeric value between 1024 and 65535");
                    returnValue = false;
                }
            } catch (NumberFormatException ex) {
                warningMessageProperty.set("Network Settings: Please enter a numeric value between 1024 and 65535");
                returnValue = false;
            }
        }
        return returnValue;
    }

    @Override
    public boolean requiresRestart() {
        // Reflects the most recent portChanged result, not whether validateAndSave actually saved
        // anything.
        return requiresRestart;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    /**
     * Its text is always compared to initialPortValue as a string, never as a parsed number.
     */
    private JTextField portNumberField;
    private JLabel warningLabel;
    // End of variables declaration//GEN-END:variables
}
