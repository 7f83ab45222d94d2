/*
 * Lets an implementation receive the SessionShower it reports to.
 */
package com.dorrolia.df.cybertriage;

interface SessionChooser {

    public void setOwner(SessionShower owner);
}
