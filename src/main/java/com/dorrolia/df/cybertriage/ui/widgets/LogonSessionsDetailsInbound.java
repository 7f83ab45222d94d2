/*
 * Incoming-direction form of the logon sessions details view. The constructor builds a
 * LogonSessionsTable for INCOMING with a no-match message, loads the shared FXML layout with this
 * object as controller, and then links the parent's search field to the table.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonSessionsDetailsInbound extends LogonSessionsDetailsAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionsDetailsInbound.class.getName());
    private final LogonSessionsTable logonSessionsTable;

    public LogonSessionsDetailsInbound(Stage stage) {
        super();
        // The table is built before the FXML load. It calls getRelativeDirection during
        // construction, which is safe because that method only returns a constant.
        logonSessionsTable = new LogonSessionsTable(stage, getRelativeDirection(), "No Sessions match your search");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LogonSessionsDetailsAbstract.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }

        // Runs after the FXML load has been attempted, linking the table to the field returned by
        // getDetailsSearchField.
        logonSessionsTable.initSearchBinding(getDetailsSearchField());
    }

    @Override
    final RelativeDirection getRelativeDirection() {
        return RelativeDirection.INCOMING;
    }

    @Override
    LogonSessionsTable getLogonSessionsTable() {
        return logonSessionsTable;
    }



}
