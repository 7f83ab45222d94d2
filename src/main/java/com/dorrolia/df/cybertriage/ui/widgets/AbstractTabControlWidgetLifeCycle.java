package com.dorrolia.df.cybertriage.ui.widgets;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implement of a TabControl lifecycle abstraction.
 */
public abstract class AbstractTabControlWidgetLifeCycle<T> extends VBox implements WidgetLifecycle<T> {

    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractTabControlWidgetLifeCycle.class.getName());
    /**
     * Starts true so the first paint always runs; reset() sets it back to true. shouldRepaint()
     * hands out this same object, so callers can read and clear it atomically.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Get the tab pane.
     *
     * @return TabPane instance.
     */
    protected abstract TabPane getTabPane();

    /**
     * Disables all the functional tabs.
     */
    protected void disableTabs() {
        getTabPane().getTabs().forEach(tab -> {
            tab.setDisable(false); // Clear existing disabled attributes first.
            tab.setDisable(true);
        });
    }

    /**
     * Event handler to reset widget / tab cache.
     */
    @Override
    public void reset() {
        repaint.set(true);
        // Reset cascades to each tab's content. Content that is not a WidgetLifecycle is only
        // logged and keeps its state.
        getTabPane().getTabs().forEach(tab -> {
            if (tab.getContent() instanceof WidgetLifecycle) {
                ((WidgetLifecycle) tab.getContent()).reset();
            } else {
                LOGGER.warn("Non Widgetlifecycle component detected on tab {}", tab.getId());
            }
        });
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    /**
     * Paint the given tab.
     *
     * @param tabToSelect Tab
     */
    protected void paintTab(Tab tabToSelect) {
        // A null tab is ignored, so callers may pass a selection that is empty.
        if (Objects.isNull(tabToSelect)) {
            return;
        }
        // Ensure the component is a widget lifecycle.
        if (tabToSelect.getContent() instanceof WidgetLifecycle) {
            ((WidgetLifecycle) tabToSelect.getContent()).paint();
        } else {
            LOGGER.warn("Non Widgetlifecycle component detected on tab {}", tabToSelect.getId());
        }
    }
}
