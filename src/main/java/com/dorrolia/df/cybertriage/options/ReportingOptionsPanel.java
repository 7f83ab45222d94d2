/*
 * Options tab that holds only a ReportingHeaderOptionsPanel and passes its own owner window on to
 * it. The header panel stretches to the full width and keeps its preferred height at the top, and
 * validateAndSave leaves the whole save to that panel.
 */
package com.dorrolia.df.cybertriage.options;

import javafx.stage.Window;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * The Reporting tab of the options: the custom report header (company, examiner, logo), kept and
 * saved by its ReportingHeaderOptionsPanel through the ReportOptionsManager.
 */
public class ReportingOptionsPanel extends JPanel implements OptionsPanel {

    /**
     * JavaFX window passed on to the header panel; it must be set before initComponents runs,
     * because the header panel is built there.
     */
    private final Window owner;

    public ReportingOptionsPanel(Window owner) {
        this.owner = owner;
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Built here rather than at the field declaration so that it gets the owner already stored
        // by the constructor.
        reportingHeaderOptionsPanel = new ReportingHeaderOptionsPanel(owner);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(reportingHeaderOptionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
        );
        // Vertically the header panel keeps its preferred height and the trailing gap takes the
        // extra space, so the panel stays at the top as the tab grows.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(reportingHeaderOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Saves the header details; false when they could not be saved.
     */
    @Override
    public boolean validateAndSave() {
        // The header panel's result is returned as is, so this tab passes or fails exactly as that
        // panel does.
        return reportingHeaderOptionsPanel.validateAndSave();
    }

    // Variables declaration
    private ReportingHeaderOptionsPanel reportingHeaderOptionsPanel;
    // End of variables declaration
}
