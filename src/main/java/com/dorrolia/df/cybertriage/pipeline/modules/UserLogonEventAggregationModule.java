/*
 * Builds a logon and activity profile for each user of one collection and attaches analysis
 * results to each user. process is called once per threat item. It routes logon sessions and
 * process instances by their owning user into a UserActivityAggregateData, kept in a map keyed by
 * OS account id, and logon session start times also widen the observed security log span. The
 * first process call sets the collection date, a reference date three months earlier and whether
 * user logins were scanned; the aggregates compare start times against collectionDate, so this
 * must happen before any item is folded in. In phase 1 only, finalizeModule walks the map, derives
 * earliest and latest activity, and writes them back to the user and OS account. When the license
 * supports analytics it also runs the age, suspicion, frequency, source, time, country and
 * remote-logon checks, then fires a change event for each user it finds.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountType;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.heuristics.LogonWindow;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.OsAccountInstance;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes activity history of users across different hosts.
 *
 */
@SuppressWarnings("UseOfObsoleteDateTimeApi")
public class UserLogonEventAggregationModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    /**
     * Logger for the class.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(UserLogonEventAggregationModule.class);

    /**
     * Date of collection for the current host. Defaults to the current date
     * when no collection date is found.
     */
    private ZonedDateTime collectionDate = null;

    /**
     * Three months before collectionDate, set once in initializeCollectionData. Activity on or
     * before it marks a user as old, and the frequency and dormancy checks measure against it.
     */
    private ZonedDateTime referenceDate = null;

    /**
     * Analysis context
     */
    private Context context = null;

    /**
     * Timestamp of the earliest security event log event record.
     */
    private ZonedDateTime earliestSecutiryEventLogRecordTime = null;

    /**
     * Timestamp of the most recent security event log event record.
     */
    private ZonedDateTime latestSecurityEventLogRecordTime = null;

    /**
     * Aggregates keyed by the user's OS account id. getUserActivityAggregateData creates entries
     * on first sight, and only finalizeModule reads them. Being a HashMap, it gives users to
     * finalizeModule in no set order.
     */
    private Map<Long, UserActivityAggregateData> userAggregateDataMap
            = new HashMap<>();

    /**
     * Week numbering used to bucket logons by week, taken from the JVM default locale. Only logons
     * from the last three months are bucketed, so a week number cannot come from two different
     * years.
     */
    private WeekFields weekFields = WeekFields.of(java.util.Locale.getDefault());

    /**
     * True when the collection's scanned options include USER_LOGINS. When false, the logon-based
     * checks record LOGON_DATA_NOT_COLLECTED with an UNKNOWN score instead of judging from absent
     * data.
     */
    private boolean logsCollected;

    /**
     * Shared justification for the age, frequency, summary, times and countries results when logon
     * data was not scanned.
     */
    private final static String LOGON_DATA_NOT_COLLECTED = "Logon data was not collected";

    /**
     * Number of distinct outgoing RDP destination hosts at which categorizeSuspiciousUser adds
     * USER_REMEXEC_3HOSTS; three or more hosts trigger it.
     */
    private final int MAX_OUTGOING_CONNECTION_THRESHOLD = 3;

    /**
     * Threshold for incoming connections from a diff host
     */
    private final int MAX_INCOMING_CONNECTION_THRESHOLD = 3;

    /**
     * Specifies the host on which the threat item was found.
     */
    public static final String HOST_SPECIFIER_PREFIX = " on host ";

    /**
     * Guards initializeCollectionData. compareAndSet lets only the first caller run its body, and
     * later callers skip it without waiting for it to finish.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    
    /**
     * Starts up the analyzer.
     *
     * @param context processing context
     */
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // Only stores the context. Collection data is read on the first process call, because that
        // is when the collection is expected to be cached.
        this.context = context;
    }
    
    /**
     * Initializes the collection data.
     */
    private void initializeCollectionData() {
        // Only the first call passes; every later call returns at once, even if the body below
        // threw.
        if (isInitialized.compareAndSet(false, true)) {
            // Initialize the collection date lazily, on the first processed item.
            long collectionId = context.getCollectionId();
            Optional<ZonedDateTime> oCollectionDate = Optional.empty();
            // A missing collection info record and a record without a date both leave
            // oCollectionDate empty and fall to the default below.
            if (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) {
                oCollectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId)
                        .get().getCollectionDate();
            }
            if (oCollectionDate.isPresent()) {
                collectionDate = oCollectionDate.get();
            } else {
                LOGGER.warn("Defaulting collection date to current date because value not found");
                // With no recorded date, the three- and six-month windows are measured back from
                // the current instant in UTC.
                collectionDate = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"));
            }
            // minusMonths keeps the day of month where that month has it and otherwise clamps to
            // the month's last day.
            referenceDate = this.collectionDate.minusMonths(3);
            
            // Throws IllegalStateException if the collection is not cached. Because isInitialized
            // is already true, no later call retries: collectionDate and referenceDate stay set
            // and logsCollected stays false.
            Collection collection = CachedCollections.get().getCollection(context.getCollectionId()).orElseThrow(() -> new IllegalStateException("Collection Id " + context.getCollectionId() + " not found"));
            logsCollected = collection.getScannedOptions().contains(ScanOption.USER_LOGINS);
        }
    }

    /**
     * Aggregates user activity from logon sessions, process instances and
     * users.
     *
     * @param threatItem Threat item to analyze.
     *
     * @return SUCCESS.
     */
    @Override
    public Result process(ThreatItem threatItem) {
        // Must run before any aggregation, because UserActivityAggregateData compares each start
        // time against collectionDate.
        initializeCollectionData();
        
        if (threatItem instanceof CTLogonSession logonSession) {
            if (Objects.nonNull(logonSession.getStartTime())) {
                // Keeps the earliest and latest logon session start times, whose span
                // finalizeModule uses as the length of the security log. Sessions without a start
                // time leave the span unchanged.
                if (latestSecurityEventLogRecordTime == null || logonSession.getStartTime().isAfter(latestSecurityEventLogRecordTime)) {
                    latestSecurityEventLogRecordTime = logonSession.getStartTime();
                }
                if (earliestSecutiryEventLogRecordTime == null || logonSession.getStartTime().isBefore(earliestSecutiryEventLogRecordTime)) {
                    earliestSecutiryEventLogRecordTime = logonSession.getStartTime();
                }
            }
            
            Optional<CTUser> oUser;
            // Incoming sessions are credited to the destination user and all other directions to
            // the source user. Sessions with no resolved user are not aggregated but still widened
            // the log span above.
            if (logonSession.getDirection() == RelativeDirection.INCOMING) {
                oUser = logonSession.getDestinationUser();
            } else {
                oUser = logonSession.getSourceUser();
            }
            if (oUser.isPresent()) {
                UserActivityAggregateData userData = getUserActivityAggregateData(oUser.get());
                userData.processLogonSession(logonSession);
            }
        } else if (threatItem instanceof CTProcessInstance procInstance) {
            // A process instance counts only with both a start time and a user, and it only moves
            // the user's earliest and latest activity dates.
            if (Objects.nonNull(procInstance.getStartTime()) && procInstance.getUser().isPresent()) {
                UserActivityAggregateData userData = getUserActivityAggregateData(procInstance.getUser().get());
                userData.processProcessInstance(procInstance);
            }            
        } else if (threatItem instanceof CTUser) {
            // Registers the user with an empty aggregate, so finalizeModule still profiles users
            // who have no sessions or processes.
            getUserActivityAggregateData((CTUser) threatItem);
        }
        return Result.SUCCESS;
    }
    
    /**
     * Returns the aggregate for the user's OS account id, creating and storing an empty one on
     * first request. HashMap accepts a null key, so all users without an id would share one entry.
     */
    private UserActivityAggregateData getUserActivityAggregateData(CTUser user) {
        Long osAccountId = user.getOsAccountId();
        UserActivityAggregateData userData = userAggregateDataMap.get(osAccountId);
        if (Objects.isNull(userData)) {
            userData = new UserActivityAggregateData();
            userAggregateDataMap.put(osAccountId, userData);
        }
        return userData;
    }

    /**
     * Finalizes the analysis and reports the threat items.
     */
    @Override
    public void finalizeModule() {
        // The aggregates are reported only in phase 1; in any other phase the method returns
        // without touching users.
        if (context.getExecutionPhase() != SessionPhase.PHASE1) {
            return;
        }

        // Posts a progress message for the current phase and collection before the per-user loop
        // starts.
        ThreatPipelineProcessorTaskV2.doUpdateMessage(context.getExecutionPhase().toString(), context.getCollectionId(), "Updating User logon analytics.");

        // length of security event records in months
        long lengthOfSecurityLogs = Objects.nonNull(earliestSecutiryEventLogRecordTime) && Objects.nonNull(latestSecurityEventLogRecordTime)
                ? ChronoUnit.MONTHS.between(earliestSecutiryEventLogRecordTime, latestSecurityEventLogRecordTime)
                : 0;
        
        // ChronoUnit.MONTHS.between counts whole months, so a log spanning three months and twenty
        // days yields 3. With no logon start times the length is 0, which the frequency and
        // summary checks treat as a short log.
        for (Map.Entry<Long, UserActivityAggregateData> entry : userAggregateDataMap.entrySet()) {
            Long osAccountId = entry.getKey();
            // Each user is fetched again from the cache by account id. An entry whose user is not
            // found is skipped with a warning and gets no attributes, results or change event.
            Optional<CTUser> oUser = CachedUserAccounts.get().getItemByRID(context.getCollectionId(), osAccountId);
            if (!oUser.isPresent()) {
                LOGGER.warn("User " + osAccountId + " was not found during logon event aggregation");
                continue;
            }
            CTUser user = oUser.get();
            UserActivityAggregateData data = entry.getValue();
            LOGGER.debug("User: {}. User Aggregated data: {}", user.getUserInfo(), data);

            Map<String, Object> properties = new HashMap<>();
            ZonedDateTime latestActivityDate = null;
            ZonedDateTime earliestActivityDate = null;
            // Earliest and latest activity are taken across five sources: account creation, home
            // directory creation, last login, and the aggregated session and process times.
            ZonedDateTime[] candidateDates = new ZonedDateTime[]{user.getCreateDate(),
                user.getHomeDirCreatedDate(), user.getLastLoginDate(),
                data.earliestActivityDate, data.latestActivityDate
            };
            
            // Nulls are dropped before min and max. Example: created on day 10, home directory on
            // day 12, last login on day 90 and sessions on days 20 to 85 give earliest day 10 and
            // latest day 90.
            Optional<ZonedDateTime> earliestDate = Arrays.asList(candidateDates).stream().filter(Objects::nonNull).min((t1, t2) -> ObjectUtils.compare(t1, t2));
            Optional<ZonedDateTime> latestDate = Arrays.asList(candidateDates).stream().filter(Objects::nonNull).max((t1, t2) -> ObjectUtils.compare(t1, t2));
            
            // If all five candidates are null, both dates stay null and are neither set on the
            // user nor added to the properties.
            if (earliestDate.isPresent()) {
                earliestActivityDate = earliestDate.get();
            }
            if (latestDate.isPresent()) {
                latestActivityDate = latestDate.get();
            }
            
            if (Objects.nonNull(latestActivityDate)) {
                user.setLatestActivityDate(latestActivityDate);
                // Each value goes to the user object and, as epoch milliseconds, to the
                // properties, which are written to the OS account in a single call below.
                properties.put(FieldName.LATEST_ACTIVITY.toString(), latestActivityDate.toInstant().toEpochMilli());
            }
            if (Objects.nonNull(earliestActivityDate)) {
                user.setEarliestActivityDate(earliestActivityDate);
                properties.put(FieldName.EARLIEST_ACTIVITY.toString(), earliestActivityDate.toInstant().toEpochMilli());
            }

            // Fills recent logins only when the user has none recorded. recentSuccessfulLoginCount
            // counts every successful incoming logon seen, whatever its time, and a nonzero
            // existing value is left as it is.
            if (user.getRecentLogins() == 0 && data.recentSuccessfulLoginCount > 0) {
                user.setRecentLogins(data.recentSuccessfulLoginCount);
                properties.put(FieldName.RECENT_LOGINS.toString(), data.recentSuccessfulLoginCount);
            }

            // Old means the earliest activity falls on or before referenceDate. A user with no
            // known activity is not old.
            boolean isUserOld = Objects.nonNull(earliestActivityDate) && earliestActivityDate.compareTo(referenceDate) <= 0;
            // The analytics run only under a license that supports them. Every check receives the
            // same dates, isUserOld and log length computed above, so they agree on what old and
            // recent mean.
            if (LicenseManager.getInstance().getLicense().supportsAnalytics() && Objects.nonNull(referenceDate)) {
                categorizeUserAge(user, earliestActivityDate, referenceDate);
                categorizeSuspiciousUser(user, data, earliestActivityDate, isUserOld);
                categorizeUserFrequency(user, data, latestActivityDate, earliestActivityDate, lengthOfSecurityLogs, referenceDate, this.collectionDate);
                summarizeLogonSources(user, data, this.collectionDate, lengthOfSecurityLogs);
                summarizeLogonTimes(user, data);
                summarizeLogonCountries(user, data);
                applyLateralMomentHeuristic(user, data, this.collectionDate, isUserOld);
            }
            // Attributes are written only when at least one property was set. A TskCoreException
            // is logged and the loop goes on, so the change event below still fires for that user.
            if (!properties.isEmpty()) {
                try {
                    IngestHelper.appendAttributesToOsAccount(user, properties);
                } catch (TskCoreException ex) {
                    LOGGER.error("Error updating attributes for user {}. Some data will be incomplete. ", user);
                }
            }
            // Fired for every user found in the cache, even when no properties changed and no
            // analytics ran.
            CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(user.getCollectionId(), user.getRecordId(),
                    ThreatItemChangeEvent.ChangeType.THREAT_ITEM_PROPERTY_UPDATE));
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Categorize user age as new/old/unknown.
     *
     * @param user the user
     * @param earliestActivityDate Earliest activity date
     * @param referenceDate Earliest events reference date
     */
    private void categorizeUserAge(CTUser user, ZonedDateTime earliestActivityDate, ZonedDateTime referenceDate) {
        // Categorize user based on number of months old the user is
        if (!logsCollected) {
            // Records the not-collected result and returns before any dates are read.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_AGE, CTScore.UNKNOWN, LOGON_DATA_NOT_COLLECTED);
            return;
        }
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";
        ZonedDateTime homeDirCreatedDate = user.getHomeDirCreatedDate();
        ZonedDateTime accountCreatedDate = user.getCreateDate();

        String justification;
        CTConclusion conclusion;
        // The checks are ordered. Any activity on or before referenceDate makes the user old, even
        // if a creation date falls after it. Otherwise a home directory or account creation date
        // after referenceDate makes the user new.
        if (Objects.nonNull(earliestActivityDate) && (earliestActivityDate.compareTo(referenceDate) <= 0)) {
            conclusion = CTConclusion.AgeConclusion.AGE_OLD;
            justification = "Old. Account older than 3 months";
        } else if (Objects.nonNull(homeDirCreatedDate) && homeDirCreatedDate.compareTo(referenceDate) > 0
                || Objects.nonNull(accountCreatedDate) && accountCreatedDate.compareTo(referenceDate) > 0) {
            conclusion = CTConclusion.AgeConclusion.AGE_NEW;
            justification = "New. Account created in the last 3 months";
        } else {
            // earliestActivityDate already includes both creation dates, so this branch is reached
            // only when both creation dates are null and no activity falls on or before
            // referenceDate.
            conclusion = CTConclusion.AgeConclusion.AGE_UNKNOWN;
            justification = "Unknown. Account creation date not found";
        }
        try {
            // The score stays UNKNOWN. The outcome is carried by the conclusion and by the
            // justification, which ends with the quoted host name.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(user,
                    CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_AGE, CTScore.UNKNOWN,
                    justification + hostSpecifierString, conclusion, "", "");
        } catch (AppException ex) {
            LOGGER.error("Error adding analysis result {}", CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_AGE, ex);
        }
    }

    /**
     * Categorize user as not suspicious or suspicious based on various
     * heuristics.
     *
     * @param user User
     * @param data User data including aggregated information
     * @param earliestActivityDate Earliest activity date for the user
     * @param isOld True if the user is 3+ months old
     *
     */
    private void categorizeSuspiciousUser(CTUser user, UserActivityAggregateData data, ZonedDateTime earliestActivityDate, boolean isOld) {
        // heuristics for suspicious user
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";

        // These checks apply only to accounts of known type whose instance type is LAUNCHED. A
        // missing instance type is treated as REFERENCED and skips them.
        if (user.getAccountType() != AccountType.UNKNOWN && user.getAccountInstanceType().orElse(OsAccountInstance.OsAccountInstanceType.REFERENCED) == OsAccountInstance.OsAccountInstanceType.LAUNCHED) {
            // Flags a user who has remote interactive or network logons, no local interactive
            // logon, and first activity within the last three months.
            if (data.hasRemote && !data.hasInteractive && Objects.nonNull(earliestActivityDate) && !isOld) {
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                        user, CTAnalysisResult.CTAnalysisResultType.USER_LOGIN_NOLOCAL, CTScore.LIKELY_NOTABLE,
                        "No local interactive sessions" + hostSpecifierString);
            }

            // Reads the collection date from the cache again rather than from the field. When none
            // is found it defaults to now in the system default zone, not UTC.
            ZonedDateTime collectionDate = CachedCollectionInfo.get().getCollectionInfo(context.getCollectionId())
                    .map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now());
            // Thirty days rather than a calendar month. Accounts created strictly after this point
            // get USER_RECENTLY_CREATED.
            ZonedDateTime oneMonth = collectionDate.minusDays(30);
            if (user.getCreateDate() != null && user.getCreateDate().isAfter(oneMonth)) {
                AnalysisResultsManager.getInstance()
                        .addAnalysisResultToThreatItem(user, CTAnalysisResult.CTAnalysisResultType.USER_RECENTLY_CREATED,
                                CTScore.LIKELY_NOTABLE);
            }
        }

        // Applies to every user whatever the account type. outgoingHosts holds distinct
        // destination names from successful outgoing RDP sessions, so three sessions to one host
        // count as one.
        if (data.outgoingHosts.size() >= MAX_OUTGOING_CONNECTION_THRESHOLD) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_REMEXEC_3HOSTS, CTScore.LIKELY_NOTABLE,
                    "User had outgoing RDP connections to " + data.outgoingHosts.size() + " different hosts" + hostSpecifierString);
        }
    }

    /**
     * Categorize user frequency.
     *
     * @param user User
     * @param data User data including aggregated information
     * @param latestActivityDate Latest activity date (last logon)
     * @param earliestActivityDate Earliest activity date (user creation)
     *
     */
    private void categorizeUserFrequency(CTUser user, UserActivityAggregateData data, ZonedDateTime latestActivityDate,
            ZonedDateTime earliestActivityDate, Long lengthOfSecurityLogs, ZonedDateTime referenceDate, ZonedDateTime ingestDate) {
        // Records the not-collected frequency result and returns before any log length or week
        // count is examined.
        if (!logsCollected) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_FREQUENCY, CTScore.UNKNOWN, LOGON_DATA_NOT_COLLECTED);
            return;
        }
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";
        String desc = "";
        // Frequency is judged only with more than three whole months of security log. A log of
        // exactly three months falls to the else branch, where only dormancy can be concluded.
        if (lengthOfSecurityLogs > 3) {
            Boolean frequent = false;

            WeekFields weekFields = WeekFields.of(java.util.Locale.getDefault());
            // Number of whole weeks between referenceDate and the collection date, about 13. The
            // user counts as frequent only when the number of distinct weeks with a logon reaches
            // it.
            long totalWeeks = ChronoUnit.WEEKS.between(referenceDate, ingestDate);

            // Holds only successful incoming logons after collectionDate minus three months, keyed
            // by week number, so the loop counts distinct weeks. Example: logons in 12 of 13 weeks
            // give 12, below 13, so the user is not frequent.
            Map<Integer, Long> counted = data.weeklyLoginCounter;
            int loggedinWeekCount = 0;
            for (Map.Entry<Integer, Long> entry : counted.entrySet()) {
                Long value = entry.getValue();
                loggedinWeekCount += value > 0 ? 1 : 0;
            }
            if (loggedinWeekCount >= totalWeeks) {
                frequent = true;
            }

            // Dormant takes priority: latest activity strictly before referenceDate means no
            // activity of any kind in the last three months.
            if (Objects.nonNull(latestActivityDate) && (latestActivityDate.compareTo(referenceDate) < 0)) {
                desc = "Dormant. No successful logons for past 3 months";
            } else if (frequent) {
                desc = "Frequent. Account older than 3 months with at least 1 logon per week for the past 3 months";
            } else if (Objects.nonNull(earliestActivityDate) && earliestActivityDate.compareTo(referenceDate) <= 0) {
                desc = "Infrequent. Account older than 3 months and less than 1 logon per week for the past 3 months";
            } else {
                desc = "Unknown. No account activity found";
            }
        } else {
            // With three months of log or less, a latest activity before referenceDate still
            // proves dormancy; anything else is unknown.
            if (Objects.nonNull(latestActivityDate) && (latestActivityDate.compareTo(referenceDate) < 0)) {
                desc = "Dormant. No successful logons for past 3 months";
            } else {
                desc = "Unknown. Security log does not contain 3 months of logs";
            }
        }
        // Records one frequency result, UNKNOWN scored, whose description carries the category and
        // ends with the quoted host name.
        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_FREQUENCY, CTScore.UNKNOWN, desc + hostSpecifierString);
    }

    /**
     * Analyze and summarize logon session data.
     *
     * @param user User
     * @param data User data including aggregated information
     * @param ingestDate Date of acquisition
     * @param lengthOfSecurityLogs Length of security logs in months
     */
    private void summarizeLogonSources(CTUser user, UserActivityAggregateData data, ZonedDateTime ingestDate, Long lengthOfSecurityLogs) {
        if (!logsCollected) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_SUMMARY, CTScore.UNKNOWN, LOGON_DATA_NOT_COLLECTED);
            return;
        }
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";
        // Zero logons in a log of six or more months means no logons at all. Zero logons in a
        // shorter log falls to the last branch.
        if (data.totalSuccessfulLoginEventsIn6months == 0 && lengthOfSecurityLogs >= 6) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_SUMMARY, CTScore.UNKNOWN,
                    "Unknown. No successful logons found within the last 6 months" + hostSpecifierString);
        } else if (data.totalSuccessfulLoginEventsIn6months > 0) {
            // Percentages are of all successful incoming logons in six months. Logon types other
            // than local interactive, remote interactive and network count only in the total, so
            // the two shares can sum to less than 100.
            BigDecimal localPercent = BigDecimal.ZERO;
            BigDecimal remotePercent = BigDecimal.ZERO;
            Long localInteractiveCount = data.totalSuccessfulLocalLoginEvts6months;
            Long remoteCount = data.totalSuccesfulRemoteLogonEvts6months;

            // Rounded up to two decimals. Example: 1 local of 3 total gives 33.333, shown as
            // 33.34; 2 remote give 66.666, shown as 66.67.
            if (Objects.nonNull(localInteractiveCount) && localInteractiveCount > 0) {
                localPercent = BigDecimal.valueOf(((double) localInteractiveCount / (double) data.totalSuccessfulLoginEventsIn6months) * 100);
            }
            if (Objects.nonNull(remoteCount) && remoteCount > 0) {
                remotePercent = BigDecimal.valueOf(((double) remoteCount / (double) data.totalSuccessfulLoginEventsIn6months) * 100);
            }
            String justification = String.format("%s%% local logons, %s%% remote logons in past 6 months%s",
                    localPercent.setScale(2, RoundingMode.CEILING).toString(),
                    remotePercent.setScale(2, RoundingMode.CEILING).toString(),
                    hostSpecifierString);
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_SUMMARY, CTScore.UNKNOWN, justification);
        } else {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_SUMMARY, CTScore.UNKNOWN,
                    "Unknown. Security log does not contain 6 months of logs" + hostSpecifierString);
        }
    }

    /**
     * Reports user logon preferences based on logon date/times.
     *
     * @param user User
     * @param data User data including aggregated information
     */
    private void summarizeLogonTimes(CTUser user, UserActivityAggregateData data) {
        if (!logsCollected) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_TIMES, CTScore.UNKNOWN, LOGON_DATA_NOT_COLLECTED);
            return;
        }
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";
        // Histogram of all successful incoming logons that have a start time, bucketed by
        // LogonWindow with no date limit.
        Map<LogonWindow, Long> histogram = data.loginHistogram;
        Long totalLogonEvents = histogram.entrySet().stream().mapToLong(entry -> {
            return entry.getValue();
        }).sum();

        StringBuilder loginTimeSummary = new StringBuilder();
        // Windows are listed in LogonWindow declaration order. Windows with no logons are absent
        // from the map and not listed.
        histogram.entrySet().stream().sorted((entry1, entry2) -> ((entry1.getKey().ordinal() - entry2.getKey().ordinal()))).forEach(entry -> {
            LogonWindow key = entry.getKey();

            Long value = entry.getValue();
            BigDecimal percent = BigDecimal.ZERO;
            if (Objects.nonNull(value) && (value > 0) && Objects.nonNull(totalLogonEvents) && (totalLogonEvents > 0)) {
                percent = BigDecimal.valueOf(((double) value / (double) totalLogonEvents) * 100);
            }

            // Rounded up to a whole percent, so 1 of 3 logons shows 34%, and three such windows
            // total 102%.
            loginTimeSummary.append(percent.setScale(0, RoundingMode.CEILING));
            loginTimeSummary.append("% ");
            loginTimeSummary.append(key.getDescription());
            // Each line is labeled with the short name of the user's preferred time zone.
            loginTimeSummary.append(" ").append(TimestampUtil.getUserPreferredTimezone().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            loginTimeSummary.append("\n");
        });
        String loginSummaryDesc = "Unknown. No successful logons found" + hostSpecifierString;
        // An empty histogram leaves the builder empty and keeps the no-logons text; any written
        // line is longer than two characters.
        if (loginTimeSummary.toString().length() > 2) {
            //Remove last \n
            loginSummaryDesc = loginTimeSummary.toString().substring(0, loginTimeSummary.toString().length() - 1);
            // The host specifier goes on its own tab-indented line after the last window.
            loginSummaryDesc = loginSummaryDesc + "\n\t" + hostSpecifierString;
        }
        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_TIMES, CTScore.UNKNOWN, loginSummaryDesc
        );
    }

    /**
     * Groups the incoming remote interactive logons counted for each source host by the country
     * found in each host's geolocation lookup, and records each country's share of the total as a
     * percentage.
     */
    private void summarizeLogonCountries(CTUser user, UserActivityAggregateData data) {
        if (!logsCollected) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_COUNTRIES, CTScore.UNKNOWN, LOGON_DATA_NOT_COLLECTED);
            return;
        }

        // Counts of successful incoming LT_REMOTE_INTERACTIVE sessions with a start time, keyed by
        // source host name, which may be null.
        Map<String, Long> hostCounter = data.incomingRemoteHostCounter;

        Map<String, Long> countryCounter = new HashMap<>();
        for (Map.Entry<String, Long> entry : hostCounter.entrySet()) {
            String hostName = entry.getKey();
            // Sessions from the local machine are left out of both the country counts and the
            // total.
            if ("local".equalsIgnoreCase(hostName)) {
                continue;
            }
            
            // A blank or null name, a host missing from the cache, or a null or blank lookup
            // result is counted under "Unknown". Hosts in the same country are added together.
            String country = StringUtils.isNotBlank(hostName) ?
                    CachedHosts.get().getHostByName(context.getCollectionId(), hostName).map(hst -> hst.lookupGeoLocation()).orElse("")
                    : "";
            if (country == null || country.isBlank()) {
                country = "Unknown";
            }
            
            Long currentCount = countryCounter.getOrDefault(country, 0L);
            Long countForHost = entry.getValue();
            countryCounter.put(country, currentCount + countForHost);
        }

        Long totalIncomingRemoteSessions = countryCounter.entrySet()
                .stream()
                .mapToLong(entry -> {
                    return entry.getValue();
                }).sum();
        // The total is zero when no remote source host was recorded or every source was local; a
        // fixed no-logons result is recorded instead.
        if (totalIncomingRemoteSessions == 0) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_COUNTRIES, CTScore.UNKNOWN,
                    "Unknown. No successful inbound remote interactive logons found.");
            return;
        }

        List<String> countriesPercent = new ArrayList<>();
        // Sorted by ascending count, so the most common country appears last in the joined text.
        countryCounter.entrySet().stream()
                .sorted((entry1, entry2) -> ((int) (entry1.getValue() - entry2.getValue())))
                .forEach(entry -> {
                    String country = entry.getKey();
                    if (country == null || country.isBlank()) {
                        return;
                    }

                    Long value = entry.getValue();
                    BigDecimal percent = BigDecimal.ZERO;
                    if (Objects.nonNull(value) && value > 0 && Objects.nonNull(totalIncomingRemoteSessions) && totalIncomingRemoteSessions > 0) {
                        percent = BigDecimal.valueOf(((double) value / (double) totalIncomingRemoteSessions) * 100);
                    }
                    StringBuilder sb = new StringBuilder();
                    // Rounded half up to a whole percent. Example: 2 of 3 sessions give 67% and 1
                    // of 3 gives 33%.
                    sb.append(country).append(" (").append(percent.setScale(0, RoundingMode.HALF_UP)).append("%)");
                    countriesPercent.add(sb.toString());
                });

        // Fallback text if no country entry produced a line.
        String loginSummaryDesc = "Unknown countries for logon sessions";
        if (!countriesPercent.isEmpty()) {
            loginSummaryDesc = String.join(", ", countriesPercent);
        }
        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                user, CTAnalysisResult.CTAnalysisResultType.USER_LOGON_COUNTRIES, CTScore.UNKNOWN, loginSummaryDesc
        );
    }

    /**
     * The "Lateral Movement" heuristic flags old users that have successful
     * logons between 60 and 6 months before the collection date and incoming
     * RDP logons only within the last 3 months.
     *
     * @param user User
     * @param data User data including aggregated information
     * @param ingestDate Derived collection date
     * @param isOld If user older than 3 months
     */
    private void applyLateralMomentHeuristic(CTUser user, UserActivityAggregateData data, ZonedDateTime ingestDate, boolean isOld) {
        // Unlike the other checks, this one does not read logsCollected; with no logon data every
        // counter is zero and nothing is flagged.
        String hostSpecifierString = HOST_SPECIFIER_PREFIX + "'" + user.getCollection().getHostName() + "'";
        // Requires four things: an old user; at least one successful logon in any direction
        // between 60 and 6 months before collection; at least one incoming RDP logon in the last
        // three months; and no incoming RDP logon before that.
        if (isOld && data.successfulIncomingLoingEvtCnt6MntPrior > 0
                && data.incomingRDPEventCountLast3Months > 0
                && data.incomingRDPEventOlderThan3Months == 0) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                    user, CTAnalysisResult.CTAnalysisResultType.USER_LOGIN_RECENT_REMOTE,
                    CTScore.LIKELY_NOTABLE, "User recently started to remotely logon" + hostSpecifierString);
        }
    }

    /**
     * Data structure that holds aggregated data for user activity for the
     * purposes of characterizing a user.
     */
    class UserActivityAggregateData {

        /**
         * Date/time of the most recent activity of the user.
         */
        ZonedDateTime latestActivityDate = null;

        /**
         * Date/time of the first known activity of the user.
         */
        ZonedDateTime earliestActivityDate = null;

        /**
         * Number of sequential failed logons.
         */
        int sequentialFailedCount = 0;

        /**
         * Longest run of consecutive failed logons, in the order process received the sessions.
         * Only a successful incoming logon ends a run; successful outgoing sessions leave it
         * running.
         */
        int maxSequentialFailedCount = 0;

        /**
         * Incremented for every successful incoming logon, whatever its start time, including
         * sessions without one.
         */
        int recentSuccessfulLoginCount = 0;

        /**
         * Indicates if user has network or remote interactive login session
         */
        boolean hasRemote = false;

        /**
         * Indicates if user has at least one interactive session
         */
        boolean hasInteractive = false;

        /* Unique set of hosts connected by the user. Used for Remote exec hueristic  */
        HashSet<String> outgoingHosts = new HashSet<>();

        /**
         * Distinct source names of successful incoming RDP sessions, excluding blank, "Unknown"
         * and "local". Only toString reads it.
         */
        HashSet<String> incomingHosts = new HashSet<>();

        /**
         * Successful incoming logons in the last three months, keyed by weekOfWeekBasedYear;
         * categorizeUserFrequency counts its keys as distinct weeks.
         */
        Map<Integer, Long> weeklyLoginCounter = new HashMap<>();

        /* Used for logon summary by counts. Only includes logons within 6 months of collection date */
        Long totalSuccessfulLoginEventsIn6months = 0L;

        /**
         * Successful incoming LT_LOCAL_INTERACTIVE logons within six months of collection; a
         * subset of totalSuccessfulLoginEventsIn6months.
         */
        Long totalSuccessfulLocalLoginEvts6months = 0L;

        /**
         * Successful incoming LT_REMOTE_INTERACTIVE or LT_NETWORK logons within six months of
         * collection; another subset of the total.
         */
        Long totalSuccesfulRemoteLogonEvts6months = 0L;

        /**
         * Per-window counts of successful incoming logons that have a start time, regardless of
         * date.
         */
        Map<LogonWindow, Long> loginHistogram = new HashMap<>();

        /**
         * Successful incoming RDP logons with start strictly after collectionDate minus three
         * months.
         */
        Long incomingRDPEventCountLast3Months = 0L;

        /**
         * Successful incoming RDP logons at or before collectionDate minus three months.
         */
        Long incomingRDPEventOlderThan3Months = 0L;

        /**
         * Successful logons in any direction with start from 60 to 6 months before collection,
         * both ends included.
         */
        Long successfulIncomingLoingEvtCnt6MntPrior = 0L;

        /**
         * Per-source-host counts of successful incoming remote interactive logons, read by
         * summarizeLogonCountries.
         */
        Map<String, Long> incomingRemoteHostCounter = new HashMap<>();
        
        /**
         * As an inner class, an instance reads the enclosing module's collectionDate and
         * weekFields, so sessions must not be processed before initializeCollectionData has set
         * them.
         */
        public UserActivityAggregateData() {
        }
        
        /**
         * Process instances only move the earliest and latest activity dates.
         */
        void processProcessInstance(CTProcessInstance proc) {
            updateActivityTimes(proc.getStartTime());
        }
        
        /**
         * A failure only updates activity times and extends the failure run. A successful incoming
         * logon resets the run, and when it has a start time it feeds the dated counters. The has*
         * flags, RDP host sets and 60-to-6-month count apply to successful sessions in any
         * direction.
         */
        void processLogonSession(CTLogonSession logonSession) {
            updateActivityTimes(logonSession.getStartTime());
            
            if (logonSession.isLoginFailure()) {
                sequentialFailedCount++;
                maxSequentialFailedCount = Math.max(maxSequentialFailedCount, sequentialFailedCount);
            } else {
                if (logonSession.getDirection() == RelativeDirection.INCOMING) {
                    sequentialFailedCount = 0;
                    recentSuccessfulLoginCount++;
                    if (Objects.nonNull(logonSession.getStartTime())) {
                        // Strictly after the same three-month boundary as referenceDate; a logon
                        // exactly on it is left out of the weekly count.
                        if (logonSession.getStartTime().compareTo(collectionDate.minusMonths(3)) > 0) {
                            Integer evtWeek = logonSession.getStartTime().get(weekFields.weekOfWeekBasedYear());
                            Long count = weeklyLoginCounter.getOrDefault(evtWeek, 0L);
                            weeklyLoginCounter.put(evtWeek, count += 1L);
                        }
                        // Six-month window for the logon summary. Logon types other than the three
                        // named here raise only the total.
                        if (logonSession.getStartTime().compareTo(collectionDate.minusMonths(6)) > 0) {
                            totalSuccessfulLoginEventsIn6months++;
                            if (logonSession.getLogonType() == CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE) {
                                totalSuccessfulLocalLoginEvts6months++;
                            } else if ((logonSession.getLogonType() == CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE)
                                    || (logonSession.getLogonType() == CTLogonSession.LogonType.LT_NETWORK)) {
                                totalSuccesfulRemoteLogonEvts6months++;
                            }
                        }

                        // Bucketed by the window containing the start time as read in UTC.
                        LogonWindow loginWindow = LogonWindow.getLogonWindowFromTimeUTC(logonSession.getStartTime());
                        Long lwCount = loginHistogram.getOrDefault(loginWindow, 0L);
                        loginHistogram.put(loginWindow, lwCount += 1L);

                        // Splits incoming RDP logons at the three-month boundary, with a logon
                        // exactly on it counted as older, for the recent-remote heuristic.
                        if (logonSession.isRDP()) {
                            if (logonSession.getStartTime().compareTo(collectionDate.minusMonths(3)) > 0) {
                                incomingRDPEventCountLast3Months++;
                            } else {
                                incomingRDPEventOlderThan3Months++;
                            }
                        }

                        // The source host name is used as is, so null, "Unknown" and "local" each
                        // get their own key; summarizeLogonCountries filters them.
                        if (logonSession.getLogonType() == CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE) {
                            String hostName = logonSession.getSourceHostName();
                            long count = incomingRemoteHostCounter.getOrDefault(hostName, 0L);
                            incomingRemoteHostCounter.put(hostName, count += 1);
                        }
                    }
                }
                // update the has* fields
                hasRemote = hasRemote || (logonSession.getLogonType() == CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE)
                        || (logonSession.getLogonType() == CTLogonSession.LogonType.LT_NETWORK);
                hasInteractive = hasInteractive || (logonSession.getLogonType() == CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE);

                // track RDP hosts for the remote exec heuristic
                if (logonSession.isRDP()) {
                    // Add to the HashSet only when there is a real host listed as the source and not 'Unknown'.
                    if (logonSession.getDirection() == RelativeDirection.INCOMING
                            && StringUtils.isNotBlank(logonSession.getSourceHostName())
                            && !"Unknown".equalsIgnoreCase(logonSession.getSourceHostName())
                            && !"local".equalsIgnoreCase(logonSession.getSourceHostName())) {
                        incomingHosts.add(logonSession.getSourceHostName());
                    }

                    // Add to the HashSet only when there is a real host listed in the destination
                    if (logonSession.getDirection() == RelativeDirection.OUTGOING
                            && StringUtils.isNotBlank(logonSession.getDestinationHostName())
                            && !"Unknown".equalsIgnoreCase(logonSession.getDestinationHostName())
                            && !"local".equalsIgnoreCase(logonSession.getDestinationHostName())) {
                        outgoingHosts.add(logonSession.getDestinationHostName());
                    }
                }
                // Both bounds are inclusive, so a logon exactly six months or exactly sixty months
                // before collection is counted.
                if (Objects.nonNull(logonSession.getStartTime())
                        && !logonSession.getStartTime().isBefore(collectionDate.minusMonths(60))
                        && !logonSession.getStartTime().isAfter(collectionDate.minusMonths(6))) {
                    successfulIncomingLoingEvtCnt6MntPrior++;
                }
            }
        }

        /**
         * Update times of earliest and most recent activity for the user.
         *
         * @param eventTime Time of the event
         */
        private void updateActivityTimes(ZonedDateTime eventTime) {
            // Items without a time leave both dates unchanged.
            if (null == eventTime) {
                return;
            }

            if ((latestActivityDate == null) || eventTime.isAfter(latestActivityDate)) {
                latestActivityDate = eventTime;
            }
            if (earliestActivityDate == null || eventTime.isBefore(earliestActivityDate)) {
                earliestActivityDate = eventTime;
            }
        }

        /**
         * Used by the debug log line in finalizeModule to show each user's aggregates.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("earliestActivityDate", earliestActivityDate)
                    .add("latestActivityDate", latestActivityDate)
                    .add("sequentialFailedCount", sequentialFailedCount)
                    .add("maxSequentialFailedCount", maxSequentialFailedCount)
                    .add("recentSuccessfulLoginCount", recentSuccessfulLoginCount)
                    .add("outgoingHosts", outgoingHosts)
                    .add("incomingHosts", incomingHosts)
                    .add("totalSuccessfulLoginEventsIn6months", totalSuccessfulLoginEventsIn6months)
                    .add("totalSuccessfulInteractiveLoginEvts6months", totalSuccessfulLocalLoginEvts6months)
                    .add("incomingRDPEventCountLast3Months", incomingRDPEventCountLast3Months)
                    .add("incomingRDPEventOlderThan3Months", incomingRDPEventOlderThan3Months)
                    .toString();
        }
    }

}
