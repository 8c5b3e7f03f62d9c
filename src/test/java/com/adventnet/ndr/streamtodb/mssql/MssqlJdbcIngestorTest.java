/*
 * Tests MssqlJdbcIngestor with no SQL Server: one-time setup points db.url at a local port with no
 * listener, then the tests check the INSERT text, the empty-buffer return and how a failed
 * connection is reported.
 */
package com.adventnet.ndr.streamtodb.mssql;

import com.adventnet.ndr.TestSupport;
import com.adventnet.netflow.utils.CustomStrBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * No SQL Server runs here: these cover what runs without one.
 */
class MssqlJdbcIngestorTest {

    /**
     * Binding port 0 gets a free port from the OS, and closing the socket leaves nothing listening
     * there, so connection attempts are refused at once.
     */
    @BeforeAll
    static void pointAtAClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestSupport.configure("db.url=jdbc:sqlserver://localhost:" + port + ";encrypt=false;loginTimeout=5");
    }

    @Test
    void insertSqlNamesAll24ColumnsWithAPlaceholderEach() {
        String sql = MssqlJdbcIngestor.getInstance().buildInsertSql("NDR_Asset_Raw_1");
        assertTrue(sql.startsWith("INSERT INTO NDR_Asset_Raw_1 (UID, SRC_ADDR_ID, DST_ADDR_ID, SRC_ASSET_ID,"), sql);
        // 23 copies of "?, " plus the final "?" give 24 placeholders, one per column; only the
        // first four and last five column names are checked.
        assertTrue(sql.endsWith(", SRC_MAC_ADDR, DST_MAC_ADDR, SRC_MALICIOUS, DST_MALICIOUS, FLOW_KEY) VALUES (" + "?, ".repeat(23) + "?)"), sql);
    }

    @Test
    void emptyBufferReturnsZeroWithoutConnecting() throws Exception {
        // A zero-length buffer must give 0, since any attempt to reach the closed port would have
        // thrown instead.
        assertEquals(0, MssqlJdbcIngestor.getInstance().ingest("NDR_Asset_Raw_1", new CustomStrBuilder(16), null));
    }

    @Test
    void connectionFailureIsTriedThreeTimesThenThrown() {
        CustomStrBuilder data = new CustomStrBuilder(16);
        char[] row = "1,10.0.0.1,10.0.0.2\n".toCharArray();
        data.append(row, 0, row.length);
        List<String> log = TestSupport.captureLog();

        SQLException e = assertThrows(SQLException.class, () -> MssqlJdbcIngestor.getInstance().ingest("NDR_Asset_Raw_1", data, null));
        // SQLState class "08" is the standard class for connection exceptions, and the captured
        // log must hold exactly two connection-failure messages.
        assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
        assertEquals(2, log.stream().filter(m -> m.startsWith("MssqlJdbcIngestor: connection failure")).count());
    }
}
