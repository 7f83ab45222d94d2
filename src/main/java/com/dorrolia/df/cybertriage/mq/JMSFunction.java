/*
 * Function from T to R whose apply may throw JMSException.
 */
package com.dorrolia.df.cybertriage.mq;

import javax.jms.JMSException;

@FunctionalInterface
public interface JMSFunction<T, R> {
    public R apply(T t) throws JMSException;
}
