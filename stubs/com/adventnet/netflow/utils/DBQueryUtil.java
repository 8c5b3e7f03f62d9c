package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host product's query helper over RelationalAPI's connections. Params are bound
 * as statement parameters in order; a failure is logged and reported as null or false.
 */
public class DBQueryUtil {
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the first column's values, or null when the query fails.
     */
    public ArrayList executeQueryForSingleColumn(String sql, List params) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ArrayList values = new ArrayList();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Query failed: " + sql, e);
            return null;
        }
    }

    /**
     * Runs the statements in order and stops at the first failure.
     */
    public boolean executeMultipleQuery(List<String> queries) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             Statement stmt = con.createStatement()) {
            for (String query : queries) {
                stmt.execute(query);
            }
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Queries failed: " + queries, e);
            return false;
        }
    }

    public boolean executeUpdate(String sql, List params) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Update failed: " + sql, e);
            return false;
        }
    }

    /**
     * Also used by DataAccess, so both bind values the same way.
     */
    public static PreparedStatement prepare(Connection con, String sql, List params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        }
        return ps;
    }
}
