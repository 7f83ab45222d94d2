package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.Branding;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A titled window that shows one content node above the window it is opened from. The stage is
 * made once and reused; its owner is the window given to the first show.
 */
public class PopoverStage {

    private final Stage popoverStage = new Stage();
    private final StackPane root = new StackPane();
    private boolean ownerSet = false;

    public PopoverStage(String title) {
        popoverStage.setTitle(title);
        popoverStage.getIcons().setAll(Branding.getLogos());
        popoverStage.setScene(new Scene(root));
    }

    public Stage getPopoverStage() {
        return popoverStage;
    }

    /**
     * The root of the window's scene, which holds the content.
     */
    public StackPane getRoot() {
        return root;
    }

    /**
     * Replaces the content of the window.
     */
    public void setContent(Node content) {
        root.getChildren().setAll(content);
    }

    /**
     * Shows the window in front of the owner. The owner can only be set before the first show, so
     * later owners are ignored.
     */
    public void show(Window owner) {
        if (!ownerSet && owner != null) {
            popoverStage.initOwner(owner);
        }
        ownerSet = true;
        popoverStage.sizeToScene();
        popoverStage.show();
        popoverStage.toFront();
    }
}
