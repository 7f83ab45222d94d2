// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * A file or directory (row of tsk_files). The parent path has a leading and a trailing slash
 * ("/Windows/System32/"); the root directory of a file system has an empty name.
 */
public abstract class AbstractFile extends Content {

    private final long dataSourceObjectId;
    private final long fileSystemId;
    private final String name;
    private final String parentPath;
    private final long size;
    private final long crtime;
    private final int dirFlags;
    private final int metaFlags;
    private final TskData.TSK_FS_META_TYPE_ENUM metaType;
    private final String md5Hash;
    private final String sha1Hash;
    private final String sha256Hash;
    private final String mimeType;
    private final String ownerUid;
    private final Long osAccountObjectId;

    AbstractFile(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs.getLong("obj_id"));
        dataSourceObjectId = rs.getLong("data_source_obj_id");
        fileSystemId = rs.getLong("fs_obj_id");
        name = rs.getString("name");
        parentPath = rs.getString("parent_path");
        size = rs.getLong("size");
        crtime = rs.getLong("crtime");
        dirFlags = rs.getInt("dir_flags");
        metaFlags = rs.getInt("meta_flags");
        metaType = TskData.TSK_FS_META_TYPE_ENUM.valueOf(rs.getInt("meta_type"));
        md5Hash = rs.getString("md5");
        sha1Hash = rs.getString("sha1");
        sha256Hash = rs.getString("sha256");
        mimeType = rs.getString("mime_type");
        ownerUid = rs.getString("owner_uid");
        osAccountObjectId = SleuthkitCase.getLongOrNull(rs, "os_account_obj_id");
    }

    /**
     * A directory or a file object for a tsk_files row.
     */
    static AbstractFile fromRow(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        return rs.getInt("meta_type") == TskData.TSK_FS_META_TYPE_ENUM.TSK_FS_META_TYPE_DIR.getValue()
                ? new Directory(sleuthkitCase, rs) : new File(sleuthkitCase, rs);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getParentPath() {
        return parentPath;
    }

    public long getSize() {
        return size;
    }

    public long getDataSourceObjectId() {
        return dataSourceObjectId;
    }

    public long getFileSystemId() {
        return fileSystemId;
    }

    /**
     * Creation time in seconds since the epoch.
     */
    public long getCrtime() {
        return crtime;
    }

    public TskData.TSK_FS_META_TYPE_ENUM getMetaType() {
        return metaType;
    }

    public boolean isFile() {
        return metaType == TskData.TSK_FS_META_TYPE_ENUM.TSK_FS_META_TYPE_REG;
    }

    public boolean isDirNameFlagSet(TskData.TSK_FS_NAME_FLAG_ENUM flag) {
        return dirFlags == flag.getValue();
    }

    public boolean isMetaFlagSet(TskData.TSK_FS_META_FLAG_ENUM flag) {
        // The whole stored flag value must equal the one flag, so a row with several meta flags
        // set (for example allocated and used together) matches none of them here; the library's
        // file instead keeps a set of meta flags and checks whether that set contains the flag.
        return metaFlags == flag.getValue();
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public String getSha1Hash() {
        return sha1Hash;
    }

    public String getSha256Hash() {
        return sha256Hash;
    }

    public String getMIMEType() {
        return mimeType;
    }

    /**
     * The owner's SID, if the collection reported one.
     */
    public Optional<String> getOwnerUid() {
        return Optional.ofNullable(ownerUid);
    }

    public Optional<Long> getOsAccountObjectId() {
        return Optional.ofNullable(osAccountObjectId);
    }

    /**
     * The extra attributes stored with the file.
     */
    public List<Attribute> getAttributes() throws TskCoreException {
        Blackboard blackboard = getSleuthkitCase().getBlackboard();
        return getSleuthkitCase().read(connection -> SleuthkitCase.query(connection,
                "SELECT * FROM tsk_file_attributes WHERE obj_id = ? ORDER BY id",
                rs -> new Attribute(blackboard.getAttributeType(rs.getInt("attribute_type_id")), rs), getId()));
    }
}
