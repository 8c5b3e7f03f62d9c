package com.adventnet.netflow.cstore;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the host product's cstore helper. The catalog is asked case-blind, as PostgreSQL
 * folds the unquoted names that the callers use to lower case.
 */
public class CstoreUtil {
    private static final CstoreUtil INSTANCE = new CstoreUtil();

    public static CstoreUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCStoreTableExists(String tableName) {
        ArrayList result = DBQueryUtil.getInstance().executeQueryForSingleColumn(
            "select count(*) from information_schema.tables where lower(table_name) = lower(?)", Collections.singletonList(tableName));
        return result != null && !result.isEmpty() && Long.parseLong(result.get(0).toString()) > 0;
    }
}
