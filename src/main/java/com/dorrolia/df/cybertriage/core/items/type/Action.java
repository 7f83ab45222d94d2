package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an action item, either an execution or a file transfer.
 */
public class Action implements WithArguments, Comparable<Action> {

    /**
     * The type of action - execute, or transfer.
     */
    private final ActionType actionType;
    /**
     * Path of the executable for Execute action type.
     */
    private final String path;
    /**
     * Arguments for an Execute action.
     */
    private final Optional<String> arguments;
    /**
     * Script text of the action.
     */
    private final Optional<String> scriptText;
    /**
     * Destination path for a Transfer action.
     */
    private final Optional<String> destPath;
    /**
    * Source path for a Transfer action.
    */
    private final Optional<String> sourcePath;
    /**
     * Temporary used path for a Transfer action.
     */
    private final Optional<String> tempPath;
    /**
     * Collection object to which the Action item belongs to.
     */
    private Collection session;

    public ActionType getActionType() {
        return actionType;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return FileUtils.splitPath(getPath()).getLeft();
    }

    /**
     * Get the CTFile record associated with the Action item.
     *
     * This works by looking up the file records by path and find
     * the first instance of a record that is not marked as deleted.
     * @return File object
     */
    public Optional<CTFile> getCorrelatedFile() {
        // Correlation needs session, which only the two-argument constructor sets; with the
        // one-argument constructor this throws. The path is lowercased before the cache lookup,
        // and the first record not marked deleted wins.
        if (actionType == ActionType.EXECUTE && StringUtils.isNotBlank(path)) {
            return CachedSessionItems.getFilesByPath(session.getCollectionId(), path.toLowerCase()).stream()
                    .filter(f -> false == f.isDeleted()).findFirst();
        } else if (actionType == ActionType.TRANSFER) {
            /**
             * Choose in the order the path to correlate - DestinationPath first else TempPath.
             */
            Optional<String> filePathToReturn = Optional.empty();
            // The destination path is preferred, and the temp path is used only when the
            // destination is absent or blank. The source path is never used for correlation.
            if (destPath.isPresent() && StringUtils.isNotBlank(destPath.get())) {
                filePathToReturn = destPath;
            } else if (tempPath.isPresent() && StringUtils.isNotBlank(tempPath.get())) {
                filePathToReturn = tempPath;
            }
            if (filePathToReturn.isPresent()) {
                return CachedSessionItems.getFilesByPath(session.getCollectionId(),
                        filePathToReturn.get().toLowerCase()).stream()
                        .filter(f -> false == f.isDeleted()).findFirst();
            }
        }
        // Reached for an EXECUTE action with a blank path, or a TRANSFER action whose destination
        // and temp paths are both absent or blank.
        return Optional.empty();
    }

    /**
     * Get list of files correlated based on all paths in the Action item.
     * @return list of correlated CTFile items.
     */
    public List<CTFile> getCorrelatedFiles() {
        // A TRANSFER action yields at most two files, destination first and then temp. Duplicates
        // are not removed, so if both paths resolve to the same record it appears twice.
        List<CTFile> correlatedFiles = new ArrayList<>();
        if (actionType == ActionType.EXECUTE && StringUtils.isNotBlank(path)) {
            CachedSessionItems.getFilesByPath(session.getCollectionId(), path.toLowerCase()).stream()
                    .filter(f -> false == f.isDeleted()).findFirst().ifPresent(f -> correlatedFiles.add(f));
        } else if (actionType == ActionType.TRANSFER) {
            if (destPath.isPresent() && StringUtils.isNotBlank(destPath.get())) {
                CachedSessionItems.getFilesByPath(session.getCollectionId(), destPath.get().toLowerCase()).stream()
                        .filter(f -> false == f.isDeleted()).findFirst().ifPresent(f -> correlatedFiles.add(f));
            }
            if (tempPath.isPresent() && StringUtils.isNotBlank(tempPath.get())) {
                CachedSessionItems.getFilesByPath(session.getCollectionId(), tempPath.get().toLowerCase()).stream()
                        .filter(f -> false == f.isDeleted()).findFirst().ifPresent(f -> correlatedFiles.add(f));
            }
        }
        return correlatedFiles;
    }

    /**
     * Get the scanned status of the file correlated with the Action item.
     *
     * @return the ScanStatus, or FILE_RECORD_NOT_FOUND if no file is correlated
     */
    public ScanStatus getFileScannedStatus() {
        // Only the single preferred file counts here, the destination before the temp file, even
        // when getCorrelatedFiles would return two.
        Optional<CTFile> file = getCorrelatedFile();

        if (file.isPresent()) {
            return file.get().getFileScannedStatus();
        } else {
            return ScanStatus.FILE_RECORD_NOT_FOUND;
        }
    }

    /**
     * Constructor
     *
     * @param inputMap input parameters and values as map
     * @param collection collection the item belongs to
     */
    public Action(@Nonnull Map<String, Object> inputMap, @Nonnull Collection collection) {
        // this(inputMap) must run first, so session can only be assigned afterwards.
        this(inputMap);
        session = collection;
    }

