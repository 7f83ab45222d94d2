/*
 * Builds an HTML report of a sandbox file submission in one shared static StringBuilder, which the
 * viewer then reads as a single string. Three generator methods cover three cases: no submissions,
 * a submission with no results yet, and a finished analysis. Each one first calls startHtml to
 * clear the buffer, then emits tables, rows and cells through the small append helpers, and ends
 * with closeHtml. The caller must read getHtmlReport after a generator returns and before the next
 * one runs, because every generator overwrites the same buffer. Sandbox values pass through
 * escapeHtml before they are appended, so they show as text rather than as markup.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.malware.rfuture.model.RFutureSubmissionsResult;
import com.dorrolia.df.cybertriage.malware.rfuture.model.RecordedFutureSandboxSubmission;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds logic for creating an HTML report from a file submitted to Recorded Future Sandbox.
 * The output is used in the viewer for the Recorded Future Sandbox tab.
 */
public class RecordedFutureSandboxHtml {
    /**
     * The single buffer that every helper appends to; startHtml empties it and getHtmlReport reads
     * it, so only one report is held at a time and a second generator call replaces the first
     * report.
     */
    private static final StringBuilder HTML_STRING_BUILDER = new StringBuilder();

    /**
     * Appends a line break, used between section tables to add vertical space.
     */
    public static void addBreak() {
        HTML_STRING_BUILDER.append("<br>");
    }


    public static void addSpacer() {
        // Emits an empty header cell whose top and bottom padding leave a blank gap;
        // generateRFutureHtml puts it in its own row after each extracted-file block to separate
        // one entry from the next.
        HTML_STRING_BUILDER.append("<th style='padding-top:25px; padding-bottom:20px;'/>");
    }

    public static void addSectionHeader(String header) {
        // create a table header instead of a table so styles are not inherited from previous headers
        HTML_STRING_BUILDER.append("<th align='left' style='padding-top:8px; padding-bottom:5px; font-size:18px'>")//
                .append(header)//
                .append("</th>");
    }

    public static void addTableRow() {
        // Opens a row, and each following add*DataRow call adds one cell, so two calls before
        // closeTableRow give a two-column row such as a label and its value.
        HTML_STRING_BUILDER.append("<tr>");
    }

