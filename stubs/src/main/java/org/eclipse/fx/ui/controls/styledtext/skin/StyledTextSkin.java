/*
 * Stand-in for org.eclipse.fx.ui.controls.styledtext.skin.StyledTextSkin of e(fx)clipse
 * (at.bestsolution.eclipse:org.eclipse.fx.ui.controls 2.2.0). The 2.2.0 skin lacks
 * scrollLineIntoView(int) and is built on JavaFX 8 internals (com.sun.javafx.scene.control.skin)
 * that JavaFX 21 no longer has. This replacement, the skin of the stand-in StyledTextArea, is
 * built on public JavaFX controls.
 */
package org.eclipse.fx.ui.controls.styledtext.skin;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.eclipse.fx.ui.controls.styledtext.StyleRange;
import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.eclipse.fx.ui.controls.styledtext.StyledTextContent;
import org.eclipse.fx.ui.controls.styledtext.TextSelection;

/**
 * Shows a StyledTextArea as a virtualised list of lines: only the visible lines are built, each
 * as a text flow of styled segments with the selection and the caret drawn on it. Mouse presses
 * and drags place the caret and select; keys are handled by the control.
 */
public class StyledTextSkin extends SkinBase<StyledTextArea> {

    private static final String LINE_STYLE_CLASS = "styled-text-line";

    private final ListView<Integer> lineView = new ListView<>();
    private int lineCount = -1;
    private boolean selecting;

