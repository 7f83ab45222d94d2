/*
 * Maps threat labels to numeric weights and to JavaFX colors and CSS style class names. The
 * default methods in ThreatLevel key off toString, which each enum overrides to return its
 * lowercase label. Each enum's stringToEnum turns free text into a constant, falling back to
 * UNKNOWN.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;
import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Container for common ways of representing threat value
 */
public interface Scoring {

    
    public static interface ThreatLevel {
  
        default String getStyleClass() {
            // For example, HIGH, whose toString is "high", yields "highThreatIcon".
            return toString() + "ThreatIcon";
        }
        
        default Color getColor() {
            // Matches on the lowercased label. "unknown" and any unlisted label give gray.
            // SessionThreatLevel has no "none" label, so it never yields cornflower blue.
            switch (toString().toLowerCase()) {
                case "high":
                    return Color.RED;
                case "medium":
                    return Color.ORANGE;
                case "low":
                    return Color.GREEN;
                case "none":
                    return Color.CORNFLOWERBLUE;
                case "unknown":
                default:
                    return Color.GRAY;
            }
            
        }
    }
    
    /**
     * A user-relevant threat-level
     *
     */
    
    public enum SessionThreatLevel implements ThreatLevel{

        /**
         * Integer weights used through getValue: HIGH is 10, MEDIUM 5, LOW 1 and UNKNOWN 0.
         */
        HIGH("high", 10),
        MEDIUM("medium", 5),
        LOW("low", 1),
        UNKNOWN("unknown", 0);

        private final String label;
        private final int value;

        SessionThreatLevel(String text, int score) {
            this.label = text;
            this.value = score;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * Matches the enum constant name case-insensitively, using an English locale so case
         * mapping does not vary with the system locale. A null or unmatched string throws inside
         * the try and returns UNKNOWN.
         */
        public static SessionThreatLevel stringToEnum(String s) {
            try {
                return SessionThreatLevel.valueOf(s.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                return UNKNOWN;
            }
        }
        
    }

    public enum CategoryThreatLevel implements ThreatLevel {

        /**
         * NONE and UNKNOWN share the weight 0.0 but still differ in color, blue versus gray.
         */
        HIGH("high", 10.0),
        MEDIUM("medium", 5.0),
        LOW("low", 1.0),
        NONE("none", 0.0),
        UNKNOWN("unknown", 0.0);

        private final String label;
        private final double value;

        CategoryThreatLevel(String text, double score) {
            this.label = text;
            this.value = score;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public double value() {
            return value;
        }

        /**
         * Convert a string to a CategoryThreatLevel enum value,
         * defaulting to UNKNOWN
         *
         * @param s
         */
        public static CategoryThreatLevel stringToEnum(String s) {
            // use orElse here to convert the Optional to the enum directly
            return Arrays.stream(CategoryThreatLevel.values()).filter((val) -> val.label.equalsIgnoreCase(s)).findFirst().orElse(UNKNOWN);
        }
    }
}
