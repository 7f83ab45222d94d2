/*
 * Turns a threat item into zero or more correlation signatures. generateSignatures looks up the
 * item's exact runtime class in a fixed table of signature types and calls getSignatureEntry once
 * per type. That method switches on the type, checks the item's class, builds a signature string
 * from normalized paths, ports, arguments or hashes, and returns a SignatureEntry or null. Most
 * failures and mismatches are logged, and generateSignatures drops the nulls, so callers get only
 * entries that were built. Neither field is changed after construction.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.WithArguments;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureGenerator.class);

    /**
     * Keyed by exact class, so a subclass of a listed class is not found and gets no signatures.
     * File items and their adapters get two signatures each, content MD5 first and path second.
     * The three process item kinds share the program run signature, and both startup and scheduled
     * task items use STARTUPITEM_PATH_ARGS.
     */
    private Map<Class, List<SignatureType>> signatureMapping
            = ImmutableMap.<Class, List<SignatureType>>builder()
            .put(CTFile.class, ImmutableList.of(SignatureType.FILE_CONTENT_MD5, SignatureType.FILE_PATH))
            .put(CTFileAdapter.class, ImmutableList.of(SignatureType.FILE_CONTENT_MD5, SignatureType.FILE_PATH))
            .put(CTListeningPort.class, ImmutableList.of(SignatureType.LISTENING_PORT))
            .put(CTActiveConnection.class, ImmutableList.of(SignatureType.ACTIVE_CONNECTION))
            .put(CTScheduledTasks.class, ImmutableList.of(SignatureType.STARTUPITEM_PATH_ARGS))
            .put(CTStartupItems.class, ImmutableList.of(SignatureType.STARTUPITEM_PATH_ARGS))
            .put(CTProcessConfig.class, ImmutableList.of(SignatureType.PROG_RUN_SIG))
            .put(CTProcessInstance.class, ImmutableList.of(SignatureType.PROG_RUN_SIG))
            .put(CTProcessGroup.class, ImmutableList.of(SignatureType.PROG_RUN_SIG))
            .put(CTUserAccessedData.class, ImmutableList.of(SignatureType.DATA_ACCESSED_PATH))
            .build();


    /**
     * Lower-case file names for which a run with blank arguments sets ignoreScore. They are
     * matched exactly against the last segment of an already lower-cased path, so "CMD.EXE"
     * matches after normalization.
     */
    private Set<String> scoreExclusionFilenames = Set.of("cmd", "cmd.exe", "powershell", "powershell.exe", "svchost.exe", "dllhost.exe");

    /**
     * Returns a new mutable list. It is empty for a null item, for an unmapped class, or when no
     * signature type could be built. Otherwise it holds one entry per type that succeeded, in the
     * order the mapping lists them.
     */
    public List<SignatureEntry> generateSignatures(ThreatItem threatItem) {
        List<SignatureEntry> entries = new ArrayList<>();

        if(Objects.isNull(threatItem)) {
            return entries;
        }

        List<SignatureType> signatureTypes =
                signatureMapping.get(threatItem.getClass());

        if(Objects.isNull(signatureTypes) || signatureTypes.isEmpty()) {
            return entries;
        }

        for(SignatureType signatureType : signatureTypes) {
            SignatureEntry entry = getSignatureEntry(threatItem, signatureType);
            if(Objects.nonNull(entry)) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Returns the raw mapping value, which is null for an unmapped class. Unlike
     * generateSignatures, a null item here fails on getClass().
     */
    List<SignatureType> getSignatureTypes(ThreatItem item) {
        return signatureMapping.get(item.getClass());
    }

    /**
     * Builds one signature of the given type, or returns null when the item lacks the data, is of
     * a class the type does not handle, or is excluded by one of the rules below. Each case either
     * returns directly or breaks to the logging tail at the end, where hadNoData chooses which
     * message is logged.
     */
    private SignatureEntry getSignatureEntry(ThreatItem threatItem, SignatureType signatureType) {

        // An adapter is unwrapped so the rest of the method sees the wrapped CTFile. An adapter
        // whose file path is exactly "/" gives no signature of either type.
        if (threatItem instanceof CTFileAdapter) {
            threatItem = ((CTFileAdapter) threatItem).getCtFile();
            if (((FileCorrelatedThreat) threatItem).getPath().equals("/")) {
                return null;
            }
        }

        // These ids are copied into every entry built below. The incident id comes through the
        // item's collection rather than from the item itself.
        Long collectionId = threatItem.getCollectionId();
        long incidentId = threatItem.getCollection().getIncidentId();
        long itemObjectId = threatItem.getRecordId();

        // Set when the item had the right class but produced an empty signature, so the tail logs
        // "no data" instead of "incorrect item type".
        boolean hadNoData = false;

        switch (signatureType) {
            // Uses the stored MD5 unchanged as the signature. A blank hash returns null at once
            // without logging, while an item that is not a CTFile falls through to the
            // incorrect-type log.
            case FILE_CONTENT_MD5:
                if (threatItem instanceof CTFile) {
                    String md5 = ((CTFile) threatItem).getMD5Hash();
                    if (StringUtils.isNotBlank(md5)) {
                        return new SignatureEntry(signatureType, md5, incidentId, collectionId, itemObjectId, null, null, false);
                    }
                    return null;
                }
                break;

            // Both types use the item's normalized path as the signature; for example,
            // \Users\Bob\Notes.TXT becomes "/users/user/notes.txt". A blank result sets hadNoData.
            case FILE_PATH:
            case DATA_ACCESSED_PATH:
                if (threatItem instanceof FileCorrelatedThreat) {
                    String path = getNormalizedPath(((FileCorrelatedThreat) threatItem).getPath());
                    if (StringUtils.isNotBlank(path)) {
                        return new SignatureEntry(signatureType, path, incidentId, collectionId, itemObjectId, null, null, false);
                    }
                    hadNoData = true;
                }
                break;

            // The signature is remote IP, connection type, port and normalized process path joined
            // by pipes. The path part is left empty when no process is attached.
            case ACTIVE_CONNECTION:
                if (threatItem instanceof CTActiveConnection) {
                    CTActiveConnection conn = (CTActiveConnection) threatItem;
                    StringBuilder sb = new StringBuilder();
                    sb.append(conn.getRemoteIP()).append("|");
                    sb.append(conn.getConnectionType()).append("|");

                    long port;
                    // The port kept is the one that names the service: the local port for incoming
                    // connections and the remote port for outgoing ones. An outgoing connection to
                    // port 443 therefore records 443 whatever local port was used. Any other
                    // direction logs an error and returns null.
                    if(conn.getRelativeDirection() == RelativeDirection.INCOMING) {
                        port = conn.getLocalPort();
                    } else if(conn.getRelativeDirection() == RelativeDirection.OUTGOING) {
                        port = conn.getRemotePort();
                    } else {
                        LOGGER.error("Signature not created for connection because direction is unknown: " + threatItem);
                        return null;
                    }

                    sb.append(port).append("|");
                    sb.append(conn.getProcess().map(pr -> getNormalizedPath(pr.getPath())).orElse(""));
                    String sig = sb.toString();
                    // Stripping the pipes tests whether any field contributed text; the same check
                    // guards every composed signature below.
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, false);
                }
                break;

            // The signature is local port, connection type and normalized owning process path,
            // joined by pipes; the remote side plays no part.
            case LISTENING_PORT:
                if (threatItem instanceof CTListeningPort) {
                    CTListeningPort prt = (CTListeningPort) threatItem;
                    StringBuilder sb = new StringBuilder();
                    sb.append(prt.getLocalPort()).append("|");
                    sb.append(prt.getConnectionType()).append("|");
                    sb.append(prt.getProcess().map(pr -> getNormalizedPath(pr.getPath())).orElse(""));
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, false);
                }
                break;

            // The signature is the normalized path, or the display name when the path is blank,
            // then a pipe and the raw arguments, with absent arguments giving an empty tail.
            // ignoreScore is set when the arguments are blank and the file name is in the
            // exclusion list.
            case PROCESS_PATH_ARGS:
                if (threatItem instanceof CTProcessInstance) {
                    CTProcessInstance processInstance = (CTProcessInstance) threatItem;
                    StringBuilder sb = new StringBuilder();
                    String path = getNormalizedPath(processInstance.getPath());
                    if (StringUtils.isNotBlank(path)) {
                        sb.append(getNormalizedPath(processInstance.getPath())).append("|");
                    } else {
                        sb.append(processInstance.getDisplayName()).append("|");
                    }
                    String args = processInstance.getArguments().map(p -> p).orElse("");
                    sb.append(args);
                    boolean isInScoreExclusion = StringUtils.isBlank(args) && isFilenameInScoreExclusionList(path);
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, isInScoreExclusion);
                }
                break;

            case STARTUPITEM_PATH_ARGS:
                // A startup item adds its normalized path and a pipe only when the path is not
                // blank, then its raw arguments. As with processes, blank arguments on a listed
                // file name set ignoreScore.
                if (threatItem instanceof CTStartupItems) {
                    StringBuilder sb = new StringBuilder();
                    String path = getNormalizedPath(((FileCorrelatedThreat) threatItem).getPath());
                    if (StringUtils.isNotBlank(path)) {
                        sb.append(getNormalizedPath(((FileCorrelatedThreat) threatItem).getPath())).append("|");
                    }

                    String args = ((WithArguments) threatItem).getArguments().map(p -> p).orElse("");
                    sb.append(args);
                    boolean isInScoreExclusion = StringUtils.isBlank(args) && isFilenameInScoreExclusionList(path);
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, isInScoreExclusion);
                }

                // A scheduled task's signature joins, in action order, the path and non-blank
                // arguments of each EXECUTE action, then the non-blank source paths of TRANSFER
                // actions sorted ignoring case. For actions EXECUTE "a.exe" with "-x", TRANSFER
                // "B" and TRANSFER "a", the result is "a.exe|-x|a|B". Paths here are not
                // normalized, ignoreScore is always false, and a task with no actions gives an
                // empty signature that sets hadNoData.
                if (threatItem instanceof CTScheduledTasks) {
                    CTScheduledTasks triggeredTask = (CTScheduledTasks) threatItem;
                    StringBuilder sb = new StringBuilder();
                    if (triggeredTask.getActions().isPresent()) {
                        List<String> actionPathAndArgs = new ArrayList<>();
                        (triggeredTask.getActions().get()).stream()
                                .filter(action -> action.getActionType() == Action.ActionType.EXECUTE)
                                .forEach(action -> {
                                    if (StringUtils.isNotBlank(action.getPath())) {
                                        actionPathAndArgs.add(action.getPath());
                                    }
                                    if (action.getArguments().isPresent() && StringUtils.isNotBlank(action.getArguments().get())) {
                                        actionPathAndArgs.add(action.getArguments().get());
                                    }
                                });
                        sb.append(String.join("|", actionPathAndArgs));

                        // Sorting makes the transfer part independent of the order in which the
                        // task lists its transfer actions.
                        List<String> xferSourcePaths = (triggeredTask.getActions().get()).stream()
                                .filter(action -> action.getActionType() == Action.ActionType.TRANSFER &&
                                        action.getSourcePath().isPresent() && StringUtils.isNotBlank(action.getSourcePath().get()))
                                .map(action -> action.getSourcePath().get())
                                .sorted((s1, s2) -> s1.compareToIgnoreCase(s2))
                                .collect(Collectors.toList());
                        // The separator depends only on whether execute text exists, so a task
                        // with execute actions and no transfer sources ends with a trailing pipe,
                        // for example "a.exe|".
                        if(!sb.isEmpty()) {
                            sb.append("|");
                        }

                        sb.append(String.join("|", xferSourcePaths));
                    }

                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, false);
                }
                break;

            // Each of the three process item kinds builds the same shape: normalized path, a pipe,
            // and the MD5 hex of the arguments, so arguments of any length become 32 hex
            // characters. For example, a config item at C:\Windows\System32\CMD.EXE with no
            // arguments gives "c:/windows/system32/cmd.exe|" followed by the MD5 of the empty
            // string. Its ignoreScore is true because "cmd.exe" is listed.
            case PROG_RUN_SIG:
                if(threatItem instanceof CTProcessConfig) {
                    CTProcessConfig ctProcessConfig = (CTProcessConfig) threatItem;
                    String path = getNormalizedPath(ctProcessConfig.getPath());
                    // UNC paths give no program run signature; the check uses the item's own flag,
                    // not the normalized string.
                    if(ctProcessConfig.isUNCPath()) {
                        LOGGER.debug("not generating program run signature for UNC PATH {}", path);
                        return null;
                    }

                    // A path whose file name has no extension is not treated as an executable and
                    // gives no signature. An IllegalArgumentException from getExtension, which the
                    // log treats as an alternate data stream path, also gives null.
                    try {
                        String extension = FilenameUtils.getExtension(path);
                        if(StringUtils.isBlank(extension)) {
                            LOGGER.debug("not generating signature program run because no executable file present for {}", path);
                            return null;
                        }
                    } catch (IllegalArgumentException ex) {
                        LOGGER.debug("ADS path found for Process Config: {} ", path);
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (StringUtils.isNotBlank(path)) {
                        sb.append(getNormalizedPath(ctProcessConfig.getPath())).append("|");
                    } else {
                        sb.append(ctProcessConfig.getName()).append("|");
                    }

                    String args = ctProcessConfig.getArguments().map(p -> p).orElse("");
                    String argsHash = DigestUtils.md5Hex(args);
                    sb.append(argsHash);
                    boolean isInScoreExclusion = StringUtils.isBlank(args) && isFilenameInScoreExclusionList(path);
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, isInScoreExclusion);
                } else if(threatItem instanceof CTProcessInstance) {
                    CTProcessInstance ctProcessInstance = (CTProcessInstance) threatItem;
                    String path = getNormalizedPath(ctProcessInstance.getPath());
                    if(ctProcessInstance.isUNCPath()) {
                        LOGGER.debug("not generating program run signature for UNC PATH {}", path);
                        return null;
                    }

                    try {
                        String extension = FilenameUtils.getExtension(path);
                        if(StringUtils.isBlank(extension)) {
                            LOGGER.debug("not generating signature program run because no executable file present for {}", path);
                            return null;
                        }
                    } catch (IllegalArgumentException ex) {
                        LOGGER.debug("ADS path found for Process Config: {} ", path);
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();
                    if (StringUtils.isNotBlank(path)) {
                        sb.append(getNormalizedPath(ctProcessInstance.getPath())).append("|");
                    } else {
                        sb.append(ctProcessInstance.getDisplayName()).append("|");
                    }

                    String args = ctProcessInstance.getArguments().map(p -> p).orElse("");
                    String argsHash = DigestUtils.md5Hex(args);
                    sb.append(argsHash);
                    boolean isInScoreExclusion = StringUtils.isBlank(args) && isFilenameInScoreExclusionList(path);
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, isInScoreExclusion, true);
                } else if(threatItem instanceof CTProcessGroup) {
                    CTProcessGroup ctProcessGroup = (CTProcessGroup) threatItem;
                    String path = getNormalizedPath(ctProcessGroup.getPath());
                    if(ctProcessGroup.isUNCPath()) {
                        LOGGER.debug("not generating program run signature for UNC PATH {}", path);
                        return null;
                    }

                    try {
                        String extension = FilenameUtils.getExtension(path);
                        if(StringUtils.isBlank(extension)) {
                            LOGGER.debug("not generating signature program run because no executable file present for {}", path);
                            return null;
                        }
                    } catch (IllegalArgumentException ex) {
                        LOGGER.debug("ADS path found for Process Config: {} ", path);
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (StringUtils.isNotBlank(path)) {
                        sb.append(getNormalizedPath(ctProcessGroup.getPath())).append("|");
                    }

                    String args = ctProcessGroup.getArguments().map(p -> p).orElse("");
                    String argsHash = DigestUtils.md5Hex(args);
                    sb.append(argsHash);
                    boolean isInScoreExclusion = StringUtils.isBlank(args) && isFilenameInScoreExclusionList(path);
                    String sig = sb.toString();
                    if (sig.replaceAll("\\|", "").isEmpty()) {
                        hadNoData = true;
                        break;
                    }
                    return new SignatureEntry(signatureType, sig, incidentId, collectionId, itemObjectId, null, null, isInScoreExclusion, true);
                }
            break;

            // An unhandled type returns here directly, so the tail below never logs for it.
            default:
                LOGGER.error("Unsupported Signature Type: " + signatureType);
                return null;
        }

        // Reached only through a break: either the item's class did not match the type, or its
        // signature came out empty.
        if (hadNoData) {
            LOGGER.error("Item did not have any data to make signature with: " + threatItem);
        } else {
            LOGGER.error("Incorrect item type for the specified signature (" + signatureType + ") " + threatItem);
        }

        return null;

    }

    // Lower-cases the path, uses forward slashes, drops a trailing slash and
    // replaces the user name in user home directories with "user".
    private String getNormalizedPath(String inputPath) {

        // A blank input, null included, comes back unchanged, so callers still test the result
        // with isNotBlank.
        if(StringUtils.isBlank(inputPath)) {
            return inputPath;
        }

        // Locale.ENGLISH keeps lower-casing the same under any default locale. Backslashes then
        // become forward slashes so Windows and Unix style paths compare equal.
        String outputPath = inputPath.toLowerCase(Locale.ENGLISH);
        outputPath = outputPath.replaceAll("\\\\", "/");
        int lstIndex = outputPath.length()-1;
        // The length test leaves a lone "/" as it is, while "c:/temp/" loses its final slash and
        // becomes "c:/temp".
        if(lstIndex > 0) {
            outputPath = (outputPath.charAt(lstIndex) == '/')
                    ? outputPath.substring(0, lstIndex) : outputPath;
        }

        // The contains test only gates the replacements. Each regex rewrites the first directory
        // under a users, home or documents and settings folder at the start of the path. For
        // example, "/home/someone/x" becomes "/home/user/x", so signatures from different users'
        // homes match.
        if (outputPath.contains("users")
                || outputPath.contains("home")
                || outputPath.contains("documents and settings")) {
            outputPath = outputPath.replaceAll("(^/users/)([^/]+)(.*)", "$1user$3");
            outputPath = outputPath.replaceAll("(^/home/)([^/]+)(.*)", "$1user$3");
            outputPath = outputPath.replaceAll("(^/documents and settings/)([^/]+)(.*)", "$1user$3");
        }

        return outputPath;
    }

    private boolean isFilenameInScoreExclusionList(String path) {
        // Null gives false; otherwise only the last path segment is compared, and callers pass
        // paths already lower-cased by getNormalizedPath.
        return path != null && scoreExclusionFilenames.contains(FilenameUtils.getName(path));
    }

}
