/*
 * Adds zoom to a ScrollPane around one target node. The target is wrapped in a Group, and the
 * Group in a centring StackPane that becomes the pane's content. A scroll filter on that StackPane
 * turns Ctrl-wheel into calls to setScaleValue, which scales only the target. scrollToShowNode
 * works out, from scene coordinates, the scroll values that centre a descendant node.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

/**
 * Scroll pane whose content can be zoomed: Ctrl + mouse wheel scales the content (10% a notch,
 * between MIN_SCALE and MAX_SCALE), and the scroll bars follow the scaled size because the content
 * sits in a Group. Without Ctrl the wheel scrolls as usual; the content can also be dragged.
 */
public class ZoomableScrollPane extends ScrollPane {

    static final double MIN_SCALE = 0.1;
    static final double MAX_SCALE = 5.0;
    private static final double ZOOM_STEP = 1.1;

    private final Node target;
    /**
     * The current scale, always kept between MIN_SCALE and MAX_SCALE; each wheel notch multiplies
     * it.
     */
    private double scaleValue = 1.0;

    public ZoomableScrollPane(Node target) {
        this.target = target;
        StackPane centeredContent = new StackPane(new Group(target));
        centeredContent.setAlignment(Pos.CENTER);
        // A filter runs before the ScrollPane's own scroll handling, so consuming the event here
        // stops a Ctrl-wheel from also scrolling the view.
        centeredContent.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.isControlDown() && event.getDeltaY() != 0) {
                event.consume();
                // Multiplies rather than adds, so every notch is the same ratio: from 1.0, two
                // notches up give 1.1 and then 1.21, and one notch down gives about 0.909.
                setScaleValue(scaleValue * (event.getDeltaY() > 0 ? ZOOM_STEP : 1 / ZOOM_STEP));
            }
        });
        setContent(centeredContent);
        setPannable(true);
        setFitToHeight(true);
        setFitToWidth(true);
    }

    /**
     * Scales the content; values outside MIN_SCALE..MAX_SCALE are clamped.
     */
    public void setScaleValue(double scale) {
        // Example: 6.0 becomes 5.0 and 0.05 becomes 0.1; the clamped value is stored, so the next
        // wheel step starts from the limit.
        scaleValue = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        target.setScaleX(scaleValue);
        target.setScaleY(scaleValue);
    }

    /**
     * Scrolls so that the given node (part of the content) is in the middle of the viewport, as far
     * as the content's size allows.
     */
    public void scrollToShowNode(Node node) {
        Node content = getContent();
        // Forces a layout pass so that the bounds read below reflect the latest scale and content
        // size.
        layout();
        // Maps the node's bounds through the scene into the content's own coordinates, whatever
        // the nesting between them.
        Bounds nodeBounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
        Bounds contentBounds = content.getLayoutBounds();
        Bounds viewport = getViewportBounds();
        setHvalue(scrollValue(nodeBounds.getCenterX(), contentBounds.getWidth(), viewport.getWidth(), getHmin(), getHmax()));
        setVvalue(scrollValue(nodeBounds.getCenterY(), contentBounds.getHeight(), viewport.getHeight(), getVmin(), getVmax()));
    }

    /**
     * Example: with content 1000, viewport 400 and centre 700, scrollable is 600 and the fraction
     * is (700 - 200) / 600 ≈ 0.83. A centre of 100 would give a negative fraction, which is
     * clamped to 0. Content no larger than the viewport returns min.
     */
    private static double scrollValue(double center, double contentSize, double viewportSize, double min, double max) {
        double scrollable = contentSize - viewportSize;
        if (scrollable <= 0) {
            return min;
        }
        double fraction = Math.max(0, Math.min(1, (center - viewportSize / 2) / scrollable));
        return min + fraction * (max - min);
    }
}
