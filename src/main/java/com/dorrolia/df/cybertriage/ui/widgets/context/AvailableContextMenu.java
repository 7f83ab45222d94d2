package com.dorrolia.df.cybertriage.ui.widgets.context;

/**
 *
 * Bundle of bool used to determine which context menu to display.
 *
 */
public class AvailableContextMenu {

    /**
     * Flags are final and set only in the constructor. In ContextMenuGenerator the whitelist and
     * false-positive flags both gate the score and "Not a threat" items, while the blacklist flag
     * gates only the blacklist items.
     */
    private final boolean falsePositiveMenuAvailable ;
    private final boolean blackListMenuAvailable;
    private final boolean whiteListMenuAvailable;

    /**
     *
     * @param falsePositiveMenuAvailable If true the "Not a threat" menu will be presented.
     * @param blackListMenuAvailable If true the "Blacklist" menu will be presented.
     * @param whiteListMenuAvailable If true the "Whitelist" menu will be presented.
     */
    public AvailableContextMenu(boolean falsePositiveMenuAvailable, boolean blackListMenuAvailable, boolean whiteListMenuAvailable) {
        this.falsePositiveMenuAvailable = falsePositiveMenuAvailable;
        this.blackListMenuAvailable = blackListMenuAvailable;
        this.whiteListMenuAvailable = whiteListMenuAvailable;
    }

    public boolean falsePositiveMenuAvailable() {
        return falsePositiveMenuAvailable;
    }

    public boolean blackListMenuAvailable() {
        return blackListMenuAvailable;
    }

    public boolean whiteListMenuAvailable() {
        return whiteListMenuAvailable;
    }
}
