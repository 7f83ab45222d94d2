/*
 * Shows the timeline events of the bad items as a vertical list of per-day TimeSlice panels,
 * newest day first. load stores the DataProvider and starts a rebuild. Later rebuilds come from
 * handle, which reacts to BAD_ITEMS load status events by sending update through the throttled
 * executor onto the FX thread. Each rebuild runs a one-off JavaFX Service whose task reads and
 * groups the events on a background thread and passes every scene-graph change to
 * FXUtils.executeOnFxThread.
 */
package com.dorrolia.df.cybertriage.ui.widgets.sequencer;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSequencer extends VBox implements InterComponentEventSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventSequencer.class);

    private final ThrottledAsyncExecutor throttledUpdateProcessor = new ThrottledAsyncExecutor(300L, "Event-Sequencer");

    /**
     * Null until load is called; update reads it inside the background task.
     */
    private DataProvider dataProvider;

    @FXML
    private VBox eventSequencerContainer;

    @FXML
    private Button timelineMinimizeButton;

    @FXML
    void initialize() {
        assert eventSequencerContainer != null : "fx:id=\"eventSequencerContainer\" was not injected: check your FXML file 'EventSequencer.fxml'.";
        assert timelineMinimizeButton != null : "fx:id=\"timelineMinimizeButton\" was not injected: check your FXML file 'EventSequencer.fxml'.";
        this.setAlignment(Pos.CENTER);
    }

    /**
     * The minimize handler is attached only after load, because the button exists only once
     * FXMLLoader has injected it.
     */
    public EventSequencer(EventHandler<ActionEvent> minimizeActionConsumer) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("EventSequencer.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("EventSequencer fxml load failed.", exception);
        }
        timelineMinimizeButton.setOnAction(minimizeActionConsumer);

    }

    public void load(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        update();
    }

    /**
     * A new Service is built on each call. Service.start must run on the FX application thread,
     * which is why handle routes update through FXUtils.executeOnFxThread.
     */
    private void update() {
        Service<Void> eventSeqLoadService = new Service<>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected void failed() {
                        LOGGER.error("Error during fx task Execution ", getException());
                    }

                    @Override
                    protected Void call() throws Exception {
                        List<ThreatItemTableEntry<ThreatItem>> entryList = dataProvider.getItemProcessor(DataProvider.DataLoadTask.BAD_ITEMS).getItems();
                        // Events from all bad items are merged, duplicates are dropped by equals,
                        // and the rest are sorted newest first (t2 compared to t1). They are then
                        // grouped by getDate into a LinkedHashMap, so the day groups keep that
                        // newest-first order.
                        Map<String, List<TimelineEvent>> groupedTimelineEvents = entryList.stream()
                                .flatMap(ti -> ti.getBackingThreatItem().getTimelineEvents(1).stream())
                                .distinct()
                                .sorted((t1, t2) -> t2.getZonedDateTime().compareTo(t1.getZonedDateTime()))
                                .collect(Collectors.groupingBy(TimelineEvent::getDate, LinkedHashMap::new, Collectors.toList()));

                        FXUtils.executeOnFxThread(() -> eventSequencerContainer.getChildren().clear());
                        if (groupedTimelineEvents.isEmpty()) {
                            FXUtils.executeOnFxThread(() -> {
                                Label noBadItemsLabel = new Label("No Bad Items To Timeline");
                                noBadItemsLabel.setId("no-baditem-label");
                                eventSequencerContainer.getChildren().add(noBadItemsLabel);
                            });
                        }
                        // Counts the events of each day group taken so far. The check comes after
                        // a group is queued, so the group that pushes the total past 200 is still
                        // shown. Example: days of 150 and 80 events give 150, then 230, and the
                        // loop stops after the second day.
                        AtomicInteger counter = new AtomicInteger(0);
                        for (Map.Entry<String, List<TimelineEvent>> entry : groupedTimelineEvents.entrySet()) {
                            counter.addAndGet(entry.getValue().size());
                            FXUtils.executeOnFxThread(() -> {
                                TimeSlice ts = new TimeSlice(entry.getKey(), "calendarIcon");
                                List<TimeSlice.Slice> evtList = new ArrayList<>();
                                // The loop stops after index 101 is added, so a day shows at most
                                // 102 events even when the counter counted more.
                                for (int i = 0; i < entry.getValue().size(); i++) {
                                    TimelineEvent event = entry.getValue().get(i);
                                    evtList.add(new TimeSlice.Slice(event));
                                    if (i > 100) {
                                        break;
                                    }
                                }
                                ts.setItems(evtList);
                                eventSequencerContainer.getChildren().add(ts);
                            });
                            if (counter.get() > 200) {
                                break;
                            }
                        }
                        return null;
                    }
                };
            }
        };
        eventSeqLoadService.start();
    }

    @Subscribe
    public void handle(DataLoadTaskStatusEvent event) {
        if (event.getDataLoadTaskId() == DataProvider.DataLoadTask.BAD_ITEMS) {
            // Only BAD_ITEMS status events trigger a rebuild, since those are the items update
            // reads.
            throttledUpdateProcessor.submit(() -> FXUtils.executeOnFxThread(() -> update()));
        }
    }

}
