/*
 * Supplies two comparators over text and score pairs for sorting decorated columns. Both rank
 * first by CTScore's alternate score comparator and only look at the text on a tie.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;

import java.util.Comparator;

import javafx.util.Pair;

/**
 * Compares a string's decorator score for color sorting. If the decorator
 * scores tie, strings starting with '/' are ordered after the others, then the
 * strings are compared case-insensitively in reverse order.
 */
public class ScoreDecoratedTextComparator {

    public static Comparator<Pair<String, CTScore>> getComparator() {
        return (Pair<String, CTScore> p1, Pair<String, CTScore> p2) -> {
            Comparator<CTScore> scoreComparator = CTScore.getAlternateScoreComparator();
            int scomp = scoreComparator.compare(p1.getValue(), p2.getValue());

            if (scomp == 0) {
                String _p1 = (String) p1.getKey();
                String _p2 = (String) p2.getKey();

                // The slash rule applies only when both keys are longer than one character: "/tmp"
                // against "cmd" returns 1, but "/" against "cmd" falls through to the text
                // comparison.
                if (_p1.length() > 1 && _p2.length() > 1) {
                    if (_p1.charAt(0) != '/' && _p2.charAt(0) == '/') {
                        return -1;
                    }

                    if (_p1.charAt(0) == '/' && _p2.charAt(0) != '/') {
                        return 1;
                    }
                }
                // The arguments are swapped, so "apple" against "Banana" returns a positive value
                // and apple sorts after Banana.
                return _p2.compareToIgnoreCase(_p1);
            } else {
                return scomp;
            }
        };
    }

    public static Comparator<Pair<String, CTScore>> getIntComparator() {
        return (Pair<String, CTScore> p1, Pair<String, CTScore> p2) -> {
            Comparator<CTScore> scoreComparator = CTScore.getAlternateScoreComparator();
            // A null pair compares equal to anything.
            if (p1 == null || p2 == null) {
                return 0;
            }
            int scomp = scoreComparator.compare(p1.getValue(), p2.getValue());
            
            if (scomp == 0) {
                String s1 = ((String) p1.getKey()).trim();
                String s2 = ((String) p2.getKey()).trim();
                // Only the text before the first space is parsed, e.g. "443 (https)" gives "443".
                String s11 = s1.contains(" ") ? s1.substring(0, s1.indexOf(" ")) : s1;
                String s22 = s2.contains(" ") ? s2.substring(0, s2.indexOf(" ")) : s2;
                try {
                    // Reversed as well: p1 "80" against p2 "443" gives 443 - 80 = 363, so larger
                    // numbers sort first.
                    return Integer.parseInt(s22) - Integer.parseInt(s11);
                } catch (NumberFormatException ex) {
                    // If either leading token is not an integer, the whole trimmed keys are
                    // compared in reverse, ignoring case.
                    return s2.compareToIgnoreCase(s1);
                }
            } else {
                return scomp;
            }
        };
    }
}
