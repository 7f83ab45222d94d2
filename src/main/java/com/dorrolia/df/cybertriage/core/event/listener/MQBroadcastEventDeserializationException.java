package com.dorrolia.df.cybertriage.core.event.listener;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Exception thrown when we ran into issues deserializing a JSON MQ event.
 *
 */
public class MQBroadcastEventDeserializationException extends CTBaseException{

    /**
     * Thrown by MQBroadcastEventFactory for an unknown event name and for JSON that Jackson cannot
     * map.
     */
    public MQBroadcastEventDeserializationException(String string) {
        super(string);
    }

    public MQBroadcastEventDeserializationException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }
}
