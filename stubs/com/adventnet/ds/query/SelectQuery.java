package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the host product's query API: a select on one table.
 */
public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Table getTable();

    List<Column> getSelectColumns();

    Criteria getCriteria();
}