    public StyledTextSkin(StyledTextArea area) {
        super(area);
        lineView.setFocusTraversable(false);
        lineView.setCellFactory(view -> new LineCell());
        getChildren().add(lineView);
        updateLines();

        registerChangeListener(area.revisionProperty(), o -> updateLines());
        registerChangeListener(area.textSetCountProperty(), o -> showFirstLine());
        registerChangeListener(area.caretOffsetProperty(), o -> {
            lineView.refresh();
            StyledTextContent content = area.getContent();
            scrollLineIntoView(content.getLineAtOffset(Math.min(area.getCaretOffset(), content.length())));
        });
        registerChangeListener(area.selectionProperty(), o -> lineView.refresh());
        registerChangeListener(area.focusedProperty(), o -> lineView.refresh());
        registerChangeListener(area.editableProperty(), o -> lineView.refresh());

        lineView.addEventFilter(MouseEvent.MOUSE_PRESSED, this::mousePressed);
        lineView.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::mouseDragged);
        lineView.addEventFilter(MouseEvent.MOUSE_RELEASED, this::mouseReleased);
    }

    /**
     * Scrolls as little as needed to show the line (counted from 0); a line already in view
     * causes no scrolling. Lines outside the text are taken as the first or last line.
     */
    public void scrollLineIntoView(int line) {
        if (lineCount <= 0) {
            return;
        }
        int index = Math.max(0, Math.min(line, lineCount - 1));
        VirtualFlow<?> flow = virtualFlow();
        if (flow == null) {
            lineView.scrollTo(index);
            return;
        }
        // bring the visible cells up to date with the latest text before looking at them
        lineView.layout();
        IndexedCell<?> first = flow.getFirstVisibleCell();
        IndexedCell<?> last = flow.getLastVisibleCell();
        if (first == null || last == null) {
            flow.scrollToTop(index);
        } else if (index <= first.getIndex()) {
            flow.scrollToTop(index);
        } else if (index == last.getIndex()) {
            scrollToBottom(flow, index);
        } else if (index > last.getIndex()) {
            int visibleLines = Math.max(1, last.getIndex() - first.getIndex());
            flow.scrollToTop(Math.max(0, index - visibleLines + 1));
        }
    }

    private static <T extends IndexedCell<?>> void scrollToBottom(VirtualFlow<T> flow, int index) {
        T cell = flow.getVisibleCell(index);
        if (cell != null) {
            flow.scrollToBottom(cell);
        }
    }

    private VirtualFlow<?> virtualFlow() {
        Node node = lineView.lookup(".virtual-flow");
        return node instanceof VirtualFlow ? (VirtualFlow<?>) node : null;
    }

    private void showFirstLine() {
        VirtualFlow<?> flow = virtualFlow();
        if (flow != null) {
            flow.scrollToTop(0);
        } else {
            lineView.scrollTo(0);
        }
    }

    private void updateLines() {
        StyledTextContent content = getSkinnable().getContent();
        int count = content.getLineAtOffset(content.length()) + 1;
        if (count != lineCount) {
            lineCount = count;
            lineView.setItems(FXCollections.observableList(new LineIndexes(count)));
        } else {
            lineView.refresh();
        }
    }

    private void mousePressed(MouseEvent event) {
        if (isInScrollBar(event.getTarget())) {
            return;
        }
        event.consume();
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        StyledTextArea area = getSkinnable();
        area.requestFocus();
        area.moveCaret(offsetAt(event.getSceneX(), event.getSceneY()), event.isShiftDown());
        selecting = true;
    }

    private void mouseDragged(MouseEvent event) {
        if (selecting) {
            getSkinnable().moveCaret(offsetAt(event.getSceneX(), event.getSceneY()), true);
            event.consume();
        }
    }

    private void mouseReleased(MouseEvent event) {
        if (selecting) {
            selecting = false;
            event.consume();
        }
    }

    private boolean isInScrollBar(EventTarget target) {
        Node node = target instanceof Node ? (Node) target : null;
        while (node != null && node != lineView) {
            if (node instanceof ScrollBar) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    /**
     * The text offset under a scene point: in the line under it, or at the start of the first
     * shown line when above all lines, or at the end of the last shown line when below them.
     */
    private int offsetAt(double sceneX, double sceneY) {
        LineCell top = null;
        LineCell bottom = null;
        for (Node node : lineView.lookupAll("." + LINE_STYLE_CLASS)) {
            if (!(node instanceof LineCell) || !node.isVisible() || ((LineCell) node).isEmpty()) {
                continue;
            }
            LineCell cell = (LineCell) node;
            Bounds bounds = cell.localToScene(cell.getLayoutBounds());
            if (sceneY >= bounds.getMinY() && sceneY < bounds.getMaxY()) {
                return cell.offsetAt(sceneX, sceneY);
            }
            if (top == null || cell.getIndex() < top.getIndex()) {
                top = cell;
            }
            if (bottom == null || cell.getIndex() > bottom.getIndex()) {
                bottom = cell;
            }
        }
        if (top != null && sceneY < top.localToScene(top.getLayoutBounds()).getMinY()) {
            return top.lineStart;
        }
        if (bottom != null) {
            return bottom.lineStart + bottom.lineLength;
        }
        return getSkinnable().getContent().length();
    }

    private static String toCss(Color color) {
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255), color.getOpacity());
    }

    /**
     * The indexes 0 to size-1 without storing them.
     */
    private static final class LineIndexes extends AbstractList<Integer> {

        private final int size;

        LineIndexes(int size) {
            this.size = size;
        }

        @Override
        public Integer get(int index) {
            return index;
        }

        @Override
        public int size() {
            return size;
        }
    }

    /**
     * One line of text: the styled segments in a text flow, with unmanaged paths for range
     * backgrounds and the selection behind it and for the caret in front. The paths are shaped
     * after the flow is laid out, when its fonts are known.
     */
    private final class LineCell extends ListCell<Integer> {

        private final TextFlow textFlow = new TextFlow();
        private final Path selectionPath = new Path();
        private final Path caretPath = new Path();
        private final List<Path> backgroundPaths = new ArrayList<>();
        private final List<int[]> backgroundRanges = new ArrayList<>();
        private final Pane linePane = new Pane() {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                updateShapes();
            }
        };
        private int lineStart;
        private int lineLength;

        LineCell() {
            getStyleClass().add(LINE_STYLE_CLASS);
            selectionPath.getStyleClass().add("selection-highlight");
            selectionPath.setManaged(false);
            caretPath.getStyleClass().add("caret");
            caretPath.setManaged(false);
            linePane.getChildren().addAll(selectionPath, textFlow, caretPath);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(Integer line, boolean empty) {
            super.updateItem(line, empty);
            setText(null);
            StyledTextContent content = getSkinnable().getContent();
            if (empty || line == null || line > content.getLineAtOffset(content.length())) {
                setGraphic(null);
                return;
            }
            render(line, content);
            setGraphic(linePane);
        }

        private void render(int line, StyledTextContent content) {
            lineStart = content.getOffsetAtLine(line);
            String text = content.getLine(line);
            lineLength = text.length();
            int lineEnd = lineStart + lineLength;

            linePane.getChildren().removeAll(backgroundPaths);
            backgroundPaths.clear();
            backgroundRanges.clear();
            List<Text> segments = new ArrayList<>();
            int position = lineStart;
            for (StyleRange range : getSkinnable().getStyleRanges()) {
                int start = Math.max(range.start, position);
                int end = Math.min(range.start + range.length, lineEnd);
                if (range.start >= lineEnd) {
                    break;
                }
                if (end <= start) {
                    continue;
                }
                if (start > position) {
                    segments.add(segment(text.substring(position - lineStart, start - lineStart)));
                }
                Text styled = segment(text.substring(start - lineStart, end - lineStart));
                if (range.stylename != null) {
                    styled.getStyleClass().add(range.stylename);
                }
                if (range.foreground != null) {
                    styled.setStyle("-fx-fill: " + toCss(range.foreground) + ";");
                }
                if (range.background != null) {
                    Path background = new Path();
                    background.setManaged(false);
                    background.setStroke(null);
                    background.setFill(range.background);
                    backgroundPaths.add(background);
                    backgroundRanges.add(new int[]{start - lineStart, end - lineStart});
                }
                segments.add(styled);
                position = end;
            }
            if (position < lineEnd || segments.isEmpty()) {
                segments.add(segment(text.substring(position - lineStart)));
            }
            textFlow.getChildren().setAll(segments);
            linePane.getChildren().addAll(0, backgroundPaths);
            linePane.requestLayout();
        }

        private Text segment(String text) {
            Text segment = new Text(text);
            segment.getStyleClass().add("styled-text");
            return segment;
        }

        private void updateShapes() {
            double x = textFlow.getLayoutX();
            double y = textFlow.getLayoutY();
            for (int i = 0; i < backgroundPaths.size(); i++) {
                Path background = backgroundPaths.get(i);
                background.getElements().setAll(textFlow.rangeShape(backgroundRanges.get(i)[0], backgroundRanges.get(i)[1]));
                background.setLayoutX(x);
                background.setLayoutY(y);
            }

            StyledTextArea area = getSkinnable();
            TextSelection selection = area.getSelection();
            int selectionStart = Math.max(selection.offset, lineStart) - lineStart;
            int selectionEnd = Math.min(selection.offset + selection.length, lineStart + lineLength) - lineStart;
            if (selection.length > 0 && selectionStart < selectionEnd) {
                selectionPath.getElements().setAll(textFlow.rangeShape(selectionStart, selectionEnd));
                selectionPath.setLayoutX(x);
                selectionPath.setLayoutY(y);
            } else {
                selectionPath.getElements().clear();
            }

            int caret = area.getCaretOffset();
            boolean caretHere = caret >= lineStart && caret <= lineStart + lineLength;
            if (caretHere && area.isFocused() && area.isEditable()) {
                caretPath.getElements().setAll(textFlow.caretShape(caret - lineStart, true));
                caretPath.setLayoutX(x);
                caretPath.setLayoutY(y);
            } else {
                caretPath.getElements().clear();
            }
        }

        int offsetAt(double sceneX, double sceneY) {
            Point2D point = textFlow.sceneToLocal(sceneX, sceneY);
            int index = textFlow.hitTest(point).getInsertionIndex();
            return lineStart + Math.max(0, Math.min(index, lineLength));
        }
    }
}
