package com.adventnet.me.opmanager.operations.dbutil;

import com.adventnet.netflow.flow.util.NFAProperties;

/**
 * Stand-in for the host product's database-type lookup: the settings' db.url tells SQL Server
 * from PostgreSQL. It is read once, as the database does not change while the product runs, and
 * DedupBuffer asks for every row.
 */
public class ITOMDBParamUtil {
    private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

    public static ITOMDBParamUtil getInstance() {
        return INSTANCE;
    }

    private final boolean mssql;

    private ITOMDBParamUtil() {
        String url = NFAProperties.getInstance().getProperty("db.url");
        mssql = url != null && url.startsWith("jdbc:sqlserver:");
    }

    public boolean isMSSQL() {
        return mssql;
    }
}
