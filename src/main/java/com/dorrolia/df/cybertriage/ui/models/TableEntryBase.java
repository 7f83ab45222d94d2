/*
 * Base for JavaFX table rows backed by a ThreatItem. A row is created knowing only the item's
 * record id and collection id. loadBackingThreatItem later attaches the item, copies its score and
 * sets the auto-flag state from the score's significance. Score, auto-flag, flag description and
 * correlation values are held in JavaFX properties so table cells can bind to them, and the
 * setters update those same properties.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TableEntryBase<T extends ThreatItem> implements ThreatBackedTableEntry<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TableEntryBase.class);

    private final SimpleBooleanProperty autoFlagged = new SimpleBooleanProperty();
    private final SimpleStringProperty autoFlaggedDescription = new SimpleStringProperty("");
    private final SimpleObjectProperty<CTScore> score = new SimpleObjectProperty<>();

    /**
     * Package-private so classes in this package can read them directly. Both show PENDING until
     * setGlobalCorrelation or setIncidentCorrelation replaces the text.
     */
    final SimpleStringProperty globalCorrelation = new SimpleStringProperty("PENDING");
    final SimpleStringProperty incidentCorrelation = new SimpleStringProperty("PENDING");

    /**
     * Null until loadBackingThreatItem accepts a matching item, even when the constructor was
     * given one.
     */
    private T backingItem;
    private final Long threatItemUUID;
    private final Long collectionId;

    /**
     * Creates a new TableEntry based on a ThreatItem
     *
     * @param backingItem The threat item backing the table entry.
     */
    protected TableEntryBase(T backingItem) {
        // Only the ids are taken from a non-null item. The item itself is not kept, and the score
        // stays unset until loadBackingThreatItem runs. A null item gives null ids and an UNKNOWN
        // score.
        if (Objects.nonNull(backingItem)) {
            this.threatItemUUID = backingItem.getRecordId();
            this.collectionId = backingItem.getCollectionId();
        } else {
            this.backingItem = null;
            threatItemUUID = null;
            collectionId = null;
            this.score.set(CTScore.UNKNOWN);
        }
    }

    @Override
    public Long getThreatUUID() {
        return this.threatItemUUID;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    @Override
    public boolean loadBackingThreatItem(T item) {
        // Accepts the item only if its record id equals the id captured at construction; on a
        // mismatch it logs a warning, returns false and leaves the row unchanged. On a match, a
        // NOTABLE or LIKELY_NOTABLE significance flags the row with the description of the
        // highest-scoring analysis result, and any other significance clears both flag and
        // description.
        if (this.threatItemUUID.equals(item.getRecordId())) {
        this.backingItem = item;
        CTScore backingItemScore = this.backingItem.getScore();
        this.setScore(backingItemScore);
        if (backingItemScore.getSignificance() == Score.Significance.NOTABLE
                || backingItemScore.getSignificance() == Score.Significance.LIKELY_NOTABLE) {
            String highestScoringResultDescription = ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(this.backingItem);
            autoFlagged.set(true);
            autoFlaggedDescription.set(highestScoringResultDescription);
        } else {
            autoFlaggedDescription.set("");
            autoFlagged.set(false);
        }
       return true;
        }
        else{
           LOGGER.warn("Table row load attempted for {} but UUID do not match incoming:{}", threatItemUUID, item.getRecordId());
           return false;
        }
    }

    @Override
    public T getBackingThreatItem() {
        return backingItem;
    }

    @Override
    public boolean isAutoFlagged() {
        return autoFlagged.get();
    }

    public final void setScore(CTScore _score) {
        score.set(_score);
    }

    public final CTScore getScore() {
        return score.get();
    }

    /**
     * True only for LIKELY_NOTABLE; a NOTABLE score does not count as suspicious here.
     */
    public final boolean isSuspicious() {
        return score.get().getSignificance() == Score.Significance.LIKELY_NOTABLE;
    }

    /**
     * @return Property for the score, for table use
     */
    public final SimpleObjectProperty<CTScore> scoreProperty() {
        return score;
    }

    /**
     * Keeps flag and description in step: null or empty text clears both, and any other text is
     * stored and turns the flag on. setAutoFlagged, by contrast, changes only the flag.
     */
    public void setAutoFlaggedDescription(String autoflagDescription) {
        if (Objects.isNull(autoflagDescription) || autoflagDescription.isEmpty()) {
            autoFlaggedDescription.set("");
            autoFlagged.set(false);
        } else {
            autoFlaggedDescription.set(autoflagDescription);
            autoFlagged.set(true);
        }
    }

    public ReadOnlyStringProperty autoFlaggedDescriptionProperty() {
        return autoFlaggedDescription;
    }

    public ReadOnlyStringProperty globalCorrelationProperty() {
        return globalCorrelation;
    }

    public ReadOnlyStringProperty incidentCorrelationProperty() {
        return incidentCorrelation;
    }

    public void setIncidentCorrelation(String inp) {
        incidentCorrelation.set(inp);
    }

    public void setGlobalCorrelation(String inp) {
        globalCorrelation.set(inp);
    }

    public SimpleBooleanProperty autoFlaggedProperty() {
        return autoFlagged;
    }

    @Override
    public void setAutoFlagged(boolean flagged) {
        autoFlagged.set(flagged);
    }
}
