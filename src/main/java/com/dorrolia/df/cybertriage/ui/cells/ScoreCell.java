/*
 * Shows a score as a centred icon taken from the score's style class, with no text. For
 * TableEntryBase rows, a non-empty auto-flagged description becomes the tooltip.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;

import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreCell<X> extends AbstractCellFactory<X, CTScore> {

    private final boolean iconsOnly;

    public ScoreCell() {
        this(true);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ScoreCell.class.getName());

    public ScoreCell(boolean iconsOnly) {
        this.iconsOnly = iconsOnly;
    }

    @Override
    void configureCell(IndexedCell<? extends CTScore> cell, CTScore item, boolean empty, Supplier<X> cOverride) {
        cell.setAlignment(Pos.CENTER);
        if (empty || null == item) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
        } else {
            X entry = cOverride.get();
            // Rows of any other type get no tooltip from this method.
            if (entry instanceof TableEntryBase) {
                String ttStr = ((TableEntryBase<?>) entry).autoFlaggedDescriptionProperty().get();
                if (!ttStr.isEmpty()) {
                    cell.setTooltip(new Tooltip(ttStr));
                }
            }

            // A null or blank style class both mean no icon, since StringUtils treats them alike.
            if (StringUtils.isNotBlank(item.getStyleClass())) {
                cell.setGraphic(CSSImageView.withStyleClass(item.getStyleClass()));
            } else {
                cell.setGraphic(null);
            }
        }
    }
}
