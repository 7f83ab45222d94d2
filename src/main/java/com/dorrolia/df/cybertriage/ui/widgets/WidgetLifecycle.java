/*
 * Defines how a widget paints in the background through a JavaFX Service. paint consumes the
 * repaint flag, cancels any running service on the FX thread, and waits up to ten seconds for
 * that. It then builds a fresh service and starts it. reset, setSupplier and an optional
 * setSelected hook complete the contract.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.fx.utils.FXUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Service;

public interface WidgetLifecycle<T> {

    AtomicBoolean shouldRepaint();

    Service<?> getPaintService();

    Service<?> initPaintService();

    default void paint() {
        // getAndSet lets only one caller paint per raised flag; later calls do nothing until reset
        // sets it again.
        if(shouldRepaint().getAndSet(false)) {
            try {
                if (Objects.isNull(getPaintService())) {
                    initPaintService();
                } else {
                    // wait for the running paint to be cancelled on the FX thread
                    CountDownLatch latch = new CountDownLatch(1);
                    cancelPaintService(latch);
                    // Returns after the countdown or after ten seconds, whichever comes first, and
                    // then paints regardless.
                    latch.await(10, TimeUnit.SECONDS);
                }
                initPaintService();
                getPaintService().start();
            } catch (InterruptedException exception) {

            }
        }
    }

    default void cancelPaintService(CountDownLatch latch) {
        FXUtils.executeOnFxThread(() -> {
            if (Objects.nonNull(getPaintService()) && getPaintService().isRunning()) {
                getPaintService().cancel();
            }
                // Counts down even when nothing was running, so paint never waits the full timeout
                // for an idle service.
                latch.countDown();
        });
    }

    void reset();

    void setSupplier(Supplier<Optional<T>> supplier);

    default void setSelected(final String subTabId, final String key) {
    }
}
