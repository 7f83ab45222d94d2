/*
 * Shows the stored dynamic DNS entries in a two-column table and lets the user add one entry or
 * delete the selected ones. Reads and writes go through ThreatintelManager. The list is loaded in
 * a SwingWorker and applied on the event thread, where it replaces the table model's rows and the
 * domainNameList cache used to reject duplicates. The Add button is enabled only while both text
 * fields pass validation, and Delete only while rows are selected. After each change the panel
 * reloads itself and fires CyberDbEvents.fireDynamicDNSChanged; any DynamicDNSChangedEvent on the
 * global event bus also triggers a reload.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.DynamicDNSChangedEvent;
import com.dorrolia.df.cybertriage.core.threatintel.DynamicDNSEntry;
import com.dorrolia.df.cybertriage.core.threatintel.ThreatintelManager;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JPanel for managing the list of dynamic DNS entries.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DynamicDNSPanel extends JPanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDNSPanel.class);
    
    // Domain names from the last completed load, used only for the exact, case-sensitive duplicate
    // check in addFieldsAreValid. It stays null until the first background load in updateTable
    // finishes.
    private List<String> domainNameList;

    // Backing model for dnsTable; it is built before initComponents because initComponents
    // installs it on the table.
    private DNSTableModel dnsTableModel;
    
    // The table model is created before the components so that dnsTable gets a non-null model. The
    // first load is started asynchronously, so the table may be empty for a moment. Both buttons
    // start disabled until the user types valid input or selects rows.
    public DynamicDNSPanel() {
        setUpTableModel();
        initComponents();
        updateTable();
        
        // Registers this panel so that the @Subscribe method below receives DynamicDNSChangedEvent
        // posts.
        GlobalEventManager.get().registerEventSubscriber(this);
        
        addButton.setEnabled(false);
        deleteButton.setEnabled(false);
        
        // Enables Delete only while at least one row is selected.
        dnsTable.getSelectionModel().addListSelectionListener((ListSelectionEvent lse) -> {
            // Skips intermediate events fired during a drag selection and reacts only to the final
            // selection.
            if (lse.getValueIsAdjusting()) {
                return;
            }
            
            if (dnsTable.getSelectedRowCount() == 0) {
                deleteButton.setEnabled(false);
            }
            else {
                deleteButton.setEnabled(true);
            }
        });
    }
    
    // The event may be delivered on a thread other than the event dispatch thread, so the refresh
    // is handed to invokeLater before any Swing component is touched.
    @Subscribe
    public void handleDynamicDNSChange(DynamicDNSChangedEvent evt) {
        SwingUtilities.invokeLater(() -> {
            updateAll();
        });
    }
    
    // Starts an asynchronous reload of the table and re-checks the Add button against the current
    // domainNameList, which still holds the previous load until the reload completes.
    private void updateAll() {
        updateTable();
        updateAddButton();
    }
    
    // Greys out every control on the panel and does not re-enable any of them; the result is true
    // in every case.
    public boolean disablePanel() {
        addButton.setEnabled(false);
        commentLabel.setEnabled(false);
        commentTextField.setEnabled(false);
        deleteButton.setEnabled(false);
        dnsTable.setEnabled(false);
        domainLabel.setEnabled(false);
        domainTextField.setEnabled(false);
        jLabel1.setEnabled(false);
        jLabel2.setEnabled(false);
        jLabel3.setEnabled(false);
        jScrollPane1.setEnabled(false);
        jSeparator1.setEnabled(false);
        return true;
    }
    
    // Fetches the entries in doInBackground, off the event thread, and applies them in done, which
    // SwingWorker runs on the event thread.
    private void updateTable() {
        SwingWorker<List<DynamicDNSEntry>, DynamicDNSEntry> loadDynamicDNSEntries = new SwingWorker<List<DynamicDNSEntry>, DynamicDNSEntry>() {
            @Override
            protected List<DynamicDNSEntry> doInBackground() throws Exception {
                return ThreatintelManager.getInstance().listDynamicDNSEntries();

            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure from listDynamicDNSEntries wrapped in an
                    // ExecutionException, which the catch below reports in a dialog, leaving the
                    // table and domainNameList unchanged.
                    List<DynamicDNSEntry> entries = get();
                    dnsTable.removeAll();
                    // setWatchlist keeps an immutable copy, so later changes to the returned list
                    // do not affect the rows shown.
                    dnsTableModel.setWatchlist(entries);
                    // A structure change makes the JTable rebuild its columns from the model's
                    // names and repaint every row.
                    dnsTableModel.fireTableStructureChanged();

                    // Rebuilt from the same entries so that the duplicate check matches what the
                    // table shows.
                    domainNameList = entries.stream()
                                            .map(e -> e.getDomainName())
                                            .collect(Collectors.toList());

                } catch (InterruptedException | ExecutionException ex) {
                    LOGGER.error("Error loading dynamic DNS entries", ex);
                    CTErrorHandler.showErrorDialog("Error", "An error occurred while loading Dynamic DNS Entries.", null, ex);        
                }
            }
        };
        
        loadDynamicDNSEntries.execute();
    }
    
    // Adds exactly two localized headers, matching the fixed column count of DNSTableModel; column
    // 0 is the domain and column 1 the comment.
    private void setUpTableModel() {
        dnsTableModel = new DNSTableModel();
        dnsTableModel.addColumn(NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.domainColumnHeader"));
        dnsTableModel.addColumn(NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.commentColumnHeader"));
    }
    
    private void updateAddButton() {
        addButton.setEnabled(addFieldsAreValid());
    }
    
    // Checks run in order: non-empty domain, syntactically valid domain, not already listed,
    // non-empty comment. The match is exact, so with "example.com" stored, "Example.com" still
    // passes the duplicate check.
    private boolean addFieldsAreValid() {
        if (domainTextField.getText().isEmpty()) {
            return false;
        }
        
        if (!CTNameValidator.isValidDomain(domainTextField.getText())) {
            return false;
        }
        
        if (domainNameList.contains(domainTextField.getText())) {
            return false;
        }
        
        if (commentTextField.getText().isEmpty()) {
            return false;
        }
        
        return true;
    }
    
    // Read-only table model over a snapshot of DynamicDNSEntry objects. Row indexes here are model
    // indexes, so callers working from view rows must convert first.
    class DNSTableModel extends AbstractTableModel {
        private List<DynamicDNSEntry> domainList;

        /**
         * Header names, indexed by column; they are filled in by addColumn in the order the
         * columns appear.
         */
        protected final List<String> columnIdentifiers = new ArrayList<>();

        @Override
        public int getRowCount() {
            // Reports no rows before setWatchlist is first called, so the table can be shown
            // before the first load completes.
            if (null != domainList) {
                return domainList.size();
            }
            else {
                return 0;
            }
        }

        @Override
        public int getColumnCount() {
            // Fixed at two, independent of how many names were added to columnIdentifiers.
            return 2;
        }

        public void addColumn(String columnName) {
            columnIdentifiers.add(columnName);
        }

        @Override

        public String getColumnName(int i) {
            return columnIdentifiers.get(i);
        }

        @Override
        public Object getValueAt(int row, int column) {
            DynamicDNSEntry entry = domainList.get(row);
            
            switch(column) {
                case 0:
                    return entry.getDomainName();
                case 1:
                    return entry.getComment();
                // Any column other than 0 or 1 shows an empty string.
                default:
                    return "";
            }
        }
        
        public DynamicDNSEntry getDnsEntry(int row) {
            return domainList.get(row);
        }


        /**
         * List.copyOf makes an unmodifiable copy and throws NullPointerException if the list or
         * any element is null.
         */
        public void setWatchlist(List<DynamicDNSEntry> domainList) {
            this.domainList = List.copyOf(domainList);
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

        jScrollPane1 = new JScrollPane();
        dnsTable = new JTable();
        domainTextField = new JTextField();
        commentTextField = new JTextField();
        addButton = new JButton();
        domainLabel = new JLabel();
        commentLabel = new JLabel();
        deleteButton = new JButton();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();

        // Relies on setUpTableModel having run first; otherwise the table would get a null model.
        dnsTable.setModel(dnsTableModel);
        jScrollPane1.setViewportView(dnsTable);

        domainTextField.setText(NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.domainTextField.text")); // NOI18N
        domainTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                domainTextFieldActionPerformed(evt);
            }
        });
        // Both keyTyped and keyReleased re-validate. Key listeners run before the text field
        // inserts the character, so keyTyped sees the text without it; keyReleased then checks the
        // final text.
        domainTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                domainTextFieldKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                domainTextFieldKeyTyped(evt);
            }
        });

        commentTextField.setText(NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.commentTextField.text")); // NOI18N
        // keyPressed sees the text before the edit, and keyReleased re-checks after it, so the Add
        // button follows the comment field's contents.
        commentTextField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                commentTextFieldKeyPressed(evt);
            }
            public void keyReleased(KeyEvent evt) {
                commentTextFieldKeyReleased(evt);
            }
        });

        Mnemonics.setLocalizedText(addButton, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.addButton.text")); // NOI18N
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(domainLabel, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.domainLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(commentLabel, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.commentLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(deleteButton, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.deleteButton.text")); // NOI18N
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.jLabel1.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.jLabel2.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(DynamicDNSPanel.class, "DynamicDNSPanel.jLabel3.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(deleteButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(domainTextField, GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                            .addComponent(domainLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(commentLabel)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(commentTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(addButton))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1)
                            .addComponent(jLabel3))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(3, 3, 3)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 209, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteButton)
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(domainLabel)
                    .addComponent(commentLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(domainTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(addButton)
                    .addComponent(commentTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addContainerGap(62, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Pressing Enter in the domain field only re-validates; it does not add an entry.
    private void domainTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_domainTextFieldActionPerformed
        updateAddButton();
    }//GEN-LAST:event_domainTextFieldActionPerformed

    // The domain is taken from the text field, and one leading dot is stripped before saving, so
    // ".example.com" is stored as "example.com" and "..example.com" as ".example.com". The values
    // are captured as final locals before the worker starts, so later edits to the fields do not
    // change what is saved.
    private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        
        // If user enters a "." as the first character, we ignore it
        String _domain = domainTextField.getText();
        if (_domain.startsWith(".")) {
            _domain = _domain.substring(1);
        }
        
        final String domain = _domain;
        final String comment = commentTextField.getText();
        
        SwingWorker worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the event thread; the entry is wrapped in a one-element list because
                // addDynamicDNSEntry takes a list.
                ThreatintelManager.getInstance().addDynamicDNSEntry(Lists.newArrayList(new DynamicDNSEntry(domain, comment)));
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get();
                    // Clearing the domain field makes the following updateAll leave Add disabled,
                    // because an empty domain fails the first validation check.
                    domainTextField.setText("");
                    commentTextField.setText("");
                    updateAll();
                    CyberDbEvents.fireDynamicDNSChanged();
                }
                catch(InterruptedException e) {
                    // Shouldn't get here
                }
                catch(ExecutionException ex) {
                    // The cause's message is passed to the error dialog as its detail text; the
                    // typed values stay in the fields so the user can retry.
                    LOGGER.error("App Exception raised while adding dynamic dns entry", ex);
                    CTErrorHandler.showErrorDialog("Error", "An error occurred while adding dynamic dns entry.", ex.getMessage(), ex);
                }
            }
        };
        
        worker.execute();
    }//GEN-LAST:event_addButtonActionPerformed

    private void domainTextFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event_domainTextFieldKeyTyped
        updateAddButton();
    }//GEN-LAST:event_domainTextFieldKeyTyped

    private void domainTextFieldKeyReleased(KeyEvent evt) {//GEN-FIRST:event_domainTextFieldKeyReleased
        updateAddButton();
    }//GEN-LAST:event_domainTextFieldKeyReleased

    // Unlike add, deletion runs directly on the event thread, one call per selected row, so the
    // panel does not respond until every call returns.
    private void deleteButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        // Get the selected rows
        // Bail out if none
        if (dnsTable.getSelectedRowCount() == 0) {
            return;
        }
        
        int[] selection = dnsTable.getSelectedRows();
        for (int i = 0; i < selection.length; i++) {
            // convert the selected row into model index.
            int index = dnsTable.convertRowIndexToModel(selection[i]);
            
            try {
                // Entries are deleted by domain name. A failure is only logged, and the loop goes
                // on with the remaining rows, so a partial delete shows no dialog.
                ThreatintelManager.getInstance().deleteDynamicDNSEntry(dnsTableModel.getDnsEntry(index).getDomainName());
            }
            catch(AppException ex) {
                LOGGER.error("Error removing DNS entry", ex);
            }
        }
        
        // Refresh and notification run once after all deletions, whether or not some of them
        // failed.
        updateAll();
        CyberDbEvents.fireDynamicDNSChanged();
    }//GEN-LAST:event_deleteButtonActionPerformed

    // Same validation as the domain field, so edits in either field keep the Add button in step.
    private void commentTextFieldKeyPressed(KeyEvent evt) {//GEN-FIRST:event_commentTextFieldKeyPressed
        updateAddButton();
    }//GEN-LAST:event_commentTextFieldKeyPressed

    private void commentTextFieldKeyReleased(KeyEvent evt) {//GEN-FIRST:event_commentTextFieldKeyReleased
        updateAddButton();
    }//GEN-LAST:event_commentTextFieldKeyReleased
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton addButton;
    private JLabel commentLabel;
    private JTextField commentTextField;
    private JButton deleteButton;
    private JTable dnsTable;
    private JLabel domainLabel;
    private JTextField domainTextField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    // End of variables declaration//GEN-END:variables
}
