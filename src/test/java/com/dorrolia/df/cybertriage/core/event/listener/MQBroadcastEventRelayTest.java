package com.dorrolia.df.cybertriage.core.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.psa.*;
import com.dorrolia.df.cybertriage.core.event.session.*;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.mq.MQSender;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.concurrent.Worker;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The events on their way between the global bus and the broker: the relay that sends local events
 * out, the JSON form MQBroadcastEventSender writes, and the topic listener that posts received ones.
 */
class MQBroadcastEventRelayTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void eventPostedByCyberDbEventsReachesTheBrokerRelay() {
        List<MQBroadcastEvent> sent = new ArrayList<>();
        MQSender<MQBroadcastEvent> sender = sent::add;
        MQBroadcastEventBusListener relay = new MQBroadcastEventBusListener(sender);
        GlobalEventManager.get().registerEventSubscriber(relay);
        try {
            CyberDbEvents.firePipelineDone(7L);
        } finally {
            GlobalEventManager.get().unregisterEventSubscriber(relay);
        }
        assertEquals(1, sent.size());
        PipelineDoneEvent done = assertInstanceOf(PipelineDoneEvent.class, sent.get(0));
        assertEquals(7L, done.getCollectionId());
        assertEquals("topic://sessionAnnouncements.7?consumer.retroactive=true", done.getDestination());
    }

    @Test
    void eventFromAnotherProcessIsPostedAsRemoteAndNotSentBack() throws Exception {
        List<MQBroadcastEvent> sent = new ArrayList<>();
        MQSender<MQBroadcastEvent> sender = sent::add;
        MQBroadcastEventBusListener relay = new MQBroadcastEventBusListener(sender);
        List<CancelIngestEvent> received = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void handle(CancelIngestEvent event) {
                received.add(event);
            }
        };
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText(MAPPER.writeValueAsString(Map.of("eventName", "CancelIngestEvent",
                "payload", "{\"type\":\"CancelIngestEvent\",\"collectionId\":7,\"originId\":\"4242@server-1\"}")));

        GlobalEventManager.get().registerEventSubscriber(relay);
        GlobalEventManager.get().registerEventSubscriber(subscriber);
        try {
            new MQBroadcastEventTopicListener().onMessage(message);
        } finally {
            GlobalEventManager.get().unregisterEventSubscriber(subscriber);
            GlobalEventManager.get().unregisterEventSubscriber(relay);
        }
        assertEquals(1, received.size());
        assertEquals(7L, received.get(0).getCollectionId());
        assertSame(MQBroadcastEvent.Source.Remote, received.get(0).getEventSource());
        assertTrue(sent.isEmpty());
    }

    @ParameterizedTest
    @MethodSource("events")
    void eventCrossesTheFactoryUnchanged(MQBroadcastEvent event) throws Exception {
        // MQBroadcastEventSender sends the simple class name and this JSON.
        String json = MAPPER.writeValueAsString(event);
        MQBroadcastEvent back = MQBroadcastEventFactory.createEvent(event.getClass().getSimpleName(), json);
        assertSame(event.getClass(), back.getClass());
        assertEquals(json, MAPPER.writeValueAsString(back));
    }

    static Stream<MQBroadcastEvent> events() {
        CTError error = new CTError(CTError.CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, 7L, "Cyber Triage", "Agent failed", "Exit code 5");
        TaskInfo info = new TaskInfo("BufferredItemIngest_1", TaskInfo.TaskType.TitleUpdate);
        info.setTitle("Processing Collection WKSTN-01");
        info.setMessage("Ingesting data ...");
        info.setMax(100);
        info.setWorkDone(40);
        info.setTaskState(Worker.State.RUNNING);
        info.setDisplayOrder(4);
        Map<String, Object> updates = Map.of("hostName", "WKSTN-01", "logicalProcessors", 8);
        return Stream.of(
                new CTErrorEvent(error),
                new ControlMessageEvent(7L, ControlMessageType.USERS_COMPLETED, "Users collected"),
                new MalwareScanLimitEvent(7L, MalwareScanLimitEvent.MalwareScanLimitEventType.SCAN_LIMIT_REACHED),
                new MalwareScanUpdateEvent(7L, 42L),
                new NewFalsePositiveIdentifiedEvent(7L, 42L),
                new NewItemIngestedEvent(7L, 42L, DataTypeName.USER),
                new NewNoteEvent(7L, "Collection failed", "Disk full"),
                new PipelineDoneEvent(7L),
                new SessionProcessingComplete(7L),
                new TaskEvent(7L, info),
                new ThreatItemChangeEvent(7L, 42L, ThreatItemChangeEvent.ChangeType.FILE_CONTENT_COLLECTED),
                new ThreatItemScoreChangeEvent(7L, 42L, CTScore.NONE, CTScore.NOTABLE),
                new UserCommentChangeEvent(7L, 42L),
                new WizardClosedEvent(7L),
                new BlackListChangedEvent(),
                new BlacklistUpdateCompleteEvent(),
                new CTGeneralErrorEvent(error),
                new CTServiceShutdownRequestEvent(),
                new CollectionDeleteEvent(7L, DeleteState.STARTED),
                new CollectionInfoUpdatedEvent(7L, updates),
                new CollectionUpdatedEvent(7L, null),
                new DynamicDNSChangedEvent(),
                new HostInfoUpdatedEvent(7L, updates),
                new IncidentDeleteEvent(DeleteState.COMPLETED, 3L, "Incident deleted"),
                new IncidentUpdateEvent(3L),
                new IncidentUpdated("3"),
                new IncidentUpgradeEvent(3L, "Upgrading", IncidentUpgradeEvent.UpgradeStatus.IN_PROGRESS),
                new IngestErrorEvent(),
                new MalwareScanStats(25L, false),
                new NewCollectionEvent(7L),
                new NewIncidentEvent(3L),
                new NewRemoteCollectionEvent(7L, "Access is denied", "Exit code 5"),
                new WatchlistReloadNeeded(),
                new WhiteListChangedEvent());
    }
}
