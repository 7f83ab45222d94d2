/*
 * Stores report options as name/value text rows in one table and reads the custom-header settings
 * back for reports. Either createTableIfNotExists overload creates the table and seeds three
 * default options with an insert that skips names already present, so values already stored
 * survive later calls. updateOption adds or overwrites one option through an upsert.
 * getHeaderDetails reads the header flag and company name into a HeaderDetails.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.options.ReportOptionsFieldName;
import com.dorrolia.df.cybertriage.reports.HeaderDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTReportOptionsTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTReportOptionsTable.class.getName());

    private static final String TABLE_NAME = "ct_report_options";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    /**
     * The name column is the primary key, which gives the ON CONFLICT (name) clauses of the insert
     * and upsert statements their conflict target; each option name can have only one row.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ( \"" + NAME + "\" TEXT PRIMARY KEY, \"" + VALUE + "\" TEXT )";

    // If key exists, do nothing
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (name, value) VALUES ( ?, ? ) "
            + "ON CONFLICT (name) DO NOTHING";

    // If key exists, update value field
    private static final String UPDATE_SQL = "INSERT INTO " + TABLE_NAME + " (name, value) VALUES ( ?, ? ) "
            + "ON CONFLICT (name) DO UPDATE SET value = ? ";

    /**
     * Built once when the class loads, with the two option keys formatted into the text as quoted
     * literals rather than bound parameters, so the query takes no parameters.
     */
    private static final String SELECT_HEADER_SQL =
            String.format("SELECT name, value FROM " + TABLE_NAME + " WHERE name IN ('%s', '%s')",
                    ReportOptionsFieldName.USE_CUSTOM_HEADER.getKey(), ReportOptionsFieldName.COMPANY_NAME.getKey());

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Create the table over a plain connection and insert the default options
     * @param conn connection to the database holding the table
     * @throws SQLException
     */
    static void createTableIfNotExists(Connection conn) throws SQLException {
        // Create DB if it doesn't exist
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(CREATE_TABLE_SQL);
        }

        // Insert key/values if first time used
        insertOption(conn, ReportOptionsFieldName.USE_CUSTOM_HEADER, "false");
        insertOption(conn, ReportOptionsFieldName.COMPANY_NAME, "");
        insertOption(conn, ReportOptionsFieldName.LOGO, "");
    }

    /**
     * Create the table through the DB provider and insert the default options
     * @param systemDbProvider
     * @throws TskCoreException
     */
    public static void createTableIfNotExists(DBProvider systemDbProvider) throws TskCoreException {
        // Create DB if it doesn't exist
        systemDbProvider.executeUpdate(CREATE_TABLE_SQL,
                statement -> {});

        // Insert key/values if first time used
        insertOption(systemDbProvider, ReportOptionsFieldName.USE_CUSTOM_HEADER, "false");
        insertOption(systemDbProvider, ReportOptionsFieldName.COMPANY_NAME, "");
        insertOption(systemDbProvider, ReportOptionsFieldName.LOGO, "");
    }

    /**
     * Runs the skip-if-present insert over a plain JDBC connection; a name already stored keeps
     * its value, so repeated seeding never resets an option that was changed.
     */
    private static void insertOption(Connection conn, ReportOptionsFieldName field, String value) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement( INSERT_SQL )) {
            stmt.setString(1, field.getKey());
            stmt.setString(2, value);

            stmt.executeUpdate();
        }
    }

    /**
     * Same skip-if-present insert as the connection overload, with the two parameters bound inside
     * the callback given to DBProvider.executeUpdate.
     */
    private static void insertOption(DBProvider systemDbProvider, ReportOptionsFieldName field, String value) throws TskCoreException {
        systemDbProvider.executeUpdate(INSERT_SQL,
                statement -> {
                    statement.setString(1, field.getKey());
                    statement.setString(2, value);
                });
    }

    /**
     * The value is bound twice because the upsert uses it both in VALUES and in DO UPDATE SET; for
     * example, updating COMPANY_NAME to "abc" inserts a new row if the name is absent and
     * otherwise replaces the stored value with "abc".
     */
    public static void updateOption(DBProvider systemDbProvider, ReportOptionsFieldName field, String value) throws TskCoreException {
        systemDbProvider.executeUpdate(UPDATE_SQL,
                statement -> {
                    statement.setString(1, field.getKey());
                    statement.setString(2, value);
                    statement.setString(3, value);
                });
    }

    /**
     * Get the header details, based on the include custom header flag
     * @param systemDbProvider
     * @return
     * @throws TskCoreException
     */
    public static HeaderDetails getHeaderDetails(DBProvider systemDbProvider) throws TskCoreException {

        // Walks every returned row and fills a fresh HeaderDetails; a missing row leaves its field
        // as the HeaderDetails constructor set it.
        HeaderDetails result = systemDbProvider.executeQueryString(SELECT_HEADER_SQL,
                    results -> {
                        HeaderDetails headerDetails = new HeaderDetails();

                        while (results.next()) {
                            String key = results.getString(1);
                            String value = results.getString(2);
                            // Rows are matched by literal key strings; a row whose name matches
                            // neither case is ignored.
                            switch (key) {
                                case "useCustomHeader":
                                    // The flag is true only for the text "true" in any letter
                                    // case; null, "false" or any other text gives false.
                                    headerDetails.setIncludeCustomHeaderDetails(value != null && value.equalsIgnoreCase("true"));
                                    break;
                                case "companyName":
                                    headerDetails.setCompanyName(value);
                                    break;
                            }
                        }

                        return headerDetails;
                    });

        return result;
    }

}
