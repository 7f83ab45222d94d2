/*
 * Swing options panel for choosing the NSRL hash database file (an .idx index) that NsrlDatabase
 * uses. On construction it loads the stored path, checks it with validateFile, and shows any error
 * in a red warning label. The user can type a path and press Enter, or use the Browse button,
 * which opens a JavaFX file chooser on the FX thread and writes the result back on the Swing
 * thread. Unchecking the checkbox clears the stored path. validateAndSave publishes errors through
 * the shared warning property and returns false when the checkbox is on but the path is bad.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.malware.NsrlDatabase;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.MissingResourceException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NSRLPanel panel sets the NSRL database path
 */
@SuppressWarnings("PMD.ExcessiveImports")
public class NSRLPanel extends JPanel implements OptionsPanel {

    /**
     * Logs only failures to open a description hyperlink in the browser, plus debug messages from
     * validateAndSave.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NSRLPanel.class.getName());
    /**
     * JavaFX window used as the parent of the file chooser dialog opened by the Browse button.
     */
    private final Window owner;
    /**
     * Shared message property; only validateAndSave writes it, with an empty string on success or
     * a "General Settings: " prefixed error.
     */
    private final SimpleStringProperty warningMessageProperty;

    /**
     * PROCEDURE creates form for NSRLPanel component Allows user to
     * customize the HashDb file
     *
     * @param owner
     * @param warningMessageProperty
     */
    public NSRLPanel(Window owner, SimpleStringProperty warningMessageProperty) {

        // The Swing components must exist before the lines below set their text and add listeners.
        initComponents();

        this.warningMessageProperty = warningMessageProperty;

        // The field first shows whatever path the NsrlDatabase singleton holds, even if that path
        // is invalid.
        String nsrlPath = NsrlDatabase.getInstance().getNSRLPath();
        pathLabel.setText(nsrlPath);
        // valid nsrlPath: non-null, non-empty, existing, not directory

        String validatedPath = validateFile(nsrlPath);
        // validateFile returns its input unchanged only when the path is valid, so equality means
        // valid. This comparison ignores case, while the other callers compare exactly.
        if (StringUtils.equalsIgnoreCase(nsrlPath, validatedPath)) {
            // Valid: the same path is stored back into NsrlDatabase and any warning is cleared.
            NsrlDatabase.getInstance().setNSRLPath(nsrlPath);
            warningLabel.setText("");
        } else {
            // Invalid: the label shows the localized message from validateFile, for example the
            // "no NSRL file set" text when the stored path is blank.
            warningLabel.setText(validatedPath);
        }
        this.owner = owner;
        // The description is read-only HTML, so its links raise hyperlink events; only ACTIVATED
        // (click) events open the link in the system browser.
        descriptionTextPane.addHyperlinkListener((HyperlinkEvent e) -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (URISyntaxException | IOException ex) {
                    // A bad URL or a missing browser is logged and does not break the panel.
                    LOGGER.error("exception while trying to open external browser to " + e.getURL().toString(), ex);
                }
            }

        });

        //toggle to default and test proper operation.
        localNSRLCheckBox.doClick();
        // When no path is set, a second click deselects the box again, which clears the field, the
        // warning and the stored path.
        if (!NsrlDatabase.getInstance().isNSRLPathSet()) {
            localNSRLCheckBox.doClick();
        }

        //make the text pane not anitalias
        descriptionTextPane.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, null);
        // Makes the HTML pane render with the component font set on the next line instead of the
        // HTML default font.
        descriptionTextPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        descriptionTextPane.setFont(new Font("Arial", Font.PLAIN, 12));

        //if in client mode disable all but web link, no operation
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            localNSRLCheckBox.setEnabled(false);
            pathLabel.setEnabled(false);
            browseButton.setEnabled(false);
            NSRLlabel.setEnabled(false);
            warningLabel.setText("NSRL setting is available on the Server.");
            // The label is red by default (see initComponents), so its colour is changed for this
            // non-error note.
            warningLabel.setForeground(Color.BLACK);
        }

    }

    /**
     * Method validates path to File. Returns the path itself if it is valid,
     * an error message otherwise. The path is invalid if it is blank, does
     * not exist, or is a directory. NSRL file should be a fully qualified path
     * to .idx file.
     *
     * @param nsrlPath file to be validated
     *
     * @return nsrlPath if file is valid nsrl database file, error message
     *         otherwise
     *
     * @throws MissingResourceException
     */
    public static String validateFile(String nsrlPath) throws MissingResourceException {
        // Blank input (null, empty or whitespace only) gets the "no NSRL file set" message and the
        // file system is not checked.
        if (StringUtils.isBlank(nsrlPath)) {
            return NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.noNSRLFileSet");
        }

        File file = new File(nsrlPath);
        // A directory or a path that does not exist gets the "could not be found" message. The
        // extension is not checked here, so any existing regular file passes.
        if ((file.isDirectory()) || (!file.exists())) {
            return NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.NSRLFileCouldNotBeFound");
        }

        // Returning the input itself is the success signal that callers detect by comparing
        // strings.
        return nsrlPath;
    }

    /**
     * Builds the components and their layout; the listeners only forward to the handler methods
     * below.
     */
    @SuppressWarnings("PMD")
    private void initComponents() {

        warningLabel = new JLabel();
        NSRLlabel = new JLabel();
        pathLabel = new JTextField();
        browseButton = new JButton();
        descriptionTextPane = new JTextPane();
        localNSRLCheckBox = new JCheckBox();

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.border.title"))); // NOI18N

        // Warning text is red by default; the constructor turns it black only in client mode.
        warningLabel.setForeground(new Color(255, 0, 0));
        org.openide.awt.Mnemonics.setLocalizedText(warningLabel, NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.warningLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(NSRLlabel, NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.NSRLlabel.text")); // NOI18N

        // This initial bundle text is replaced in the constructor by the stored NSRL path.
        pathLabel.setText(NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.pathLabel.text")); // NOI18N
        // A JTextField fires this action when the user presses Enter, so typed paths are checked
        // only then.
        pathLabel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pathLabelActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(browseButton, NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.browseButton.text")); // NOI18N
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        // A read-only pane is needed for HTML hyperlink events to fire.
        descriptionTextPane.setEditable(false);
        descriptionTextPane.setBackground(new Color(240, 240, 240));
        descriptionTextPane.setContentType("text/html"); // NOI18N
        descriptionTextPane.setText(NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.descriptionTextPane.text")); // NOI18N
        descriptionTextPane.setMargin(new Insets(0, 0, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(localNSRLCheckBox, NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.localNSRLCheckBox.text")); // NOI18N
        localNSRLCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                localNSRLCheckBoxActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontal layout has three rows: the checkbox over the description, the indented
        // warning, and the label, stretchable path field and Browse button.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(localNSRLCheckBox, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(descriptionTextPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(6, 6, 6)
                                        .addComponent(warningLabel, GroupLayout.PREFERRED_SIZE, 279, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(32, 32, 32)
                                        .addComponent(NSRLlabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(pathLabel, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(browseButton)))
                        .addContainerGap())
        );
        // Vertical order: description, checkbox, then the path row aligned on the text baseline,
        // then the warning; extra height goes to the bottom gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(descriptionTextPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(localNSRLCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(NSRLlabel)
                                .addComponent(browseButton)
                                .addComponent(pathLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(warningLabel)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Procedure pops up a file chooser for setting the NSRL path
     *
     * @param evt The ActionEvent generated by clicking browseButton
     */
    private void browseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed

        // JavaFX FileChooser, so showOpenDialog must run on the FX application thread (see
        // runLater below).
        FileChooser chooser = new FileChooser();

        // The field text is read here on the Swing thread, before control passes to the FX thread.
        File file = new File(pathLabel.getText());
        // When the current path exists, the dialog opens in that file's parent folder; otherwise
        // it opens in the chooser's default location.
        if (file.exists()) {
            chooser.setInitialDirectory(new File(file.getParent()));
        }
        chooser.setTitle(NbBundle.getMessage(NSRLPanel.class, "NSRLPanel.chooserTitle"));

        // Only files matching *.idx are listed in the dialog.
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Autopsy HashDB Index", "*.idx"));

        // Swing and JavaFX use separate threads: the dialog runs on the FX thread, and the result
        // is passed back to the Swing event thread below.
        Platform.runLater(() -> {
            File returnVal = chooser.showOpenDialog(owner);

            // Null means the user cancelled, so nothing changes.
            if (returnVal != null) {
                try {
                    // Use canonical path
                    String canonicalPath = returnVal.getCanonicalPath();
                    //update field in event handling thread
                    SwingUtilities.invokeLater(() -> {
                        // A chosen file is stored directly, without going through validateFile,
                        // and the warning is cleared.
                        pathLabel.setText(canonicalPath);
                        warningLabel.setText("");
                        NsrlDatabase.getInstance().setNSRLPath(canonicalPath);
                    });
                } catch (IOException ex) {
                    // If the canonical path cannot be resolved, the stack trace is reported and
                    // the path stays unchanged.
                    Exceptions.printStackTrace(ex);
                }
            }
        });

    }//GEN-LAST:event_browseButtonActionPerformed

    /**
     * respond to event.
     *
     * @param evt event
     */
    private void pathLabelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pathLabelActionPerformed
        // Runs on Enter. It uses the same validate-and-compare pattern as the constructor, but
        // with a case-sensitive comparison.
        String nsrlPath = pathLabel.getText();
        // valid nsrlPath: non-null, non-empty, existing, not directory
        String validatedPath = validateFile(nsrlPath);
        if (nsrlPath.equals(validatedPath)) {
            NsrlDatabase.getInstance().setNSRLPath(nsrlPath);
            warningLabel.setText("");
        } else {
            warningLabel.setText(validatedPath);
        }
    }//GEN-LAST:event_pathLabelActionPerformed

    /**
     * this is called in event handling thread
     *
     * @param evt event
     */
    private void localNSRLCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_localNSRLCheckBoxActionPerformed

        // Checked: the path controls are enabled and the stored path is left as it is.
        if (localNSRLCheckBox.isSelected()) {
            NSRLlabel.setEnabled(true);
            pathLabel.setEnabled(true);
            browseButton.setEnabled(true);
        } else {
            // Unchecked: the field, the warning and the stored NSRL path are all reset to empty,
            // so the database has no path.
            pathLabel.setText("");
            warningLabel.setText("");
            NsrlDatabase.getInstance().setNSRLPath("");
            NSRLlabel.setEnabled(false);
            pathLabel.setEnabled(false);
            browseButton.setEnabled(false);
        }
    }

    /**
     * PROCEDURE Ensures the path is legal and saves it
     *
     * @return boolean isValid
     */
    @Override
    public boolean validateAndSave() {
        // Starts as invalid; only the two success branches below set it to true.
        boolean isValid = false;
        // An unchecked box needs no path, so the panel is valid without any check.
        if (localNSRLCheckBox.isSelected()) {
            String nsrlPath = pathLabel.getText();
            String validatedPath = validateFile(nsrlPath);
            LOGGER.debug("Validating NSRL Path");

            // Same string comparison as the other callers; only a valid path is saved.
            if (nsrlPath.equals(validatedPath)) {
                isValid = true;
                NsrlDatabase.getInstance().setNSRLPath(nsrlPath);
                warningMessageProperty.set("");
            } else {
                // The error is passed out through the shared property, not the local warning
                // label, and the method returns false.
                warningMessageProperty.set("General Settings: " + validatedPath);
                // Both branches only log; a blank path and a bad path both end as invalid.
                if (nsrlPath.isEmpty()) {
                    LOGGER.debug("NSRL Path not set ");
                    isValid = false;
                } else {
                    LOGGER.debug("NSRL Path invalid {}", nsrlPath);
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public boolean disablePanel() {
        // The controls and the description are disabled, while the warning label is left
        // untouched; returns true.
        localNSRLCheckBox.setEnabled(false);
        NSRLlabel.setEnabled(false);
        pathLabel.setEnabled(false);
        browseButton.setEnabled(false);
        descriptionTextPane.setEnabled(false);
        return true;
    }
    /**
     * Static label in front of the path field.
     */
    private JLabel NSRLlabel;
    private JButton browseButton;
    private JTextPane descriptionTextPane;
    private JCheckBox localNSRLCheckBox;
    /**
     * Editable text field that holds the NSRL path, despite its name.
     */
    private JTextField pathLabel;
    /**
     * Shows validation errors in red, or the client-mode note in black.
     */
    private JLabel warningLabel;
}
