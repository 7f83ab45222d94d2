/*
 * Stand-in for org.eclipse.fx.ui.controls.styledtext.TextSelection of e(fx)clipse
 * (at.bestsolution.eclipse:org.eclipse.fx.ui.controls 2.2.0). The library jar is signed, so its
 * classes cannot share the styledtext package with the stand-in StyledTextArea at run time; this
 * class replaces the library's with the members the project and the stand-ins use.
 */
package org.eclipse.fx.ui.controls.styledtext;

/**
 * A selected range of text: length characters from offset.
 */
public class TextSelection {

    public final int offset;
    public final int length;

    public TextSelection(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
}
