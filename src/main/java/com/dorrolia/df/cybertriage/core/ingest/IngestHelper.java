/*
 * Connects threat items to the Sleuth Kit case database. It turns property maps into TSK data
 * artifacts, and it adds and removes analysis results inside case-database transactions while
 * keeping in-memory threat items, item caches and score caches in step and firing change events.
 * It also finds or creates Windows OS accounts together with their realm and account-instance
 * type. An analysis-result add flows from the public entry that opens a transaction, through the
 * overload that replaces older results of the same kind, down to the overload that writes to the
 * blackboard and caches the aggregate score. OS-account lookups share two static Guava caches,
 * which clearOSAccountCache empties.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.ItemScoreCache;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.correlation.CorrelatedItemsPersistenceManager;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent.ChangeType;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.UserCommentChangeEvent;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventDescriptionFactory;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventHelper;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedProcessInstanceItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.AnalysisResultFactory;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession.LogonType;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo.SourceType;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.AnalysisResultAdded;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.OsAccount.OsAccountAttribute;
import org.sleuthkit.datamodel.OsAccountInstance;
import org.sleuthkit.datamodel.OsAccountInstance.OsAccountInstanceType;
import org.sleuthkit.datamodel.OsAccountManager;
import org.sleuthkit.datamodel.OsAccountManager.OsAccountUpdateResult;
import org.sleuthkit.datamodel.OsAccountManager.OsAccountUpdateStatus;
import org.sleuthkit.datamodel.OsAccountRealm;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.SleuthkitCase.CaseDbTransaction;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no per-instance state: only the logger and the two
 * OS-account caches declared further down are shared between calls.
 */
