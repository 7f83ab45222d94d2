/*
 * Holds one Badlist or Goodlist rule, keyed by a path regex, file hashes, a port, an IP address, a
 * hostname, a process, a scheduled task, a user id or a URL, plus a realm that scopes it. Entries
 * come from three routes: a stored field map read by the private map constructor, a threat item
 * turned into rule fields by the nested Builder, or a field map passed to buildSingleEntry, whose
 * values WatchlistField.isValid can check one by one. Path rules compile their regex into a pool
 * of matchers and a list of literal fragments, and isPathPredicateMatch tests the fragments before
 * it runs the regex. Equality ignores description, state, comment, id and the path constraint
 * fields, so the Builder's HashSet merges rules that differ only in those.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTARPCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTRoutingTableEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.sleuthkit.datamodel.HostAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the matcher pool, fields are plain mutable state with no locking;
 * isPathPredicateMatch is the one method that hands out per-call state, through that blocking
 * pool.
 */
public class WatchlistEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchlistEntry.class);
    /**
     * These are the exact, case-sensitive strings that isValid accepts for MATCH_PATH_FIELD;
     * "True" or "1" are rejected.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Joins the paths and the arguments of several scheduled task actions into one Goodlist field;
     * the regex form is the escaped separator for String.split, where a bare "|" is an empty
     * alternation that matches between every character.
     */
    public static final String ACTION_SEPARATOR = "|";
    public static final String ACTION_SEPARATOR_REGEX = "\\|";

    /**
     * The map constructor builds it from the raw entry type value, an underscore and the stored
     * watchlist_id, e.g. "Hash_42"; buildSingleEntry leaves it null unless setWatchlistId is
     * called later.
     */
    private String watchlistId;
    /**
     * Scope of the rule: the Builder sets it to the incident name for the incident copy and to
     * null for the global copy, and SortWatchlist treats null as the empty string.
     */
    private String realm;
    /**
     * Path regular expression; the Builder stores paths taken from items through Pattern.quote so
     * they match literally, and PORT rules reuse it for the expression of the owning process.
     */
    private String pathSubstring;
    private String description;
    /**
     * Chooses which fields getRuleString and getFields use; set from a stored label or constant
     * name by the map constructor, or directly by buildSingleEntry.
     */
    private WatchlistEntryType watchlistEntryType;
    private WatchlistType watchlistType;
    /**
     * Null on entries the Builder makes from a threat item, since no state is passed there; the
     * map constructor turns an unknown string into UNKNOWN.
     */
    private WatchlistState state;

    /**
     * Compiled from pathSubstring with DOTALL and CASE_INSENSITIVE by initRegEx; it stays null
     * until then, and isPathPredicateMatch returns false while it is null.
     */
    private Pattern pathRegExPattern;
    /**
     * A Matcher keeps per-match state and is not thread-safe, so initRegEx fills this bounded
     * queue with 1024 matchers of the one pattern and each isPathPredicateMatch call takes one,
     * resets it to its input and puts it back; a caller beyond 1024 concurrent ones blocks in take
     * until a matcher is returned.
     */
    private ArrayBlockingQueue<Matcher> pathRegExPatternMatcherPool = new ArrayBlockingQueue<>(1024);

    /**
     * Lowercase literal pieces of pathSubstring from getPatternFragments, stored in reverse order;
     * each must appear in the input before the regex is run.
     */
    private List<String> patternFragments;
    /**
     * -1 marks no port: it stays -1 unless the stored row or a PORT_NUMBER_FIELD sets it, and
     * getValueInField then reports "-1".
     */
    private long localPort = -1;
    private String protocol;
    private String processName;
    private String parentProcess;
    private String user;
    /**
     * Holds the MATCH_PATH_FIELD text, "true" or "false" when it passed isValid; it is kept as a
     * string and never parsed here.
     */
    private String parentProcessShouldMatch;
    private String ipAddress;
    private String hostname;
    /**
     * Hash fields are stored lowercase by both the map constructor and buildSingleEntry, so equals
     * and hashCode match them whatever case they were entered in.
     */
    private String md5;
    private String sha1;
    private String sha256;

    private String taskName;
    private String taskPath;
    private String args;
    private String userComment;
    private String url;

    //PathConstraints
    private String parentFolder;
    /**
     * parentFolder and the filename and extension fields with their matching constraints are read
     * by the map constructor and set by buildSingleEntry, but take no part in equals, hashCode,
     * getRuleString or isPathPredicateMatch.
     */
    private String parentMatchingConstraint;

    private String fileName;
    private String fileNameMatchingConstraint;

    private String fileExtension;
    private String fileExtensionMatchingConstraint;

    /**
     * Parsed from text in both construction routes, so only "true" in any case gives true; it is
     * part of equals and hashCode.
     */
    private boolean programRunCheck = false;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getPathSubstring() {
        return pathSubstring;
    }

    /**
     * Returns an empty string instead of null, as getSha1 and getSha256 do, so getRuleString can
     * call isEmpty and getValueInField can return it without a null check.
     */
    public String getMd5() {
        return (md5 != null) ? md5 : new String();
    }

    public String getSha1() {
        return (sha1 != null) ? sha1 : new String();
    }

    public String getSha256() {
        return (sha256 != null) ? sha256 : new String();
    }

    public String getDescription() {
        return description;
    }

    public WatchlistState getState() {
        return state;
    }

    public WatchlistEntryType getWatchlistEntryType() {
        return watchlistEntryType;
    }

    public WatchlistType getWatchlistType() {
        return watchlistType;
    }    
    
    public long getLocalPort() {
        return localPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProcessName() {
        return processName;
    }

    public String getParentProcess() {
        return parentProcess;
    }

    public String getUser() {
        return user;
    }

    public String getParentProcessShouldMatch() {
        return parentProcessShouldMatch;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskPath() {
        return taskPath;
    }

    public String getArgs() {
        return args;
    }

    public String getUserComment() {
        return userComment;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }
    
    public void setUserComment(String comment) {
        this.userComment = comment;
    }
    
    /**
     * Maps a stored label; a null or unknown label gives UNKNOWN rather than an exception.
     */
    private void setState(String stateStr) {
        state = WatchlistState.stringToEnum(stateStr);
    }

    public void setState(WatchlistState newState) {
        this.state = newState;
    }

    /**
     * Takes the label (as stored and as written to JSON) or, from a REST caller, the constant
     * name; either way the entry keeps its type and is validated and stored by it.
     */
    private void setWatchlistEntryType(String typeStr) {
        // isValidEnum returns false for null and for any non-constant name, so "PATH_SIMPLE"
        // yields PATH_SIMPLE while the label "Path" falls to stringToEnum and yields PATH; the map
        // constructor only calls this with a non-null value.
        watchlistEntryType = EnumUtils.isValidEnum(WatchlistEntryType.class, typeStr)
                ? WatchlistEntryType.valueOf(typeStr) : WatchlistEntryType.stringToEnum(typeStr);
    }

    /**
     * Needs the exact constant name, "Badlist" or "Goodlist"; any other string makes valueOf throw
     * IllegalArgumentException, which aborts the map constructor.
     */
    private void setWatchlistType(String watchlistType) {
        this.watchlistType = WatchlistType.valueOf(watchlistType);
    }
    
    public boolean getProgramRunCheck() {
        return programRunCheck;
    }

    public final void setProgramRunCheck(boolean value) {
        programRunCheck = value;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public String getParentMatchingConstraint() {
        return parentMatchingConstraint;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameMatchingConstraint() {
        return fileNameMatchingConstraint;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileExtensionMatchingConstraint() {
        return fileExtensionMatchingConstraint;
    }
  
    /**
     * Builds the one-line rule text shown for an entry and used as the second key in
     * SortWatchlist. Each type reads its own fields and unset ones print as "null": a PORT entry
     * with port 445, protocol TCP and path \Qc:\x.exe\E gives "445 : TCP : \Qc:\x.exe\E". UNKNOWN
     * falls out of the switch and gives the empty string, while a null entry type makes the switch
     * throw NullPointerException.
     */
    @JsonIgnore
    public String getRuleString(){
        switch (getWatchlistEntryType()) {
            case PATH:
            case PATH_SIMPLE:
                return getPathSubstring();
            case HASH:
                // Lists only the non-empty hashes, each followed by a space, so an entry split
                // from a hash row gives "MD5: " then the hash and a trailing space.
                StringBuilder returnHash = new StringBuilder();
                if (! getMd5().isEmpty()) {
                    returnHash.append("MD5: ").append(getMd5()).append(" ");    
                }
                if (!getSha1().isEmpty()) {
                    returnHash.append("SHA-1: ").append(getSha1()).append(" ");
                }
                if (!getSha256().isEmpty()) {
                    returnHash.append("SHA-256: ").append(getSha256()).append(" ");
                }
                return returnHash.toString();
            case PORT:
                return getLocalPort() + " : " + getProtocol() + " : " + getPathSubstring();
            case IP:
                return getIpAddress();
            case HOSTNAME:
                return getHostname();
            case PROCESS:
                return getProcessName() + " : " + getParentProcess() + " : " + getUser();
            case SCHEDULED_TASK:
                return getTaskName() + " : " + getTaskPath() + " : " + getArgs();
            case USER_ID:
                return getUser();
            case URL:
                return getURL();
        }
        
        return "";
    }
    
    @JsonIgnore
    public String getPrintableRuleString() {

        String rule = getRuleString();
        
        // remove regex escapes "\Q and \E"
        rule = rule.replaceAll("\\\\Q", "");
        rule = rule.replaceAll("\\\\E", "");

        return rule;
    }

    /**
     * Leaves every field unset, with localPort -1 and no compiled pattern, so isPathPredicateMatch
     * returns false on such an entry.
     */
    public WatchlistEntry() {
    }

    /**
     * Reads one stored row keyed by FieldName strings. Each field is copied only when its value is
     * non-null, so absent keys leave the defaults. The hashes and the process name, parent and
     * user are lowercased, a path substring compiles the regex at once, the local port must be a
     * Number and the program run flag a String, or the casts throw ClassCastException.
     */
    private WatchlistEntry(Map<String, Object> fieldValues) {
        // The id joins the raw entry type value and the numeric watchlist_id: type "Hash" with id
        // 42 gives "Hash_42", and a row with neither key gives "watchlistEntryType_-1". The id
        // value must be a Number, and a type key present with a null value throws on toString.
        setWatchlistId(fieldValues.getOrDefault(FieldName.WATCHLISTENTRY_TYPE.toString(), "watchlistEntryType").toString() + "_" + ((Number) fieldValues.getOrDefault("watchlist_id", (long) -1)).longValue());
        if (Objects.nonNull(fieldValues.get(FieldName.REALM.toString()))) {
            realm = fieldValues.get(FieldName.REALM.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.PATH_SUBSTRING.toString()))) {
            pathSubstring = fieldValues.get(FieldName.PATH_SUBSTRING.toString()).toString();
            // Runs here because pathSubstring is only now known; a row without a path keeps a null
            // pattern and never matches a path.
            initRegEx();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.MD5_HASH.toString()))) {
            md5 = fieldValues.get(FieldName.MD5_HASH.toString()).toString().toLowerCase();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.SHA1_HASH.toString()))) {
            sha1 = fieldValues.get(FieldName.SHA1_HASH.toString()).toString().toLowerCase();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.SHA256_HASH.toString()))) {
            sha256 = fieldValues.get(FieldName.SHA256_HASH.toString()).toString().toLowerCase();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.DESCRIPTION.toString()))) {
            description = fieldValues.get(FieldName.DESCRIPTION.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.STATE.toString()))) {
            setState(fieldValues.get(FieldName.STATE.toString()).toString());
        }
        if (Objects.nonNull(fieldValues.get(FieldName.WATCHLIST_TYPE.toString()))) {
            setWatchlistType(fieldValues.get(FieldName.WATCHLIST_TYPE.toString()).toString());
        }
        if (Objects.nonNull(fieldValues.get(FieldName.WATCHLISTENTRY_TYPE.toString()))) {
            // The entry type is parsed after the id is built, so the id keeps the raw stored text
            // even when that text maps to another constant or to UNKNOWN.
            setWatchlistEntryType(fieldValues.get(FieldName.WATCHLISTENTRY_TYPE.toString()).toString());
        }
        if (Objects.nonNull(fieldValues.get(FieldName.LOCAL_PORT.toString()))) {
            localPort = ((Number) fieldValues.get(FieldName.LOCAL_PORT.toString())).longValue();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.CONNECTION_TYPE.toString()))) {
            protocol = fieldValues.get(FieldName.CONNECTION_TYPE.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.NAME.toString()))) {
            // Process name, parent and user are lowercased here as buildSingleEntry does, so the
            // same rule reached by either route compares equal.
            processName = fieldValues.get(FieldName.NAME.toString()).toString();
            if (processName != null) {
                processName = processName.toLowerCase();
            }
        }
        if (Objects.nonNull(fieldValues.get(FieldName.PARENT_PROCESS.toString()))) {
            parentProcess = fieldValues.get(FieldName.PARENT_PROCESS.toString()).toString();
            if (parentProcess != null) {
                parentProcess = parentProcess.toLowerCase();
            }
        }
        if (Objects.nonNull(fieldValues.get(FieldName.USER_ID.toString()))) {
            user = fieldValues.get(FieldName.USER_ID.toString()).toString();
            if (user != null) {
                user = user.toLowerCase();
            }
        }
        if (Objects.nonNull(fieldValues.get(FieldName.FIELD_SHOULD_MATCH.toString()))) {
            parentProcessShouldMatch = fieldValues.get(FieldName.FIELD_SHOULD_MATCH.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.IP_ADDRESS.toString()))) {
            ipAddress = fieldValues.get(FieldName.IP_ADDRESS.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.REMOTE_HOST_NAME.toString()))) {
            hostname = fieldValues.get(FieldName.REMOTE_HOST_NAME.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.COMMENTS.toString()))) {
            userComment = fieldValues.get(FieldName.COMMENTS.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.TASK_NAME.toString()))) {
            taskName = fieldValues.get(FieldName.TASK_NAME.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.TASK_PATH.toString()))) {
            taskPath = fieldValues.get(FieldName.TASK_PATH.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.ARGUMENTS.toString()))) {
            args = fieldValues.get(FieldName.ARGUMENTS.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.EXTENSION.toString()))) {
            fileExtension = fieldValues.get(FieldName.EXTENSION.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.EXTENSION_CONSTRAINT.toString()))) {
            fileExtensionMatchingConstraint = fieldValues.get(FieldName.EXTENSION_CONSTRAINT.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.PARENT_FOLDER.toString()))) {
            parentFolder = fieldValues.get(FieldName.PARENT_FOLDER.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.PARENT_FOLDER_CONSTRAINT.toString()))) {
            parentMatchingConstraint = fieldValues.get(FieldName.PARENT_FOLDER_CONSTRAINT.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.FILE_NAME.toString()))) {
            fileName = fieldValues.get(FieldName.FILE_NAME.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.FILE_NAME_CONSTRAINT.toString()))) {
            fileNameMatchingConstraint = fieldValues.get(FieldName.FILE_NAME_CONSTRAINT.toString()).toString();
        }
        if (Objects.nonNull(fieldValues.get(FieldName.IS_PROGRAM_RUN_CHECK.toString()))) {
            // new Boolean(String) is true only for "true" in any case; anything else, "1" or "yes"
            // included, gives false.
            setProgramRunCheck(new Boolean((String)fieldValues.get(FieldName.IS_PROGRAM_RUN_CHECK.toString())));
        }
        if (Objects.nonNull(fieldValues.get(FieldName.URL.toString()))) {
            setURL(fieldValues.get(FieldName.URL.toString()).toString());
        }
    }
    
    /**
     * Compiles pathSubstring once, fills the matcher pool and derives the prefilter fragments; a
     * null path leaves all three unset. The fragments are reversed so allMatch in
     * isPathPredicateMatch tests the last piece of the expression first and stops at the first
     * piece missing from the input.
     */
    private void initRegEx() {
        if (pathSubstring != null) {

            // DOTALL lets a dot match line breaks, and CASE_INSENSITIVE makes the full match
            // ignore case, unlike the fragment check that runs before it.
            pathRegExPattern = Pattern.compile(pathSubstring, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            // The pool's capacity is 1024, so this loop fills it exactly; offer returns false
            // without blocking once the queue is full.
            for (int i = 0; i < 1024; i++) {
                pathRegExPatternMatcherPool.offer(pathRegExPattern.matcher(""));
            }
            patternFragments = getPatternFragments(pathSubstring);
            Collections.reverse(patternFragments);
            LOGGER.trace("Regex Pattern :{} , Fragments : {} ", pathSubstring, patternFragments);
        }
    } 

    /**
     * Preprocesses a path regular expression into lowercase literal fragments
     * that can be checked with a plain substring match before the full regex
     * is evaluated.
     *
     * @param path the path regular expression
     * @return the fragments of the expression
     */
    public static List<String> getPatternFragments(String path) {
        List<String> fragments = new ArrayList<>();
        if (path != null) {
            String _patternString = (path.startsWith(".*"))
                    ? path.substring(2).replaceAll("\\[\\^/\\]", ".")
                    : (path.startsWith("(.*/)?"))
                            ? path.substring(6).replaceAll("\\[\\^/\\]", ".")
                            : path.replaceAll("\\[\\^/\\]", ".");
            //remove regex escapes "\Q and \E"
            _patternString = _patternString.replaceAll("\\\\Q", "");
            _patternString = _patternString.replaceAll("\\\\E", "");

            //remove (\..*)?
            _patternString = _patternString.replaceAll("\\Q(\\..*)?\\E", "");

            //remove lookahead conditions
            _patternString = _patternString.replaceAll("\\(\\?\\!.*\\)", "");

            // split keeps a leading empty piece but drops trailing ones, so a.*b.* gives a and b.
            List<String> _fragment = Arrays.asList(_patternString.split("\\.\\*"));
            // drop "/" and "." tokens, lowercase and unescape the rest
            fragments = _fragment.stream()
                    .map((item) -> item.toLowerCase().replaceAll("\\\\", ""))
                    .filter((item) -> !((item.equals("/") || item.equals("."))))
                    .collect(Collectors.toList());
        }
        return fragments;
    }

    /**
     * buildSingleEntry starts from this constructor and fills in the rest; no id, pattern or state
     * is set here.
     */
    private WatchlistEntry(WatchlistType watchlistType, WatchlistEntryType type) {
        this.watchlistType = watchlistType;
        this.watchlistEntryType = type;
    }

    /**
     * Checks for partial path match first and then full regexp match.
     *
     * @param inputString the path to check
     * @return boolean indicating if pattern matches.
     */
    public boolean isPathPredicateMatch(String inputString) {
        // Example with fragments [.exe, /temp/]: c:/temp/a.exe passes both contains checks and
        // goes on to the regex, while c:/Temp/a.exe fails the case-sensitive /temp/ check and
        // returns false before the regex runs, even though the regex itself ignores case.
        if (pathRegExPattern == null || patternFragments == null || !patternFragments.stream().allMatch((String f) -> inputString.contains(f))) {
            return false;
        } else {
            boolean match = false;
            try {
                // take blocks while all pooled matchers are in use; matches needs the whole input
                // to fit the pattern, not only a part of it.
                Matcher pathRegExPatternMatcher = pathRegExPatternMatcherPool.take();
                match = pathRegExPatternMatcher.reset(inputString).matches();
                pathRegExPatternMatcherPool.offer(pathRegExPatternMatcher);
            } catch (InterruptedException ex) {
                LOGGER.error("Interrupted " , ex);
            }
            return match;
        }
    }

    /**
     * Compares list type, entry type, realm and every rule field, but not description, state, user
     * comment, watchlist id or the parent folder, file name and extension constraints. So the
     * Builder's incident and global copies of one rule differ only by realm, and two rows that
     * differ only in comment or state are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class check rather than instanceof, so an instance of a subclass never equals a
        // plain entry.
        if (obj.getClass() != getClass()) {
            return false;
        }

        WatchlistEntry rhs = (WatchlistEntry) obj;
        return new EqualsBuilder()
                .append(this.watchlistType, rhs.watchlistType)
                .append(this.processName, rhs.processName)
                .append(this.protocol, rhs.protocol)
                .append(this.localPort, rhs.localPort)
                .append(this.pathSubstring, rhs.pathSubstring)
                .append(this.md5, rhs.md5)
                .append(this.pathSubstring, rhs.pathSubstring)
                .append(this.sha1, rhs.sha1)
                .append(this.pathSubstring, rhs.pathSubstring)
                .append(this.sha256, rhs.sha256)
                .append(this.programRunCheck, rhs.programRunCheck)
                .append(this.ipAddress, rhs.ipAddress)
                .append(this.hostname, rhs.hostname)
                .append(this.parentProcess, rhs.parentProcess)
                .append(this.user, rhs.user)
                .append(this.parentProcessShouldMatch, rhs.parentProcessShouldMatch)
                .append(this.taskName, rhs.taskName)
                .append(this.taskPath, rhs.taskPath)
                .append(this.args, rhs.args)
                .append(this.url, rhs.url)
                .append(this.watchlistEntryType, rhs.watchlistEntryType)
                .append(this.realm, rhs.realm)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 17 and 37 are the seed and multiplier for HashCodeBuilder; the appended fields are the
        // same set equals compares, so equal entries hash alike.
        return new HashCodeBuilder(17, 37)
                .append(watchlistType)
                .append(processName)
                .append(protocol)
                .append(localPort)
                .append(pathSubstring)
                .append(md5)
                .append(pathSubstring)
                .append(sha1)
                .append(pathSubstring)
                .append(sha256)
                .append(ipAddress)
                .append(hostname)
                .append(parentProcess)
                .append(user)
                .append(taskName)
                .append(taskPath)
                .append(args)
                .append(parentProcessShouldMatch)
                .append(this.programRunCheck)
                .append(this.url)
                .append(this.watchlistEntryType)
                .append(this.realm)
                .toHashCode();
    }

    @Override
    public String toString() {
        // omitNullValues hides unset strings, but localPort and programRunCheck are primitives and
        // always print, e.g. Port=-1 on a hash rule; the realm prints under the name Scope.
        return MoreObjects.toStringHelper("Watch List Entry")
                .omitNullValues()
                .add("Watchlist Type", watchlistType)
                .add("Entry Type", watchlistEntryType)
                .add("State", state)
                .add("Scope", realm)
                .add("Path Expression", pathSubstring)
                .add("Hash", md5)
                .add("Path Expression", pathSubstring)
                .add("Hash", sha1)
                .add("Path Expression", pathSubstring)
                .add("Hash", sha256)
                .add("Parent Folder", parentFolder)
                .add("Parent folder match", parentMatchingConstraint)
                .add("filename", fileName)
                .add("filename match", fileNameMatchingConstraint)
                .add("fileExtension", fileExtension)
                .add("file extension match", fileExtensionMatchingConstraint)
                .add("Port", localPort)
                .add("Process Name", processName)
                .add("Protocol", protocol)
                .add("Parent Process", parentProcess)
                .add("User", user)
                .add("Match fields", parentProcessShouldMatch)
                .add("Program Run Check", programRunCheck)
                .add("IP Address", ipAddress)
                .add("Hostname", hostname)
                .add("Task Name", taskName)
                .add("Task Path", taskPath)
                .add("Arguments", args)
                .add("Desc", description)
                .add("URL", url)
                .toString();
    }

    public final String getWatchlistId() {
        return watchlistId;
    }

    public final void setWatchlistId(String watchlistId) {
        this.watchlistId = watchlistId;
    }

    /**
     * The constant names are also the stored strings: setWatchlistType parses them with valueOf,
     * and Goodlist selects the whitelist types in getWatchlistableTypes and the Builder.
     */
    public static enum WatchlistType {

        Badlist,
        Goodlist
    }

    /**
     * Each label equals its constant name; stringToEnum compares labels and maps anything else,
     * null included, to UNKNOWN.
     */
    public static enum WatchlistState {
        USER_ENTERED("USER_ENTERED"),
        PRESET_ENABLED("PRESET_ENABLED"),
        PRESET_DISABLED("PRESET_DISABLED"),
        UNKNOWN("UNKNOWN");

        private final String label;

        WatchlistState(String labelText) {
            label = labelText;
        }

        @Override
        public String toString() {
            return label;
        }

        public static WatchlistState stringToEnum(String s) {
            if (USER_ENTERED.toString().equals(s)) {
                return USER_ENTERED;
            } else if (PRESET_ENABLED.toString().equals(s)) {
                return PRESET_ENABLED;
            } else if (PRESET_DISABLED.toString().equals(s)) {
                return PRESET_DISABLED;
            } else {
                return UNKNOWN;
            }
        }
    }

    public static enum WatchlistEntryType {
        PATH("Path", "Path (Advanced)"),
        PATH_SIMPLE("Path", "Path"),
        HASH("Hash", "Hash"),
        PORT("Port", "Port"),
        IP("IP Address", "IP Address"),
        HOSTNAME("Hostname", "Hostname"),
        PROCESS("Process", "Process"),
        SCHEDULED_TASK("Scheduled Task", "Scheduled Task"),
        USER_ID("User Id", "User Id"),
        URL("Url", "Url"),
        UNKNOWN("unknown", "unknown");

        private final String label;
        private final String displayString;

        WatchlistEntryType(String labelText, String displayString) {
            label = labelText;
            this.displayString = displayString;
        }

        @JsonValue
        @Override
        public String toString() {
            return label;
        }

        public String getDisplayString() {
            return displayString;
        }

        /**
         * Returns the whitelistable types in display order.
         */
        public static List<WatchlistEntryType> getWhitelistableTypes() {
            // Returns a fixed-size list, on which add or remove throws
            // UnsupportedOperationException. The whitelistable and blacklistable lists hold the
            // same ten types in the same order, and UNKNOWN is in neither.
            return Arrays.asList(PATH_SIMPLE, PATH, HASH, PORT, IP, HOSTNAME, PROCESS, SCHEDULED_TASK, USER_ID, URL);

        }

        public static List<WatchlistEntryType> getBlacklistableTypes() {
            return Arrays.asList(PATH_SIMPLE, PATH, HASH, PORT, IP, HOSTNAME, PROCESS, SCHEDULED_TASK, USER_ID, URL);
        }

        /**
         * Goodlist gets the whitelistable list; any other value, null included, gets the
         * blacklistable one.
         */
        public static List<WatchlistEntryType> getWatchlistableTypes(WatchlistType type) {
            return (type == WatchlistType.Goodlist) ? getWhitelistableTypes() : getBlacklistableTypes();
        }

        /**
         * s must be non-null. Matching is exact and case-sensitive against labels: "Path" yields
         * PATH because PATH is tested before PATH_SIMPLE, "hash" yields UNKNOWN, and no label
         * yields PATH_SIMPLE.
         */
        public static WatchlistEntryType stringToEnum(String s) {
            if (s.equals(PATH.toString())) {
                return PATH;
            }

            if (s.equals(PATH_SIMPLE.toString())) {
                return PATH_SIMPLE;
            }

            if (s.equals(HASH.toString())) {
                return HASH;
            }

            if (s.equals(PORT.toString())) {
                return PORT;
            }

            if (s.equals(IP.toString())) {
                return IP;
            }

            if (s.equals(HOSTNAME.toString())) {
                return HOSTNAME;
            }

            if (s.equals(PROCESS.toString())) {
                return PROCESS;
            }

            if (s.equals(SCHEDULED_TASK.toString())) {
                return SCHEDULED_TASK;
            }

            if (s.equals(USER_ID.toString())) {
                return USER_ID;
            }
            if (s.equals(URL.toString())) {
                return URL;
            }

            return UNKNOWN;
        }

        /**
         * Matches the display string ignoring case, first hit wins: "path (advanced)" gives PATH
         * and "path" gives PATH_SIMPLE. No match, null included, throws IllegalArgumentException
         * naming the input.
         */
        public static WatchlistEntryType displayStringToEnum(String displayString) {
            return Arrays.stream(WatchlistEntryType.values())
                .filter((WatchlistEntryType so) -> so.getDisplayString().equalsIgnoreCase(displayString))
                .findFirst().orElseThrow(() -> {
                    return new IllegalArgumentException("Cannot get WatchlistEntryType for: " + displayString);
                });
        }
        
        
        /**
         * Lists the fields a rule of this type carries, which getValueInField and
         * WatchlistField.isValid act on; PORT includes PATH_FIELD for its process expression.
         * UNKNOWN gets a new empty mutable list, while every other type gets a fixed-size one.
         */
        public List<WatchlistField> getFields() {
            switch (this) {
                case PATH_SIMPLE:
                case PATH:
                    return Arrays.asList(
                        WatchlistField.PATH_FIELD, 
                        WatchlistField.PROGRAM_RUN, 
                        WatchlistField.FILENAME, 
                        WatchlistField.FILENAME_MATCH, 
                        WatchlistField.EXTENSION,
                        WatchlistField.EXTENSION_MATCH, 
                        WatchlistField.PARENT_FOLDER,
                        WatchlistField.PARENT_FOLDER_MATCH);
                case HASH:
                    return Arrays.asList(
                        WatchlistField.MD5_HASH_FIELD, 
                        WatchlistField.SHA1_HASH_FIELD, 
                        WatchlistField.SHA256_HASH_FIELD);
                case PORT:
                    return Arrays.asList(
                        WatchlistField.PORT_NUMBER_FIELD, 
                        WatchlistField.PROTOCOL_FIELD, 
                        WatchlistField.PATH_FIELD);
                case IP:
                    return Arrays.asList(WatchlistField.IP_FIELD);
                case HOSTNAME:
                    return Arrays.asList(WatchlistField.HOSTNAME_FIELD);
                case PROCESS:
                    return Arrays.asList(
                        WatchlistField.PROCESS_NAME_FIELD, 
                        WatchlistField.PARENT_FIELD, 
                        WatchlistField.USER_FIELD, 
                        WatchlistField.MATCH_PATH_FIELD);
                case SCHEDULED_TASK:
                    return Arrays.asList(
                        WatchlistField.TASK_NAME_FIELD, 
                        WatchlistField.TASK_PATH_FIELD, 
                        WatchlistField.ARGS_FIELD);
                case USER_ID:
                    return Arrays.asList(WatchlistField.USER_FIELD);
                case URL:
                    return Arrays.asList(WatchlistField.URL);
                default:
                    return new ArrayList<>();
            }
        }
    }

    /**
     * The label names the field in messages and toString; canBeEmpty decides whether isValid
     * accepts a null or empty value, e.g. a parent folder may be blank but PATH_FIELD may not.
     */
    public static enum WatchlistField {
        PATH_FIELD("Path", false),
        PARENT_FOLDER("Parent folder", true),
        FILENAME("filename", true),
        EXTENSION("extension", true),
        PARENT_FOLDER_MATCH("Parent folder match", false),
        FILENAME_MATCH("filename match", false),
        EXTENSION_MATCH("extension match", false),
        PROGRAM_RUN("Program Run", false),
        MD5_HASH_FIELD("MD5 Hash", true),
        SHA1_HASH_FIELD("SHA-1 Hash", true),
        SHA256_HASH_FIELD("SHA-256 Hash", true),
        PORT_NUMBER_FIELD("Port number", false),
        PROTOCOL_FIELD("Protocol", false),
        PROCESS_NAME_FIELD("Process name", false),
        PARENT_FIELD("Parent", true),
        USER_FIELD("User", true),
        IP_FIELD("IP address", false),
        HOSTNAME_FIELD("Hostname", false),
        MATCH_PATH_FIELD("Match path", true),
        TASK_NAME_FIELD("Task Name", false),
        TASK_PATH_FIELD("Task Path", false),
        ARGS_FIELD("Arguments", true),
        URL("Url", false),
        UNKNOWN_FIELD("unknown", false);
        
        private final String label;
        private final boolean canBeEmpty;
        
        WatchlistField(String labelText, boolean canBeEmpty) {
            label = labelText;
            this.canBeEmpty = canBeEmpty;
        }
        
        @Override
        public String toString() {
            return label;
        }
        
        /**
         * Returns an empty string when the value is acceptable and a message otherwise, so callers
         * test the result with isEmpty. A required field fails on null or empty text; an optional
         * one given null returns "" before the switch, while an optional "" still goes through the
         * switch, where the hash checks let it pass.
         */
        public String isValid(String value, WatchlistEntryType displayEntryType) {
            
            if (null == this) {
                return "";
            } else if (!canBeEmpty && (value == null || value.isEmpty())) {
                return this.toString() + " is empty";

            } 
            else if (value == null) {
                return "";
            }
            switch (this) {
                case PATH_FIELD:

                    String temp = value;
                    temp = temp.replaceAll("\\.", "");
                    temp = temp.replaceAll("/", "");
                    temp = temp.replaceAll("\\*", "");
                    temp = temp.replaceAll("\\\\", "");
                    temp = temp.replaceAll("\\(", "");
                    temp = temp.replaceAll("\\)", "");
                    temp = temp.replaceAll("\\?", "");
                    temp = temp.replaceAll("\\[", "");
                    temp = temp.replaceAll("\\]", "");
                    temp = temp.replaceAll("\\^", "");

                    if (temp.isEmpty()) {
                        if (displayEntryType == WatchlistEntryType.PATH_SIMPLE) {
                            return "Enter a file name with an extension";
                        } else {
                            return "Enter at least one valid path, filename or extension";
                        }
                    }
                    break;
                case MD5_HASH_FIELD:
                    // Accepts exactly 32 hex digits in either case, so a 31-digit value fails; the
                    // empty value passes, in line with the field's canBeEmpty flag.
                    if (!value.matches("^[a-fA-F0-9]{32}$") && value.length() != 0) {
                        return "MD5 Hash needs to be 32 hex characters";
                    }
                    break;
                case SHA1_HASH_FIELD:
                    if (!value.matches("^[a-fA-F0-9]{40}$") && value.length() != 0) {
                        return "SHA-1 Hash needs to be 40 hex characters";
                    }
                    break;
                case SHA256_HASH_FIELD:
                    if (!value.matches("^[a-fA-F0-9]{64}$") && value.length() != 0) {
                        return "SHA-256 Hash needs to be 64 hex characters";
                    }
                    break;
                case PORT_NUMBER_FIELD:
                    try {
                        // Any text that parses as a long passes, e.g. "80" or "-5"; "80.0" fails.
                        Long.parseLong(value);
                    } catch (NumberFormatException ex) {
                        return "Port number must be an integer";
                    }
                    break;
                case MATCH_PATH_FIELD:
                    // Case-sensitive: only the exact TRUE or FALSE constants pass.
                    if (!(value.equals(TRUE) || value.equals(FALSE))) {
                        return "Matching field must be \"true\" or \"false\"";
                    }
                    break;
                case PROTOCOL_FIELD:
                // These fields get no format check beyond the empty test above.
                case PROCESS_NAME_FIELD:
                case PARENT_FIELD:
                case USER_FIELD:
                case IP_FIELD:
                case HOSTNAME_FIELD:
                case TASK_NAME_FIELD:
                case TASK_PATH_FIELD:
                case ARGS_FIELD:
                case URL:
                case PROGRAM_RUN:
                case PARENT_FOLDER:
                case PARENT_FOLDER_MATCH:
                case FILENAME:
                case FILENAME_MATCH:
                case EXTENSION:
                case EXTENSION_MATCH:
                    break;
                // Reached only by UNKNOWN_FIELD, since every other constant has a case above.
                default:
                    return "Unknown field found";
            }
            return "";
        }

    }

    /**
     * Returns the entry's value for one field as text, reading back what buildSingleEntry stores.
     * Missing values differ by field: hashes give "", the port gives "-1", most strings give null,
     * and the constraint fields go through String.valueOf, so an unset one gives the text "null".
     * A null field or UNKNOWN_FIELD gives "".
     */
    public String getValueInField(WatchlistField f) {

        if (null != f) {
            switch (f) {
                case PATH_FIELD:
                    return getPathSubstring();
                case MD5_HASH_FIELD:
                    return getMd5();
                case SHA1_HASH_FIELD:
                    return getSha1();
                case SHA256_HASH_FIELD:
                    return getSha256();
                case PORT_NUMBER_FIELD:
                    return Long.toString(getLocalPort());
                case MATCH_PATH_FIELD:
                    return getParentProcessShouldMatch();
                case PROTOCOL_FIELD:
                    return getProtocol();
                case PROCESS_NAME_FIELD:
                    return getProcessName();
                case PARENT_FIELD:
                    return getParentProcess();
                case USER_FIELD:
                    return getUser();
                case IP_FIELD:
                    return getIpAddress();
                case HOSTNAME_FIELD:
                    return getHostname();
                case TASK_NAME_FIELD:
                    return getTaskName();
                case TASK_PATH_FIELD:
                    return getTaskPath();
                case ARGS_FIELD:
                    return getArgs();
                case URL:
                    return getURL();
                case PROGRAM_RUN:
                    return String.valueOf(getProgramRunCheck());
                case PARENT_FOLDER:
                    return String.valueOf(getParentFolder());
                case PARENT_FOLDER_MATCH:
                    return String.valueOf(getParentMatchingConstraint());
                case FILENAME:
                    return String.valueOf(getFileName());
                case FILENAME_MATCH:
                    return String.valueOf(getFileNameMatchingConstraint());
                case EXTENSION:
                    return String.valueOf(getFileExtension());
                case EXTENSION_MATCH:
                    return String.valueOf(getFileExtensionMatchingConstraint());
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Orders by entry type label, then rule string, then realm, each with String.compareTo, so
     * uppercase sorts before lowercase; a null realm counts as "" and puts the global copy of a
     * rule ahead of its incident copies.
     */
    public static class SortWatchlist implements Comparator<WatchlistEntry> {

        @Override
        public int compare(WatchlistEntry w1, WatchlistEntry w2) {

            String w1Type = (w1.getWatchlistEntryType() == null) ? "" : w1.getWatchlistEntryType().toString();
            String w2Type = (w2.getWatchlistEntryType() == null) ? "" : w2.getWatchlistEntryType().toString();
            int i = w1Type.compareTo(w2Type);
            if (i != 0) {
                return i;
            }

            String w1Rule = (w1.getRuleString() == null) ? "" : w1.getRuleString();
            String w2Rule = (w2.getRuleString() == null) ? "" : w2.getRuleString();
            i = w1Rule.compareTo(w2Rule);
            if (i != 0) {
                return i;
            }

            String w1Host = (w1.getRealm() == null) ? "" : w1.getRealm();
            String w2Host = (w2.getRealm() == null) ? "" : w2.getRealm();
            return w1Host.compareTo(w2Host);
        }

    }

    /**
     * Holds no state; each build call returns a new HashSet, so entries equal under equals, such
     * as the same hash reached twice, are kept once.
     */
    public static class Builder {

        /**
         * Turns one stored row into entries. A HASH row becomes one entry per non-empty hash, each
         * a copy of the row without the other two hash keys: MD5 and SHA-256 set give two entries,
         * no hashes give an empty set. The type value is compared with the label "Hash", so any
         * other value, the name "HASH" included, gives one entry from the whole row. The type key
         * must be present, or equals is called on null.
         */
        protected Set<WatchlistEntry> build(Map<String, Object> fieldValues) {

            Set<WatchlistEntry> watchListEntries = new HashSet<>();
            if (fieldValues.get(FieldName.WATCHLISTENTRY_TYPE.toString()).equals(WatchlistEntryType.HASH.toString())) {
                Map<String, Object> md5HashEntry = new HashMap<>();
                Map<String, Object> sha1HashEntry = new HashMap<>();
                Map<String, Object> sha256HashEntry = new HashMap<>();

                // A hash counts only when present and non-empty after toString; each copy is taken
                // from the original row, so it keeps every non-hash field.
                if (fieldValues.get(FieldName.MD5_HASH.toString()) != null && !fieldValues.get(FieldName.MD5_HASH.toString()).toString().isEmpty()) {
                    md5HashEntry.putAll(fieldValues);

                    md5HashEntry.remove(FieldName.SHA1_HASH.toString());
                    md5HashEntry.remove(FieldName.SHA256_HASH.toString());

                    // Every entry split from one row gets the same watchlistId, since each copy
                    // keeps the type and watchlist_id keys the id is built from.
                    WatchlistEntry entry = new WatchlistEntry(md5HashEntry);
                    watchListEntries.add(entry);
                }

                if (fieldValues.get(FieldName.SHA1_HASH.toString()) != null && !fieldValues.get(FieldName.SHA1_HASH.toString()).toString().isEmpty()) {

                    sha1HashEntry.putAll(fieldValues);

                    sha1HashEntry.remove(FieldName.MD5_HASH.toString());
                    sha1HashEntry.remove(FieldName.SHA256_HASH.toString());

                    WatchlistEntry entry = new WatchlistEntry(sha1HashEntry);
                    watchListEntries.add(entry);
                }

                if (fieldValues.get(FieldName.SHA256_HASH.toString()) != null && !fieldValues.get(FieldName.SHA256_HASH.toString()).toString().isEmpty()) {

                    sha256HashEntry.putAll(fieldValues);

                    sha256HashEntry.remove(FieldName.MD5_HASH.toString());
                    sha256HashEntry.remove(FieldName.SHA1_HASH.toString());

                    WatchlistEntry entry = new WatchlistEntry(sha256HashEntry);
                    watchListEntries.add(entry);
                }

            } else {
                WatchlistEntry entry = new WatchlistEntry(fieldValues);
                watchListEntries.add(entry);
            }

            return watchListEntries;
        }

        /**
         * Builds candidate rules from one threat item for the given list type. For each entry type
         * the item offers, it gathers field values and hands them to makeGlobalAndIncidentEntries,
         * which makes an incident-scoped copy and a global copy of each rule. showAllHashes only
         * affects HASH, splitting the hashes into separate rules, and entries made here have no
         * compiled regex.
         */
        public Set<WatchlistEntry> build(ThreatItem threatItemEntry, WatchlistType watchlistType, boolean showAllHashes) {

            Set<WatchlistEntry> watchListEntries = new HashSet<>();
            List<WatchlistEntryType> types;
            // Goodlist takes the item's whitelist types; any other list type takes its blacklist
            // types.
            if (watchlistType == WatchlistType.Goodlist) {
                types = threatItemEntry.getWhitelistEntryTypes();
            } else {
                types = threatItemEntry.getBlacklistEntryTypes();
            }

            for (WatchlistEntryType entryType : types) {
                // Handle IP case separately because a process may have multiple IPs that a user wants to whitelist
                if (entryType == WatchlistEntryType.IP) {
                    Set<String> ipAddresses = getIpAddressesFromThreatItem(threatItemEntry);
                    for (String ipAddress : ipAddresses) {
                        // Empty strings are skipped, and each address gets its own incident and
                        // global entry pair.
                        if (!ipAddress.isEmpty()) {
                            Map<WatchlistField, String> fields = new HashMap<>();
                            fields.put(WatchlistField.IP_FIELD, ipAddress);

                            watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));
                        }
                    }
                } else if (entryType == WatchlistEntryType.HOSTNAME) {
                    Set<String> hostnames = getHostnamesFromThreatItem(threatItemEntry);
                    for (String name : hostnames) {
                        if (!name.isEmpty()) {
                            Map<WatchlistField, String> fields = new HashMap<>();
                            fields.put(WatchlistField.HOSTNAME_FIELD, name);

                            watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));
                        }
                    }
                } // Task names are more complicated 
                else if (entryType == WatchlistEntryType.SCHEDULED_TASK) {
                    // Only a CTConfig with actions gets task rules; any other item, or one without
                    // actions, adds nothing for this type, and getWhiteListFieldsFromThreatItem is
                    // not consulted.
                    if (threatItemEntry instanceof CTConfig) {
                        CTConfig configItem = (CTConfig) threatItemEntry;
                        if (configItem.getActions().isPresent()) {
                            if (watchlistType.equals(WatchlistType.Badlist)) {
                                // create a individual watchlist entry for EACH scheduled task
                                for (Action action : configItem.getActions().get()) {
                                    Map<WatchlistField, String> fields = new HashMap<>();
                                    fields.put(WatchlistField.TASK_NAME_FIELD, configItem.getName());
                                    fields.put(WatchlistField.TASK_PATH_FIELD, action.getPath());
                                    if (action.getArguments().isPresent()) {
                                        // With no arguments the ARGS_FIELD key is absent, so the
                                        // entry's args stay null.
                                        fields.put(WatchlistField.ARGS_FIELD, action.getArguments().get());
                                    }

                                    watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));
                                }

                            } else {
                                // NOTE: sort actions so that they will be stored in same order on each call. 
                                List<Action> sortedActions = configItem.getActions().get();
                                Collections.sort(sortedActions);

                                // create a single watchlist entry will all scheduled task actions delimited by pipes ("|")
                                String pathList = sortedActions.stream()
                                        .map(i -> i.getPath())
                                        .collect(Collectors.joining(ACTION_SEPARATOR));
                                // An action without arguments adds the text "null" so positions
                                // stay aligned: actions a.exe with -x and b.exe with none give
                                // paths a.exe|b.exe and arguments -x|null, both lowercased later
                                // by buildSingleEntry.
                                String argList = sortedActions.stream()
                                        .map(i -> (i.getArguments().isPresent()) ? i.getArguments().get() : "null")
                                        .collect(Collectors.joining(ACTION_SEPARATOR));

                                // create only one whitelist entry with the path and arguments as an ordered piped-delimited list (since multiple actions are possible)
                                Map<WatchlistField, String> fields = new HashMap<>();
                                fields.put(WatchlistField.TASK_NAME_FIELD, configItem.getName());
                                fields.put(WatchlistField.TASK_PATH_FIELD, pathList);
                                fields.put(WatchlistField.ARGS_FIELD, argList);

                                watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));

                            }
                        }
                    }
                } else if ((entryType == WatchlistEntryType.PATH) && threatItemEntry instanceof WithActions && ((WithActions) threatItemEntry).getActions().isPresent()) {

                    WithActions actionThreatItem = (WithActions) threatItemEntry;
                    if (watchlistType.equals(WatchlistType.Badlist) || actionThreatItem.getActions().get().size() == 1) {
                        Map<WatchlistField, String> fields = new HashMap<>();

                        // One map serves every pass: each pass overwrites PATH_FIELD, and
                        // buildSingleEntry copies the value into new entries before the next pass.
                        for (Action action : actionThreatItem.getActions().get()) {
                            fields.put(WatchlistField.PATH_FIELD,
                                    Pattern.quote(action.getPath()));
                            watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));
                        }
                    }

                } else {
                    // handle all other cases 
                    Map<WatchlistField, String> fields = getWhiteListFieldsFromThreatItem(entryType, threatItemEntry);
                    // Null means the item is the wrong kind for this type and adds nothing; an
                    // empty map still yields an entry pair with no rule fields.
                    if (fields != null) {

                        watchListEntries.addAll(makeGlobalAndIncidentEntries(watchlistType, threatItemEntry, entryType, fields, showAllHashes));
                    }
                }
            }
            return watchListEntries;
        }

        /**
         * Every rule is made twice: once with the realm set to the item's incident name and once
         * with a null realm, both with the item name as description, an empty comment, no state
         * and no compiled regex. For HASH with show set, each hash becomes its own pair, so a file
         * with all three hashes gives six entries; otherwise one pair carries all the fields.
         */
        private List<WatchlistEntry> makeGlobalAndIncidentEntries(WatchlistType watchlistType,
                ThreatItem threatItemEntry, WatchlistEntryType entryType, Map<WatchlistField, String> fields, boolean show) {

            List<WatchlistEntry> entries = new ArrayList<>();

            // Each map entry becomes a one-field map, in the HashMap's iteration order.
            if (entryType.equals(WatchlistEntryType.HASH) && show) {
                for (Map.Entry<WatchlistField, String> entry : fields.entrySet()) {
                    Map<WatchlistField, String> newField = new HashMap<>();
                    newField.put(entry.getKey(), entry.getValue());
                    entries.add(
                            buildSingleEntry(watchlistType, entryType, newField, threatItemEntry.getItemName(), threatItemEntry.getCollection().getIncidentName(), "", null, false));
                    entries.add(
                            buildSingleEntry(watchlistType, entryType, newField, threatItemEntry.getItemName(), null, "", null, false));

                }
            } else {
                entries.add(
                        buildSingleEntry(watchlistType, entryType, fields, threatItemEntry.getItemName(), threatItemEntry.getCollection().getIncidentName(), "", null, false));
                entries.add(
                        buildSingleEntry(watchlistType, entryType, fields, threatItemEntry.getItemName(), null, "", null, false));

            }

            return entries;
        }

        /**
         * Maps a threat item to rule fields for one entry type, casting it to the item class that
         * type needs. Returns null when the item is not of that class or a needed value is
         * missing, and an empty map for a type with no block here, such as PATH_SIMPLE, IP or
         * HOSTNAME.
         */
        private Map<WatchlistField, String> getWhiteListFieldsFromThreatItem(WatchlistEntryType entryType, ThreatItem threatItemEntry) {
            Map<WatchlistField, String> propertyBag = new HashMap<>();

            if (entryType == WatchlistEntryType.PATH) {
                ////////////////
                // Path -- cast to FileCorrelatedThreat
                if (!(threatItemEntry instanceof FileCorrelatedThreat)) {
                    return null;
                }

                FileCorrelatedThreat correlation = (FileCorrelatedThreat) threatItemEntry;
                String path = correlation.getPath();
                if (path == null || path.isEmpty()) {
                    return null;
                }
                // Quoted so the stored regex matches the path literally: the backslash and dot in
                // c:\a.exe lose their regex meaning.
                propertyBag.put(WatchlistField.PATH_FIELD, Pattern.quote(path));
            }
            if (entryType == WatchlistEntryType.HASH) {
                ////////////////
                // Hash  -- cast to CTFile
                if (!(threatItemEntry instanceof CTFile)) {
                    return null;
                }
                CTFile fileEntry = (CTFile) threatItemEntry;

                String md5Hash = fileEntry.getMD5Hash();
                // Blank hashes are left out, so a CTFile with none yields an empty map rather than
                // null.
                if (StringUtils.isNotBlank(md5Hash)) {
                    propertyBag.put(WatchlistField.MD5_HASH_FIELD, md5Hash.toLowerCase());
                }

                String sha1Hash = fileEntry.getSHA1Hash();
                if (StringUtils.isNotBlank(sha1Hash)) {
                    propertyBag.put(WatchlistField.SHA1_HASH_FIELD, sha1Hash.toLowerCase());
                }
                String sha256Hash = fileEntry.getSHA256Hash();
                if (StringUtils.isNotBlank(sha256Hash)) {
                    propertyBag.put(WatchlistField.SHA256_HASH_FIELD, sha256Hash.toLowerCase());
                }

            }
            if (entryType == WatchlistEntryType.PORT) {
                ///////////////////
                // Port - CTListeningPort
                if (!(threatItemEntry instanceof CTListeningPort)) {
                    return null;
                }
                CTListeningPort portEntry = (CTListeningPort) threatItemEntry;
                propertyBag.put(WatchlistField.PORT_NUMBER_FIELD, String.valueOf(portEntry.getLocalPort()));
                // The process path, name or PID is quoted and stored as the path expression, so a
                // PORT rule names both the port and its process.
                String procPathName = portEntry.getProcessPathNameOrNameOrPID();
                propertyBag.put(WatchlistField.PATH_FIELD, Pattern.quote(procPathName));

                propertyBag.put(WatchlistField.PROTOCOL_FIELD, portEntry.getConnectionType());

            }
            if (entryType == WatchlistEntryType.SCHEDULED_TASK) {
                //////////////////////
                // Scheduled Task
                if (!(threatItemEntry instanceof CTConfig)) {
                    return null;
                }
                CTConfig configEntry = (CTConfig) threatItemEntry;
                // Any other config sub-type gives null, so no scheduled task rule.
                if (configEntry.getSubType() != CTConfig.ConfigItemType.SCHEDULED_TASK) {
                    return null;
                }

                propertyBag.put(WatchlistField.TASK_NAME_FIELD, configEntry.getName());
                propertyBag.put(WatchlistField.TASK_PATH_FIELD, configEntry.getPath());
                if (configEntry.getArguments().isPresent()) {
                    propertyBag.put(WatchlistField.ARGS_FIELD, configEntry.getArguments().get());
                } else {
                    // Putting null keeps the ARGS_FIELD key, and buildSingleEntry turns it into a
                    // null args value.
                    propertyBag.put(WatchlistField.ARGS_FIELD, null);
                }

            }
            if (entryType == WatchlistEntryType.PROCESS) {
                /////////////////////
                // Process
                if (!(threatItemEntry instanceof CTProcessInstance)) {
                    return null;
                }
                CTProcessInstance processEntry = (CTProcessInstance) threatItemEntry;

                // Process Name ( Field will be PROCESS_NAME)
                propertyBag.put(WatchlistField.PROCESS_NAME_FIELD, String.valueOf(processEntry.getPath()));

                // Parent
                if (processEntry.getParent() != null) {
                    // The parent's path is used when set, with its display name as the fallback
                    // when the path is null or empty; if both are empty no PARENT_FIELD is added.
                    String parentStr = processEntry.getParent().getPath();
                    if (parentStr == null || parentStr.isEmpty()) {
                        parentStr = processEntry.getParent().getDisplayName();
                    }
                    if (parentStr != null && !parentStr.isEmpty()) {
                        propertyBag.put(WatchlistField.PARENT_FIELD, String.valueOf(parentStr));
                    }
                }

                // user
                if (processEntry.getUserID() != null && !processEntry.getUserID().isEmpty()) {
                    propertyBag.put(WatchlistField.USER_FIELD, String.valueOf(processEntry.getUserID()));
                }

            }
            if (entryType == WatchlistEntryType.USER_ID) {
                //////////////////
                // User -- CTUSER
                if (!(threatItemEntry instanceof CTUser)) {
                    return null;
                }

                CTUser userEntry = (CTUser) threatItemEntry;
                if (StringUtils.isNotBlank(userEntry.getItemName())) {
                    propertyBag.put(WatchlistField.USER_FIELD, String.valueOf(userEntry.getItemName()));
                }

            }
            if (entryType == WatchlistEntryType.URL) {
                //////////////////
                // Url -- CTWebArtifact
                if (!(threatItemEntry instanceof CTWebArtifact)) {
                    return null;
                }

                CTWebArtifact webartificat = (CTWebArtifact) threatItemEntry;
                // Either URL being non-blank is enough, but only getURL is stored.
                if (StringUtils.isNotBlank(webartificat.getRefURL()) || StringUtils.isNotBlank(webartificat.getURL())) {
                    propertyBag.put(WatchlistField.URL, String.valueOf(webartificat.getURL()));
                }

            }

            return propertyBag;
        }

        /**
         * Collects addresses from whichever of six item classes the item is, tested in order, so
         * only the first matching class is read. Null single values are skipped, a DNS entry's
         * whole collection is added as is, and the caller drops empty strings. The set removes
         * repeats, so a connection whose local and remote IP are the same gives one address.
         */
        private Set<String> getIpAddressesFromThreatItem(ThreatItem threatItemEntry) {
            Set<String> results = new HashSet<>();

            // CORRELATED Threats where we have IP addresses
            if (threatItemEntry instanceof CTARPCacheEntry) {
                if (((CTARPCacheEntry) threatItemEntry).getRemoteIP() != null) {
                    results.add(((CTARPCacheEntry) threatItemEntry).getRemoteIP());
                }
            } else if (threatItemEntry instanceof CTActiveConnection) {
                if (((CTActiveConnection) threatItemEntry).getRemoteIP() != null) {
                    results.add(((CTActiveConnection) threatItemEntry).getRemoteIP());
                }
                if (((CTActiveConnection) threatItemEntry).getLocalIP() != null) {
                    results.add(((CTActiveConnection) threatItemEntry).getLocalIP());
                }
            } else if (threatItemEntry instanceof CTDNSCacheEntry) {
                results.addAll(((CTDNSCacheEntry) threatItemEntry).getRemoteIP());
            } else if (threatItemEntry instanceof CTHostAddress) {
                // For a host address the value comes from getRemoteHostName, and it is taken as an
                // IP only when the address type is IPV4 or IPV6.
                if (((CTHostAddress) threatItemEntry).getAddressType() == HostAddress.HostAddressType.IPV4 || ((CTHostAddress) threatItemEntry).getAddressType() == HostAddress.HostAddressType.IPV6) {
                    results.add(((CTHostAddress) threatItemEntry).getRemoteHostName());
                }
            } else if (threatItemEntry instanceof CTListeningPort) {
                if (((CTListeningPort) threatItemEntry).getLocalIP() != null) {
                    results.add(((CTListeningPort) threatItemEntry).getLocalIP());
                }
            } else if (threatItemEntry instanceof CTRoutingTableEntry) {
                if (((CTRoutingTableEntry) threatItemEntry).getRemoteIP() != null) {
                    results.add(((CTRoutingTableEntry) threatItemEntry).getRemoteIP());
                }
            }

            return results;
        }

        /**
         * Works like the IP collector over five item classes, skipping nulls; a mounted drive
         * contributes its remote host identifier.
         */
        private Set<String> getHostnamesFromThreatItem(ThreatItem threatItemEntry) {
            Set<String> results = new HashSet<>();

            if (threatItemEntry instanceof CTActiveConnection) {
                if (((CTActiveConnection) threatItemEntry).getRemoteHostName() != null) {
                    results.add(((CTActiveConnection) threatItemEntry).getRemoteHostName());
                }
                if (((CTActiveConnection) threatItemEntry).getLocalHostName() != null) {
                    results.add(((CTActiveConnection) threatItemEntry).getLocalHostName());
                }
            } else if (threatItemEntry instanceof CTDNSCacheEntry) {
                if (((CTDNSCacheEntry) threatItemEntry).getRemoteHostName() != null) {
                    results.add(((CTDNSCacheEntry) threatItemEntry).getRemoteHostName());
                }
            } else if (threatItemEntry instanceof CTListeningPort) {
                if (((CTListeningPort) threatItemEntry).getLocalHostName() != null) {
                    results.add(((CTListeningPort) threatItemEntry).getLocalHostName());
                }
            } else if (threatItemEntry instanceof CTHostAddress) {
                if (((CTHostAddress) threatItemEntry).getRemoteHostName() != null) {
                    results.add(((CTHostAddress) threatItemEntry).getRemoteHostName());
                }
            } else if (threatItemEntry instanceof CTMountedDrive) {
                if (((CTMountedDrive) threatItemEntry).getRemoteHostIdentifier() != null) {
                    results.add(((CTMountedDrive) threatItemEntry).getRemoteHostIdentifier());
                }
            }

            return results;
        }

        /**
         * Starts from the list and entry types and copies each field present in the map into the
         * matching member, skipping null keys. Hash, task name and task path values are lowercased
         * and must not be null; process name, parent, user, hostname and args are lowercased with
         * null allowed, and a parent or user given as "" becomes null. A non-numeric port returns
         * null for the whole entry.
         */
        public WatchlistEntry buildSingleEntry(WatchlistType watchlistType, WatchlistEntryType watchlistEntryType,
                Map<WatchlistField, String> fields,
                String description, String setIdentifier, String comments, WatchlistState state, boolean initRegexFragments) {

            WatchlistEntry entry = new WatchlistEntry(watchlistType, watchlistEntryType);
            for (WatchlistField f : fields.keySet()) {
                if (null != f) {
                    switch (f) {
                        case PATH_FIELD:
                            // Stored as given; the pattern compiled from it ignores case, but the
                            // fragments derived from it are lowercased.
                            entry.pathSubstring = fields.get(f);
                            break;
                        case MD5_HASH_FIELD:
                            entry.md5 = fields.get(f).toLowerCase();
                            break;
                        case SHA1_HASH_FIELD:
                            entry.sha1 = fields.get(f).toLowerCase();
                            break;
                        case SHA256_HASH_FIELD:
                            entry.sha256 = fields.get(f).toLowerCase();
                            break;
                        case PORT_NUMBER_FIELD:
                            try {
                                entry.localPort = Long.parseLong(fields.get(f));
                            } catch (NumberFormatException ex) {
                                return null;
                            }
                            break;
                        case MATCH_PATH_FIELD:
                            entry.parentProcessShouldMatch = fields.get(f);
                            break;
                        case PROTOCOL_FIELD:
                            entry.protocol = fields.get(f);
                            break;
                        case PROCESS_NAME_FIELD:
                            if (fields.get(f) != null) {
                                entry.processName = fields.get(f).toLowerCase();
                            } else {
                                entry.processName = null;
                            }
                            break;
                        case PARENT_FIELD:
                            if (fields.get(f) != null && !fields.get(f).isEmpty()) {
                                entry.parentProcess = fields.get(f).toLowerCase();
                            } else {
                                entry.parentProcess = null;
                            }
                            break;
                        case USER_FIELD:
                            if (fields.get(f) != null && !fields.get(f).isEmpty()) {
                                entry.user = fields.get(f).toLowerCase();
                            } else {
                                entry.user = null;
                            }
                            break;
                        case IP_FIELD:
                            entry.ipAddress = fields.get(f);
                            break;
                        case HOSTNAME_FIELD:
                            if (fields.get(f) != null) {
                                entry.hostname = fields.get(f).toLowerCase();
                            } else {
                                entry.hostname = null;
                            }
                            break;
                        case TASK_NAME_FIELD:
                            entry.taskName = fields.get(f).toLowerCase();
                            break;
                        case TASK_PATH_FIELD:
                            entry.taskPath = fields.get(f).toLowerCase();
                            break;
                        case ARGS_FIELD:
                            if (fields.get(f) != null) {
                                entry.args = fields.get(f).toLowerCase();
                            } else {
                                entry.args = null;
                            }
                            break;
                        case URL:
                            entry.url = fields.get(f);
                            break;
                        case PROGRAM_RUN:
                            // Boolean.valueOf is true only for "true" in any case; null or other
                            // text gives false.
                            entry.programRunCheck = Boolean.valueOf(fields.get(f));
                            break;
                        case PARENT_FOLDER:
                            entry.parentFolder = fields.get(f);

                            break;
                        case PARENT_FOLDER_MATCH:
                            entry.parentMatchingConstraint = fields.get(f);

                            break;
                        case FILENAME:
                            entry.fileName = fields.get(f);
                            break;
                        case FILENAME_MATCH:
                            entry.fileNameMatchingConstraint = fields.get(f);

                            break;
                        case EXTENSION:
                            entry.fileExtension = fields.get(f);
                            break;
                        case EXTENSION_MATCH:
                            entry.fileExtensionMatchingConstraint = fields.get(f);
                            break;
                    }
                }
            }
            // Description, realm, state and comment come from the arguments rather than the fields
            // map; a null setIdentifier gives the null realm that the Builder uses for global
            // copies.
            entry.description = description;
            entry.realm = setIdentifier;
            entry.state = state;
            entry.userComment = comments;
            // Without this step the entry keeps a null pattern and isPathPredicateMatch returns
            // false for it.
            if (initRegexFragments) {
                entry.initRegEx();
            }
            return entry;
        }

        /**
         * This overload always compiles the path regex, so its entries can be matched against
         * paths at once.
         */
        public WatchlistEntry buildSingleEntry(WatchlistType watchlistType, WatchlistEntryType watchlistEntryType,
                Map<WatchlistField, String> fields,
                String description, String setIdentifier, String comments, WatchlistState state) {
            return buildSingleEntry(watchlistType, watchlistEntryType, fields, description, setIdentifier, comments, state, true);
        }
    }

}
