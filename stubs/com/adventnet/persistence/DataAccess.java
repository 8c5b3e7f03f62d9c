package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host product's persistence API over RelationalAPI's connections. Values are
 * bound as statement parameters.
 */
public final class DataAccess {
    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        String tableName = query.getTable().getTableName();
        StringBuilder sql = new StringBuilder("select ");
        List<Column> columns = query.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i).getColumnName());
        }
        sql.append(" from ").append(tableName);
        List<Object> params = new ArrayList<Object>();
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            sql.append(" where ").append(criteria.getColumn().getColumnName()).append(" = ?");
            params.add(criteria.getValue());
        }
        DataObject dObj = new DataObject();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = DBQueryUtil.prepare(con, sql.toString(), params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), rs.getObject(i));
                }
                dObj.addStoredRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + sql, e);
        }
        return dObj;
    }

    /**
     * Inserts the added rows and updates the changed ones, in one transaction. A changed row is
     * found by the values it was read with.
     */
    public static void update(DataObject dObj) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            for (Row row : dObj.addedRows) {
                List<Object> params = new ArrayList<Object>();
                StringBuilder sql = new StringBuilder("insert into ").append(row.getTableName()).append(" (");
                StringBuilder marks = new StringBuilder();
                for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey());
                    marks.append(params.isEmpty() ? "?" : ", ?");
                    params.add(entry.getValue());
                }
                execute(con, sql.append(") values (").append(marks).append(')').toString(), params);
            }
            for (Row row : dObj.updatedRows) {
                List<Object> params = new ArrayList<Object>();
                StringBuilder sql = new StringBuilder("update ").append(row.getTableName()).append(" set ");
                for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
                    params.add(entry.getValue());
                }
                String joiner = " where ";
                for (Map.Entry<String, Object> entry : row.getStoredValues().entrySet()) {
                    sql.append(joiner).append(entry.getKey()).append(entry.getValue() == null ? " is null" : " = ?");
                    if (entry.getValue() != null) {
                        params.add(entry.getValue());
                    }
                    joiner = " and ";
                }
                execute(con, sql.toString(), params);
            }
            con.commit();
        } catch (SQLException e) {
            throw new DataAccessException("Update failed", e);
        }
        for (Row row : dObj.addedRows) {
            row.markStored();
        }
        for (Row row : dObj.updatedRows) {
            row.markStored();
        }
        dObj.addedRows.clear();
        dObj.updatedRows.clear();
    }

    private static void execute(Connection con, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = DBQueryUtil.prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }
}
