/*
 * Contract for views that can clear their filters through one reset call.
 */
package com.dorrolia.df.cybertriage.ui.views;

public interface FilterView {

    void resetFilters();
}
