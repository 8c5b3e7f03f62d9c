package com.adventnet.db.api;

import com.adventnet.netflow.flow.util.NFAProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the host product's connection pool: every call opens a new JDBC connection to the
 * settings' db.url as db.user, and the caller closes it.
 */
public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        NFAProperties props = NFAProperties.getInstance();
        return DriverManager.getConnection(props.getProperty("db.url"), props.getProperty("db.user"), props.getProperty("db.password"));
    }
}
