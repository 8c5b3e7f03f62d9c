package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host product's persistence API: one row of a table. Column names match in any
 * case, as the database may return them folded. The values last read from or written to the
 * database identify the row when it is updated.
 */
public class Row {
    private final String tableName;
    private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, Object> storedValues;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    Map<String, Object> getValues() {
        return values;
    }

    Map<String, Object> getStoredValues() {
        return storedValues;
    }

    void markStored() {
        storedValues = new TreeMap<String, Object>(values);
    }
}
