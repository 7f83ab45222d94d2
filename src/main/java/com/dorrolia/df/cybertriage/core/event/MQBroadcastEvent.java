package com.dorrolia.df.cybertriage.core.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.lang.management.ManagementFactory;

/**
 * Base class for all the objects that will be serialized onto the JMS queue.
 * These objects serves dual functions of trigger on global event manager and
 * also as JMS read/write payloads.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include= JsonTypeInfo.As.PROPERTY, property="type", use = JsonTypeInfo.Id.NAME)
public abstract class MQBroadcastEvent {
    /**
     * Local events may be published to the broker; Remote ones arrived from it and are relayed
     * only on the local bus.
     */
    public enum Source{
        Local,
        Remote
    }

    public enum Target{   // Use a concept of target so that the broadcast of received events can be tweaked if needed.
        Broadcast, // Target to trigger a broadcast for this event.
        Localcast; // Target to relay the event to the local bus ONLY... no re-broadcast.
    }


    /**
     * Defaults to Broadcast, so a new event goes to the broker unless set to Localcast.
     */
    private Target target = Target.Broadcast;
    private static final String LOCAL_NAME = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Same runtime-name-plus-start-time form as the topic listener's client id. The listener
     * compares the two to drop this JVM's own events coming back.
     */
    private String originId = LOCAL_NAME +  "-" +ManagementFactory.getRuntimeMXBean().getStartTime();
    private Source eventSource = Source.Local; // Marked Remote when received from the MQ queue.

    // Getters and Serialization related methods
    public Source getEventSource() {
        return eventSource;
    }

    public Target getTarget() {
        return target;
    }

    public final void setTarget(Target target) {
        this.target = target;
    }

    public final void setEventSource(Source src) {
        this.eventSource = src;
    }

    public String getOriginId() {
        return originId;
    }

    /**
     * Jackson sets this from the payload, so a received event keeps the sender's id instead of the
     * local default.
     */
    public void setOriginId(String clientId) {
        this.originId = clientId;
    }

    abstract public String getDestination();

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("MQBroadcaseEvent").add("Source", getEventSource()).
                add("Destination", getDestination()).
                add("Origin Id", getOriginId()).
                add("Target", getTarget()).
                toString();

    }


}
