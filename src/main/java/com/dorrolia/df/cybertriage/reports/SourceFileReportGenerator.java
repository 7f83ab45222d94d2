/*
 * Extracts a session's collected source files into a report folder that mirrors each file's parent
 * path, then writes report_summary.txt listing what was extracted. write walks the session's
 * source file IDs in batches and exports each collected CTFile through exportFile. It records the
 * hashes that failed so getExpandableAlertMessage can show them. extractedFilePaths and
 * failedHashes are filled by write and read afterwards by the summary and the alert.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFileReportGenerator extends ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceFileReportGenerator.class);

    private final Collection session;

    private final String failedHashesMessage = "Additionally the following hashes could not be found for report generation:";
    /**
     * Holds failedHashesMessage at most once, as the first entry, followed by one MD5 hash per
     * failed file.
     */
    private List<String> failedHashes = new ArrayList<>();
    /**
     * Paths relative to the report folder, each starting with a separator, in extraction order.
     */
    List<String> extractedFilePaths = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param session Session from which to extract source files
     */
    public SourceFileReportGenerator(Collection session) {
        super(getReportFolderName(session));
        this.session = session;
    }

    /**
     * Hashes of the files that could not be extracted, one per line.
     */
    @Override
    public String getExpandableAlertMessage() {
        return String.join("\n", failedHashes);
    }

    private static String getReportFolderName(Collection session) {
        return session.getHostName() + "_sourceFiles";
    }

    public boolean collectionIsComplete() {
        return session.getIngestState() == SessionState.COMPLETED;
    }

    @Override
    public String getReportFileName() {
        // The output is a folder of files, so no single report file name is given.
        return "";
    }

    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        File reportPath = getBaseDirectory().resolve(getReportDirName()).toFile();
        // Deleting first removes files left by an earlier extraction into the same folder.
        FileUtils.deleteQuietly(reportPath);
        reportPath.mkdirs();

        try {
            updateMessage("Gathering source files.");
            List<Long> objIds = SessionItemsManager.getInstance().getSourceFileIDs(session.getCollectionId());
            int totalFiles = objIds.size();
            int fileCount = 0;

            int batchSize = 25;
            // Items are loaded 25 IDs at a time; e.g. 60 IDs give batches of 25, 25 and 10.
            List<List<Long>> objIdBatches = ListUtils.partition(objIds, batchSize);
            for (List<Long> objIdBatch : objIdBatches) {
                updateMessage("Loading file data.");
                List<ThreatItem> threatItemBatch = SessionItemsManager.getInstance().getItems(session.getCollectionId(), objIdBatch.stream().collect(Collectors.toSet()));

                for (ThreatItem item : threatItemBatch) {
                    // Counted before the null and type checks, so skipped items still advance the
                    // progress number.
                    fileCount++;

                    if (item == null) {
                        LOGGER.warn("ThreatItem was null");
                        continue;
                    }

                    if (!(item instanceof CTFile)) {
                        LOGGER.warn("ThreatItem with record ID " + item.getRecordId() + " was not a CTFile");
                        continue;
                    }

                    CTFile ctFile = (CTFile) item;
                    if (ctFile.getFileContentStatus().equals(FileContentStatus.COLLECTED)) {
                        try {
                            updateMessage("Extracted: " + fileCount + " of " + totalFiles);
                            exportFile(reportPath, ctFile);
                        } catch (IOException ex) {
                            LOGGER.error("Following file was not added: " + ctFile.getMD5Hash());
                            if (!failedHashes.contains(failedHashesMessage)) {
                                failedHashes.add(failedHashesMessage);
                            }
                            failedHashes.add(ctFile.getMD5Hash());
                        }
                    }
                }
            }
            try {
                writeSummaryFile(reportPath);
            } catch (IOException ex) {
                LOGGER.error("Failed to write the report summary file ", ex);
            }
        } catch (AppException ex) {
            LOGGER.error("Error extracting source files", ex);
            return false;
        }
        return true;
    }

    private void exportFile(File reportDir, CTFile file) throws IOException {
        // remove leading slash if present so that the 
        // path is created inside the reportDir
        String parentPath = file.getParentPath();
        // Only one leading slash is removed; e.g. //data becomes /data, which resolves as an
        // absolute path outside the folder and is then rejected.
        if (parentPath.startsWith("/")) {
            parentPath = parentPath.substring(1);
        }
        Path baseDir = reportDir.toPath().toAbsolutePath().normalize();
        Path parentDir = reportDir.toPath().resolve(parentPath);
        Path targetPath = parentDir.resolve(file.getFileName());
        // Parent and target must both stay under the folder after normalizing, and the target may
        // not be the folder itself. E.g. a parent of a/../../x, or an empty parent with an empty
        // file name, throws here and ends up in failedHashes.
        if (!isInsideDirectory(baseDir, parentDir) || !isInsideDirectory(baseDir, targetPath)
                || targetPath.toAbsolutePath().normalize().equals(baseDir)) {
            throw new IOException("File path is outside the report directory: " + targetPath);
        }
        File parentPath2 = parentDir.toFile();
        parentPath2.mkdirs();
        String fullPath = targetPath.toString();
        com.dorrolia.df.cybertriage.utils.FileUtils.extractFileContent(file, fullPath);
        
        // adding to the list of files successfully extracted. we will use this to display them in a text file
        extractedFilePaths.add(fullPath.substring(reportDir.toPath().toString().length()));
    }
    
    private static boolean isInsideDirectory(Path baseDir, Path path) {
        // Path.startsWith compares whole name elements, so /out/reportX is not inside /out/report.
        return path.toAbsolutePath().normalize().startsWith(baseDir);
    }

    private void writeSummaryFile(File reportDir) throws IOException {
        // the summary file lists the paths of the extracted files
        String header = "List of source files extracted:";
        String summaryFilePath = reportDir.toPath().resolve("report_summary.txt").toString();
        try (FileWriter writer = new FileWriter(summaryFilePath)) {
            writer.write(header + "\n");
            // The dash rule is two longer than the 31-character header, so it has 33 dashes.
            writer.write("-".repeat(header.length() + 2) + "\n\n");
            // The lambda cannot throw IOException, so a failed line is logged and the remaining
            // lines are still written.
            extractedFilePaths.forEach(p -> {
                try {
                    writer.write(p + "\n");
                } catch (IOException ex) {
                    LOGGER.error("Failed to write line to summary file.", ex);
                }
            });
        }
    }

    @Override
    public String getDisplayName() {
        return "Source File Report Generated.";
    }

}
