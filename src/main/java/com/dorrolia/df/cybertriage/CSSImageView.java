/*
 * Wraps an empty ImageView whose picture comes entirely from the CSS style class it is given, so
 * icons can be swapped through the stylesheet.
 */
package com.dorrolia.df.cybertriage;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;

import org.controlsfx.tools.Duplicatable;

public class CSSImageView extends Parent implements Duplicatable<CSSImageView> {

    private final String styleClass;

    public static Node withStyleClass(String styleClass) {
        return new CSSImageView(styleClass);
    }

    private CSSImageView(String styleClass) {
        this.styleClass = styleClass;
        ImageView imageView = new ImageView();
        imageView.getStyleClass().add(styleClass);
        getChildren().add(imageView);
    }

    /**
     * Fixes the fit size so the CSS image is scaled to width by height instead of its natural
     * size.
     */
    private CSSImageView(String styleClass, double width, double height) {
        this.styleClass = styleClass;
        ImageView imageView = new ImageView();
        imageView.getStyleClass().add(styleClass);
        imageView.setFitHeight(height);
        imageView.setFitWidth(width);
        getChildren().add(imageView);
    }

    /**
     * Gives ControlsFX a fresh node wherever the graphic is needed again, because a JavaFX Node
     * can have only one parent.
     */
    @Override
    public CSSImageView duplicate() {
        CSSImageView result = new CSSImageView(styleClass);
        return result;
    }

    public static Node withStyleClass(String styleClass, double width, double height) {
        return new CSSImageView(styleClass, width, height);
    }
}
