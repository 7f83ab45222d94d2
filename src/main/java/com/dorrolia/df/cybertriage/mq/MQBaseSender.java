/*
 * Base for senders that deliver one message per call to a queue. internalSend opens a fresh
 * connection, session and producer for each message, applies the delivery mode and optional
 * time-to-live, lets the caller build the message from the live session, sends it, and then closes
 * producer, session and connection in reverse order of creation.
 */
package com.dorrolia.df.cybertriage.mq;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MQBaseSender<T> implements MQSender<T> {

    private final static Logger log = LoggerFactory.getLogger(MQBaseSender.class);

    protected void internalSend(final ConnectionFactory connectionFactory,
                                boolean persistent,
                                Optional<Integer> timeToLiveInSeconds,
                                final JMSFunction<Session, Message> messageCreator,
                                final String destination) throws JMSException {
        // A null Optional is accepted and treated like an empty one, so no time-to-live is set.
        if (null == timeToLiveInSeconds) {
            timeToLiveInSeconds = Optional.empty();
        }
        final Connection connection = connectionFactory.createConnection();
        connection.start();
        try {
            final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                final MessageProducer messageProducer = session.createProducer(
                        ActiveMQDestination.createDestination(destination, ActiveMQDestination.QUEUE_TYPE));
                try {
                    messageProducer.setDeliveryMode(persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
                    if (timeToLiveInSeconds.isPresent()) {
                        // The producer takes milliseconds, so 30 seconds becomes 30000; when
                        // absent, the producer keeps its default.
                        messageProducer.setTimeToLive(TimeUnit.SECONDS.toMillis(timeToLiveInSeconds.get()));
                    }
                    // The message is built by the callback from the same session that sends it; a
                    // JMSException it throws skips the send and still runs every close below.
                    final Message message = messageCreator.apply(session);
                    messageProducer.send(message);
                    log.trace("Message posted on the MQ {} {}", destination, message);
                } finally {
                    // Each close sits in its own finally block, so the session and connection are
                    // closed even when an earlier step throws.
                    ActiveMQUtils.silent(() -> messageProducer.close());
                }
            } finally {
                ActiveMQUtils.silent(() -> session.close());
            }
        } finally {
            ActiveMQUtils.silent(() -> connection.close());
        }
    }
}
