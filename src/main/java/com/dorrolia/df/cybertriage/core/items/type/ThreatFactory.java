package com.dorrolia.df.cybertriage.core.items.type;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * A threat factory takes a map and creates a new instance of a ThreatItem.
 *
 */
@FunctionalInterface
public interface ThreatFactory<T extends ThreatItem> {

    /**
     * Returns a new instance of type T,
     *
     * @param inputMap The map representing the object.
     * @return A new instance of type T.
     * @throws IllegalArgumentException The provided map is not valid and a new
     * instance cannot be instantiated
     */
    public T newThreatItem(@Nonnull Map<String, Object> inputMap) throws IllegalArgumentException;

    /**
     * Returns the correct factory for a datatype name.
     *
     * @param type The DataTypeName of the type to create.
     * @return The factory for the type, or null if there is none.
     */
    public static ThreatFactory<?> get(DataTypeName type) {
        // Stays null for any type not listed, so callers must check before use.
        ThreatFactory<?> tfactory = null;

        // Switching on a null enum throws NullPointerException.
        switch (type) {
            case NW_CONNECTION_DESCRIPTOR:
                tfactory = new NetworkConnectionDescriptor.NetworkDescriptorFactory();
                break;
            case DNS_CACHE_ENTRY:
                tfactory = CTDNSCacheEntry::new;
                break;
            case ARP_CACHE_ENTRY:
                tfactory = CTARPCacheEntry::new;
                break;
            case ROUTING_TABLE_ENTRY:
                tfactory = CTRoutingTableEntry::new;
                break;
            // These four data types are all built by the same config factory.
            case CONFIG_ITEM:
            case STARTUP_ITEM:
            case REGISTRY_ENTRY:
            case SCHEDULED_TASK:
                tfactory = new CTConfig.CTConfigFactory();
                break;
            case FILE:
                tfactory = CTFile::new;
                break;
            case USER:
                tfactory = CTUser::new;
                break;
            case HOST:
                tfactory = CTHostAddress::new;
                break;
            case WEB_ARTIFACT:
                tfactory = CTWebArtifact::new;
                break;
            case OS_CONFIG_SETTING:
                tfactory = CTOsConfigSetting::new;
                break;
            case HOST_INFO:
                tfactory = CTHostInfo::new;
                break;
            case COLLECTION_INFO:
                tfactory = CTCollectionInfo::new;
                break;
            case PROCESS_CONFIG:
                tfactory = CTProcessConfig::new;
                break;
            // These three data types are all built as CTProcessInstance.
            case PROCESS:
            case PROGRAM_RUN:
            case PROCESS_INSTANCE:
                tfactory = CTProcessInstance::new;
                break;
            case USER_ACCESSED_DATA:
                tfactory = CTUserAccessedData::new;
                break;
            case LOGON_SESSION:
                tfactory = CTLogonSession::new;
                break;
            case WINDOWS_EVENT:
                tfactory = CTWindowsEvent::new;
                break;
            default:
                break;
        }
        return tfactory;
    }

    /**
     * Maps a subtype name to its data type. Only network descriptor, config item and web artifact
     * subtypes are recognized; any other name throws.
     */
    public static DataTypeName getDatatypeFromSubType(String subtype) {
        // Null, empty and whitespace-only subtypes are rejected.
        if (StringUtils.isBlank(subtype)) {
            throw new IllegalArgumentException("Subtype cannot be blank");
        }
        // Matching ignores case. The families are checked in this order, so a name found in more
        // than one family resolves to the first.
        if (Arrays.asList(NetworkConnectionDescriptor.NwConnDescriptorType.values()).stream()
                .map(t -> t.toString())
                .anyMatch(s -> s.equalsIgnoreCase(subtype))) {
            return DataTypeName.NW_CONNECTION_DESCRIPTOR;
        } else if (Arrays.asList(CTConfig.ConfigItemType.values()).stream()
                .map(t -> t.toString())
                .anyMatch(s -> s.equalsIgnoreCase(subtype))) {
            return DataTypeName.CONFIG_ITEM;
        } else if (Arrays.asList(CTWebArtifact.ArtifactType.values()).stream()
                .map(t -> t.toString())
                .anyMatch(s -> s.equalsIgnoreCase(subtype))) {
            return DataTypeName.WEB_ARTIFACT;
        } else {
            throw new IllegalArgumentException("Unknown Subtype " + subtype);
        }
    }
}
