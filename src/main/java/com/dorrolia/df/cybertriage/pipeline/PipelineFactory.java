/*
 * Builds a Pipeline for a context. It picks a list of module classes from three inputs: the
 * session phase, whether a parallel pipeline is wanted, and whether the license supports
 * analytics. It then creates and starts each module in list order. A module whose creation or
 * startup fails with a caught exception is logged and left out, so the pipeline may hold fewer
 * modules than listed, or none.
 */
package com.dorrolia.df.cybertriage.pipeline;

import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.pipeline.modules.BadlistPipelineModule;
import com.dorrolia.df.cybertriage.pipeline.modules.ChromeArtifactExtractorModule;
import com.dorrolia.df.cybertriage.pipeline.modules.DataChangeOrDeleteDetectionModule;
import com.dorrolia.df.cybertriage.pipeline.modules.EdgeArtifactExtractorModule;
import com.dorrolia.df.cybertriage.pipeline.modules.FirefoxArtifactExtractorModule;
import com.dorrolia.df.cybertriage.pipeline.modules.GoodlistPipelineModule;
import com.dorrolia.df.cybertriage.pipeline.modules.HeuristicAnalysisModule;
import com.dorrolia.df.cybertriage.pipeline.modules.HostDataEnrichmentPipelineModule;
import com.dorrolia.df.cybertriage.pipeline.modules.HostFileAnalysisModule;
import com.dorrolia.df.cybertriage.pipeline.modules.IEArtifactExtractorModule;
import com.dorrolia.df.cybertriage.pipeline.modules.OSConfigSettingsModule;
import com.dorrolia.df.cybertriage.pipeline.modules.OfficeModule;
import com.dorrolia.df.cybertriage.pipeline.modules.PDFModule;
import com.dorrolia.df.cybertriage.pipeline.modules.ProcessInstanceAggregationModule;
import com.dorrolia.df.cybertriage.pipeline.modules.RansomNoteModule;
import com.dorrolia.df.cybertriage.pipeline.modules.ScPipelineModule;
import com.dorrolia.df.cybertriage.pipeline.modules.UIMessageEmitterModule;
import com.dorrolia.df.cybertriage.pipeline.modules.UserLogonEventAggregationModule;
import com.dorrolia.df.cybertriage.pipeline.modules.WebshellDetectionModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineFactory.class);

    /**
     * Parallel with RESCAN gives an empty list, and parallel otherwise gives the parallel list.
     * Serial with RESCAN gives the rescan list, and serial otherwise gives the full serial list.
     */
    public Pipeline get(Context executionContext, boolean parallel) {
        List<Module> moduleList = new ArrayList<>();
        List<Class<? extends Module>> configuredModules = null;
        if (parallel) {
            if (executionContext.getExecutionPhase() == SessionPhase.RESCAN) {
                //all rescan modules are serial. Create empty list when parallel pipeline is requested
                configuredModules = new ArrayList<>();
            } else {
                configuredModules = getConfiguredParallelPipelineModules();
            }
        } else {
            //build serial pipeline modules - for rescan init only rescan processors
            //else init regular serial ones
            if (executionContext.getExecutionPhase() == SessionPhase.RESCAN) {
                LOGGER.debug("Rescan pipeline module init");
                configuredModules = getRescanPipelineModules();
            } else {
                configuredModules = getConfiguredPipelineModules();
            }
        }

        // Every branch above assigns a new list, so this check does not trigger with these
        // builders. An empty list is not rejected and yields a pipeline whose process returns
        // SUCCESS for every item.
        if (Objects.isNull(configuredModules)) {
            LOGGER.error("No pipeline modules defined. Check configuration.");
            throw new IllegalStateException("No pipeline modules found. Check pipeline configuration.");
        }

        for (Class<? extends Module> c : configuredModules) {
            try {
                // Each class needs an accessible no-argument constructor. A module joins the list
                // only after startUp returns with the shared context. Only the three caught
                // exception types are skipped; any other exception from creation or startUp
                // propagates out of get.
                Module m = getInstance(c);
                m.startUp(executionContext);
                moduleList.add(m);
            } catch (IllegalAccessException | InstantiationException | ModuleInitializeException ex) {
                /**
                 * Failed to start a module. Not a fatal error
                 */
                LOGGER.error("Skipping over module . Init failed", ex);
            }
        }
        // Pipeline copies this list in the order built here, which is the order process calls the
        // modules.
        Pipeline pipeline = new Pipeline(moduleList, executionContext);
        return pipeline;
    }

    /**
     * Class.newInstance calls the no-argument constructor. It throws InstantiationException for
     * abstract classes or interfaces, and IllegalAccessException when the constructor is not
     * accessible.
     */
    public static <T> T getInstance(Class<T> theClass) throws IllegalAccessException, InstantiationException {
        return theClass.newInstance();
    }

    private List<Class<? extends Module>> getConfiguredParallelPipelineModules() {
        List<Class<? extends Module>> pipelineModules = new ArrayList<>();
        //add the below no matter what license
        pipelineModules.add(UIMessageEmitterModule.class);

        // The license is queried each time a list is built. With analytics, four modules follow
        // the emitter, five in all; without, the list holds only the emitter.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            LOGGER.info("Analytics is not supported, analytic modules will not be run");
        } else {
            //check for all threat mapping - badlist and goodlist
            pipelineModules.add(BadlistPipelineModule.class);
            pipelineModules.add(GoodlistPipelineModule.class);
            //add enrichment related
            pipelineModules.add(HostDataEnrichmentPipelineModule.class);
            //score the threats based on heuristics
            pipelineModules.add(HeuristicAnalysisModule.class);
        }
        return pipelineModules;
    }

    private List<Class<? extends Module>> getConfiguredPipelineModules() {
        List<Class<? extends Module>> pipelineModules = new ArrayList<>();
        //add the below no matter what license
        pipelineModules.add(UIMessageEmitterModule.class);

        // Without analytics the serial list holds the emitter, four browser extractors, two
        // aggregation modules and then host enrichment, eight in all. Enrichment runs last here,
        // after the extractors and aggregators.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            LOGGER.info("Analytics is not supported, analytic modules will not be run");
            //add extractor and aggregation modules only
            pipelineModules.add(FirefoxArtifactExtractorModule.class);
            pipelineModules.add(ChromeArtifactExtractorModule.class);
            pipelineModules.add(IEArtifactExtractorModule.class);
            pipelineModules.add(EdgeArtifactExtractorModule.class);
            pipelineModules.add(UserLogonEventAggregationModule.class);
            pipelineModules.add(ProcessInstanceAggregationModule.class);
            //enrichment to complete any lookups for non-analytics modules
            pipelineModules.add(HostDataEnrichmentPipelineModule.class);

        } else {
            //add all modules

            //check for all threat mapping - badlist and goodlist
            pipelineModules.add(BadlistPipelineModule.class);
            // With analytics, eighteen modules follow the emitter, nineteen in all. Badlist and
            // goodlist run first, and enrichment precedes heuristic scoring, so scoring and every
            // extractor see enriched items.
            pipelineModules.add(GoodlistPipelineModule.class);

            //add enrichment related
            pipelineModules.add(ScPipelineModule.class);
            pipelineModules.add(HostDataEnrichmentPipelineModule.class);
            //score the threats based on heuristics
            pipelineModules.add(HeuristicAnalysisModule.class);

            //add all extractor modules
            pipelineModules.add(FirefoxArtifactExtractorModule.class);
            pipelineModules.add(ChromeArtifactExtractorModule.class);
            pipelineModules.add(IEArtifactExtractorModule.class);
            pipelineModules.add(EdgeArtifactExtractorModule.class);
            pipelineModules.add(HostFileAnalysisModule.class);
            pipelineModules.add(WebshellDetectionModule.class);
            pipelineModules.add(RansomNoteModule.class);
            pipelineModules.add(DataChangeOrDeleteDetectionModule.class);
            pipelineModules.add(OSConfigSettingsModule.class);
            pipelineModules.add(UserLogonEventAggregationModule.class);
            pipelineModules.add(ProcessInstanceAggregationModule.class);
            pipelineModules.add(OfficeModule.class);
            // Office and PDF are last in the analytics list, after both aggregation modules.
            pipelineModules.add(PDFModule.class);

        }
        return pipelineModules;
    }

    /**
     * Modules run in the serial pipeline of a rescan; empty without analytics support.
     */
    private List<Class<? extends Module>> getRescanPipelineModules() {
        List<Class<? extends Module>> pipelineModules = new ArrayList<>();
        // Unlike the other serial list, no UI message emitter is added, so with analytics a serial
        // rescan runs badlist alone.
        if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            //add rescan scoring modules
            pipelineModules.add(BadlistPipelineModule.class);
        }
        return pipelineModules;
    }

}
