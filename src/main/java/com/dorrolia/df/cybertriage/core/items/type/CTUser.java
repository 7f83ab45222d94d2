/*
 * Holds one user account found during triage and moves its attributes between a field-name map,
 * typed fields and display rows. The constructor and updateUser read values from the map, toMap
 * writes the set ones back under the same FieldName keys, and getThreatItemDetails builds an
 * ordered map of labelled rows for the detail view. The home directory's creation date is looked
 * up lazily from the session's cached file list and reused by both the detail rows and
 * getTimelineEvents. Most fields are volatile, and the lazy lookup is synchronized, so readers on
 * other threads see written values.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountAdminPriv;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WorkHours;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.OsAccountInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTUser extends UserThreatItemBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTUser.class);

    /**
     * Parses text such as a weekday, a month, a day, a time, a year and an offset; the optional
     * literal space lets a single-digit day padded with an extra space parse as well as a
     * two-digit day with one space.
     */
    public static final DateTimeFormatter creationDateFormatter = new DateTimeFormatterBuilder()
            .appendPattern("EEE MMM ")
                .optionalStart()
                .appendLiteral(' ')
                .optionalEnd()
            .appendPattern("d HH:mm:ss yyyy X")
                .toFormatter();

    /**
     * Only the user ID can be matched against watchlist entries for this item type;
     * getWhitelistEntryTypes hands out a copy of this list.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> whitelistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.USER_ID);
    
    /**
     * Field initializers run after super(inputMap) returns and before this body, so updateUser's
     * values from the map replace the defaults declared below, not the other way round.
     */
    public CTUser(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        loginCountSAM = -1;
        updateUser(inputMap);
    }

    /**
     * Final, so the call from the constructor cannot reach an override in a subclass that is not
     * yet initialized. The superclass fields are read first; then each mapValue call pairs a
     * FieldName with a consumer and a default value. The enum fields are changed only by non-empty
     * strings, and the date fields only by non-null values.
     */
    public final void updateUser(@Nonnull Map<String, Object> inputMap) {
        super._updateUser(inputMap);

        DataTransferHelper.mapValue(FieldName.ACCOUNT_TYPE, temp
                -> {
            if (StringUtils.isNotEmpty(temp)) {
                accountType = AccountType.fromString(temp);
            }
        },
                "", inputMap);

        // The value arrives untyped, so it is cast to String; StringUtils.isNotEmpty treats null
        // as empty, so a null default leaves the instance type unset and getAccountInstanceType
        // then returns an empty Optional.
        DataTransferHelper.mapValue(FieldName.OS_ACCOUNT_INSTANCE_TYPE, temp
                -> {
                    if (StringUtils.isNotEmpty((String) temp)) {
                        accountInstanceType = OsAccountInstance.OsAccountInstanceType.fromString((String) temp);
                    }
                },
                null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.ADMIN_PRIV, temp
                -> {
            if (StringUtils.isNotEmpty(temp)) {
                adminPriv = AccountAdminPriv.fromString(temp);
            }
        },
                "", inputMap);
        
        // The stored value is an epoch in milliseconds; casting to Number accepts either an
        // Integer or a Long, and the result is fixed to UTC so toMap can turn it back into the
        // same millisecond count.
        DataTransferHelper.mapValue(FieldName.CREATE_DATE, epoch
                -> {
            if (Objects.nonNull(epoch)) {
                createDate = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.LAST_LOGIN, epoch
                -> {
            if (Objects.nonNull(epoch)) {
                lastLoginDate = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        DataTransferHelper.mapValue(FieldName.USER_HOME_DIR, this::setHomeDir, "", inputMap);
        // The default is 0 while the constructor starts from -1; toMap and the details view ignore
        // both, because they only use counts above zero.
        DataTransferHelper.mapValue(FieldName.LOGIN_COUNT_SAM, n -> setLoginCountSAM(n), 0, inputMap);
        DataTransferHelper.mapValue(FieldName.ACCOUNT_LOC, this::setAccountLocation, "", inputMap);
        DataTransferHelper.mapValue(FieldName.UNIQUE_ID, this::setUniqueUserId, false, inputMap);
        DataTransferHelper.mapValue(FieldName.ACCOUNT_STATUS, temp
                -> {
            if (StringUtils.isNotEmpty(temp)) {
                accountStatus = AccountStatus.fromString(temp);
            }
        },
                "", inputMap);

        DataTransferHelper.mapValue(FieldName.EARLIEST_ACTIVITY, epoch
                -> {
            if (Objects.nonNull(epoch)) {
                earliestActivityDate = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        DataTransferHelper.mapValue(FieldName.LATEST_ACTIVITY, epoch
                -> {
            if (Objects.nonNull(epoch)) {
                latestActivityDate = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        DataTransferHelper.mapValue(FieldName.RECENT_LOGINS, (Number n) -> setRecentLogins(n), 0, inputMap);
        // The default is the name of UNKNOWN; setLoggedInState ignores text that is not a constant
        // name, so bad input keeps the previous state.
        DataTransferHelper.mapValue(FieldName.IS_LOGGED_IN, this::setLoggedInState, LoggedInState.UNKNOWN.toString(), inputMap);
    }

    /**
     * Adds this class's fields to the superclass map, skipping values that are unset: null
     * objects, blank home directory, counts of zero or less and the UNKNOWN logged-in state. Dates
     * go out as epoch milliseconds, the same form updateUser reads, so a map produced here can
     * rebuild an equal set of date fields.
     */
    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> objectMap = super.toMap();
        if (this.getAccountType() != null) {
            objectMap.put(FieldName.ACCOUNT_TYPE.toString(), this.getAccountType().getName());
        }
        if (this.getAccountInstanceType().isPresent()) {
            objectMap.put(FieldName.OS_ACCOUNT_INSTANCE_TYPE.toString(), this.getAccountInstanceType().get().getName());
        }
        if (this.getAdminPriv() != null) {
            objectMap.put(FieldName.ADMIN_PRIV.toString(), this.getAdminPriv().toString());
        }
        if (this.getCreateDate() != null) {
            objectMap.put(FieldName.CREATE_DATE.toString(), this.getCreateDate().toInstant().toEpochMilli());
        }
        if (this.getLastLoginDate() != null) {
            objectMap.put(FieldName.LAST_LOGIN.toString(), this.getLastLoginDate().toInstant().toEpochMilli());
        }
        if (StringUtils.isNotBlank(this.getHomeDir())) {
            objectMap.put(FieldName.USER_HOME_DIR.toString(), this.getHomeDir());
        }
        // Both the -1 starting value and a zero count are left out, so a missing key on reading
        // means no positive count was known.
        if (this.getLoginCountSAM() > 0) {
            objectMap.put(FieldName.LOGIN_COUNT_SAM.toString(), this.getLoginCountSAM());
        }

        if (this.getRecentLogins() > 0) {
            objectMap.put(FieldName.RECENT_LOGINS.toString(), this.getRecentLogins());
        }
        if (this.getAccountLocation() != null) {
            objectMap.put(FieldName.ACCOUNT_LOC.toString(), this.getAccountLocation());
        }
        if (this.getEarliestActivityDate() != null) {
            objectMap.put(FieldName.EARLIEST_ACTIVITY.toString(), this.getEarliestActivityDate().toInstant().toEpochMilli());
        }

        if (this.getLatestActivityDate() != null) {
            objectMap.put(FieldName.LATEST_ACTIVITY.toString(), this.getLatestActivityDate().toInstant().toEpochMilli());
        }
        if (this.getAccountStatus() != null) {
            objectMap.put(FieldName.ACCOUNT_STATUS.toString(), this.getAccountStatus().toString());
        }
        if (this.getLoggedInState() != null && this.getLoggedInState() != LoggedInState.UNKNOWN) {
            objectMap.put(FieldName.IS_LOGGED_IN.toString(), this.getLoggedInState().toString());
        }
        return objectMap;
    }
    
    @Override
    public String getUserSID() {
        return userSID;
    }

    @Override
    public String getUserID() {
        return userID;
    }

    @Override
    public String getUserDomain() {
        return userDomain;
    }

    @Override
    public String getUserInfo() {
        return getDomainSlashUser();
    }

    
    /**
     * Used to count logins one at a time as they are found, on top of any value set from the
     * RECENT_LOGINS field.
     */
    public void incrementRecentLogins() {
        recentLogins++;
    }

    /**
     * Enum fields start at UNKNOWN rather than null, which lets getThreatItemDetails call
     * getDescription on them without a null check.
     */
    private volatile AccountType accountType = AccountType.UNKNOWN;
    private volatile AccountAdminPriv adminPriv = AccountAdminPriv.UNKNOWN;
    private volatile ZonedDateTime createDate;
    private volatile ZonedDateTime lastLoginDate;
    /**
     * Null means no instance type is known; the getter wraps it in an Optional.
     */
    private volatile OsAccountInstance.OsAccountInstanceType accountInstanceType = null;
    private volatile String homeDir;
    private int loginCountSAM = -1;
    private int recentLogins = 0;
    private volatile String accountLocation;
    private boolean hasUniqueUserId;

    /**
     * Filled on demand by getHomeDirCreatedDate and then reused; null means not found yet.
     */
    private volatile ZonedDateTime homeDirCreatedDate;

    private volatile AccountStatus accountStatus = AccountStatus.UNKNOWN;
    private volatile LoggedInState loggedInState;

    private static String[] SERVICE_ACCOUNTNAMES = {"SYSTEM", "NETWORK SERVICE", "LOCAL SERVICE"};
    public final static Set<String> SERVICE_ACCOUNTNAMES_SET = new HashSet<>(Arrays.asList(SERVICE_ACCOUNTNAMES));
    
    /**
     * The name is upper-cased first, so "system" and "Network Service" both match; a null userID
     * throws NullPointerException.
     */
    public static boolean isServiceAccountName(String userID) {
        return SERVICE_ACCOUNTNAMES_SET.contains(userID.toUpperCase());
    }
    
    private volatile ZonedDateTime latestActivityDate = null;
    
    private volatile ZonedDateTime earliestActivityDate = null;

    /**
     * Maps each account instance type to a short label; an ImmutableBiMap rejects duplicate
     * values, so the three labels must stay distinct for the reverse lookup to work.
     */
    public static final BiMap<OsAccountInstance.OsAccountInstanceType, String> INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING = new ImmutableBiMap.Builder()
            .put(OsAccountInstance.OsAccountInstanceType.ACCESSED, "File or Service Access")
            .put(OsAccountInstance.OsAccountInstanceType.LAUNCHED, "Interactive Logon or Program Run")
            .put(OsAccountInstance.OsAccountInstanceType.REFERENCED, "No Observed Actions on This Host")
            .build();
    
    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public void setUserSID(String userSID) {
        this.userSID = userSID;
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.USER;
    }

    /**
     * Receives the UNIQUE_ID flag from updateUser.
     */
    private void setUniqueUserId(boolean a_uniqueId) {
        this.setHasUniqueUserId(a_uniqueId);
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getAccountTypeStr() {
        return accountType.toString();
    }

    public AccountAdminPriv getAdminPriv() {
        return adminPriv;
    }

    public ZonedDateTime getCreateDate() {
        return createDate;
    }

    public ZonedDateTime getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(ZonedDateTime lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public ZonedDateTime getLatestActivityDate() {
        return latestActivityDate;
    }

    public ZonedDateTime getEarliestActivityDate() {
        return earliestActivityDate;
    }

    public void setLatestActivityDate(ZonedDateTime latestActivityDate) {
        this.latestActivityDate = latestActivityDate;
    }

    public void setEarliestActivityDate(ZonedDateTime earliestActivityDate) {
        this.earliestActivityDate = earliestActivityDate;
    }

    public int getLoginCountSAM() {
        return loginCountSAM;
    }

    public int getRecentLogins() {
        return recentLogins;
    }
    
    public String getHomeDir() {
        return homeDir;
    }

    @Override
    public String getUserFullName() {
        return userFullName;
    }

    public String getAccountLocation() {
        return accountLocation;
    }

    public AccountStatus getAccountStatus() {
        return accountStatus;
    }
    
    public void setAccountType(AccountType a_accountType) {
        this.accountType = a_accountType;
    }

    public void setAccountInstanceType(OsAccountInstance.OsAccountInstanceType a_accountInstanceType) {
        this.accountInstanceType = a_accountInstanceType;
    }

    public Optional<OsAccountInstance.OsAccountInstanceType> getAccountInstanceType() {
        return Optional.ofNullable(accountInstanceType);
    }

    private void setLoginCountSAM(Number a_loginCount) {
        this.loginCountSAM = a_loginCount.intValue();
    }

    @Override
    public String getStyleClass() {
        return "userIcon";
    }

    @Override
    public ThreatFactory<CTUser> getFactory() {
        // The constructor reference builds a new CTUser from an input map.
        return CTUser::new;
    }

    /**
     * Synchronized so that concurrent callers run the cache lookup one at a time. It searches only
     * while the cached date is null and the home directory is non-empty, and only when the item
     * belongs to a collection. The path is lower-cased before lookup, and only the first file
     * returned is used, and only if it is a directory. Its creation time in milliseconds becomes a
     * UTC date. If nothing matches, the field stays null and the next call searches again.
     */
    synchronized public ZonedDateTime getHomeDirCreatedDate() {
        if ((homeDirCreatedDate == null) &&
            !Objects.isNull(getHomeDir()) && !getHomeDir().isEmpty()) {
            Collection session = this.getCollection();
            if (null != session) {
                List<CTFile> fileList = CachedSessionItems.getFilesByPath(this.getCollectionId(), getHomeDir().toLowerCase());
                if (!fileList.isEmpty()) {
                    int fileListCount = fileList.size();
                    CTFile homeDirFile = fileList.get(0);
                    if (MetaType.DIR == homeDirFile.getMetaType()) {
                        homeDirCreatedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(homeDirFile.getCreateDate()), ZoneOffset.UTC);
                    }
                }
            }
        }
        return homeDirCreatedDate;
    }

    /**
     * Uses a LinkedHashMap so rows keep insertion order: the shared header rows, then the user
     * rows in the order below, then the shared footer. The "Whitelisted" and "User" rows are
     * removed last, after the footer, so they are dropped no matter which step added them.
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);

        // get this in a lazy manner, where we only compute it when it is needed
        Supplier<Pair<String, String>> homeDirCreatedDateSupplier = () -> {
            String timeStamp = "Unknown";
            String style = "";
            ZonedDateTime homeCreatedDate = getHomeDirCreatedDate();
            if (Objects.nonNull(homeCreatedDate)) {
                timeStamp = TimestampUtil.formatForDisplay(homeCreatedDate, true);
                style = WorkHours.getWorkHoursIcon(getHomeDirCreatedDate());
            }
            return new Pair(timeStamp, style);
        };

        String timeStamp;
        String style;

        // A missing SID shows as an empty string, while a missing full name below shows as
        // "Unknown".
        detailsMap.put("SID",
                new DetailNameValuePair.Bldr<>().labelName("SID").value(Objects.nonNull(getUserSID()) ? getUserSID() : "").bld()
        );

        detailsMap.put("Full Name",
                new DetailNameValuePair.Bldr<>().labelName("Full Name").value(StringUtils.isNotBlank(getUserFullName()) ? getUserFullName() : "Unknown").bld()
        );

        detailsMap.put("Admin Privileges",
                new DetailNameValuePair.Bldr<>().labelName("Admin Privileges").value(getAdminPriv().getDescription()).bld()
        );

        // A known date gets a formatted timestamp, the style class from WorkHours and a link to
        // the timeline at that moment; without a date the row shows just "Unknown" with no style
        // or link. The two activity dates below follow the same pattern.
        if (Objects.nonNull(getCreateDate())) {
            timeStamp = TimestampUtil.formatForDisplay(getCreateDate(), true);
            style = WorkHours.getWorkHoursIcon(getCreateDate());
            detailsMap.put("Account Created Date",
                    new DetailNameValuePair.Bldr<>().labelName("Account Created Date").value(timeStamp).valueStyleClassName(style).viewInTimeline(getCreateDate(), this).bld()
            );
        } else {
            detailsMap.put("Account Created Date",
                    new DetailNameValuePair.Bldr<>().labelName("Account Created Date").value("Unknown").bld()
            );
        }

        detailsMap.put("Home Dir Created Date",
                new DetailNameValuePair.Bldr<>().labelName("Home Dir Created Date").value(homeDirCreatedDateSupplier).bld()
        );

        if (Objects.nonNull(getEarliestActivityDate())) {
            timeStamp = TimestampUtil.formatForDisplay(getEarliestActivityDate(), true);
            style = WorkHours.getWorkHoursIcon(getEarliestActivityDate());
            detailsMap.put("Earliest Activity",
                    new DetailNameValuePair.Bldr<>().labelName("Earliest Activity").value(timeStamp).valueStyleClassName(style).viewInTimeline(getEarliestActivityDate(), this).bld()
            );
        } else {
            detailsMap.put("Earliest Activity",
                    new DetailNameValuePair.Bldr<>().labelName("Earliest Activity").value("Unknown").bld()
            );
        }

        if (Objects.nonNull(getLatestActivityDate())) {
            timeStamp = TimestampUtil.formatForDisplay(getLatestActivityDate(), true);
            style = WorkHours.getWorkHoursIcon(getLatestActivityDate());
            detailsMap.put("Latest Activity",
                    new DetailNameValuePair.Bldr<>().labelName("Latest Activity").value(timeStamp).valueStyleClassName(style).viewInTimeline(getLatestActivityDate(), this).bld()
            );
        } else {
            detailsMap.put("Latest Activity",
                    new DetailNameValuePair.Bldr<>().labelName("Latest Activity").value("Unknown").bld()
            );
        }

        // The home directory is passed as is and may be null when no directory was ever set.
        detailsMap.put("Home Dir",
                new DetailNameValuePair.Bldr<>().labelName("Home Dir").value(getHomeDir()).bld()
        );

        detailsMap.put("Status",
                new DetailNameValuePair.Bldr<>().labelName("Status").value(getAccountStatus().toString()).bld()
        );
        
        detailsMap.put("Account Type",
                new DetailNameValuePair.Bldr<>().labelName("Account Type").value(getAccountType().getDescription()).bld()
        );
        
        // The row is added only when an instance type is known, showing its name followed by its
        // description in parentheses.
        Optional<OsAccountInstance.OsAccountInstanceType> instanceType = getAccountInstanceType();
        if (instanceType.isPresent()) {
            detailsMap.put("Account Instance Type",
                    new DetailNameValuePair.Bldr<>().labelName("Account Instance Type").value(
                            String.format("%s (%s)", instanceType.get().getName(), instanceType.get().getDescription())).bld()
            );
        }

        // Each logon analysis row shows the justification of the first result of one given type;
        // when no result of that type exists the row is left out. The same pattern repeats for the
        // four types that follow.
        Optional<CTAnalysisResult> summary = getAnalysisResults().stream().filter(c -> c.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_LOGON_SUMMARY)).findFirst();
        if (summary.isPresent()) {
            detailsMap.put("Logon Summary",
                    new DetailNameValuePair.Bldr<>().labelName("Logon Summary").value(summary.get().getJustification()).bld()
            );
        }

        Optional<CTAnalysisResult> profile = getAnalysisResults().stream().filter(c -> c.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_AGE)).findFirst();
        if (profile.isPresent()) {
            detailsMap.put("Logon Profile - Age",
                    new DetailNameValuePair.Bldr<>().labelName("Logon Profile - Age").value(profile.get().getJustification()).bld()
            );
        }
        
        Optional<CTAnalysisResult> profileAge = getAnalysisResults().stream().filter(c -> c.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_LOGON_PROFILE_FREQUENCY)).findFirst();
        if (profileAge.isPresent()) {
            detailsMap.put("Logon Profile - Frequency",
                    new DetailNameValuePair.Bldr<>().labelName("Logon Profile - Frequency").value(profileAge.get().getJustification()).bld()
            );
        }
        
        Optional<CTAnalysisResult> loginTimes = getAnalysisResults().stream().filter(c -> c.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_LOGON_TIMES)).findFirst();
        if (loginTimes.isPresent()) {
            detailsMap.put("Logon Times",
                    new DetailNameValuePair.Bldr<>().labelName("Logon Times").value(loginTimes.get().getJustification()).bld()
            );
        }
        
        Optional<CTAnalysisResult> logonCountries = getAnalysisResults().stream().filter(c -> c.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_LOGON_COUNTRIES)).findFirst();
        if (logonCountries.isPresent()) {
            detailsMap.put("Logon Countries",
                    new DetailNameValuePair.Bldr<>().labelName("Logon Countries").value(logonCountries.get().getJustification()).bld()
            );
        }
        
        // Counts of zero or less, including the -1 starting value, produce no row.
        if (this.getLoginCountSAM() > 0) {
            detailsMap.put("Logon Count",
                new DetailNameValuePair.Bldr<>().labelName("Logon Count").value(getLoginCountSAM()).bld()
            );
        }

        getThreatItemDetailsFooter(detailsMap);

        detailsMap.remove("Whitelisted");

        detailsMap.remove("User");

        return detailsMap;
    }

    private void setCreateDate(ZonedDateTime createDate) {
        this.createDate = createDate;
    }

    public void setRecentLogins(Number recentLogins) {
        this.recentLogins = recentLogins.intValue();
    }

    private void setAccountLocation(String accountLocation) {
        this.accountLocation = accountLocation;
    }

    private void setAccountStatus(AccountStatus accountStatus) {
        this.accountStatus = accountStatus;
    }

    private void setHasUniqueUserId(boolean hasUniqueUserId) {
        this.hasUniqueUserId = hasUniqueUserId;
    }

    private void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    /**
     * Null parts are replaced by placeholder text. A null collection ID becomes ", " and the hash
     * code is appended with no separator, so a null domain, SID "S-1", user "bob" and collection 7
     * give "No Domain, S-1, bob, 7" followed directly by the hash digits.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append(Objects.toString(userDomain, "No Domain"))
                .append(", ")
                .append(Objects.toString(userSID, "No SID"))
                .append(", ")
                .append(Objects.toString(userID, "No User Id"))
                .append(", ")
                .append(Objects.toString(getCollectionId(), ", "))
                .append(Objects.toString(hashCode(), " "))
                .toString();

    }

    /**
     * At most one "User Created" event is produced. The account creation date wins; the home
     * directory's creation date is used only when no account creation date exists.
     */
    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>(); 
        
        if (Objects.nonNull(this.getCreateDate())) {
            evt.add(new TimelineEvent(this.getCreateDate(), this, "User Created", "User"));
        }
        else {
            ZonedDateTime hdCdt = this.getHomeDirCreatedDate();
            if (Objects.nonNull(hdCdt)) {
                evt.add(new TimelineEvent(hdCdt, this, "User Created", "User"));
            }
        }
        
        // Keeps only events strictly after the epoch, so a date stored as 0 milliseconds (or
        // earlier) does not place an event at the epoch.
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }
    
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.USERS;
    }

    /**
     * UNKNOWN is the state toMap leaves out and the default updateUser passes in.
     */
    public enum LoggedInState {

        NO, UNKNOWN, YES;

    }

    public LoggedInState getLoggedInState() {
        return loggedInState;
    }

    /**
     * Upper-casing with the English locale lets "yes" or "No" match a constant no matter what the
     * default locale is. Text that matches no constant is ignored and keeps the current state. A
     * null string throws NullPointerException, which is not caught here.
     */
    public void setLoggedInState(String state) {
        try {
            this.loggedInState = LoggedInState.valueOf(state.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getWhitelistEntryTypes() {
        // List.copyOf returns an unmodifiable copy, so callers cannot change the shared static
        // list.
        return List.copyOf(whitelistFields);
    }

    @Override
    public boolean canBeWhitelisted() {
        return true;
    }

    /**
     * The item name for a user is domain\\user, or the SID when that is blank.
     *
     * @return the user name
     */
    @Override
    public String getItemName() {
        return StringUtils.isBlank(this.getDomainSlashUser()) ? getUserSID() : this.getDomainSlashUser();
    }
}
