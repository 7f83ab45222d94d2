/*
 * Draws one titled panel: a header label with a circle-and-icon graphic, followed by a column of
 * two-line rows, one per Slice. setItems replaces the observable slice list, and a listener on
 * that list rebuilds the whole row column from scratch each time it changes. Each row shows a
 * Slice's time and short description above its full description, and both labels open a context
 * menu built by ContextRowUtil for the row's TimelineEvent.
 */
package com.dorrolia.df.cybertriage.ui.widgets.sequencer;

import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextRowUtil;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

public class TimeSlice extends VBox {

    private final ImageView hIconImage = new ImageView();
    private final Label headerLabelText = new Label();

    /**
     * Source for the rows; change it through setItems so the listener rebuilds the column.
     */
    private final ObservableList<Slice> slices = FXCollections.observableArrayList();

    private VBox contentVBox;

    /**
     * A null icon leaves the icon view without a style class.
     */
    public TimeSlice(String header, String icon) {
        getStyleClass().add("time-slice");
        headerLabelText.setText(header);
        if (Objects.nonNull(icon)) {
            hIconImage.getStyleClass().add(icon);
        }
        createComponent();
        initialize();
    }

    private void initialize() {
    }

    private void createComponent() {
        // Set the header image
        Circle hCircle = new Circle(16);
        hIconImage.setFitWidth(0);
        hIconImage.setFitHeight(0);
        StackPane headerGraphicStack = new StackPane(hCircle, hIconImage);
        headerLabelText.setGraphic(headerGraphicStack);
        // Set the top header
        HBox headerHBox = new HBox(headerLabelText);
        headerHBox.getStyleClass().add("header");
        getChildren().add(headerHBox);

        // Rebuild the content rows whenever the slices change
        slices.addListener((ListChangeListener) c -> {
            // The guard skips changes made before contentVBox is first created and added. A new
            // VBox replaces the old one rather than clearing it, and it is added last so it stays
            // below the header.
            if (Objects.nonNull(contentVBox) && getChildren().contains(contentVBox)) {
                getChildren().remove(contentVBox);
                createNewVBox();
                for (Slice slice : slices) {
                    contentVBox.getChildren().add(getContentInstance(slice.title, slice.description, slice.event));
                }
                getChildren().add(contentVBox);
            }
        });

        createNewVBox();
        getChildren().add(contentVBox);
    }

    /**
     * The box is set never to take extra vertical space in its parent, so the rows keep their
     * preferred height.
     */
    private void createNewVBox() {
        contentVBox = new VBox();
        contentVBox.setFillWidth(true);
        VBox.setVgrow(contentVBox, Priority.NEVER);
    }

    /**
     * setAll fires a single change, so one call rebuilds the rows once, in list order.
     */
    public void setItems(List<Slice> items) {
        slices.setAll(items);
    }

    private int CONTENT_ROW_HEIGHT = 65;

    /**
     * Builds a row with a short line behind a small circle for the title and a taller line for the
     * description. Each label gets its own ContextMenu from a separate getTlMnu call, both
     * labelled "View in Timeline".
     */
    private VBox getContentInstance(String title, String desc, TimelineEvent tevent) {
        // Title row
        Circle hCircle = new Circle(6);
        Line hLine = new Line(0.0, -5, 0, 15);
        StackPane headerGraphicStack = new StackPane(hLine, hCircle);
        Label titlelable = new Label(title, headerGraphicStack);
        titlelable.setWrapText(true);
        titlelable.getStyleClass().add("time");
        titlelable.setContextMenu(new ContextMenu(ContextRowUtil.getTlMnu(tevent, "View in Timeline")));
        //2nd layer
        Line dLine = new Line(0.0, 0, 0, 42.0);
        StackPane descGraphicStack = new StackPane(dLine);
        Label descLabel = new Label(desc, descGraphicStack);
        descLabel.setWrapText(true);
        descLabel.getStyleClass().add("details");
        descLabel.setContextMenu(new ContextMenu(ContextRowUtil.getTlMnu(tevent, "View in Timeline")));
        VBox vbox = new VBox(titlelable, descLabel);
        vbox.getStyleClass().add("content");
        return vbox;
    }

    public static class Slice {

        private final String header;
        private final String title;
        private final String description;
        private final ZonedDateTime timestamp;
        final TimelineEvent event;

        /**
         * Takes all text from the event: header is its date, title is its time and short
         * description joined by one space, and description is its full description. The event
         * itself is kept for the row's context menu.
         */
        public Slice(TimelineEvent event) {
            this.header = event.getDate();
            this.title = event.getTime() + " " + event.getShortDescription();
            this.description = event.getDescription();
            this.timestamp = event.getZonedDateTime();
            this.event = event;
        }

        public String getHeader() {
            return header;
        }
    }
}
