/*
 * Holds shared JavaFX colors for the graph view: gray, red and primary tones for borders, fills
 * and shadows, plus three risk colors in green, yellow and red.
 */
package com.dorrolia.df.cybertriage.ui.graphview;

import javafx.scene.paint.Color;

public class CTColor {
	
	//Commonly used colors
	public static final Color LIGHTGRAY = Color.rgb(192, 192, 192);
	public static final Color INNER_GRAY = Color.rgb(245, 245, 245);
	public static final Color SHADOW_GRAY = Color.rgb(233, 233, 233);
	public static final Color RED_BORDER = Color.rgb(244, 129, 127);
	public static final Color GRAY_BORDER = Color.rgb(190, 190, 190);
	public static final Color GRAY = Color.rgb(119, 119, 119);
	public static final Color RED_FILL = Color.rgb(248, 237, 236);
	/**
	 * The web colors are parsed from hex strings once, when the class is first initialized.
	 */
	public static final Color PRIMARY_BORDER = Color.web("#73adff");
	public static final Color PRIMARY_FILL = Color.web("#dde1ff");
	public static final Color SELECTED_BORDER = Color.web("#a094ff");
	
	//Risk colors
	public static final Color RISK_GREEN = Color.rgb(88, 191, 146);
	public static final Color RISK_YELLOW = Color.rgb(251, 232, 48);
	public static final Color RISK_RED = Color.rgb(241, 90, 87);
	
}
