/*
 * Builds, on demand, a description and a list of collected files for the threat item last passed
 * to setSelectedThreatItem. The first-level supplier picks files by the item's kind: the file
 * itself, a process's files plus its DLLs, files reached through actions or a source path, or
 * files owned by a user. The full supplier sends listening ports and active connections with a
 * known owning process to that process's file, and uses the first-level result for everything
 * else. Both suppliers read the shared field each time they run, not when they are handed out, so
 * a caller can keep a supplier and call it again after each selection change. Each call returns a
 * present Optional, even with no selection, when the pair is an empty description and an empty
 * list.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.OwnedByProcess;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedFilesSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedFilesSupplier.class.getName());

    /**
     * Read again on every supplier call; null makes both suppliers return an empty description and
     * an empty list.
     */
    private ThreatItem selectedThreatItem;

    /**
     * Differs from getFirstLevel only for listening ports and active connections whose owning
     * process is present.
     */
    public final Supplier<Optional<Pair<String, List<CTFile>>>> get() {
        return allRelatedFilesSupplier;
    }

    public final Supplier<Optional<Pair<String, List<CTFile>>>> getFirstLevel() {
        return firstLevelRelatedFilesSupplier;
    }

    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    private final Supplier<Optional<Pair<String, List<CTFile>>>> firstLevelRelatedFilesSupplier = () -> {
        List<CTFile> relatedFiles = new ArrayList<>();
        String description = "";
        // Copied into a local so every branch below works on the same item even if
        // setSelectedThreatItem runs during the call.
        ThreatItem ti = selectedThreatItem;
        if (Objects.nonNull(ti)) {
            // Fallback text kept when the item matches none of the branches below, in which case
            // the list stays empty.
            description = "File details for " + ti.getItemName();

            ti.getCollection();
            // FILE-typed items are tested first and cast to CTFile, so they yield exactly
            // themselves.
            if (ti.getObjectType() == DataTypeName.FILE) {
                description = "File details for " + ((CTFile) ti).getPath();
                relatedFiles.add((CTFile) ti);
            } else if (ti instanceof CTProcessInstance) {
                relatedFiles.addAll(getFilesList(ti));
                if (relatedFiles.size() > 0) {
                    description = "File details for process " + ((FileCorrelatedThreat) ti).getPath();
                } else {
                    description = "Unable to load file associated with process " + ((FileCorrelatedThreat) ti).getPath();
                }
                relatedFiles.addAll(((CTProcessInstance) ti).getDllFiles());
            } else if (ti instanceof FileCorrelatedThreat) {
                relatedFiles.addAll(getFilesList(ti));
                if (relatedFiles.size() > 0) {
                    description = "File details for " + ((FileCorrelatedThreat) ti).getPath();
                } else {
                    // A blank path gives "No files collected. Path unknown."; otherwise the text
                    // becomes "No files collected for <path>".
                    description = "No files collected" + (StringUtils.isBlank(((FileCorrelatedThreat) ti).getPath()) ? ". Path unknown." : " for " + ((FileCorrelatedThreat) ti).getPath());
                }
            } else if (ti instanceof CTUser) {
                // Scans every file with hashes or content in the item's collection and keeps those
                // whose isItemRelatedToUser accepts this user.
                relatedFiles.addAll(CachedSessionItems.getFilesWithHashesOrContent(ti.getCollectionId())
                        .stream()
                        .filter(file -> file.isItemRelatedToUser((CTUser) ti))
                        .collect(Collectors.toList()));
                if (relatedFiles.size() > 0) {
                    description = "Files that were collected and owned by user " + ((CTUser) ti).getUserInfo();
                } else {
                    description = "No files collected and owned by user " + ((CTUser) ti).getUserInfo() + " found.";
                }
            }
        }
        return Optional.of(new Pair<>(description, relatedFiles));
    };

    /**
     * Gathers correlated files from up to two sources per item and does no duplicate removal, so a
     * file found both through an action and through the source path is listed twice.
     */
    private List<CTFile> getFilesList(ThreatItem ti) {
        List<CTFile> relatedFiles = new ArrayList<>();
        // WithActions items whose actions are absent fall through to the web artifact check and
        // then to the final cast.
        if (ti instanceof WithActions && ((WithActions) ti).getActions().isPresent()) {
            ((WithActions) ti).getActions().get().stream().forEach(action -> {
                relatedFiles.addAll(action.getCorrelatedFiles());
            });
            //also use the source file path as backup
            if (ti.getSourceInfo().getSourceType() == SourceInfo.SourceType.FILE && ti.getSourceInfo().getPath().isPresent()) {
                String path = ti.getSourceInfo().getPath().get();
                // The source path has its leading slash stripped and is lowercased with the
                // English locale before the cache lookup, e.g. "/Windows/Temp/a.exe" becomes
                // "windows/temp/a.exe"; a path of just "/" turns blank and skips the lookup.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (StringUtils.isNotBlank(path)) {
                    relatedFiles.addAll(CachedSessionItems.getFilesByPath(ti.getCollectionId(), path.toLowerCase(Locale.ENGLISH)));
                }
            }
        } else if (ti instanceof CTWebArtifact) {
            // The artifact's own correlated file counts only when its path is non-blank.
            if (StringUtils.isNotBlank(((CTWebArtifact) ti).getPath()) && ((CTWebArtifact) ti).getCorrelatedFile().isPresent()) {
                relatedFiles.add(((CTWebArtifact) ti).getCorrelatedFile().get());
            }
            //also use the source file path as backup
            if (ti.getSourceInfo().getSourceType() == SourceInfo.SourceType.FILE && ti.getSourceInfo().getPath().isPresent()) {
                String path = ti.getSourceInfo().getPath().get();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (StringUtils.isNotBlank(path)) {
                    relatedFiles.addAll(CachedSessionItems.getFilesByPath(ti.getCollectionId(), path.toLowerCase(Locale.ENGLISH)));
                }
            }
        } else if (StringUtils.isNotBlank(((FileCorrelatedThreat) ti).getPath())
                && ((FileCorrelatedThreat) ti).getCorrelatedFile().isPresent()) {
            relatedFiles.add(((FileCorrelatedThreat) ti).getCorrelatedFile().get());
        }
        return relatedFiles;
    }

    private final Supplier<Optional<Pair<String, List<CTFile>>>> allRelatedFilesSupplier = () -> {
        List<CTFile> relatedFiles = new ArrayList<>();
        String description = "";
        ThreatItem ti = selectedThreatItem;
        if (Objects.nonNull(ti)) {

            // for a port or connection with a known owning process, use the process's file
            if ((ti instanceof CTListeningPort || ti instanceof CTActiveConnection) && ((OwnedByProcess) ti).getProcess().isPresent()) {
                CTProcessInstance process = ((OwnedByProcess) ti).getProcess().get();
                // Default text, replaced only when the process has a non-blank path and a
                // correlated file.
                description = "No files collected for process " + process.getDisplayName();
                Optional<CTFile> pFile = Optional.empty();
                if (StringUtils.isNotBlank(process.getPath())) {
                    pFile = process.getCorrelatedFile();
                }
                if (pFile.isPresent()) {
                    relatedFiles.add(pFile.get());
                    description = "File details for related process " + pFile.get().getPath();
                }
            } else {
                // The first-level supplier always returns a present Optional, so its description
                // and list are always copied here.
                Optional<Pair<String, List<CTFile>>> firstLevelSupplierResp = firstLevelRelatedFilesSupplier.get();

                //add all the files of the main data item
                if (firstLevelSupplierResp.isPresent()) {
                    description = firstLevelSupplierResp.get().getKey();
                    relatedFiles.addAll(firstLevelSupplierResp.get().getValue());
                }
            }
        }

        return Optional.of(new Pair<>(description, relatedFiles));
    };
}
