/*
 * Upgrades one incident's database from schema 4.4.0 to 4.5.0 in two phases joined by staging
 * files in the incident's temp directory. preprocess pages through the case without a transaction
 * and appends matched process config file ids and per-file signature conclusions to two
 * comma-separated files, and keeps the data source ids and a host name map in fields.
 * upgradeSchema reads the files back to apply updates, fills missing logon source host names, and
 * runs the table-level changes, all in one transaction. cleanup deletes both files.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.db.CTFileExtTable;
import com.dorrolia.df.cybertriage.core.db.CTLogonSessionExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceFileTable;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrader from 440 to 450
 */
public class IncidentUpgradeFrom440to450 extends IncidentUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentUpgradeFrom440to450.class.getName());

    public IncidentUpgradeFrom440to450(Long incidentId, SleuthkitCase tskCase) {
        super(incidentId, tskCase);
    }

    @Override
    VersionString getCompatibleSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_4_0;
    }

    @Override
    VersionString getTargetSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_5_0;
    }

    /**
     * A random suffix per instance keeps this run's staging files apart from any other run's files
     * in the same temp directory; both names below reuse it.
     */
    private String uuidStr = UUID.randomUUID().toString();
    private String procConfigFilename = "procConfi_" + uuidStr;
    private String fileExtScanFileName = "extFileScan_" + uuidStr;
    /**
     * Both fields are filled by preprocess and read by updateLogonsSourceHostName, so
     * upgradeSchema relies on preprocess having run on the same instance. The map's values are
     * taken as data source ids.
     */
    private Map<Long, Long> collectionDataSourceIds;
    private Map<Long, String> dataSourceHostNameMap;

    @Override
    void preprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        Instant now = Instant.now();
        // get the collection data source ids
        collectionDataSourceIds = getCollectionDataSourceIds(incidentId);

        try {
            // Both staging steps append to their files; a file that was never created is treated
            // later as nothing to apply.
            stageProcConfigData(tskCase, collectionDataSourceIds.values());
            stageFileScanStatusData(tskCase);
        } catch (IOException ex) {
            throw new TskCoreException("Error occurred", ex);
        }

        dataSourceHostNameMap = getHostNamesMap(tskCase);
        LOGGER.debug("Upgrade 440 -> 450 Staging {}ms", Instant.now().toEpochMilli() - now.toEpochMilli());
    }

    /**
     * Pages through process config rows without a file id, per data source, matches their hashes
     * to file object ids within that data source, and appends only matched rows.
     * updateProcessConfigFileIdRef reads each line back as artifact object id, file object id and
     * hash, so the mapper's text form must keep that order.
     */
    private void stageProcConfigData(SleuthkitCase tskCase, Collection<Long> dsIds) throws TskCoreException, IOException {
        String procConfigFilePath = getTempPath(procConfigFilename);
        for (Long dsId : dsIds) {
            // fetch proc config table data per data source
            long offset = 0;
            // Offset paging holds steady because nothing is updated until upgradeSchema, so the
            // set of rows without a file id does not shift between pages.
            final long limit = 5000;
            boolean complete = false;
            while (!complete) {
                // query for the current data source with limit and offset
                List<CTProcessConfigExtTable.ProcessConfigFileIdMapper> items = CTProcessConfigExtTable.getInstance().getProcessConfigWithNoFileId(dsId, limit, offset, tskCase);

                // no more items
                if (items == null || items.isEmpty()) {
                    complete = true;
                    break;
                }

                // Hashes are collapsed into a set for a single lookup per page; rows whose hash
                // has no file in this data source are dropped below and keep no file reference.
                Set<String> hashesSet = items.stream().map(i -> i.md5Hash()).collect(Collectors.toSet());
                if (hashesSet == null || hashesSet.isEmpty()) {
                    continue;
                }

                // fetch the object ids for the given hashes
                Map<String, Long> fileObjIds = CTFileExtTable.getFileObjIdsByPathMd5(dsId, tskCase, hashesSet);

                // set all the object ids retrieved above in fileObjId field
                List<CTProcessConfigExtTable.ProcessConfigFileIdMapper> itemsWithFileIdMappings = items.stream()
                        .map(i -> fileObjIds.containsKey(i.md5Hash())
                        ? new CTProcessConfigExtTable.ProcessConfigFileIdMapper(
                                i.artifactObjId(), i.pathNormalized(),
                                fileObjIds.get(i.md5Hash()), i.md5Hash())
                        : null)
                        .filter(Objects::nonNull)
                        .toList();

                // Paging stops at the first short page: with 12,000 rows the pages hold 5000, 5000
                // and 2000, and the 2000-row page ends the loop. A final page of exactly 5000 rows
                // costs one more query, which comes back empty.
                long count = items.size();
                offset += limit;
                if (count < limit) {
                    complete = true;
                }

                try {
                    // Append mode lets every page and every data source add to the same file.
                    FileUtils.writeLines(new File(procConfigFilePath), itemsWithFileIdMappings, true);
                } catch (IOException ex) {
                    throw new TskCoreException("Failed to write to temp location during process config upgrade", ex);
                }
            }
        }

    }

    /**
     * Stages the conclusion of each file in ct_file_ext that has one of the five listed
     * conclusions, reading 5000 rows per query ordered by obj_id so offsets step through a fixed
     * order. Conclusions that FileSignConclusion does not recognise are stored as 0.
     */
    private void stageFileScanStatusData(SleuthkitCase tskCase) throws TskCoreException, IOException {
        String filePath = getTempPath(fileExtScanFileName);
        long offset = 0;
        final long limit = 5000;
        AtomicBoolean error = new AtomicBoolean(false);
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        List<TrustStatus> trustStatusList = new ArrayList<>();
        // The query text starts after SELECT because the case's select helpers supply that keyword
        // themselves.
        String sql = " flext.obj_id as obj_id, ar.conclusion as conclusion from ct_file_ext flext"
                + " LEFT JOIN blackboard_artifacts as ba on flext.obj_id = ba.obj_id"
                + " LEFT JOIN tsk_analysis_results as ar on ba.artifact_obj_id =  ar.artifact_obj_id"
                + " LEFT JOIN blackboard_artifact_types as bat on ba.artifact_type_id = bat.artifact_type_id"
                + " where ar.conclusion in ('Unsigned','Untrusted','CouldNotVerify','Trusted','Trusted/MS')"
                + " order by flext.obj_id limit ? offset ?";
        while (true) {
            try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(sql)) {

                // The list is reused for every page, so it is emptied first; otherwise earlier
                // rows would be written again.
                trustStatusList.clear();

                statement.setLong(1, limit);
                statement.setLong(2, offset);

                // The callback cannot throw SQLException, so a failure is recorded in the error
                // flag and checked once the statement is closed.
                caseDbAccessManager.select(statement, (resultSet) -> {
                    ResultSet rs = resultSet;

                    try {
                        while (rs.next()) {
                            long artifactObjId = rs.getLong("obj_id");
                            String conclusion = rs.getString("conclusion");

                            int result = CTConclusion.FileSignConclusion.fromString(conclusion).map(s -> s.getId()).orElse(0);

                            trustStatusList.add(new TrustStatus(artifactObjId, result));

                        }
                    } catch (SQLException ex) {
                        LOGGER.error("Error processing resultset. ", ex);
                        error.set(true);
                    }
                });
            } catch (SQLException ex) {
                LOGGER.error("Error querying file sign status {}", ex);
                throw new TskCoreException("Error querying file sign status ", ex);
            }

            if (error.get()) {
                throw new TskCoreException("Errors detected in querying file sign status");
            }

            // Unlike the process config staging, this loop stops only on an empty page: 10,000
            // matching rows take queries at offsets 0, 5000 and 10000, and the third returns
            // nothing.
            if (trustStatusList.size() == 0) {
                break;
            }

            try {
                FileUtils.writeLines(new File(filePath), trustStatusList, true);
                offset += limit;
            } catch (IOException ex) {
                throw new TskCoreException("Failed to write to temp location during scan status upgrade", ex);
            }
        }
    }

    @Override
    void upgradeSchema(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // Each step is timed separately for the debug log; an IOException from resolving temp
        // paths is rewrapped below as TskCoreException.
        Instant start = Instant.now();
        try {
            updateProcessConfigFileIdRef(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 config upgrade {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());
            start = Instant.now();

            updateCTFileExtSignStatus(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 file ext upgrade {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());
            start = Instant.now();

            updateLogonsSourceHostName(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 logons source host upgrade {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());

            start = Instant.now();
            CTSourceFileTable.updateFromSchema440toSchema450(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 source file upgrade {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());

            start = Instant.now();
            CTProcessInstanceExtTable.updateFromSchema440toSchema450(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 process instance upgrade {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());

            start = Instant.now();
            CTProcessConfigExtTable.updateBlankArgumentsForUpgrade(tskCase, transaction);
            LOGGER.debug("Upgrade 440 -> 450 process config update blank arguments {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());
        } catch (IOException ex) {
            throw new TskCoreException("Error occurred", ex);
        }

    }

    /**
     * Resets every row's signature_status to 0, then sets the staged status for each listed
     * obj_id, so files with no staged conclusion end with 0. The reset runs even when the staging
     * file is missing.
     */
    private void updateCTFileExtSignStatus(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException, IOException {
        String filePath = getTempPath(fileExtScanFileName);
        long count = 0;
        String updateSql = " set signature_status = 0";
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        try (CaseDbAccessManager.CaseDbPreparedStatement stmt = caseDbAccessManager.prepareUpdate("ct_file_ext", updateSql, transaction)) {
            caseDbAccessManager.update(stmt);
        } catch (SQLException ex) {
            LOGGER.error("Error updating file ext sign status {}", ex);
            throw new TskCoreException("Error udating file ext sign status. ", ex);
        }

        File extFile = new File(filePath);
        if (!extFile.exists()) {
            return;
        }

        updateSql = " set signature_status = ? where obj_id = ? ";
        try {
            try (LineIterator it = FileUtils.lineIterator(extFile, "UTF-8")) {
                while (it.hasNext()) {
                    String line = it.nextLine();
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    count += 1;
                    // Each line is obj_id then status, as written by TrustStatus; for example
                    // "42,3" sets status 3 on object 42. A new statement is prepared for each
                    // line.
                    String[] parts = line.split(",");

                    try (CaseDbAccessManager.CaseDbPreparedStatement stmt = caseDbAccessManager.prepareUpdate("ct_file_ext", updateSql, transaction)) {
                        stmt.reset();
                        stmt.setInt(1, Integer.parseInt(parts[1]));
                        stmt.setLong(2, Long.parseLong(parts[0]));
                        caseDbAccessManager.update(stmt);
                    } catch (SQLException ex) {
                        LOGGER.error("Error updating signature status. {}", ex);
                        throw new TskCoreException("Error udating signature status. ", ex);
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Error updateing  process config path md5. {}", ex);
            throw new TskCoreException("Error udating process config path md5. ", ex);
        }
    }

    private void updateProcessConfigFileIdRef(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException, IOException {
        String filePath = getTempPath(procConfigFilename);
        long count = 0;
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        File confFile = new File(filePath);
        if (!confFile.exists()) {
            return;
        }

        String updateSql = " set path_md5 = ? where artifact_obj_id = ? ";
        try {
            try (LineIterator it = FileUtils.lineIterator(confFile, "UTF-8")) {
                List<CTProcessConfigExtTable.ProcessConfigFileIdMapper> itemsWithFileIdMappings = new ArrayList<>();
                while (it.hasNext()) {
                    String line = it.nextLine();
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    count += 1;
                    String[] parts = line.split(",");
                    itemsWithFileIdMappings.add(new CTProcessConfigExtTable.ProcessConfigFileIdMapper(Long.parseLong(parts[0]), "", Long.parseLong(parts[1]), parts[2]));
                    try {
                        // flush the batch every 5000 entries
                        if (count % 5000 == 0) {
                            CTProcessConfigExtTable.getInstance().updateProcessConfigFileObjIdReferences(itemsWithFileIdMappings, tskCase, transaction);
                            itemsWithFileIdMappings.clear();
                        }
                    } catch (SQLException ex) {
                        LOGGER.error("Error updateing  process config file reference. {}", ex);
                        throw new TskCoreException("Error udating process config file reference. ", ex);
                    }
                }

                try {
                    
                    // Flushes the rows left after the last full batch; the list is empty when the
                    // line count is an exact multiple of 5000.
                    CTProcessConfigExtTable.getInstance().updateProcessConfigFileObjIdReferences(itemsWithFileIdMappings, tskCase, transaction);
                    itemsWithFileIdMappings.clear();
                } catch (SQLException ex) {
                    LOGGER.error("Error updateing  process config file reference. {}", ex);
                    throw new TskCoreException("Error udating process config file reference. ", ex);
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Error updateing  process config path md5. {}", ex);
            throw new TskCoreException("Error udating process config path md5. ", ex);
        }
    }

    /**
     * Each data source's logon sessions without a source host name get that data source's local
     * host name from the map built in preprocess, or "local" when none was found.
     */
    private void updateLogonsSourceHostName(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        for (Long dataSourceId : collectionDataSourceIds.values()) {
            String localHostName = dataSourceHostNameMap.getOrDefault(dataSourceId, "local");
            CTLogonSessionExtTable.getInstance().updateNullSourceHostNames(tskCase, transaction, dataSourceId, localHostName);
        }
    }

    @Override
    void postprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
    }

    @Override
    void cleanup(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // A failure to resolve the temp path is logged rather than thrown, and deleteQuietly also
        // passes over files that were never created.
        try {
            String procConfigFile = getTempPath(procConfigFilename);
            String fileExtFile = getTempPath(fileExtScanFileName);

            FileUtils.deleteQuietly(new File(procConfigFile));
            FileUtils.deleteQuietly(new File(fileExtFile));
        } catch (IOException ex) {
            LOGGER.error("Error cleaning up temp files.", ex);
        }
    }

    /**
     * The text form "objId,status" is the staging line format that updateCTFileExtSignStatus
     * splits on the comma.
     */
    record TrustStatus(Long objId, int status){
        @Override
        public String toString() {
            return objId.toString() + ","+ status;
        }
        
    }

    /**
     * Builds the staging path inside the incident temp directory; "migrate_440_450" is joined
     * directly onto the file name with no separator, giving names such as
     * migrate_440_450extFileScan_ followed by the random suffix.
     */
    private String getTempPath(String filename) throws IOException {
        return new StringBuilder()
                .append(com.dorrolia.df.cybertriage.utils.FileUtils.getIncidentTempDir(this.getIncidentId()).toString()).append(
                File.separator).append("migrate_440_450").append(filename).toString();
    }

    /**
     * Create a map of all data source objects ids and their local host names
     *
     * @throws TskCoreException
     */
    private Map<Long, String> getHostNamesMap(SleuthkitCase tskCase) throws TskCoreException {
        // If a data source has more than one matching host name attribute, the last row read wins,
        // since put replaces the earlier value.
        Map<Long, String> results = new HashMap<>();
        String selectSQL = " bart.data_source_obj_id, batt.value_text  FROM blackboard_attributes batt "
                + " JOIN blackboard_attribute_types batt_type ON batt_type.attribute_type_id = batt.attribute_type_id "
                + " JOIN blackboard_artifacts bart ON bart.artifact_id = batt.artifact_id "
                + " JOIN blackboard_artifact_types battt ON battt.artifact_type_id = bart.artifact_type_id "
                + " WHERE battt.type_name = 'CT_HOST_INFO' AND batt_type.type_name = 'CT_LOCAL_HOST_NAME' ";
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        AtomicBoolean error = new AtomicBoolean(false);
        // Uses the same error flag pattern as stageFileScanStatusData, because the callback cannot
        // throw SQLException.
        caseDbAccessManager.select(selectSQL, (resultSet) -> {
            ResultSet rs = resultSet;

            try {
                while (rs.next()) {
                    Long dataSourceObjId = rs.getLong("data_source_obj_id");
                    String targetHostName = rs.getString("value_text");
                    results.put(dataSourceObjId, targetHostName);
                }
            } catch (SQLException ex) {
                LOGGER.error("Error processing resultset. ", ex);
                error.set(true);
            }
        });
        if (error.get()) {
            throw new TskCoreException("Errors detected in querying host names");
        }

        return results;

    }

}
