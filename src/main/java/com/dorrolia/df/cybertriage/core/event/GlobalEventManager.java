package com.dorrolia.df.cybertriage.core.event;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.utils.ExecutorFactory;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eventbus wrapper to get dispatch events within a JVM.
 *
 */
public class GlobalEventManager {

    public enum Type {
        SYNC, // Use the calling thread to callback on event publications
        ASYNC // Use the dispatcher thread for callbacks.
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalEventManager.class);

    @GuardedBy("GlobalEventManager.class")
    private final EventBus globalEventBus;

    /**
     * Posts an event on the global event bus.
     */
    public final void postEvent(Object eventObject) {
        LOGGER.trace("Posting {} on the Global Event bus.", eventObject);
        // With the SYNC bus, subscribers run on the posting thread. With ASYNC, they run on the
        // dispatcher executor. An event with no subscriber reaches DeadEventHandler as a
        // DeadEvent.
        globalEventBus.post(eventObject);
    }

    /**
     * Register an object to subscribe to events on the global event bus.
     * @param subscriberObject The subscriber to register.
     */
    public final void registerEventSubscriber(Object subscriberObject) {
        LOGGER.trace("Register Event Subscriber {} on the Global Event bus.", subscriberObject);
        // Guava selects @Subscribe methods by parameter type, so a handler for a supertype also
        // receives every subtype posted.
        globalEventBus.register(subscriberObject);
    }

    /**
     * Un-register an object to unsubscribe to events on the global event bus.
     * @param subscriberObject The subscriber to un-register.
     */
    public final void unregisterEventSubscriber(Object subscriberObject) {
        LOGGER.trace("Unregister Event Subscriber {} on the Global Event bus.", subscriberObject);
        try{
            // Guava throws IllegalArgumentException for an object that is not registered. It is
            // logged here, so a repeated unregister only produces an error line.
            globalEventBus.unregister(subscriberObject);
        }
        catch(IllegalStateException | IllegalArgumentException ex){
            LOGGER.error("{} is not registered. unsuccessful deregistration ", subscriberObject);
        }

    }

    /**
     * Escape hatch for anyone who wants to do something nuts.
     *
     * @return the global eventbus for the virtual machine.
     */
    public EventBus getEventBus() {
        return globalEventBus;
    }

    /**
     * Private; instances come only from Holder, one per static getter.
     */
    private GlobalEventManager(Type type) {
        if (type == Type.ASYNC ) {
            globalEventBus = new AsyncEventBus(GlobalEventManager.class.getSimpleName(),
                                               ExecutorFactory.getEventDispatcherExecutor());
        } else {
            globalEventBus = new EventBus(GlobalEventManager.class.getSimpleName());
        }

        // Each bus gets its own dead-event handler, which holds a reference to this manager as an
        // inner-class instance.
        registerEventSubscriber(new DeadEventHandler());
    }

    /**
     *
     * @return A singleton instance of the global event manager.
     */
    public static GlobalEventManager get() {
        LOGGER.trace("Returning singleton instance of the Global Event Manager");
        return Holder.INSTANCE;
    }

    public static GlobalEventManager getAsync() {
        LOGGER.trace("Returning singleton instance of the ASYNC Global Event Manager");

        return Holder.ASYNC_INSTANCE;
    }

    public static GlobalEventManager getUIAsync() {
        LOGGER.trace("Returning singleton instance of the ASYNC Global Event Manager");

        return Holder.UI_ASYNC_INSTANCE;
    }

    /**
     * The JVM initialises this class, thread-safely, on the first call to get, getAsync or
     * getUIAsync, creating all three managers at once.
     */
    private static class Holder {

        private final static GlobalEventManager ASYNC_INSTANCE = new GlobalEventManager(Type.ASYNC);
        private final static GlobalEventManager INSTANCE = new GlobalEventManager(Type.SYNC);
        /**
         * Same type as ASYNC_INSTANCE but a separate bus: subscribers of one never see events
         * posted on the other.
         */
        private final static GlobalEventManager UI_ASYNC_INSTANCE = new GlobalEventManager(Type.ASYNC);

    }

    /**
     * The DeadEventHandler class wraps the dependency on com.google.common.eventbus.DeadEvent.
     * Use Subscribe for an (unregistered) source to help show up incorrect use of the dispatch bus.
     */
    public class DeadEventHandler {

        private final Logger logger = LoggerFactory.getLogger(DeadEventHandler.class);

        @Subscribe
        public void handleDeadEvents(DeadEvent deadEvent) {
            // Only development builds log dead events; other build types drop them silently.
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
                // Log a warning about the dead event just incase someone has typo'd a class
                // or changed the domain object name but not updated all the code accordingly.
                switch (deadEvent.getEvent().getClass().getName()) {
                    // This is so we don't spam the log messages when having no subscribers
                    // is the normal thing and not the error condition triggering this code
                    case "com.dorrolia.df.cybertriage.core.event.session.NewItemIngestedEvent":
                    case "com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent":
                    case "com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent":
                        // Matched by literal class name, so moving or renaming one of these events
                        // brings its warning back.
                        break;
                    default:
                        logger.warn("Event received: {}. No subscribers found. Details:  {}",
                                deadEvent.getEvent().getClass().getName(), deadEvent.getEvent());
                        break;

                }
            }
        }
    }
}
