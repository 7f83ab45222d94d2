/*
 * Flags configuration items whose relevant creation time is strictly after a point 30 days before
 * the collection time. Scheduled tasks use their own creation time. Startup folder items use the
 * creation date of their correlated file. Startup items from config files use the creation date of
 * the file correlated with that config file. All hits are recorded as TRIGGERED_CREATION_30DAYS,
 * and only the score varies. The collection entry point just runs the per-item check on each
 * element.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns categories to CTConfig based on various heuristics.
 */
public class TimebasedHeuristics extends ItemHeuristicsAbstract<CTConfig> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimebasedHeuristics.class.getName());

    public TimebasedHeuristics(Long collectionId) {
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(CTConfig item) {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        ZonedDateTime collectionTime = getCollectionDateTime();
        // isAfter is strict. A creation time exactly 30 days before the collection is not flagged,
        // but one a minute later is.
        ZonedDateTime referenceDate = collectionTime.minusDays(30);
        if (item instanceof CTScheduledTasks) {
            CTScheduledTasks st = (CTScheduledTasks) item;
            ZonedDateTime creationTime = item.getCreationTime();
            // A task with no creation time is skipped.
            if (Objects.nonNull(creationTime) && creationTime.isAfter(referenceDate)) {
                /*
                 Scheduled tasks created within 30 days of the collection are flagged.
                 Windows Defender definition update tasks and "CT_<guid>" tasks are part of
                 normal operation and are not scored.
                */

                //message: create a category if the creation time of the task is during the period of time within 30 days of the collection time.
                CTScore score = CTScore.LIKELY_NOTABLE;
                // The endsWith test is a cheap filter before the full regex. The name must be
                // exactly that forward-slash Defender path with a braced GUID folder.
                if (st.getItemName().toLowerCase(Locale.ENGLISH).endsWith("mpksldrv.sys")
                        && st.getItemName().toLowerCase(Locale.ENGLISH).matches("/programdata/microsoft/windows defender/definition updates/\\{[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}\\}/mpksldrv.sys")) {
                    score = CTScore.UNKNOWN;
                } else if (st.getName().startsWith("CT_") && st.getName().matches("CT_[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}")) {
                    score = CTScore.UNKNOWN;
                }

                // BITS jobs are not scored
                if (st.getTriggeredTaskType() == CTScheduledTasks.TriggeredTaskType.BITS_JOB) {
                    score = CTScore.UNKNOWN;
                }
                addSuspiciousCategory(item, score);
            }
        } else if (item instanceof CTStartupItems && item.getCorrelatedFile().isPresent()) {

            if (item.getSourceInfo().getSourceType() == SourceInfo.SourceType.REGISTRY_KEY) {
                // registry key items are skipped
                return;
            } else if (item.getSourceInfo().getSourceType() == SourceInfo.SourceType.FOLDER) {
                // for items in the startup folder, use the correlated file creation time
                Instant i = Instant.ofEpochMilli(item.getCorrelatedFile().get().getCreateDate());
                ZonedDateTime createDate = ZonedDateTime.ofInstant(i, TimestampUtil.getUserPreferredTimezone());
                if (createDate.isAfter(referenceDate)) {
                    addSuspiciousCategory(item, CTScore.LIKELY_NOTABLE);
                }
            } else if (item.getSourceInfo().getSourceType() == SourceInfo.SourceType.FILE && item.getSourceInfo().getPath().isPresent()) {
                // for items from a config file, get the correlated file for the config file and use its creation time
                Optional<CTFile> sourceFile = Optional.empty();

                String path = item.getSourceInfo().getPath().get();
                if (StringUtils.isNotBlank(path)) {
                    // The config file is looked up by its lowercased path, and the first cached
                    // file that is not deleted is used. If the path is blank, or no such file or
                    // correlated file exists, the item is not flagged.
                    sourceFile = CachedSessionItems.getFilesByPath(item.getCollection().getCollectionId(), (path.toLowerCase().toLowerCase())).stream()
                            .filter(f -> !f.isDeleted())
                            .findFirst();
                }

                if (sourceFile.isPresent() && sourceFile.get().getCorrelatedFile().isPresent()) {
                    Instant i = Instant.ofEpochMilli(sourceFile.get().getCorrelatedFile().get().getCreateDate());
                    ZonedDateTime createDate = ZonedDateTime.ofInstant(i, TimestampUtil.getUserPreferredTimezone());
                    if (createDate.isAfter(referenceDate)) {
                        addSuspiciousCategory(item, CTScore.LIKELY_NOTABLE);
                    }
                }
            }
        }
    }

    private void addSuspiciousCategory(ThreatItem threatItem, CTScore score) {

        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResultType.TRIGGERED_CREATION_30DAYS, score);
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTConfig> items) {
        // The per-item call repeats the license check for each item, so the check here only avoids
        // looping when analytics are unsupported.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }
        for (CTConfig item : items) {
            analyzeAndApplyHeuristic(item);
        }
    }

}
