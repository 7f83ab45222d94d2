/*
 * Builds a pooled JMS ConnectionFactory from ActiveMQConfig: the configured broker URL is turned
 * into a client connect URL, an ActiveMQConnectionFactory is created for it, and a
 * PooledConnectionFactory wraps it. getConnectionFactory returns that one pooled instance for
 * every caller.
 */
package com.dorrolia.df.cybertriage.mq;

import com.dorrolia.df.cybertriage.core.config.ActiveMQConfig;

import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client connection factory for the broker embedded by MessageQueueBundle. The senders open a
 * connection per message, so connections are pooled.
 */
public class SimpleConnectionFactory {

    private static final Logger log = LoggerFactory.getLogger(SimpleConnectionFactory.class);

    private final PooledConnectionFactory connectionFactory;

    public SimpleConnectionFactory(ActiveMQConfig config) {
        // The listen address from the config may not be connectable, so it is rewritten before the
        // client factory is created.
        String connectUrl = toConnectUrl(config.brokerUrl);
        log.info("Connecting to the activeMq broker at {}", connectUrl);
        ActiveMQConnectionFactory realConnectionFactory = new ActiveMQConnectionFactory(connectUrl);
        connectionFactory = new PooledConnectionFactory();
        // Connections taken from the pool are served by the real factory underneath.
        connectionFactory.setConnectionFactory(realConnectionFactory);
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * The broker URL is the address the broker listens on, e.g. nio://0.0.0.0:61616. A wildcard
     * host cannot be connected to everywhere, so it becomes localhost, the broker being in this
     * process. Listener options in the query are broker-side and are left out.
     */
    static String toConnectUrl(String brokerUrl) {
        try {
            URI uri = new URI(brokerUrl);
            String host = uri.getHost();
            if (host == null) {
                return brokerUrl;
            }
            // Both bracketed and bare forms of the IPv6 wildcard are checked, alongside the IPv4
            // one.
            if (host.equals("0.0.0.0") || host.equals("::") || host.equals("[::]")) {
                host = "localhost";
            }
            return new URI(uri.getScheme(), null, host, uri.getPort(), null, null, null).toString();
        } catch (URISyntaxException ex) {
            log.warn("Broker URL {} is not a URI, using it as it is", brokerUrl);
            return brokerUrl;
        }
    }
}
