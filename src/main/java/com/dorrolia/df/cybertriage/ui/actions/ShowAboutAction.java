/*
 * An "About" action that opens a new, non-resizable, always-on-top, application-modal window
 * showing AboutWindow each time it fires, with the branding logos as window icons.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.AboutWindow;
import com.dorrolia.df.cybertriage.Branding;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.action.Action;

public class ShowAboutAction extends Action {

    private final Node owner;

    public ShowAboutAction(Node owner) {
        super("About");
        
        ImageView imageView = new ImageView();
        // No image is set in code, so the "aboutIcon" style class is what can give this graphic
        // its picture.
        imageView.getStyleClass().add("aboutIcon");
        setGraphic(imageView);
        
        this.owner = owner;
        setEventHandler(t -> {

            // A fresh stage is built on every click; nothing is cached between invocations.
            Stage stage = new Stage();
            stage.setScene(new Scene(new AboutWindow()));
            stage.setTitle("Cyber Triage | About");
            stage.getIcons().addAll(Branding.getLogos());
            stage.setResizable(false);
            stage.setAlwaysOnTop(true);
            stage.toFront();
            // Closing brings the owner's window back to front, so the owner must still sit in a
            // scene whose window is a Stage at that moment.
            stage.setOnCloseRequest(event -> ((Stage) owner.getScene().getWindow()).toFront() );
            // JavaFX only accepts a modality before the stage is first shown, so this must stay
            // ahead of show().
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
        });

    }
}
