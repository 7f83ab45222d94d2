// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Runs the project's own SQL on the case database. Methods take SQL fragments and add the
 * statement head: createTable(name, "(columns)") runs "CREATE TABLE IF NOT EXISTS name
 * (columns)", insert(table, "(cols) VALUES (...)") runs "INSERT INTO table (cols) VALUES (...)",
 * update(table, "SET ... WHERE ...") runs "UPDATE table SET ... WHERE ...", and select("cols
 * FROM ...", callback) runs "SELECT cols FROM ..." and hands the result set to the callback.
 */
public class CaseDbAccessManager {

    /**
     * Receives the result set of a select; it is closed when process returns.
     */
    @FunctionalInterface
    public interface CaseDbAccessQueryCallback {

        void process(ResultSet resultSet);
    }

    /**
     * A prepared statement of the case database; parameters are numbered from 1.
     */
    public final class CaseDbPreparedStatement implements AutoCloseable {

        private final Connection connection;
        private final boolean borrowed;
        private final PreparedStatement statement;

        private CaseDbPreparedStatement(String sql, boolean forWrite) throws TskCoreException {
            borrowed = !forWrite && !sleuthkitCase.holdsWriteLock();
            try {
                connection = borrowed ? sleuthkitCase.borrowReadConnection() : sleuthkitCase.getWriteConnection();
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot connect to case database", ex);
            }
            try {
                statement = connection.prepareStatement(sql);
            } catch (SQLException ex) {
                release();
                throw new TskCoreException("Cannot prepare statement: " + sql, ex);
            }
        }

        public void setLong(int index, long value) throws TskCoreException {
            try {
                statement.setLong(index, value);
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot set parameter " + index, ex);
            }
        }

        public void setInt(int index, int value) throws TskCoreException {
            try {
                statement.setInt(index, value);
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot set parameter " + index, ex);
            }
        }

        public void setString(int index, String value) throws TskCoreException {
            try {
                statement.setString(index, value);
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot set parameter " + index, ex);
            }
        }

        public void setObject(int index, Object value) throws TskCoreException {
            try {
                statement.setObject(index, value);
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot set parameter " + index, ex);
            }
        }

        /**
         * Clears the parameters, so the statement can be run again with new ones.
         */
        public void reset() throws TskCoreException {
            try {
                statement.clearParameters();
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot clear parameters", ex);
            }
        }

        @Override
        public void close() throws SQLException {
            try {
                statement.close();
            } finally {
                release();
            }
        }

        private void release() {
            if (borrowed) {
                sleuthkitCase.returnReadConnection(connection);
            }
        }
    }

    private final SleuthkitCase sleuthkitCase;

    CaseDbAccessManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    private void execute(String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        sleuthkitCase.write(transaction, connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(sql);
            }
        });
    }

    public void createTable(String tableName, String tableSchema) throws TskCoreException {
        execute("CREATE TABLE IF NOT EXISTS " + tableName + " " + tableSchema, null);
    }

    /**
     * Creates an index unless one of that name exists; colsSQL is e.g. "(col)" or, on
     * PostgreSQL, "USING HASH (col)".
     */
    public void createIndex(String indexName, String tableName, String colsSQL) throws TskCoreException {
        execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " " + colsSQL, null);
    }

    public void alterTable(String tableName, String alterSQL) throws TskCoreException {
        alterTable(tableName, alterSQL, null);
    }

    public void alterTable(String tableName, String alterSQL, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        execute("ALTER TABLE " + tableName + " " + alterSQL, transaction);
    }

    public boolean tableExists(String tableName) throws TskCoreException {
        return sleuthkitCase.read(connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(null, null, storedName(tableName), new String[]{"TABLE"})) {
                return rs.next();
            }
        });
    }

    public boolean columnExists(String tableName, String columnName) throws TskCoreException {
        return columnExists(tableName, columnName, null);
    }

    public boolean columnExists(String tableName, String columnName, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        SleuthkitCase.SqlWork<Boolean> work = connection -> {
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, storedName(tableName), storedName(columnName))) {
                return rs.next();
            }
        };
        return transaction != null ? sleuthkitCase.write(transaction, work) : sleuthkitCase.read(work);
    }

    /**
     * PostgreSQL keeps unquoted names in lower case.
     */
    private String storedName(String name) {
        return sleuthkitCase.getDatabaseType() == TskData.DbType.POSTGRESQL ? name.toLowerCase(Locale.ENGLISH) : name;
    }

    public void insert(String tableName, String sql) throws TskCoreException {
        insert(tableName, sql, null);
    }

    public void insert(String tableName, String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        execute("INSERT INTO " + tableName + " " + sql, transaction);
    }

    public void update(String tableName, String sql) throws TskCoreException {
        update(tableName, sql, null);
    }

    public void update(String tableName, String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        execute("UPDATE " + tableName + " " + sql, transaction);
    }

    /**
     * Runs "SELECT " + sql and hands the result set to the callback.
     */
    public void select(String sql, CaseDbAccessQueryCallback queryCallback) throws TskCoreException {
        sleuthkitCase.read(connection -> {
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT " + sql)) {
                queryCallback.process(rs);
            }
            return null;
        });
    }

    public CaseDbPreparedStatement prepareSelect(String sql) throws TskCoreException {
        return new CaseDbPreparedStatement("SELECT " + sql, false);
    }

    /**
     * A select that runs on the transaction, so it sees the rows written in it.
     */
    public CaseDbPreparedStatement prepareSelect(String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // The transaction argument is ignored here: the statement is prepared on the case's write
        // connection, whereas the library prepares it on the connection of the given transaction.
        return new CaseDbPreparedStatement("SELECT " + sql, true);
    }

    public CaseDbPreparedStatement prepareInsert(String tableName, String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // As with prepareSelect, the transaction argument is ignored and the write connection is
        // used, unlike the library, which uses the transaction's connection.
        return new CaseDbPreparedStatement("INSERT INTO " + tableName + " " + sql, true);
    }

    public CaseDbPreparedStatement prepareUpdate(String tableName, String sql, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // The transaction argument is ignored here too, unlike the library.
        return new CaseDbPreparedStatement("UPDATE " + tableName + " " + sql, true);
    }

    public void select(CaseDbPreparedStatement preparedStatement, CaseDbAccessQueryCallback queryCallback) throws TskCoreException {
        run(preparedStatement, statement -> {
            try (ResultSet rs = statement.executeQuery()) {
                queryCallback.process(rs);
            }
            return null;
        });
    }

    public void insert(CaseDbPreparedStatement preparedStatement) throws TskCoreException {
        executeUpdate(preparedStatement);
    }

    public void update(CaseDbPreparedStatement preparedStatement) throws TskCoreException {
        executeUpdate(preparedStatement);
    }

    private void executeUpdate(CaseDbPreparedStatement preparedStatement) throws TskCoreException {
        run(preparedStatement, PreparedStatement::executeUpdate);
    }

    /**
     * Work on a prepared statement.
     */
    @FunctionalInterface
    private interface StatementWork {

        Object run(PreparedStatement statement) throws SQLException;
    }

    /**
     * Runs a statement: on a pooled connection directly; on the write connection within the
     * caller's transaction when the thread holds one, else under the write lock.
     */
    private void run(CaseDbPreparedStatement preparedStatement, StatementWork work) throws TskCoreException {
        if (preparedStatement.borrowed || sleuthkitCase.holdsWriteLock()) {
            try {
                work.run(preparedStatement.statement);
            } catch (SQLException ex) {
                throw new TskCoreException("Error running statement: " + ex.getMessage(), ex);
            }
        } else {
            sleuthkitCase.write(null, connection -> work.run(preparedStatement.statement));
        }
    }
}
