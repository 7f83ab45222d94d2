/*
 * Stand-in for the org.eclipse.fx.ui.controls.styledtext.StyledTextContent interface of e(fx)clipse
 * (at.bestsolution.eclipse:org.eclipse.fx.ui.controls 2.2.0), which lacks length(). It replaces the
 * library's interface together with the stand-in StyledTextArea and StyledTextSkin, and declares
 * the members the project calls.
 */
package org.eclipse.fx.ui.controls.styledtext;

/**
 * The text of a StyledTextArea, as lines separated by "\n". Offsets count characters from the
 * start of the text; lines count from 0.
 */
public interface StyledTextContent {

    /**
     * @return the text of the line, without its line break
     */
    String getLine(int lineIndex);

    /**
     * @return the text of length characters starting at the offset
     */
    String getTextRange(int start, int length);

    /**
     * Replaces the whole text. "\r\n" and "\r" line breaks become "\n".
     */
    void setText(String text);

    /**
     * @return the offset of the first character of the line
     */
    int getOffsetAtLine(int lineIndex);

    /**
     * @return the line that holds the offset; the text length gives the last line
     */
    int getLineAtOffset(int offset);

    /**
     * Replaces replaceLength characters at start with the text ("\r\n" and "\r" become "\n").
     */
    void replaceTextRange(int start, int replaceLength, String text);

    /**
     * @return the number of characters in the text
     */
    int length();
}
