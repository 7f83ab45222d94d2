/*
 * Picks a post-processor from a progress message's control type, creating a new instance on every
 * call and falling back to the no-op one.
 */
package com.dorrolia.df.cybertriage.core.ingest.postprocessor;

import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;

import java.util.Map;

public class PostProcessorFactory {

    public static PostProcessor getProcessor(Map<String, Object> progressProperties) {
        // The map must hold a non-null "controlMessage" value; its string form is parsed by
        // ControlMessageType.fromString.
        ControlMessageType controlMessageType = ControlMessageType.fromString(progressProperties.get("controlMessage").toString());
        PostProcessor processor;
        switch (controlMessageType) {
            case PARSING_LOG_COMPLETED -> processor = new EventLogsPostProcessor();
            case USER_LOGINS_COMPLETED -> processor = new LogonsPostProcessor();
            default -> processor = new DefaultPostProcessor();
        }
        return processor;
    }
}
