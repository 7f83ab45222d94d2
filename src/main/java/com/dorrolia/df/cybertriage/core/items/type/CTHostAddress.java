/*
 * Represents a remote host address, such as an IP address or host name, as a threat item of one
 * collection. Instances come either from ids plus a name and type, or from a stored map holding
 * the remote host name and address type id that toMap writes back. Geo location and name-server
 * SOA data are read from the item's analysis results. For non-IP hosts the geo location falls back
 * to the IP addresses the session maps to this host, resolved through the host cache. The details
 * view shows the base header, the looked-up geo location and the base footer, in that order.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.api.services.model.HostIPMapping;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.HostAddress;

public class CTHostAddress extends ThreatItemBase implements ThreatItem {

    private String remoteHostName;

    private HostAddress.HostAddressType addressType;

    /**
     * Entry types this item can match on a blacklist.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(
            WatchlistEntry.WatchlistEntryType.IP,
            WatchlistEntry.WatchlistEntryType.HOSTNAME);

    public CTHostAddress(Long collectionId,  Long hostAddressObjectId, String remotehostName,
            HostAddress.HostAddressType addressType) {
        // ImmutableMap.of rejects nulls, so both ids must be non-null; the base class receives
        // them under the collection and artifact object id keys.
        super(ImmutableMap.of(FieldName.COLLECTION_ID.toString(), collectionId, FieldName.ARTIFACT_OBJ_ID.toString(), hostAddressObjectId));
        this.remoteHostName = remotehostName;
        this.addressType = addressType;
        this.setExtractor(ThreatItem.Extractor.CYBERTRIAGE);
    }

    public CTHostAddress(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // Keys other than the two below are left to the base constructor; an absent key leaves its
        // field null.
        for (String name : inputMap.keySet()) {
            if (name.equals(FieldName.REMOTE_HOST_NAME.toString())) {
                this.remoteHostName = (String) inputMap.get(name);
            } else if (name.equals(FieldName.HOST_ADDRESS_TYPE_ID.toString()) ) {
                // The type is stored as its numeric id, matching toMap, and any Number subtype is
                // accepted.
                this.addressType = HostAddress.HostAddressType.fromID(((Number) inputMap.get(name)).intValue());
            }
        }
    }


    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        if (this.remoteHostName != null) {
            objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), this.remoteHostName);
        }
        if (this.addressType != null) {
            objectMap.put(FieldName.HOST_ADDRESS_TYPE_ID.toString(), this.addressType.getId());
        }
        return objectMap;
    }

    /**
     * Get the geo location from the list of analysis results.
     *
     * @return The geo location string or an empty string if it does not exist.
     */
    public String getGeoLocation() {
        return this.getAnalysisResults().stream()
                .filter(ar -> ar.getAnalysisResultType() == CTAnalysisResult.CTAnalysisResultType.GEO_LOCATION)
                .findFirst().map(_ar -> _ar.getExtendedInfo()).orElse("");
    }

    /**
     * Gets the geo location of this host. If the geo location does not exist, and
     * this instance does not correspond to a IP address, will lookup the geo
     * location for the IP addresses mapped to this host.
     *
     * @return The geo location string.
     */
    public String lookupGeoLocation() {

        // A geo location already attached to this item wins over any lookup.
        if (!StringUtils.isBlank(getGeoLocation())) {
            return getGeoLocation();
        }

        // IP addresses have nothing further to resolve, so they return empty; a null type goes on
        // to the mapping lookup.
        if (getAddressType() == HostAddress.HostAddressType.IPV4 || getAddressType() == HostAddress.HostAddressType.IPV6) {
            return "";
        }

        try {
            HostIPMapping ipMapping = SessionItemsManager.getInstance().getHostToIPAddressMapping(getCollectionId(), getRecordId());
            // Each mapped IP id is resolved in the host cache and contributes its own attached geo
            // location, not a further lookup; blanks and repeats are dropped, so locations "US",
            // "" and "US" give "US".
            String geoLocationList = ipMapping.getIpHostAddresses().stream()
                .map(ipId -> CachedHosts.get().getItemByRID(getCollectionId(), ipId)
                    .map(CTHostAddress::getGeoLocation)
                    .orElse(""))
                .filter(Predicate.not(StringUtils::isBlank))
                .distinct()
                .collect(Collectors.joining(", "));
    
            return geoLocationList;
        } catch (AppException ex) {
            LOGGER.error("Error looking up ip mapping for geolocation", ex);
            return "";
        }
    }


    public String getRemoteHostName() {
        return remoteHostName;
    }

    public HostAddress.HostAddressType getAddressType() {
        return addressType;
    }

    public String getNslookupSOAResponse() {
        return this.getAnalysisResults().stream()
                .filter(ar -> ar.getAnalysisResultType() == CTAnalysisResult.CTAnalysisResultType.NS_SOA_RECORD)
                .findFirst().map(_ar -> _ar.getExtendedInfo()).orElse("");
    }

    
    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        // Returns an unmodifiable copy so callers cannot replace entries in the shared static
        // list.
        return List.copyOf(blacklistFields);
    }


    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.HOST;
    }


    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        
        // LinkedHashMap keeps entries in insertion order: header rows, then the geo location, then
        // footer rows.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        
        getThreatItemDetailsHeader(detailsMap);

    
        // lookupGeoLocation may query the session mapping each time the details are built.
        detailsMap.put("Geo Location", new DetailNameValuePair.Bldr<String>("Geo Location", lookupGeoLocation())
                                                                .labelStyleClassName("geoLocationIcon").bld());

        getThreatItemDetailsFooter(detailsMap);
        
      
        return detailsMap;
    }


    @Override
    public String getStyleClass() {
        return "hostIcon";
    }


    @Override
    public ThreatFactory<CTHostAddress> getFactory() {
        return CTHostAddress::new;
    }

    @Override
    public String toString() {
        
        return MoreObjects.toStringHelper(this)
            .add("Host Name", this.getRemoteHostName())
            .add("RID", getRecordId())
            .add("Address Type", getAddressType())
            .add("hashCode", hashCode())
            .toString();
    }

    @Override
    public String getItemName() {
        // May be null when the map held no remote host name.
        return this.remoteHostName;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.HOST;
    }
}
