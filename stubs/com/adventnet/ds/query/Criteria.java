package com.adventnet.ds.query;

/**
 * Stand-in for the host product's query API: column compared with a value. Only comparator 0,
 * equal, is used by the callers.
 */
public class Criteria {
    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new IllegalArgumentException("Only comparator 0 (equal) is supported: " + comparator);
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