public class IngestHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(IngestHelper.class);

	/**
	 * Creates one data artifact whose type comes from the threat data type name plus the TYPE
	 * property, with one attribute per mapped property, written through the caller's transaction.
	 * Returns null, with a warning, when the mapper has no artifact type for that pair. Both the
	 * object id and the data-source id given to newDataArtifact are dataSourceObjId.
	 */
	public static DataArtifact addThreatItemAsTskDataArtifact(String threatDatatypeName, Map<String, Object> properties, long parentObjectId, long dataSourceObjId, TSKDataMapper tskDataMapper, SleuthkitCase caseDb, CaseDbTransaction caseDbTransaction) throws TskCoreException {

		// TYPE, when present, must hold a String or the cast throws; a missing key gives an empty
		// subtype. For example, data type name "PROCESS" with TYPE "process" is treated as having
		// no subtype, because equalsIgnoreCase matches.
		String itemSubType = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
		//if threat data type name and sub type name are equal, no point using it as sub type as artifact type will be same
		if(threatDatatypeName.equalsIgnoreCase(itemSubType)) {
			itemSubType = "";
		}
		// The mapper may return null for an unknown name/subtype pair, which is the case tested
		// just below.
		BlackboardArtifact.Type tskArtifactType = tskDataMapper.getArtifactType(threatDatatypeName, itemSubType);

		if (Objects.nonNull(tskArtifactType)) {
			List<BlackboardAttribute> attributes = new ArrayList<>();

			// Construct attributes for items which dont store attributes in external tables
			if (!properties.isEmpty() && !tskDataMapper.isAttributesSavedInExternalTables(tskArtifactType)) {
				attributes = tskDataMapper.getAttributesFromMap(BlackboardAttribute.class, tskArtifactType, properties);
			}

			// The optional "osAccountReference" entry must be an OsAccount. Its id ties the new
			// artifact to that account; without it, null is passed and the artifact has no owning
			// account.
			OsAccount osAccount = properties.containsKey("osAccountReference") ? (OsAccount) properties.get("osAccountReference") : null;

			//Add newly created artifact to case
			DataArtifact tskArtifact = caseDb.getBlackboard().newDataArtifact(tskArtifactType,dataSourceObjId, dataSourceObjId,attributes,
					Objects.nonNull(osAccount) ? osAccount.getId() : null, caseDbTransaction);

			return tskArtifact;
		} else {
			LOGGER.warn("Undefined TSK Artifact type for {} {}", threatDatatypeName, itemSubType);
		}

		return null;
	}

	/**
	 * Creates the artifact with no attributes first. For types the mapper stores externally, it
	 * then hands the new artifact and the properties to that type's external-table manager inside
	 * the same transaction. Returns the artifact paired with the map the manager produced, or with
	 * an empty map when nothing went to external tables. Returns null, logged as an error, when no
	 * artifact type matches.
	 */
	public static Pair<DataArtifact, Map<String, Object>> addThreatItemAsTskDataArtifactWithExternalAttributes(String threatDatatypeName, Map<String, Object> properties, long parentObjectId, long dataSourceObjId, TSKDataMapper tskDataMapper, SleuthkitCase caseDb, CaseDbTransaction caseDbTransaction) throws TskCoreException {

		String itemSubType = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
		//if threat data type name and sub type name are equal, no point using it as sub type as artifact type will be same
		if(threatDatatypeName.equalsIgnoreCase(itemSubType)) {
			itemSubType = "";
		}

		BlackboardArtifact.Type tskArtifactType = tskDataMapper.getArtifactType(threatDatatypeName, itemSubType);

		if (Objects.nonNull(tskArtifactType)) {
			List<BlackboardAttribute> attributes = new ArrayList<>();

			OsAccount osAccount = properties.containsKey("osAccountReference") ? (OsAccount) properties.get("osAccountReference") : null;

			//Add newly created artifact to case
			DataArtifact tskArtifact = caseDb.getBlackboard().newDataArtifact(tskArtifactType,dataSourceObjId, dataSourceObjId,attributes,
					Objects.nonNull(osAccount) ? osAccount.getId() : null, caseDbTransaction);

			// Collections.emptyMap is immutable, so a caller that gets this default back cannot
			// put entries into it.
			Map<String, Object> attrMap = Collections.emptyMap();

			//attributes are not sent in the new artifact, for external tables residing artifacts instead we pass as map to below method.
			if (!properties.isEmpty() && tskDataMapper.isAttributesSavedInExternalTables(tskArtifactType)) {
				attrMap = tskDataMapper.getExternalTableDataManager(tskArtifactType).persist(tskArtifact, properties, tskDataMapper, caseDb, caseDbTransaction);
			}

			return Pair.of(tskArtifact, attrMap);
		} else {
			LOGGER.error("Undefined TSK Artifact type for {} {}", threatDatatypeName, itemSubType);
		}

		return null;
	}

	/**
	 * Same lookup as the other artifact builders, but the whole property map is packed into at
	 * most one JSON attribute instead of one attribute per field. When the mapper yields no JSON
	 * attribute, the artifact is still created, with no attributes.
	 */
	public static DataArtifact addThreatItemAsTskDataArtifactWithJSONAttribute(String threatDatatypeName, Map<String, Object> properties, long parentObjectId, long dataSourceObjId, TSKDataMapper tskDataMapper, SleuthkitCase caseDb, CaseDbTransaction caseDbTransaction ) throws TskCoreException {

		String itemSubType = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
		//if threat data type name and sub type name are equal, no point using it as sub type as artifact type will be same
		if(threatDatatypeName.equalsIgnoreCase(itemSubType)) {
			itemSubType = "";
		}
		BlackboardArtifact.Type tskArtifactType = tskDataMapper.getArtifactType(threatDatatypeName, itemSubType);

		if (Objects.nonNull(tskArtifactType)) {
			List<BlackboardAttribute> attributes = new ArrayList<>();

			// Store all properties as a single JSON attribute
			if (!properties.isEmpty()) {
							Optional<BlackboardAttribute> jsonAttribute = tskDataMapper.getJSONAttributeFromMap(tskArtifactType, properties);
							if(jsonAttribute.isPresent()){
								attributes.add(jsonAttribute.get());
							}
			}

			OsAccount osAccount = properties.containsKey("osAccountReference") ? (OsAccount) properties.get("osAccountReference") : null;

			//Add newly created artifact to case
			DataArtifact tskArtifact = caseDb.getBlackboard().newDataArtifact(tskArtifactType,dataSourceObjId, dataSourceObjId, attributes,
					Objects.nonNull(osAccount) ? osAccount.getId() : null, caseDbTransaction);
			return tskArtifact;
		} else {
			LOGGER.warn("Undefined TSK Artifact type for {} {}", threatDatatypeName, itemSubType);
		}

		return null;
	}


	/**
	 * Only CTUser items are handled; any other type is logged and left unchanged. For a user, it
	 * loads the OsAccount and its realm from the collection's case database and turns the
	 * properties into extended attributes scoped to the collection image's host. It stores those
	 * attributes directly, outside any transaction, and then rebuilds the user's property map from
	 * the account.
	 */
	public static void appendAttributesToOsAccount(ThreatItem threatItem, Map<String, Object> properties) throws TskCoreException{

		if(threatItem instanceof CTUser user){
			// The collection id keys the case database, image and mapper lookups, so all three
			// belong to the same collection.
			Long sessionId = threatItem.getCollectionId();
			SleuthkitCase casedb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(sessionId);
			Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(sessionId);


			OsAccount osAccount = casedb.getOsAccountManager().getOsAccountByObjectId(user.getOsAccountId());
			OsAccountRealm osAccountRealm =  casedb.getOsAccountRealmManager().getRealmByRealmId(osAccount.getRealmId());
			TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(sessionId);

			List<OsAccountAttribute> attributes = tskDataMapper.getOsAccountAttributesFromMap(properties, osAccount, image.getHost(), osAccount);
			casedb.getOsAccountManager().addExtendedOsAccountAttributes(osAccount, attributes);

			// The map is rebuilt from the account after the write so that the in-memory CTUser
			// shows the attributes just stored.
			Map<String, Object> updatedProperties = tskDataMapper.getMapFromOsAccount(osAccount, osAccountRealm, image.getHost());
			user.updateUser(updatedProperties);

		}else{
			LOGGER.error("Append operation not supported for this threat item type {} , {}", threatItem, properties);
		}

	}

	/**
	 * Public entry that owns its transaction. It swaps the item for its cached instance so the new
	 * result lands on the object other views share. It then builds an unsaved result, writes it
	 * through the replacing overload, commits, and updates caches and fires events. On
	 * TskCoreException it rolls back and rethrows. Returns null when an identical result already
	 * existed, in which case no event fires.
	 */
	public static CTAnalysisResultAdded addAnalysisResultToThreatItem(ThreatItem threatItem,
			CTAnalysisResultType ctAnalysisResultType,
			CTScore score,
			String justification,
			CTConclusion conclusion,
			String configuration,
			String extendedInfo) throws TskCoreException {

		CaseDbTransaction caseDbTransaction = null;

		try {
			// Files are looked up in the file cache by record id, and the given object is kept if
			// none is cached. Logon sessions, Windows events and process instances use the session
			// cache, and an uncached one is added so later calls resolve to the same object.
			if(threatItem instanceof CTFile) {
				threatItem = CachedFileItems.get()
											.getItemByRID(threatItem.getCollectionId(), threatItem.getRecordId(), false)
											.orElse((CTFile) threatItem);
			} else  if(threatItem instanceof CTLogonSession
					|| threatItem instanceof CTWindowsEvent
					|| threatItem instanceof CTProcessInstance) {

				Optional<ThreatItem> cachedItem =
						CachedSessionItems.get().getItemsFromCache(threatItem.getCollectionId(), threatItem.getRecordId());

				if(cachedItem.isPresent()){
					threatItem = cachedItem.get();
				} else {
					CachedSessionItems.get().addItemToCache(threatItem);
				}
			}

			SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(threatItem.getCollectionId());
			TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(threatItem.getCollectionId());
			Long datasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(threatItem.getCollectionId());

			// Score and result count are read before the write because the inner overload mutates
			// threatItem. The score comparison and the first-result test after the commit need the
			// prior values.
			CTScore currentScore = threatItem.getScore();
			int priorARCount = threatItem.getAnalysisResults().size();

			caseDbTransaction = caseDb.beginTransaction();

			// The -1L id marks a result not yet stored; the stored copy returned from the
			// blackboard write carries the real object id.
			AnalysisResultFactory arf = CTAnalysisResult::new;

			CTAnalysisResult ctAnalysisResult = arf.create(-1L, threatItem.getRecordId(), datasourceId,
					ctAnalysisResultType, score, justification, conclusion, configuration, extendedInfo);


			CTAnalysisResultAdded analysisResultAdded =
					addAnalysisResultToThreatItem(threatItem, ctAnalysisResult, caseDb, caseDbTransaction, tskDataMapper);

			// The commit comes before cache updates and events, so listeners only hear of stored
			// results. If the commit throws, the catch rolls back and nothing is fired.
			caseDbTransaction.commit();

			if(Objects.nonNull(analysisResultAdded)){

				//Update the session cache when a file item gets its first analysis result
				if( priorARCount == 0 && threatItem instanceof CTFile){
						CachedSessionItems.get().updateItemInCache(threatItem);
				}

				// Exactly one of these two events fires per added result: a score-change event
				// when the aggregate moved from the prior score, otherwise a generic
				// ANALYSIS_RESULT_UPDATED change event.
				if(!currentScore.equals(analysisResultAdded.getAggregateScore())){
					CyberDbEvents.fireThreatScoreChangeEvent(new ThreatItemScoreChangeEvent(threatItem.getCollectionId(),
																threatItem.getRecordId(),
																currentScore,
																analysisResultAdded.getAggregateScore()));
				}else {
					CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(threatItem.getCollectionId(),
							threatItem.getRecordId(),
							ChangeType.ANALYSIS_RESULT_UPDATED));
				}

				// A user comment additionally pushes the comment text to the correlated-items
				// store and fires its own comment event, on top of the event above.
				if(analysisResultAdded.getCtAnalysisResult().getAnalysisResultType() == CTAnalysisResultType.USER_COMMENT){

					//Update the cache information with new user comment
					CorrelatedItemsPersistenceManager.getInstance().updateCorrelatedItemComment(threatItem, analysisResultAdded.getCtAnalysisResult().getJustification());
					CyberDbEvents.fireUserCommentChangeEvent(new UserCommentChangeEvent(threatItem.getCollectionId(),threatItem.getRecordId()));
				}
			}

			return analysisResultAdded;
		} catch (TskCoreException ex) {
			// Log error and attempt to roll back the transaction.
			LOGGER.error("Failed to insert items", ex);
			// The transaction is still null when the failure came from the cache or provider
			// lookups before beginTransaction. A failed rollback is only logged, so the original
			// exception is the one rethrown.
			if (null != caseDbTransaction) {
				try {
					caseDbTransaction.rollback();
				} catch (TskCoreException ex2) {
					LOGGER.error("Failed to roll back case DB transaction", ex2);
				}
			}
			throw ex;
		}

	}

	/**
	 * Takes a prebuilt result, unpacks its fields and delegates to the replacing overload; the
	 * caller owns the transaction. The input's own id is not read. On success, the stored result,
	 * which carries the blackboard id, is appended to the item and the item's aggregate score is
	 * set from the blackboard. A null return means a duplicate, and the item is left as it was.
	 */
	public static CTAnalysisResultAdded addAnalysisResultToThreatItem(ThreatItem threatItem, CTAnalysisResult arInp, SleuthkitCase caseDb, CaseDbTransaction caseDbTransaction, TSKDataMapper tskDataMapper) throws TskCoreException {
		CTAnalysisResultAdded analysisResultAdded = addAnalysisResultToThreatItem(threatItem,
																					arInp.getAnalysisResultType(),
																					arInp.getDataSourceObjectId(),
																					arInp.getScore(),
																					arInp.getJustification(),
																					arInp.getConclusion().isPresent() ? arInp.getConclusion().get() : null,
																					arInp.getConfiguration(),
																					arInp.getExtendedInfo(),
																					caseDb,
																					caseDbTransaction,
																					tskDataMapper);

		if(Objects.nonNull(analysisResultAdded)){
			threatItem.addAnalysisResult(analysisResultAdded.getCtAnalysisResult());
			threatItem.updateAggregateScore(analysisResultAdded.getAggregateScore());
		}

		return analysisResultAdded;
	}


	/**
	 * Lowest layer. Maps the result type to an artifact type, optionally builds one extended-info
	 * attribute, and writes the result on the blackboard against objId in the caller's
	 * transaction. It then wraps the new id into a CTAnalysisResult, converts the blackboard's
	 * aggregate score to CTScore and caches it under collectionId and objId. Every Throwable,
	 * runtime ones included, is rethrown as a TskCoreException naming the result type and object
	 * id.
	 */
	public static CTAnalysisResultAdded addAnalysisResultToThreatItem(CTAnalysisResultType ctAnalysisResultType,
																		Long collectionId,
																		long objId,
																		long datasourceObjId,
																		CTScore score,
																		String justification,
																		CTConclusion conclusion,
																		String configuration,
																		String extendedInfo, TSKDataMapper tskDataMapper,
																		SleuthkitCase caseDb,
																		CaseDbTransaction caseDbTransaction ) throws TskCoreException {

		BlackboardArtifact.Type tskArtifactType = tskDataMapper.getArtifactType(ctAnalysisResultType);

		// Construct analysis result attributes for items
		Collection<BlackboardAttribute> attributesList = new ArrayList<>();

		// Blank extendedInfo adds no attribute, yet the returned CTAnalysisResult still carries
		// the extendedInfo value as given.
		if(StringUtils.isNotBlank(extendedInfo)){
			List<BlackboardAttribute> extendedInfoAttributes = tskDataMapper.getAnalysisResultAttributesFromMap(
					BlackboardAttribute.class, ImmutableMap.of(FieldName.EXTENDED_INFO.toString(),extendedInfo), ctAnalysisResultType);

			attributesList.addAll(extendedInfoAttributes);
		}

		try {
			// A null conclusion is stored as a null conclusion label rather than as an empty
			// string.
			String conclusionString = null == conclusion ? null : conclusion.getLabel();
			AnalysisResultAdded analysisResultAdded = caseDb.getBlackboard().newAnalysisResult(tskArtifactType, objId, datasourceObjId,
					score.getTskCore(), conclusionString, configuration, justification, attributesList, caseDbTransaction);

			CTAnalysisResult ctAnalysisResult = new CTAnalysisResult(analysisResultAdded.getAnalysisResult().getId(),
						objId,
						datasourceObjId, ctAnalysisResultType,
						score,
						justification,
						conclusion,
						configuration,
						extendedInfo);

			// The aggregate comes from the blackboard and covers all results now on the object, so
			// it can differ from the score of the result just added.
			CTScore aggregateScore =  CTScore.getInstance(analysisResultAdded.getAggregateScore().getSignificance(),
					analysisResultAdded.getAggregateScore().getPriority());

			ItemScoreCache.cacheScore(collectionId, objId, aggregateScore);

			return new CTAnalysisResultAdded(ctAnalysisResult, aggregateScore);
		} catch (Throwable firewall) {
			LOGGER.error(String.format("Error adding analysis result for artifact (object ID = %d) to the blackboard.", objId), firewall);
			throw new TskCoreException(String.format("Error adding analysis result (%s) for artifact (object ID = %d)", ctAnalysisResultType.name(), objId), new Exception(firewall));
		}
	}

	/**
	 * Deletes one analysis result by its object id in the caller's transaction. The blackboard
	 * returns the object's new aggregate score; a null return is treated as "not found" and raised
	 * as TskCoreException. The new score is cached and returned with the removed id. The item's
	 * in-memory result list and score are left to the callers to update.
	 */
	public static CTAnalysisResultRemoved removeAnalysisResultFromThreatItem(ThreatItem threatItem, Long ctAnalyisResultObjectId, CaseDbTransaction caseDbTransaction) throws TskCoreException{

		Score tskScore = null;

		try{

			SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(threatItem.getCollectionId());

			tskScore = caseDb.getBlackboard().deleteAnalysisResult(ctAnalyisResultObjectId, caseDbTransaction);

		}catch(TskCoreException ex){
			LOGGER.error(String.format("Error deleting analysis result for artifact (object ID = %d) from the blackboard ", threatItem.getRecordId()), ex);
			throw ex;
		}

		if(tskScore == null ){
			LOGGER.error(String.format("Error deleting analysis result, analysis result not found on the threatitem", threatItem.getRecordId()));
			throw new TskCoreException("Cannot remove analysis result, Analysis result not found on the threat item");
		}

		ItemScoreCache.cacheScore(threatItem.getCollectionId(), threatItem.getRecordId(), CTScore.getInstance(tskScore));

		return new CTAnalysisResultRemoved(ctAnalyisResultObjectId, CTScore.getInstance(tskScore));

	}

	/**
	 * TSK_MALWARE, USER_FLAGGED and USER_COMMENT results replace existing ones of the same type,
	 * while other types accumulate. The malware removal runs before the duplicate check and the
	 * other two removals after it. So an identical malware result is deleted and re-added with a
	 * new id, whereas an identical user comment makes this return null with nothing changed.
	 * Preprocessing failures are only logged, and the write below still happens.
	 */
	public static CTAnalysisResultAdded addAnalysisResultToThreatItem(ThreatItem threatItem, CTAnalysisResultType analysisResultType,
			long dataSourceObjId, CTScore score, String justification, CTConclusion conclusion, String configuration, String extendedInfo, SleuthkitCase caseDb,
			CaseDbTransaction caseDbTransaction, TSKDataMapper tskDataMapper) throws TskCoreException{

		/**
		 * A new 'TSK_MALWARE', 'USER_FLAGGED' or 'USER_COMMENT' AR replaces
		 * the existing ARs of the same type.
		 */

		try{

			removeExistingARIfPresenet(threatItem, analysisResultType, CTAnalysisResultType.TSK_MALWARE, caseDbTransaction);

			List<CTAnalysisResult> cTAnalysisResults = threatItem.getAnalysisResults();

			// A duplicate matches on type, justification text, score and conclusion; an existing
			// result with no conclusion matches only when the conclusion argument is null.
			if(cTAnalysisResults.stream().anyMatch(ar->( ar.getAnalysisResultType() == analysisResultType
					&& ar.getJustification().equals(justification)
					&& ar.getScore() == score
					&& (ar.getConclusion().isPresent() ? ar.getConclusion().get()==conclusion : conclusion==null)))){
				//Same analysis result exists, no need to add it
				return null;
			}

			//remove the USER_FLAGGED item if already present
			removeExistingARIfPresenet(threatItem, analysisResultType, CTAnalysisResultType.USER_FLAGGED, caseDbTransaction);
			//remove the USER_COMMENT item if already present
			removeExistingARIfPresenet(threatItem, analysisResultType, CTAnalysisResultType.USER_COMMENT, caseDbTransaction);

		}catch(TskCoreException ex){
			LOGGER.error("Error when doing preprocessing steps before adding analysis result", ex);
		}

		// Runs whether or not the preprocessing block above succeeded, in the same transaction as
		// any removals it made.
		CTAnalysisResultAdded analysisResultAdded = addAnalysisResultToThreatItem(analysisResultType, threatItem.getCollectionId() , threatItem.getRecordId(), dataSourceObjId,
				score, justification, conclusion, configuration, extendedInfo, tskDataMapper, caseDb, caseDbTransaction);

		// A process instance whose new aggregate is NOTABLE or LIKELY_NOTABLE is added to the
		// process-instance cache if absent. If a different object is already cached under the same
		// record id, only a warning is logged and the cache keeps its own object.
		if(threatItem instanceof CTProcessInstance procInst){
			//update the process item cache

			if(analysisResultAdded.getAggregateScore() == CTScore.NOTABLE || analysisResultAdded.getAggregateScore() == CTScore.LIKELY_NOTABLE){

				if(CachedProcessInstanceItems.get().getItemByRID(procInst.getCollectionId(), procInst.getRecordId()).isEmpty()){
					CachedProcessInstanceItems.get().add(procInst);
				}else if(CachedProcessInstanceItems.get().getItemByRID(procInst.getCollectionId(), procInst.getRecordId()).get() != procInst){
					LOGGER.warn("Process instance cache integrity issue detected. Process in cache {} Process in hand {}", CachedProcessInstanceItems.get().getItemByRID(procInst.getCollectionId(), procInst.getRecordId()).get(), procInst);
				}

			}
		}

		return analysisResultAdded;
	}

	/**
	 * Acts only when the incoming type equals existingARType, so each of the three calls in the
	 * replacing overload handles one type at most. It deletes every result of that type from the
	 * case database and from the item's list. The item's aggregate score is not changed here; the
	 * add that follows sets it.
	 */
	private static void removeExistingARIfPresenet(ThreatItem threatItem, CTAnalysisResultType newAnalysisResultType, CTAnalysisResultType existingARType, CaseDbTransaction caseDbTransaction) throws TskCoreException {
		List<CTAnalysisResult> cTAnalysisResults = threatItem.getAnalysisResults();
		if(existingARType == newAnalysisResultType){
			// The filtered list is a separate collection, so removeAnalysisResult replacing the
			// item's list during the loop does not disturb the iteration.
			List<CTAnalysisResult> existingAnalysisResults = cTAnalysisResults.stream().filter(ar->ar.getAnalysisResultType()==newAnalysisResultType)
					.collect(Collectors.toList());

			if(!existingAnalysisResults.isEmpty()){
				for(CTAnalysisResult ctAR: existingAnalysisResults){
					CTAnalysisResultRemoved analysisResultRemoved = removeAnalysisResultFromThreatItem(threatItem, ctAR.getAnalysisResultObjectId(), caseDbTransaction);
					removeAnalysisResult(analysisResultRemoved.getAnalysisResultObjectId(), threatItem);
				}
			}
		}
	}

	/**
	 * Removal entry that owns its transaction: it begins the transaction, delegates, and commits.
	 * On TskCoreException it logs, rolls back and returns null instead of rethrowing, so a null
	 * return is the caller's only sign of failure.
	 */
	public static CTAnalysisResultRemoved removeAnalysisResultAndUpdateThreatItem(ThreatItem threatItem, CTAnalysisResult analysisResult) throws TskCoreException {

	     CaseDbTransaction caseDbTransaction = null;

	     try {
			 SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(threatItem.getCollectionId());
			 caseDbTransaction = caseDb.beginTransaction();

			 CTAnalysisResultRemoved  cTAnalysisResultRemoved = removeAnalysisResultAndUpdateThreatItem(threatItem, analysisResult, caseDbTransaction);
			 caseDbTransaction.commit();
			 return cTAnalysisResultRemoved;
		} catch (TskCoreException ex) {
			// Log error and attempt to roll back the transaction.
			LOGGER.error("Failed to delete analysis result", ex);
			if (null != caseDbTransaction) {
				try {
					caseDbTransaction.rollback();
				} catch (TskCoreException ex2) {
					LOGGER.error("Failed to roll back case DB transaction", ex2);
				}
			}
		}

		return null;

	}

	/**
	 * Runs in the caller's transaction. It deletes the result from the case database, drops it
	 * from the item's list, sets the item's aggregate score and refreshes the session cache. A
	 * score-change event fires only when the aggregate moved, and comment removals also fire a
	 * comment event. These events fire before the caller commits.
	 */
	public static CTAnalysisResultRemoved removeAnalysisResultAndUpdateThreatItem(ThreatItem threatItem, CTAnalysisResult analysisResult, CaseDbTransaction caseDbTransaction) throws TskCoreException {

		// Captured before updateAggregateScore below overwrites it, so the comparison sees the
		// score from before the removal.
		CTScore oldScore = threatItem.getScore();

		CTAnalysisResultRemoved  cTAnalysisResultRemoved = removeAnalysisResultFromThreatItem(threatItem, analysisResult.getAnalysisResultObjectId(), caseDbTransaction);

		removeAnalysisResult(cTAnalysisResultRemoved.getAnalysisResultObjectId(), threatItem);
		threatItem.updateAggregateScore(cTAnalysisResultRemoved.getAggregateScore());

		CachedSessionItems.get().updateItemInCache(threatItem);

		if(!oldScore.equals(cTAnalysisResultRemoved.getAggregateScore())){
			CyberDbEvents.fireThreatScoreChangeEvent(new ThreatItemScoreChangeEvent(threatItem.getCollectionId(), threatItem.getRecordId(),
					oldScore, cTAnalysisResultRemoved.getAggregateScore()));
		}

		if(analysisResult.getAnalysisResultType() == CTAnalysisResultType.USER_COMMENT){
			CyberDbEvents.fireUserCommentChangeEvent(new UserCommentChangeEvent(threatItem.getCollectionId(),
					threatItem.getRecordId()));
		}

		return cTAnalysisResultRemoved;
	}

	/**
	 * Works on a copy and then replaces the whole list through updateAnalysisResults, so the
	 * item's list is never edited in place here. Returns true when at least one entry carried the
	 * given object id.
	 */
	private static boolean removeAnalysisResult(Long analysisResultObjectId, ThreatItem threatItem) {
		List<CTAnalysisResult> cTAnalysisResults = new ArrayList<>(threatItem.getAnalysisResults());
		int analysisResultsSize = cTAnalysisResults.size();
		cTAnalysisResults.removeIf(ar->ar.getAnalysisResultObjectId() == analysisResultObjectId);
		threatItem.updateAnalysisResults(cTAnalysisResults);
		return analysisResultsSize > cTAnalysisResults.size();
	}
	/**
	 * Realm cache keyed "hostId#incidentId#sid#realmId". Together with the OS-account cache below,
	 * it holds at most 20000 entries, and each entry is dropped 15 minutes after its last read or
	 * write. Both caches are static, so they are shared by every case and thread in the JVM.
	 */
	private static final Cache<String, Optional<OsAccountRealm>> globalOsAccountRealmCache
	= CacheBuilder.newBuilder().maximumSize(20000).expireAfterAccess(15, TimeUnit.MINUTES)
			.build();

	//OS accounts keyed by host, incident, SID, login name and realm name
	private static final Cache<String, Optional<OsAccount>> globalOsAccountCache
	= CacheBuilder.newBuilder().maximumSize(20000).expireAfterAccess(15, TimeUnit.MINUTES)
			.build();


	/**
	 * Local-account shorthand that passes isRemoteUser false; it is package-private.
	 */
	static OSAccountActionOutcome createOrUpdateOSAccount(DataTypeName dataTypeName, Map<String, Object> inpMap, boolean createUserAccount, Host targetHost, SleuthkitCase caseDb,  Image tskCollectionImage, TSKDataMapper tskDataMapper, long incidentId) throws TskCoreException{

		return createOrUpdateOSAccount(dataTypeName, inpMap, createUserAccount, false, targetHost, caseDb, tskCollectionImage, tskDataMapper, incidentId);

	}


	/**
	 * Remote variant: only the REMOTE_USER and REMOTE_DOMAIN fields are read, so the SID and full
	 * name stay empty.
	 */
	public static OSAccountActionOutcome createRemoteOsAccount(DataTypeName dataTypeName, Map<String, Object> inpMap,
			boolean createUserAccount, Host targetHost, SleuthkitCase caseDb,
			Image tskCollectionImage, TSKDataMapper tskDataMapper, long incidentId) throws TskCoreException{

		return createOrUpdateOSAccount(dataTypeName, inpMap, createUserAccount, true, targetHost, caseDb, tskCollectionImage, tskDataMapper, incidentId);
	}

	/**
	 * Resolves one Windows account. It reads the identity fields and returns an empty outcome when
	 * both SID and realm are blank. Otherwise it tries the cache or looks the account up on
	 * targetHost. It updates a found account, or creates a LOCAL-scope one only when
	 * createUserAccount is set. It then records an account instance on the collection image, sets
	 * status, full name and extended attributes, caches the account and realm, and reports whether
	 * the account is new or was updated.
	 */
	static OSAccountActionOutcome createOrUpdateOSAccount(DataTypeName dataTypeName, Map<String, Object> inpMap, boolean createUserAccount, boolean isRemoteUser,
																				Host targetHost, SleuthkitCase caseDb,  Image tskCollectionImage, TSKDataMapper tskDataMapper, long incidentId) throws TskCoreException{

		String sid = "";
		String loginName = "";
		String realmName = "";
		String fullName = "";

		if(!isRemoteUser){
			sid = (String) inpMap.getOrDefault(FieldName.USER_SID.toString(), "");
			loginName = (String) inpMap.getOrDefault(FieldName.USER_ID.toString(), "");
			realmName = (String) inpMap.getOrDefault(FieldName.USER_DOMAIN.toString(), "");
			fullName = (String) inpMap.getOrDefault(FieldName.FULL_NAME.toString(), "");
		}else{
			loginName = (String) inpMap.getOrDefault(FieldName.REMOTE_USER.toString(), "");
			realmName = (String) inpMap.getOrDefault(FieldName.REMOTE_DOMAIN.toString(), "");
		}

		// A login name alone is not enough. For example, a remote user with a blank REMOTE_DOMAIN
		// always returns the empty outcome, since the SID is always empty for remote users; a
		// local user with a SID but no domain proceeds.
		if(StringUtils.isAllBlank(sid, realmName)){
			return new OSAccountActionOutcome(Optional.empty(), Optional.empty(), false, false, Optional.empty());
		}

		// Example key: host 3, incident 7, empty SID, login "admin", realm "WS01" gives
		// "3#7##admin#WS01". Empty parts still keep their separators, so keys stay distinct per
		// field.
		String cacheKey = String.format("%d#%d#%s#%s#%s", targetHost.getHostId(), incidentId, sid, loginName, realmName);
		Optional<OsAccount> cachedOsAccount = globalOsAccountCache.getIfPresent(cacheKey);

		// On a cache hit for any type but USER, the account itself is not re-read. The realm comes
		// from its cache or the database, an account instance is still recorded, and the outcome
		// reports neither new nor updated. For USER, both entries are invalidated so the full path
		// below reapplies status and attributes.
		if(null != cachedOsAccount && cachedOsAccount.isPresent()) {
			//look up in cache for the realm as well

			long realmId = cachedOsAccount.get().getRealmId();
			String realmCacheKey = String.format("%d#%d#%s#%d", targetHost.getHostId(), incidentId, sid, realmId);

			Optional<OsAccountInstanceType> userAccountinstanceType = Optional.empty();

			if(dataTypeName != DataTypeName.USER) {
				Optional<OsAccountRealm> cachedRealm = globalOsAccountRealmCache.getIfPresent(realmCacheKey);
				// getIfPresent returns null for a missing key, hence the null test alongside
				// isPresent.
				if(null == cachedRealm || !cachedRealm.isPresent()){
					OsAccountRealm osAccountRealm =
							caseDb.getOsAccountRealmManager().getRealmByRealmId(cachedOsAccount.get().getRealmId());
					globalOsAccountRealmCache.put(realmCacheKey, Optional.of(osAccountRealm));
					cachedRealm = Optional.of(osAccountRealm);
				}

				Optional<OsAccountInstanceType> newInstanceType = mapDatatypeToAccountInstanceType(dataTypeName, inpMap, isRemoteUser);
				if(newInstanceType.isPresent()) {
					OsAccountInstance userAccountinstance = caseDb.getOsAccountManager().newOsAccountInstance(cachedOsAccount.get(), tskCollectionImage, newInstanceType.get());
					userAccountinstanceType = Optional.of(userAccountinstance.getInstanceType());
				}

				return new OSAccountActionOutcome(cachedOsAccount, cachedRealm, false, false, userAccountinstanceType);
			} else {
				//When the account already exist, we still may want add instance type as LAUNCHED
				//so invalidate the cache and pull full details
				globalOsAccountCache.invalidate(cacheKey);
				globalOsAccountRealmCache.invalidate(realmCacheKey);
			}
		}

		boolean userInfoUpdated = false;
		boolean isOsAccountNew= false;
		try {
			// Account lookup by SID, login and realm on the target host;
			// OsAccountManager.NotUserSIDException here is handled by the first catch clause
			// below.
			Optional<OsAccount> oOsAccount = caseDb.getOsAccountManager().getWindowsOsAccount(sid, loginName, realmName, targetHost);

			if(oOsAccount.isPresent()) {

				// For an existing account, the core Windows attributes are refreshed from the
				// input. The account is replaced with the updated copy, and userInfoUpdated is set
				// only when TSK reports UPDATED.
				OsAccountUpdateResult updateResult = caseDb.getOsAccountManager().updateCoreWindowsOsAccountAttributes(oOsAccount.get(), sid, loginName, realmName, targetHost);
				oOsAccount = updateResult.getUpdatedAccount();
				userInfoUpdated |= (updateResult.getUpdateStatusCode() == OsAccountUpdateStatus.UPDATED);
			} else {

				if(createUserAccount) {

					OsAccountRealm.RealmScope realmScope = OsAccountRealm.RealmScope.LOCAL;

					// New accounts are always created with LOCAL realm scope; without
					// createUserAccount an unknown account yields the empty outcome instead.
					oOsAccount = Optional.of(caseDb.getOsAccountManager().newWindowsOsAccount(sid, loginName, realmName, targetHost, realmScope));
				} else {
					//account creation not requested
					return new OSAccountActionOutcome(Optional.empty(), Optional.empty(), false, false, Optional.empty());
				}

				isOsAccountNew = true;
			}

			// An instance is recorded only when the mapping yields a type; only unknown logon
			// types lead to no instance at all.
			Optional<OsAccountInstanceType> userAccountinstanceType = Optional.empty();

			Optional<OsAccountInstanceType> newInstanceType = mapDatatypeToAccountInstanceType(dataTypeName, inpMap, isRemoteUser);
			if(newInstanceType.isPresent()) {
				OsAccountInstance userAccountinstance = caseDb.getOsAccountManager().newOsAccountInstance(oOsAccount.get(), tskCollectionImage, newInstanceType.get());
				userAccountinstanceType = Optional.of(userAccountinstance.getInstanceType());
			}

			OsAccountRealm osAccountRealm = caseDb.getOsAccountRealmManager().getRealmByRealmId(oOsAccount.get().getRealmId());

			// Status for a new account: USER reads ACCOUNT_STATUS through AccountStatus.
			// LOGON_SESSION sets NON_EXISTENT for either of the two exact description strings.
			// WINDOWS_EVENT sets NON_EXISTENT when a logon event's failure reason contains "user
			// does not exist", ignoring case. Every other case stays UNKNOWN.
			if(isOsAccountNew) {
				OsAccount.OsAccountStatus status = OsAccount.OsAccountStatus.UNKNOWN;
				if(dataTypeName ==  DataTypeName.USER) {
					if(inpMap.containsKey(FieldName.ACCOUNT_STATUS.toString())) {
						String _accountStatus = (String) inpMap.get(FieldName.ACCOUNT_STATUS.toString());

						AccountStatus accountStatus = AccountStatus.fromString(_accountStatus);
						status = accountStatus.getOsAccountStatus();
					}
				} else if(dataTypeName ==  DataTypeName.LOGON_SESSION) {
							String descr = (String) inpMap.getOrDefault(FieldName.DESCRIPTION.toString(), "");
							if(descr.equals("Logon Failure, reason = User does not exist")
									||
								    descr.equals("Credentials Validation Failure, reason = User does not exist")) {
								status = OsAccount.OsAccountStatus.NON_EXISTENT;
							}
				} else if (dataTypeName == DataTypeName.WINDOWS_EVENT) {

					String logName = (String)inpMap.get(FieldName.LOG_NAME.toString());
					// WINDOWS_EVENT maps must carry a numeric EVENT_ID; a missing one throws
					// NullPointerException, which neither catch clause below handles.
					Long eventId = ((Number)inpMap.get(FieldName.EVENT_ID.toString())).longValue();

					if (WindowsEventHelper.isLogonEvent(logName, eventId)) {
						String failureReason = WindowsEventDescriptionFactory.getInstance().getFailureReason(inpMap);
						if (failureReason != null && failureReason.toLowerCase().contains("user does not exist")) {
							status = OsAccount.OsAccountStatus.NON_EXISTENT;
						}
					}

				}

				// The update runs only when there is something to set. For example, a USER map
				// with no full name and no ACCOUNT_STATUS leaves status UNKNOWN, and no call is
				// made. A rejected update is only warned about and does not stop the flow.
				if(StringUtils.isNotBlank(fullName) || status != OsAccount.OsAccountStatus.UNKNOWN){
					OsAccountUpdateResult updateStatus = caseDb.getOsAccountManager().updateStandardOsAccountAttributes(oOsAccount.get(), fullName, null, status, null);

					if(updateStatus.getUpdateStatusCode() != OsAccountUpdateStatus.UPDATED){
						LOGGER.warn("Failed to update account {} - full name: '{}', status : '{}'", oOsAccount.get().getLoginName().orElse(oOsAccount.get().getAddr().orElse("")), fullName, status.name());
					}
				}

				List<OsAccountAttribute> attributes = new ArrayList<>();

				// Only USER items add extended attributes to a new account, and they are added
				// without duplicate checks because the account has none yet.
				if(dataTypeName ==  DataTypeName.USER) {
					attributes.addAll(tskDataMapper.getOsAccountAttributesFromMap(inpMap, oOsAccount.get(), targetHost, null));
					if (!attributes.isEmpty()) {
						caseDb.getOsAccountManager().addExtendedOsAccountAttributes(oOsAccount.get(), attributes);
					}
				}

			} else{

				// Existing accounts change only for USER items. Status is applied unless it is
				// UNKNOWN or NON_EXISTENT, so a user record never marks an existing account
				// non-existent. A status change alone does not set userInfoUpdated.
				if(dataTypeName ==  DataTypeName.USER) {

					OsAccount.OsAccountStatus status = OsAccount.OsAccountStatus.UNKNOWN;

					if(inpMap.containsKey(FieldName.ACCOUNT_STATUS.toString())) {
						String _accountStatus = (String) inpMap.get(FieldName.ACCOUNT_STATUS.toString());

						AccountStatus accountStatus = AccountStatus.fromString(_accountStatus);
						status = accountStatus.getOsAccountStatus();
					}

					if(status != OsAccount.OsAccountStatus.UNKNOWN && status != OsAccount.OsAccountStatus.NON_EXISTENT){
						OsAccountUpdateResult updateStatus = caseDb.getOsAccountManager().updateStandardOsAccountAttributes(oOsAccount.get(), null, null, status, null);
						if(updateStatus.getUpdateStatusCode() != OsAccountUpdateStatus.UPDATED){
							LOGGER.warn("Failed to update account {} - status : '{}'",  oOsAccount.get().getLoginName().orElse(oOsAccount.get().getAddr().orElse("")), status.name());
						}
					}

					//only add attributes whose type is not yet present for the same host
					List<OsAccountAttribute> _attributes = tskDataMapper.getOsAccountAttributesFromMap(inpMap, oOsAccount.get(), targetHost, null);
					if (!_attributes.isEmpty()) {

						List<OsAccountAttribute> existingAttributes = oOsAccount.get().getExtendedOsAccountAttributes();

						// An attribute is dropped when one with the same type id on the same host
						// already exists. For example, an existing type 5 attribute for host 3
						// blocks a new type 5 for host 3 but not one for host 4.
						List<OsAccountAttribute> attributes = _attributes.stream().filter(iAttr -> {
							for(OsAccountAttribute existingAttribute: existingAttributes) {
								if (existingAttribute.getAttributeType().getTypeID() == iAttr.getAttributeType().getTypeID()
										&& existingAttribute.getHostId().equals(iAttr.getHostId())) {
									return false;
								}
							}
							return true;
						}).collect(Collectors.toList());

						if(!attributes.isEmpty()) {
							caseDb.getOsAccountManager().addExtendedOsAccountAttributes(oOsAccount.get(), attributes);
							userInfoUpdated = true;
						}
					}
				}
			}

			// The account is present on every path that reaches here. Its realm is cached under a
			// key built with the account's realm id, so a cache hit can later find it.
			if(oOsAccount.isPresent()) {
				long realmId = oOsAccount.get().getRealmId();
				String realmCacheKey = String.format("%d#%d#%s#%d", targetHost.getHostId(), incidentId, sid, realmId);

				globalOsAccountRealmCache.put(realmCacheKey, Optional.of(osAccountRealm));
			}

			// Stored under the identity key from above, so the next non-USER call with the same
			// host, incident, SID, login and realm takes the cache-hit path.
			globalOsAccountCache.put(cacheKey, oOsAccount);

			return new OSAccountActionOutcome(oOsAccount, Optional.of(osAccountRealm), isOsAccountNew, userInfoUpdated, userAccountinstanceType);

		} catch (OsAccountManager.NotUserSIDException ex) {

			//Remember bad SIDs
			globalOsAccountCache.put(cacheKey, Optional.empty());
			return new OSAccountActionOutcome(Optional.empty(), Optional.empty(), false, false, null);
		} catch (TskCoreException ex) {

			// Database errors end as the same empty outcome as "no account applies", logged only
			// at trace level.
			LOGGER.trace("TSK Core exception : {}", sid, ex);

			return new OSAccountActionOutcome(Optional.empty(), Optional.empty(), false, false, null);

		}
	}

	/**
	 * Chooses the account-instance type for a data item. Each branch returns a value directly
	 * except the logon branches, which defer to mapLogonToAccountInstanceType and so can yield
	 * empty.
	 */
	private static Optional<OsAccountInstanceType> mapDatatypeToAccountInstanceType(DataTypeName dataTypeName, Map<String, Object> inpMap, boolean isRemoteUser) {

		String type = (String)inpMap.getOrDefault(FieldName.TYPE.toString(), "");

		switch (dataTypeName) {
			case USER:
				// For user artifacts
				//	Launched if user has home directory
				//      Accessed if last logon date exists
				//      else Referenced

				String homeDir = (String)inpMap.getOrDefault(FieldName.USER_HOME_DIR.toString(), "");
				String lastLoginDate = (String)inpMap.getOrDefault(FieldName.LAST_LOGIN.toString(), "");

				// A non-blank home directory gives LAUNCHED whatever the last-login value is. With
				// no home directory, a last login of "Unknown", in any case, or a blank one gives
				// REFERENCED.
				if(StringUtils.isNotBlank(homeDir)) {
					return Optional.of(OsAccountInstanceType.LAUNCHED);
				} else if(StringUtils.isNotBlank(lastLoginDate) && !lastLoginDate.equalsIgnoreCase("Unknown")) {
					return Optional.of(OsAccountInstanceType.ACCESSED);
				} else {
					return Optional.of(OsAccountInstanceType.REFERENCED);
				}


			case WEB_ARTIFACT:
			case PROCESS:
				return Optional.of(OsAccountInstanceType.LAUNCHED);
			case SCHEDULED_TASK:
				return Optional.of(OsAccountInstanceType.REFERENCED);

			// Logon events whose failure reason says the user does not exist count as LAUNCHED.
			// Other logon events are classified by type, status and direction; non-logon events
			// are REFERENCED. A numeric EVENT_ID is required, as in the status code above.
			case WINDOWS_EVENT: {

				String logName = (String)inpMap.get(FieldName.LOG_NAME.toString());
				Long eventId = ((Number)inpMap.get(FieldName.EVENT_ID.toString())).longValue();

				if(WindowsEventHelper.isLogonEvent(logName, eventId)) {

					LogonType logonType = WindowsEventHelper.getLogonType(inpMap);
					LogonStatus logonStatus = WindowsEventHelper.getLogonStatus(inpMap);
					RelativeDirection direction = WindowsEventHelper.getDirection(inpMap);

					String failureReason = WindowsEventDescriptionFactory.getInstance().getFailureReason(inpMap);

					if(failureReason != null && failureReason.toLowerCase().contains("user does not exist")) {
						return Optional.of(OsAccountInstanceType.LAUNCHED);
					}

					return mapLogonToAccountInstanceType(logonType, logonStatus, direction, isRemoteUser);

				} else {
					return Optional.of(OsAccountInstanceType.REFERENCED);
				}
			}
			// LOGON_SESSION, LOGON_DATA and EVENT share one rule. The two exact "user does not
			// exist" descriptions give LAUNCHED; otherwise the source type read from the nested
			// SOURCE_INFO map decides.
			case LOGON_SESSION:
			case LOGON_DATA:
			case EVENT: {

						String descr = (String)inpMap.getOrDefault(FieldName.DESCRIPTION.toString(), "");
						if(descr.equals("Logon Failure, reason = User does not exist")
								||
								    descr.equals("Credentials Validation Failure, reason = User does not exist")) {
							return Optional.of(OsAccountInstanceType.LAUNCHED);
						}

						// SOURCE_INFO, when present, must be a map with String values under
						// SOURCE_TYPE; a missing one falls through to the login-type check.
						Map<String, Object> srcInfo = (Map<String, Object>)inpMap.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
						Optional<SourceType> srcType = SourceType.fromString ((String)srcInfo
								.getOrDefault(FieldName.SOURCE_TYPE.toString(), ""));

						// Memory sources are treated as a successful incoming logon of the
						// recorded type. For example, LT_NETWORK then gives ACCESSED, and an
						// unrecognised logon type gives empty.
						if (srcType.isPresent() && srcType.get() == SourceInfo.SourceType.MEMORY){
							LogonType logonType = WindowsEventHelper.getLogonType(inpMap);
							LogonStatus logonStatus = LogonStatus.SUCCESS;
							RelativeDirection direction = RelativeDirection.INCOMING;

							return mapLogonToAccountInstanceType(logonType, logonStatus, direction, isRemoteUser);

						} else if (srcType.isPresent() && srcType.get() == SourceInfo.SourceType.REGISTRY_KEY){

							// Registry sources give REFERENCED for remote users and LAUNCHED for
							// local ones.
							if (isRemoteUser) {

								return Optional.of(OsAccountInstanceType.REFERENCED);
							}else {
								return Optional.of(OsAccountInstanceType.LAUNCHED);
							}
						} else {
							// With any other or no source type, a login type equal to LT_NETWORK's
							// string form gives ACCESSED, and everything else gives LAUNCHED.
							String loginType = (String)inpMap.getOrDefault(FieldName.LOGIN_TYPE.toString(), "");
							if(StringUtils.isNotBlank(loginType) && loginType.equals(LogonType.LT_NETWORK.toString())){
								return Optional.of(OsAccountInstanceType.ACCESSED);
							}


							return Optional.of(OsAccountInstanceType.LAUNCHED);
						}
				}
			// Files and accessed data count as ACCESSED; config items and every unlisted data type
			// fall to REFERENCED.
			case FILE:
			case USER_ACCESSED_DATA:
				return Optional.of(OsAccountInstanceType.ACCESSED);

			case CONFIG_ITEM:
				return Optional.of(OsAccountInstanceType.REFERENCED);


			default:
				return Optional.of(OsAccountInstanceType.REFERENCED);
		}
	}

	/**
	 * Maps a logon to an instance type. Local interactive gives LAUNCHED on success and REFERENCED
	 * otherwise. Remote interactive gives REFERENCED for remote users, follows the same success
	 * rule for incoming logons, and gives LAUNCHED for outgoing ones. Network, system and
	 * new-credential logons give ACCESSED on success and REFERENCED otherwise.
	 */
	private static Optional<OsAccountInstanceType> mapLogonToAccountInstanceType(LogonType logonType, LogonStatus logonStatus, RelativeDirection direction, boolean isRemoteUser) {
		switch(logonType){
		case LT_LOCAL_INTERACTIVE:
			if(logonStatus == LogonStatus.SUCCESS) {
				return Optional.of(OsAccountInstanceType.LAUNCHED);
			} else {
				return Optional.of(OsAccountInstanceType.REFERENCED);
			}

		case  LT_REMOTE_INTERACTIVE:
			if(isRemoteUser) {
				return Optional.of(OsAccountInstanceType.REFERENCED);
			}

			if(direction == RelativeDirection.INCOMING) {
				if(logonStatus == LogonStatus.SUCCESS) {
					return Optional.of(OsAccountInstanceType.LAUNCHED);
				} else {
					return Optional.of(OsAccountInstanceType.REFERENCED);
				}
			} else if(direction == RelativeDirection.OUTGOING){
				return Optional.of(OsAccountInstanceType.LAUNCHED);
			}
			// A remote-interactive logon whose direction is neither INCOMING nor OUTGOING breaks
			// out here and ends with empty.
			break;

		case LT_NEW_CREDENTIALS:
		case LT_SYSTEM_LOGIN:
		case LT_NETWORK:
			if(logonStatus == LogonStatus.SUCCESS) {
				return Optional.of(OsAccountInstanceType.ACCESSED);
			} else {
				return Optional.of(OsAccountInstanceType.REFERENCED);
			}

		default:
			//logon type not known. do not create account instance
			//Return failure to add any account instance and let higher level
			//methods use alternative ways to determine account instance
			return Optional.empty();
  	}

		return Optional.empty();
	}


	/**
	 * Immutable result of an account lookup. It holds the account and realm if resolved, whether
	 * the account was created in this call, whether an existing account received core or
	 * extended-attribute changes, and the instance type recorded.
	 */
	public static class OSAccountActionOutcome {

		private final boolean isOsAccountNew;
		private final boolean isOsAccountUpdated;
		private final Optional<OsAccount> osAccount;
		private final Optional<OsAccountRealm> osAccountRealm;
		private final Optional<OsAccountInstanceType> instanceType;

		public  OSAccountActionOutcome(Optional<OsAccount> osAccount, Optional<OsAccountRealm> osAccountRealm,
									   boolean isOsAccountNew, boolean isOsAccountUpdated, Optional<OsAccountInstanceType> instanceType){
			this.isOsAccountNew = isOsAccountNew;
			this.isOsAccountUpdated = isOsAccountUpdated;
			this.osAccount = osAccount;
			this.osAccountRealm = osAccountRealm;
			this.instanceType = instanceType;
		}

		public boolean isOsAccountNew(){
			return this.isOsAccountNew;
		}

		public boolean isOsAccountUpdated(){
			return this.isOsAccountUpdated;
		}

		public Optional<OsAccount> getOsAccount(){
			return osAccount;
		}

		public Optional<OsAccountRealm> getOsAccountRealm(){
			return osAccountRealm;
		}

		public Optional<OsAccountInstanceType> getInstanceType(){
			return this.instanceType;
		}

	}

	/**
	 * Empties both OS-account caches; later calls fall back to case-database lookups and refill
	 * them.
	 */
	public static void clearOSAccountCache() {
		globalOsAccountCache.invalidateAll();
		globalOsAccountRealmCache.invalidateAll();
	}


}
