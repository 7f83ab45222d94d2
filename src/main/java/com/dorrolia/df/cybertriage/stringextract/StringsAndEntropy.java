/*
 * Holds one extracted string together with its entropy value, both fixed at construction.
 */
package com.dorrolia.df.cybertriage.stringextract;

public class StringsAndEntropy {
    private final String string;
    private final double entropy;
    public StringsAndEntropy( String s, double e) {
        // The stored string always starts with a newline, and a null s is stored as a newline
        // followed by "null".
        string = "\n" + s;
        entropy = e;
    }
    public String getString() {
        return this.string;
    }
    public double getEntropy() {
        return this.entropy;
    }
}
