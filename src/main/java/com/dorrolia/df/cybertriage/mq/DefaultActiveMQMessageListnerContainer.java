/*
 * Keeps one shared JMS connection, created and started by the first getInstance call that supplies
 * a factory, and attaches message listeners to topics over it, each in its own auto-acknowledging
 * session that is returned to the caller. Run on its own thread, the container blocks until
 * shutdown releases a one-count latch. The no-argument getInstance throws IllegalStateException
 * until the factory form has succeeded.
 */
package com.dorrolia.df.cybertriage.mq;

import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultActiveMQMessageListnerContainer implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultActiveMQMessageListnerContainer.class);

    private final CountDownLatch latch = new CountDownLatch(1);

    private final ConnectionFactory connectionFactory;

    final Connection connection;

    /**
     * Volatile so the double-checked lookup in getInstance sees a completely constructed container
     * without taking the lock.
     */
    private static volatile DefaultActiveMQMessageListnerContainer instance = null;

    /**
     * Once created, later calls return the same container and ignore their factory argument; if
     * opening or starting the connection throws, nothing is stored and the next call tries again.
     */
    public static DefaultActiveMQMessageListnerContainer getInstance(ConnectionFactory connectionFactory) throws JMSException {
        DefaultActiveMQMessageListnerContainer ret = instance;
        if (ret == null) {
            synchronized (DefaultActiveMQMessageListnerContainer.class) {
                ret = instance;
                if (ret == null) {
                    ret = new DefaultActiveMQMessageListnerContainer(connectionFactory);
                    instance = ret;
                }
            }
        }
        return ret;
    }

    public static DefaultActiveMQMessageListnerContainer getInstance() {
        DefaultActiveMQMessageListnerContainer ret = instance;
        if (ret == null) {
            throw new IllegalStateException("Instance unavailable, please initialize with connection factory first");
        }
        return instance;
    }

    private DefaultActiveMQMessageListnerContainer(ConnectionFactory connectionFactory) throws JMSException {
        this.connectionFactory = connectionFactory;
        this.connection = this.connectionFactory.createConnection();
        connection.start();
    }

    /**
     * Counting the latch down first releases the thread waiting in run even if stopping the
     * connection throws.
     */
    public void shutdown() {
        LOGGER.info("Shutdown called on container. Cleanup ...");
        try {
            latch.countDown();
            connection.stop();
        } catch (JMSException e) {
            LOGGER.error("Error in JMQ shutdown ", e);
        }
    }

    /**
     * Returns null when any JMS call fails; the error is only logged.
     */
    public Session registerMQListener(final String destination, final MessageListener listener) {
        LOGGER.info("Registering MQ Listener {}", listener);
        try {
            // activemq specific logic, may not be ideal ...
            ActiveMQDestination dest = ActiveMQDestination.createDestination(destination, ActiveMQDestination.TOPIC_TYPE);

            // there needs to be one session per listener.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // An empty selector means no filtering; noLocal true drops messages published through
            // this same connection.
            MessageConsumer consumer = session.createConsumer(dest, "", true);
            consumer.setMessageListener(listener);
            return session;
        } catch (JMSException ex) {
            LOGGER.error("JMS Exception occurred", ex);
        }
        return null;
    }

    @Override
    public void run() {
        LOGGER.info("Starting the Container thread.");
        try {
            LOGGER.info("waiting on the latch.");
            // An interrupt ends the wait early and is only logged.
            latch.await();
            LOGGER.info("exiting the container");
        } catch (InterruptedException ex) {
            LOGGER.error("Latch Interrupted", ex);
        }
    }
}
