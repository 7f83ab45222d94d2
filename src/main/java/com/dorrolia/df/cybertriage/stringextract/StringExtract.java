/*
 * A single pass over the bytes does both jobs. Every byte is counted into a 256-slot histogram for
 * the entropy, and it either extends the current printable run or ends it.
 */
package com.dorrolia.df.cybertriage.stringextract;

/**
 * Finds the ASCII strings in a byte buffer, as the "strings" tool does, and rates the buffer's
 * Shannon entropy in bits per byte (0 to 8; packed or compressed data comes close to 8).
 */
public class StringExtract {

    /**
     * Shorter runs of printable characters are mostly noise in binary data.
     */
    public static final int MIN_STRING_LENGTH = 4;

    public StringExtract() {
    }

    /**
     * Scans buf from offset up to len (exclusive). A string is a run of at least
     * MIN_STRING_LENGTH printable ASCII characters (space to '~', or tab); the strings are
     * returned one per line, in buffer order. The entropy is computed over the same bytes.
     */
    public static StringsAndEntropy extractASCII(byte[] buf, int len, int offset) {
        // len is treated as an end index and limited to buf.length. A negative offset counts as 0.
        // When start is not below end, the result has no strings and an entropy of 0.
        int end = Math.min(len, buf.length);
        int start = Math.max(0, offset);
        StringBuilder strings = new StringBuilder();
        StringBuilder current = new StringBuilder();
        long[] counts = new long[256];

        for (int i = start; i < end; i++) {
            int b = buf[i] & 0xff;
            // Every byte is counted, printable or not, so the entropy covers the whole range
            // scanned.
            counts[b]++;
            if (isPrintable(b)) {
                current.append((char) b);
            } else {
                appendString(strings, current);
            }
        }
        // Flushes a run that reaches the end of the range; without this, a trailing string would
        // be lost.
        appendString(strings, current);

        return new StringsAndEntropy(strings.toString(), entropy(counts, Math.max(0, end - start)));
    }

    private static boolean isPrintable(int b) {
        return (b >= 0x20 && b <= 0x7e) || b == '\t';
    }

    private static void appendString(StringBuilder strings, StringBuilder current) {
        // A run of "abc" before a non-printable byte is dropped, while "abcd" is kept. current is
        // cleared either way.
        if (current.length() >= MIN_STRING_LENGTH) {
            strings.append(current).append('\n');
        }
        current.setLength(0);
    }

    private static double entropy(long[] counts, int total) {
        if (total == 0) {
            return 0;
        }
        double entropy = 0;
        for (long count : counts) {
            if (count > 0) {
                double p = (double) count / total;
                // Log base 2 by change of base. If all 256 byte values occur equally often, the
                // result is 8. A buffer made of one repeated byte gives 0.
                entropy -= p * (Math.log(p) / Math.log(2));
            }
        }
        return entropy;
    }
}
