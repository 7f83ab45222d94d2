/*
 * Moves one incident's data from the 4.0.0 schema layout to 4.1.0. Each collection's target info
 * artifact is split: some attributes go into a new collection info artifact, some into a new host
 * info artifact, and each recognized configuration attribute becomes its own OS config setting
 * artifact. preprocess gathers the target info, registers the needed artifact and attribute types,
 * and prefetches program-run data. upgradeSchema then writes the new artifacts and migrates
 * program runs inside the caller's transaction, and cleanup releases the program-run helper. The
 * fields set in preprocess are read in upgradeSchema, so preprocess must run first.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.upgrade.helper.MigrateProgramRun;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.Blackboard;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "PMD.MissingStaticMethodInNonInstantiatableClass",
    "PMD.NullAssignment", "PMD.CyclomaticComplexity"})
public class IncidentUpgradeFrom400to410 extends IncidentUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentUpgradeFrom400to410.class);
    private static final String MODULE_NAME = "CyberTriage";

    // Maps collection id to data source id. It is filled by preprocess and iterated by
    // getDataToMigrateTargetInfo, so it must be set before that method runs.
    private Map<Long, Long> collectionDataSourceIds;
    // Each element pairs (collection id, data source id) with (target info artifact, its
    // attributes as read during preprocess).
    private List<Pair<Pair<Long, Long>, Pair<DataArtifact, List<BlackboardAttribute>>>> dataToMigrate;
    private BlackboardArtifact.Type collectionInfoArtType;
    private BlackboardArtifact.Type hostInfoArtifactType;
    private BlackboardArtifact.Type osConfigSettingArtifactType;

    // Created once in the constructor and used by preprocess, upgradeSchema and cleanup, so the
    // data prefetched in preprocess stays with the same helper for the transaction step.
    private final MigrateProgramRun migrateProgramRun;

    public IncidentUpgradeFrom400to410(Long incidentId, SleuthkitCase tskCase) {
        super(incidentId, tskCase);
        this.migrateProgramRun = new MigrateProgramRun(incidentId, tskCase);
    }

    @Override
    VersionString getCompatibleSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_0_0;
    }

    @Override
    VersionString getTargetSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_1_0;
    }

    @Override
    void preprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // Order matters: getDataToMigrateTargetInfo iterates collectionDataSourceIds, so this
        // assignment has to come first.
        collectionDataSourceIds = getCollectionDataSourceIds(incidentId);
        dataToMigrate = getDataToMigrateTargetInfo(incidentId, tskCase);
        try {
            // getOrAddArtifactType returns the existing type or creates it, so a database that
            // already has these types does not fail here.
            collectionInfoArtType = tskCase.getBlackboard().getOrAddArtifactType("CT_" + DataTypeName.COLLECTION_INFO.name(), DataTypeName.COLLECTION_INFO.getDisplayName());
            hostInfoArtifactType = tskCase.getBlackboard().getOrAddArtifactType("CT_" + DataTypeName.HOST_INFO.name(), DataTypeName.HOST_INFO.getDisplayName());
            osConfigSettingArtifactType = tskCase.getBlackboard().getOrAddArtifactType("CT_" + DataTypeName.OS_CONFIG_SETTING.name(), DataTypeName.OS_CONFIG_SETTING.getDisplayName());

            // The setting, value and group attribute types are registered because
            // targetInfoToOsConfigSettingAttributes later looks them up by name; the extractor
            // attribute type it also uses is looked up without being added here.
            tskCase.getBlackboard().getOrAddAttributeType(FieldName.SETTING.getTSKAttributeTypeName(), BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING, FieldName.SETTING.getDisplayName());
            tskCase.getBlackboard().getOrAddAttributeType(FieldName.VALUE.getTSKAttributeTypeName(), BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING, FieldName.VALUE.getDisplayName());
            tskCase.getBlackboard().getOrAddAttributeType(FieldName.GROUP.getTSKAttributeTypeName(), BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING, FieldName.GROUP.getDisplayName());

        } catch (Blackboard.BlackboardException ex) {
            throw new TskCoreException("Error in migrating target info", ex);
        }

        // The prefetch uses the same collection map, so its reads happen in preprocess rather than
        // inside upgradeSchema's transaction.
        migrateProgramRun.prefetchData(collectionDataSourceIds);
    }

    @Override
    void upgradeSchema(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // All artifacts created here and by the program-run migration go through the caller's
        // transaction, so they are committed or discarded together by whoever owns it.
        migrateTargetInfo(dataToMigrate, collectionInfoArtType, hostInfoArtifactType, osConfigSettingArtifactType, tskCase, transaction);

        migrateProgramRun.migrateProgramRun(transaction);
    }

    @Override
    void postprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // Nothing to do for this task
    }

    @Override
    void cleanup(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        migrateProgramRun.cleanup();
    }

    /**
     * Get the target info attributes that need to be migrated to collection
     * info, host info and OS config setting.
     *
     * @param incidentId
     * @param tskCase
     *
     * @return List of pairs of (collection id, data source id) and
     *         (target info artifact, its attributes)
     *
     * @throws TskCoreException
     */
    private List<Pair<Pair<Long, Long>, Pair<DataArtifact, List<BlackboardAttribute>>>> getDataToMigrateTargetInfo(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        List<Pair<Pair<Long, Long>, Pair<DataArtifact, List<BlackboardAttribute>>>> dataToMigrate = new ArrayList<>();

        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            Long collectionId = entry.getKey();
            Long dataSourceId = entry.getValue();
            // The type is looked up by its "CT_"-prefixed name, the same naming preprocess uses
            // for the new types.
            BlackboardArtifact.Type artifactType = tskCase.getBlackboard().getArtifactType("CT_" + DataTypeName.TARGET_INFO.name());
            List<DataArtifact> allDatatypeArtifacts = tskCase.getBlackboard().getDataArtifacts(artifactType.getTypeID(), dataSourceId);

            // A collection with no target info artifact aborts the whole preprocess with an
            // exception. A collection with several is only logged, and the first artifact returned
            // is used.
            if (allDatatypeArtifacts.isEmpty()) {
                LOGGER.error("No target info artifact found in collection: {}", collectionId);
                throw new TskCoreException("No target info artifact found in collection: " + collectionId);
            } else if (allDatatypeArtifacts.size() > 1) {
                LOGGER.error("Error in target info - multiple found, collection id {}", collectionId);
            }

            DataArtifact targetInfoArtifact = allDatatypeArtifacts.get(0);
            // Attributes are read now, during preprocess, and stored with the artifact, so
            // upgradeSchema needs no further reads of the target info.
            List<BlackboardAttribute> targetInfoAttribs = targetInfoArtifact.getAttributes();
            dataToMigrate.add(new ImmutablePair<>(new ImmutablePair<>(collectionId, dataSourceId), new ImmutablePair<>(targetInfoArtifact, targetInfoAttribs)));
        }
        return dataToMigrate;
    }

    /**
     * Migrate the target info attributes to collection info, host info and OS
     * config setting.
     *
     * @param dataToMigrate               List of pairs of (collection id, data
     *                                    source id) and (target info artifact,
     *                                    its attributes)
     * @param collectionInfoArtType       Collection info artifact type
     * @param hostInfoArtifactType        Host info artifact type
     * @param osConfigSettingArtifactType OS config setting artifact type
     * @param tskCase
     * @param transaction
     *
     * @throws TskCoreException
     */
    private void migrateTargetInfo(List<Pair<Pair<Long, Long>, Pair<DataArtifact, List<BlackboardAttribute>>>> dataToMigrate,
            BlackboardArtifact.Type collectionInfoArtType, BlackboardArtifact.Type hostInfoArtifactType,
            BlackboardArtifact.Type osConfigSettingArtifactType, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {

        // For each collection, one collection info and one host info artifact are created, plus
        // one OS config setting artifact per target info attribute that maps to a setting. For
        // example, attributes CT_COLLECTION_ID, CT_SYSTEM_PATH_VAR and CT_TASK_MGR yield the two
        // info artifacts, both carrying the collection id, and two OS config setting artifacts.
        for (Pair<Pair<Long, Long>, Pair<DataArtifact, List<BlackboardAttribute>>> pairs : dataToMigrate) {
            Pair<Long, Long> pair1 = pairs.getKey();
            Pair<DataArtifact, List<BlackboardAttribute>> pair2 = pairs.getValue();

            Long collectionId = pair1.getKey();
            Long dataSourceId = pair1.getValue();
            DataArtifact targetInfoArtifact = pair2.getKey();
            List<BlackboardAttribute> targetInfoAttribs = pair2.getValue();

            Map<DataTypeName, List<BlackboardAttribute>> splitAttrMap = splitTargetInfoToHostAndCollectionInfo(targetInfoAttribs);
            List<BlackboardAttribute> collectionInfoAttribs = splitAttrMap.get(DataTypeName.COLLECTION_INFO);
            List<BlackboardAttribute> hostInfoAttribs = splitAttrMap.get(DataTypeName.HOST_INFO);

            // The data source id is passed as both the source object id and the data source id, so
            // the new artifacts belong directly to the data source, and no OS account is attached.
            // Both info artifacts are created even when their attribute lists hold only the
            // collection id or nothing.
            tskCase.getBlackboard().newDataArtifact(collectionInfoArtType, dataSourceId, dataSourceId, collectionInfoAttribs, null, transaction);
            tskCase.getBlackboard().newDataArtifact(hostInfoArtifactType,  dataSourceId, dataSourceId, hostInfoAttribs, null, transaction);

            // Every attribute is offered to the converter; any it does not recognize come back as
            // an empty list and produce no artifact.
            for (BlackboardAttribute targetInfoAttr : targetInfoAttribs) {
                List<BlackboardAttribute> osConfigSettingAttrs = targetInfoToOsConfigSettingAttributes(targetInfoAttr, tskCase);
                if (!osConfigSettingAttrs.isEmpty()) {
                    tskCase.getBlackboard().newDataArtifact(osConfigSettingArtifactType, dataSourceId, dataSourceId, osConfigSettingAttrs, null, transaction);
                }
            }
        }
    }

    /**
     * Split the target info to host and collection info.
     *
     * @param targetInfoAttribs Target info attributes
     *
     * @return Map containing collection info and host info attributes
     */
    private Map<DataTypeName, List<BlackboardAttribute>> splitTargetInfoToHostAndCollectionInfo(List<BlackboardAttribute> targetInfoAttribs) throws TskCoreException {
        // Builds new attributes with the same attribute type and value but with MODULE_NAME as
        // their source, and sorts them into the two lists by type name.
        Map<DataTypeName, List<BlackboardAttribute>> mapOfAttribs = new HashMap<>();

        List<BlackboardAttribute> collectionInfoAttributes = new ArrayList<>();
        List<BlackboardAttribute> hostInfoAttributes = new ArrayList<>();

        targetInfoAttribs.forEach(attr -> {
            String typeName = attr.getAttributeType().getTypeName();
            attr.getValueString();
            switch (typeName) {
                // The collection id is copied into both lists, so each new artifact can be tied
                // back to its collection.
                case "CT_COLLECTION_ID":
                    collectionInfoAttributes.add(new BlackboardAttribute(attr.getAttributeType(), MODULE_NAME, attr.getValueLong()));
                    hostInfoAttributes.add(new BlackboardAttribute(attr.getAttributeType(), MODULE_NAME, attr.getValueLong()));
                    break;
                case "CT_LOCAL_HOST_NAME":
                case "CT__LOCAL_IP":
                case "CT_WINDOWS_PRODUCT_NAME":
                case "CT_WIN_NT_VERSION":
                case "CT_WIN_INSTALL_DATE":
                    hostInfoAttributes.add(new BlackboardAttribute(attr.getAttributeType(), MODULE_NAME, attr.getValueString()));
                    break;
                case "CT_INPUT_PATH":
                case "CT_AGENT_VERSION":
                    collectionInfoAttributes.add(new BlackboardAttribute(attr.getAttributeType(), MODULE_NAME, attr.getValueString()));
                    break;
                // These two are copied as long values, like the collection id, while the host and
                // other collection fields above are copied as strings.
                case "CT_TARGET_IMAGE_SIZE":
                case "CT_TIME":
                    collectionInfoAttributes.add(new BlackboardAttribute(attr.getAttributeType(), MODULE_NAME, attr.getValueLong()));
                    break;
                // Any other attribute type, including the configuration ones handled by
                // targetInfoToOsConfigSettingAttributes, is left out of both lists.
                default:
                    break;
            }
        });
        // Both keys are always present, so migrateTargetInfo gets a list, possibly empty, for
        // each.
        mapOfAttribs.put(DataTypeName.COLLECTION_INFO, collectionInfoAttributes);
        mapOfAttribs.put(DataTypeName.HOST_INFO, hostInfoAttributes);
        return mapOfAttribs;
    }

    /**
     * Convert the target info attribute to OS config setting attributes.
     *
     * @param targetInfoAttr Target info attribute
     * @param tskCase
     *
     * @return List of OS config setting attributes, empty if the attribute is
     *         not an OS config setting
     *
     * @throws TskCoreException
     */
    private List<BlackboardAttribute> targetInfoToOsConfigSettingAttributes(BlackboardAttribute targetInfoAttr, SleuthkitCase tskCase) throws TskCoreException {

        // settingValue starts as the raw attribute text and stays unchanged in every case except
        // the firewall and task manager ones, which rewrite it.
        String settingValue = targetInfoAttr.getValueString();
        String targetInfoAttrTypeName = targetInfoAttr.getAttributeType().getTypeName();
        String targetInfoAttrValue = targetInfoAttr.getValueString();

        CTOsConfigSetting.OsConfigSetting settingName;
        CTOsConfigSetting.OsConfigSettingGroup group;
        switch (targetInfoAttrTypeName) {
            case "CT_SYSTEM_PATH_VAR":
                settingName = CTOsConfigSetting.OsConfigSetting.PATH;
                group = CTOsConfigSetting.OsConfigSettingGroup.PROCESS;
                break;
            case "CT_FIREWALL_DOMAIN_PROFILE":
            case "CT_FIREWALL_PUBLIC_PROFILE":
            case "CT_FIREWALL_STD_PROFILE":
                // The case labels limit the name to three values: the nested test picks domain,
                // then public, and CT_FIREWALL_STD_PROFILE falls through to the private-profile
                // setting.
                settingName = targetInfoAttrTypeName.equalsIgnoreCase("CT_FIREWALL_DOMAIN_PROFILE") ?
                        CTOsConfigSetting.OsConfigSetting.WIN_FIREWALL_DOMAINPROFILE_ENABLED :
                        (targetInfoAttrTypeName.equalsIgnoreCase("CT_FIREWALL_PUBLIC_PROFILE") ? CTOsConfigSetting.OsConfigSetting.WIN_FIREWALL_PUBLICPROFILE_ENABLED : CTOsConfigSetting.OsConfigSetting.WIN_FIREWALL_PRIVATEPROFILE_ENABLED);
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                // The comparison ignores case: "ENABLED" becomes "Yes", "Disabled" becomes "No",
                // and any other text, such as "partial", becomes "Unknown".
                settingValue = targetInfoAttrValue.equalsIgnoreCase("enabled") ? "Yes" : (targetInfoAttrValue.equalsIgnoreCase("disabled") ? "No" : "Unknown");
                break;
            case "CT_TASK_MGR":
            case "CT_TASK_MGR_USR":
                settingName = targetInfoAttrTypeName.equalsIgnoreCase("CT_TASK_MGR") ? CTOsConfigSetting.OsConfigSetting.WIN_TASKMANAGER_ENABLED :
                        CTOsConfigSetting.OsConfigSetting.WIN_TASKMANAGER_USER_ENABLED;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                // Same mapping as the firewall branch, except that unrecognized text becomes
                // lower-case "unknown".
                settingValue = targetInfoAttrValue.equalsIgnoreCase("enabled") ? "Yes" : (targetInfoAttrValue.equalsIgnoreCase("disabled") ? "No" : "unknown");
                break;
            case "CT_LOGON_AUDIT_FLAGS":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_LOGON_AUDIT;
                group = CTOsConfigSetting.OsConfigSettingGroup.DATA;
                break;
            case "CT_LOGOFF_AUDIT_FLAGS":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_LOGOFF_AUDIT;
                group = CTOsConfigSetting.OsConfigSettingGroup.DATA;
                break;
            case "CT_CRED_VALIDATION_AUDIT_FLAGS":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_CREDENTIAL_VALIDATION_AUDIT;
                group = CTOsConfigSetting.OsConfigSettingGroup.DATA;
                break;
            case "CT_HOST_FILE_DIR":
                settingName = CTOsConfigSetting.OsConfigSetting.HOSTS_FILE;
                group = CTOsConfigSetting.OsConfigSettingGroup.DNS;
                break;
            case "CT_BCK_INTELLIGENT_TX_SVC":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_BACKGROUND_TRANSFER_SERVICE_STARTUP;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                break;
            case "CT_WIN_ERROR_REPORTING_SVC":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_ERROR_REPORTING_SERVICE_STARTUP;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                break;
            case "CT_WIN_DEFENDER_SVC":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_DEFENDER_SERVICE_STARTUP;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                break;
            case "CT_SECURITY_CENTRE_SVC":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_SECURITY_CENTER_SERVICE_STARTUP;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                break;
            case "CT_AUTO_UPDATE_SVC":
                settingName = CTOsConfigSetting.OsConfigSetting.WIN_AUTO_UPDATE_SERVICE_STARTUP;
                group = CTOsConfigSetting.OsConfigSettingGroup.SECURITY;
                break;
            // Unmapped attribute types return an empty list, which migrateTargetInfo treats as a
            // signal to create no artifact.
            default:
                return Collections.EMPTY_LIST;
        }

        // Each recognized attribute yields four attributes: setting name, value, group, and an
        // extractor marking the data as coming from the collection tool. Enum names are stored, so
        // for CT_HOST_FILE_DIR the setting is "HOSTS_FILE" and the group "DNS", with the raw
        // attribute text as the value.
        List<BlackboardAttribute> osSettingAttributes = new ArrayList<>();
        osSettingAttributes.add(new BlackboardAttribute(tskCase.getBlackboard().getAttributeType(FieldName.SETTING.getTSKAttributeTypeName()), MODULE_NAME, settingName.name()));
        osSettingAttributes.add(new BlackboardAttribute(tskCase.getBlackboard().getAttributeType(FieldName.VALUE.getTSKAttributeTypeName()), MODULE_NAME, settingValue));
        osSettingAttributes.add(new BlackboardAttribute(tskCase.getBlackboard().getAttributeType(FieldName.GROUP.getTSKAttributeTypeName()), MODULE_NAME, group.name()));
        osSettingAttributes.add(new BlackboardAttribute(tskCase.getBlackboard().getAttributeType(FieldName.EXTRACTOR.getTSKAttributeTypeName()), MODULE_NAME, ThreatItem.Extractor.COLLECTION_TOOL.toString()));

        return osSettingAttributes;
    }
}
