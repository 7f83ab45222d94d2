// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * Enumerations stored in the case database: the database kind and the image, volume and file
 * system codes. Values are the integers written to the tables.
 */
public class TskData {

    private TskData() {
    }

    /**
     * Kind of database a case lives in.
     */
    public enum DbType {
        SQLITE,
        POSTGRESQL
    }

    /**
     * Image kind; the project only adds single-file raw images (a collection has no image file).
     */
    public enum TSK_IMG_TYPE_ENUM {
        TSK_IMG_TYPE_RAW_SING(1);

        private final int value;

        TSK_IMG_TYPE_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * File attribute kind; collected files carry no file system attribute.
     */
    public enum TSK_FS_ATTR_TYPE_ENUM {
        TSK_FS_ATTR_TYPE_NOT_FOUND(0);

        private final int value;

        TSK_FS_ATTR_TYPE_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Allocation state of a file's directory entry (tsk_files.dir_flags).
     */
    public enum TSK_FS_NAME_FLAG_ENUM {
        ALLOC(1),
        UNALLOC(2);

        private final int value;

        TSK_FS_NAME_FLAG_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Allocation state of a file's metadata (tsk_files.meta_flags).
     */
    public enum TSK_FS_META_FLAG_ENUM {
        ALLOC(1),
        UNALLOC(2);

        private final int value;

        TSK_FS_META_FLAG_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Metadata kind (tsk_files.meta_type); the project counts regular files with "meta_type = 1".
     */
    public enum TSK_FS_META_TYPE_ENUM {
        TSK_FS_META_TYPE_REG(1),
        TSK_FS_META_TYPE_DIR(2);

        private final int value;

        TSK_FS_META_TYPE_ENUM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code but 2, such as 0 or 3, gives TSK_FS_META_TYPE_REG in this stub, unlike the
         * library, whose valueOf throws IllegalArgumentException for a code it does not define.
         */
        static TSK_FS_META_TYPE_ENUM valueOf(int value) {
            return value == TSK_FS_META_TYPE_DIR.value ? TSK_FS_META_TYPE_DIR : TSK_FS_META_TYPE_REG;
        }
    }

    /**
     * File system kind, as the numeric code the collection tool reports; kept as is.
     */
    public static final class TSK_FS_TYPE_ENUM {

        private final int value;

        private TSK_FS_TYPE_ENUM(int value) {
            this.value = value;
        }

        /**
         * Each call makes a new object with no equals, so equal codes do not compare equal, unlike
         * the library's enum constants.
         */
        public static TSK_FS_TYPE_ENUM valueOf(int value) {
            return new TSK_FS_TYPE_ENUM(value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Volume system kind, as the numeric code the collection tool reports; kept as is.
     */
    public static final class TSK_VS_TYPE_ENUM {

        private final long value;

        private TSK_VS_TYPE_ENUM(long value) {
            this.value = value;
        }

        public static TSK_VS_TYPE_ENUM valueOf(long value) {
            return new TSK_VS_TYPE_ENUM(value);
        }

        public long getValue() {
            return value;
        }
    }
}
