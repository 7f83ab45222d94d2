/*
 * Scans collected Office files for signs of malicious content and attaches
 * OFFICE_MALWARE_SUSPECTED results to them. process keeps only CTFiles with collected content that
 * are not older than six months before the collection date and whose extension is in the Office
 * list. It downloads the bytes by MD5 and runs the relationship scan and then the macro scan on
 * the same buffer. The relationship scan looks in the .rels parts of zip-based files for external
 * OLE object links to web URLs; the macro scan extracts VBA modules (through the PowerPoint record
 * tree for .ppt) and flags modules that pair an auto-run entry point with a write or execute call.
 * startUp must run before process, because it compiles the patterns and stores the collection id
 * that the lazily cached collection date depends on.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hslf.record.DocInfoListContainer;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.VBAInfoAtom;
import org.apache.poi.hslf.record.VBAInfoContainer;
import org.apache.poi.hslf.usermodel.HSLFObjectData;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.macros.VBAMacroReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfficeModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private final static Logger LOGGER = LoggerFactory.getLogger(OfficeModule.class);
    /**
     * Age cutoff: process skips files created more than this many months before the collection
     * date.
     */
    private final long FILE_AGE_THRESHOLD_MONTHS = 6;

    /**
     * These patterns are compiled in startUp from the strings below and stay null until then, so
     * process must not run before startUp.
     */
    private Pattern autoExecMethodPattern;
    private Pattern writePattern;
    private Pattern execPattern;

    /**
     * Matches auto-run entry point names: the Auto, Document and Workbook handlers, plus any
     * identifier ending in an underscore and an event name, such as Button1_Click. No
     * case-insensitive flag is used, so "autoopen" would not match.
     */
    private static final String AUTO_EXEC_METHODS_STRING = "\\b(?:Auto(?:Exec|_?Open|_?Close|Exit|New)|"
        + "Document(?:_?Open|_Close|_?BeforeClose|Change|_New)|NewDocument|"
        + "Workbook(?:_Open|_Activate|_Close|_BeforeClose)|\\w+_(?:Painted|Painting|GotFocus|LostFocus|"
        + "MouseHover|Layout|Click|Change|Resize|BeforeNavigate2|BeforeScriptExecute|DocumentComplete|"
        + "DownloadBegin|DownloadComplete|FileDownload|NavigateComplete2|NavigateError|ProgressChange|"
        + "PropertyChange|SetSecureLockIcon|StatusTextChange|TitleChange|MouseMove|MouseEnter|"
        + "MouseLeave|OnConnecting))\\b";
    /**
     * Matches whole-word file, memory or download calls, or a VBA Open statement whose line also
     * names a write-capable mode, e.g. "Open f For Binary As #1". The [^\n]+ part keeps that match
     * on one line.
     */
    private static final String WRITE_PATTERN_STRING = "\\b(?:FileCopy|CopyFile|Kill|CreateTextFile|VirtualAlloc|RtlMoveMemory|URLDownloadToFileA?|AltStartupPath|"
        + "WriteProcessMemory|ADODB\\.Stream|WriteText|SaveToFile|SaveAs|SaveAsRTF|FileSaveAs|MkDir|RmDir|SaveSetting|SetAttr)\\b|"
        + "(?:\\bOpen\\b[^\\n]+\\b(?:Write|Append|Binary|Output|Random)\\b)";
    /**
     * Matches calls that start code or objects, or a Declare statement that names a Lib on the
     * same line, which is how external functions are imported.
     */
    private static final String EXEC_PATTERN_STRING = "\\b(?:Shell|"
        + "CreateObject|GetObject|SendKeys|RUN|CALL|MacScript|FollowHyperlink|CreateThread|ShellExecuteA?|"
        + "ExecuteExcel4Macro|EXEC|REGISTER|SetTimer)\\b|"
        + "(?:\\bDeclare\\b[^\\n]+\\bLib\\b)";
    /**
     * The extension is compared exactly against these, so only lowercase forms are accepted.
     */
    private static final Set<String> officeExtensions = ImmutableSet.of(
        "doc", "docx", "dotx", "docm", "dotm",
        "xls", "xlsx", "xlsm", "xltm", "xlam", "xlsb",
        "ppt", "pptm", "potm", "ppsm", "pptx"
    );

    /**
     * Set in startUp and used only to look up the collection date.
     */
    private long collectionId;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        autoExecMethodPattern = Pattern.compile(AUTO_EXEC_METHODS_STRING);
        writePattern = Pattern.compile(WRITE_PATTERN_STRING);
        execPattern = Pattern.compile(EXEC_PATTERN_STRING);
        collectionId = context.getCollectionId();
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // Non-file items, and files whose content was not collected, return SUCCESS without any
        // scan.
        if (threatItem instanceof CTFile && ((CTFile)threatItem).wasContentCollected()) {
            CTFile ctFile = (CTFile)threatItem;

            long creationDate = ctFile.getCreateDate();
            long referenceDate = getCollectionDateTime().minusMonths(FILE_AGE_THRESHOLD_MONTHS).toInstant().toEpochMilli();
            // Example: a file created seven months before collection is older than the reference
            // and is skipped, while one created five months before is scanned. A creation date of
            // 0 or less counts as unknown, so such a file is always scanned.
            if (creationDate > 0L && creationDate < referenceDate) {
                return Result.SUCCESS;
            }

            // getExtension can throw IllegalArgumentException for some names; those files are
            // treated as non-Office and skipped.
            try {
                String extension = FilenameUtils.getExtension(ctFile.getFileNameNormalized());
                if (!officeExtensions.contains(extension)) {
                    return Result.SUCCESS;
                }
            } catch (IllegalArgumentException ex) {
                return Result.SUCCESS;
            }

            try {
                // The data client is chosen by runtime mode and fetches content by MD5, so files
                // with identical content get the same bytes.
                FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
                byte[] fileContent = fileDataClient.downloadFile(ctFile.getMD5Hash());

                // Both scans read the same buffer and catch their own parsing errors, so a failure
                // in the relationship scan still lets the macro scan run. Each scan may add its
                // own results.
                processRels(fileContent, ctFile);
                processMacros(fileContent, ctFile);
            } catch (FileContentLoadException fe){
                LOGGER.error("File content load error.", fe);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_OFFICE_MACROS_FILE_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                    threatItem.getCollectionId(), "Cyber Triage",
                    "Error : OFFICE_FILE. Error when parsing file for analysis: " + ctFile.getPath() + "( File content exceeds 100Mb.)",
                    "Cyber Triage Error : OFFICE_FILE"
                ));
                return Result.ERROR;
            }
            return Result.SUCCESS;
        } else {
            return Result.SUCCESS;
        }
    }

    private void processMacros(byte[] fileContents, CTFile ctFile) {
        String extension = FilenameUtils.getExtension(ctFile.getFileNameNormalized());
        // A legacy .ppt keeps its VBA project inside an embedded object rather than in a plain OLE
        // macro stream, so it takes a separate path.
        if (extension.equals("ppt")) {
            processOlderPPTMacros(fileContents, ctFile);
            return;
        }

        // Try-with-resources closes both streams even when readMacros fails.
        try (ByteArrayInputStream fileDataStream = new ByteArrayInputStream(fileContents);
             VBAMacroReader reader = new VBAMacroReader(fileDataStream);)
        {
            processMacrosMap(reader.readMacros(), ctFile);
        }
        catch(IllegalArgumentException e){
            // ignored
        }
        catch (IOException | IndexOutOfBoundsException ex) {
            // IO or index errors from malformed containers are only logged as warnings, and any
            // relationship results already added to the file stay.
            LOGGER.warn("Error processing macros for "
                + ctFile.getFileName() + " : " + ex.getLocalizedMessage());
        }
    }

    private void processOlderPPTMacros(byte[] fileContents, CTFile ctFile) {
        try (ByteArrayInputStream fileDataStream = new ByteArrayInputStream(fileContents)) {
            try (HSLFSlideShow ppt = new HSLFSlideShow(fileDataStream)) {
                // Walks the document record down through List, then the VBAInfo container, then
                // the VBAInfoAtom. A null at any level means the presentation has no VBA project,
                // and the method returns without adding a result.
                DocInfoListContainer list = (DocInfoListContainer)ppt.getDocumentRecord().findFirstOfType(RecordTypes.List.typeID);
                if (list == null) {
                    return;
                }

                VBAInfoContainer vbaInfo = (VBAInfoContainer) list.findFirstOfType(RecordTypes.VBAInfo.typeID);
                if (vbaInfo == null){
                    return;
                }

                VBAInfoAtom vbaAtom = (VBAInfoAtom) vbaInfo.findFirstOfType(RecordTypes.VBAInfoAtom.typeID);
                if (vbaAtom == null) {
                    return;
                }
                // The persist id links the VBA info atom to the embedded OLE storage that holds
                // the macros.
                long persistId = vbaAtom.getPersistIdRef();

                for (HSLFObjectData objData : ppt.getEmbeddedObjects()) {
                    // Every embedded object with a matching persist id is read, so matching
                    // duplicates would be scanned and reported more than once.
                    if (objData.getExOleObjStg().getPersistId() == persistId) {
                        try (VBAMacroReader mr = new VBAMacroReader(objData.getInputStream()))
                        {
                            processMacrosMap(mr.readMacros(), ctFile);
                        }
                    }
                }
            }
        } catch (IOException | OfficeXmlFileException | IndexOutOfBoundsException ex) {
            // OfficeXmlFileException is caught here because HSLFSlideShow cannot open a zip-based
            // file that is named .ppt.
            LOGGER.warn("Error processing macros for "
                + ctFile.getFileName() + " : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Judges each macro module on its own; the keys are module names and the values are their
     * source text.
     */
    private void processMacrosMap(Map<String, String> macros, CTFile ctFile) {
        if (macros == null || macros.isEmpty()) {
            return;
        }

        for (String key : macros.keySet()) {
            String macroText = macros.get(key);

            boolean foundAutoExec = false;
            String autoExecMatch = "";
            boolean foundWrite = false;
            String writeMatch = "";
            boolean foundExec = false;
            String execMatch = "";

            // Only the first match of each pattern is kept, for use in the justification text.
            Matcher matcher = autoExecMethodPattern.matcher(macroText);
            if (matcher.find()) {
                foundAutoExec = true;
                autoExecMatch = matcher.group();
            }
            matcher = writePattern.matcher(macroText);
            if (matcher.find()) {
                foundWrite = true;
                writeMatch = matcher.group();
            }
            matcher = execPattern.matcher(macroText);
            if (matcher.find()) {
                foundExec = true;
                execMatch = matcher.group();
            }
            // A module is flagged only when an auto-run name appears together with a write or exec
            // call. A Shell call alone, or an AutoOpen alone, adds nothing.
            if (!(foundAutoExec && (foundWrite || foundExec))) {
                continue;
            }

            // Example: a module containing "Sub AutoOpen()" and "Shell" but no write call yields
            // "Macro detected that executes automatically ('AutoOpen') and contains suspicious
            // code ('Shell')".
            String justification = "Macro detected that executes automatically ('"
                + autoExecMatch + "') and contains suspicious code (";
            if (foundWrite && foundExec) {
                justification = justification + "'"
                    + writeMatch + "', '" + execMatch + "'";
            } else if (foundWrite) {
                justification = justification + "'" + writeMatch + "'";
            } else {
                justification = justification + "'" + execMatch + "'";
            }
            justification = justification + ")";

            // One result is added for each flagged module, so a file with several such modules
            // gets several results.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                ctFile,
                CTAnalysisResult.CTAnalysisResultType.OFFICE_MALWARE_SUSPECTED,
                CTScore.LIKELY_NOTABLE,
                justification);
        }
    }

    private void processRels(byte[] fileContents, CTFile ctFile) {
        // The signature check below compares the first four bytes with the zip local file header
        // "PK\3\4", so files of four bytes or fewer are skipped.
        if (fileContents.length <= 4) {
            return;
        }
        // Only zip-based (OOXML) files carry relationship parts
        if (!(fileContents[0] == 0x50 && fileContents[1] == 0x4b && fileContents[2] == 0x03 && fileContents[3] == 0x04)) {
            return;
        }

        try (ByteArrayInputStream fileDataStream = new ByteArrayInputStream(fileContents);
             ZipInputStream zis = new ZipInputStream(fileDataStream);)
        {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Skips directories, names not ending in .rels, empty entries, and entries whose
                // size the local header leaves unknown (getSize returns -1).
                if (!zipEntry.getName().endsWith(".rels") || zipEntry.isDirectory() || zipEntry.getSize() <= 0) {
                    continue;
                }

                // The cast to int relies on the declared size fitting in an int; readNBytes stops
                // early if the entry ends sooner.
                byte[] entryContent = zis.readNBytes((int) zipEntry.getSize());
                try (ByteArrayInputStream zipEntryInputStream = new ByteArrayInputStream(entryContent)) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // With DOCTYPE declarations disallowed, the parser throws SAXException on any
                    // .rels part that contains one. That entry is logged and the loop moves on to
                    // the next entry.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    dbf.setXIncludeAware(false);
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document relsXML = db.parse(zipEntryInputStream);

                    // getElementsByTagName matches the literal tag name, so a prefixed element
                    // name would not be found.
                    NodeList relationshipNodes = relsXML.getElementsByTagName("Relationship");
                    for (int i = 0; i < relationshipNodes.getLength(); ++i) {
                        Node node = relationshipNodes.item(i);
                        if (!node.hasAttributes()) {
                            continue;
                        }

                        Node targetModeNode = node.getAttributes().getNamedItem("TargetMode");
                        // TargetMode must equal "External" exactly; internal relationships point
                        // inside the package and are ignored.
                        boolean foundExternal = targetModeNode != null && targetModeNode.getNodeValue().equals("External");
                        if (!foundExternal) {
                            continue;
                        }

                        Node typeNode = node.getAttributes().getNamedItem("Type");
                        // The Type URI only has to end with "oleObject", so this check accepts any
                        // prefix before that suffix.
                        boolean foundOleObject = typeNode != null && typeNode.getNodeValue().endsWith("oleObject");
                        if (!foundOleObject) {
                            continue;
                        }

                        Node targetNode = node.getAttributes().getNamedItem("Target");
                        if (targetNode == null || !targetNode.getNodeValue().toLowerCase().matches(".*https?:.*")) {
                            continue;
                        }

                        String justification = "Relationship with external OLE object target detected";
                        justification = justification + "('" + targetNode.getNodeValue() + "')";
                        justification = justification + " in '" + zipEntry.getName() + "'";

                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                            ctFile,
                            CTAnalysisResult.CTAnalysisResultType.OFFICE_MALWARE_SUSPECTED,
                            CTScore.LIKELY_NOTABLE,
                            justification);
                    }

                } catch (ParserConfigurationException ex) {
                    // Rethrown as IOException, so the outer catch logs a warning and stops
                    // scanning the remaining entries.
                    throw new IOException("Error preparing XML document reader", ex);
                } catch (SAXException | IOException ex) {
                    // Parse errors are logged for each entry and do not stop the loop.
                    LOGGER.error("Error when parsing zip file entry", ex);
                }
            }
        } catch (IOException ex) {
            // Reached on zip read errors or a parser setup failure; results already added for
            // earlier entries stay.
            LOGGER.warn("Error processing relationships for "
                + ctFile.getFileName() + " : " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Filled lazily by getCollectionDateTime and reused for every later item that this instance
     * processes.
     */
    private Optional<ZonedDateTime> collectionDateTime = Optional.empty();
    private ZonedDateTime getCollectionDateTime() {
        if (collectionDateTime.isPresent()) {
            return collectionDateTime.get();
        }

        // The cache is filled only when the collection info is found. Otherwise the current UTC
        // time is returned without caching it, so the warning is logged and the lookup is retried
        // for each file.
        if (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) {
            collectionDateTime = ((CTCollectionInfo) CachedCollectionInfo.get().getCollectionInfo(collectionId).get()).getCollectionDate();
            return collectionDateTime.get();
        }
        LOGGER.warn("Defaulting collection date to current date because value not found");
        return Instant.now().atZone(ZoneId.of("UTC"));
    }
}
