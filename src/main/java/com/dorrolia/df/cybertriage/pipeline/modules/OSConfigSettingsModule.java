/*
 * Applies heuristics to Windows OS configuration settings and checks whether essential auto-start
 * services were seen running. process scores firewall, Defender and Event Log startup, Prefetch
 * and Windows PE settings as soon as they arrive. It also collects service processes, and whether
 * any process was running, into instance fields. finalizeModule must run after every item has been
 * processed; it compares the queued auto-start services against the running ones and flags any
 * that were not seen. Because both sides are gathered independently, the order in which settings
 * and processes arrive doesn't matter.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.ToggleValue;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting.OsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSConfigSettingsModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private final static Logger LOGGER = LoggerFactory.getLogger(OSConfigSettingsModule.class);
    private Context context;

    /**
     * Used when a Defender or Event Log service isn't set to auto-start. Its two keys are the only
     * service-startup cases handled in the switch.
     */
    private static final Map<OsConfigSetting, CTAnalysisResultType> serviceDisabledAnalysisResultMap =
                                                    ImmutableMap.<OsConfigSetting, CTAnalysisResultType>builder()
                                                    .put(CTOsConfigSetting.OsConfigSetting.WIN_DEFENDER_SERVICE_STARTUP, CTAnalysisResultType.WIN_DEFENDER_SERVICE_STARTUP_NOT_AUTO)
                                                    .put(CTOsConfigSetting.OsConfigSetting.WIN_EVENT_LOG_SERVICE_STARTUP, CTAnalysisResultType.WIN_EVENT_LOG_SERVICE_STARTUP_NOT_AUTO)
                                                    .build();

    /**
     * Used in finalizeModule when a queued auto-start service has no matching running process.
     */
    private static final Map<OsConfigSetting, CTAnalysisResultType> serviceNotRunningAnalysisResultMap =
                                                    ImmutableMap.<OsConfigSetting, CTAnalysisResultType>builder()
                                                    .put(CTOsConfigSetting.OsConfigSetting.WIN_DEFENDER_SERVICE_STARTUP, CTAnalysisResultType.WIN_DEFENDER_SERVICE_NOT_RUNNING)
                                                    .put(CTOsConfigSetting.OsConfigSetting.WIN_EVENT_LOG_SERVICE_STARTUP, CTAnalysisResultType.WIN_EVENT_LOG_SERVICE_NOT_RUNNING)
                                                    .build();

    // These services can only be checked if their configuration states are set to automatic startups
    private static final BiMap<OsConfigSetting, String> ESSENTIAL_SERVICE_SETTING_AND_NAME =
        ImmutableBiMap.<OsConfigSetting, String>builder()
        .put(CTOsConfigSetting.OsConfigSetting.WIN_DEFENDER_SERVICE_STARTUP, "mpssvc")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_EVENT_LOG_SERVICE_STARTUP, "eventlog")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_UAL_SERVICE_STARTUP, "ualsvc")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_SECURITY_CENTER_SERVICE_STARTUP, "wscsvc")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_VOLUME_SHADOW_COPY_SERVICE_STARTUP, "vss")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_ERROR_REPORTING_SERVICE_STARTUP, "wersvc")
        .put(CTOsConfigSetting.OsConfigSetting.WIN_AUTO_UPDATE_SERVICE_STARTUP, "wuauserv")
        .build();

    /**
     * Set once any running process is seen. It tells finalizeModule whether a missing service
     * means "not running" or "no data".
     */
    private final AtomicBoolean collectionHasRunningProcesses = new AtomicBoolean(false);
    /**
     * Filled during process with each auto-start setting and its lowercase service name, and read
     * only in finalizeModule.
     */
    private final List<Pair<CTOsConfigSetting, String>> enabledEssentialServices = new ArrayList<>();
    /**
     * Keyed by lowercase display name, so each name keeps the last matching process seen.
     */
    private final Map<String, CTProcessInstance> runningEssentialServices = new HashMap<>();

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Result process(ThreatItem item)  {
        if (item instanceof CTOsConfigSetting) {
            osConfigSettingsHeuristcs((CTOsConfigSetting)item);
        }
        if (item instanceof CTProcessInstance) {
            // check if the process is an 'Essential service'
            CTProcessInstance ctProc = (CTProcessInstance)item;
            // Lowercased with a fixed locale to match the lowercase names in
            // ESSENTIAL_SERVICE_SETTING_AND_NAME; for example, 'EventLog' becomes 'eventlog'.
            String procName = ctProc.getDisplayName().toLowerCase(Locale.ENGLISH);

            // if the process is a service, then check if its one of the essential ones
            if (ctProc.isService() && ESSENTIAL_SERVICE_SETTING_AND_NAME.inverse().containsKey(procName)) {
                runningEssentialServices.put(procName, ctProc);
            }

            // The flag only changes from false to true; later items never reset it.
            if (!collectionHasRunningProcesses.get() && ctProc.isRunningProcess()) {
                collectionHasRunningProcesses.set(true);
            }
        }

        return Result.SUCCESS;
    }

    /**
     * Values are lowercased before the lookup, so 'Auto Start' matches.
     */
    private static final Set<String> SERVICE_AUTO_START_TYPES = ImmutableSet.of("boot start", "system start", "auto start");

    private void osConfigSettingsHeuristcs(CTOsConfigSetting osConfigSetting) {
        switch(osConfigSetting.getSetting()) {
            case WIN_FIREWALL_DOMAINPROFILE_ENABLED:
            case WIN_FIREWALL_PUBLICPROFILE_ENABLED:
            case WIN_FIREWALL_PRIVATEPROFILE_ENABLED:
                Optional<ToggleValue> fwSetting = osConfigSetting.getToggleValue();
                // An absent value is not flagged. Any present value other than YES marks the
                // firewall profile as disabled.
                if (fwSetting.isPresent() && fwSetting.get() != ToggleValue.YES) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(osConfigSetting, CTAnalysisResultType.FIREWALL_DISABLED, CTScore.LIKELY_NOTABLE, "");
                }
                break;
            case WIN_DEFENDER_SERVICE_STARTUP:
            case WIN_EVENT_LOG_SERVICE_STARTUP:
                String serviceStartup = osConfigSetting.getStringValue();

                // Example: 'Manual' lowercases to 'manual', misses the set, and is flagged as not
                // auto-starting. 'Auto Start' passes on to the running check instead.
                if (!SERVICE_AUTO_START_TYPES.contains(serviceStartup.toLowerCase())) {
                    CTAnalysisResultType arType = serviceDisabledAnalysisResultMap.get(osConfigSetting.getSetting());
                    if (Objects.nonNull(arType)) {
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(osConfigSetting, arType, CTScore.LIKELY_NOTABLE);
                    }
                    // A service that doesn't auto-start is never queued for the running check.
                    break;
                }

                // if the service is either automatically "boot start", "system start", or "auto start", then check if its running
                String procName = ESSENTIAL_SERVICE_SETTING_AND_NAME.get(osConfigSetting.getSetting());
                // Both settings that reach this point have names in the map, so each auto-start
                // setting is queued.
                if (Objects.nonNull(procName)) {
                    enabledEssentialServices.add(Pair.of(osConfigSetting, procName));
                }
                break;

            case WIN_PREFETCH_ENABLED:
                String prefetchSettingValue = osConfigSetting.getStringValue();
                // Empty values are skipped. Any other value that lacks 'application', in any
                // letter case, is flagged: 'Boot only' is flagged but 'Application and boot' is
                // not.
                if (!prefetchSettingValue.isEmpty() && !prefetchSettingValue.toLowerCase().contains("application")) {
                    AnalysisResultsManager.getInstance().
                        addAnalysisResultToThreatItem(osConfigSetting,
                                                      CTAnalysisResultType.WIN_PREFETCH_SETTING_DISABLED,
                                                      CTScore.LIKELY_NOTABLE, "Application Prefetch is disabled");
                }
                break;

            case WIN_PE_ENABLED:
                Optional<ToggleValue> miniNtSetting = osConfigSetting.getToggleValue();
                // Only an explicit YES is flagged, and it scores NOTABLE, higher than the other
                // settings here.
                if (miniNtSetting.isPresent() && miniNtSetting.get() == ToggleValue.YES) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(osConfigSetting, CTAnalysisResultType.WIN_PE_ENABLED, CTScore.NOTABLE, "");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void finalizeModule() {
        // Runs after all items, so services reported after their settings are still matched.
        essentialServicesRunningHeuristic();
    }

    private void essentialServicesRunningHeuristic() {

        // Throws IllegalStateException if the collection isn't cached, and in that case no service
        // is flagged.
        final Collection collection = CachedCollections.get()
                                                 .getCollection(context.getCollectionId())
                                                 .orElseThrow(() -> new IllegalStateException("Collection Id " + context.getCollectionId() + " not found"));

        // Passes the execution phase, the collection id and a status text to doUpdateMessage
        // before the checks start.
        ThreatPipelineProcessorTaskV2.doUpdateMessage(context.getExecutionPhase().toString(), context.getCollectionId(), "Updating OsConfig analytics.");

        enabledEssentialServices.stream()
            .forEach((pair) -> {
                CTOsConfigSetting osConfigSetting = pair.getLeft();
                String procName = pair.getRight();
                // Services that were found running produce no result.
                if (!runningEssentialServices.containsKey(procName)) {
                    CTAnalysisResultType arType = serviceNotRunningAnalysisResultMap.get(osConfigSetting.getSetting());
                    if (Objects.nonNull(arType)) {
                        // if processes were scanned and collection has running processes, then most likely the service is "not running"
                        if (collection.getScannedOptions().contains(ScanOption.PROCESSES) && collectionHasRunningProcesses.get()) {
                            // Example: Event Log is set to 'auto start', processes were scanned
                            // and some process was running, but no 'eventlog' service was seen, so
                            // the result is LIKELY_NOTABLE. If processes weren't scanned, or none
                            // were running, the same gap scores UNKNOWN.
                            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(osConfigSetting, arType, CTScore.LIKELY_NOTABLE);
                        }
                        else { // otherwise the information is unknown
                            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(osConfigSetting, arType, CTScore.UNKNOWN);
                        }
                    }
                }
            });
    }
}
