/*
 * Carries which tab, sub-tab and search key to activate, along with the sender recorded by
 * AbstractUIEvent for loopback checks.
 */
package com.dorrolia.fx.event;

public class ActivateTabEvent extends AbstractUIEvent {

    private String searchKey;
    private String tabId;
    private String subTabId;

    /**
     * Leaves tabId, subTabId and searchKey null, so receivers must handle null from every getter.
     */
    public ActivateTabEvent(Object eventSource) {
        super(eventSource);
    }

    public ActivateTabEvent(String tabId, String subTabId, String searchKey, Object eventSource) {
        super(eventSource);
        this.tabId = tabId;
        this.subTabId = subTabId;
        this.searchKey = searchKey;
    }

    public String getTabId() {
        return tabId;
    }

    public String getSubTabId() {
        return subTabId;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
