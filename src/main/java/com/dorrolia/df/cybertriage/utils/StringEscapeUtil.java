/*
 * Walks a string one char at a time and writes five control characters as two-char backslash
 * escapes, copying every other char unchanged.
 */
package com.dorrolia.df.cybertriage.utils;

/**
 * Restores user names in which an escape sequence was turned into a control character, so that
 * for example "CORP\tom" does not reach a command line as "CORP" + tab + "om".
 */
public class StringEscapeUtil {

    private StringEscapeUtil() {
    }

    /**
     * Replaces each tab, backspace, newline, carriage return and form feed with a backslash and
     * its escape letter (\t, \b, \n, \r, \f). Other text, plain backslashes included, is kept.
     * Null stays null.
     */
    public static String escapeEscapeSequences(String text) {
        if (text == null) {
            return null;
        }
        // Capacity starts at the input length, and each replaced char adds one more, so the
        // builder grows only when control characters occur.
        StringBuilder escaped = new StringBuilder(text.length());
        // Example: "CORP" + tab + "om" is 7 chars; the loop copies C, O, R and P, writes a
        // backslash and t for the tab, then copies o and m, giving the 8 chars CORP\tom.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\t':
                    escaped.append("\\t");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                default:
                    // Existing backslashes are not doubled, so the output does not show which
                    // backslash pairs were control characters in the input.
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }
}
