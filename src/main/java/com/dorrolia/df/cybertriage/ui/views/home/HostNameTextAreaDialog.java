/*
 * Modal editor for a host name list: the caller's comma-separated list is shown one name per line,
 * edited in a styled text area, and returned comma-separated. Pasting turns comma- or
 * line-separated clipboard text into lines. A filter on the OK button blocks closing while any
 * line holds whitespace or a comma, marks those lines and lists them in a warning label. The
 * result converter then trims the lines, drops blanks and duplicates, and joins the rest;
 * showAndWait returns empty when the dialog is closed without OK.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.core.Util;
import org.eclipse.fx.ui.controls.styledtext.StyleRange;
import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameTextAreaDialog {

    private final static Logger LOGGER
            = LoggerFactory.getLogger(HostNameTextAreaDialog.class);

    private Stage owner;
    private final Dialog<String> dialog = new Dialog<>();
    private final Label warningLabel = new Label("");
    private final Label infoLabel = new Label("Enter target hostnames (one hostname per line)");
    private final VBox vBox = new VBox();
    private final BorderPane borderPane = new BorderPane();
    /**
     * Text area whose paste is overridden so that a pasted clipboard list is inserted as trimmed
     * names, one per line.
     */
    private final StyledTextArea hostnameTextArea = new StyledTextArea() {
        @Override
        public void paste() {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.hasString()) {
                String text = clipboard.getString();
                if (text != null) {
                    // Splits on both newlines and commas, so "a, b\nc" is inserted as "a\nb\nc".
                    insertPaste(Arrays.stream(text.split("[\n,]"))
                            .map(t -> t.trim())
                            .collect(Collectors.joining("\n")));
                };
            }
        }

        private void insertPaste(final CharSequence text) {
            if (text == null) {
                return;
            }
            // Start defaults to the selection offset, or to the end of the text when nothing is
            // selected, and is then moved to the start of its line. For text "a\nb" with no
            // selection, start goes from 3 to 2.
            int start = 0;
            int replaceLength = 0;
            if (!isSelectionEmpty()) {
                start = getSelection().offset;
                replaceLength = getSelection().length;
            } else {
                start = getCharCount();
            }
            String content = text.toString();
            // Tabs become four spaces when the area is set to insert spaces for tabs.
            if (isInsertSpacesForTab()) {
                content = content.replaceAll("\t",
                        Util.createRepeatedString(' ', 4));
            }
            final int line = getContent().getLineAtOffset(start);
            start = getContent().getOffsetAtLine(line);
            // Unless the whole text is selected, the pasted text is appended on a new line
            if (replaceLength != getCharCount()) {
                start = getCharCount();
                replaceLength = 0;
                content = StringUtils.prependIfMissing(content, "\n");
            }
            // Example: pasting "c" into "a\nb" with no selection inserts "\nc" at offset 3, giving
            // "a\nb\nc" with the caret at 5. Only a selection covering all text keeps the
            // line-start offset and replaces everything.
            getContent().replaceTextRange(start, replaceLength, content);
            setCaretOffset(start + content.length());
        }
    };

    private final String hostnames;
    final KeyCombination ctrlPaste = new KeyCodeCombination(KeyCode.V,
            KeyCombination.CONTROL_DOWN);

    public HostNameTextAreaDialog(String hostnames, Window owner) {
        if (null != owner) {
            // A non-null owner must be a Stage, because it is cast; a null owner leaves the dialog
            // unowned.
            this.owner = (Stage) owner;
        }
        // hostnames must not be null; "a, b" becomes "a\nb" for the text area.
        this.hostnames = Arrays.stream(hostnames.split(","))
                .map(t -> t.trim())
                .collect(Collectors.joining("\n"));
    }

    public Optional<String> showDialog() {
        dialog.setTitle("Add Multiple Host Names");
        dialog.initOwner(owner);
        dialog.setResizable(false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK,
                ButtonType.CLOSE);
        dialog.getDialogPane().getStylesheets().add(this.getClass()
                .getResource("welcome-screen.css").toExternalForm());

        dialog.getDialogPane().getStyleClass().add("hostnamedialog");
        vBox.setPadding(Insets.EMPTY);

        vBox.getChildren().addAll(borderPane, warningLabel);

        hostnameTextArea.getStyleClass().add("hostname-textarea");
        hostnameTextArea.getContent().setText(hostnames);
        hostnameTextArea.setTooltip(new Tooltip("Use Ctrl+V to paste "
                + "comma delimited\nor line delimited list of hostnames into "
                + "the text area"));
        hostnameTextArea.setPrefWidth(400);

        borderPane.setTop(infoLabel);
        borderPane.setCenter(hostnameTextArea);

        warningLabel.getStyleClass().add("error-msg");

        infoLabel.setPadding(new Insets(10, 20, 0, 20));
        infoLabel.setWrapText(true);
        infoLabel.setTooltip(new Tooltip("Use Ctrl+V to paste comma delimited or\n"
                + "line delimited list of hostnames into the text area"));

        dialog.getDialogPane().setContent(vBox);

        Button buttonOk = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Focus goes to the text area so the user can type at once.
        FXUtils.executeOnFxThread(() -> hostnameTextArea.requestFocus());

        // Keep the dialog open and highlight lines holding invalid host names
        buttonOk.addEventFilter(ActionEvent.ACTION, event -> {
            // The whole text is split on newlines, so each array index equals the text area's line
            // number, which the highlighting below relies on.
            String[] hostnameSplit = hostnameTextArea
                    .getContent()
                    .getTextRange(0, hostnameTextArea.getContent().length())
                    .split("[\n]");
            StringBuilder warningStringBuilder = new StringBuilder();
            boolean haveError = Arrays.stream(hostnameSplit)
                    .map(t -> t.trim())
                    .filter(t -> !StringUtils.isEmpty(t))
                    .anyMatch(t -> StringUtils.containsWhitespace(t)
                    || t.contains(","));
            if (haveError) {
                event.consume();
                // Pairs each raw line with its index, then repeats the same trim and validity test
                // to find which lines to report. For lines "a" and "b c", only index 1 is flagged.
                Streams.mapWithIndex(Stream.of(hostnameSplit),
                        (str, index) -> new Pair<>(str, index))
                        .map(t -> new Pair<>(t.getKey().trim(),
                        t.getValue()))
                        .filter(t -> !StringUtils.isEmpty(t.getKey())
                        && (StringUtils.containsWhitespace(t.getKey())
                        || t.getKey().contains(",")))
                        .forEach(t -> {
                            warningStringBuilder
                                    .append("Host Name cannot have whitespace "
                                            + "or comma ")
                                    .append("\"").append(t.getKey()).append("\"").append("\n");
                            final int line = Math.toIntExact(t.getValue());
                            // Highlights the entire line, from its start offset for its full
                            // length, with the text-highlight style class.
                            hostnameTextArea.setStyleRange(new StyleRange("text-highlight",
                                    hostnameTextArea.getContent().getOffsetAtLine(line),
                                    hostnameTextArea.getContent().getLine(line).length(),
                                    null, null));

                        });
                // The label text is replaced on each failed attempt, so it lists only the current
                // errors.
                warningLabel.setText(warningStringBuilder.toString());
            }
        });

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // For lines " a", "", "b", "a" the result is "a,b". If all lines are blank, the
                // result is the empty string, not null.
                String finalHostNames = Arrays.stream(hostnameTextArea.getContent()
                        .getTextRange(0, hostnameTextArea.getContent().length()).split("[\n]"))
                        .map(t -> t.trim())
                        .filter(t -> !StringUtils.isEmpty(t))
                        .distinct()
                        .collect(Collectors.joining(","));
                return finalHostNames;
            }
            // Any other button yields null, which showAndWait returns as an empty Optional.
            return null;
        });
        return dialog.showAndWait();
    }
}
