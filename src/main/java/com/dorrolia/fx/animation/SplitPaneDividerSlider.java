/*
 * Animates a split pane divider by having a Timeline tween a private DoubleProperty, and a
 * listener copies each value into the divider. setAimContentVisible picks the target. Before a
 * hide it saves the divider position and the aim content's minimum size, then drops that minimum
 * to zero so the divider can reach the edge. slide runs the timeline, and when it finishes it pins
 * the final position, restores the minimum after a show and calls the end handler. All of this
 * state belongs to one slider on the FX thread, which keeps at most one timeline running.
 */
package com.dorrolia.fx.animation;

import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Slides one divider of a SplitPane to hide or show the content on one side of it (the "aim
 * content"). RIGHT and DOWN hide the item after the divider by moving the divider to the end;
 * LEFT and UP hide the item before it by moving the divider to the start. The slide takes STEPS
 * cycles of the given cycle duration, and the optional handler runs when a slide has finished.
 */
public class SplitPaneDividerSlider {

    /**
     * Side of the divider the aim content is on, and the way it slides out.
     */
    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * With the default 15 ms cycle a slide lasts 20 × 15 = 300 ms. STEPS only multiplies the cycle
     * duration; it is not a frame count.
     */
    static final int STEPS = 20;
    private static final Duration DEFAULT_CYCLE_DURATION = Duration.millis(15);

    private final SplitPane splitPane;
    private final int dividerIndex;
    private final Direction direction;
    private final Duration cycleDuration;
    private final Optional<EventHandler<ActionEvent>> animationEndHandler;
    private final double aimContentMinSize;
    private final double aimContentMaxSize;

    /**
     * The value the Timeline animates. The listener added in the constructor forwards every change
     * to the divider.
     */
    private final DoubleProperty position = new SimpleDoubleProperty();
    private Timeline timeline;
    /**
     * Content starts out shown, so the first call that does anything is a hide.
     */
    private boolean aimContentVisible = true;
    /**
     * -1 means no hide has happened yet, and a show then aims for 0.5.
     */
    private double lastVisiblePosition = -1;
    /**
     * The width or height minimum read just before a hide, put back when the next show finishes.
     */
    private double aimContentMinSizeBeforeHide = Region.USE_COMPUTED_SIZE;

    public SplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction,
            Optional<EventHandler<ActionEvent>> animationEndHandler) {
        // Uses the default cycle duration, fixes no item, and bounds the aim content by 0 and
        // Double.MAX_VALUE, so the clamp only caps the size at the pane's total.
        this(splitPane, dividerIndex, direction, DEFAULT_CYCLE_DURATION, -1, animationEndHandler);
    }

    /**
     * @param fixedItemIndex index of a split pane item that keeps its size when the split pane is
     *                       resized, or -1 for none
     */
    public SplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction, Duration cycleDuration,
            int fixedItemIndex, Optional<EventHandler<ActionEvent>> animationEndHandler) {
        this(splitPane, dividerIndex, direction, cycleDuration, fixedItemIndex, animationEndHandler, 0, Double.MAX_VALUE);
    }

    /**
     * @param aimContentMinSize smallest size, in pixels, the aim content gets when it is shown
     * @param aimContentMaxSize largest size, in pixels, the aim content gets when it is shown
     */
    public SplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction, Duration cycleDuration,
            int fixedItemIndex, Optional<EventHandler<ActionEvent>> animationEndHandler,
            double aimContentMinSize, double aimContentMaxSize) {
        this.splitPane = splitPane;
        this.dividerIndex = dividerIndex;
        this.direction = direction;
        this.cycleDuration = cycleDuration;
        this.animationEndHandler = animationEndHandler;
        this.aimContentMinSize = aimContentMinSize;
        this.aimContentMaxSize = aimContentMaxSize;
        // An index out of range is ignored. A fixed item keeps its size when the pane resizes, so
        // extra space goes to the other items.
        if (fixedItemIndex >= 0 && fixedItemIndex < splitPane.getItems().size()) {
            SplitPane.setResizableWithParent(splitPane.getItems().get(fixedItemIndex), false);
        }
        // Changes flow only from position to the divider; dragging the divider by hand does not
        // update position.
        position.addListener((observable, oldValue, newValue) -> splitPane.setDividerPosition(dividerIndex, newValue.doubleValue()));
    }

    /**
     * Slides the aim content out (false) or back in (true). Asking for the state the content is
     * already in does nothing. Coming back, the divider returns to where it was before hiding,
     * moved as needed to give the aim content a size between its minimum and maximum.
     */
    public void setAimContentVisible(boolean visible) {
        // A divider index past the current dividers leaves the state unchanged, so a later call
        // can still act once the items exist.
        if (visible == aimContentVisible || dividerIndex >= splitPane.getDividers().size()) {
            return;
        }
        aimContentVisible = visible;
        double current = splitPane.getDividers().get(dividerIndex).getPosition();
        Region aimContent = getAimContent();
        double target;
        if (visible) {
            // Example: content after a divider at 0.7 in a 1000 px pane is 300 px wide. Hiding
            // saves 0.7, and showing asks for 0.7 again, which the clamp keeps when 300 px lies
            // within the bounds.
            target = clampToAimContentSize(lastVisiblePosition < 0 ? 0.5 : lastVisiblePosition);
        } else {
            lastVisiblePosition = current;
            target = hidesTowardsEnd() ? 1.0 : 0.0;
            // The aim content must be allowed to shrink to nothing for the divider to reach the end.
            if (aimContent != null) {
                aimContentMinSizeBeforeHide = isHorizontal() ? aimContent.getMinWidth() : aimContent.getMinHeight();
                setMinSize(aimContent, 0);
            }
        }
        // Only a show passes the content, so only a show restores the saved minimum; after a hide
        // it stays at zero until then.
        slide(current, target, visible ? aimContent : null);
    }

    private void slide(double from, double to, Region restoreMinSizeOf) {
        // A stopped timeline does not run its finish handler, so an interrupted hide leaves the
        // minimum at zero until the next show restores it.
        if (timeline != null) {
            timeline.stop();
        }
        // Starting from the divider's real position avoids a jump when the user has dragged it
        // since the last slide.
        position.set(from);
        timeline = new Timeline(new KeyFrame(cycleDuration.multiply(STEPS), new KeyValue(position, to)));
        timeline.setOnFinished(event -> {
            // When from equals to, the property never changes and the listener never fires, so the
            // final position is set here explicitly.
            splitPane.setDividerPosition(dividerIndex, to);
            if (restoreMinSizeOf != null) {
                setMinSize(restoreMinSizeOf, aimContentMinSizeBeforeHide);
            }
            animationEndHandler.ifPresent(handler -> handler.handle(event));
        });
        timeline.play();
    }

    /**
     * The position giving the aim content a size within its minimum and maximum; a split pane
     * that is not laid out yet keeps the position.
     */
    private double clampToAimContentSize(double wanted) {
        double total = isHorizontal() ? splitPane.getWidth() : splitPane.getHeight();
        // A pane with no size yet has no pixel sizes to compare, so the wanted fraction is
        // returned as it is.
        if (total <= 0) {
            return wanted;
        }
        // Example: RIGHT in a 1000 px pane with min 200 and max 400, wanted 0.9. The aim size is
        // 100 px, raised to 200, so the result is 1 − 0.2 = 0.8.
        double aimSize = (hidesTowardsEnd() ? 1.0 - wanted : wanted) * total;
        double clamped = Math.max(aimContentMinSize, Math.min(aimContentMaxSize, aimSize));
        // Keeps a minimum larger than the pane from giving a fraction above 1.
        clamped = Math.min(clamped, total);
        double fraction = clamped / total;
        return hidesTowardsEnd() ? 1.0 - fraction : fraction;
    }

    private boolean hidesTowardsEnd() {
        return direction == Direction.RIGHT || direction == Direction.DOWN;
    }

    private boolean isHorizontal() {
        return splitPane.getOrientation() == Orientation.HORIZONTAL;
    }

    private Region getAimContent() {
        // Divider i lies between items i and i + 1.
        int index = hidesTowardsEnd() ? dividerIndex + 1 : dividerIndex;
        if (index < splitPane.getItems().size()) {
            Node item = splitPane.getItems().get(index);
            // An item that is not a Region has no minimum size to adjust, so it slides without one
            // being saved or restored.
            if (item instanceof Region) {
                return (Region) item;
            }
        }
        return null;
    }

    private void setMinSize(Region region, double size) {
        if (isHorizontal()) {
            region.setMinWidth(size);
        } else {
            region.setMinHeight(size);
        }
    }
}
