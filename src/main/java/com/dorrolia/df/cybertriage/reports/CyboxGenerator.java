/*
 * Turns threat items into CybOX 2 XML observables assembled from string templates, and writes them
 * either as one file per item or as a JSON array of base64-encoded entries. createObservable picks
 * a per-type builder by the item's runtime type. That builder returns the Properties XML, or empty
 * when required data is missing. createObservable then wraps it in Observable and Object elements
 * with a description and namespace declarations found by scanning the built XML. The file-based
 * builders share setUpFilePaths and may append a Related_Objects block for the item's source file
 * or registry key. String values placed in element text pass through escapeXml; the class keeps no
 * state besides its logger.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything here is static, so calls need no instance and no call order beyond the public entry
 * points.
 */
public class CyboxGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyboxGenerator.class);

    // Templates used to create xml
    private final static String OBSERVABLE_HEADER = "<cybox:Observable %s>\n";
    private final static String OBSERVABLE_FOOTER = "</cybox:Observable>\n";
    private final static String OBSERVABLE_DESCRIPTION = "  <cybox:Description>%s</cybox:Description>\n";
    private final static String OBJECT_HEADER = "  <cybox:Object>\n";
    private final static String OBJECT_FOOTER = "  </cybox:Object>\n";
    private final static String RELATED_OBJECT_HEADER = "    <cybox:Related_Objects>\n"
            + "     <cybox:Related_Object>\n";
    private final static String RELATED_OBJECT_FOOTER = "     </cybox:Related_Object>\n"
            + "    </cybox:Related_Objects>\n";

    /**
     * The base namespaces are always declared; createNamespaceString appends the per-object ones
     * below only when their prefix appears in the object XML.
     */
    private final static String XMLNS_GENERAL = "xmlns:cybox=\"http://cybox.mitre.org/cybox-2\" "
            + "xmlns:cyboxCommon=\"http://cybox.mitre.org/common-2\"";
    private final static String XMLNS_FILE = "xmlns:FileObj=\"http://cybox.mitre.org/objects#FileObject-2\"";
    private final static String XMLNS_PROCESS = "xmlns:ProcessObj=\"http://cybox.mitre.org/objects#ProcessObject-2\"";
    private final static String XMLNS_USER = "xmlns:UserAccountObj=\"http://cybox.mitre.org/objects#UserAccountObject-2\" "
            + "xmlns:WinUserAccountObj=\"http://cybox.mitre.org/objects#WinUserAccountObject-2\"";
    private final static String XMLNS_HOST = "xmlns:HostnameObj=\"http://cybox.mitre.org/objects#HostnameObject-2\"";
    private final static String XMLNS_REGISTRY = "xmlns:WinRegistryKeyObj=\"http://cybox.mitre.org/objects#WinRegistryKeyObject-2\"";

    /**
     * Each Properties header declares the xsi prefix on itself, so the xsi:type it carries
     * resolves without any outer declaration.
     */
    private final static String FILE_PROPERTIES_HEADER = "      <cybox:Properties "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"FileObj:FileObjectType\">\n";
    private final static String PROCESS_PROPERTIES_HEADER = "      <cybox:Properties "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ProcessObj:ProcessObjectType\">\n";
    private final static String HOST_PROPERTIES_HEADER = "      <cybox:Properties "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"HostnameObj:HostnameObjectType\">\n";
    private final static String USER_PROPERTIES_HEADER = "      <cybox:Properties "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"WinUserAccountObj:WindowsUserAccountObjectType\">\n";
    private final static String REGISTRY_PROPERTIES_HEADER = "      <cybox:Properties "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"WinRegistryKeyObj:WindowsRegistryKeyObjectType\">\n";
    private final static String PROPERTIES_FOOTER = "      </cybox:Properties>\n";

    private final static String FILE_PATH = "        <FileObj:File_Path>%s</FileObj:File_Path>\n";
    private final static String FILE_NAME = "        <FileObj:File_Name>%s</FileObj:File_Name>\n";
    private final static String FILE_FULL_PATH = "        <FileObj:Full_Path>%s</FileObj:Full_Path>\n";
    private final static String FILE_EXT = "        <FileObj:File_Extension>%s</FileObj:File_Extension>\n";
    private final static String FILE_USER_OWNER = "        <FileObj:User_Owner>%s</FileObj:User_Owner>\n";
    /**
     * Uses %d, so it must be given an integral value rather than a string; it is not passed
     * through escapeXml.
     */
    private final static String FILE_SIZE = "        <FileObj:Size_In_Bytes>%d</FileObj:Size_In_Bytes>\n";

    /**
     * The hash type is hard-coded as MD5, so only an MD5 digest belongs in this template.
     */
    private final static String FILE_HASH = "        <FileObj:Hashes>\n"
            + "          <cyboxCommon:Hash>\n"
            + "            <cyboxCommon:Type xsi:type=\"cyboxVocabs:HashNameVocab-1.0\">MD5</cyboxCommon:Type>\n"
            + "            <cyboxCommon:Simple_Hash_Value>%s</cyboxCommon:Simple_Hash_Value>\n"
            + "          </cyboxCommon:Hash>\n"
            + "        </FileObj:Hashes>\n";

    private final static String PROCESS_NAME = "        <ProcessObj:Name>%s</ProcessObj:Name>\n";
    private final static String PROCESS_USERNAME = "        <ProcessObj:Username>%s</ProcessObj:Username>\n";
    private final static String HOST_NAME = "        <HostnameObj:Hostname_Value>%s</HostnameObj:Hostname_Value>\n";
    private final static String USER_NAME = "        <UserAccountObj:Username>%s</UserAccountObj:Username>\n";
    private final static String USER_SID = "        <WinUserAccountObj:Security_ID>%s</WinUserAccountObj:Security_ID>\n";
    private final static String REGISTRY_KEY = "        <WinRegistryKeyObj:Key>%s</WinRegistryKeyObj:Key>\n";
    private final static String REGISTRY_HIVE = "        <WinRegistryKeyObj:Hive>%s</WinRegistryKeyObj:Hive>\n";
    /**
     * The header and footer wrap exactly one Value entry; createRegistryObject emits it only when
     * a value name is present.
     */
    private final static String REGISTRY_VALUE_HEADER = "        <WinRegistryKeyObj:Values>\n"
            + "          <WinRegistryKeyObj:Value>\n";
    private final static String REGISTRY_VALUE_FOOTER = "          </WinRegistryKeyObj:Value>\n"
            + "        </WinRegistryKeyObj:Values>\n";
    private final static String REGISTRY_NAME = "            <WinRegistryKeyObj:Name>%s</WinRegistryKeyObj:Name>\n";
    private final static String REGISTRY_DATA = "            <WinRegistryKeyObj:Data>%s</WinRegistryKeyObj:Data>\n";

    /**
     * Writes a json array containing cybox observables to the passed outputStream.
     *
     * @param threatItems - List of threat items to generate into cybox format.
     * @param out         - OutputStream to write cybox data to as a json structure.
     * @throws java.io.IOException
     */
    public static void writeCyBOXToOutputStream(List<ThreatItem> threatItems,
                                                OutputStream out) throws IOException {

        // A fresh mapper per call; the generator writes UTF-8 JSON straight to the caller's
        // stream, e.g. [{"file_name":"42_evil_exe","content":"PGN5Ym94..."}].
        ObjectMapper mapper = new ObjectMapper();
        JsonGenerator jg = mapper.getFactory().createGenerator(out, JsonEncoding.UTF8);

        jg.writeStartArray(); // Start array of cybox file objects

        for (ThreatItem threatItem : threatItems) {

            // Items whose builder returns empty are skipped without a log entry, so the array can
            // hold fewer entries than the input list.
            Optional<String> observable = createObservable(threatItem);
            if (observable.isPresent()) {
                String filename = makeCyboxOutputFilename(threatItem);
                // If encoding throws, content stays empty and the entry is still written, with its
                // file name and an empty content field.
                String content = "";
                try {
                    // base64 encode the cybox xml
                    content = Base64.encodeBase64String(observable.get().getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ex) {
                    LOGGER.error("Error while base64 encoding cybox observable", ex);
                }

                jg.writeStartObject();  // start cybox file object

                // Write the filename field
                jg.writeFieldName("file_name");
                jg.writeString(filename);

                // Write then content field
                jg.writeFieldName("content");
                jg.writeString(content);

                jg.writeEndObject();    // End cybox file object
            }
        }

        jg.writeEndArray(); // end array of cybox file objects

        jg.flush();
        // With Jackson's default settings, closing the generator also closes the underlying
        // stream, so the caller cannot write more to out afterwards.
        jg.close();
    }

    /**
     * Creates individual Cybox file and writes to disk.
     */
    public static String writeCybOXToFile(ThreatItem threatItem, Path outputDir) {

        // An empty string is the failure signal for every path through this method; only a
        // successful write returns the file name.
        if (outputDir == null) {
            LOGGER.error("No output directory supplied for CybOX generation.");
            return "";
        }

        // create directory if needed
        File outdir = new File(outputDir.toString());
        // The result of mkdirs is ignored; if the directory cannot be created, opening the
        // PrintWriter fails with FileNotFoundException, which is caught and logged below.
        outdir.mkdirs();

        // The name carries no extension and is computed before knowing whether an observable
        // exists; the file is only created when one does, and an existing file of that name is
        // truncated.
        String fileName = makeCyboxOutputFilename(threatItem);
        String fullPath = Paths.get(outputDir.toString(), fileName).toString();
        File outfile = new File(fullPath);

        Optional<String> obs = createObservable(threatItem);
        if (obs.isPresent()) {
            try (PrintWriter cyboxOut = new PrintWriter(outfile);) {
                // println appends a line separator after the closing Observable tag.
                cyboxOut.println(obs.get());
                return fileName;
            } catch (FileNotFoundException ex) {
                LOGGER.error("Unable to create CybOX output file " + outfile.toString());
            }
        }
        return "";
    }

    /**
     * Builds "<recordId>_<sanitized name>". Example: record 42 with name "C:/Windows/evil.exe"
     * keeps "/evil.exe" (the substring starts at the slash itself), which sanitizes to "_evil_exe"
     * and gives "42__evil_exe". A backslash path has no '/', so the whole name is kept, with its
     * backslashes turned into '_'.
     */
    protected static String makeCyboxOutputFilename(ThreatItem threatItem) {
        // Make filename with the recordId plus item as a prefix
        Long recordId = threatItem.getRecordId();

        String threatName = threatItem.getItemName();
        if (threatName.contains("/")) {
            threatName = threatName.substring(threatName.lastIndexOf("/"));
        }

        // Replace anything other than letters and digits with '_'
        threatName = threatName.replaceAll("[^A-Za-z0-9]", "_");

        return recordId + "_" + threatName;
    }

    /**
     * Can we make a CybOX structure from this item?
     */
    public static boolean canCreateObservable(ThreatItem threatItem) {

        return (threatItem instanceof CTFile
                || (threatItem instanceof CTProcessInstance && ((CTProcessInstance) threatItem).isRunningProcess())
                || threatItem instanceof CTProcessConfig
                || threatItem instanceof CTUser
                || threatItem instanceof CTHostAddress
                || threatItem instanceof CTConfig);

    }

    /**
     * The first matching instanceof branch decides the builder; an item matching none of them
     * yields empty.
     */
    private static Optional<String> createObservable(ThreatItem threatItem) {
        Optional<String> objectString = Optional.empty();

        if (threatItem instanceof CTFile) {
            objectString = createFileObject((CTFile) threatItem);
        } else if (threatItem instanceof CTProcessInstance) {
            objectString = createProcessObject((CTProcessInstance) threatItem);
        } else if (threatItem instanceof CTUser) {
            objectString = createUserObject((CTUser) threatItem);
        } else if (threatItem instanceof CTHostAddress) {
            objectString = createHostObject((CTHostAddress) threatItem);
        } else if (threatItem instanceof CTConfig) {
            objectString = createConfigItemObject((CTConfig) threatItem);
        } else if (threatItem instanceof CTProcessConfig) {
            objectString = createProcessConfigObject((CTProcessConfig) threatItem);
        }

        if (objectString.isPresent()) {
            // Matching is on raw text, so a Related_Objects block adds its own namespace, for
            // example WinRegistryKeyObj for a file whose source is a registry key. A value whose
            // text contains a prefix name also triggers that declaration.
            String xmlnsString = createNamespaceString(objectString.get());
            String observableString = String.format(OBSERVABLE_HEADER, xmlnsString);

            // Description is display name with type info
            String fullDescription = threatItem.getScore().getPriority().toString() + " threat : ";
            String typeDesc = "";

            // Without a subtype desc, use "Process" for processes and the object type name otherwise
            if (threatItem.getSubTypeDesc().isEmpty()) {
                if (threatItem instanceof CTProcessInstance) {
                    typeDesc = "Process";
                } else {
                    typeDesc = threatItem.getObjectType().getDisplayName();
                }
            } else {
                typeDesc = threatItem.getSubTypeDesc();
            }
            // The type label is dropped when the description already contains it, using a
            // case-sensitive match, so it does not appear twice.
            if (!ItemDescriptionAdapter.getItemCombinedDescription(threatItem).contains(typeDesc)) {
                fullDescription = fullDescription + typeDesc + " - ";
            }

            fullDescription = fullDescription + ItemDescriptionAdapter.getItemCombinedDescription(threatItem);
            observableString = observableString + String.format(OBSERVABLE_DESCRIPTION, escapeXml(fullDescription));

            observableString = observableString
                    + OBJECT_HEADER + objectString.get() + OBJECT_FOOTER
                    + OBSERVABLE_FOOTER;

            return Optional.of(observableString);
        }
        return Optional.empty();
    }

    /**
     * Produces a file object for the config's path, with the owner, followed by a related object
     * for where the item was found.
     */
    private static Optional<String> createProcessConfigObject(CTProcessConfig processConfig) {
        if (processConfig.getPath() == null) {
            return Optional.empty();        // This is a pretty vague object without a file path
        }

        String result = setUpFilePaths(processConfig.getPath());

        // Add Windows user owner
        if (processConfig.getUserID() != null && !processConfig.getUserID().isEmpty()) {
            result = result + String.format(FILE_USER_OWNER, escapeXml(processConfig.getUserID()));
        }

        // Related_Objects is appended after the Properties footer, so it becomes a sibling of
        // Properties inside cybox:Object.
        result = FILE_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;
        result = result + createRelatedObject(processConfig);
        return Optional.of(result);
    }

    private static Optional<String> createConfigItemObject(CTConfig config) {

        // A null subtype, and any subtype not listed below, produce no observable.
        if (null != config.getSubType()) {
            switch (config.getSubType()) {
                case STARTUP_PROGRAM: {

                    if (config.getPath() == null) {
                        return Optional.empty();        // This is a pretty vague object without a file path
                    }

                    String result = setUpFilePaths(config.getPath());

                    // Add Windows user owner
                    if (config.getUserID() != null && !config.getUserID().isEmpty()) {
                        result = result + String.format(FILE_USER_OWNER, escapeXml(config.getUserID()));
                    }

                    result = FILE_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;
                    result = result + createRelatedObject(config);
                    return Optional.of(result);
                }
                case SCHEDULED_TASK: {
                    // File object using the job file path
                    if (config.getPath() == null) {
                        return Optional.empty();        // This is a pretty vague object without a file path.
                    }

                    String result = setUpFilePaths(config.getPath());

                    result = FILE_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;
                    result = result + createRelatedObject(config);
                    return Optional.of(result);
                }
                // The hive comes from the source path and the key from the source key name, and
                // both are required. Unlike the other cases, no related object is added.
                case REGISTRY_ENTRY:
                    if (config.getSourceInfo().getPath().isPresent() && config.getSourceInfo().getKeyName().isPresent()) {

                        // assume name is keyname=data
                        Optional<String> keyName = Optional.empty();
                        Optional<String> keyData = Optional.empty();
                        // The value name and data are parsed from the item name at its first '=',
                        // so the data may itself contain '='. Example: "Run = C:/x.exe" gives the
                        // name "Run" and the data "C:/x.exe". A name without '=' gives a key-only
                        // object.
                        if (config.getName() != null && config.getName().contains("=")) {

                            String name = config.getName().substring(0, config.getName().indexOf("=")).trim();
                            keyName = Optional.of(name);

                            // Get rest of string
                            if (config.getName().indexOf("=") + 1 < config.getName().length()) {
                                String data = config.getName().substring(config.getName().indexOf("=") + 1).trim();
                                keyData = Optional.of(data);
                            }
                        }
                        return Optional.of(createRegistryObject(config.getSourceInfo().getPath().get(),
                                config.getSourceInfo().getKeyName().get(),
                                keyName,
                                keyData));
                    }
                    break;
                default:
                    break;
            }
        }
        return Optional.empty();
    }

    private static Optional<String> createUserObject(CTUser user) {
        // Either the ID or the SID is enough. Whichever is non-null is written, even if it is an
        // empty string.
        if (user.getUserID() == null && user.getUserSID() == null) {
            return Optional.empty();        // This is a pretty vague object without a user name
        }

        String result = "";
        if (user.getUserID() != null) {
            result = result + String.format(USER_NAME, escapeXml(user.getUserID()));
        }

        if (user.getUserSID() != null) {
            result = result + String.format(USER_SID, escapeXml(user.getUserSID()));
        }

        result = USER_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;
        return Optional.of(result);
    }

    private static Optional<String> createHostObject(CTHostAddress host) {
        // The item name is taken as the host name value as-is, apart from escaping.
        if (host.getItemName() == null) {
            return Optional.empty();        // This is a pretty vague object without a host name
        }

        String result = String.format(HOST_NAME, escapeXml(host.getItemName()));
        result = HOST_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;

        return Optional.of(result);
    }

    private static Optional<String> createProcessObject(CTProcessInstance process) {
        if (process.getDisplayName() == null) {
            return Optional.empty();        // This is a pretty vague object without a process name
        }

        // Non-running processes give empty here as well, matching canCreateObservable.
        if (!process.isRunningProcess()) {
            return Optional.empty();        // Only running processes are turned into process objects
        }

        String result = String.format(PROCESS_NAME, escapeXml(process.getDisplayName()));
        if (process.getUserID() != null) {
            result = result + String.format(PROCESS_USERNAME, escapeXml(process.getUserID()));
        }

        result = PROCESS_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;
        return Optional.of(result);
    }

    private static Optional<String> createFileObject(CTFile file) {
        if (file.getPath() == null) {
            return Optional.empty();        // This is a pretty vague object without a file path
        }

        // Set up the file paths
        String result = setUpFilePaths(file.getPath());

        // Add Windows user owner
        if (file.getUserID() != null && !file.getUserID().isEmpty()) {
            result = result + String.format(FILE_USER_OWNER, escapeXml(file.getUserID()));
        }

        // Add file size if greater than 0
        if (file.getFileSize() > 0) {
            result = result + String.format(FILE_SIZE, file.getFileSize());
        }

        // Add MD5 hash if it exists
        if (file.getMD5Hash() != null) {
            // The hash text is not validated; whatever string is stored is labelled MD5 by the
            // template.
            result = result + String.format(FILE_HASH, escapeXml(file.getMD5Hash()));
        }

        result = FILE_PROPERTIES_HEADER + result + PROPERTIES_FOOTER;

        return Optional.of(result);
    }

    // Format the item's source (file or registry key) as a related object
    private static String createRelatedObject(ThreatItem threatItem) {
        String result = "";
        SourceInfo source = threatItem.getSourceInfo();
        switch (source.getSourceType()) {
            case FILE:
            // Falls through to the FILE case, so a Windows event source is described by its path
            // as a file object.
            case WINDOWS_EVENT: // windows events have source info of a file type
                if (source.getPath().isPresent()) {
                    result = FILE_PROPERTIES_HEADER
                            + setUpFilePaths(source.getPath().get()) + PROPERTIES_FOOTER;
                } else {
                    LOGGER.warn("No path found in file type source info");
                    return result;
                }
                break;

            case REGISTRY_KEY: // assumption value is registry key (no data field)
                if (source.getPath().isPresent() && source.getKeyName().isPresent()) {
                    // The value name comes from the source info and is passed through; value data
                    // is never available from the source, so no Data element is written.
                    result = createRegistryObject(
                            source.getPath().get(),
                            source.getKeyName().get(),
                            source.getValueName(), Optional.empty());
                } else {
                    LOGGER.warn("No hive and/or key name found in registry type source info");
                    return result;
                }
                break;

            default:
                return result;
        }
        return RELATED_OBJECT_HEADER + result + RELATED_OBJECT_FOOTER;
    }

    // Take a full path and turn it into FileObj components
    private static String setUpFilePaths(String origPath) {
        // Examples: "C:/dir/app.tar.gz" gives the path "C:/dir", the name "app.tar.gz", the
        // extension ".gz" (the dot is kept) and the full path. "C:/dir/" gives only the path and
        // the full path. "/x" gives an empty File_Path. A backslash-only path gives just
        // Full_Path.
        String result = "";

        // If the path contains a slash, we can get path, name and extension
        if (origPath.contains("/")) {
            // Break down path into components
            String path = origPath.substring(0, origPath.lastIndexOf("/"));
            result = result + String.format(FILE_PATH, escapeXml(path));

            if (!origPath.endsWith("/")) {
                String name = origPath.substring(origPath.lastIndexOf("/") + 1);
                result = result + String.format(FILE_NAME, escapeXml(name));
                // Make sure file has an extension
                if (name.contains(".") && !name.endsWith(".")) {
                    String ext = name.substring(name.lastIndexOf("."));
                    result = result + String.format(FILE_EXT, escapeXml(ext));
                }
            }
        }

        // Full Path field is always required
        result = result + String.format(FILE_FULL_PATH, escapeXml(origPath));
        return result;
    }

    // The value name field is optional - for processing registry source info and config items correctly
    private static String createRegistryObject(String hive, String key, Optional<String> valueName, Optional<String> valueData) {
        // Key is written before Hive. Data is only written inside a Value element, so data without
        // a non-empty value name is dropped.
        String result = REGISTRY_PROPERTIES_HEADER;

        result = result + String.format(REGISTRY_KEY, escapeXml(key)) + String.format(REGISTRY_HIVE, escapeXml(hive));

        if (valueName.isPresent() && !valueName.get().isEmpty()) {
            result = result + REGISTRY_VALUE_HEADER;
            result = result + String.format(REGISTRY_NAME, escapeXml(valueName.get()));

            if (valueData.isPresent() && !valueData.get().isEmpty()) {
                result = result + String.format(REGISTRY_DATA, escapeXml(valueData.get()));
            }
            result = result + REGISTRY_VALUE_FOOTER;
        }
        result = result + PROPERTIES_FOOTER;
        return result;
    }

    /**
     * Each prefix is checked on its own, so one object can gain several declarations. Example:
     * FileObj plus WinRegistryKeyObj for a startup program whose source is a registry key.
     */
    private static String createNamespaceString(String objectXML) {
        String result = XMLNS_GENERAL;
        if (objectXML.contains("FileObj")) {
            result = result + " " + XMLNS_FILE;
        }
        if (objectXML.contains("ProcessObj")) {
            result = result + " " + XMLNS_PROCESS;
        }
        if (objectXML.contains("WinUserAccountObj")) {
            result = result + " " + XMLNS_USER;
        }
        if (objectXML.contains("HostnameObj")) {
            result = result + " " + XMLNS_HOST;
        }
        if (objectXML.contains("WinRegistryKeyObj")) {
            result = result + " " + XMLNS_REGISTRY;
        }

        return result;
    }

    // Escape a value for use as XML element text
    private static String escapeXml(String value) {
        // A null passes through as null, which String.format then prints as the text "null" in the
        // element.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. If it ran last, the entities made by the other
        // replacements would be escaped again, e.g. "a<b" would become "a&amp;lt;b" instead of
        // "a&lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
