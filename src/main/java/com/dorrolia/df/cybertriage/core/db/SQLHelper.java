/*
 * Provides the SQL spellings that change with the database, plus the sort direction used in
 * queries. get() picks one of two shared, immutable helpers from the case's database type. Callers
 * then splice getBigIntType() and getPrimaryKeyAutoIncrement() into their CREATE or ALTER text.
 * SortOrder's toString() yields the ORDER BY keyword, and fromString() turns request text back
 * into a constant.
 */
package com.dorrolia.df.cybertriage.core.db;

import java.util.Locale;

import org.sleuthkit.datamodel.TskData;

/**
 * Column type spellings that differ between SQLite and PostgreSQL, so that the same CREATE and
 * ALTER statements can be built for either database.
 */
public final class SQLHelper {

    /**
     * Sort direction of a query. toString() gives the SQL keyword that is appended after ORDER BY;
     * getName() gives the same keyword for use as a REST query parameter.
     */
    public enum SortOrder {
        ASCENDING("ASC"),
        DESCENDING("DESC");

        /**
         * Holds the SQL keyword, not the constant name; fromString compares input against both of
         * them.
         */
        private final String name;

        SortOrder(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Parses a query parameter back into a sort order. Both the SQL keyword ("asc") and the
         * constant name ("ASCENDING") are accepted, in any case.
         *
         * @throws IllegalArgumentException for any other text
         */
        public static SortOrder fromString(String text) {
            // A null input becomes an empty string, which matches nothing and ends in the
            // exception below. Trimming and upper-casing make " desc " match DESCENDING.
            // Locale.ENGLISH matters for "descending": under a Turkish default locale its 'i'
            // would upper-case to a dotted capital and fail to match "DESCENDING".
            String value = text == null ? "" : text.trim().toUpperCase(Locale.ENGLISH);
            for (SortOrder order : values()) {
                // The keyword is checked first, then the constant name. "DESC" matches the name
                // field, while "DESCENDING" matches name().
                if (order.name.equals(value) || order.name().equals(value)) {
                    return order;
                }
            }
            // The message quotes the text as given, so a null input reads "Unknown sort order:
            // null".
            throw new IllegalArgumentException("Unknown sort order: " + text);
        }
    }

    /**
     * SQLite stores every integer in up to 8 bytes, and an INTEGER PRIMARY KEY is the row id;
     * AUTOINCREMENT keeps ids of deleted rows from being handed out again.
     */
    private static final SQLHelper SQLITE = new SQLHelper("INTEGER", "INTEGER PRIMARY KEY AUTOINCREMENT");

    /**
     * PostgreSQL INTEGER is 4 bytes, too small for epoch milliseconds and object ids.
     */
    private static final SQLHelper POSTGRESQL = new SQLHelper("BIGINT", "BIGSERIAL PRIMARY KEY");

    /**
     * This is the column type for values that need 64 bits, such as epoch milliseconds and object
     * ids.
     */
    private final String bigIntType;
    /**
     * This is the full type-plus-constraint clause for an id column that the database fills on
     * insert.
     */
    private final String primaryKeyAutoIncrement;

    private SQLHelper(String bigIntType, String primaryKeyAutoIncrement) {
        this.bigIntType = bigIntType;
        this.primaryKeyAutoIncrement = primaryKeyAutoIncrement;
    }

    /**
     * @return the helper for the given database type; anything but PostgreSQL is SQLite
     */
    public static SQLHelper get(TskData.DbType dbType) {
        // Every value other than POSTGRESQL, including null, returns the SQLite helper. Both
        // results are shared instances, so every caller gets the same object.
        return dbType == TskData.DbType.POSTGRESQL ? POSTGRESQL : SQLITE;
    }

    /**
     * @return the type of a 64-bit integer column
     */
    public String getBigIntType() {
        return bigIntType;
    }

    /**
     * @return type and constraint of a 64-bit key column whose value the database assigns on
     *         insert
     */
    public String getPrimaryKeyAutoIncrement() {
        return primaryKeyAutoIncrement;
    }
}
