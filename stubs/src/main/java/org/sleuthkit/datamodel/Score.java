// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.util.Objects;

/**
 * How significant an object or analysis result is, and with what priority. The ids are stored in
 * tsk_analysis_results and tsk_aggregate_score; they grow with significance so that SQL max()
 * picks the most significant row, and 0 stands for "unknown" / "normal" (the project reads
 * NULL scores with coalesce(..., 0)).
 */
public class Score {

    /**
     * Significance, ordered from least to most significant.
     */
    public enum Significance {
        UNKNOWN(0, "Unknown"),
        LIKELY_NONE(1, "Likely None"),
        NONE(2, "None"),
        LIKELY_NOTABLE(3, "Likely Notable"),
        NOTABLE(4, "Notable");

        private final int id;
        private final String name;

        Significance(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The significance with the given id; UNKNOWN for an id that is not known.
         */
        public static Significance fromID(int id) {
            for (Significance s : values()) {
                if (s.id == id) {
                    return s;
                }
            }
            return UNKNOWN;
        }

        /**
         * Accepts the display name or the constant name in any case ("Likely Notable",
         * "LIKELY_NOTABLE"); anything else gives UNKNOWN.
         */
        public static Significance fromString(String text) {
            for (Significance s : values()) {
                if (s.name.equalsIgnoreCase(normalize(text))) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Priority of a score: an OVERRIDE result (e.g. set by a user) outranks every NORMAL one
     * when the aggregate score of an object is worked out.
     */
    public enum Priority {
        NORMAL(0, "Normal"),
        OVERRIDE(10, "Override");

        private final int id;
        private final String name;

        Priority(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The priority with the given id; NORMAL for an id that is not known.
         */
        public static Priority fromID(int id) {
            return id == OVERRIDE.id ? OVERRIDE : NORMAL;
        }

        /**
         * Accepts the display name or the constant name in any case; anything else gives NORMAL.
         */
        public static Priority fromString(String text) {
            return OVERRIDE.name.equalsIgnoreCase(normalize(text)) ? OVERRIDE : NORMAL;
        }
    }

    private static String normalize(String text) {
        return text == null ? "" : text.trim().replace('_', ' ');
    }

    private final Significance significance;
    private final Priority priority;

    public Score(Significance significance, Priority priority) {
        this.significance = significance;
        this.priority = priority;
    }

    public Significance getSignificance() {
        return significance;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * True when this score outranks the other one: higher priority first, then higher
     * significance.
     */
    boolean outranks(Score other) {
        if (priority != other.priority) {
            return priority.getId() > other.priority.getId();
        }
        return significance.getId() > other.significance.getId();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Score other && other.significance == significance && other.priority == priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(significance, priority);
    }

    @Override
    public String toString() {
        return significance.getName() + " (" + priority.getName() + ")";
    }
}
