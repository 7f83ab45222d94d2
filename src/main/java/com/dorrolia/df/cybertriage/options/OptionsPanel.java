package com.dorrolia.df.cybertriage.options;

public interface OptionsPanel {

    /**
     * Saves all data before we leave the panel
     *
     * @return - if the form is validated
     */
    boolean validateAndSave();

    /**
     * is called just before the OptionsPanel is displayed
     */
    default void refresh() {
    }

    default boolean requiresRestart() {
        return false;
    }

    /**
     * Returns true only when the panel actually disabled its controls.
     */
    default boolean disablePanel() {
        return false;
    }
}
