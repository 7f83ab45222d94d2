/*
 * Drives the host-name list dialog with synthetic key events on the FX thread. A runnable queued
 * before showDialog keeps re-queuing itself until a window is showing. It then pastes a comma list
 * from the system clipboard, fires OK once while a line still holds a space, fixes that line by
 * keyboard, and fires OK again. Two futures carry the refusal and the dialog's result back to the
 * test thread.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.db.TestFx;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dialog of the new host wizard for a list of host names: a pasted comma list becomes lines,
 * OK stays refused while a line holds a space, and the result is the distinct names.
 */
class HostNameTextAreaDialogTest {

    @BeforeAll
    static void start() {
        TestFx.start();
    }

    /**
     * Builds a KEY_PRESSED event; the shortcut flag is passed as the control-down modifier.
     */
    private static void press(Node area, KeyCode code, boolean shift, boolean shortcut) {
        area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, shortcut, false, false));
    }

    /**
     * Fires one KEY_TYPED event per character, as if the text were typed.
     */
    private static void type(Node area, String text) {
        for (char c : text.toCharArray()) {
            area.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
        }
    }

    @Test
    void aPastedListIsCheckedLineByLine() throws Exception {
        CompletableFuture<Optional<String>> result = new CompletableFuture<>();
        CompletableFuture<Boolean> refusedOnce = new CompletableFuture<>();
        // Both the dialog and the key events run on the FX thread.
        Platform.runLater(() -> {
            HostNameTextAreaDialog dialog = new HostNameTextAreaDialog("alpha, bad name", null);
            // Queued before showDialog runs, so it can only act once the dialog is open and the FX
            // queue is processed.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Optional<Window> shown = Window.getWindows().stream().filter(Window::isShowing).findFirst();
                    // Re-queues itself until a window is showing, because the dialog may not be
                    // visible on the first pass.
                    if (shown.isEmpty()) {
                        Platform.runLater(this);
                        return;
                    }
                    DialogPane pane = (DialogPane) shown.get().getScene().getRoot();
                    Node area = pane.lookup(".hostname-textarea");
                    Button ok = (Button) pane.lookupButton(ButtonType.OK);
                    ClipboardContent pasted = new ClipboardContent();
                    // The clipboard holds a comma, a newline, a repeated "alpha" and a name padded
                    // with spaces.
                    pasted.putString("gamma,alpha\n delta ");
                    Clipboard.getSystemClipboard().setContent(pasted);
                    press(area, KeyCode.V, false, true);

                    ok.fire();
                    // Records whether the dialog is still open right after OK; "bad name" holds a
                    // space, so it should be.
                    refusedOnce.complete(shown.get().isShowing());

                    // replace "bad name" (the second line) and confirm
                    press(area, KeyCode.HOME, false, true);
                    press(area, KeyCode.DOWN, false, false);
                    press(area, KeyCode.END, true, false);
                    type(area, "beta");
                    ok.fire();
                }
            });
            // Completes with the dialog's return value once the dialog closes.
            result.complete(dialog.showDialog());
        });
        assertTrue(refusedOnce.get(30, TimeUnit.SECONDS), "OK closed the dialog although a name held a space");
        // Worked case: the lines alpha, beta, gamma, alpha and " delta " reduce to the distinct
        // names "alpha,beta,gamma,delta". The repeated alpha is dropped and the spaces around
        // delta do not count as a space within the name.
        assertEquals(Optional.of("alpha,beta,gamma,delta"), result.get(30, TimeUnit.SECONDS));
    }
}
