/*
 * Contract for sending one message of type T.
 */
package com.dorrolia.df.cybertriage.mq;

public interface MQSender<T> {
    void send(T message);
}
