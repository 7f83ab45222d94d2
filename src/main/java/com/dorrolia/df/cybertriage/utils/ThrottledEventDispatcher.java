/*
 * Posts events to an EventBus through the throttling of ThrottledTaskProcessor. Each dispatch
 * wraps the event in a Runnable under the default key, so of several events sent within one delay
 * window only the last is posted. The bus is set separately and read when the task runs.
 */
package com.dorrolia.df.cybertriage.utils;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts events on the event bus after a throttling delay.
 *
 * @param <T>
 */
public class ThrottledEventDispatcher<T> extends ThrottledTaskProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottledEventDispatcher.class.getName());

    /**
     * Stays null until setEventBus; events dispatched while it is null are logged and dropped.
     */
    private EventBus eventBus;

    /**
     * Creates a new dispatcher that posts events after 'delay' milliseconds.
     *
     * @param delay
     * @param name Name of the throttled service
     */
    public ThrottledEventDispatcher(long delay, String name) {
        super(delay, name);
    }

    /**
     * Dispatches the task provided. 
     *
     * @param event
     */
    public void dispatch(final T event) {
        // Every event shares one key, so a newer event replaces a pending older one instead of
        // queuing behind it.
        super.dispatch(() -> {
            // Checked when the task runs, not at dispatch, so a bus set before the delay ends
            // still receives the event.
            if (Objects.nonNull(getEventBus())) {
                getEventBus().post(event);
                LOGGER.debug("Posting event on bus.. ", event);
            }
            else 
                LOGGER.error("Event bus is NULL. No events will be posted.");
        });
    }

    /**
     * @return the eventBus
     */
    EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @param eventBus the eventBus to set
     */
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
}
