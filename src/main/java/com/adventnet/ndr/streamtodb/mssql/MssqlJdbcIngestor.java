/*
 * Loads comma-separated flow rows from a character buffer into a SQL Server table, adding only
 * rows whose UID is not already there. ingest retries doIngestBulkCopy when the SQL error is
 * connection-class. Each attempt opens its own connection and recreates an empty temp table shaped
 * like the target. It streams the buffer into that table through CharArrayBulkRecord and
 * SQLServerBulkCopy, then runs a MERGE that inserts the unmatched UIDs. COL_NAMES fixes one column
 * order for the record ordinals, the MERGE and the INSERT text. The finally block of each attempt
 * drops the temp table and closes the connection.
 */
package com.adventnet.ndr.streamtodb.mssql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MssqlJdbcIngestor {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    /**
     * Rows per bulk-copy batch, read once at class load from a JVM system property. It falls back
     * to 10000 when the property is absent or not an integer.
     */
    private static final int BULK_BATCH_SIZE = Integer.getInteger("nfa.mssql.ingestor.bulk.batch.size", 10000);
    /**
     * Total attempts, not retries after the first: a connection failure can be retried at most
     * twice, after sleeps of 1 s and 2 s.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * A single '#' makes this a local temporary table that only the creating session can see, so
     * calls on different connections each get their own staging rows.
     */
    private static final String STAGING_TABLE = "#NDR_RAW_STAGING";
    /**
     * The OBJECT_ID check in tempdb lets the drop succeed both before creation and during cleanup
     * after a failed creation.
     */
    private static final String DROP_STAGING_SQL = "IF OBJECT_ID('tempdb..#NDR_RAW_STAGING', 'U') IS NOT NULL DROP TABLE #NDR_RAW_STAGING";

    /**
     * Field i of each CSV line maps to bulk ordinal i+1 and to position i in the MERGE and INSERT
     * column lists, so the incoming text must use exactly this order of 24 columns.
     */
    private static final String[] COL_NAMES = {
        "UID",
        "SRC_ADDR_ID",
        "DST_ADDR_ID",
        "SRC_ASSET_ID",
        "DST_ASSET_ID",
        "APP_ID",
        "PROT_ID",
        "PORT",
        "DST_PORT",
        "OCTETS",
        "PACKETS",
        "FLOW_START_TIME",
        "FLOW_END_TIME",
        "COLLECTION_TIME",
        "SRC_AS",
        "DST_AS",
        "TOS",
        "TCP_FLAGS",
        "NBAR_APP_ID",
        "SRC_MAC_ADDR",
        "DST_MAC_ADDR",
        "SRC_MALICIOUS",
        "DST_MALICIOUS",
        "FLOW_KEY"
    };

    /**
     * The JVM builds INSTANCE on the first getInstance call, and class initialization ensures it
     * is built once even across threads.
     */
    private static final class Holder {
        private static final MssqlJdbcIngestor INSTANCE = new MssqlJdbcIngestor();
    }

    public static MssqlJdbcIngestor getInstance() {
        return Holder.INSTANCE;
    }

    private MssqlJdbcIngestor() {}

    /**
     * Lists every COL_NAMES entry with one ? placeholder each, so 24 columns give 24 placeholders;
     * tableName goes into the text as given.
     */
    public String buildInsertSql(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (");
        for (int i = 0; i < COL_NAMES.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(COL_NAMES[i]);
        }
        sb.append(") VALUES (");
        for (int i = 0; i < COL_NAMES.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Bulk-load the batch's CSV payload into {@code tableName} via the MSSQL
     * Bulk Copy API. Connection failures (SQLState class 08) are retried with
     * the full payload.
     *
     * <p>The {@code insertSql} parameter is not used in the bulk-copy path
     * (column mapping is derived from {@code COL_NAMES}).
     *
     * @param tableName target table name
     * @param data      CSV data, one row per line
     * @param insertSql unused
     * @return number of non-blank rows read from {@code data}
     */
    public long ingest(String tableName, CustomStrBuilder data, String insertSql) throws SQLException {
        // Null or zero-length input returns 0 without opening a connection, while a buffer of only
        // blank lines still runs a full attempt and yields 0.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.INFO, "MssqlJdbcIngestor: empty data for table ''{0}'', skipping", tableName);
            return 0;
        }

        // Timing starts before the first attempt, so elapsed time and throughput include failed
        // attempts and backoff sleeps.
        long startMs = System.currentTimeMillis();
        long rowsInserted = 0;
        int attempt = 0;

        // Each attempt replays the whole buffer, because doIngestBulkCopy builds a new record that
        // starts parsing at position 0.
        while (attempt < MAX_RETRIES) {
            attempt++;
            try {
                rowsInserted = doIngestBulkCopy(tableName, data);
                break;
            } catch (SQLException e) {
                String sqlState = e.getSQLState();
                // SQLState class 08 covers connection exceptions. Other states, or a connection
                // failure on the last attempt, fall through to the rethrow.
                boolean isConnectionError = sqlState != null && sqlState.startsWith("08");

                if (isConnectionError && attempt < MAX_RETRIES) {
                    LOGGER.log(Level.WARNING,
                        "MssqlJdbcIngestor: connection failure (SQLState={0}, attempt {1}/{2}) for table {3} — retrying full payload; idempotent MERGE will skip already-committed rows.",
                        new Object[]{sqlState, attempt, MAX_RETRIES, tableName});
                    try {
                        // Backoff grows linearly: 1000 ms after attempt 1 and 2000 ms after
                        // attempt 2. An interrupt only restores the flag, and the next attempt
                        // still runs.
                        Thread.sleep(1000L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                LOGGER.log(Level.SEVERE, "MssqlJdbcIngestor: BulkCopy failed for table " + tableName, e);
                throw e;
            }
        }

        long elapsedMs = System.currentTimeMillis() - startMs;
        LOGGER.log(Level.INFO,
            "MssqlJdbcIngestor: BulkCopy completed: table={0}, rows={1}, elapsed={2}ms, throughput={3} rows/s",
            new Object[]{tableName, rowsInserted, elapsedMs,
                String.format("%.0f", rowsInserted * 1000.0 / Math.max(elapsedMs, 1))});
        return rowsInserted;
    }

    /**
     * UID-aware ingestion. Loads the batch into a temporary staging table
     * via {@link SQLServerBulkCopy} and MERGEs into the live table only rows
     * whose {@code UID} is not already present. The staging table is dropped
     * and the connection closed afterwards.
     *
     * @param tableName target table name
     * @param data      CSV data, one row per line
     * @return number of non-blank rows bulk-loaded into the staging table
     * @throws SQLException on failure
     */
    private long doIngestBulkCopy(String tableName, CustomStrBuilder data) throws SQLException {
        Connection con = null;
        try {
            // Parses the builder's char array in place, reading only the first getCharCount
            // characters.
            CharArrayBulkRecord record = new CharArrayBulkRecord(data.getCharArrRef(), data.getCharCount());

            SQLServerBulkCopyOptions options = new SQLServerBulkCopyOptions();
            // With keepNulls, null fields from short rows reach the staging table as NULL instead
            // of column defaults; the timeout is 300 seconds.
            options.setTableLock(true);
            options.setBatchSize(BULK_BATCH_SIZE);
            options.setBulkCopyTimeout(300);
            options.setKeepNulls(true);

            // This method owns the connection and closes it in finally, so the session and its
            // temp table end with each attempt.
            con = RelationalAPI.getInstance().getConnection();
            // Bulk copy needs the driver's own connection class, and unwrap throws SQLException if
            // the pooled connection does not wrap one.
            SQLServerConnection sqlCon = con.unwrap(SQLServerConnection.class);

            // Staging table copies the target's schema without any rows
            try (Statement stmt = con.createStatement()) {
                // SELECT INTO fails if the name already exists, so any staging table left in this
                // session is dropped first.
                stmt.execute(DROP_STAGING_SQL);
                // TOP 0 copies column names and types but no rows, indexes or constraints, so the
                // staging load does not reject duplicate UIDs.
                stmt.execute("SELECT TOP 0 * INTO " + STAGING_TABLE + " FROM " + tableName);
            }
            LOGGER.log(Level.FINE, "MssqlJdbcIngestor: created staging table {0} for target {1}",
                new Object[]{STAGING_TABLE, tableName});

            try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(sqlCon)) {
                bulkCopy.setBulkCopyOptions(options);
                bulkCopy.setDestinationTableName(STAGING_TABLE);
                // writeToServer pulls rows by calling next and getRowData until next returns
                // false.
                bulkCopy.writeToServer(record);
            }
            // This counts the non-blank lines parsed, not the rows the MERGE inserted, so a
            // replayed batch whose rows were already committed reports the same count.
            long rowCount = record.getRowsProcessed();
            LOGGER.log(Level.FINE, "MssqlJdbcIngestor: bulk-loaded {0} rows into staging {1}",
                new Object[]{rowCount, STAGING_TABLE});

            try (Statement stmt = con.createStatement()) {
                // The MERGE runs only after the bulk copy has finished and been closed.
                stmt.execute(buildMergeSql(tableName));
            }
            return rowCount;
        } catch (SQLServerException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("doIngestBulkCopy failed for table " + tableName + ": " + e.getMessage(), e);
        } finally {
            if (con != null) {
                // Cleanup drops the staging table and then closes the connection. It logs its own
                // failures and swallows them, so they do not replace the try block's result or
                // exception.
                try (Statement dropStmt = con.createStatement()) {
                    dropStmt.execute(DROP_STAGING_SQL);
                } catch (Exception dropEx) {
                    LOGGER.log(Level.WARNING,
                        "MssqlJdbcIngestor: failed to drop staging table — {0}", dropEx.getMessage());
                }
                try {
                    con.close();
                } catch (Exception ce) {
                    LOGGER.log(Level.WARNING,
                        "MssqlJdbcIngestor: failed to close connection — {0}", ce.getMessage());
                }
            }
        }
    }

    /**
     * The only branch inserts source rows with no UID match, so existing target rows are never
     * updated or deleted. The trailing semicolon is needed because SQL Server requires a
     * terminator on MERGE.
     */
    private String buildMergeSql(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO ").append(tableName).append(" AS tgt ");
        sb.append("USING ").append(STAGING_TABLE).append(" AS src ON tgt.UID = src.UID ");
        sb.append("WHEN NOT MATCHED BY TARGET THEN INSERT (");
        for (int i = 0; i < COL_NAMES.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(COL_NAMES[i]);
        }
        sb.append(") VALUES (");
        for (int i = 0; i < COL_NAMES.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append("src.").append(COL_NAMES[i]);
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Streams comma-separated rows from a char buffer to the bulk copy API,
     * every column as NVARCHAR(4000).
     */
    private static final class CharArrayBulkRecord implements ISQLServerBulkData {
        private final char[] buf;
        private final int len;
        /**
         * Next unread character; next advances it past each newline and nothing resets it, so a
         * record can be read only once.
         */
        private int pos;
        /**
         * Set by next and returned by getRowData; null once the buffer is exhausted.
         */
        private Object[] currentRow;
        private long rowsProcessed;
        /**
         * Limits the field-count warning to one log line per record, that is, per attempt.
         */
        private boolean fieldCountMismatchLogged;

        CharArrayBulkRecord(char[] buf, int len) {
            this.buf = buf;
            this.len = len;
        }

        long getRowsProcessed() {
            return rowsProcessed;
        }

        @Override
        public Set<Integer> getColumnOrdinals() {
            // Ordinals run 1 to 24 in COL_NAMES order, and LinkedHashSet keeps that iteration
            // order.
            Set<Integer> ordinals = new LinkedHashSet<Integer>();
            for (int i = 1; i <= COL_NAMES.length; i++) {
                ordinals.add(i);
            }
            return ordinals;
        }

        @Override
        public String getColumnName(int column) {
            // Ordinals are 1-based, so column 1 maps to COL_NAMES[0].
            return COL_NAMES[column - 1];
        }

        @Override
        public int getColumnType(int column) {
            // Every field is sent as text and SQL Server converts it to the staging column's type,
            // which SELECT INTO copied from the target.
            return Types.NVARCHAR;
        }

        @Override
        public int getPrecision(int column) {
            return 4000;
        }

        @Override
        public int getScale(int column) {
            return 0;
        }

        @Override
        public Object[] getRowData() throws SQLServerException {
            return currentRow;
        }

        @Override
        public boolean next() throws SQLServerException {
            // Skips blank lines and stops at the first non-blank one. For "a,b\r\n\r\nc", the
            // first call returns a,b with pos at the blank line, and the second skips it and
            // returns c with pos at len.
            while (pos < len) {
                int lineStart = pos;
                int lineEnd = lineStart;
                while (lineEnd < len && buf[lineEnd] != '\n') {
                    lineEnd++;
                }
                int trimmedEnd = lineEnd;
                // Drops one trailing carriage return so CRLF and LF input yield the same fields.
                if (trimmedEnd > lineStart && buf[trimmedEnd - 1] == '\r') {
                    trimmedEnd--;
                }
                // Steps past the newline, or stays at len when the last line has no newline.
                pos = (lineEnd < len) ? lineEnd + 1 : lineEnd;
                if (isBlank(lineStart, trimmedEnd)) {
                    continue;
                }
                currentRow = splitColumns(lineStart, trimmedEnd);
                rowsProcessed++;
                return true;
            }
            // Cleared so getRowData after the end returns null rather than the last row.
            currentRow = null;
            return false;
        }

        /**
         * Whitespace-only lines, including an empty range where start equals end, are skipped and
         * do not increase rowsProcessed.
         */
        private boolean isBlank(int start, int end) {
            for (int i = start; i < end; i++) {
                if (!Character.isWhitespace(buf[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Splits on every comma with no quoting, and fields are not trimmed; i == end closes the
         * last field. For example, "1,,3" yields "1", "" and "3", so an empty field becomes an
         * empty string.
         */
        private Object[] splitColumns(int start, int end) {
            Object[] cols = new Object[COL_NAMES.length];
            int colIdx = 0;
            int fieldStart = start;
            for (int i = start; i <= end; i++) {
                if (i == end || buf[i] == ',') {
                    if (colIdx < COL_NAMES.length) {
                        cols[colIdx] = new String(buf, fieldStart, i - fieldStart);
                    }
                    colIdx++;
                    fieldStart = i + 1;
                }
            }
            // colIdx counts every field, including any beyond 24. On a mismatch the row is still
            // returned: extra fields are dropped and columns after the last field are null.
            if (colIdx != COL_NAMES.length) {
                warnFieldCountMismatch(colIdx);
                for (int i = Math.min(colIdx, COL_NAMES.length); i < COL_NAMES.length; i++) {
                    cols[i] = null;
                }
            }
            return cols;
        }

        private void warnFieldCountMismatch(int actualFieldCount) {
            // Only the first mismatching row per record is logged, and later ones are sent without
            // a warning.
            if (fieldCountMismatchLogged) {
                return;
            }
            fieldCountMismatchLogged = true;
            LOGGER.log(Level.SEVERE,
                "MssqlJdbcIngestor: CSV row has {0} fields but {1} columns are expected — "
                    + "DedupBuffer.formatRowInto() and MssqlJdbcIngestor.COL_NAMES are out of sync with the NDR_Asset_Raw_* schema",
                new Object[]{actualFieldCount, COL_NAMES.length});
        }
    }
}
