/*
 * Screens collected files with a .pdf name for constructs that PDFs use to run code or reach
 * outside the document, and records one PDF_MALWARE_SUSPECTED result per file that has any.
 * process first skips files by extension and by age (more than six months older than the
 * collection date), then downloads the bytes by MD5, skips all-zero content, and parses them with
 * PDFBox. checkPDF runs the open-action, automatic-action, JavaScript/form, link and embedded-file
 * checks in turn. Each check adds short text labels to one shared Set, so a label found by several
 * checks is stored once. startUp must run before process, because the collection date is looked up
 * through the stored Context.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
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
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDAnnotationAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDDocumentCatalogAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDPageAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyze PDF files looking for evidence of malware using the PDFBox library.
 */
public class PDFModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private static final Logger LOGGER = LoggerFactory.getLogger(PDFModule.class);

    /**
     * Set by startUp and read only by getCollectionDateTime to get the collection id; process
     * called before startUp would fail there.
     */
    private Context context;

    /**
     * Counted in months, not days: process passes it to minusMonths on the collection date.
     */
    private static final long SIX_MONTHS_THRESHOLD = 6;

    /**
     * Office extensions, all in lower case; flagEmbeddedFilExtension lower-cases the candidate
     * extension before the lookup, so "DOCM" also matches.
     */
    private static final Set<String> SUSPICOUS_EMBEDDEDFILE_EXTS =
            ImmutableSet.of("doc", "docx", "dotx", "docm", "dotm",
                    "xls", "xlsx", "xlsm", "xltm", "xlam", "xlsb",
                    "pptm", "potm", "ppsm");

    // URI protocols that are not reported unless the host is an IP address
    private static final Set<String> EXPECTED_URI_PROTOCOLS = ImmutableSet.of("http", "https", "mailto");

    //Map of PDF document action types to descriptions
    private static final Map<String, String> TRIGGER_DESCRIPTION_MAP;
    static {
        // Keys are PDF additional-action trigger names; the descriptions go into report labels
        // such as "JavaScript Action on Page open". A trigger missing from this map gets the bare
        // prefix "Action ".
        TRIGGER_DESCRIPTION_MAP = ImmutableMap.<String, String>builder()
            .put("O", "Page open")
            .put("C", "Page close")
            .put("WP", "Before printing")
            .put("WS", "Before saving")
            .put("WC", "Before closing")
            .put("DP", "After printing")
            .put("DS", "After saving")
            .put("D", "Mouse button pressed")
            .put("E", "Cursor enters")
            .put("Bl", "Loses input focus")
            .put("Fo", "Receives input focus")
            .put("PC", "Annotation page close")
            .put("PI", "Annotation page invisible")
            .put("PO", "Annotation page open")
            .put("PV", "Annotation page visible")
            .put("U", "Mouse button released")
            .put("X", "Cursor exit")
            .build();
    }

    /**
     * Only stores the context; no other setup is done, so this never throws
     * ModuleInitializeException.
     */
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // Anything other than a CTFile whose content was collected falls through to SUCCESS
        // without analysis.
        if (threatItem instanceof CTFile && ((CTFile)threatItem).wasContentCollected()) {
            final CTFile ctFile = (CTFile) threatItem;
            try {
                //根据文件名获取文件扩展名
                String extension = FilenameUtils.getExtension(ctFile.getFileNameNormalized());
                //若为pdf文件
                if (!extension.equalsIgnoreCase("pdf")) {
                    return Result.SUCCESS;
                }
                // A create date of 0 or less is treated as unknown and the file is analyzed.
                // Otherwise, with a collection date D, a file created seven months before D is
                // older than D minus six months and is skipped, while one created three months
                // before D is analyzed.
                long creationDate = ctFile.getCreateDate();
                long referenceDate = this.getCollectionDateTime().minusMonths(SIX_MONTHS_THRESHOLD).toInstant().toEpochMilli();
                if (creationDate > 0 && creationDate < referenceDate) {
                    return Result.SUCCESS;
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the extension or date steps makes the file
                // count as done, not as failed.
                return Result.SUCCESS;
            }

            //利用PDFBox库来解析PDF文档
            InputStream inputStream = null;
            try {
                // The runtime mode picks which FileDataClient implementation serves the content;
                // the file is fetched by its MD5 hash, not by its path.
                final FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());

                byte[] inflatedContent;
                inflatedContent = fileDataClient.downloadFile(ctFile.getMD5Hash());
                // Compares against a fresh array of the same length, which Java fills with zeros.
                // Content made only of zero bytes is logged and skipped instead of being handed to
                // the parser.
                boolean isNullFilled = Arrays.equals(inflatedContent, new byte[inflatedContent.length]);
                if (isNullFilled) {
                    LOGGER.warn("Null filled file detected, file: " + ctFile.getFileName() + " size: " + ctFile.getFileSize());
                    return Result.SUCCESS;
                }
                inputStream = new ByteArrayInputStream(inflatedContent);
                // try-with-resources closes the PDDocument even when a check throws. Any
                // IOException or other Throwable from parsing or checking turns into Result.ERROR,
                // so no partial result is recorded for that file.
                try (PDDocument document = PDDocument.load(inputStream)) {
                    checkPDF(ctFile, document);
                } catch (IOException ex) {
                    LOGGER.error("Error analyzing PDF file: " + ctFile.getFileName() + " (" + ex.getLocalizedMessage() + ")");
                    return Result.ERROR;
                } catch (Throwable t) {
                    LOGGER.error("Unexpected error while analyzing PDF file: " + ctFile.getFileName() + " (" + t.getLocalizedMessage() + ")");
                    return Result.ERROR;
                }
            } catch (FileContentLoadException ex) {
                LOGGER.error("Error reading PDF file: " + ctFile.getFileName(), ex);
                return Result.ERROR;
            }
        }
        return Result.SUCCESS;
    }



    @Override
    public void shutdown() {
        // Nothing to do
    }

    /**
     * The checks only add labels to suspicousDirectives. A result is written to the item only
     * after all of them finish, and only if at least one label was found.
     */
    private void checkPDF(CTFile ctFile, PDDocument document) throws IOException{
        Set<String> suspicousDirectives = new HashSet<>();
        // check open action only
        checkOpeningAction(document, suspicousDirectives);

        // check automatic actions at document, page and annotation level
        checkAutomaticActions(document, suspicousDirectives);

        // check for JavaScript and form objects at any level
        checkJavascript(document, suspicousDirectives);

        // check links
        checkLinks(document, suspicousDirectives);

        // check for embedded files
        checkForEmbeddedFiles(document, suspicousDirectives);


        if (!suspicousDirectives.isEmpty()) {
            // Picks singular or plural wording. With two labels, for example JavaScript and
            // AcroForm, the text reads "Found directives: JavaScript, AcroForm"; the order follows
            // HashSet iteration and is not fixed.
            String literal = (suspicousDirectives.size() > 1) ? "directives: " : "directive: ";
            String justification = "Found " + literal + String.join(", ", suspicousDirectives);
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(ctFile,
                    CTAnalysisResult.CTAnalysisResultType.PDF_MALWARE_SUSPECTED, CTScore.LIKELY_NOTABLE, justification);
        }
    }

    /**
     * Reports the catalog /OpenAction only when it is an action, not a plain destination, and only
     * when its subtype is JavaScript or JS; the label is the subtype plus "OpenAction".
     */
    private void checkOpeningAction(PDDocument document, Set<String> suspicousDirectives) throws IOException {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        PDDestinationOrAction openAction = catalog.getOpenAction();

        if (openAction instanceof PDAction) {
            PDAction action = (PDAction) openAction;
            String actionSubType = action.getSubType();
            // Compares without regard to case against both the long and the short JavaScript name.
            if (actionSubType.equalsIgnoreCase(COSName.JAVA_SCRIPT.getName()) ||
                    actionSubType.equalsIgnoreCase(COSName.JS.getName())) {
                suspicousDirectives.add(actionSubType + " " + COSName.OPEN_ACTION.getName());
            }
        }
    }

    /**
     * Check for AA actions in the Document Catalog, Pages, Page Annotations and other annotations.
     */
    private void checkAutomaticActions(PDDocument document, Set<String> suspicousDirectives) throws IOException {
        // Check for automatic actions in the document catalog
        checkObjectType(document, COSName.AA, suspicousDirectives);
        // Document-level triggers (before/after print, save and close) are checked with
        // alwaysReport false, so examineAction flags them only when they are JavaScript actions.
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        PDDocumentCatalogAdditionalActions actions = catalog.getActions();

        if (actions != null) {
            examineAction(actions.getWP(), "WP", false, suspicousDirectives);
            examineAction(actions.getWS(), "WS", false, suspicousDirectives);
            examineAction(actions.getWC(), "WC", false, suspicousDirectives);
            examineAction(actions.getDP(), "DP", false, suspicousDirectives);
            examineAction(actions.getDS(), "DS", false, suspicousDirectives);
        }

        //then process each page
        for (PDPage page : document.getPages()) {
            PDPageAdditionalActions pageAAs = page.getActions();
            if (pageAAs != null) {
                //page open and close actions are always reported
                examineAction(pageAAs.getO(), "O", true, suspicousDirectives);
                examineAction(pageAAs.getC(), "C", true, suspicousDirectives);
            }

            // A link whose action is a Launch is recorded here. Widgets and unknown annotation
            // types have their own /AA triggers examined; any other annotation type is ignored in
            // this pass.
            List<PDAnnotation> annotations = page.getAnnotations();
            for (PDAnnotation annotation : annotations) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    if (action instanceof PDActionLaunch){
                        PDActionLaunch launchAction = (PDActionLaunch)action;
                        handleLaunchAction(launchAction, suspicousDirectives);
                    }
                } else if (annotation instanceof PDAnnotationWidget) {
                    PDAnnotationWidget annotationWidget = (PDAnnotationWidget) annotation;
                    handleWidget(annotationWidget, suspicousDirectives);
                } else if (annotation instanceof PDAnnotationUnknown) {
                    //check PDAdditionalActions for actions
                    PDAnnotationUnknown unknownAnnotation = (PDAnnotationUnknown) annotation;
                    // Unknown annotation types have no typed /AA accessor, so the raw dictionary
                    // is read instead. Mouse and focus triggers count only for JavaScript, while
                    // page close, invisible, open and visible triggers are always reported.
                    COSDictionary dict = unknownAnnotation.getCOSObject();
                    COSDictionary annotationactionsDict = (COSDictionary) dict.getDictionaryObject(COSName.AA);

                    if (annotationactionsDict != null) {
                        examineActionDictionary(annotationactionsDict, "D", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "E", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "Bl", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "Fo", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "U", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "X", false, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "PC", true, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "PI", true, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "PO", true, suspicousDirectives);
                        examineActionDictionary(annotationactionsDict, "PV", true, suspicousDirectives);
                    }
                }
            }
        }
    }

    /**
     * Extract as much detail as possible about any action and add it to a list
     * of findings.
     *
     * @param action an Action that could include JavaScript (e.g. /S /JS)
     * @param triggerName the kind of action (e.g. /PO) for the message
     * @param alwaysReport true if the action type does not have to be declared
     * to be notable
     * @param suspicousDirectives a list to which notable evidence should be added
     */
    private static void examineAction(PDAction action, String triggerName, boolean alwaysReport, Set<String> suspicousDirectives) {
        // Builds the label before looking at the action, so the description is ready even when the
        // action is null, in which case nothing is added.
        String triggerDescription = TRIGGER_DESCRIPTION_MAP.getOrDefault(triggerName, "");
        String suspiciousDirective = StringUtils.isNotBlank(triggerDescription)
          ? "Action on " + triggerDescription
          : "Action ";

        if (action != null) {
            String actionSubType = action.getSubType();

            // Puts the action subtype in front. For example, a URI action on page open with
            // alwaysReport true becomes "URI Action on Page open".
            suspiciousDirective = actionSubType + " " + suspiciousDirective;

            if (alwaysReport) {
                suspicousDirectives.add(suspiciousDirective);

            } else {
                COSDictionary dict = action.getCOSObject();

                // Without alwaysReport, only a JavaScript action that has a JavaScript or JS entry
                // in its dictionary is reported. Any other subtype is dropped here.
                if (action instanceof PDActionJavaScript) {
                    COSBase obj = dict.getDictionaryObject(COSName.JAVA_SCRIPT);

                    if (obj != null) {
                        suspicousDirectives.add(suspiciousDirective);
                    }

                    // Both keys produce the same label, so an action with both entries still adds
                    // one Set element.
                    COSBase obj2 = dict.getDictionaryObject(COSName.JS);

                    if (obj2 != null) {
                        suspicousDirectives.add(suspiciousDirective);
                    }
                }
            }
        }
    }

    /**
     * Add details of a notable action to a list.  The action can be any
     * action type.
     *
     * @param annotationactionsDict a dictionary representing an action
     * @param triggerName the type of this action (e.g. /PC) for the description
     * @param alwaysReport true if all actions of this type must be notable,
     * independent of any other criteria
     * @param suspicousDirectives the list to which the notable action should be added
     */
    private void examineActionDictionary(COSDictionary annotationactionsDict, String triggerName, boolean alwaysReport, Set<String> suspicousDirectives) {
        // Dictionary-based counterpart of examineAction for annotations with no typed accessors;
        // the label follows the same pattern.
        String triggerDescription = TRIGGER_DESCRIPTION_MAP.getOrDefault(triggerName, "");
        String suspiciousDirective = StringUtils.isNotBlank(triggerDescription)
                ? "Action on " + triggerDescription
                : "Action ";

        // The trigger name is used directly as the key inside /AA. A value present under that key
        // that is not a dictionary makes the cast throw, and process then returns ERROR for the
        // file.
        COSDictionary pcActionDict = (COSDictionary) annotationactionsDict.getDictionaryObject(triggerName);

        if (pcActionDict != null) {
            String actionSubType = "";
            // The subtype comes from the /S entry. If /S is missing or is not a name,
            // actionSubType stays empty, so the label has no prefix and cannot match the
            // JavaScript test below.
            COSBase pcActionSubtype = pcActionDict.getItem(COSName.S);

            if (pcActionSubtype instanceof COSName) {
                COSName subtypeName = (COSName) pcActionSubtype;
                actionSubType = subtypeName.getName();
                suspiciousDirective = actionSubType + " " + suspiciousDirective;
            }

            // An always-report trigger is recorded even when its subtype is unknown, for example
            // as "Action on Annotation page visible".
            if (alwaysReport) {
                suspicousDirectives.add(suspiciousDirective);

            } else if (actionSubType.equalsIgnoreCase(COSName.JAVA_SCRIPT.getName()) ||
                actionSubType.equalsIgnoreCase(COSName.JS.getName())) {
                    suspicousDirectives.add(suspiciousDirective);
            }
        }
    }

    /**
     * Look for AA actions embedded in AcroForm Fields.
     */
    private void handleWidget(PDAnnotationWidget widget, Set<String> suspicousDirectives) throws IOException {
        // Form-field widgets carry the same ten annotation triggers as unknown annotations, with
        // the same split: the four page-visibility triggers are always reported and the rest only
        // for JavaScript.
        if (widget == null) {
            return;
        }
        PDAnnotationAdditionalActions annotationActions = widget.getActions();
        if (annotationActions != null) {
            examineAction(annotationActions.getBl(), "Bl", false, suspicousDirectives);
            examineAction(annotationActions.getD(), "D", false, suspicousDirectives);
            examineAction(annotationActions.getE(), "E", false, suspicousDirectives);
            examineAction(annotationActions.getFo(), "Fo", false, suspicousDirectives);
            examineAction(annotationActions.getU(), "U", false, suspicousDirectives);
            examineAction(annotationActions.getX(), "X", false, suspicousDirectives);
            examineAction(annotationActions.getPC(), "PC", true, suspicousDirectives);
            examineAction(annotationActions.getPI(), "PI", true, suspicousDirectives);
            examineAction(annotationActions.getPO(), "PO", true, suspicousDirectives);
            examineAction(annotationActions.getPV(), "PV", true, suspicousDirectives);
        }
    }

    /**
     * Record a launch action and the file it would launch.
     */
    private void handleLaunchAction(PDActionLaunch launchAction, Set<String> suspicousDirectives) throws IOException {
        if (launchAction == null) {
            return;
        }
        // The file specification may be absent, or may have no file string; in either case the
        // plain "Launch" label is still added.
        PDFileSpecification fs = launchAction.getFile();
        //retrieve the name which is the path to the file to launch
        String fileInfo = fs != null ? fs.getFile() : null;
        String suspDirective = "Launch";

        // A non-blank target gives a label like "Launch (path)", so different targets stay
        // separate entries in the Set.
        if (StringUtils.isNotBlank(fileInfo)) {
            suspDirective += String.format(" (%s)", fileInfo);
        }
        suspicousDirectives.add(suspDirective);
    }

    /**
     * Each of the four names is added under its own name when any object of that type exists.
     * AcroForm and XFA are recorded for the mere presence of a form, with no script needed.
     */
    private void checkJavascript(PDDocument document, Set<String> suspicousDirectives) throws IOException {
        // Is the JavaScript dictionary tag in use?
        checkObjectType(document, COSName.JAVA_SCRIPT, suspicousDirectives);

        // Is the JS dictionary tag is use?
        checkObjectType(document, COSName.JS, suspicousDirectives);

        // Check for interactive forms
        checkObjectType(document, COSName.ACRO_FORM, suspicousDirectives);

        // Check for XML forms
        checkObjectType(document, COSName.XFA, suspicousDirectives);

    }

    /**
     * Asks the low-level COS document for all objects of the given type. The label added is the
     * bare name, such as "JS" or "AA", with no location details.
     */
    private void checkObjectType(PDDocument document, COSName cosName,  Set<String> suspicousDirectives) throws IOException {
        List<COSObject> obj = document.getDocument().getObjectsByType(cosName);

        if (Objects.nonNull(obj) && !obj.isEmpty()) {
            suspicousDirectives.add(cosName.getName());
        }
    }

    /**
     * Only link annotations with URI, GoTo or SubmitForm actions enter the inner branch. Among the
     * other annotations, only those with subtype RichMedia are reported.
     */
    private void checkLinks(PDDocument document, Set<String> suspicousDirectivesList)
            throws IOException {
        int pageNum = 0;

        for (PDPage page : document.getPages()) {
            pageNum++;
            List<PDAnnotation> annotations = page.getAnnotations();
            for (PDAnnotation annotation : annotations) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    if (action != null && (action instanceof PDActionURI
                            || action instanceof PDActionGoTo || action instanceof PDActionSubmitForm)) {
                        if (action instanceof PDActionURI) {
                            PDActionURI uriAction = (PDActionURI) action;
                            String uri = uriAction.getURI();

                            URL url;
                            try {
                                // java.net.URL rejects protocols it has no handler for, so such a
                                // URI is reported with its full text instead of being parsed
                                // further.
                                url = new URL(uri);
                            } catch (MalformedURLException ex) {
                                // unknown protocols (e.g. javascript:) are reported
                                suspicousDirectivesList.add(COSName.URI.getName() + " (" + uri + ")");
                                continue;
                            }
                            String protocol = url.getProtocol();
                            String hostNameOrAddr = url.getHost();

                            // A URI is reported unless it uses http, https or mailto and its host
                            // is not an IP address. So an https link to a named host passes, an
                            // http link to a numeric IPv4 host is reported, and an ftp link to any
                            // host is reported.
                            if (EXPECTED_URI_PROTOCOLS.contains(protocol.toLowerCase()) &&
                                    !InetAddressValidator.getInstance().isValid(hostNameOrAddr)) {
                                //do nothing
                            } else {
                                suspicousDirectivesList.add(COSName.URI.getName() + " (" + uri + ")");
                            }
                        } else if (action instanceof PDActionRemoteGoTo) {
                            PDActionRemoteGoTo remoteGotoAction = (PDActionRemoteGoTo)action;
                            suspicousDirectivesList.add(remoteGotoAction.getSubType());
                        } else if (action instanceof PDActionSubmitForm){
                            PDActionSubmitForm submitFormAction = (PDActionSubmitForm)action;
                            suspicousDirectivesList.add(submitFormAction.getSubType());
                        }
                    }
                } else {
                    // The blank check comes first, and equals compares with case.
                    if (!StringUtils.isBlank(annotation.getSubtype()) && "RichMedia".equals(annotation.getSubtype())) {
                        suspicousDirectivesList.add(annotation.getSubtype());
                    }
                }
            }
        }
    }

    private void checkForEmbeddedFiles(PDDocument document, Set<String> suspicousDirectivesList)
            throws IOException {
        // Builds the name dictionary from the catalog to reach the /EmbeddedFiles name tree, which
        // may be absent.
        PDDocumentNameDictionary namesDictionary =
                new PDDocumentNameDictionary(document.getDocumentCatalog());
        PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();
        // Reads the root's own names. Only when the root has none does it read the names of its
        // direct kids; deeper levels of the tree are not visited.
        if (efTree != null) {
            Map<String, PDComplexFileSpecification> names = efTree.getNames();
            if (names != null) {
                extractFiles(names, suspicousDirectivesList);
            }
            //traverse tree
            else {
                List<PDNameTreeNode<PDComplexFileSpecification>> kids = efTree.getKids();
                for (PDNameTreeNode<PDComplexFileSpecification> node : kids) {
                    names = node.getNames();
                    if (names != null) {
                        extractFiles(names, suspicousDirectivesList);
                    }
                }
            }
        }
        // flag embedded files from annotation file attachments
        for (PDPage page : document.getPages()) {
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (annotation instanceof PDAnnotationFileAttachment) {
                    PDAnnotationFileAttachment annotationFileAttachment = (PDAnnotationFileAttachment) annotation;
                    PDFileSpecification fileSpec = annotationFileAttachment.getFile();
                    // A complex specification is checked by its filename; a simple one by its file
                    // string. Only the name's extension is checked, and the attachment content is
                    // never read.
                    if (fileSpec instanceof PDComplexFileSpecification) {
                        flagEmbeddedFilExtension(((PDComplexFileSpecification) fileSpec).getFilename(), suspicousDirectivesList);
                    } else if (fileSpec != null) {
                        flagEmbeddedFilExtension(fileSpec.getFile(), suspicousDirectivesList);
                    }
                    //Currently no further processing for extracting embedded files
                    //just flagging the file extension which does a case insensitive comparison
                }
            }
        }
    }

    /**
     * Map keys are ignored; the extension is taken from each specification's filename.
     */
    private void extractFiles(Map<String, PDComplexFileSpecification> names, Set<String> suspicousDirectivesList)
            throws IOException {
        for (Map.Entry<String, PDComplexFileSpecification> entry : names.entrySet()) {
            PDComplexFileSpecification fileSpec = entry.getValue();
            String filename = fileSpec.getFilename();
            flagEmbeddedFilExtension(filename, suspicousDirectivesList);
        }
    }

    /**
     * FilenameUtils returns null for a null name, and that case is skipped. For example,
     * "report.DOCM" gives "docm", which matches, and the label becomes "EmbeddedFiles
     * (report.DOCM)".
     */
    private void flagEmbeddedFilExtension(String fileName, Set<String> suspicousDirectivesList) {
        String extension = FilenameUtils.getExtension(fileName);
        if (extension != null && SUSPICOUS_EMBEDDEDFILE_EXTS.contains(extension.toLowerCase())) {
            suspicousDirectivesList.add(COSName.EMBEDDED_FILES.getName() + " (" + fileName + ")");
        }
    }

    /**
     * Per-instance cache of the collection date, filled on the first successful lookup and then
     * reused by every later process call.
     */
    private Optional<ZonedDateTime> collectionDateTime = Optional.empty();

    /**
     * Returns the cached date if there is one; otherwise it asks CachedCollectionInfo for the
     * context's collection id.
     */
    private ZonedDateTime getCollectionDateTime() {
        if (collectionDateTime.isPresent()) {
            return collectionDateTime.get();
        }

        long collectionId = this.context.getCollectionId();
        if (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) {
            // Stores whatever Optional the collection holds. An empty one leaves the cache unset,
            // so the next call looks it up again.
            collectionDateTime = ((CTCollectionInfo) CachedCollectionInfo.get().getCollectionInfo(collectionId).get()).getCollectionDate();
            if (collectionDateTime.isPresent()) {
                return collectionDateTime.get();
            }
        }

        // The fallback is not cached: each call without a stored date logs this warning again and
        // takes a new current time in UTC.
        LOGGER.warn("Defaulting collection date to current date because value not found");
        return Instant.now().atZone(ZoneId.of("UTC"));
    }
}
