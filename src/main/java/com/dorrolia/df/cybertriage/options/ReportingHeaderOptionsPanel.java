/*
 * Lets the user decide whether reports carry a custom header, and sets its company name, examiner
 * name, examiner email and logo image. The constructor fills the controls from
 * ReportOptionsManager and keeps the loaded HeaderDetails as a baseline. validateAndSave later
 * rebuilds a HeaderDetails from the controls and writes it back only when it differs from that
 * baseline. The logo takes a separate path: choosing a file decodes it on the JavaFX thread, shows
 * a scaled preview and saves it to ReportOptionsManager at once, so validateAndSave never touches
 * it. In client runtime mode the header switch, the logo button and the company name are disabled.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.reports.HeaderDetails;
import com.dorrolia.df.cybertriage.reports.ReportOptionsManager;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingHeaderOptionsPanel extends JPanel implements OptionsPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportingHeaderOptionsPanel.class);

    /**
     * JavaFX window used as the parent of the logo file chooser; the chooser is opened on the
     * JavaFX thread, so the owner is a JavaFX Window rather than a Swing component.
     */
    private final Window owner;

    /**
     * Header values last loaded by the constructor or last written by validateAndSave, used as the
     * baseline for change detection; it stays null if loading failed, and then the first save
     * compares against null and, under the usual equals contract, writes.
     */
    private HeaderDetails savedHeaderDetails;

    /**
     * Creates new form ReportingHeaderOptionsPanel
     */
    public ReportingHeaderOptionsPanel(Window owner) {
        this.owner = owner;

        // Components must exist before the loaded values are pushed into them below.
        initComponents();
        // populate with existing values
        try {
            // An AppException here skips the rest of this block, so the text fields keep their
            // bundle default text, neither radio is selected and the details panel keeps its
            // default visibility.
            HeaderDetails headerDetails = ReportOptionsManager.getInstance().getHeaderDetails();
            savedHeaderDetails = headerDetails;
            // Radio selection and details panel visibility are set together so the panel matches
            // the chosen option from the start, just as the radio handlers keep them in step
            // later.
            if (headerDetails.isIncludeCustomHeaderDetails()) {
                yesRadio.setSelected(true);
                headerDetailsPanel.setVisible(true);
            } else {
                noRadio.setSelected(true);
                headerDetailsPanel.setVisible(false);
            }
            companyNameTxtFld.setText(headerDetails.getCompanyName());
            examinerNameTxtFld.setText(headerDetails.getExaminerName());
            examinerEmailTxtFld.setText(headerDetails.getExaminerEmail());

            // Try-with-resources closes the logo stream on every outcome; ImageIO.read returns
            // null when no registered reader can decode the bytes, and then the preview label is
            // left as it is.
            try (InputStream imageStream = ReportOptionsManager.getInstance().getCustomLogo()) {
                BufferedImage image = ImageIO.read(imageStream);
                if (image != null) {
                    showImagePreview(image);
                }
            } catch (AppException ae) {
                throw ae;
            }
        } catch (AppException | IOException ex) {
            LOGGER.error("Error initializing ReportingHeaderOptionsPanel", ex);
        }

        // In client mode the header switch, logo button and company name become read-only while
        // examiner name and email stay editable; validateAndSave still reads every field.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            addHeaderLbl.setEnabled(false);
            yesRadio.setEnabled(false);
            noRadio.setEnabled(false);
            chooseLogoBtn.setEnabled(false);
            companyNameLbl.setEnabled(false);
            companyNameTxtFld.setEnabled(false);
        }
    }

    /**
     * Scales the image so its longer side becomes 100 pixels and the shorter side keeps the aspect
     * ratio, then sets it as the preview icon. Example: a 400x200 logo gives largerSize 400, width
     * floor(400/400*100)=100 and height floor(200/400*100)=50. Smaller images are enlarged the
     * same way, so 50x25 also becomes 100x50.
     */
    private void showImagePreview(BufferedImage image) {
        //resize
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        int largerSize = Math.max(imageHeight, imageWidth);
        int labelSize = 100;

        int resizedWidth, resizedHeight;
        // The division is done in double so ratios below 1 are not truncated to 0 before the
        // multiply; floor then drops the fraction, e.g. 300x200 gives a height of floor(66.67)=66.
        resizedWidth = (int) Math.floor((double) imageWidth / largerSize * labelSize);
        resizedHeight = (int) Math.floor((double) imageHeight / largerSize * labelSize);
        // SCALE_DEFAULT leaves the scaling algorithm to the toolkit, and the returned Image is
        // produced lazily when the icon is drawn.
        Image resizedImage = image.getScaledInstance(resizedWidth, resizedHeight, Image.SCALE_DEFAULT);
        imagePreviewLabel.setIcon(new ImageIcon(resizedImage));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    //    <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        customHeaderGroup = new javax.swing.ButtonGroup();
        addHeaderLbl = new javax.swing.JLabel();
        yesRadio = new javax.swing.JRadioButton();
        noRadio = new javax.swing.JRadioButton();
        jSeparator1 = new javax.swing.JSeparator();
        headerDetailsPanel = new javax.swing.JPanel();
        jSeparator2 = new javax.swing.JSeparator();
        companyNameLbl = new javax.swing.JLabel();
        companyNameTxtFld = new javax.swing.JTextField();
        examinerNameLbl = new javax.swing.JLabel();
        examinerNameTxtFld = new javax.swing.JTextField();
        examinerEmailLbl = new javax.swing.JLabel();
        examinerEmailTxtFld = new javax.swing.JTextField();
        chooseLogoBtn = new javax.swing.JButton();
        imagePreviewLabel = new javax.swing.JLabel();

        // The panel title and every label and default field text come from the NetBeans message
        // bundle keyed by this class; the constructor then overwrites the three text fields with
        // the stored values.
        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(addHeaderLbl, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.addHeaderLbl.text")); // NOI18N

        // Both radios share one ButtonGroup, which makes them mutually exclusive; each radio's
        // listener only toggles the visibility of headerDetailsPanel.
        customHeaderGroup.add(yesRadio);
        org.openide.awt.Mnemonics.setLocalizedText(yesRadio, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.yesRadio.text")); // NOI18N
        yesRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                yesRadioActionPerformed(evt);
            }
        });

        customHeaderGroup.add(noRadio);
        org.openide.awt.Mnemonics.setLocalizedText(noRadio, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.noRadio.text")); // NOI18N
        noRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noRadioActionPerformed(evt);
            }
        });

        jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);

        org.openide.awt.Mnemonics.setLocalizedText(companyNameLbl, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.companyNameLbl.text")); // NOI18N

        companyNameTxtFld.setColumns(2);
        companyNameTxtFld.setText(org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.companyNameTxtFld.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(examinerNameLbl, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.examinerNameLbl.text")); // NOI18N

        examinerNameTxtFld.setText(org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.examinerNameTxtFld.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(examinerEmailLbl, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.examinerEmailLbl.text")); // NOI18N

        examinerEmailTxtFld.setText(org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.examinerEmailTxtFld.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(chooseLogoBtn, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.chooseLogoBtn.text")); // NOI18N
        chooseLogoBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseLogoBtnActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(imagePreviewLabel, org.openide.util.NbBundle.getMessage(ReportingHeaderOptionsPanel.class, "ReportingHeaderOptionsPanel.imagePreviewLabel.text")); // NOI18N
        imagePreviewLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // The preview label gets 65x65 here, but the group layout below places it with a size of
        // 100 in both directions, matching the 100-pixel target of showImagePreview.
        imagePreviewLabel.setMaximumSize(new java.awt.Dimension(65, 65));
        imagePreviewLabel.setMinimumSize(new java.awt.Dimension(65, 65));
        imagePreviewLabel.setPreferredSize(new java.awt.Dimension(65, 65));

        // Inner layout: a logo column with the button and the preview on the left, a vertical
        // separator, then a label column and a text-field column for company, examiner name and
        // email.
        javax.swing.GroupLayout headerDetailsPanelLayout = new javax.swing.GroupLayout(headerDetailsPanel);
        headerDetailsPanel.setLayout(headerDetailsPanelLayout);
        headerDetailsPanelLayout.setHorizontalGroup(
            headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, headerDetailsPanelLayout.createSequentialGroup()
                .addGap(54, 54, 54)
                .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(chooseLogoBtn)
                    .addComponent(imagePreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(58, 58, 58)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(examinerEmailLbl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(examinerNameLbl, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(companyNameLbl, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(examinerNameTxtFld, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(companyNameTxtFld, javax.swing.GroupLayout.DEFAULT_SIZE, 184, Short.MAX_VALUE)
                    .addComponent(examinerEmailTxtFld))
                .addGap(47, 47, 47))
        );
        // Vertically, a flexible gap pushes the preview down so it sits just above the logo
        // button, while the three label and field rows are baseline-aligned from the top.
        headerDetailsPanelLayout.setVerticalGroup(
            headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator2)
            .addGroup(headerDetailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(headerDetailsPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(imagePreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(chooseLogoBtn)
                        .addGap(18, 18, 18))
                    .addGroup(headerDetailsPanelLayout.createSequentialGroup()
                        .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(companyNameLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(companyNameTxtFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(examinerNameLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(examinerNameTxtFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(headerDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(examinerEmailLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(examinerEmailTxtFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            )
        );

        // Outer layout stacks the yes/no row, a horizontal separator and the details panel;
        // GroupLayout honors visibility by default, so hiding headerDetailsPanel also removes the
        // space it takes.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(addHeaderLbl)
                        .addGap(16, 16, 16)
                        .addComponent(yesRadio)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(noRadio)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(headerDetailsPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addHeaderLbl)
                    .addComponent(yesRadio)
                    .addComponent(noRadio))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(headerDetailsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Selecting yes only reveals the detail fields; nothing is stored until validateAndSave runs.
     */
    private void yesRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_yesRadioActionPerformed
        headerDetailsPanel.setVisible(true);
    }//GEN-LAST:event_yesRadioActionPerformed

    /**
     * Hiding the fields does not clear them, so their text is still saved and shows again when yes
     * is selected.
     */
    private void noRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noRadioActionPerformed
        headerDetailsPanel.setVisible(false);
    }//GEN-LAST:event_noRadioActionPerformed

    private void chooseLogoBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chooseLogoBtnActionPerformed
        // need to pop up file chooser to select logo
        LOGGER.info("Choose logo button clicked.");
        // The picture chooser needs a JavaFX Window owner, so it is shown on the JavaFX
        // application thread through runLater, and this handler returns at once on the Swing event
        // thread.
        Platform.runLater(() -> {
            try {
                LOGGER.info("In Fx thread");
                File chosenFile = FileChooserUtils.showPictureChooser(owner);
                if (chosenFile != null) {
                    // ImageIO.read throws IOException for files it cannot read; that error and an
                    // AppException from saving are both logged, and the earlier preview is kept.
                    BufferedImage image = ImageIO.read(chosenFile);
                    // ImageIO returns null for files it cannot decode
                    if (image != null) {
                        showImagePreview(image);
                        // The logo is stored here straight away rather than in validateAndSave, so
                        // it is kept even if validateAndSave is never called.
                        ReportOptionsManager.getInstance().updateCustomLogo(image);
                    }
                }
            } catch (IOException | AppException ex) {
                LOGGER.error("Error choosing logo", ex);
            }
        });
    }//GEN-LAST:event_chooseLogoBtnActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel addHeaderLbl;
    private javax.swing.JButton chooseLogoBtn;
    private javax.swing.JLabel companyNameLbl;
    private javax.swing.JTextField companyNameTxtFld;
    private javax.swing.ButtonGroup customHeaderGroup;
    private javax.swing.JLabel examinerEmailLbl;
    private javax.swing.JTextField examinerEmailTxtFld;
    private javax.swing.JLabel examinerNameLbl;
    private javax.swing.JTextField examinerNameTxtFld;
    /**
     * Holds the company, examiner and logo controls, and its visibility follows the yes/no choice.
     */
    private javax.swing.JPanel headerDetailsPanel;
    private javax.swing.JLabel imagePreviewLabel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JRadioButton noRadio;
    private javax.swing.JRadioButton yesRadio;
    // End of variables declaration//GEN-END:variables

    @Override
    public boolean validateAndSave() {
        try {
            //get values from ui
            HeaderDetails headerDetails = new HeaderDetails();
            // A fresh HeaderDetails is built from the current controls; the logo is left out
            // because it was stored when it was chosen.
            headerDetails.setIncludeCustomHeaderDetails(yesRadio.isSelected());
            headerDetails.setCompanyName(companyNameTxtFld.getText());
            headerDetails.setExaminerName(examinerNameTxtFld.getText());
            headerDetails.setExaminerEmail(examinerEmailTxtFld.getText());
            // Writes only when something changed, relying on HeaderDetails.equals; the baseline
            // moves only after a successful write, so a failed write is tried again on the next
            // call.
            if (!headerDetails.equals(savedHeaderDetails)) {
                ReportOptionsManager.getInstance().updateHeaderDetails(headerDetails);
                savedHeaderDetails = headerDetails;
            }

            return true;
        } catch (AppException ex) {
            // Only an AppException with status 400 is shown to the user, in a modal dialog queued
            // on the JavaFX thread; every AppException is logged and makes the method return
            // false.
            if (ex.getStatus() == 400) {
                Platform.runLater(() -> DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", ex.getMessage()));
            }
            LOGGER.error("Error saving reporting header options", ex);
            return false;
        }
    }
}
