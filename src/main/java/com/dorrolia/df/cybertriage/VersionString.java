/*
 * Parses a version text once, in the constructor, into an int array of its dot-separated parts,
 * and keeps the trimmed text for toString. Every comparison then works on that array through
 * part(i), which reads past the end as 0. compareTo walks the longer of the two arrays,
 * compareMajorTo looks at index 0 alone, and compatibleVersions is a minimum check built on
 * compareTo.
 */
package com.dorrolia.df.cybertriage;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as "4.5.0", ordered part by part as numbers, so "2.11.3" sorts before
 * "2.12.0" and "4.10.0" after "4.9.0". Missing parts count as 0, so "4.5" equals "4.5.0". Only the
 * leading digits of a part are read: "3.6.0-rc1" orders as 3.6.0, and a part without digits (or a
 * null or blank text) counts as 0. toString gives back the text the version was made from, which
 * is the form stored in the databases and compared on the wire.
 */
public class VersionString implements Comparable<VersionString> {

    private final String text;
    private final int[] parts;

    public VersionString(String version) {
        this.text = version == null ? "" : version.trim();
        List<Integer> parsed = new ArrayList<>();
        // Null and blank text leave parts empty, so every part reads as 0 and the version compares
        // equal to "0".
        if (!this.text.isEmpty()) {
            // split drops trailing empty strings, so "4.5." gives [4, 5], while an empty part
            // inside, as in "4..5", reads as 0 there: [4, 0, 5].
            for (String part : this.text.split("\\.")) {
                parsed.add(leadingNumber(part.trim()));
            }
        }
        this.parts = parsed.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int leadingNumber(String part) {
        int end = 0;
        // Stops at the first non-digit, so "0-rc1" reads 0 and "10b" reads 10.
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException ex) {
            // more digits than an int holds
            return Integer.MAX_VALUE;
        }
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    public int getMajor() {
        return part(0);
    }

    public int getMinor() {
        return part(1);
    }

    /**
     * Negative, zero or positive as this version is lower than, equal to or higher than the other,
     * comparing every part as a number.
     */
    @Override
    public int compareTo(VersionString other) {
        // Example: "2.11.3" against "2.12.0" ties at 2, then 11 < 12 returns negative without
        // looking at the third part.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Compares the major parts only: a positive result means this version belongs to a newer,
     * incompatible generation (for example a 2.0.0 schema read by a 1.x build).
     */
    public int compareMajorTo(VersionString other) {
        return Integer.compare(getMajor(), other.getMajor());
    }

    /**
     * True when the version meets the minimum: it is equal to or higher than the given minimum
     * version. A collection tool older than the minimum the app supports is refused.
     */
    public static boolean compatibleVersions(VersionString version, VersionString minimum) {
        // Example: a tool at 1.9.9 against the minimum 2.0.0 compares 1 with 2 first and gives
        // false, while 2.0 against 2.0.0 is equal and passes.
        return version.compareTo(minimum) >= 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
