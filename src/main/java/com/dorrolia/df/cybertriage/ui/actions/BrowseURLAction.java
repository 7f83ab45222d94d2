/*
 * A ControlsFX action that, each time it fires, starts a new named thread to hand a fixed URL to
 * java.awt.Desktop. A failure is logged and shown in an app-modal error dialog.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a URL in the system web browser.
 */
public class BrowseURLAction extends Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowseURLAction.class.getName());

    public BrowseURLAction(String url) {
        super("Open in Browser");
        setLongText("Open " + url + " in the web browser.");
        setGraphic(CSSImageView.withStyleClass("wwwIcon"));

        setEventHandler(evt -> {
            // The browser is started off the FX thread, because Desktop.browse can block.
            new Thread(() -> {
                try {
                    // new URI throws URISyntaxException for malformed text. Desktop throws
                    // UnsupportedOperationException when the platform cannot browse. Both end in
                    // the same dialog as an IOException does.
                    Desktop.getDesktop().browse(new URI(url));
                } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
                    LOGGER.error("Failed to open {} in the browser", url, ex);
                    // This code runs on the "browse-url" thread, so the dialog is handed back to
                    // the FX thread.
                    FXUtils.executeOnFxThread(() -> DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error",
                            "Unable to open " + url + " in the web browser."));
                }
            }, "browse-url").start();
        });
    }
}
