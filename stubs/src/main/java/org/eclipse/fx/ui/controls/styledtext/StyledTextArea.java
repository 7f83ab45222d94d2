/*
 * Stand-in for org.eclipse.fx.ui.controls.styledtext.StyledTextArea of e(fx)clipse
 * (at.bestsolution.eclipse:org.eclipse.fx.ui.controls 2.2.0). The 2.2.0 control lacks
 * isSelectionEmpty() and isInsertSpacesForTab(), and its skin is built on JavaFX 8 internals
 * (com.sun.javafx.scene.control.skin) that JavaFX 21 no longer has. This replacement is a working
 * JavaFX control with the members the project calls, plus what its skin (the stand-in
 * StyledTextSkin) needs. StyleRange and TextSelection are still the library's classes.
 */
package org.eclipse.fx.ui.controls.styledtext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.eclipse.fx.ui.controls.styledtext.skin.StyledTextSkin;

/**
 * A multi-line text control whose text ranges can carry styles (a CSS style class and colours).
 * It keeps a caret and a selection, takes typing, navigation keys and clipboard shortcuts when
 * editable, and is shown by a virtualised skin, so long texts stay fast.
 */
public class StyledTextArea extends Control {

    private static final String DEFAULT_STYLESHEET = "data:text/css;base64," + Base64.getEncoder().encodeToString((
            ".styled-text-area {"
            + " -fx-background-color: -fx-text-box-border, -fx-control-inner-background;"
            + " -fx-background-insets: 0, 1; -fx-background-radius: 3, 2; -fx-cursor: text; }\n"
            + ".styled-text-area:focused {"
            + " -fx-background-color: -fx-focus-color, -fx-control-inner-background;"
            + " -fx-background-insets: -0.2, 1; }\n"
            + ".styled-text-area .list-view { -fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 1; }\n"
            + ".styled-text-area .list-view .list-cell { -fx-background-color: transparent; -fx-padding: 0 0 0 4; }\n"
            + ".styled-text-area .styled-text { -fx-fill: -fx-text-inner-color; }\n"
            + ".styled-text-area .selection-highlight { -fx-fill: rgba(0, 120, 215, 0.3); -fx-stroke: transparent; }\n"
            + ".styled-text-area .caret { -fx-stroke: -fx-text-inner-color; -fx-stroke-width: 1; }\n"
            // style class the application gives to ranges it marks as wrong
            + ".styled-text-area .styled-text.text-highlight { -fx-fill: #c00000; -fx-underline: true; }\n")
            .getBytes(StandardCharsets.UTF_8));

    private static final int TAB_WIDTH = 4;

    private final Content content = new Content();
    private final List<StyleRange> styleRanges = new ArrayList<>();
    private final ReadOnlyIntegerWrapper revision = new ReadOnlyIntegerWrapper(this, "revision", 0);
    private final ReadOnlyIntegerWrapper textSetCount = new ReadOnlyIntegerWrapper(this, "textSetCount", 0);
    private final ReadOnlyIntegerWrapper caretOffset = new ReadOnlyIntegerWrapper(this, "caretOffset", 0);
    private final ReadOnlyObjectWrapper<TextSelection> selection
            = new ReadOnlyObjectWrapper<>(this, "selection", new TextSelection(0, 0));
    private final BooleanProperty editable = new SimpleBooleanProperty(this, "editable", true);
    private int anchor;

    public StyledTextArea() {
        getStyleClass().add("styled-text-area");
        setFocusTraversable(true);
        addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
        addEventHandler(KeyEvent.KEY_TYPED, this::keyTyped);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new StyledTextSkin(this);
    }

    @Override
    public String getUserAgentStylesheet() {
        return DEFAULT_STYLESHEET;
    }

    public StyledTextContent getContent() {
        return content;
    }

    public int getCharCount() {
        return content.length();
    }

    /**
     * @return the selected range; its length is 0 when nothing is selected
     */
    public TextSelection getSelection() {
        return selection.get();
    }

    public ReadOnlyObjectProperty<TextSelection> selectionProperty() {
        return selection.getReadOnlyProperty();
    }

    public boolean isSelectionEmpty() {
        return getSelection().length == 0;
    }

    /**
     * The Tab key inserts spaces (four) rather than a tab character.
     */
    public boolean isInsertSpacesForTab() {
        return true;
    }

    public int getCaretOffset() {
        return caretOffset.get();
    }

    public ReadOnlyIntegerProperty caretOffsetProperty() {
        return caretOffset.getReadOnlyProperty();
    }

    /**
     * Moves the caret to the offset (kept within the text) and clears the selection.
     */
    public void setCaretOffset(int offset) {
        moveCaret(offset, false);
    }

