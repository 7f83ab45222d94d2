/*
 * Shows a collection of name/value detail rows in a grid loaded from FXML, with this VBox as both
 * root and controller. Painting is done by a JavaFX Service from initPaintService: its task reads
 * the collection from the supplier given to setSupplier, copies metadata entries into a shared map
 * keyed by name, then builds grid rows on the FX thread. Each value cell is a ValueHBox of
 * ValueLabels that copy their text on click, post a tab-opening event on the event bus, or act as
 * action links whose target is looked up in the metadata map by the label's index. setSupplier
 * must be called before the service runs, and link clicks post only after setEventBus.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.ui.actions.BrowseURLAction;
import com.dorrolia.df.cybertriage.ui.actions.CollectFileContentAction;
import com.dorrolia.df.cybertriage.ui.actions.CopyTextAction;
import com.dorrolia.df.cybertriage.ui.actions.ExportFileAction;
import com.dorrolia.df.cybertriage.ui.actions.JumpToTableAction;
import com.dorrolia.df.cybertriage.ui.actions.ShowEventDetailsAction;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextRowUtil;
import com.dorrolia.fx.event.ActivateTabEvent;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DetailsViewPane presents details for a given item in label-value pairs.
 */
public class DetailsViewPane extends VBox implements
        WidgetLifecycle<Collection<DetailNameValuePair<?>>>, InterComponentEventSubscriber, InterComponentEventPublisher {

    private final static Logger LOGGER = LoggerFactory.getLogger(DetailsViewPane.class.getName());
    private final boolean displayTitleStrip;
    private final boolean activeLinks;
    /**
     * Refilled on each paint from rows flagged as metadata, grouped by name in input order;
     * ValueLabel.configureAction reads these lists by a label's metadata index.
     */
    private final ConcurrentHashMap<String, List<Optional<?>>> metadata = new ConcurrentHashMap<>();
    /**
     * Created here rather than injected, so it exists before the FXML loads; it joins the layout
     * only when displayTitleStrip is set.
     */
    private Label titleText = new Label();
    @FXML// fx:id="scrollContainerPane"
    private ScrollPane scrollContainerPane;
    @FXML// fx:id="detailGrid"
    private GridPane detailGrid;

    /**
     * Returns empty when there is nothing to show, which makes a paint disable and clear the pane.
     */
    private Supplier<Optional<Collection<DetailNameValuePair<?>>>> detailsSupplier;
    /**
     * Volatile so a thread calling getPaintService sees the service most recently assigned by
     * initPaintService.
     */
    private volatile Service<Void> paintService;

    @FXML// This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        // These asserts run only when the JVM has assertions enabled.
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'ThreatDetailPane.fxml'.";
        assert scrollContainerPane != null : "fx:id=\"scrollContainerPane\" was not injected: check your FXML file 'ThreatDetailPane.fxml'.";
        assert detailGrid != null : "fx:id=\"detailGrid\" was not injected: check your FXML file 'ThreatDetailPane.fxml'.";

        if (displayTitleStrip) {
            // Index 0 places the title above the children the FXML loaded into this VBox.
            this.getChildren().add(0, titleText);
        }
    }

    public DetailsViewPane(boolean displayTitleStrip) {
        // Links are active by default.
        this(displayTitleStrip, true);
    }

    public DetailsViewPane(boolean displayTitleStrip, boolean activeLinks) {
        // Both flags are set before the FXML loads because the loader calls initialize during
        // load, and initialize reads displayTitleStrip.
        this.displayTitleStrip = displayTitleStrip;
        this.activeLinks = activeLinks;
        titleText.getStyleClass().add("related-items-desc-label");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DetailsViewPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, leaving the injected fields null, so a later paint
            // would fail on them.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("DetailsViewPane fxml load failed.", exception);
        }
    }

    /**
     * Starts true so a new pane reports that it needs painting; reset sets it back to true.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Used only by linked labels to post ActivateTabEvent; while null, link clicks post nothing.
     */
    private EventBus _eventBus;

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    @Override
    public Service<?> getPaintService() {
        return paintService;
    }

    @Override
    public Service<?> initPaintService() {
        // Each call replaces the stored service; createTask builds a new Task for every run
        // because a Task cannot be run twice.
        paintService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        // Clears the grid and title and scrolls back to the top-left before new
                        // rows are built, so rows from the previous item are not kept.
                        FXUtils.executeOnFxThread(() -> {
                            scrollContainerPane.setVvalue(scrollContainerPane.getVmin());
                            scrollContainerPane.setHvalue(scrollContainerPane.getHmin());
                            detailGrid.getChildren().clear();
                            titleText.setText("");
                        });
                        // Cancellation is checked between steps so a paint superseded by a newer
                        // request stops early.
                        if (isCancelled()) {
                            return null;
                        }
                        // The supplier is invoked here and again below for the value, so it runs
                        // twice per paint.
                        if (detailsSupplier.get().isPresent()) {
                            if (isCancelled()) {
                                return null;
                            }
                            final Collection<DetailNameValuePair<?>> values = detailsSupplier.get().get();
                            // Groups metadata values by name in input order; for example, metadata
                            // rows (CTITEM, a), (CTITEM, b), (URL, u) give {CTITEM: [a, b], URL:
                            // [u]}, so b sits at index 1 of CTITEM.
                            Map<String, List<Optional<?>>> mvals
                                    = values.stream().filter(p -> p.isMetadata())
                                            .collect(Collectors.groupingBy(DetailNameValuePair::getName,
                                                    Collectors.mapping(DetailNameValuePair::getValue, Collectors.toList())));

                            // Cleared first so names from an earlier item do not linger. It is
                            // filled before the FX-thread work below, where the ValueLabels that
                            // read it in configureAction are created.
                            metadata.clear();
                            metadata.putAll(mvals);
                            FXUtils.executeOnFxThread(() -> {
                                // Checked again on the FX thread, since the task may have been
                                // cancelled while this runnable waited.
                                if (!isCancelled()) {
                                    DetailsViewPane.this.setDisable(false);

                                    // Counts grid rows actually added; metadata rows and a
                                    // title-strip Name row do not advance it, so rows stay
                                    // contiguous.
                                    int i = 0;
                                    List<RowConstraints> rowConstraints = new ArrayList<>();
                                    for (DetailNameValuePair<?> detail : values) {
                                        // metadata just goes into the detailsviewpane metadata map
                                        if (detail.isMetadata()) {
                                        } else if (detail.isBlankRow()) {
                                            // A blank row is a fixed 5-pixel spacer with no
                                            // children.
                                            detailGrid.addRow(i);
                                            rowConstraints.add(new RowConstraints(5.0));
                                            i++;
                                        } else if (displayTitleStrip && detail.getName().equalsIgnoreCase("Name")) {
                                            titleText.setText("Item details for " + detail.getValue().get());
                                        } else {
                                            // Title rows are shown without the trailing colon.
                                            Label propetyName = new Label(detail.getName() + (detail.isTitle() ? "" : ":"),
                                                    CSSImageView.withStyleClass(detail.getNameStyleClass()));
                                            propetyName.setMaxHeight(Double.MAX_VALUE);
                                            propetyName.setAlignment(Pos.CENTER_LEFT);
                                            propetyName.setFont(Font.font(Font.getDefault().getFamily(),
                                                    FontWeight.BOLD, 12));

                                            if (detail.isTitle()) {
                                                propetyName.setMaxWidth(Double.MAX_VALUE);
                                                // A title row spans both columns, and its label may
                                                // widen to fill them.
                                                detailGrid.add(propetyName, 0, i, 2, 1);
                                            } else {
                                                detailGrid.add(propetyName, 0, i, 1, 1);
                                                detailGrid.add(new ValueHBox(detail), 1, i, 1, 1);
                                            }
                                            // Minimum height 24, preferred -1 (computed size),
                                            // unbounded maximum, always grows, top-aligned, fills
                                            // height, so wrapped values can make rows taller.
                                            rowConstraints.add(new RowConstraints(24.0, -1.0, Double.MAX_VALUE,
                                                    Priority.ALWAYS, VPos.TOP, true));
                                            i++;
                                        }
                                    }
                                    // setAll replaces the previous paint's constraints; each added
                                    // row added exactly one constraint, so list position matches
                                    // row index.
                                    detailGrid.getRowConstraints().setAll(rowConstraints);
                                } else {
                                    FXUtils.executeOnFxThread(() -> {
                                        DetailsViewPane.this.setDisable(true);
                                        detailGrid.getChildren().clear();
                                    });
                                }
                            });
                        } else {
                            // No details: the pane is disabled and emptied rather than left
                            // showing the old item.
                            FXUtils.executeOnFxThread(() -> {
                                DetailsViewPane.this.setDisable(true);
                                detailGrid.getChildren().clear();
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        super.failed();
                        // Task failures are logged only; the grid is left in whatever state the
                        // task reached.
                        LOGGER.error("Details panel paint failure", getException());
                    }

                };
            }
        };
        return paintService;
    }

    @Override
    public void reset() {
        // Only raises the flag; the grid keeps its content until the next paint.
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<Collection<DetailNameValuePair<?>>>> supplier) {
        this.detailsSupplier = supplier;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this._eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return _eventBus;
    }

    /**
     * One value cell: the value label, an optional action-link label and an optional help button
     * laid out in a row.
     */
    private class ValueHBox extends HBox {

        private void init(DetailNameValuePair detail) {
            this.setSpacing(10.0);
            // When a link action exists, the URL is dropped so the main label stays plain text and
            // the action gets its own label.
            String linkURL = detail.getLinkAction().isPresent() ? null : detail.getLinkURL();
            MenuItem viewInTimeline = null;
            // The timeline menu item is added only when requested and the timestamp is positive;
            // zero or negative times get none.
            if (detail.isViewInTimeline() && detail.getEpochMillis() > 0) {
                viewInTimeline = ContextRowUtil.getTlMnu(detail.getEpochMillis(), detail.getTimelineThreatItem());
            }
            // getValue().get() is reached only from the constructor's branch where the value is
            // present.
            ValueLabel label = new ValueLabel(
                    detail.getValue().get(),
                    CSSImageView.withStyleClass(detail.getValueStyleClass()),
                    linkURL, Optional.ofNullable(viewInTimeline),
                    detail.getMetadataIndex()
            );
            label.setMaxHeight(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER_LEFT);
            this.getChildren().add(label);
            if (detail.getLinkAction().isPresent()) {
                // Passing the LinkAction as the text provider makes configure route to
                // configureAction, which builds the link from metadata at this row's index.
                ValueLabel lnk = new ValueLabel(detail.getLinkAction().get(), detail.getMetadataIndex());
                // The action label is built anyway but disabled when the row says the action is
                // not enabled.
                lnk.setDisable(!detail.isLinkActionEnabled());
                lnk.setMaxHeight(Double.MAX_VALUE);
                lnk.setAlignment(Pos.CENTER_LEFT);
                this.getChildren().add(lnk);
            }

            if (StringUtils.isNotBlank(detail.getTipText())) {
                Button helpButton = new Button(null, CSSImageView.withStyleClass("helpIcon"));
                helpButton.setStyle("-fx-background-color: null;");
                Tooltip helpToolTip = new Tooltip(detail.getTipText());
                helpToolTip.setPrefWidth(270d);
                helpToolTip.setWrapText(true);
                helpToolTip.setAutoHide(true);
                helpButton.setTooltip(helpToolTip);
                // Clicking shows the tooltip at the click point, in addition to the usual hover
                // display.
                helpButton.setOnMouseClicked((event) -> {
                    helpToolTip.show(helpButton, event.getScreenX(), event.getScreenY());
                });
                this.setAlignment(Pos.CENTER_LEFT);
                this.getChildren().add(helpButton);
            }
        }

        public ValueHBox(DetailNameValuePair detail) {
            // Blank rows and empty values get an empty label, with no context menu, link or help
            // button.
            if (detail.isBlankRow() || !detail.getValue().isPresent()) {
                ValueLabel label = new ValueLabel("",
                        detail.getMetadataIndex()
                );
                this.getChildren().add(label);
            } else {
                this.init(detail);
            }
        }

    }

    private class ValueLabel extends Label {

        /**
         * Position within the per-name metadata lists; configureAction uses it to pick this row's
         * file, event or URL.
         */
        int index = 0;

        /**
         * No context menu is built for labels made with this constructor.
         */
        public ValueLabel(Object textProvider, int index) {
            super();
            this.index = index;
            configure(textProvider);
        }

        public ValueLabel(Object textProvider, Node graphic, String linkURL, Optional<MenuItem> contextMenuItem, int index) {
            super(null, graphic);
            this.index = index;
            // A label becomes a tab link only when a URL is given and the pane was built with
            // activeLinks; otherwise it gets copy-on-click behaviour.
            if (null != linkURL && activeLinks) {
                configureLinkedText(textProvider, linkURL);
            } else {
                configure(textProvider);
            }

            ContextMenu cmenu = new ContextMenu();
            if (contextMenuItem.isPresent()) {
                cmenu.getItems().add(contextMenuItem.get());
            }
            // The copy item is always added last, which lets the listener below replace it by
            // position.
            cmenu.getItems().add(ActionUtils.createMenuItem(new CopyTextAction(this.getText())));
            // Rebuilt when the text changes, so text loaded later by a supplier is the one copied.
            textProperty().addListener((observable, oldText, newText) -> cmenu.getItems().set(cmenu.getItems().size() - 1, ActionUtils.createMenuItem(new CopyTextAction(newText))));
            this.setContextMenu(cmenu);
        }

        /**
         * Applies link styling and installs the handler as the click action; on mouse exit the
         * underline and any effect are removed.
         */
        private void styleAsLink(String linkText, EventHandler handler, String tooltip) {
            this.setText(linkText);
            if (StringUtils.isNotBlank(tooltip)) {
                this.setTooltip(new Tooltip(tooltip));
            }
            this.setWrapText(true);
            this.setCursor(Cursor.HAND);
            this.setTextFill(Color.BLUE);
            this.setOnMouseEntered(event -> {
                this.setUnderline(true);
            });
            this.setOnMouseExited(event -> {
                this.setEffect(null);
                this.setUnderline(false);
            });
            this.setOnMouseClicked(handler);

        }

        private void configureLinkedText(Object textProvider, String linkURL) {

            EventHandler<MouseEvent> evtHandler = new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        // link format is "<part>://<part>://<part>"
                        String[] parts = linkURL.split("://");
                        if (parts.length == 3 && Objects.nonNull(_eventBus)) {
                            _eventBus.post(new ActivateTabEvent(parts[0], parts[1], parts[2], DetailsViewPane.this));
                        }
                    } else {
                        CopyTextAction copyAction = new CopyTextAction(getText());
                        copyAction.handle(new ActionEvent());
                    }
                }
            };

            // A supplier yields a pair of display text and an optional graphic style class;
            // FXService is given the supplier and a callback that styles the label from that pair.
            if (textProvider instanceof Supplier) {
                FXService<Pair<String, String>> fXService = new FXService<>(
                        (Supplier<Pair<String, String>>) textProvider, value -> {
                    styleAsLink(value.getKey(), evtHandler, "Click to open details tab");
                    if (StringUtils.isNotBlank(value.getValue())) {
                        this.setGraphic(CSSImageView.withStyleClass(value.getValue()));
                    }
                }, "tdl-link-loo");
                fXService.start();
            } else {
                styleAsLink(textProvider.toString(), evtHandler, "Click to open details tab");
            }

        }

        private void configureAction(DetailNameValuePair.LinkAction lnkAction) {
            // The CTITEM, WINDOWS_EVENT and URL lists are each read at this label's index; a
            // missing name, a short list, an empty Optional or a value of the wrong type leaves
            // that target empty. For example, index 1 with CTITEM [a, b] selects b when b is a
            // CTFile.
            List<Optional<?>> lst = metadata.getOrDefault(DetailNameValuePair.ActionMetadata.CTITEM.name(), List.of());
            Optional<CTFile> file = Optional.empty();
            if (!lst.isEmpty() && lst.size() > index) {
                Optional<?> oItem = lst.get(index);
                if (oItem.isPresent() && oItem.get() instanceof CTFile) {
                    CTFile _file = (CTFile) oItem.get();
                    file = Optional.ofNullable(_file);
                }
            }

            List<Optional<?>> lstWi = metadata.getOrDefault(DetailNameValuePair.ActionMetadata.WINDOWS_EVENT.name(), List.of());
            Optional<CTWindowsEvent> event = Optional.empty();
            if (!lstWi.isEmpty() && lstWi.size() > index) {
                Optional<?> oItem = lstWi.get(index);
                if (oItem.isPresent() && oItem.get() instanceof CTWindowsEvent) {
                    CTWindowsEvent _evt = (CTWindowsEvent) oItem.get();
                    event = Optional.ofNullable(_evt);
                }
            }

            List<Optional<?>> lstURL = metadata.getOrDefault(DetailNameValuePair.ActionMetadata.URL.name(), List.of());
            Optional<String> url = Optional.empty();
            if (!lstURL.isEmpty() && lstURL.size() > index) {
                Optional<?> oItem = lstURL.get(index);
                if (oItem.isPresent() && oItem.get() instanceof String) {
                    String _url = (String) oItem.get();
                    url = Optional.ofNullable(_url);
                }
            }

            // Each case yields null when its target was not found in metadata, and no link is then
            // drawn.
            final Action action;
            switch (lnkAction) {
                case EXPORT_FILE:
                    action = file.isPresent() ? new ExportFileAction(file.get())
                            : null;
                    break;
                case COLLECT_FILE_CONTENT:
                    if (file.isPresent()) {
                        Window window = null;
                        // The label may not be in a scene yet, in which case a null window is
                        // passed on.
                        if (Objects.nonNull(this.getScene())) {
                            window = this.getScene().getWindow();
                        }

                        action = new CollectFileContentAction(window, file.get());
                    } else {
                        action = null;
                    }
                    break;
                case SHOW_EVENT_DETAILS:
                    action = event.isPresent() ? new ShowEventDetailsAction(this, event.get())
                            : null;
                    break;
                case JUMP_TO_FILE_TBL:
                    action = file.isPresent() ? new JumpToTableAction<>("View File",
                            ActivateTableViewEvent.Key.FILE_PATH,
                            file.get().getRecordId(),
                            file.get().getPath(),
                            false)
                            : null;
                    break;
                case BROWSE_URL:
                    action = url.isPresent() ? new BrowseURLAction(url.get())
                            : null;
                    break;
                default:
                    // Reached only by a LinkAction constant not handled above.
                    throw new IncompatibleClassChangeError();
            }

            // With no action, the label keeps no text and has no click handler.
            if (null != action) {
                // The link text is the action's text in parentheses, and its long text becomes the
                // tooltip; clicks run the action with a new ActionEvent.
                styleAsLink("(" + action.getText() + ")",
                        e -> action.handle(new ActionEvent()),
                        action.getLongText());
            }
        }

        private void configure(Object textProvider) {
            if (textProvider instanceof Supplier) {
                FXService<Pair<String, String>> fXService = new FXService<>(
                        (Supplier<Pair<String, String>>) textProvider, value -> {
                    this.setText(value.getKey());
                    if (StringUtils.isNotBlank(value.getValue())) {
                        this.setGraphic(CSSImageView.withStyleClass(value.getValue()));
                    }
                }, "tdl-txt-prov");
                fXService.start();
            } else {
                // Action links return early, so they do not get the copy-on-click tooltip and
                // handlers below.
                if (textProvider instanceof DetailNameValuePair.LinkAction) {
                    this.configureAction((DetailNameValuePair.LinkAction) textProvider);
                    return;
                }
                this.setText(textProvider.toString());
            }
            // Applied for both supplier and plain text, before any supplier result arrives.
            this.setTooltip(new Tooltip("click to copy"));
            this.setWrapText(true);
            this.setCursor(Cursor.HAND);
            this.setOnMouseEntered(event -> {
                this.setEffect(new DropShadow(3.0, Color.AQUA));
            });
            this.setOnMouseExited(event -> {
                this.setEffect(null);
            });
            this.setOnMouseClicked(event -> {
                // getText is read at click time, so text filled in later by a supplier is what
                // gets copied.
                CopyTextAction copyAction = new CopyTextAction(getText());
                copyAction.handle(new ActionEvent());
            });
        }

    }
}
