/*
 * Part of the collection tool stand-in (see CollectionTool): the files and folders of a folder (--logical_dir,
 * --kape on a folder) or of a disk image or device (--image, --local_disk, --kape on a VHD), read with the
 * sleuthkit programs img_stat, mmls, fsstat, fls and icat, each sent as a file item (Windows programs marked
 * with their MIME type) with its content compressed with zlib and then base64 encoded, unless
 * --skip_file_contents. With --collect_file only that file is sent.
 */
package com.dorrolia.df.cybertriage.stubs.collectiontool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

final class FileSources {

    /**
     * sleuthkit's file system type numbers (TSK_FS_TYPE_ENUM) of the types fsstat names; a folder is "logical".
     */
    private static final Map<String, Integer> FS_TYPES = Map.of("NTFS", 0x01, "FAT12", 0x02, "FAT16", 0x04,
            "FAT32", 0x08, "exFAT", 0x0A, "Ext2", 0x80, "Ext3", 0x100, "Ext4", 0x2000, "ISO9660", 0x800);
    private static final int LOGICAL_FS = 0x20000;
    private static final Pattern PARTITION = Pattern.compile("^\\d+:\\s+\\d+:\\d+\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+.*$");

    private final CollectionTool.JsonOut json;
    private final boolean skipContent;
    /**
     * Lower-case path of the one file to send, or null for all of them.
     */
    private final String wanted;

    FileSources(CollectionTool.JsonOut json, boolean skipContent, String wanted) {
        this.json = json;
        this.skipContent = skipContent;
        this.wanted = wanted == null ? null : wanted.replace('\\', '/').toLowerCase(Locale.ENGLISH);
    }

