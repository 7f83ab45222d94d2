/*
 * Saves a JavaFX pane as a PNG image. The constructor fixes the subdirectory name, the host name
 * used in the file name, and the time stamp. write creates the directory if asked, takes the
 * snapshot on the FX thread, blocks on a latch until it is done, then converts the image to AWT
 * form and encodes it as PNG.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.fx.utils.FXUtils;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTreeSnapshotGenerator extends ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTreeSnapshotGenerator.class);

    /**
     * Pattern of dot-separated year, month, day, hour, minute and second. It is used for both the
     * directory name and the file name.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

    private String localHostName;
    private final Collection collection;
    private final boolean isCreateReportDir;
    private final Date reportTimeStamp;

    private final Pane processTreeNode;

    public ProcessTreeSnapshotGenerator(Collection collection, Pane processTreeNode,
            boolean isCreateReportDir) {
        // With isCreateReportDir the subdirectory is "<collection host>_<collection
        // time>_processes_png". Otherwise it is empty, so the report goes straight into the base
        // directory.
        super(isCreateReportDir ? collection.getHostName() + "_"
                + TIMESTAMP_FORMAT.format(collection.getTimestamp()) + "_" + "processes_png" : "");
        this.collection = collection;
        this.isCreateReportDir = isCreateReportDir;
        // This is the moment of construction, not the collection time, so the file name and
        // directory name carry different times.
        this.reportTimeStamp = new Date();

        // Prefers the cached local host name for this collection and falls back to the
        // collection's host name when it is absent or empty.
        localHostName = CachedHostInfo.get().getHostInfo(this.collection.getCollectionId()).isPresent()
                ? CachedHostInfo.get().getHostInfo(collection.getCollectionId()).get().getLocalHostName() : "";

        if (localHostName.isEmpty()) {
            localHostName = collection.getHostName();
        }

        this.processTreeNode = processTreeNode;

    }

    @Override
    public String getReportFileName() {
        // Returns the same name on every call because the time stamp is fixed, so
        // ReportGeneratorTask finds the file that write produced.
        return localHostName + "_" + TIMESTAMP_FORMAT.format(this.reportTimeStamp) + "_" + "processes" + ".png";
    }

    @Override
    public boolean write() {

        updateMessage("Preparing folder.");

        // create the report directory.
        if (isCreateReportDir) {
            getReportDirectory().toFile().mkdirs();
        }

        updateMessage("Exporting tree");

        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory()
                .resolve(getReportFileName()).toString())) {
            // The pane's double width and height are cast to int, which drops any fraction.
            WritableImage writableImage = new WritableImage(
                    (int) processTreeNode.getWidth(), (int) processTreeNode.getHeight());
            // snapshot has to run on the FX thread; the latch makes this worker thread wait until
            // the image has been filled.
            CountDownLatch latch = new CountDownLatch(1);
            FXUtils.executeOnFxThread(() -> {
                processTreeNode.snapshot(null, writableImage);
                latch.countDown();
            });
            // Wait for snapshot to finish.
            latch.await();
            RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
            ImageIO.write(renderedImage, "png", outputStream);
        } catch (IOException | InterruptedException ex) {
            LOGGER.error("Error rendering pane to PNG", ex);
            // Returning false makes ReportGeneratorTask.call throw, which leads to the failure
            // alert.
            return false;
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Process Tree PNG Exported";
    }

}
