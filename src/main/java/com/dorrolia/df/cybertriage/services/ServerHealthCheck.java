/*
 * Polls server health on each periodic call, records the result in global state, and alerts the
 * user on the FX thread when the connection goes from up to down.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ServerConnectionTestUtils;
import com.dorrolia.fx.utils.FXUtils;

import javafx.util.Pair;

public class ServerHealthCheck implements PeriodicExecTask {

    @Override
    public void execute() {
        Pair<Boolean, String> serverRunning = ServerConnectionTestUtils.getServerHealth();

        // Check if the previous connection state is connected
        boolean previousConnectionState = GlobalState.IsConnectedToServer();
        // The previous state has to be read before this update, or the change from connected to
        // disconnected could not be detected.
        GlobalState.setIsConnectedToServer(serverRunning.getKey());

        // Warn the user once when the server connection is lost
        // The application can run in un-expected state at this point
        if (serverRunning.getKey() == false && previousConnectionState) {
            // The dialog is built and shown on the FX application thread because JavaFX controls
            // must be created and shown there, not on the caller's thread.
            FXUtils.executeOnFxThread(
                    () -> {
                        DialogUtils.newExpandableAlert("Cyber Triage",
                                "Network Error",
                                "A network error was detected. Cyber Triage needs an active network connection with the Team server to function correctly. Please restart Cyber Triage after resolving the network issue to continue.",
                                null,
                                "Cyber Triage may behave erratically due to loss of network connection to the server. Please restart Cyber Triage to correct the issue.",
                                false
                        )
                                .show();
                    }
            );
        }
    }
}