    /**
     * Moves the caret to the offset (kept within the text). With extendSelection the selection
     * then runs from where it was anchored to the new caret; without it the selection is cleared.
     */
    public void moveCaret(int offset, boolean extendSelection) {
        int caret = Math.max(0, Math.min(offset, content.length()));
        if (!extendSelection) {
            anchor = caret;
        }
        caretOffset.set(caret);
        selection.set(new TextSelection(Math.min(anchor, caret), Math.abs(caret - anchor)));
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    /**
     * Counts changes of the text and of the style ranges, so the skin knows when to redraw.
     */
    public ReadOnlyIntegerProperty revisionProperty() {
        return revision.getReadOnlyProperty();
    }

    /**
     * Counts how often the whole text was replaced with setText, so the skin can show the new
     * text from its first line.
     */
    public ReadOnlyIntegerProperty textSetCountProperty() {
        return textSetCount.getReadOnlyProperty();
    }

    /**
     * Styles the range's characters with it, replacing the styles that were there. The range is
     * cut to the text; it keeps its place when text before it changes, and is dropped when its
     * text is replaced or the whole text is set.
     */
    public void setStyleRange(StyleRange range) {
        if (range == null) {
            return;
        }
        int start = Math.max(0, range.start);
        int end = Math.min(content.length(), range.start + range.length);
        if (end <= start) {
            return;
        }
        List<StyleRange> updated = new ArrayList<>();
        for (StyleRange existing : styleRanges) {
            int existingEnd = existing.start + existing.length;
            if (existingEnd <= start || existing.start >= end) {
                updated.add(existing);
                continue;
            }
            // keep the parts of an overlapped range on either side of the new one
            if (existing.start < start) {
                StyleRange before = existing.clone();
                before.length = start - existing.start;
                updated.add(before);
            }
            if (existingEnd > end) {
                StyleRange after = existing.clone();
                after.start = end;
                after.length = existingEnd - end;
                updated.add(after);
            }
        }
        StyleRange added = range.clone();
        added.start = start;
        added.length = end - start;
        updated.add(added);
        updated.sort(Comparator.comparingInt(r -> r.start));
        styleRanges.clear();
        styleRanges.addAll(updated);
        revision.set(revision.get() + 1);
    }

    /**
     * @return the style ranges in text order; they do not overlap
     */
    public List<StyleRange> getStyleRanges() {
        return Collections.unmodifiableList(styleRanges);
    }

    /**
     * Inserts the clipboard's text in place of the selection (at the caret when nothing is
     * selected). Does nothing when the area is not editable.
     */
    public void paste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (isEditable() && clipboard.hasString() && clipboard.getString() != null) {
            replaceSelection(clipboard.getString());
        }
    }

    /**
     * Puts the selected text on the clipboard.
     */
    public void copy() {
        if (!isSelectionEmpty()) {
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(content.getTextRange(getSelection().offset, getSelection().length));
            Clipboard.getSystemClipboard().setContent(clipboardContent);
        }
    }

    /**
     * Puts the selected text on the clipboard and removes it, when the area is editable.
     */
    public void cut() {
        if (isEditable() && !isSelectionEmpty()) {
            copy();
            replaceSelection("");
        }
    }

    private void replaceSelection(String text) {
        TextSelection selected = getSelection();
        int start = isSelectionEmpty() ? getCaretOffset() : selected.offset;
        content.replaceTextRange(start, selected.length, text);
        setCaretOffset(start + normalize(text).length());
    }

