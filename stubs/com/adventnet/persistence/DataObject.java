package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host product's persistence API: the rows that DataAccess.get read, and those
 * added or changed since, which DataAccess.update writes.
 */
public class DataObject {
    private final List<Row> rows = new ArrayList<Row>();
    final List<Row> addedRows = new ArrayList<Row>();
    final List<Row> updatedRows = new ArrayList<Row>();

    void addStoredRow(Row row) {
        row.markStored();
        rows.add(row);
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> matching = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public int size(String tableName) {
        int size = 0;
        for (Iterator<Row> it = getRows(tableName); it.hasNext(); it.next()) {
            size++;
        }
        return size;
    }

    /**
     * Returns null when the table has no row here.
     */
    public Row getFirstRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }
}
