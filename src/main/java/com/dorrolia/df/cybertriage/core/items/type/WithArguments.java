package com.dorrolia.df.cybertriage.core.items.type;

import java.util.Optional;

/**
 * This is an interface for the object that has arguments.
 * 
 */
public interface WithArguments {
    /**
     * Get the contextual info about the object.
     * @return Arguments associated with this object.
     */
    Optional<String> getArguments();
}
