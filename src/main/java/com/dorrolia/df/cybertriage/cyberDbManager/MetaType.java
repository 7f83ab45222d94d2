/*
 * Two metadata kinds with their collected labels; fromString reads a label back into a constant
 * and toString writes it.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

/**
 * File system metadata type of a file: a directory or a regular file. toString gives the
 * collected form, "Dir" or "Reg".
 */
public enum MetaType {
    DIR("Dir"),
    REG("Reg");

    private final String label;

    MetaType(String label) {
        this.label = label;
    }

    /**
     * "Dir" in any case gives DIR. Everything else, null included, is treated as a regular file,
     * as other metadata types (links and so on) are collected as "Reg".
     */
    public static MetaType fromString(String text) {
        // The text is trimmed and compared without regard to case, so " dir " gives DIR while
        // "Directory" gives REG.
        return DIR.label.equalsIgnoreCase(text == null ? null : text.trim()) ? DIR : REG;
    }

    @Override
    public String toString() {
        return label;
    }
}
