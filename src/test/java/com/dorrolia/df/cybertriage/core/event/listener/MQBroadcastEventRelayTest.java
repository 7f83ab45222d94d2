/*
 * Checks both directions of the broker relay against the shared GlobalEventManager bus. An event
 * fired locally through CyberDbEvents reaches an MQBroadcastEventBusListener whose sender only
 * appends to a list. A text message fed straight into MQBroadcastEventTopicListener is posted on
 * the bus, where a local subscriber sees it. Each test unregisters its subscribers in a finally
 * block, because the bus is process-wide and a leftover subscriber would receive events posted by
 * later tests.
 */
package com.dorrolia.df.cybertriage.core.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.session.CancelIngestEvent;
import com.dorrolia.df.cybertriage.core.event.session.PipelineDoneEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.mq.MQSender;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

/**
 * The events on their way between the global bus and the broker: the relay that sends local events
 * out, and the topic listener that posts received ones.
 */
class MQBroadcastEventRelayTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void eventPostedByCyberDbEventsReachesTheBrokerRelay() {
        List<MQBroadcastEvent> sent = new ArrayList<>();
        // MQSender is used as a functional interface here, so whatever the relay would send to the
        // broker lands in sent, where it can be counted and inspected.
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
        // The destination carries the collection id, 7, inside the topic name, so announcements
        // for different collections go to different topics.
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
        // The envelope names the event twice, once as eventName and once as the payload's type
        // field. The payload is a JSON string nested inside the outer JSON, not an object. Its
        // originId is what marks the event as coming from another process.
        message.setText(MAPPER.writeValueAsString(Map.of("eventName", "CancelIngestEvent",
                "payload", "{\"type\":\"CancelIngestEvent\",\"collectionId\":7,\"originId\":\"4242@server-1\"}")));

        // The relay is registered as well as the subscriber, so the test can see whether a
        // received event would be sent back out.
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
        // An empty sent list shows that the relay left alone the event marked Remote, even though
        // it was subscribed when that event was posted.
        assertTrue(sent.isEmpty());
    }
}
