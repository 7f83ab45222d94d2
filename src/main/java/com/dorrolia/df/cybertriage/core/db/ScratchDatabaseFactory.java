/*
 * Creates the schema of the scratch database: five tables for logon sessions, logon Windows
 * events, the session-to-event link, logon data from memory and service Windows events, plus six
 * indexes. The three methods override hooks of AbstractDBFactory, which is built with the database
 * path. This factory writes no info rows and wraps any SQL failure in a TskCoreException.
 */
package com.dorrolia.df.cybertriage.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create and initialize Scratch database
 */
public class ScratchDatabaseFactory extends AbstractDBFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScratchDatabaseFactory.class.getName());

	ScratchDatabaseFactory(String dbPath) {
		super(dbPath);
	}

	/**
	 * Writes nothing, so the scratch database gets no info records from this hook.
	 */
	@Override
	void addDbInfo(Connection conn) throws TskCoreException {
		// do nothing
	}

	@Override
	void addTables(Connection conn) throws TskCoreException {
		// Every statement uses IF NOT EXISTS, so running this on an existing scratch file keeps
		// its tables and rows. One statement object runs all five, and try-with-resources closes
		// it.
		try (Statement stmt = conn.createStatement()) {
			// id is INTEGER PRIMARY KEY, which SQLite makes an alias for the rowid, so an insert
			// without an id is assigned the next number.
			stmt.execute("CREATE TABLE IF NOT EXISTS logon_sessions ( "
					+ "id INTEGER PRIMARY KEY, "
					+ "start_time INTEGER, "
					+ "end_time INTEGER, "
					+ "logon_type TEXT, "
					+ "direction TEXT, "
					+ "status TEXT, "
					+ "destination_os_account_obj_id INTEGER, "
					+ "destination_host_name TEXT, "
					+ "source_os_account_obj_id INTEGER, "
					+ "source_host_name TEXT "
					+ " );");

			stmt.execute("CREATE TABLE IF NOT EXISTS logon_windows_events ( "
					+ "windows_event_obj_id INTEGER, "
					+ "os_account_obj_id INTEGER, "
					+ "remote_os_account_obj_id INTEGER, "
					+ "log_name TEXT, "
					+ "event_id INTEGER, "
					+ "record_id INTEGER, "
					+ "time INTEGER, "
					+ "remote_host_name TEXT, "
					+ "remote_host_address_object_id INTEGER, "
					+ "failure_reason TEXT, "
					+ "logon_type INTEGER, "
					+ "terminal_session_id INTEGER, "
					+ "target_logon_id INTEGER, "
					+ "target_info TEXT, "
					+ "target_server_name TEXT, "
					+ "path TEXT "
					+ " );");

			// Pairs a session id with an event id. No key or uniqueness constraint is declared, so
			// one session can have many rows and the same event can appear under several sessions.
			stmt.execute("CREATE TABLE IF NOT EXISTS session_events ( "
					+ "session_id INTEGER, "
					+ "event_id INTEGER "
					+ " );");

			stmt.execute("CREATE TABLE IF NOT EXISTS logon_memory_data ( "
					+ "os_account_obj_id INTEGER, "
					+ "remote_os_account_obj_id INTEGER, "
					+ "time INTEGER, "
					+ "logon_type INTEGER, "
					+ "logon_id INTEGER "
					+ " );");

			stmt.execute("CREATE TABLE IF NOT EXISTS service_windows_events ( "
					+ "windows_event_obj_id INTEGER, "
					+ "log_name TEXT, "
					+ "event_id INTEGER, "
					+ "record_id INTEGER, "
					+ "time INTEGER, "
					+ "path TEXT, "
					+ "service_name TEXT "
					+ " );");
		} catch (SQLException ex) {
			throw new TskCoreException("Error initializing tables", ex);
		}
	}

	@Override
	void addIndexes(Connection conn) throws TskCoreException {
		// Unlike the tables, these statements lack IF NOT EXISTS, so this must run only once per
		// database. A second run fails on the first index, and the SQLException becomes a
		// TskCoreException.
		try (Statement stmt = conn.createStatement()) {

			// The index leads with os_account_obj_id and then time and record_id, so it can serve
			// filtering by account with rows already ordered by time and then record.
			stmt.execute("CREATE INDEX logon_windows_events_os_account_obj_id_index "
					+ " ON logon_windows_events (os_account_obj_id, time, record_id)");
			
			stmt.execute("CREATE INDEX logon_windows_events_windows_event_obj_id_index "
					+ " ON logon_windows_events (windows_event_obj_id)");
			
			// Both columns of session_events are indexed separately, so the link can be followed
			// from either side.
			stmt.execute("CREATE INDEX session_events_session_id_index "
					+ " ON session_events (session_id)");
			
			stmt.execute("CREATE INDEX session_events_event_id_index "
					+ " ON session_events (event_id)");
			
			stmt.execute("CREATE INDEX logon_memory_data_os_account_obj_id_index "
					+ " ON logon_memory_data (os_account_obj_id)");
			
			stmt.execute("CREATE INDEX service_windows_events_windows_event_obj_id_index "
					+ " ON service_windows_events (windows_event_obj_id)");
			
		} catch (SQLException ex) {
			throw new TskCoreException("Error initializing tables", ex);
		}
	}

    
}
