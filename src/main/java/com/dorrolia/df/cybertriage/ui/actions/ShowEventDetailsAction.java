/*
 * A modal 600 by 600 window lists one Windows event's record id and its payload entries as
 * name-value rows. The handler builds and shows the stage, then clears the DetailsViewPane,
 * installs a supplier that builds the rows, and finally paints the pane.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowEventDetailsAction extends Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShowEventDetailsAction.class.getName());

    public ShowEventDetailsAction(Node owner, CTWindowsEvent windowsEvent) {
        // Uses the default menu label.
        this(owner, windowsEvent, "View Event Details");
    }

    public ShowEventDetailsAction(Node owner, CTWindowsEvent windowsEvent, String text) {
        super(text);

        setEventHandler(e -> {
            DetailsViewPane detailsViewPane = new DetailsViewPane(false);
            Stage stage = new Stage();
            stage.setScene(new Scene(detailsViewPane));
            stage.setTitle("Cyber Triage | Event Details");
            stage.getIcons().addAll(Branding.getLogos());
            stage.setResizable(true);
            stage.setAlwaysOnTop(true);
            stage.setWidth(600);
            stage.setHeight(600);
            stage.toFront();
            stage.setOnCloseRequest(event -> ((Stage) owner.getScene().getWindow()).toFront());
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
            // The pane is cleared before the new supplier is installed, and paint() comes only
            // after both.
            detailsViewPane.reset();
            // The rows come from this supplier rather than being built here, so reading the event
            // happens whenever the pane calls it.
            detailsViewPane.setSupplier(() -> {
                try {
                    List<DetailNameValuePair<?>> details = new ArrayList<>();
                    // The first row is a heading with a label and no value.
                    details.add(new DetailNameValuePair.Bldr()
                            .labelName("Details for Event Record Id " + windowsEvent.getEventRecordId()).bld());
                    // With a null payload only the heading row is returned.
                    if (windowsEvent.getPayload() != null) {
                        Map<String, Object> payload = windowsEvent.getPayload();
                        for (Map.Entry<String, Object> entry : payload.entrySet()) {
                            // The four-space prefix indents each key under the heading, for
                            // example "ProcessId" shows as "    ProcessId"; rows follow the map's
                            // iteration order.
                            details.add(new DetailNameValuePair.Bldr().labelName("    " + entry.getKey()).value(entry.getValue()).bld());
                        }
                    }
                    return Optional.of(details);
                } catch (Exception ex) {
                    // Any failure while reading the event is logged, and an empty Optional is
                    // returned in place of a partial list.
                    LOGGER.error("Error getting event details", ex);
                    return Optional.empty();
                }
            });
            detailsViewPane.paint();
        });
    }

}
