package com.adventnet.ds.query;

/**
 * Stand-in for the host product's query API: a table by name.
 */
public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
