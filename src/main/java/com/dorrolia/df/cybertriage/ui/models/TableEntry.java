package com.dorrolia.df.cybertriage.ui.models;

/**
 * A row in a table whose item may have been automatically flagged.
 */
public interface TableEntry {

    /**
     * Has the item for whom this is an entry been automatically flagged?
     *
     * Auto-Flagging is usually done when items are scored Notable or Likely
     * Notable but can be done at any significance.
     *
     * @return true if this entry has been auto-flagged and false if not
     */
    boolean isAutoFlagged();

    void setAutoFlagged(boolean flagged);

    String getEntryType();
}
