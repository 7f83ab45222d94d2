/*
 * Marks a launch failure caused by opening the local database; it adds no state.
 */
package com.dorrolia.df.cybertriage.services;

public class DatabaseInitializationException extends ServiceLaunchException {
    public DatabaseInitializationException(String string) {
        super(string);
    }

    public DatabaseInitializationException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }
}
