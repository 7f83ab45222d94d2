/*
 * Forms the abstract base for summary tabs, which are VBoxes that also publish inter-component
 * events. On refresh the caller runs setNewDataAvailable and then load. The nested cell factory
 * draws a logon group's score icon beside a user name.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.fx.event.InterComponentEventPublisher;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the summary tabs that ContentView puts in front of a content's detail listing. A
 * subclass is the fx:root (a VBox) and controller of its own FXML, fills itself in load() and
 * names its tab through getTabName().
 */
public abstract class AbstractSummaryView extends VBox implements InterComponentEventPublisher {

    /**
     * Loads the summary of the given collection. Called every time the content is selected.
     */
    abstract void load(Collection collection, Incident incident, DataProvider dataprovider);

    /**
     * Called before load() when the view is refreshed, so a view that caches its data reloads it.
     */
    abstract void setNewDataAvailable();

    /**
     * Text of the tab that shows this view.
     */
    abstract String getTabName();

    /**
     * Cell factory for user name columns of logon group tables: the text with the icon of the
     * group's score in front of it. A group without a score shows as UNKNOWN, and a score with a
     * blank style class shows no icon.
     */
    static class GroupedScoreCellFactory implements Callback<TableColumn<LogonSessionGroup, String>, TableCell<LogonSessionGroup, String>> {

        @Override
        public TableCell<LogonSessionGroup, String> call(TableColumn<LogonSessionGroup, String> column) {
            // Every cell that is created has this behaviour; cells are reused across rows, so
            // updateItem must set or clear every visual state each time.
            return new TableCell<LogonSessionGroup, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // The column's value is only the name text, so the score is read from the
                    // row's item; the row may be missing while the cell is not yet attached.
                    LogonSessionGroup group = getTableRow() == null ? null : getTableRow().getItem();
                    // Text, graphic and tooltip are all cleared, so a reused cell keeps nothing
                    // from the row it showed before.
                    if (empty || StringUtils.isBlank(item) || group == null) {
                        setTooltip(null);
                        setGraphic(null);
                        setText(null);
                        return;
                    }
                    // A group without a score is drawn with the UNKNOWN score instead of failing.
                    CTScore score = group.getScore() != null ? group.getScore() : CTScore.UNKNOWN;
                    // A fresh image view is made on each update, because a node can belong to only
                    // one parent.
                    setGraphic(StringUtils.isNotBlank(score.getStyleClass()) ? CSSImageView.withStyleClass(score.getStyleClass()) : null);
                    setText(item);
                }
            };
        }
    }
}