    /**
     * Constructor
     *
     * @param properties input parameters and values as map
     */
    public Action(@Nonnull Map<String, Object> properties) {
        Objects.requireNonNull(properties, "Action constructor requires non-null properties");
        // A missing type defaults to "Execute", and stringToEnum also maps null or unknown labels
        // to EXECUTE. A non-String value throws ClassCastException.
        actionType = ActionType.stringToEnum(
                (String) properties.getOrDefault(FieldName.ACTION_TYPE.toString(), "Execute"));
        // A missing PATH becomes "", but a key explicitly mapped to null still yields null.
        path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        // Absent keys and null values both become Optional.empty().
        scriptText = Optional.ofNullable((String) properties.get(FieldName.SCRIPT_TEXT.toString()));
        arguments = Optional.ofNullable((String) properties.get(FieldName.ARGUMENTS.toString()));
        destPath = Optional.ofNullable((String) properties.get(FieldName.DESTINATION_PATH.toString()));
        sourcePath = Optional.ofNullable((String) properties.get(FieldName.SOURCE_PATH.toString()));
        tempPath = Optional.ofNullable((String) properties.get(FieldName.TEMP_PATH.toString()));
    }

    /**
     * Get a map object with all object values.
     *
     * @return plain old Java object map
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the key order: type, path, then the optional fields. Absent
        // optionals are left out, so passing the map back to the constructor restores the same
        // empties.
        HashMap<String, Object> objectMap = new LinkedHashMap<>();
        objectMap.put(FieldName.ACTION_TYPE.toString(), getActionType().toString());
        objectMap.put(FieldName.PATH.toString(), getPath());
        getArguments().ifPresent(args -> objectMap.put(FieldName.ARGUMENTS.toString(), args));
        getScriptText().ifPresent(scr -> objectMap.put(FieldName.SCRIPT_TEXT.toString(), scr));
        getSourcePath().ifPresent(scr -> objectMap.put(FieldName.SOURCE_PATH.toString(), scr));
        getDestinationPath().ifPresent(scr -> objectMap.put(FieldName.DESTINATION_PATH.toString(), scr));
        getTempPath().ifPresent(scr -> objectMap.put(FieldName.TEMP_PATH.toString(), scr));
        return objectMap;
    }

    @Override
    public Optional<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        String dispString;
        if (actionType == ActionType.TRANSFER) {
            List<String> displayPaths = new ArrayList<>();
            // Parts are listed in the order source, temp, destination. Each part starts with a
            // space, so the label is followed by two spaces; with no paths the result is "Transfer
            // ".
            if (sourcePath.isPresent() && Objects.nonNull(sourcePath.get())) {
                displayPaths.add(String.format(" %s: %s", FieldName.SOURCE_PATH.getDisplayName(), sourcePath.get()));
            }
            if (tempPath.isPresent() && Objects.nonNull(tempPath.get())) {
                displayPaths.add(String.format(" %s: %s", FieldName.TEMP_PATH.getDisplayName(), tempPath.get()));
            }
            if (destPath.isPresent() && Objects.nonNull(destPath.get())) {
                displayPaths.add(String.format(" %s: %s", FieldName.DESTINATION_PATH.getDisplayName(), destPath.get()));
            }
            dispString = String.join(", ", displayPaths);
        } else {
            // For example, path "C:\a.exe" with arguments "-q" gives "Execute C:\a.exe -q".
            // Without arguments a trailing space remains.
            dispString = path + " " + (arguments.isPresent() ? arguments.get() : "");
        }
        return actionType.toString() + " " + dispString;
    }

    /**
     * Comparator for action items by comparing the string forms.
     * 
     * @param other the other Action object to compare.
     * @return the integer for comparison.
     */
    @Override
    public int compareTo(Action other) {
        // Ordering is case-sensitive on the display text, so EXECUTE items sort before TRANSFER
        // items. The session is ignored, and two actions with identical text compare as 0.
        return this.toString().compareTo(other.toString());
    }

    /**
     * Return the script text, if present.
     *
     * @return scriptText
     */
    public Optional<String> getScriptText() {
        return scriptText;
    }

    /**
     * Possible values of source path as an Optional.
     *
     * @return sourcePath the source path string for the Action item, wrapped.
     */
    public Optional<String> getSourcePath() {
        return sourcePath;
    }

    /**
     * Possible values of destination path as an Optional.
     *
     * @return the destination path string for the Action item, wrapped.
     */
    public Optional<String> getDestinationPath() {
        return destPath;
    }

    /**
     * Possible values of Temporary path as an Optional.
     *
     * @return the temporary path string for the Action item, wrapped.
     */
    public Optional<String> getTempPath() {
        return tempPath;
    }

    /**
     * Enum for the Action type of values.
     */
    public enum ActionType {
        EXECUTE("Execute"),
        TRANSFER("Transfer");

        private final String label;

        ActionType(String name) {
            label = name;
        }

        @Override
        public String toString() {
            // toMap writes this label and stringToEnum reads it back, so changing a label changes
            // the stored value.
            return label;
        }

        /**
         * The match is case-insensitive, so "transfer" also gives TRANSFER. Null and unrecognised
         * input never fail; they yield EXECUTE.
         */
        public static ActionType stringToEnum(String s) {
            return Arrays.stream(ActionType.values())
                    .filter(val -> val.toString().equalsIgnoreCase(s))
                    .findFirst()
                    .orElse(ActionType.EXECUTE);
        }
    }

}
