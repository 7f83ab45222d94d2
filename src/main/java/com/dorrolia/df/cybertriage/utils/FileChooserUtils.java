/*
 * Builds, configures and shows JavaFX open, save and directory dialogs for the application's file
 * types, returning the chosen File or null when the user cancels. Most methods follow one pattern.
 * They read a stored directory from module preferences, use it as the starting folder if it still
 * exists, show the modal dialog, and after a non-null result write a location back so the next
 * dialog reopens there. Import-style choosers share one preference key and export choosers share
 * another, so a choice in one dialog moves the starting folder of its siblings. Everything is
 * static and stateless apart from the persisted preferences, and dialogs must be shown from the
 * JavaFX application thread.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.openide.util.NbPreferences;

public class FileChooserUtils {

    /**
     * Module-scoped preference node that keeps the last-used directories across application runs;
     * every remembering chooser reads and writes through this single node.
     */
    private final static Preferences preferences = NbPreferences.forModule(FileChooserUtils.class);

    /**
     * Key shared by the session, disk image, memory image, CSV, sample-CSV and VHD choosers, so
     * picking a file in any of them changes where all the others start.
     */
    final private static String LAST_PREF = "LastPath";
    /**
     * Separate key for export dialogs, so saving output somewhere does not move the folder that
     * import dialogs open in.
     */
    final private static String EXPORT_LAST_PREF = "ExportLastPath";

    final private static FileChooser.ExtensionFilter ALL_EXTENSION_FILTER = new FileChooser.ExtensionFilter("All Files", "*.*");
    /**
     * Besides plain JSON, this also lists split, gzipped and encrypted variants, so under the
     * default selection in the session dialogs these files stay visible and overlap the gzip and
     * encrypted filters below.
     */
    final private static FileChooser.ExtensionFilter JSON_EXTENSION_FILTER =
            new FileChooser.ExtensionFilter("JSON Files", "*.json", "*.json_0", "*.json_1", "*.json.gz", "*.json.gzip", "*.enc");
    /**
     * Unlike the JSON filter's *.json.gz, these patterns match any gzip file regardless of the
     * name before the extension.
     */
    final private static FileChooser.ExtensionFilter GZIP_EXTENSION_FILTER =
            new FileChooser.ExtensionFilter("Gzipped JSON Files", "*.gz", "*.gzip");
    final private static FileChooser.ExtensionFilter ENCRYPTED_EXTENSION_FILTER =
            new FileChooser.ExtensionFilter("Encrypted JSON Files", "*.enc");
    final private static FileChooser.ExtensionFilter RAW_IMAGE_FILTER =
            new FileChooser.ExtensionFilter("Raw Images", "*.img", "*.dd", "*.001", "*.aa", "*.raw", "*.bin");
    final private static FileChooser.ExtensionFilter ENCASE_FILTER =
            new FileChooser.ExtensionFilter("EnCase Images", "*.e01" );
    final private static FileChooser.ExtensionFilter SUPPORTED_IMAGE_FILTER =
            new FileChooser.ExtensionFilter("Supported Images", "*.e01", "*.img", "*.dd", "*.001", "*.aa", "*.raw", "*.bin", "*.vhd", "*.vmdk");
    /**
     * Overlaps the disk image filters on *.img, *.bin and *.raw, so the same raw file can be
     * offered as either a disk or a memory image.
     */
    final private static FileChooser.ExtensionFilter SUPPORTED_MEM_IMAGE_FILTER =
            new FileChooser.ExtensionFilter("Supported Memory Images", "*.mem", "*.aff4", "*.dmp", "*.vmem", "*.hpak", "*.E01", "*.img", "*.bin", "*.raw");

    final private static FileChooser.ExtensionFilter LICENSE_FILTER = new FileChooser.ExtensionFilter("License Files", "*.l4j");
    final private static FileChooser.ExtensionFilter PICTURE_FILTER = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.png", "*.gif");
    final private static FileChooser.ExtensionFilter VHD_FILTER = new FileChooser.ExtensionFilter("VHD files", "*.vhd");

    /**
     * List order is the order shown in the dialog's filter drop-down; All Files comes first here
     * but last in the memory list, and the pre-selected filter is set separately by each chooser.
     */
    final private static List<FileChooser.ExtensionFilter> DISK_IMAGE_FILTERS = Arrays.asList(ALL_EXTENSION_FILTER, SUPPORTED_IMAGE_FILTER, RAW_IMAGE_FILTER, ENCASE_FILTER);
    final private static List<FileChooser.ExtensionFilter> SESSION_FILE_FILTERS = Arrays.asList(ALL_EXTENSION_FILTER, JSON_EXTENSION_FILTER, GZIP_EXTENSION_FILTER, ENCRYPTED_EXTENSION_FILTER);
    final private static List<FileChooser.ExtensionFilter> MEMORY_IMAGE_FILTERS = Arrays.asList(SUPPORTED_MEM_IMAGE_FILTER, ALL_EXTENSION_FILTER);

    public static FileChooser.ExtensionFilter getAllFilter() {
        return ALL_EXTENSION_FILTER;
    }
    public static FileChooser.ExtensionFilter getJsonFilter() {
        return JSON_EXTENSION_FILTER;
    }
    
    public static FileChooser.ExtensionFilter getRawImageFilter() {
        return RAW_IMAGE_FILTER;
    }
    public static FileChooser.ExtensionFilter getENCaseFilter() {
        return ENCASE_FILTER;
    }
    public static FileChooser.ExtensionFilter getSupportedImagesFilter() {
        return SUPPORTED_IMAGE_FILTER;
    }
    public static FileChooser.ExtensionFilter getVHDFilter() {
        return VHD_FILTER;
    }

    /**
     * Returns the shared fixed-size list itself; replacing an element through it would change the
     * filters of every later disk image dialog.
     */
    public static Collection<FileChooser.ExtensionFilter> getDiskImageFilters() {
        return DISK_IMAGE_FILTERS;
    }

    public static Collection<FileChooser.ExtensionFilter> getSessionFileFilters() {
        return SESSION_FILE_FILTERS;
    }

    /**
     * Private constructor prevents instantiation of this static helper class.
     */
    private FileChooserUtils() {
    }

    /**
     * Shows a file chooser with Session File focused
     * @param owner window
     * @return the chosen JSON file.
     */
    public static File showSessionFileChooser(Window owner) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose a Session File");
        // setAll replaces any filters, and the selected filter set next must be one of this list
        // to appear as the active choice.
        fileChooser.getExtensionFilters().setAll(getSessionFileFilters());
        fileChooser.setSelectedExtensionFilter(getJsonFilter());
        // A stored path that no longer exists is skipped, so the dialog falls back to its own
        // default folder instead of being pointed at a missing directory.
        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if(lastDir.exists()){
                fileChooser.setInitialDirectory(lastDir);
            }
        } 
   
        File jsonFile = fileChooser.showOpenDialog(owner);
        if (jsonFile != null) {
            // Stores the folder containing the chosen file, not the file, so the next import
            // dialog opens beside it.
            preferences.put(LAST_PREF, jsonFile.getParent());
        }
        return jsonFile;
    }
    
    /**
     * Keeps no preference; the caller decides the start folder, and a null file leaves the
     * dialog's default.
     */
    public static File showCollectionDirectoryChooser(Window owner, File file){
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        if(file != null){
            directoryChooser.setInitialDirectory(file);
        }
        directoryChooser.setTitle("Choose a directory");
        File selectedDir = directoryChooser.showDialog(owner);
        return selectedDir; 
    }

    /**
     * Shows a file chooser with Disk Image focused
     * @param owner window
     * @return the chosen Disk Image file.
     */
    public static File showDiskImageChooser(Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a Disk Image");
        chooser.getExtensionFilters().setAll(getDiskImageFilters());
        // Pre-selects the combined supported-images filter so E01, raw, VHD and VMDK images are
        // all visible at once.
        chooser.setSelectedExtensionFilter(getSupportedImagesFilter());
        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if(lastDir.exists()){
                chooser.setInitialDirectory(lastDir);
            }
        }
        File imageFile = chooser.showOpenDialog(owner);
        if (imageFile != null) {
            preferences.put(LAST_PREF, imageFile.getParent());
        }
        return imageFile;
    }

    /**
     * Shows a file chooser with Memory Image focused.
     * @param owner window
     * @return the chosen Memory Image file.
     */
    public static File showMemoryImageChooser(Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a Memory Image");
        chooser.getExtensionFilters().setAll(MEMORY_IMAGE_FILTERS);
        chooser.setSelectedExtensionFilter(SUPPORTED_MEM_IMAGE_FILTER);
        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if(lastDir.exists()){
                chooser.setInitialDirectory(lastDir);
            }
        }
        File imageFile = chooser.showOpenDialog(owner);
        if (imageFile != null) {
            preferences.put(LAST_PREF, imageFile.getParent());
        }
        return imageFile;
    }

    /**
     * Shows the CSV file selector window
     *
     * @param owner window
     * @return the chosen .csv file.
     */
    public static File showWatchlistCSVChooser(Window owner) {
        // No extension filter is installed, so despite the title every file type is selectable and
        // nothing enforces a .csv extension.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a CSV file");

        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if(lastDir.exists()){
                chooser.setInitialDirectory(lastDir);
            }
        }

        File csvFile = chooser.showOpenDialog(owner);
        if (csvFile != null) {
            preferences.put(LAST_PREF, csvFile.getParent());
        }
        return csvFile;
    }

    public static File showImportCSVSampleChooser(Window owner) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose a folder to save the sample CSV file in");

        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if (lastDir.exists()) {
                chooser.setInitialDirectory(lastDir);
            }
        }

        File csvDir = chooser.showDialog(owner);
        if (csvDir != null) {
            // Stores the chosen folder itself rather than its parent, so the import dialogs
            // sharing this key next start inside that folder.
            preferences.put(LAST_PREF, csvDir.getAbsolutePath());
        }
        return csvDir;
    }

    /**
     * Shows the license file selector window
     *
     * @param owner window
     * @return the chosen license file.
     */
    public static File showLicenseXMLChooser(Window owner) {
        // No remembered directory is read or written, and the single filter limits the listing to
        // .l4j files.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a License File");
        chooser.getExtensionFilters().setAll(LICENSE_FILTER);
        chooser.setSelectedExtensionFilter(LICENSE_FILTER);

        File licenseFile = chooser.showOpenDialog(owner);
        return licenseFile;
    }
    
    /**
     * Shows a directory chooser
     *
     * @param owner window
     * @return the chosen directory.
     */
    public static File showDirectoryChooser(Window owner) {
        // Neither starts in nor records a remembered location, so it always opens at the dialog's
        // default folder.
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose a directory to save file.");
        
        File selectedDir = directoryChooser.showDialog(owner);
        return selectedDir;
    }
    
    /**
     * Shows JSON files
     *
     * @param owner window
     * @param chooserTitle String title for chooser
     * @return the chosen JSON file.
     */
    public static File showJsonFileChooser(Window owner, String chooserTitle) {
        // Same filters and default selection as the session chooser, but with a caller-supplied
        // title and no remembered directory.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(chooserTitle);
        fileChooser.getExtensionFilters().setAll(getSessionFileFilters());
        fileChooser.setSelectedExtensionFilter(getJsonFilter());
   
        File jsonFile = fileChooser.showOpenDialog(owner);

        return jsonFile;
    }

    /**
     * Shows a png/jpg/gif selector window
     *
     * @param owner window
     * @return the chosen PNG, JPG, or GIF file.
     */
    public static File showPictureChooser(Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose an image file");
        chooser.getExtensionFilters().setAll(PICTURE_FILTER);
        chooser.setSelectedExtensionFilter(PICTURE_FILTER);

        File imageFile = chooser.showOpenDialog(owner);
        return imageFile;
    }

    /**
     * Shows a VHD selector window
     *
     * @param owner window
     * @return the chosen VHD image.
     */
    public static File showVHDChooser(Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a VHD");
        chooser.getExtensionFilters().setAll(getVHDFilter());
        chooser.setSelectedExtensionFilter(getVHDFilter());

        if (preferences.get(LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(LAST_PREF, null));
            if (lastDir.exists()) {
                chooser.setInitialDirectory(lastDir);
            }
        }

        File vhdFile = chooser.showOpenDialog(owner);
        if (vhdFile != null) {
            preferences.put(LAST_PREF, vhdFile.getParent());
        }
        return vhdFile;
    }

    /**
     * Shows a directory chooser
     *
     * @param owner window
     * @param preference Name for preference by last used.
     * 
     * @return the chosen directory.
     */
    public static File logicalDirectoryChooser(Window owner, String preference){
        // The caller picks the preference key, so each feature using this method can keep its own
        // remembered location apart from the shared import and export keys.
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose a directory");
        
        // Stored value is the parent of the last pick; choosing /cases/a stores /cases, so the
        // next dialog opens one level up, ready for picking a sibling folder.
        if (preferences.get(preference, null) != null) {
            File lastDir = new File(preferences.get(preference, null));
            if(lastDir.exists()){
                directoryChooser.setInitialDirectory(lastDir);
            }
        }
        
        File selectedDir = directoryChooser.showDialog(owner);
        // A filesystem root such as / has no parent, and Preferences.put rejects a null value with
        // NullPointerException, so that case is not recorded.
        if (selectedDir != null && selectedDir.getParent() != null)
            preferences.put(preference, selectedDir.getParent());
        return selectedDir; 
    }

    /**
     * Shows a save file chooser
     *
     * @param owner window
     * @param initialFileName Initial file name for suggestion.
     *
     * @return the chosen file.
     */
    public static File showExportFileChooser(Window owner, String initialFileName) {
        FileChooser fileChooser = new FileChooser();
        // Sets no title and no filters, so any name and extension the user types is accepted as
        // the save target.
        fileChooser.setInitialFileName(initialFileName);
        // Start in the last used export directory
        if (preferences.get(EXPORT_LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(EXPORT_LAST_PREF, null));
            if(lastDir.exists()) {
                fileChooser.setInitialDirectory(lastDir);
            }
        }
        File exportedFile = fileChooser.showSaveDialog(owner);
        if (exportedFile != null) {
            // Records the folder the file will be saved into, not the file, under the export key.
            preferences.put(EXPORT_LAST_PREF, exportedFile.getParent());
        }
        return exportedFile;
    }

    /**
     * Shows a file chooser with zip file filter.
     *
     * @param owner window
     * @param initialFileName Initial file name for suggestion.
     *
     * @return the chosen file.
     */
    public static File showExportZipFileChooser(Window owner, String initialFileName) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialFileName(initialFileName);
        // Adds a zip filter to the dialog's filter list; unlike the open choosers, no filter is
        // explicitly pre-selected here.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Zip file", "*.zip"));
        // Start in the last used export directory
        if (preferences.get(EXPORT_LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(EXPORT_LAST_PREF, null));
            if(lastDir.exists()) {
                fileChooser.setInitialDirectory(lastDir);
            }
        }
        // The save dialog here is shown with a null owner, so it is not attached to the window
        // passed in.
        File exportedFile = fileChooser.showSaveDialog(null);
        if (exportedFile != null) {
            preferences.put(EXPORT_LAST_PREF, exportedFile.getParent());
        }
        return exportedFile;
    }

    public static File showExportDirectoryChooser(Window owner) {
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose a directory for extracted source files.");

        if (preferences.get(EXPORT_LAST_PREF, null) != null) {
            File lastDir = new File(preferences.get(EXPORT_LAST_PREF, null));
            if (lastDir.exists()) {
                directoryChooser.setInitialDirectory(lastDir);
            }
        }

        File selectedDir = directoryChooser.showDialog(owner);
        if (selectedDir != null)
            preferences.put(EXPORT_LAST_PREF, selectedDir.getPath());
        return selectedDir;
    }
}
