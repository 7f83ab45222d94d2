/*
 * Receives JMS messages, reads an envelope of eventName and payload from the text body, rebuilds
 * the event through MQBroadcastEventFactory and posts it on the synchronous GlobalEventManager
 * instance. An event whose origin ID equals this JVM's client ID is dropped as a loopback. Any
 * other event is marked Remote first, which keeps MQBroadcastEventBusListener from sending it back
 * to the broker. JMS and deserialization failures are logged rather than thrown.
 */
package com.dorrolia.df.cybertriage.core.event.listener;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.management.ManagementFactory;
import java.util.function.Function;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to JMS queue and relays messages to the local Global Event manager.
 *
 */
public class MQBroadcastEventTopicListener implements MessageListener{

    private final static Logger LOGGER = LoggerFactory.getLogger(MQBroadcastEventTopicListener.class);
    private static final String LOCAL_NAME = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Built the same way as MQBroadcastEvent's default originId, from the runtime name plus the
     * JVM start time, so events created in this JVM carry this exact value.
     */
    private final String clientId = LOCAL_NAME +  "-" +ManagementFactory.getRuntimeMXBean().getStartTime();

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message){
        // Passing the default processor in as a callback keeps parsing apart from delivery.
        onMessage(message, getEventProcessor());
    }

    /**
     *
     * @return a function that posts the event on the global event bus.
     */
    public Function<MQBroadcastEvent, Void> getEventProcessor(){
        // Posts through GlobalEventManager.get(), the SYNC bus, so subscribers run on the JMS
        // delivery thread before onMessage returns.
        return (MQBroadcastEvent event) -> {
            GlobalEventManager.get().postEvent(event);
            return null;
        };
    }

    /**
     *
     * @param message the received MQ message
     * @param onEvent callback applied to events that did not originate from this client
     */
    private void onMessage(Message message, Function<MQBroadcastEvent, Void> onEvent) {
        LOGGER.debug("Message arrived on the MQ Bus {}, getting ready to publish on Global Event bus..", message);

        if(message instanceof  TextMessage){
                try {
                    String msgJson = ((TextMessage)message).getText();

                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(msgJson).getAsJsonObject();
                    // An envelope missing either member, for example {"eventName":"TaskEvent"}, is
                    // logged and dropped.
                    if(jsonObject.get("eventName") == null || jsonObject.get("payload") == null ){
                        LOGGER.error("Received malformed MQ Message ");
                        return;
                    }

                    String eventName = jsonObject.get("eventName").getAsString();
                    // getAsString reads a string member, so the payload travels as JSON text
                    // nested in a string, and the factory parses it a second time.
                    String payload = jsonObject.get("payload").getAsString();

                    MQBroadcastEvent event = MQBroadcastEventFactory.createEvent(eventName, payload);

                    LOGGER.debug("Received MQ event of type {}", eventName);

                    // A payload made of the JSON text null makes readValue return null, and that
                    // case stops here.
                    if(event == null) return;

                    LOGGER.trace("Publishing on the local event Queue.");

                    // Process the event only if it's origin is different, otherwise it is just a loopback.
                    if(!event.getOriginId().equalsIgnoreCase(clientId)){
                        // Marking the event Remote before delivery is what stops the bus listener
                        // from sending it to the broker again.
                        event.setEventSource(MQBroadcastEvent.Source.Remote);
                        onEvent.apply(event);
                    }
                    else{
                        LOGGER.debug("Ignoring this event.. Origin Id is same as client id. ie this is a loopback. ");
                    }
                

                } catch (JMSException ex) {
                    LOGGER.error("Unable to extract eventname/payload from MQ message.", ex);
                }catch(MQBroadcastEventDeserializationException ex){
                    LOGGER.error("Failed to deserialize MQ event.", ex);
                }
        }
        else{
            // Bytes, object or map messages are rejected because the envelope is read only from
            // TextMessage text.
            LOGGER.error("Recieved MQ message is not a TextMessage as expected.  There may be a version mismatch. "
                    + "Please ensure that all clients and the server have been updated to be same/compatible version.");
        }

    }

}