    // Escapes HTML special characters so sandbox data is shown as text; null stays null
    private static String escapeHtml(String data) {
        if (data == null) {
            return null;
        }
        // Ampersands must be replaced first; otherwise the "&" inside the later "&lt;" or "&quot;"
        // would be escaped again into "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c".
        return data.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Add a non-bolded data row to the HTML report
    public static void addDataRow(String data) {
        // Writes one table cell at the 30px indent with the value escaped first; for a null value
        // escapeHtml returns null, and StringBuilder appends that as the text "null".
        HTML_STRING_BUILDER.append("<td style='padding-left:30px; font-size:15px'>").append(escapeHtml(data)).append("</td>");
    }

    // Add a bolded data row to the HTML report
    public static void addBoldDataRow(String data) {
        HTML_STRING_BUILDER.append("<td style='padding-left:30px; font-size:15px'><b>").append(escapeHtml(data)).append("</b></td>");
    }

    // Add a non-bolded data row with more indentation to the HTML report
    public static void addInnerDataRow(String data) {
        // Same cell as addDataRow but at 45px, the second indent level used for fields nested
        // under a bold heading such as Ransom Note or Dropper.
        HTML_STRING_BUILDER.append("<td style='padding-left:45px; font-size:15px'>").append(escapeHtml(data)).append("</td>");
    }

    // Add a bolded data row with more indentation to the HTML report
    public static void addBoldInnerDataRow(String data) {
        HTML_STRING_BUILDER.append("<td style='padding-left:45px; font-size:15px'><b>").append(escapeHtml(data)).append("</b></td>");
    }

    // Add a non-bolded data row with even more indentation to the HTML report
    public static void addTertiaryDataRow(String data) {
        // Third indent level at 60px, used for list items under a nested heading, for example each
        // address under Emails.
        HTML_STRING_BUILDER.append("<td style='padding-left:60px; font-size:15px'>").append(escapeHtml(data)).append("</td>");
    }

    // Add a bolded data row with even more indentation to the HTML report
    public static void addBoldTertiaryDataRow(String data) {
        HTML_STRING_BUILDER.append("<td style='padding-left:60px; font-size:15px'><b>").append(escapeHtml(data)).append("</b></td>");
    }

    public static void createTable() {
        HTML_STRING_BUILDER.append("<table>");
    }

    public static void closeTable() {
        HTML_STRING_BUILDER.append("</table>");
    }

    public static void closeTableRow() {
        HTML_STRING_BUILDER.append("</tr>");
    }

    public static void closeHtml() {
        HTML_STRING_BUILDER.append("</html>");
    }

    public static void startHtml() {
        // Clearing here keeps each report from carrying the previous report's content, because the
        // static builder outlives every generator call.
        HTML_STRING_BUILDER.delete(0, HTML_STRING_BUILDER.length());
        // Opens the document with a white background style; everything appended after this sits
        // inside the html element until closeHtml.
        HTML_STRING_BUILDER.append("<html><style>body {background-color: #FFFFFF; font-size: 6px}</style>");
    }

    // Returns the generated HTML report as a String
    public static String getHtmlReport() {
        // Returns whatever the buffer holds now, so a call made before a generator finishes gives
        // a partial report.
        return HTML_STRING_BUILDER.toString();
    }

    /**
     * If no files were submitted to the sandbox, then generate this HTML report.
     */
    public static void generateNoSubmissionsHtml() {

        startHtml();

        createTable();

        addBoldDataRow("No sandbox file submissions available for Recorded Future.");

        closeTable();

        closeHtml();
    }

    /**
     * If no analysis results exist yet for this file, then generate a simple HTML report so the end-user knows what's going on.
     */
    public static void generateUnfinishedReportHtml(RecordedFutureSandboxSubmission submission) {

        // The summary reads only from the submission record because no analysis result exists yet;
        // the submitted time is formatted for display through TimestampUtil.
        startHtml();

        createTable();

        addSectionHeader("Summary");
        addTableRow();

        addBoldDataRow("Full Path: ");
        addDataRow(submission.getFilePath());
        closeTableRow();

        addTableRow();
        addBoldDataRow("Status: ");
        addDataRow(submission.getStatus().name());
        closeTableRow();

        addTableRow();
        addBoldDataRow("Date Submitted: ");
        addDataRow(TimestampUtil.formatForDisplay(submission.getSubmittedTime()));
        closeTableRow();

        createTable();
        addBreak();
        addBreak();

        addSectionHeader("Report will display here once completed");

        closeTable();

        closeHtml();
    }

    /**
     * If analysis results exist for this file, build a string containing an HTML report.
     */
    public static void generateRFutureHtml(RFutureSubmissionsResult hatchObject, RecordedFutureSandboxSubmission submission) {

        // Resets the buffer, then writes each section as its own table with a break between:
        // Summary, Analysis Results, the optional Errors section, Signature Matches, Processes
        // Created, Network Connections, Dumped Files and Extracted Files.
        startHtml();


        createTable();
        addSectionHeader("Summary");
        addTableRow();

        addBoldDataRow("Full Path: ");
        // Path and status come from the local submission record, while the date and OS rows below
        // come from the analysis result.
        addDataRow(submission.getFilePath());
        closeTableRow();

        addTableRow();
        addBoldDataRow("Status: ");
        addDataRow(submission.getStatus().name());
        closeTableRow();

        addTableRow();
        addBoldDataRow("Date Submitted: ");
        // Unlike the unfinished report, this date is the result's value turned into text with
        // String.valueOf, not formatted by TimestampUtil, so a null value shows as "null".
        addDataRow(String.valueOf(hatchObject.getSample().getSubmitted()));
        closeTableRow();

        addTableRow();
        addBoldDataRow("OS: ");
        addDataRow(String.valueOf(hatchObject.getAnalysis().getPlatform()));
        closeTableRow();



        closeTable();
        addBreak();

        createTable();

        addSectionHeader("Analysis Results");
        addTableRow();
        addBoldDataRow("Score: ");
        // The cell holds the numeric score, a dash, and the label that Score.getScore returns for
        // that number; a score of 8 reads "8 - " followed by that label.
        addDataRow(String.valueOf(hatchObject.getAnalysis().getScore()) + " - " + RFutureSubmissionsResult.Sample.Score.getScore(hatchObject.getAnalysis().getScore()));
        closeTableRow();

        // The Tags row is written only when there is at least one tag; tags are joined with a
        // comma and a space, so tags a and b show as "a, b".
        if (hatchObject.getAnalysis().getTags().size() > 0) {
            addTableRow();
            addBoldDataRow("Tags: ");
            addDataRow(String.join(", ", hatchObject.getAnalysis().getTags()));
            closeTableRow();
        }

        // Closing and reopening the table between sections keeps each section's columns
        // independent of the other sections.
        closeTable();
        addBreak();
        createTable();


        // The Errors section appears only when the result's errors field is non-null, with one
        // Reason row per error; its own close, break and reopen mean Signature Matches begins in a
        // fresh table whether or not errors were shown.
        if (hatchObject.errors != null) {
            addSectionHeader("Errors");
            for (RFutureSubmissionsResult.Error error : hatchObject.getErrors()) {
                addTableRow();
                addBoldDataRow("Reason:");
                addDataRow(error.getReason());
                closeTableRow();
            }
            closeTable();
            addBreak();
            createTable();
        }


        addSectionHeader("Signature Matches");

        // An empty signature list gets a placeholder row instead of a Name/Score header with no
        // entries under it.
        if (!hatchObject.getSignatures().isEmpty()) {
            addTableRow();
            addBoldDataRow("Name");
            addBoldDataRow("Score");
            closeTableRow();
            for (RFutureSubmissionsResult.Signature signature : hatchObject.getSignatures()) {
                addTableRow();
                addDataRow(signature.getName());
                addDataRow(String.valueOf(signature.getScore()));
                closeTableRow();
            }
        } else {
            addTableRow();
            addDataRow("No data to display");
            closeTableRow();
        }

        // f. Processes
        closeTable();
        addBreak();
        createTable();


        addSectionHeader("Processes Created");

        // Only a null process list leads to the placeholder; a non-null empty list writes just the
        // PID, Parent and Process header row. The command goes through String.valueOf, so a null
        // command shows as "null".
        if (hatchObject.getProcesses() != null) {
            addTableRow();

            addBoldDataRow("PID");
            addBoldDataRow("Parent");
            addBoldDataRow("Process");
            closeTableRow();

            for (RFutureSubmissionsResult.Process process : hatchObject.getProcesses()) {
                addTableRow();
                addDataRow(String.valueOf(process.getPid()));
                addDataRow(String.valueOf(process.getPpid()));
                addDataRow(String.valueOf(process.getCmd()));
                closeTableRow();
            }
        } else {
            addTableRow();
            addDataRow("No data to display");
            closeTableRow();
        }

        // g. Network Connections
        closeTable();
        addBreak();
        createTable();


        addSectionHeader("Network Connections");

        if (hatchObject.getNetwork().getFlows() != null) {
            addTableRow();
            addBoldDataRow("Destination");
            addBoldDataRow("Domain");
            closeTableRow();

            // Create a hashmap to remove duplicate destinations
            HashMap<String, String> dsts = new HashMap<>();
            // Flows are keyed by destination, and only the first domain seen for each destination
            // is kept: flows (d1, a), (d1, b), (d2, null) give two rows, d1 with a and d2 with an
            // empty cell. HashMap does not keep insertion order, so the rows may come out in a
            // different order than the flows.
            for (RFutureSubmissionsResult.Flow flow : hatchObject.getNetwork().getFlows()) {
                if (!dsts.containsKey(flow.getDst())) {
                    dsts.put(flow.getDst(), flow.getDomain());
                }
            }

            for (Map.Entry<String, String> dst : dsts.entrySet()) {
                addTableRow();
                addDataRow(dst.getKey());
                addDataRow((dst.getValue() != null) ? dst.getValue() : "");
                closeTableRow();
            }
        } else {
            addTableRow();
            addDataRow("No data to display");
            closeTableRow();
        }

        // h. Dumped Files
        closeTable();
        addBreak();
        createTable();


        addSectionHeader("Dumped Files");

        if (hatchObject.getDummped() != null) {
            List<RFutureSubmissionsResult.Dumped> dumps = new ArrayList<>();
            for (RFutureSubmissionsResult.Dumped dumped : hatchObject.getDummped()) {
                // Only dumped entries that have a SHA256 are listed; if the list is non-null but
                // no entry has a hash, the placeholder row is written instead of an empty header.
                if (dumped.getSha256() != null) {
                    dumps.add(dumped);
                }
            }

            if (!dumps.isEmpty()) {
                addTableRow();

                addBoldDataRow("Name");
                addBoldDataRow("SHA256");
                closeTableRow();

                for (RFutureSubmissionsResult.Dumped dumped : dumps) {
                    addTableRow();
                    addDataRow(dumped.getName());
                    addDataRow(dumped.getSha256());
                    closeTableRow();
                }
            } else {
                addTableRow();
                addDataRow("No data to display");
                closeTableRow();
            }
        } else {
            addTableRow();
            addDataRow("No data to display");
            closeTableRow();
        }

        // i. Extracted Files
        closeTable();
        addBreak();
        createTable();


        addSectionHeader("Extracted Files");

        if (hatchObject.getExtracted() != null) {
            // Extracted entries are copied into a list unchanged, so an empty result list reaches
            // the placeholder branch below.
            List<RFutureSubmissionsResult.Extracted> extracts = new ArrayList<>();
            for (RFutureSubmissionsResult.Extracted extract : hatchObject.getExtracted()) {
                extracts.add(extract);
            }

            if (!extracts.isEmpty()) {
                // Each extracted entry becomes a block of label/value rows, one per non-null
                // field. Nested details such as the ransom note, dropper and credentials are
                // indented one or two levels, and the block ends with a spacer row.
                for (RFutureSubmissionsResult.Extracted extract : extracts) {
                    if (extract.getDumped_file() != null) {
                        addTableRow();
                        addBoldDataRow("Dumped File");
                        addDataRow(extract.getDumped_file());
                        closeTableRow();
                    }

                    if (extract.getResource() != null) {
                        addTableRow();
                        addBoldDataRow("Resource");
                        addDataRow(extract.getResource());
                        closeTableRow();
                    }

                    if (extract.getPath() != null) {
                        addTableRow();
                        addBoldDataRow("Path");
                        addDataRow(extract.getPath());
                        closeTableRow();
                    }

                    // The Ransom Note heading is written whenever the ransom object exists, even
                    // if none of its fields are set; each list field then gets a bold sub-heading
                    // and one third-level row per item.
                    if (extract.getRansom() != null) {
                        addTableRow();
                        addBoldDataRow("Ransom Note");
                        closeTableRow();

                        if (extract.getRansom().getFamily() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Family");
                            addInnerDataRow(extract.getRansom().getFamily());
                            closeTableRow();
                        }

                        if (extract.getRansom().getTarget() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Target");
                            addInnerDataRow(extract.getRansom().getTarget());
                            closeTableRow();
                        }

                        if (extract.getRansom().getEmails() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Emails");
                            closeTableRow();

                            for (String email : extract.getRansom().getEmails()) {
                                addTableRow();
                                addTertiaryDataRow(email);
                                closeTableRow();

                            }
                        }

                        if (extract.getRansom().getWallets() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Wallets");
                            closeTableRow();

                            for (String wallet : extract.getRansom().getWallets()) {
                                addTableRow();
                                addTertiaryDataRow(wallet);
                                closeTableRow();

                            }
                        }

                        if (extract.getRansom().getUrls() != null) {
                            addTableRow();
                            addBoldInnerDataRow("URLs");
                            closeTableRow();

                            for (String url : extract.getRansom().getUrls()) {
                                addTableRow();
                                addTertiaryDataRow(url);
                                closeTableRow();

                            }
                        }

                        if (extract.getRansom().getContacts() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Contacts");
                            closeTableRow();

                            for (String contact : extract.getRansom().getContacts()) {
                                addTableRow();
                                addTertiaryDataRow(contact);
                                closeTableRow();

                            }
                        }

                        if (extract.getRansom().getNote() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Note");
                            addInnerDataRow(extract.getRansom().getNote());
                            closeTableRow();
                        }
                    }

                    if (extract.getDropper() != null) {
                        addTableRow();
                        addBoldDataRow("Dropper");
                        closeTableRow();

                        if (extract.getDropper().getDeobf() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Deobfuscated");
                            addInnerDataRow(extract.getDropper().getDeobf());
                            closeTableRow();
                        }

                        if (extract.getDropper().getLanguage() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Language");
                            addInnerDataRow(extract.getDropper().getLanguage());
                            closeTableRow();
                        }

                        if (extract.getDropper().getSource() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Source");
                            addInnerDataRow(extract.getDropper().getSource());
                            closeTableRow();
                        }

                        // Dropper URLs get a bold Type/URL column header at the third indent, then
                        // one row per URL.
                        if (extract.getDropper().getDropperURL() != null) {
                            addTableRow();
                            addBoldInnerDataRow("Dropper URLs");
                            closeTableRow();

                            addTableRow();
                            addBoldTertiaryDataRow("Type");
                            addBoldTertiaryDataRow("URL");
                            closeTableRow();

                            for (RFutureSubmissionsResult.DropperURL dropperUrl : extract.getDropper().getDropperURL()) {
                                addTableRow();
                                addTertiaryDataRow(dropperUrl.getType());
                                addTertiaryDataRow(dropperUrl.getUrl());
                                closeTableRow();
                            }
                        }
                    }

                    if (extract.getCredentials() != null) {
                        addTableRow();
                        addBoldDataRow("Credentials");
                        closeTableRow();

                        // For credentials, a flow or port of zero counts as unset and is skipped,
                        // and string fields are skipped when they are empty rather than when they
                        // are null.
                        if (extract.getCredentials().getFlow() != 0) {
                            addTableRow();
                            addBoldInnerDataRow("Flow");
                            addInnerDataRow(String.valueOf(extract.getCredentials().getFlow()));
                            closeTableRow();
                        }

                        if (!extract.getCredentials().getProtocol().isEmpty()) {
                            addTableRow();
                            addBoldInnerDataRow("Protocol");
                            addInnerDataRow(extract.getCredentials().getProtocol());
                            closeTableRow();
                        }

                        if (!extract.getCredentials().getHost().isEmpty()) {
                            addTableRow();
                            addBoldInnerDataRow("Host");
                            addInnerDataRow(extract.getCredentials().getHost());
                            closeTableRow();
                        }

                        if (extract.getCredentials().getPort() != 0) {
                            addTableRow();
                            addBoldInnerDataRow("Port");
                            addInnerDataRow(String.valueOf(extract.getCredentials().getPort()));
                            closeTableRow();
                        }

                        if (!extract.getCredentials().getUser().isEmpty()) {
                            addTableRow();
                            addBoldInnerDataRow("User");
                            addInnerDataRow(extract.getCredentials().getUser());
                            closeTableRow();
                        }

                        if (!extract.getCredentials().getPass().isEmpty()) {
                            addTableRow();
                            addBoldInnerDataRow("Pass");
                            addInnerDataRow(extract.getCredentials().getPass());
                            closeTableRow();
                        }
                    }

                    // The spacer row follows every extracted entry, including one whose fields
                    // were all null, so each entry's block stays visually separate.
                    addTableRow();
                    addSpacer();
                    closeTableRow();
                }
            } else {
                addTableRow();
                addDataRow("No data to display");
                closeTableRow();
            }
        } else {
            addTableRow();
            addDataRow("No data to display");
            closeTableRow();
        }

        // Ends the last section's table and the document; the report can then be read with
        // getHtmlReport.
        closeTable();
        closeHtml();
    }
}
