/*
 * Renders a text label with a score icon and adds a second icon from the row's backing threat item
 * when that item has a style class. The pair's key is the text and its score gives the first
 * icon's style class. The row entry, fetched through the supplier, supplies an auto-flagged
 * tooltip and the threat item. When both style classes exist, the icons sit side by side in an
 * HBox, indented for files that are not the current folder.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class MultiGraphicTextCell<X> extends AbstractCellFactory<X, Pair<String, CTScore>> {

    @Override
    void configureCell(IndexedCell<? extends Pair<String, CTScore>> cell, Pair<String, CTScore> item, boolean empty, Supplier<X> cOverride1) {
        if (empty || null == item) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
            return;
        }

        String backingItemStyleClass = null;
        // The supplier yields the row object behind this cell; only TableEntryBase rows contribute
        // a tooltip or a second icon.
        X entry = cOverride1.get();
        ThreatItem ti = null;
        if (entry instanceof TableEntryBase) {
            String ttStr = ((TableEntryBase<?>) entry).autoFlaggedDescriptionProperty().get();
            if (!ttStr.isEmpty()) {
                cell.setTooltip(new Tooltip(ttStr));
            }
            // The cast expects the backing item of a TableEntryBase row to be a ThreatItem; any
            // other type throws ClassCastException here.
            ti = (ThreatItem) ((TableEntryBase<?>) entry).getBackingThreatItem();

            if (Objects.nonNull(ti)) {
                backingItemStyleClass = (ti).getStyleClass();
            }
        }

        if (StringUtils.isNotBlank(item.getValue().getStyleClass())) {
            if (Objects.isNull(backingItemStyleClass)) {
                // With no backing style class the score icon is set directly, without a box.
                cell.setGraphic(CSSImageView.withStyleClass(item.getValue().getStyleClass()));
            } else {
                HBox graphicBox = new HBox();
                graphicBox.setSpacing(5);
                // A CTFileAdapter that is not the current folder gets a 30-pixel left inset, which
                // sets it apart from the current-folder row.
                if ((ti instanceof CTFileAdapter) && !((CTFileAdapter) ti).isCurrentFolder()) {
                    graphicBox.setPadding(new Insets(0, 0, 0, 30));
                }
                graphicBox.getChildren().add(CSSImageView.withStyleClass(item.getValue().getStyleClass()));
                graphicBox.getChildren().add(CSSImageView.withStyleClass(backingItemStyleClass));

                cell.setGraphic(graphicBox);
            }
        } else {
            // A blank score style class means no icon at all, even when the backing item has a
            // style class of its own.
            cell.setGraphic(null);
        }

        cell.setText(item.getKey());

    }
}
