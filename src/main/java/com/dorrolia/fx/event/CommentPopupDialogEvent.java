/*
 * Asks for a comment popup dialog, optionally tied to one record id.
 */
package com.dorrolia.fx.event;

public class CommentPopupDialogEvent extends AbstractUIEvent {
    private Long recordId;

    /**
     * Leaves recordId null, so getRecordId returns null for this form.
     */
    public CommentPopupDialogEvent(Object source) {
        super(source);
    }

    public CommentPopupDialogEvent(Long recordId, Object source) {
        super(source);
        this.recordId = recordId;
    }

    public Long getRecordId() {
        return recordId;
    }
}
