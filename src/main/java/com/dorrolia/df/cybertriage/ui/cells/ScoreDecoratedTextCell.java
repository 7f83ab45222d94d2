/*
 * Shows a text label decorated with the icon of its paired score: the pair's key is the text and
 * the score's style class picks the icon.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class ScoreDecoratedTextCell<X> extends AbstractCellFactory<X, Pair<String, CTScore>> {

    @Override
    void configureCell(IndexedCell<? extends Pair<String, CTScore>> cell, Pair<String, CTScore> item, boolean empty, Supplier<X> cOverride) {
        if (empty || null == item) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
        } else {
            X entry = cOverride.get();
            // Only TableEntryBase rows carry an auto-flagged description.
            if (entry instanceof TableEntryBase) {
                String ttStr = ((TableEntryBase<?>) entry).autoFlaggedDescriptionProperty().get();
                if (!ttStr.isEmpty()) {
                    cell.setTooltip(new Tooltip(ttStr));
                }
            }

            // A blank style class leaves the text with no icon.
            if (StringUtils.isNotBlank(item.getValue().getStyleClass())) {
                cell.setGraphic(CSSImageView.withStyleClass(item.getValue().getStyleClass()));
            } else {
                cell.setGraphic(null);
            }
            cell.setText(item.getKey());
            // Set last, so the tooltip ends up showing the key text and replaces any auto-flagged
            // description set above.
            cell.setTooltip(new Tooltip(item.getKey()));
        }
    }
}
