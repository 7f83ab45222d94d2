package com.dorrolia.df.cybertriage.options;

/**
 * Controller of the global settings panel in an options window. GlobalSettingsPanel keeps a
 * reference to it; the options window of this application is opened by ShowOptionsAction, which
 * passes none, so the controller has no members of its own.
 */
public final class GlobalSettingsOptionsPanelController {
}
