/*
 * Each constant pairs a case database significance and priority with its display text and icon
 * class. The getInstance overloads map stored forms (a Score, a significance and priority pair,
 * the toMap form or a constant name) back to a constant; all of them end in the significance and
 * priority lookup and fall back to UNKNOWN. The two static comparators order constants either by
 * declaration order or by the coarser level from getLevel.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.Score.Priority;
import org.sleuthkit.datamodel.Score.Significance;

/**
 * The score of an item or of an analysis result: a case database Score (significance and
 * priority) with its icon and text. The _MANUAL scores are the ones a user set; they carry the
 * OVERRIDE priority.
 *
 * The constants are declared from least to most severe, and code relies on that order (ordinal
 * comparisons and compareTo): UNKNOWN comes first so that every other score counts as known, the
 * good scores follow, and everything from LIKELY_NOTABLE on is suspicious or bad. A user's "good"
 * (NONE_MANUAL) ranks above the automatic good scores, and each manual score just above its
 * automatic counterpart.
 */
public enum CTScore {
    UNKNOWN(Significance.UNKNOWN, Priority.NORMAL, "Unknown", "transparentIcon"),
    LIKELY_NONE(Significance.LIKELY_NONE, Priority.NORMAL, "Likely Good", "noneThreatIcon"),
    NONE(Significance.NONE, Priority.NORMAL, "Good", "noneThreatIcon"),
    NONE_MANUAL(Significance.NONE, Priority.OVERRIDE, "Good (marked by user)", "noneThreatIcon"),
    LIKELY_NOTABLE(Significance.LIKELY_NOTABLE, Priority.NORMAL, "Suspicious", "mediumThreatIcon"),
    LIKELY_NOTABLE_MANUAL(Significance.LIKELY_NOTABLE, Priority.OVERRIDE, "Suspicious (marked by user)", "mediumThreatIcon"),
    NOTABLE(Significance.NOTABLE, Priority.NORMAL, "Bad", "highThreatIcon"),
    NOTABLE_MANUAL(Significance.NOTABLE, Priority.OVERRIDE, "Bad (marked by user)", "highThreatIcon");

    /**
     * The natural order of an enum is declaration order, so this ranks NOTABLE_MANUAL above
     * NOTABLE and NOTABLE above LIKELY_NOTABLE_MANUAL.
     */
    private static final Comparator<CTScore> SCORE_COMPARATOR
            = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * The manual and automatic scores of one significance get the same level, for example NOTABLE
     * and NOTABLE_MANUAL both get 4.
     */
    private static final Comparator<CTScore> ALTERNATE_SCORE_COMPARATOR
            = Comparator.nullsFirst(Comparator.comparingInt(CTScore::getLevel));

    private final Significance significance;
    private final Priority priority;
    private final String description;
    private final String styleClass;

    CTScore(Significance significance, Priority priority, String description, String styleClass) {
        this.significance = significance;
        this.priority = priority;
        this.description = description;
        this.styleClass = styleClass;
    }

