/*
 * Flags a collected Windows hosts or lmhosts file that holds any entry beyond blank lines and '#'
 * comments. process takes the directory from the cached HOSTS_FILE OS setting for the item's
 * collection, falling back to the default system32 paths. It then matches the CTFile path
 * case-insensitively and downloads the content by MD5 through a client chosen by runtime mode. It
 * scans lines until the first entry, which yields a single CONFIG_HOSTS_NONSTD result scored
 * LIKELY_NOTABLE. Download or parse failures raise a notification through CTErrorHandler and
 * return ERROR. startUp and shutdown do nothing, and the module keeps no per-item state.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedOsConfigSettings;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostFileAnalysisModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostFileAnalysisModule.class);

    /**
     * Default locations, compared case-insensitively against file paths, so casing differences in
     * the collected path still match.
     */
    private final static String HOST_FILE_PATH = "/windows/system32/drivers/etc/hosts";
    private final static String LM_HOST_FILE_PATH = "/windows/system32/drivers/etc/lmhosts";
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        
    }

    @Override
    public Result process(ThreatItem threatItem) {

        // Reset to the defaults on every call, so a directory found for one collection does not
        // carry over to another.
        String hostFilePath = HOST_FILE_PATH;
        String lmHostFilePath = LM_HOST_FILE_PATH;
        
        //Get HOSTS file directory from the cached OS config settings if available
        Optional<CTOsConfigSetting> hostsFileSetting = CachedOsConfigSettings.get().getOsConfigSetting(threatItem.getCollectionId(), CTOsConfigSetting.OsConfigSetting.HOSTS_FILE);
        // The setting is looked up for every item, including non-file items, before the type
        // check. An absent setting becomes an empty string.
        String hostFileDir = hostsFileSetting.isPresent() ? hostsFileSetting.get().getStringValue() : "";
        
        // Only a non-blank directory overrides the defaults. For example, "/x/etc" gives
        // "/x/etc/hosts" and "/x/etc/lmhosts".
        if(StringUtils.isNotBlank(hostFileDir)) {
            hostFilePath = hostFileDir + "/hosts";
            lmHostFilePath = hostFileDir + "/lmhosts";
        }
        if(threatItem instanceof CTFile) {
            CTFile file = (CTFile) threatItem;
            //Check to see if the file is either HOST_FILE or LM_HOST_FILE 
            //If the content is collected, then run the host file analysis
            if((file.getPath().equalsIgnoreCase(hostFilePath) 
                    || file.getPath().equalsIgnoreCase(lmHostFilePath)) 
                        && file.wasContentCollected()) {

                InputStream inputStream = null;
                try {
                    // The file data client is chosen by the current runtime mode, and the content
                    // is fetched by its MD5 hash.
                    FileDataClient fileDataClient = FileDataClientFactory.
                            getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
                    byte[] inflatedContent = fileDataClient.downloadFile(file.getMD5Hash());
                    // Compares the content with a zero-filled array of the same length. This
                    // matches all-zero content and also empty content, and either way returns
                    // SUCCESS without adding a result.
                    if(Arrays.equals(inflatedContent, new byte[inflatedContent.length])) {
                        LOGGER.warn("Null filled Host file detected.");
                        return Result.SUCCESS;
                    }
                    inputStream = new ByteArrayInputStream(inflatedContent);
                    // InputStreamReader without a charset decodes with the platform default
                    // charset.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((Objects.nonNull(line = bufferedReader.readLine()))) {
                        // Only an empty line or one whose first character is '#' is skipped. A
                        // line of spaces or an indented "  # note" counts as an entry and triggers
                        // the result.
                        if(!line.isEmpty() && !line.startsWith("#")) {
                            //if the host file contains additional information other than comments,
                            //then we know the host file is not empty
                            //In case of incident, this can indicate that the host is listed as DNS to a non-standard host name
                            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResult.CTAnalysisResultType.CONFIG_HOSTS_NONSTD, CTScore.LIKELY_NOTABLE);
                            // Stops at the first entry, so each file gets at most one
                            // CONFIG_HOSTS_NONSTD result.
                            break;
                        }
                    }
                } catch (IOException e) {
                    // Read errors are logged, then shown as a notification bubble tied to the
                    // collection, and the item returns ERROR.
                    LOGGER.error("Cyber Triage Error : HOST_FILE. Error when parsing host file for analysis", e);
                    CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_HOST_FILE_PARSER, 
                                    CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, 
                                    threatItem.getCollectionId(), 
                                    "Cyber Triage",
                                    "Error : HOST_FILE. Error when parsing host file for analysis: " + file.getPath() + "("+ e.getLocalizedMessage() + ")",
                                    "Cyber Triage Error : HOST_FILE"));
                    return Result.ERROR;

                } catch (FileContentLoadException fe) {
                    // Content-load failures are reported with a size-limit message naming the file
                    // path, and the item returns ERROR.
                    LOGGER.error("File content load error.", fe);
                    CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_HOST_FILE_PARSER, 
                                    CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, 
                                    threatItem.getCollectionId(), 
                                    "Cyber Triage",
                                    "Error : HOST_FILE. Error when parsing host file for analysis: " + file.getPath() + "( File content exceeds 100Mb.)",
                                    "Cyber Triage Error : HOST_FILE"));
                    return Result.ERROR;
                }

            }
        }

        // Non-file items, files at other paths, and host files whose content was not collected all
        // end here with SUCCESS.
        return Result.SUCCESS;
    }

    @Override
    public void shutdown() {
        //Do nothing
    }

}
