/*
 * Stand-in for org.eclipse.fx.ui.controls.styledtext.StyleRange of e(fx)clipse
 * (at.bestsolution.eclipse:org.eclipse.fx.ui.controls 2.2.0). The library jar is signed, so its
 * classes cannot share the styledtext package with the stand-in StyledTextArea at run time (the
 * JVM refuses a package with both signed and unsigned classes); this class replaces the library's
 * with the members the project and the stand-ins use.
 */
package org.eclipse.fx.ui.controls.styledtext;

import javafx.scene.paint.Color;

/**
 * The style of a range of text in a StyledTextArea: a CSS style class and optional text and
 * background colours, for length characters from start.
 */
public class StyleRange implements Cloneable {

    public int start;
    public int length;
    public String stylename;
    public Color foreground;
    public Color background;

    /**
     * @param stylename  CSS style class given to the text, or null
     * @param start      offset of the first character
     * @param length     number of characters
     * @param foreground text colour, or null to leave it to the style sheet
     * @param background background colour, or null for none
     */
    public StyleRange(String stylename, int start, int length, Color foreground, Color background) {
        this.stylename = stylename;
        this.start = start;
        this.length = length;
        this.foreground = foreground;
        this.background = background;
    }

    @Override
    public StyleRange clone() {
        return new StyleRange(stylename, start, length, foreground, background);
    }
}
