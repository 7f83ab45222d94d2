package com.dorrolia.df.cybertriage;

/**
 * Callback for a component that can display all hosts on request.
 */
public interface AllHostsShower {

    public void showAllHosts();
}
