/*
 * Static helpers only: the private constructor stops instances, and silent runs a JMSAction,
 * catching any Exception and only logging it at debug level.
 */
package com.dorrolia.df.cybertriage.mq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the JMS code that talks to ActiveMQ.
 */
public final class ActiveMQUtils {

    private static final Logger log = LoggerFactory.getLogger(ActiveMQUtils.class);

    /**
     * A JMS call without a result, such as closing a producer, session or connection.
     */
    @FunctionalInterface
    public interface JMSAction {

        void run() throws Exception;
    }

    private ActiveMQUtils() {
    }

    /**
     * Runs the action and only logs a failure. Used for closing JMS resources in finally blocks,
     * where a failed close must neither hide the original error nor skip the closes that follow.
     */
    public static void silent(JMSAction action) {
        try {
            action.run();
        } catch (Exception ex) {
            // Checked and runtime exceptions both land here; Errors are not caught and still
            // propagate.
            log.debug("Ignoring error from JMS call", ex);
        }
    }
}
