/*
 * Lists the two selectable database backends: SQLite and PostgreSQL.
 */
package com.dorrolia.df.cybertriage.core.config;

public enum DatabaseType {
    SQLITE,
    POSTGRESQL
}
