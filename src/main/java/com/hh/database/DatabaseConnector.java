/*
 * Sets the query contract backends implement: row maps from queryData, row lists from
 * queryDataToList, and executeData for statements whose results are not returned, each with an
 * optional ordered parameter list. A static slot holds the connector passed to setConnector.
 */
package com.hh.database;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabaseConnector {

    public static final Logger logger = LoggerFactory.getLogger(DatabaseConnector.class);

    public abstract List<Map> queryData(String query) throws SQLException;

    public abstract List<Map> queryData(String query, List parameters) throws SQLException;

    public abstract List<List> queryDataToList(String query) throws SQLException;

    public abstract List<List> queryDataToList(String query, List parameters) throws SQLException;

    public abstract void executeData(String query) throws SQLException;

    public abstract void executeData(String query, List parameters) throws SQLException;

    private static DatabaseConnector datasource;

    /**
     * Returns null until setConnector has been called.
     */
    public static DatabaseConnector getInstance() {
        return datasource;
    }

    public static void setConnector(DatabaseConnector connector) {
        datasource = connector;
    }
}
