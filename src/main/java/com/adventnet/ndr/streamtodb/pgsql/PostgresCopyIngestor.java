package com.adventnet.ndr.streamtodb.pgsql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.CustomStrBuilder;
import org.postgresql.PGConnection;

import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PostgreSQL twin of MssqlJdbcIngestor: streams the batch's CSV rows into the table with COPY.
 */
public final class PostgresCopyIngestor {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

    // DedupBuffer's row order, which is also the NDR_Asset_Raw_* column order on PostgreSQL.
    private static final String COLUMNS = "UID, SRC_ADDR_ID, DST_ADDR_ID, SRC_ASSET_ID, DST_ASSET_ID, APP_ID, PROT_ID, PORT, DST_PORT, "
        + "OCTETS, PACKETS, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, SRC_AS, DST_AS, TOS, TCP_FLAGS, NBAR_APP_ID, "
        + "SRC_MAC_ADDR, DST_MAC_ADDR";

    /**
     * The holder class defers creating the instance until getInstance is first called.
     */
    private static final class Holder {
        private static final PostgresCopyIngestor INSTANCE = new PostgresCopyIngestor();
    }

    public static PostgresCopyIngestor getInstance() {
        return Holder.INSTANCE;
    }

    private PostgresCopyIngestor() {}

    public String buildCopySql(String tableName) {
        return "COPY " + tableName + " (" + COLUMNS + ") FROM STDIN WITH (FORMAT csv)";
    }

    /**
     * Copies the buffer's rows into {@code tableName}. The reader wraps the buffer's own array,
     * so the batch is never copied into a String.
     *
     * @return number of rows copied
     */
    public long ingest(String tableName, CustomStrBuilder data, String copySql) throws SQLException, IOException {
        // An empty buffer returns 0 without taking a connection.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.INFO, "PostgresCopyIngestor: empty data for table ''{0}'', skipping", tableName);
            return 0;
        }
        long startMs = System.currentTimeMillis();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long rows = con.unwrap(PGConnection.class).getCopyAPI()
                .copyIn(copySql, new CharArrayReader(data.getCharArrRef(), 0, data.getCharCount()));
            LOGGER.log(Level.INFO, "PostgresCopyIngestor: COPY completed: table={0}, rows={1}, elapsed={2}ms",
                new Object[]{tableName, rows, System.currentTimeMillis() - startMs});
            return rows;
        }
    }
}
