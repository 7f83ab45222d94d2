/*
 * Builds a password-protected ZIP of the notable file items found for one collection. The
 * constructor fixes the name passed to the base class and the host name used in the archive name.
 * write() can first empty the report directory. It then loads the notable threat items, keeps the
 * file items that have an MD5 hash in ctFiles, and adds each one to a single encrypted archive,
 * returning false at the first database or I/O failure.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Create a zip file report
 */
public class ZipReportGenerator extends ReportGenerator{

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipReportGenerator.class);
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    private String localHostName;
    private final Collection collection;
    private final boolean isCreateReportDir;
    private List<CTFile> ctFiles = new ArrayList<>();
    private static final char[] PASSWORD = "infected".toCharArray();
  
    public ZipReportGenerator(Collection collection, boolean isCreateReportDir) {
        // When a report directory is wanted, the base class gets hostName_<timestamp>_badFiles.zip
        // with the timestamp in yyyy.MM.dd.HH.mm.ss form; otherwise it gets an empty string.
        super(isCreateReportDir ? collection.getHostName() + "_"
                + SESSION_TIMESTAMP_FORMAT.format(collection.getTimestamp()) + "_badFiles.zip" : "");
        this.collection = collection;
        this.isCreateReportDir = isCreateReportDir;    
        // The cached host info is looked up twice by collection ID; when none is cached, or its
        // local host name is empty, the collection's host name is used instead.
        this.localHostName = CachedHostInfo.get().getHostInfo(this.collection.getCollectionId()).isPresent() ? ((CTHostInfo)CachedHostInfo.get().getHostInfo(this.collection.getCollectionId()).get()).getLocalHostName() : "";
        if (this.localHostName.isEmpty()) {
            this.localHostName = collection.getHostName();
        }
    }

    @Override
    public String getReportFileName() {

        // The timestamp is added only when no report directory is created: for local host name
        // WS01 this gives WS01_<timestamp>_badFiles.zip, and with isCreateReportDir true it gives
        // WS01_badFiles.zip.
        return (this.localHostName + (isCreateReportDir ? "" : "_" + SESSION_TIMESTAMP_FORMAT.format(collection.getTimestamp())) + "_badFiles.zip");
        
    }

    @Override
    public boolean write() {
       updateMessage("Preparing report folder.");
        if (this.isCreateReportDir) {
            // Deleting and then recreating leaves an empty report directory, so files from an
            // earlier run do not sit beside the new archive.
            FileUtils.deleteQuietly(this.getReportDirectory().toFile());
            this.getReportDirectory().toFile().mkdirs();         
        }
               
        updateMessage("Writing report...");
        
        List<ThreatItem> threatItems = new ArrayList<ThreatItem>();
        try{
         // Only items of NOTABLE significance are read; a database failure is logged and ends
         // write() with false before any archive is opened.
         threatItems = SessionItemsManager
                .getInstance().getThreatItems(this.collection.getCollectionId(), Score.Significance.NOTABLE);
        } catch (AppException ex){
            LOGGER.error("Error getting threat items from the database for collection {}", this.collection.getCollectionId(), ex);
            return false;
        }
        
        for (ThreatItem item : threatItems) {
            // The type is checked before the cast, so non-file items are skipped, and file items
            // without an MD5 hash are left out.
            if (item.getThreatItemType().equals(ThreatTypeName.FILES) &&
                    ((CTFile)item).getMD5Hash() != null) {
                this.ctFiles.add((CTFile)item); 
            }         
        }
        ZipParameters zipParameters = new ZipParameters();
        // Every entry uses these parameters: standard ZIP encryption under the fixed password, at
        // higher compression.
        zipParameters.setEncryptFiles(true);
        zipParameters.setCompressionLevel(CompressionLevel.HIGHER);
        zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        ZipFile zipFile = new ZipFile(this.getReportDirectory().resolve(this.getReportFileName()).toString(), PASSWORD);        

        for (CTFile ctFile : this.ctFiles) {
                try {                    
                    // The one parameters object is shared, so the entry name is reset before each
                    // file is added; the first IOException ends the loop and write() returns
                    // false.
                    zipParameters.setFileNameInZip(ctFile.getFileName());
                    com.dorrolia.df.cybertriage.utils.FileUtils.zipFileWithPassword(zipFile, zipParameters, ctFile);
                } catch (IOException ex) {
                    LOGGER.error("Error writing zip report", ex);
                    return false;
                }
            }      
            // Also returns true when no file item qualified.
            return true;      
    }

    @Override
    public String getDisplayName() {
        return "Zipped Report for Bad Files Generated.\n\nThe password for the ZIP file is 'infected'.";
    }    
}
