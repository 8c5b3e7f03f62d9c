package com.adventnet.ds.query;

/**
 * Stand-in for the host product's query API: a table's column, "*" for all of them.
 */
public class Column {
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
