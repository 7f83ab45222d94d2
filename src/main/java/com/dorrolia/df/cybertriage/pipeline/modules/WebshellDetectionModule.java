/*
 * Scans collected web-script files with every YARA rule file found in a configured directory and
 * records a notable YARA-hit analysis result for each rule that matches. startUp must run first:
 * it builds the FileDataManager over the upload path and loads the rule list that process reads.
 * process keeps only CTFile items whose content was collected and whose path ends in one of six
 * script extensions, then calls executeYaraRulesAnalysis once per rule file. That method finds the
 * local copy by MD5, runs yara through ManagedProcessExecutor, and a callback turns matches into
 * analysis results and process errors into session error records.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.FileDataManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.YaraCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module runs through the files found on the system and runs yara scan against possible webshell files.
 *
 */
public class WebshellDetectionModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebshellDetectionModule.class);
    /**
     * SLF4J names both loggers after this class, so they resolve to the same logger; this one is
     * handed to the process executor.
     */
    private static final Logger TSK_LOGGER = LoggerFactory.getLogger(WebshellDetectionModule.class.getName());

    Context context = null;
    /**
     * Null until startUp runs. process still returns early without it, because the rule list is
     * also empty until startUp fills it.
     */
    private FileDataManager fileDataManager;

    //hold extracted yara rules for webshell
    private final List<File> precompiledWebshellRules = new ArrayList<>();

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        // Resolves the local copy of a collected file from its MD5 under the upload path;
        // executeYaraRulesAnalysis uses it.
        this.fileDataManager = new FileDataManager(LocalRuntimeConfigMgr.getRuntimeConfig().getUploadFilePath());
        String rulesDirPath = LocalRuntimeConfigMgr.getRuntimeConfig().getWebshellYaraRulesDirPath();
        // Clearing first means a repeated startUp replaces the rules instead of appending them
        // again, which would run each rule file twice.
        precompiledWebshellRules.clear();

        // Files.list is not recursive and applies no filter, so every directory entry becomes a
        // rule file. try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(Paths.get(rulesDirPath))) {
            precompiledWebshellRules.addAll(files
                    .map((Path p) -> p.toFile())
                    .collect(Collectors.toList())
            );
        } catch (IOException ex) {
            // The list stays empty after a failure, so process skips every item; startup itself
            // does not fail.
            LOGGER.error("Webshell rules could not be located", ex);
        }
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // Covers a missing or empty rules directory and a module that was never started.
        if (precompiledWebshellRules.isEmpty()) {
            return Result.SUCCESS;
        }

        if (threatItem instanceof CTFile) {
            String filePath = ((CTFile) threatItem).getPath();

            // The extension test is case-sensitive, so "/www/a.aspx" is scanned but "/www/a.ASPX"
            // is not. Only COLLECTED content has a local copy that can be scanned.
            if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                    && (filePath.endsWith(".asp")
                    || filePath.endsWith(".aspx")
                    || filePath.endsWith(".jsp")
                    || filePath.endsWith(".jspx")
                    || filePath.endsWith(".php")
                    || filePath.endsWith(".cfm"))) {

                // One yara run per rule file; with three files in the rules directory, each
                // matching item is scanned three times.
                for (File precompiledWebshellRule : precompiledWebshellRules) {
                    executeYaraRulesAnalysis((CTFile) threatItem, precompiledWebshellRule);
                }
            }
        }

        // Scan failures are reported through session error records, so the pipeline result is
        // SUCCESS in every case.
        return Result.SUCCESS;
    }

    /**
     * run yara scan against input file using a specific yara rule file
     *
     * @param file
     * @param ruleFile
     */
    private void executeYaraRulesAnalysis(CTFile file, File ruleFile) {
        // A null path means no local copy exists for this MD5, and the scan is skipped without any
        // error record.
        String filePath = this.fileDataManager.checkFile(file.getMD5Hash());

        // The prefix labels each hit: "webshells.yarc" gives "webshells", "a.b.yar" gives "a.b",
        // and a name with no dot is used whole.
        String ruleNamePrefix = ruleFile.getName().contains(".") ? ruleFile.getName().substring(0, ruleFile.getName().lastIndexOf(".")) : ruleFile.getName();

        if (filePath != null) {
            try {
                // Gets the exit code plus optional stderr and stdout lines. Exit 0 with output
                // records hits, and exit 0 with no output means no match. A non-zero exit with
                // stderr lines becomes a CRITICAL session error; a non-zero exit with no stderr
                // records nothing.
                ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> postProcessCallback = ((exitCd, errors, output) -> {
                    if (exitCd == 0) {
                        if (output.isPresent() && output.get().size() > 0) {
                            List<String> rulesTripped = output.get();
                            // Each stdout line is taken as one matched rule name and becomes its
                            // own YARA_HIT result. A failure on one line does not stop the
                            // remaining lines.
                            for (String ruleName : rulesTripped) {
                                LOGGER.debug("adding analysis result  : {}:{} - {} ", ruleNamePrefix, ruleName, file.getPath());

                                try {
                                    //Create an analysis result for every yara rule hit on the input file
                                    //should we create a single analysis result for any hits by multiple rules listed in the rule file ?
                                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(file,
                                            CTAnalysisResult.CTAnalysisResultType.YARA_HIT,
                                            CTScore.NOTABLE,
                                            "",
                                            CTConclusion.YesOrNoConclusion.YES,
                                            ruleNamePrefix + ": " + ruleName,
                                            "");

                                } catch (AppException ex) {
                                    LOGGER.error("Error running yara scan ", ex);

                                    // The description joins the stderr lines with spaces and
                                    // appends the file path, so a failure can be traced to its
                                    // input.
                                    SessionErrorRecord error = new SessionErrorRecord.Builder(file.getCollectionId())
                                            .withTitle("Yara Rules analysis failed : ")
                                            .withDescription(errors.get().stream().collect(Collectors.joining(" ")) + " File: " + file.getPath())
                                            .withSeverity(ErrorSeverity.MAJOR)
                                            .atTime(Instant.now().toEpochMilli())
                                            .build();

                                    // A failure to record the error is only logged, so the
                                    // callback does not throw from inside the executor.
                                    try {
                                        SessionErrorManager.getInstance().addError(error);
                                    } catch (AppException ex1) {
                                        LOGGER.info("Failed to add error to the session", ex1);
                                    }
                                }
                            }
                        }
                    } else if (errors.isPresent() && errors.get().isEmpty() == false) {
                        //Log Error to the session
                        SessionErrorRecord error = new SessionErrorRecord.Builder(file.getCollectionId())
                                .withTitle("Yara Rules analysis failed : ")
                                .withDescription(errors.get().stream().collect(Collectors.joining(" ")) + " File: " + file.getPath())
                                .withSeverity(ErrorSeverity.CRITICAL)
                                .atTime(Instant.now().toEpochMilli())
                                .build();

                        try {
                            SessionErrorManager.getInstance().addError(error);
                        } catch (AppException ex1) {
                            LOGGER.info("Failed to add error to the session", ex1);
                        }
                    }
                });

                // The rule file is passed by absolute path as the compiled rules argument, and the
                // local copy is passed as the scan target.
                YaraCommand yaraExec = new YaraCommand.Builder().analysisFilePath(filePath).compiledYaraFilePath(ruleFile.getAbsolutePath()).build();
                ManagedProcessExecutor exec = new ManagedProcessExecutor(yaraExec, Optional.of(postProcessCallback), TSK_LOGGER);
                LOGGER.debug("Yara analysis of File : {}", file.getPath());
                exec.call();
            } catch (InterruptedException ex) {
                // The exception is caught here, so process's loop goes on to the next rule file
                // for the same item.
                LOGGER.error("Yara file analysis interrupted MD5 - {}", file.getMD5Hash());
            }
        }
    }
}
