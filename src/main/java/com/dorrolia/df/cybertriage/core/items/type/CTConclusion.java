package com.dorrolia.df.cybertriage.core.items.type;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * These represent the overall state of the artifact based on assigning scores and metadata
 * .
 */
public interface CTConclusion {

    /**
     * Get the label used in the database
     *
     * @return
     */
    String getLabel();

    /**
     * Get the description used for tooltips for example in each UI
     *
     * @return
     */
    String getDescription();

    /**
     * Factory method to create from a corresponding label.
     *
     * @param name
     * @return
     */
    public static CTConclusion fromString(String name) {
        // The enums are tried in this order and the first match wins. "Unknown" is a label in all
        // three, so it always resolves to YesOrNoConclusion.UNKNOWN.
        if (YesOrNoConclusion.fromString(name).isPresent()) {
            return YesOrNoConclusion.fromString(name).get();
        }
        if (FileSignConclusion.fromString(name).isPresent()) {
            return FileSignConclusion.fromString(name).get();
        }
        if (AgeConclusion.fromString(name).isPresent()) {
            return AgeConclusion.fromString(name).get();
        }
        // Null also ends here, because equalsIgnoreCase(null) is false for every constant.
        throw new IllegalArgumentException("Could not find a Conclusion with name " + name);
    }

    /**
     * Address yes or no conclusions here.
     */
    public static enum YesOrNoConclusion implements CTConclusion {
        UNKNOWN("Unknown", "Unknown"),
        YES("Yes", "Yes"),
        NO("No", "No");

        private final String label;
        private final String description;

        private YesOrNoConclusion(String value, String desc) {
            label = value;
            description = desc;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Jackson writes the constant as its label, such as "Yes", which is the text fromString
         * accepts back.
         */
        @JsonValue
        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        /**
         * Takes the label value and maps it to a conclusion
         *
         * @param value
         * @return
         */
        static public Optional<YesOrNoConclusion> fromString(String value) {
            // The match is case-insensitive against the label, so "yes" and "YES" both give YES.
            // Null or any other text gives an empty Optional.
            return Stream.of(values())
                    .filter(s -> s.toString().equalsIgnoreCase(value))
                    .findFirst();
        }
    }

    /**
     * File Signing related CT conclusions.
     * These are in a rough order of validity, in syncing with order in enum class.
     * Make sure to edit this if something gets added or removed.
     */
    public static enum FileSignConclusion implements CTConclusion {

        /**
         * Ids rise in steps of 10 with trust. fromId needs them to stay unique.
         */
        UNKNOWN("Unknown", "File signature status unknown.", 0),
        UNSIGNED("Unsigned", "File is not signed.", 10),
        UNTRUSTED("Untrusted", "File is signed but not trusted.", 20),
        /**
         * This label has no spaces, so "Could Not Verify" does not parse.
         */
        COULD_NOT_VERIFY("CouldNotVerify", "File signature could not be verified.", 30),
        TRUSTED("Trusted", "File is trusted.", 40),
        TRUSTED_MS("Trusted/MS", "File is signed by MS and trusted", 50);

        private final String label;
        private final String description;
        private final int id;

        private FileSignConclusion(String value, String desc, int id) {
            label = value;
            description = desc;
            this.id = id;
        }

        @Override
        public String toString() {
            return label;
        }

        @JsonValue
        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        static public Optional<FileSignConclusion> fromString(String value) {
            return Stream.of(values())
                    .filter(s -> s.toString().equalsIgnoreCase(value))
                    .findFirst();
        }

        /**
         * An id that is not listed, such as 15, gives an empty Optional.
         */
        static public Optional<FileSignConclusion> fromId(int id) {
            return Stream.of(values())
                    .filter(s -> s.getId() == id)
                    .findFirst();
        }
    }

    /**
     * Based on files' created updated time, etc.
     */
    public static enum AgeConclusion implements CTConclusion {
        AGE_UNKNOWN("Unknown", "Age unknown."),
        /**
         * Labels here contain a space. fromString needs "Age Old", not the constant name AGE_OLD.
         */
        AGE_OLD("Age Old", "Item is older than a threshold age."),
        AGE_NEW("Age New", "Item is newer than a threshold age.");

        private final String label;
        private final String description;

        private AgeConclusion(String value, String descr) {
            this.label = value;
            this.description = descr;
        }

        @Override
        public String toString() {
            return label;
        }

        @JsonValue
        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        static public Optional<AgeConclusion> fromString(String value) {
            return Stream.of(values())
                    .filter(s -> s.toString().equalsIgnoreCase(value))
                    .findFirst();
        }
    }
}
