/*
 * Bridges an in-process event bus to the MQ broker: once registered on a bus, an instance receives
 * each MQBroadcastEvent posted there and passes locally created broadcast events to the MQSender.
 */
package com.dorrolia.df.cybertriage.core.event.listener;

import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.mq.MQSender;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for MQBroadcastEvents on the global event bus and submits to the MQ
 * brokder for global broadcast/publication.
 *
 */
public class MQBroadcastEventBusListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(MQBroadcastEventBusListener.class);
    private final MQSender sender;

    public MQBroadcastEventBusListener(MQSender sender){
        this.sender = sender;
    }

    @Subscribe
    public void handleMQBroadcastEvent(MQBroadcastEvent event){
        try{
            LOGGER.debug("Global event bus received {}, getting ready to publish on MQ Bus", event);
            // Only events with source Local and target Broadcast are sent, so events that the
            // topic listener marked Remote are not published again, and Localcast events stay on
            // the local bus.
            if(event.getEventSource()== MQBroadcastEvent.Source.Local &&
                    event.getTarget() == MQBroadcastEvent.Target.Broadcast)
                sender.send(event);
        }
        catch(Exception ex){
            // A failure while sending is logged with the event and not rethrown.
            LOGGER.error("handleMQBroadcastEvent error Event {}", event, ex);
        }
    }

}
