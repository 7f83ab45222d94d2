/*
 * Base for background JavaFX tasks that report to a launch status screen. The constructor captures
 * the screen together with its wizard container and window. Each reporting helper forwards to that
 * screen and does nothing when the task was built with null, so subclasses can call them
 * unconditionally. printTrace combines these helpers with logging to show an error, and optionally
 * its stack trace, in the progress output.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import java.util.Objects;

import javafx.concurrent.Task;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HomeBaseTask<T> extends Task<T>{
    
    private final static Logger LOGGER = LoggerFactory.getLogger(
            CreateSessionTask.class);
    private final Window window;
    private final WizardContainer wizardContainer;
    private final LaunchStatusScreen ss;
    
    /**
     * With a null screen all three fields stay null, so getWindow, getWizardContainer and
     * getLaunchStatusScreen then return null too.
     */
    protected HomeBaseTask(LaunchStatusScreen statusScreenRef){
        if (statusScreenRef != null) {
            ss = statusScreenRef;
            this.wizardContainer = statusScreenRef.getWizardContainer();
            this.window = statusScreenRef.getWindow();
        }
        else {
            ss = null;
            this.wizardContainer = null;
            this.window = null;
        }
    }
    public void updateProgressMessage(String message, boolean newLine) {
        if (ss != null) {
            ss.updateProgressMessage(message, newLine);
        }
    }

    public void displayErrorMessage(String message) {
        if (ss != null) {
            // The session is invalidated before the message is shown.
            ss.invalidateSession();
            ss.displayErrorMessage(message);
        }
    }

    public void updateStatusMessage(String message) {
        if (ss != null) {
            ss.updateStatusMessage(message);
        }
    }

    public void updateUserOptionsMessage(String message) {
        if (ss != null) {
            ss.updateUserOptionsMessage(message);
        }
    }

    public void updateProgressComplete() {
        if (ss != null) {
            ss.stopProgressBar();
            // Stops the progress bar and sets the navigation buttons. Within this class only this
            // path passes true as the fourth flag, while toggleNavButtons always passes false.
            ss.toggleNavButtons(false, false, false, true);
        }
    }

    protected void disableCancelButton() {
        if (ss != null) {
            ss.disableCancelButton(true);
        }
    }

    protected void enableCancelButton() {
        if (ss != null) {
            ss.disableCancelButton(false);
        }
    }

    protected void toggleNavButtons(boolean cancelButton, boolean backButton,
            boolean homeButton) {
        if (ss != null) {
            ss.toggleNavButtons(cancelButton, backButton, homeButton, false);
        }
    }

    protected Window getWindow() {
        return window;
    }

    protected WizardContainer getWizardContainer() {
        return wizardContainer;
    }

    /**
     * A blank title or reason is left out of the progress output, but both are still logged. With
     * an exception, two spacer lines and a "Trace:" label come before the full stack trace, which
     * is also logged.
     */
    protected void printTrace(String titleMessage, String reasonMessage, 
            Throwable ex) {
        if (StringUtils.isNotBlank(titleMessage)) {
            updateProgressMessage(titleMessage, true);
        }
        if (StringUtils.isNotBlank(reasonMessage)) {
            updateProgressMessage(reasonMessage, true);
        }
        LOGGER.error("{} - {}", titleMessage, reasonMessage);
        if (Objects.nonNull(ex)) {
            updateProgressMessage(" ", true);
            updateProgressMessage(" ", true);
            updateProgressMessage("Trace: ", true);
            updateProgressMessage(ExceptionUtils.getStackTrace(ex), true);
            LOGGER.error("Trace", ex);
        }
    }

    protected LaunchStatusScreen getLaunchStatusScreen() {
        return ss;
    }
    
} // End abstract class HomeBaseTask
