/*
 * Finds the object ids of evidence items whose text matches a search term inside one data source
 * of a collection's case database. The method turns the requested evidence types into SQL
 * fragments over files, processes, accessed data, OS accounts and blackboard artifacts, joins them
 * with UNION under one LIMIT, binds parameters in the same order, and collects ids through a
 * result-set callback. A full hex hash narrows the search to one exact file-hash query. The whole
 * search sits between sessionItemQueryStart and sessionItemQueryEnd; on errors it logs and returns
 * an empty set.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(SearchQueryHelper.class);

	/**
	 * filterTypes holds display names such as "File" or "Web Artifact". Names missing from the map
	 * below add no artifact types, and if no fragment is chosen the result is empty.
	 * maxResultsCount caps both the SQL LIMIT and the returned set.
	 */
	public static final Set<Long> searchThreatItems(Long collectionId, long dataSourceObjId, String searchTerm, long maxResultsCount, Set<String> filterTypes) {
		SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
		// When the session refuses the query, the method returns at once and sessionItemQueryEnd
		// is not called.
		if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
			LOGGER.warn("Failed to start get items query.");
			return Collections.emptySet();
		}

		Set<Long> objIdSet = new HashSet<>();

		// The session is ended here explicitly because this return comes before the try whose
		// finally block ends it.
		if (StringUtils.isBlank(searchTerm)) {	// return no objects for blank strings
			SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
			return objIdSet;
		} else {	// trim strings
			searchTerm = searchTerm.trim();
		}

		// check if the search term parses as an integer, then do an exact integer match
		Integer searchInteger = null;
		// isParsable also accepts decimals and values outside int range, so parseInt can still
		// throw. For example, "2.5" or "3000000000" leave searchInteger null, and the integer
		// clause is left out of the artifact query.
		if (NumberUtils.isParsable(searchTerm)) {
			try {
				searchInteger = Integer.parseInt(searchTerm);
			} catch (NumberFormatException nfe) {
				LOGGER.error(String.format("error parsing string as integer '%s'", searchTerm), nfe);
				// searchInteger is already null
			}
		}

		// check if the query string is an MD5, a SHA-256 or a SHA-1, ignoring case
		boolean queryForMD5 = filterTypes.contains("File") && searchTerm.matches("[0-9a-fA-F]{32}");
		// matches requires the whole term, so the hash kind follows from length alone: 32 hex
		// digits is MD5, 40 is SHA-1 and 64 is SHA-256, while a 33-digit term is treated as plain
		// text. Without the "File" filter, no term counts as a hash.
		boolean queryForSHA256 = filterTypes.contains("File") && searchTerm.matches("[0-9a-fA-F]{64}");
		boolean queryForSHA1 = filterTypes.contains("File") && searchTerm.matches("[0-9a-fA-F]{40}");
		boolean queryForHash = queryForMD5 || queryForSHA256 || queryForSHA1;
		

		// get all of the artifact types (aka CT types) for a given type string. No artifact type matches
		// to files, processes, accessed data, or users.
		Map<String, List<String>> typeToArtifactTypesMap = ImmutableMap.<String, List<String>>builder()
				.put("Active Connection", Arrays.asList("CT_ACTIVE_CONNECTION"))
				.put("File", Arrays.asList())
				.put("Listening Port", Arrays.asList("CT_LISTENING_PORT"))
				.put("Network Share", Arrays.asList("CT_MOUNTED_DRIVE"))
				.put("Process", Arrays.asList())
				.put("Triggered Task", Arrays.asList("CT_SCHEDULED_TASK"))
				.put("Startup Program", Arrays.asList("CT_STARTUP_ITEM"))
				.put("User Account", Arrays.asList())
				.put("Web Artifact", Arrays.asList(
						BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_HISTORY.getLabel(),
						BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_COOKIE.getLabel(),
						BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_DOWNLOAD.getLabel(),
						BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_BOOKMARK.getLabel(),
						BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_SEARCH_QUERY.getLabel()
				))
				.put("DNS Cache Entry", Arrays.asList("CT_DNS_CACHE_ENTRY"))
				.put("Data Accessed", Arrays.asList())
				.build();

		// translate requested evidence filters to the artifact types being requested
		List<String> artifactTypes = new ArrayList<>();
		// Several filters can add to the list, and "File", "Process", "User Account" and "Data
		// Accessed" add nothing because they map to empty lists. Example: "Web Artifact" plus "DNS
		// Cache Entry" gives six type names.
		for (String type : filterTypes) {
			if (typeToArtifactTypesMap.containsKey(type)) {
				artifactTypes.addAll(typeToArtifactTypesMap.get(type));
			}
		}
		
		try {
			SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

			TskData.DbType dbType = caseDb.getDatabaseType();
			String like = "LIKE";
			String bigIntNull = "NULL";
			// Postgres LIKE is case-sensitive, so ILIKE is used there to match case-insensitively,
			// as SQLite's LIKE does for ASCII text.
			if (dbType == TskData.DbType.POSTGRESQL) {
				like = "ILIKE";
				bigIntNull = "NULL::bigint";
			}

			// NOTE: When more UNIONed queries are added, the SELECT statements should always SELECT a BIGINT
			// containing an obj_id, or else Postgres UNION will fail when checking for compatibility of column types.
			//
			// The variable named bigIntNull is used to return a NULL BIGINT in place of the SELECT 'artifact_obj_id'
			// and SELECT 'obj_id' (depending on which is not relevant).
			//
			// Do not add any non-big-int fields to these queries.
			
			// queries with the bigIntNull string replacement will return either "obj_id" or "artifact_obj_id" for the
			// id of the object matching the search string.
			String filesMD5Query = "tf.obj_id, " + bigIntNull + " AS artifact_obj_id FROM tsk_files tf WHERE ( tf.md5 = ? )AND tf.data_source_obj_id = ? ";

			String filesSHA256Query = "tf.obj_id, " + bigIntNull + " AS artifact_obj_id FROM tsk_files tf WHERE ( tf.sha256 = ? ) AND tf.data_source_obj_id = ? ";

			String filesSHA1Query = "tf.obj_id, " + bigIntNull + " AS artifact_obj_id FROM tsk_files tf WHERE ( tf.sha1 = ? ) AND tf.data_source_obj_id = ? ";

			// The LEFT JOINs keep files that have no artifacts, so a file matches on its path or
			// name alone or on any text attribute of an artifact attached to it. A file reached
			// through several rows is collapsed by UNION.
			String filesQuery = "tf.obj_id, " + bigIntNull + " AS artifact_obj_id FROM tsk_files tf"
					+ " LEFT JOIN blackboard_artifacts bart ON bart.obj_id = tf.obj_id"
					+ " LEFT JOIN blackboard_attributes batt ON bart.artifact_id = batt.artifact_id"
					+ " WHERE ( tf.parent_path " + like + " ? OR tf.name " + like + " ? OR batt.value_text " + like + " ? ) AND tf.data_source_obj_id = ? ";

			// Process hits are reported through artifact_obj_id, with obj_id as the typed NULL.
			// The data-source filter uses the config row, so a process instance without a matching
			// config row never matches.
			String processQuery = bigIntNull + " AS obj_id, cpi.artifact_obj_id FROM ct_process_instances cpi"
					+ " LEFT JOIN ct_process_config cpc ON cpi.process_config_obj_id = cpc.artifact_obj_id"
					+ " LEFT JOIN ct_source_info csi ON cpi.artifact_obj_id = csi.artifact_obj_id"
					+ " WHERE (cpc.path_normalized " + like + " ? OR cpc.arguments " + like + " ?  OR cpi.display_name " + like + " ?  OR cpi.user_id " + like + " ?"
					+ " OR cpi.user_domain " + like + " ?  OR cpi.user_sid " + like + " ?  OR csi.source_path " + like + " ? OR csi.source_key_name " + like + " ? "
					+ " OR csi.source_value_name " + like + " ?  OR csi.source_event_log_name " + like + " ? OR csi.source_wmi_namespace " + like + " ? )"
					+ " AND cpc.data_source_obj_id = ? ";

			String dataAccessedQuery = bigIntNull + " as obj_id, uad.artifact_obj_id FROM ct_user_accessed_data uad"
					+ " LEFT JOIN ct_source_info csi ON uad.artifact_obj_id = csi.artifact_obj_id"
					+ " WHERE (uad.path " + like + " ?  OR uad.user_id " + like + " ? OR uad.user_domain " + like + " ?  OR uad.user_sid " + like + " ? "
					+ " OR csi.source_path " + like + " ? OR csi.source_key_name " + like + " ?  OR csi.source_value_name " + like + " ?  OR csi.source_event_log_name " + like + " ?"
					+ " OR csi.source_wmi_namespace " + like + " ? ) AND uad.data_source_obj_id = ? ";

			// The inner JOIN ties accounts to the data source through their instances, so accounts
			// with no instance in that data source are dropped.
			String usersQuery = "ta.os_account_obj_id AS obj_id, " + bigIntNull + " AS artifact_obj_id FROM tsk_os_accounts ta"
					+ " JOIN tsk_os_account_instances ti ON ta.os_account_obj_id = ti.os_account_obj_id"
					+ " WHERE (login_name " + like + " ? OR full_name " + like + " ? OR signature " + like + " ? ) AND ti.data_source_obj_id = ? ";

			// Besides the artifact's own text attributes, the second pair of LEFT JOINs reaches
			// artifacts whose obj_id is this artifact's artifact_obj_id, so text on those attached
			// results also matches. Optional parts change the placeholder count: an integer term
			// adds one, and the IN list gets one "?" per artifact type, for example five for "Web
			// Artifact" alone.
			String blackboardQuery
					= bigIntNull + " AS obj_id, bart.artifact_obj_id FROM blackboard_attributes batt"
					+ " JOIN blackboard_artifacts bart ON bart.artifact_id = batt.artifact_id"
					+ " JOIN blackboard_artifact_types battt ON battt.artifact_type_id = bart.artifact_type_id"
					+ " LEFT JOIN blackboard_artifacts bart_analysis ON bart_analysis.obj_id = bart.artifact_obj_id"
					+ " LEFT JOIN blackboard_attributes batt_analysis ON bart_analysis.artifact_id = batt_analysis.artifact_id"
					+ " WHERE (batt.value_text " + like + " ? OR batt_analysis.value_text " + like + " ? "
					+ (searchInteger != null ? " OR batt.value_int32 = ? ) " : ") ")
					+ "AND bart.data_source_obj_id = ? "
					+ (artifactTypes.size() > 0
					? "AND battt.type_name IN (" + String.join(",", Collections.nCopies(artifactTypes.size(), "?")) + ")" : "");

			// aggregate the relevant queries
			List<String> queries = new ArrayList<>();

			// Only one file fragment is used. Since the hash lengths differ, at most one hash flag
			// can be true, and the plain filesQuery runs when none is.
			if (filterTypes.contains("File")) {
				if (queryForMD5) {
					queries.add(filesMD5Query);
				} else if (queryForSHA256) {
					queries.add(filesSHA256Query);
				} else if (queryForSHA1) {
					queries.add(filesSHA1Query);
				} else {
					queries.add(filesQuery);
				}
			}

			// A hash term skips every fragment except the file-hash one.
			if (filterTypes.contains("Process") && !queryForHash) {
				queries.add(processQuery);
			}

			if (filterTypes.contains("Data Accessed") && !queryForHash) {
				queries.add(dataAccessedQuery);
			}

			if (filterTypes.contains("User Account") && !queryForHash) {
				queries.add(usersQuery);
			}

			if (artifactTypes.size() > 0 && !queryForHash) {
				queries.add(blackboardQuery);
			}

			// No fragment means there is nothing to query, for example when only unknown filter
			// names were given. The finally block still ends the session.
			if (queries.isEmpty()) {
				return objIdSet;
			}

			// concat everything
			String searchQuery = String.join(" UNION SELECT ", queries) + " LIMIT ?";
			try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDb.getCaseDbAccessManager().prepareSelect(searchQuery)) {

				// The term is wrapped for substring matching, so "cmd" becomes "%cmd%". Any % and
				// _ typed by the user are not escaped and act as wildcards.
				String modifiedSearchTerm = "%" + searchTerm + "%";

				// Binding must follow the exact order and count of placeholders in the fragments
				// appended above, with each branch guarded by the same condition. Example: filters
				// "File" and "Process" with term "cmd" bind 3 strings and the data source for
				// files, then 11 strings and the data source for processes, then the limit at
				// index 17.
				int parameterIndex = 1;
				if (filterTypes.contains("File")) {	// files params
					if (queryForHash) {
						// A hash fragment has one string placeholder. The term is lowercased
						// before the exact comparison, so "ABC..." is bound as "abc...".
						statement.setString(parameterIndex++, searchTerm.toLowerCase(Locale.ENGLISH));
						statement.setLong(parameterIndex++, dataSourceObjId);
					} else {
						statement.setString(parameterIndex++, modifiedSearchTerm);
						statement.setString(parameterIndex++, modifiedSearchTerm);
						statement.setString(parameterIndex++, modifiedSearchTerm);
						statement.setLong(parameterIndex++, dataSourceObjId);
					}
				}

				if (filterTypes.contains("Process") && !queryForHash) {	// process params
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setLong(parameterIndex++, dataSourceObjId);
				}

				if (filterTypes.contains("Data Accessed") && !queryForHash) {	// accessed data params
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setLong(parameterIndex++, dataSourceObjId);
				}

				if (filterTypes.contains("User Account") && !queryForHash) {	// user params
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setLong(parameterIndex++, dataSourceObjId);
				}

				if (artifactTypes.size() > 0 && !queryForHash) {	// artifact params
					statement.setString(parameterIndex++, modifiedSearchTerm);
					statement.setString(parameterIndex++, modifiedSearchTerm);
					// Bound only when the fragment included the value_int32 clause, which keeps
					// the later indexes aligned.
					if (searchInteger != null) {
						statement.setInt(parameterIndex++, searchInteger);
					}
					statement.setLong(parameterIndex++, dataSourceObjId);
					// The type names fill the IN list in the order the filters added them.
					for (String artifactType : artifactTypes) {
						statement.setString(parameterIndex++, artifactType);
					}
				}

				// The last placeholder is the LIMIT after the final fragment.
				statement.setLong(parameterIndex++, maxResultsCount);

				// Call the case database
				ObjectIdsCallback queryCallback = new ObjectIdsCallback();
				caseDb.getCaseDbAccessManager().select(statement, queryCallback);
				objIdSet = queryCallback.getObjectIds();
				// The cap is applied again to the collected ids. A set stream has no defined
				// order, so which ids are kept when it cuts is unspecified.
				objIdSet = objIdSet.stream().limit(maxResultsCount).collect(Collectors.toSet());
			} catch (SQLException | TskCoreException ex) {
				// Rethrown unchanged to the outer handler, which logs it. objIdSet is still empty
				// at that point because it is only assigned after select returns.
				throw ex;
			}
		} catch (SQLException | TskCoreException ex) {
			LOGGER.error("Failed to get items for session {} for data source {}. Class Name: {}", collectionId, dataSourceObjId, ex);
		} finally {
			// Runs on every path after a successful start, including the early return for an empty
			// query list and after errors.
			SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
		}

		return objIdSet;
	}

	/**
	 * A callback for processing a result set containing object IDs.
	 */
	private static class ObjectIdsCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

		private SQLException sqlException;
		/**
		 * Gathers ids from every row. Both columns go into one set, so a file id and an artifact
		 * id that are equal count once.
		 */
		private final Set<Long> objectIds = new HashSet<>();

		ObjectIdsCallback() {
		}

		@Override
		public void process(ResultSet resultSet) {
			try {
				while (resultSet.next()) {
					// getLong returns 0 for SQL NULL, so wasNull tells a real id from the typed
					// NULL column each fragment carries; each row adds the id from whichever
					// column is filled.
					Long objectId = resultSet.getLong("obj_id");
					if (!resultSet.wasNull()) {
						objectIds.add(objectId);
					}

					Long artifactObjectId = resultSet.getLong("artifact_obj_id");
					if (!resultSet.wasNull()) {
						objectIds.add(artifactObjectId);
					}
				}
			} catch (SQLException ex) {
				// An error stops reading, but ids added before it remain and are still returned.
				LOGGER.error("error processing object ids", ex);
				this.sqlException = ex;
			}
		}

		Set<Long> getObjectIds() {
			// Returns an unmodifiable copy, so later changes to the callback's set do not reach
			// the caller.
			return Set.copyOf(objectIds);
		}
	}

}
