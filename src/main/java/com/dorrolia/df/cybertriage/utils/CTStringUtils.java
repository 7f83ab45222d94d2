package com.dorrolia.df.cybertriage.utils;

import java.util.Comparator;
import java.util.Optional;

public class CTStringUtils {
    
    /**
     * Returns a comparator to compare Optional Strings
     * @return comparator ignoring case, ordering empty optionals first
     */
    public static Comparator<Optional<String>> getOptionalStringComparator() {
        // Empty sorts before any present value, e.g. [empty, "apple", "Banana"]. Case is ignored
        // only when both values are present.
        return (Optional<String> os1, Optional<String> os2) -> {
            if (os1.isPresent() && os2.isPresent()) {
                return os1.get().compareToIgnoreCase(os2.get());
            } else if (os1.isPresent()) {
                return 1;
            } else if (os2.isPresent()) {
                return -1;
            } else {
                return 0;
            }
        };
    }
    
}
