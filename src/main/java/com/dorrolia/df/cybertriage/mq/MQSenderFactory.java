/*
 * Builds MQBroadcastEventSender instances from a connection factory, persistence flag and optional
 * time-to-live.
 */
package com.dorrolia.df.cybertriage.mq;

import java.util.Optional;

import javax.jms.ConnectionFactory;

public interface MQSenderFactory {
    MQBroadcastEventSender create(ConnectionFactory connectionFactory, boolean persistent, Optional<Integer> timeToLiveInSeconds);
}
