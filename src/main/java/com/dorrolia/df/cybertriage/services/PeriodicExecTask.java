/*
 * A unit of work run on each pass of the periodic service.
 */
package com.dorrolia.df.cybertriage.services;

public interface PeriodicExecTask {
    public void execute();
}
