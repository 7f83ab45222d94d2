/*
 * Holds one correlation signature computed for an item as an immutable value. It carries the
 * signature type, the signature string, the incident, collection and item ids it came from,
 * optional score significance and priority, and two flags. SignatureGenerator builds these entries
 * and always passes null for significance and priority. The flags record whether the item's score
 * should be ignored and whether the entry is read-only.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.google.common.base.MoreObjects;

import org.sleuthkit.datamodel.Score;

/**
 *  Encapsulates a correlation signature entry for an item.
 */
public class SignatureEntry {
    private final  SignatureType signatureType;
    /**
     * The signature value used for matching. It is not always a digest: SignatureGenerator stores
     * an MD5, a normalized path or a pipe-joined string here.
     */
    private final  String hash;
    private final  Long incidentId;
    private final  Long collectionId;
    private final  long itemObjectId;
    /**
     * Significance and priority may be null; neither constructor checks any argument before
     * storing it.
     */
    private final  Score.Significance significance;
    private final  Score.Priority priority;
    /**
     * Set by SignatureGenerator when a listed shell or host file name was run with blank
     * arguments.
     */
    private final boolean ignoreScore;
    private final boolean readOnly;

    /**
     * Shorter form for entries that are not read-only; it sets readOnly to false and otherwise
     * stores the same fields as the nine-argument constructor.
     */
    public SignatureEntry(SignatureType signatureType, String hash, Long incidentId, Long collectionId, long itemObjectId,
                          Score.Significance significance, Score.Priority priority, boolean ignoreScore ) {
        this.signatureType = signatureType;
        this.hash = hash;
        this.incidentId = incidentId;
        this.collectionId = collectionId;
        this.itemObjectId = itemObjectId;
        this.significance = significance;
        this.priority = priority;
        this.ignoreScore = ignoreScore;
        this.readOnly = false;
    }

    public SignatureEntry(SignatureType signatureType, String hash, Long incidentId, Long collectionId,
                          long itemObjectId, Score.Significance significance, Score.Priority priority,
                          boolean ignoreScore, boolean readOnly ) {
        this.signatureType = signatureType;
        this.hash = hash;
        this.incidentId = incidentId;
        this.collectionId = collectionId;
        this.itemObjectId = itemObjectId;
        this.significance = significance;
        this.priority = priority;
        this.ignoreScore = ignoreScore;
        this.readOnly = readOnly;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public String getHash() {
        return hash;
    }

    public Long getIncidentId() {
        return incidentId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public long getItemObjectId() {
        return itemObjectId;
    }

    public Score.Significance getSignificance() {
        return significance;
    }

    public Score.Priority getPriority() {
        return priority;
    }

    public boolean isIgnoreScore() {
        return ignoreScore;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("Type", getSignatureType())
            .add("Hash", getHash())
            .add("Incident Id", getIncidentId())    
            .add("Collection Id", getCollectionId())
            .add("Item Id", getItemObjectId())
            .add("Significance", getSignificance())
            .add("Priority", getPriority())
            .add("Ignore SCore", isIgnoreScore())
            .add("Read Only", isReadOnly())
            .toString();
    }

}
