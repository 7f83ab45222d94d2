/*
 * Checks that a popover first shown with no owner can be shown again from a window. On the FX
 * thread, the test opens a plain window, shows the popover with a null owner and hides it. It then
 * shows the popover again with the window as owner and records whether it is showing before
 * closing both.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.db.TestFx;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.netbeans.ProxyURLStreamHandlerFactory;

import org.junit.jupiter.api.Test;

/**
 * The popover window shown again after its first show.
 */
class PopoverStageTest {

    @Test
    void aPopoverFirstShownWithoutOwnerShowsAgainFromAWindow() throws Exception {
        // The window icons are read through NetBeans' nbresloc: URLs, as in the running platform.
        ProxyURLStreamHandlerFactory.register();
        TestFx.start();
        boolean showing = TestFx.onFx(() -> {
            Stage window = new Stage();
            window.setScene(new Scene(new StackPane()));
            window.show();
            PopoverStage popover = new PopoverStage("Recommended Items");
            popover.setContent(new Label("content"));
            // The first show has a null owner, and the later show with a real owner must still
            // bring up the stage.
            popover.show(null);
            popover.getPopoverStage().hide();
            popover.show(window);
            // The result is read before the cleanup below hides the popover stage.
            boolean shown = popover.getPopoverStage().isShowing();
            popover.getPopoverStage().hide();
            window.hide();
            return shown;
        });
        assertTrue(showing);
    }
}