    public Significance getSignificance() {
        return significance;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * @return the text shown for the score, for example "Suspicious"
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the CSS class of the score's icon; "transparentIcon" means no icon is shown
     */
    public String getStyleClass() {
        return styleClass;
    }

    /**
     * @return the case database score to store for this score
     */
    public Score getTskCore() {
        // getInstance(Score) maps the result back to this same constant, because no two constants
        // share a significance and priority pair.
        return new Score(significance, priority);
    }

    /**
     * The map form used in item maps and JSON: the significance name under "conclusion" and the
     * priority name under "priority", as the extension tables write it. getInstance(Map) reads it
     * back.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Names come from the library's getName, not the constant name; significanceFromName
        // accepts either when reading back.
        map.put(FieldName.CONCLUSION.toString(), significance.getName());
        map.put(FieldName.PRIORITY.toString(), priority.getName());
        return map;
    }

    /**
     * The score for a case database significance and priority. The OVERRIDE priority gives the
     * manual score of that significance; UNKNOWN and LIKELY_NONE have no manual score and stay as
     * they are. A null significance gives UNKNOWN and a null priority counts as NORMAL.
     */
    public static CTScore getInstance(Significance significance, Priority priority) {
        if (significance == null) {
            return UNKNOWN;
        }
        // Treating a null priority as NORMAL makes a bare significance give the automatic score.
        Priority wanted = priority == null ? Priority.NORMAL : priority;
        // This is the fallback when nothing in values() matches; a significance that no constant
        // carries also ends here as UNKNOWN.
        CTScore sameSignificance = UNKNOWN;
        // One pass in declaration order: an exact significance and priority pair returns at once,
        // while the NORMAL constant of that significance is remembered in case no exact pair
        // exists. Example: LIKELY_NONE with OVERRIDE finds LIKELY_NONE (NORMAL) but no manual
        // twin, so LIKELY_NONE is returned; NOTABLE with OVERRIDE returns NOTABLE_MANUAL.
        for (CTScore score : values()) {
            if (score.significance == significance) {
                if (score.priority == wanted) {
                    return score;
                }
                if (score.priority == Priority.NORMAL) {
                    sameSignificance = score;
                }
            }
        }
        return sameSignificance;
    }

    /**
     * The score for a case database score, for example an item's aggregate score. Null gives
     * UNKNOWN.
     */
    public static CTScore getInstance(Score score) {
        if (score == null) {
            return UNKNOWN;
        }
        return getInstance(score.getSignificance(), score.getPriority());
    }

    /**
     * Reads the map form written by toMap (significance under "conclusion", priority under
     * "priority"). Names are matched ignoring case; a missing or unknown significance gives
     * UNKNOWN.
     */
    public static CTScore getInstance(Map<String, Object> scoreMap) {
        if (scoreMap == null) {
            return UNKNOWN;
        }
        // Objects.toString turns a missing key or null value into null, and any non-string value
        // into its toString text, before the name lookup.
        Significance significance = significanceFromName(
                Objects.toString(scoreMap.get(FieldName.CONCLUSION.toString()), null));
        Priority priority = priorityFromName(
                Objects.toString(scoreMap.get(FieldName.PRIORITY.toString()), null));
        return getInstance(significance, priority);
    }

    /**
     * The score with the given constant name, ignoring case, for example "NOTABLE_MANUAL". Null
     * or an unknown name gives UNKNOWN.
     */
    public static CTScore getInstance(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        try {
            // Locale.ENGLISH keeps upper-casing independent of the default locale; under Turkish
            // rules, for example, "i" would become a dotted capital İ and no constant would match.
            return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }

    /**
     * Orders scores from least to most severe as declared, so max() gives the strongest score and
     * a user's "good" ranks above every automatic good score. Null sorts first.
     */
    public static Comparator<CTScore> getScoreComparator() {
        return SCORE_COMPARATOR;
    }

    /**
     * Orders scores by threat level only, the level their icon shows: a manual score ties with its
     * automatic counterpart, so rows with the same icon are then ordered by their other columns.
     * Null sorts first.
     */
    public static Comparator<CTScore> getAlternateScoreComparator() {
        return ALTERNATE_SCORE_COMPARATOR;
    }

    /**
     * Five levels from the significance alone, with priority ignored: UNKNOWN and any significance
     * not listed give 0, then LIKELY_NONE 1 up to NOTABLE 4, rising in the same order as the
     * declarations.
     */
    private int getLevel() {
        switch (significance) {
            case LIKELY_NONE:
                return 1;
            case NONE:
                return 2;
            case LIKELY_NOTABLE:
                return 3;
            case NOTABLE:
                return 4;
            default:
                return 0;
        }
    }

    private static Significance significanceFromName(String name) {
        if (name != null) {
            for (Significance significance : Significance.values()) {
                // Both the library's getName text and the constant name are accepted, trimmed and
                // ignoring case, so the toMap form and a plain constant name both read back.
                if (significance.getName().equalsIgnoreCase(name.trim()) || significance.name().equalsIgnoreCase(name.trim())) {
                    return significance;
                }
            }
        }
        return Significance.UNKNOWN;
    }

    /**
     * Matches the same way as significanceFromName, but a missing or unknown name falls back to
     * NORMAL, so an unreadable priority gives an automatic score instead of UNKNOWN.
     */
    private static Priority priorityFromName(String name) {
        if (name != null) {
            for (Priority priority : Priority.values()) {
                if (priority.getName().equalsIgnoreCase(name.trim()) || priority.name().equalsIgnoreCase(name.trim())) {
                    return priority;
                }
            }
        }
        return Priority.NORMAL;
    }
}