    private void keyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        boolean shortcut = event.isShortcutDown();
        boolean shift = event.isShiftDown();
        int caret = getCaretOffset();
        int line = content.getLineAtOffset(caret);
        int lineStart = content.getOffsetAtLine(line);
        boolean handled = true;
        if (shortcut && code == KeyCode.A) {
            anchor = 0;
            moveCaret(content.length(), true);
        } else if (shortcut && code == KeyCode.C) {
            copy();
        } else if (shortcut && code == KeyCode.X) {
            cut();
        } else if (shortcut && code == KeyCode.V) {
            if (isEditable()) {
                paste();
            }
        } else if (code == KeyCode.LEFT) {
            moveCaret(!shift && !isSelectionEmpty() ? getSelection().offset : caret - 1, shift);
        } else if (code == KeyCode.RIGHT) {
            moveCaret(!shift && !isSelectionEmpty() ? getSelection().offset + getSelection().length : caret + 1, shift);
        } else if (code == KeyCode.UP || code == KeyCode.DOWN) {
            int target = code == KeyCode.UP ? line - 1 : line + 1;
            if (target < 0) {
                moveCaret(0, shift);
            } else if (target > content.getLineAtOffset(content.length())) {
                moveCaret(content.length(), shift);
            } else {
                int column = Math.min(caret - lineStart, content.getLine(target).length());
                moveCaret(content.getOffsetAtLine(target) + column, shift);
            }
        } else if (code == KeyCode.HOME) {
            moveCaret(shortcut ? 0 : lineStart, shift);
        } else if (code == KeyCode.END) {
            moveCaret(shortcut ? content.length() : lineStart + content.getLine(line).length(), shift);
        } else if (isEditable() && code == KeyCode.BACK_SPACE) {
            if (isSelectionEmpty() && caret > 0) {
                moveCaret(caret - 1, true);
            }
            replaceSelection("");
        } else if (isEditable() && code == KeyCode.DELETE) {
            if (isSelectionEmpty() && caret < content.length()) {
                moveCaret(caret + 1, true);
            }
            replaceSelection("");
        } else if (isEditable() && code == KeyCode.ENTER && !shortcut) {
            replaceSelection("\n");
        } else if (isEditable() && code == KeyCode.TAB && !shortcut && !shift) {
            replaceSelection(isInsertSpacesForTab() ? " ".repeat(TAB_WIDTH) : "\t");
        } else {
            handled = false;
        }
        if (handled) {
            event.consume();
        }
    }

    private void keyTyped(KeyEvent event) {
        String character = event.getCharacter();
        // Ctrl and Meta combinations are shortcuts; AltGr arrives as Ctrl+Alt and types text
        boolean shortcutCombination = (event.isControlDown() && !event.isAltDown()) || event.isMetaDown();
        if (!isEditable() || shortcutCombination || character.isEmpty()
                || character.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
            return;
        }
        replaceSelection(character);
        event.consume();
    }

    /**
     * Called by the content after every change: moves the style ranges, caret and selection
     * anchor along with the text and tells the skin.
     */
    private void textReplaced(int start, int removed, int inserted, boolean wholeText) {
        int delta = inserted - removed;
        if (wholeText) {
            styleRanges.clear();
        } else {
            styleRanges.removeIf(r -> r.start < start + removed && r.start + r.length > start);
            for (StyleRange range : styleRanges) {
                if (range.start >= start + removed) {
                    range.start += delta;
                }
            }
        }
        revision.set(revision.get() + 1);
        if (wholeText) {
            textSetCount.set(textSetCount.get() + 1);
        }
        anchor = shift(anchor, start, removed, delta, wholeText);
        moveCaret(shift(getCaretOffset(), start, removed, delta, wholeText), true);
    }

    private static String normalize(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static int shift(int offset, int start, int removed, int delta, boolean wholeText) {
        if (wholeText) {
            return 0;
        }
        if (offset >= start + removed) {
            return offset + delta;
        }
        return Math.min(offset, start);
    }

    /**
     * The text, held as one string with the start offset of every line.
     */
    private final class Content implements StyledTextContent {

        private String text = "";
        private int[] lineStarts = {0};

        private void update(String newText) {
            text = newText;
            int count = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    count++;
                }
            }
            int[] starts = new int[count];
            int line = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    starts[line++] = i + 1;
                }
            }
            lineStarts = starts;
        }

        private void checkLine(int lineIndex) {
            if (lineIndex < 0 || lineIndex >= lineStarts.length) {
                throw new IllegalArgumentException("No line " + lineIndex + " in a text of " + lineStarts.length + " lines");
            }
        }

        private void checkRange(int start, int length) {
            if (start < 0 || length < 0 || start + length > text.length()) {
                throw new IllegalArgumentException("Range " + start + "+" + length + " is outside a text of " + text.length() + " characters");
            }
        }

        @Override
        public String getLine(int lineIndex) {
            checkLine(lineIndex);
            int end = lineIndex + 1 < lineStarts.length ? lineStarts[lineIndex + 1] - 1 : text.length();
            return text.substring(lineStarts[lineIndex], end);
        }

        @Override
        public String getTextRange(int start, int length) {
            checkRange(start, length);
            return text.substring(start, start + length);
        }

        @Override
        public void setText(String newText) {
            int removed = text.length();
            update(normalize(newText));
            textReplaced(0, removed, text.length(), true);
        }

        @Override
        public int getOffsetAtLine(int lineIndex) {
            checkLine(lineIndex);
            return lineStarts[lineIndex];
        }

        @Override
        public int getLineAtOffset(int offset) {
            checkRange(offset, 0);
            int index = Arrays.binarySearch(lineStarts, offset);
            // not a line start: the line is the one starting before the insertion point
            return index >= 0 ? index : -index - 2;
        }

        @Override
        public void replaceTextRange(int start, int replaceLength, String newText) {
            checkRange(start, replaceLength);
            String inserted = normalize(newText);
            update(text.substring(0, start) + inserted + text.substring(start + replaceLength));
            textReplaced(start, replaceLength, inserted.length(), false);
        }

        @Override
        public int length() {
            return text.length();
        }
    }
}
