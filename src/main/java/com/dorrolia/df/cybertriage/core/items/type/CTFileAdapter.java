/*
 * Adapts a file record to the ThreatItem interface, either standing alone on fields read from a
 * stored map or delegating to an attached CTFile. The map constructor and toMap form a round trip
 * for the name, parent id, object type, style class, current-folder flag and creation time, while
 * the record id comes through setRecordId and the collection from the collection cache. Once
 * setCtFile supplies a file, most getters and the extractor, source and sources setters forward to
 * it. Without it the getters fall back to fixed defaults and those setters do nothing.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Jackson neither writes nor reads the listed properties, and drops any unknown property when
 * reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "threatItemDetails", "whitelistEntryTypes", "blacklistEntryTypes", "whitelistMatches", "analysisResults", "nameStyleClass", "linkURL", "contextMenuItem", "items"})
public class CTFileAdapter implements ThreatItem {

    private String name;
    private CTFile ctFile;
    private Long objectId;
    private Long parentObjectId;
    // Set only by the map constructor and shown only by toString; getCollectionId reads the
    // collection or the ctFile instead.
    private Long collectionId;
    private DataTypeName dataTypeName;
    private String styleClass;
    private Collection collection;

    private boolean currentFolder = false;
    // Creation time, -1 when none was supplied.
    private Long crtime = -1L;

    // Leaves the collection null, so getCollection throws until a ctFile is attached.
    public CTFileAdapter() {        
    }

    public CTFileAdapter(Collection collection) {
        this.collection = collection;
    }
    
    @SuppressWarnings("unchecked")
    public CTFileAdapter(@Nonnull Map<String, Object> inputMap) {
        // Casting to Number accepts both Integer and Long values; a missing key yields -1, which
        // the check below rejects, so every map-built item names a positive collection id.
        collectionId = ((Number)inputMap.getOrDefault(FieldName.COLLECTION_ID.toString(), -1L)).longValue();
        if (collectionId <= 0) {
            throw new IllegalStateException("A valid collection id is required to create a threat item instance.");
        }
        
        // The id must also resolve in the collection cache, otherwise construction fails with
        // IllegalStateException.
        collection = CachedCollections.get().getCollection(collectionId).orElseThrow(()-> new IllegalStateException("Collection "+collectionId+"not found."));
        
        // A missing artifact object id leaves the record id at -1.
        setRecordId(((Number)inputMap.getOrDefault(FieldName.ARTIFACT_OBJ_ID.toString(),-1L)).longValue());
        
        name =  (String)inputMap.getOrDefault(FieldName.NAME.toString(),""); 

        // The type may arrive as the enum itself, as toMap writes it, or as a string to parse;
        // without the key it stays null.
        if (inputMap.containsKey("objectType")) {
            Object objectType = inputMap.get("objectType");
            dataTypeName = objectType instanceof DataTypeName ? (DataTypeName) objectType
                    : DataTypeName.fromString((String) objectType);
        }
        
        // Set only when the key is present, so an absent parent id stays null and toMap and
        // toString then omit it.
        if (inputMap.containsKey(FieldName.PARENT_OBJECT_ID.toString())) {
            parentObjectId = ((Number)inputMap.getOrDefault(FieldName.PARENT_OBJECT_ID.toString(),-1L)).longValue(); 
        }
        
        // Defaults to an empty string, so a map-built item never falls through to the ctFile style
        // in getStyleClass.
        styleClass = (String)inputMap.getOrDefault("styleClass", "");
        
        // The value must be a Boolean; any other type fails with ClassCastException.
        currentFolder = (Boolean)inputMap.getOrDefault("currentFolder", false);
        
        crtime = ((Number)inputMap.getOrDefault("crtime", -1L)).longValue(); 
        
    }
    
    // Prefers the locally set style class, even an empty one, and asks the ctFile only when none
    // was set; returns null if neither exists.
    @Override
    public String getStyleClass() {
        if (Objects.nonNull(styleClass)) {
            return this.styleClass ;
        }
        if (Objects.nonNull(ctFile)) {
            return ctFile.getStyleClass();
        }
        return null;
    }
    
    public void setStyleClass(String style){
        this.styleClass = style;
    }


    // Unlike getStyleClass, the attached ctFile wins over the locally stored type.
    @Override
    public DataTypeName getObjectType() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getObjectType();
        }
        return dataTypeName;
    }

    public void setObjectType(DataTypeName dataTypeName) {
        this.dataTypeName = dataTypeName;
    }


    // Resolves the ctFile first, then the collection given at construction; with neither it throws
    // IllegalArgumentException.
    @Override
    @JsonIgnore
    public Collection getCollection() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getCollection();
        }
        if (Objects.nonNull(collection)){
            return collection;
        }
        throw new IllegalArgumentException("CT File is null.");
    }


    @Override
    @JsonIgnore
    public boolean isOnWhitelist() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.isOnWhitelist();
        }
        return false;
    }


    // Same order as getCollection, but returns -1 instead of throwing when neither source exists.
    @Override
    public Long getCollectionId() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getCollectionId();
        }
        if (Objects.nonNull(collection)){
            return collection.getCollectionId();
        }
        return -1L;
    }


    @Override
    @JsonIgnore
    public ThreatFactory<? extends ThreatItem> getFactory() {
        return null;
    }


    // Without a ctFile the score is UNKNOWN, the extractor TSK and the source info a new
    // FILE_SYSTEM SourceInfo on each call.
    @Override
    @JsonIgnore
    public CTScore getScore() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getScore();
        }
        return CTScore.UNKNOWN;
    }


    @Override
    @JsonIgnore
    public ThreatItem.Extractor getExtractor() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getExtractor();
        }
        return ThreatItem.Extractor.TSK;
    }


    @Override
    @JsonIgnore
    public SourceInfo getSourceInfo() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getSourceInfo();
        }
        return new SourceInfo(SourceInfo.SourceType.FILE_SYSTEM);
    }


    // Setting the extractor, source info or sources has no effect until a ctFile is attached; the
    // value is not kept for later.
    @Override
    @JsonIgnore
    public void setExtractor(Extractor extractor) {
        if (Objects.nonNull(ctFile)) {
            ctFile.setExtractor(extractor);
        }
    }


    @Override
    @JsonIgnore
    public void setSourceInfo(SourceInfo sourceInfo) {
        if (Objects.nonNull(ctFile)) {
            ctFile.setSourceInfo(sourceInfo);
        }
    }


    @Override
    @JsonIgnore
    public String getItemName() {
        return name;
    }


    @Override
    @JsonIgnore
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.FILES;
    }


    @Override
    public Long getRecordId() {
        return objectId;
    }


    @Override
    public void setRecordId(Long recordId) {
        this.objectId = recordId;
    }


    /**
     * @return the ctFile
     */
    @JsonIgnore
    public CTFile getCtFile() {
        return ctFile;
    }


    /**
     * @param ctFile the ctFile to set
     */
    @JsonIgnore
    public void setCtFile(CTFile ctFile) {
        // Attaching a file switches most getters from their fallbacks to delegation; passing null
        // restores the fallbacks.
        this.ctFile = ctFile;
    }

    /**
     * @return is used to indicate if the current file object is just for current
     *         selected folder.
     */
    public boolean isCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(boolean currentFolder) {
        this.currentFolder = currentFolder;
    }

    public Long getParentObjectId() {
        return parentObjectId;
    }

    public void setParentObjectId(Long parentObjectId) {
        this.parentObjectId = parentObjectId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCrtime(long crtime) {
        this.crtime = crtime;
    }

    public long getCrtime() {
        return crtime;
    }

    // omitNullValues drops null fields such as an unset parent id; the session id shown is the
    // collectionId field, null unless the map constructor ran.
    @Override
    public String toString() {
       return MoreObjects.toStringHelper(this)
               .add("Name", name)
               .add("Parent Object Id", parentObjectId)
               .add("record/object Id", objectId)
               .add("session Id", collectionId)
               .add("crtime", crtime)
                .omitNullValues()
                .toString();
    }

    @Override
    public long getArtifactId() {
        return 0;
    }

    @Override
    @JsonIgnore
    public List<CTAnalysisResult> getAnalysisResults() {
        if (Objects.nonNull(ctFile)) {
            return ctFile.getAnalysisResults();
        }
        // Returns the shared immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    @JsonIgnore
    public void updateAnalysisResults(List<CTAnalysisResult> analysisResults) {
    }

    @Override
    @JsonIgnore
    public void updateAggregateScore(CTScore ctScore) {
    }

    @Override
    public void addAnalysisResult(CTAnalysisResult ctAnalysisResult) {
    }
    
    // Starts from the interface's default map and adds fields under the same keys the map
    // constructor reads back.
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = ThreatItem.super.toMap();

        if (Objects.nonNull(name)) {
            map.put(FieldName.NAME.toString(), name);
        }

        if (Objects.nonNull(parentObjectId)) {
            map.put(FieldName.PARENT_OBJECT_ID.toString(), parentObjectId);
        }
        
        if (Objects.nonNull(dataTypeName)) {
            map.put("objectType", dataTypeName);            
        }
    
        if (Objects.nonNull(styleClass)) {
            map.put("styleClass", styleClass);            
        }
        
        // A primitive boolean boxes to a non-null value, so currentFolder is always written, and
        // crtime is written as -1 when no time was given.
        if (Objects.nonNull(currentFolder)) {
            map.put("currentFolder", currentFolder);            
        }
        
        if (Objects.nonNull(crtime)) {
            map.put("crtime", crtime);            
        }
        
        return map;
    }

    // A one-element immutable list built from getSourceInfo, so without a ctFile it holds the
    // default FILE_SYSTEM source.
    @Override
    @JsonIgnore
    public List<SourceInfo> getSources() {
        return List.of(getSourceInfo());
    }

    @Override
    @JsonIgnore
    public void setSources(List<SourceInfo> sources) {
        if (Objects.nonNull(ctFile)) {
            ctFile.setSources(sources);
        }
    }
}