    void sendFolder(Path root) throws IOException, InterruptedException {
        long rootInode = ((Number) Files.getAttribute(root, "unix:ino")).longValue();
        fileSystem(0, LOGICAL_FS, 4096, 0, rootInode, rootInode, rootInode, root.toString());
        json.progress("Reading " + root, "ALL_FILES_STARTED");
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                Map<String, Object> a = Files.readAttributes(path, "unix:*", LinkOption.NOFOLLOW_LINKS);
                Path relative = root.relativize(path);
                String parent = relative.getParent() == null ? "/" : "/" + relative.getParent().toString().replace('\\', '/') + "/";
                boolean dir = (Boolean) a.get("isDirectory");
                Map<String, Object> file = file(parent, path.getFileName().toString(), dir, ((Number) a.get("ino")).longValue(), 0,
                        (Long) a.get("size"), millis(a.get("creationTime")), millis(a.get("lastModifiedTime")),
                        millis(a.get("lastAccessTime")), millis(a.get("ctime")), false);
                if (file != null) {
                    send(file, (Boolean) a.get("isRegularFile"), () -> Files.readAllBytes(path));
                }
            }
        }
        json.progress("Read " + root, "ALL_FILES_COMPLETED");
    }

    void sendImage(String image) throws IOException, InterruptedException {
        long sectorSize = 512;
        for (String line : run("img_stat", image)) {
            if (line.startsWith("Sector size:")) {
                sectorSize = Long.parseLong(line.substring("Sector size:".length()).trim());
            } else if (line.startsWith("Size in bytes:")) {
                json.item("imageInfo", CollectionTool.map("type", "1", "size", line.substring("Size in bytes:".length()).trim(),
                        "sectorSize", String.valueOf(sectorSize)));
            }
        }
        // the file systems of the partitions mmls finds, or one at the start of an image without a partition table
        List<Long> starts = new ArrayList<>();
        try {
            for (String line : run("mmls", image)) {
                Matcher partition = PARTITION.matcher(line);
                if (partition.matches()) {
                    starts.add(Long.parseLong(partition.group(1)));
                }
            }
        } catch (IOException noPartitionTable) {
            starts.add(0L);
        }
        boolean found = false;
        for (long start : starts) {
            List<String> stat;
            try {
                stat = run("fsstat", "-o", String.valueOf(start), image);
            } catch (IOException noFileSystem) {
                continue;
            }
            found = true;
            long offset = start * sectorSize;
            sendFileSystem(stat, offset);
            json.progress("Reading the file system at sector " + start + " of " + image, "ALL_FILES_STARTED");
            for (String line : run("fls", "-r", "-m", "/", "-o", String.valueOf(start), image)) {
                // MD5|name|inode|mode|UID|GID|size|atime|mtime|ctime|crtime
                String[] f = line.split("\\|");
                String name = f[1];
                if (f.length < 11 || Character.toLowerCase(f[3].charAt(0)) == 'v' || name.startsWith("/$OrphanFiles")
                        || name.endsWith(" (Volume Label Entry)")) {
                    continue;
                }
                boolean deleted = name.endsWith(" (deleted)");
                name = deleted ? name.substring(0, name.length() - " (deleted)".length()) : name;
                int slash = name.lastIndexOf('/');
                String inode = f[2].split("-")[0];
                Map<String, Object> file = file(name.substring(0, slash + 1), name.substring(slash + 1), f[3].charAt(2) == 'd',
                        Long.parseLong(inode), offset, Long.parseLong(f[6]), Long.parseLong(f[10]) * 1000,
                        Long.parseLong(f[8]) * 1000, Long.parseLong(f[7]) * 1000, Long.parseLong(f[9]) * 1000, deleted);
                if (file != null) {
                    send(file, f[3].charAt(2) == 'r' && !deleted, () -> runBytes("icat", "-o", String.valueOf(start), image, inode));
                }
            }
        }
        if (!found) {
            json.item("error", CollectionTool.map("errTimestamp", Instant.now().toString(), "errSeverity", "CRITICAL",
                    "message", "No File Systems Found", "details", "No file system could be read in " + image));
        }
        json.progress("Read " + image, "ALL_FILES_COMPLETED");
    }

    private void sendFileSystem(List<String> stat, long offset) throws IOException {
        int type = 0;
        long blockSize = 512;
        long blockCount = 0;
        long first = 0;
        long last = 0;
        Long root = null;
        for (String line : stat) {
            String[] kv = line.split(":\\s*", 2);
            String value = kv.length == 2 ? kv[1].trim() : "";
            switch (kv[0]) {
                case "File System Type" -> type = FS_TYPES.getOrDefault(value, 0);
                case "Block Size", "Cluster Size" -> blockSize = Long.parseLong(value);
                case "Block Range", "Total Cluster Range" -> blockCount = end(value) - start(value) + 1;
                case "Range", "Inode Range" -> {
                    first = start(value);
                    last = end(value);
                }
                case "Root Directory" -> root = value.matches("\\d+") ? Long.valueOf(value) : root;
                default -> {
                }
            }
        }
        fileSystem(offset, type, blockSize, blockCount, root != null ? root : first, first, last, "");
    }

    private void fileSystem(long offset, int type, long blockSize, long blockCount, long root, long first, long last,
            String displayName) throws IOException {
        if (wanted == null) {
            json.item("fileSystem", CollectionTool.map("imgOffset", String.valueOf(offset), "type", String.valueOf(type),
                    "blockSize", String.valueOf(blockSize), "blockCount", String.valueOf(blockCount),
                    "rootInum", String.valueOf(root), "firstInum", String.valueOf(first), "lastInum", String.valueOf(last),
                    "displayName", displayName));
        }
    }

    /**
     * The file item without its content, or null when only another file is wanted.
     */
    private Map<String, Object> file(String parent, String name, boolean dir, long inode, long offset, long size,
            long created, long modified, long accessed, long changed, boolean deleted) {
        if (wanted != null && (dir || !(parent + name).toLowerCase(Locale.ENGLISH).equals(wanted))) {
            return null;
        }
        Map<String, Object> file = CollectionTool.map("path", parent, "fileName", name, "metaType", dir ? "Dir" : "Reg",
                "metaDataAddr", inode, "volumeOffset", offset, "attrID", 0, "fileSize", dir ? 0 : size,
                "dateCreated", created, "dateModified", modified, "dateAccessed", accessed, "dateChanged", changed);
        if (deleted) {
            file.put("isDeleted", "true");
        }
        return file;
    }

    private interface Content {
        byte[] read() throws IOException, InterruptedException;
    }

    /**
     * Sends the item with the content of a regular file: its MD5 hash, then its bytes compressed with zlib and
     * base64 encoded, the order in which the ingest reads them; with --skip_file_contents its MD5 hash alone.
     */
    private void send(Map<String, Object> file, boolean regular, Content content) throws IOException, InterruptedException {
        if (!regular) {
            file.put("fileContentStatus", "Dir".equals(file.get("metaType")) ? "NOT_REGULAR_FILE" : "NOT_ATTEMPTED");
        } else {
            byte[] data;
            try {
                data = content.read();
            } catch (IOException unreadable) {
                file.put("fileContentStatus", "READ_ERROR");
                json.item("file", file);
                return;
            }
            file.put("md5hash", md5(data));
            if (isPortableExecutable(data)) {
                file.put("fileMimeType", "application/vnd.microsoft.portable-executable");
            }
            if (skipContent && wanted == null) {
                file.put("fileContentStatus", "NOT_ATTEMPTED");
            } else {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (DeflaterOutputStream zlib = new DeflaterOutputStream(compressed)) {
                    zlib.write(data);
                }
                file.put("fileContentStatus", "COLLECTED");
                file.put("fileContentLength", compressed.size());
                file.put("fileContent", Base64.getEncoder().encodeToString(compressed.toByteArray()));
            }
        }
        json.item("file", file);
    }

    /**
     * Whether the bytes are a Windows program: the MZ header, whose field at 0x3C gives the offset of "PE\0\0".
     */
    private static boolean isPortableExecutable(byte[] data) {
        if (data.length < 0x40 || data[0] != 'M' || data[1] != 'Z') {
            return false;
        }
        int pe = ByteBuffer.wrap(data, 0x3C, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return pe >= 0 && pe <= data.length - 4 && new String(data, pe, 4, StandardCharsets.ISO_8859_1).equals("PE\0\0");
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static long millis(Object time) {
        return time == null ? 0 : ((FileTime) time).toMillis();
    }

    private static long start(String range) {
        return Long.parseLong(range.split("\\s*-\\s*")[0].trim());
    }

    private static long end(String range) {
        return Long.parseLong(range.split("\\s*-\\s*")[1].trim());
    }

    private static List<String> run(String... command) throws IOException, InterruptedException {
        return List.of(new String(runBytes(command), StandardCharsets.UTF_8).split("\n"));
    }

    /**
     * The standard output of a sleuthkit program; a program that fails gives an IOException with its message.
     */
    static byte[] runBytes(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.PIPE).start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + err.trim());
        }
        return out;
    }
}
