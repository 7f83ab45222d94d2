/*
 * Renders a relative direction as its display string with a style-class icon. The icon sits left
 * of the text for incoming and right of it for outgoing. Any other direction, a null value or an
 * empty row clears text, tooltip and graphic.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.models.TableEntry;

import java.util.function.Supplier;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.IndexedCell;

/**
 * Cell which prints the relative direction of a result.
 * 
 * @param <X> 
 *        Data type that is being visualized
 */
public class DirectionCell<X extends TableEntry> extends AbstractCellFactory<X, RelativeDirection>{

    @Override
    void configureCell(IndexedCell<? extends RelativeDirection> cell, RelativeDirection direction, boolean empty, Supplier<X> supplier) {
         if ((direction != null) && (!empty)) {
            // Both cases take the text and icon style class from the enum constant itself, and
            // only the side of the graphic differs. Any other constant falls to the default branch
            // and renders blank.
            switch (direction) {
                case INCOMING:
                    cell.setText(direction.getDisplayString());
                    cell.setContentDisplay(ContentDisplay.LEFT);
                    cell.setGraphic(CSSImageView.withStyleClass(direction.getStyleClassName()));
                    break;
                case OUTGOING:
                    cell.setText(direction.getDisplayString());
                    cell.setContentDisplay(ContentDisplay.RIGHT);
                    cell.setGraphic(CSSImageView.withStyleClass(direction.getStyleClassName()));
                    break;
                default:
                    cell.setText(null);
                    cell.setTooltip(null);
                    cell.setGraphic(null);
                    break;
            }

        } else {
            cell.setGraphic(null);
            cell.setText(null);
            cell.setTooltip(null);
        }
    }
    
}
