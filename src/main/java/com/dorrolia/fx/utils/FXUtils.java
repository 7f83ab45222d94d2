/*
 * Static JavaFX helpers that pin a region to all four AnchorPane edges and run code on the FX
 * application thread.
 */
package com.dorrolia.fx.utils;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

/**
 * General purpose utility functions for java FX
 */
public class FXUtils {

	/**
	 * Zero anchors on every side make the region fill its AnchorPane parent.
	 */
	public static void anchorPaneStretchToFit(final Region region) {
		AnchorPane.setTopAnchor(region, 0.0);
		AnchorPane.setLeftAnchor(region, 0.0);
		AnchorPane.setRightAnchor(region, 0.0);
		AnchorPane.setBottomAnchor(region, 0.0);
	}

	/**
	 * The same inset goes on all four sides, so 5.0 leaves 5 pixels between the region and each
	 * parent edge.
	 */
	public static void anchorPaneStretchToFit(final Region region, final double padding) {
		AnchorPane.setTopAnchor(region, padding);
		AnchorPane.setLeftAnchor(region, padding);
		AnchorPane.setRightAnchor(region, padding);
		AnchorPane.setBottomAnchor(region, padding);
	}

	public static void executeOnFxThread(final Runnable fun) {
		// Runs inline when already on the FX thread, so the work is done before returning.
		// Otherwise it is queued and runs later, so callers must not assume it has happened.
		if (Platform.isFxApplicationThread()) {
			fun.run();
		} else {
			Platform.runLater(() -> fun.run());
		}
	}

}
