/*
 * Sends broadcast events as JSON text messages. Each event is serialized, wrapped in a two-entry
 * map naming its simple class, serialized again and handed to the base class, which delivers it to
 * the event's own destination with the persistence and time-to-live fixed at construction. JMS and
 * JSON failures are logged rather than thrown to the caller.
 */
package com.dorrolia.df.cybertriage.mq;

import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQBroadcastEventSender extends MQBaseSender<MQBroadcastEvent> {

    private final static Logger log = LoggerFactory.getLogger(MQBroadcastEventSender.class);

    final private ConnectionFactory connectionFactory;

    final private boolean persistent;

    /**
     * Passed through unchanged; a null here is treated by the base class as no time-to-live.
     */
    final private Optional<Integer> timeToLiveInSeconds;

    private final ObjectMapper mapper = new ObjectMapper();

    public MQBroadcastEventSender(final ConnectionFactory connectionFactory,
                                  boolean persistent,
                                  Optional<Integer> timeToLiveInSeconds) {
        this.connectionFactory = connectionFactory;
        this.persistent = persistent;
        this.timeToLiveInSeconds = timeToLiveInSeconds;
    }

    @Override
    public void send(MQBroadcastEvent event) {
        try {
            // wrap the serialized event together with its class name
            final String eventJson = mapper.writeValueAsString(event);
            final String klassName = event.getClass().getSimpleName();
            final Map<String, String> msgWrapper = new HashMap<>();
            msgWrapper.put("eventName", klassName);
            msgWrapper.put("payload", eventJson);
            // The inner JSON is stored as a string value and escaped again, so a receiver must
            // parse the payload field a second time; key order is left to HashMap.
            final String messageJson = mapper.writeValueAsString(msgWrapper);
            // The lambda runs inside the base class once the producer exists, creating the text
            // message from that session.
            internalSend(session -> {
                    final TextMessage txtmsg = session.createTextMessage();
                    txtmsg.setText(messageJson);
                    return txtmsg;
                }, event.getDestination());
        } catch (JMSException e) {
            log.error("MQ Send failure {}", event, e);
        } catch (JsonProcessingException ex) {
            log.error("Failed to serialize event {} to JSON", event, ex);
        }
    }


    /**
     * Fills in the settings stored at construction so send only supplies the message builder and
     * destination.
     */
    private void internalSend(final JMSFunction<Session, Message> messageCreator, final String destination) throws JMSException {
        internalSend(connectionFactory,
                persistent,
                timeToLiveInSeconds,
                messageCreator,
                destination);
    }
}
