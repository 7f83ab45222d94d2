package com.dorrolia.df.cybertriage.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug helper with a method doing nothing but logging
 * the scope variables sent as variable args.
 * It can be added at strategic locations in the code.
 */
public class DebugHelper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DebugHelper.class);
    
    /**
     * Doing nothing 
     * @param objects - Scoped params
     */
    public void doNothing(Object... objects){
        // Logs at INFO, so calls left in place write to the normal logs.
        LOGGER.info("[Debug Helper - Doing Nothing ] Scope Params : {}", objects);        
    }
    
}
