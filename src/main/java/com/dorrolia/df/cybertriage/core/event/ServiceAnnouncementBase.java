package com.dorrolia.df.cybertriage.core.event;

/**
 * Base class for Public Service Announcements that are globally relaed to all
 * service clients.
 *
 */
public abstract class ServiceAnnouncementBase extends MQBroadcastEvent {

    public static String TOPIC_NAME = "topic://publicServiceAnnouncements";

    @Override
    public final String getDestination(){
        return TOPIC_NAME;
    }
}
