/*
 * Creates an action whose label shows the text it will copy and which, when triggered, puts that
 * text on the system clipboard as string content. With null text the label is "Copy: ", the action
 * is disabled and no handler is attached.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyTextAction extends Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(CopyTextAction.class.getName());

    public CopyTextAction(String text) {
        // For example, "abc" gives the label "Copy: abc".
        super((null != text) ? "Copy: " + text : "Copy: ");
        setDisabled(null == text);
        setGraphic(CSSImageView.withStyleClass("copyIcon"));

        if (null != text) {
            setEventHandler(evt -> {
                ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putString(text);
                Clipboard.getSystemClipboard().setContent(clipboardContent);
                LOGGER.debug("Copied {} to clipboard", text);
            });
        }
    }
}
