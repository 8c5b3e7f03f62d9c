/*
 * Checks how DedupBuffer writes rows with a batch size of 2. A full batch reaches the table
 * without any flushRemaining call, and its values read back as expected for IPv4 and IPv6
 * addresses, times and MAC columns. It also checks that flushRemaining writes leftover rows in
 * both modes, but adds them to the handler's row count only when the shutdown flag is false.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import com.adventnet.ndr.dedup.model.FlowMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

import static com.adventnet.ndr.TestSupport.query;
import static com.adventnet.ndr.TestSupport.queryEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DedupBufferLoadingTest {

    private static AssetRawDataTableHandler handler;
    private static DedupBuffer buffer;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure("DedupBufferRows=2");
        TestSupport.resetDatabase();
        handler = AssetRawDataTableHandler.getInstance();
        buffer = DedupBuffer.getInstance();
    }

    private static long millis(int second) {
        // Wall-clock time in the JVM's default zone, so the expected strings match the timestamp
        // columns read back as text; for example, millis(5) reads as 16:00:05.
        return LocalDateTime.of(2025, 12, 16, 16, 0, second).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void fullBatchIsCopiedOnTheFlushThreadWithFormattedValues() throws Exception {
        // Read before appending, since the count rises only after the flush on the other thread.
        long countBefore = handler.getCurrent_ASSET_Raw_Table_RowCount();
        FlowMeta ipv4 = TestSupport.ipv4Flow();
        ipv4.setFlowStartTime(millis(0));
        ipv4.setFlowEndTime(millis(5));
        ipv4.setCollectionTime(millis(9));
        // Only the source MAC is set; the destination stays null and is expected to read as NA--.
        ipv4.setSrcMac(new byte[]{0x00, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xe5});
        // Built from the IPv4 sample with only the addresses replaced, so only the two host()
        // values are checked for this row.
        FlowMeta ipv6 = TestSupport.ipv4Flow();
        // 2001:0db8 followed by zeros and a final 1, which PostgreSQL prints in compressed form as
        // 2001:db8::1.
        ipv6.setSrcAddr(new byte[]{0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        ipv6.setDstAddr(new byte[]{(byte) 0xfe, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0x01, (byte) 0xff, (byte) 0xfe, 0x23, 0x45, 0x67, (byte) 0x89, 0x0a});
        long uid4 = handler.nextUID();
        long uid6 = handler.nextUID();
        buffer.appendFlow(ipv4, uid4);
        buffer.appendFlow(ipv6, uid6);

        // The second row fills the batch, so no flushRemaining is needed to see both.
        String table = handler.getCurrent_ASSET_Raw_Table();
        // Polls because the full batch is written on another thread; a direct query could run
        // before that write ends.
        TestSupport.waitFor(queryEquals("select count(*) from " + table + " where UID in (" + uid4 + "," + uid6 + ")", "2"));
        // host() prints the address without a mask, and concat_ws joins the twelve columns with |.
        assertEquals("192.168.1.10|10.0.0.5|51514|443|6|1500|3|2025-12-16 16:00:00|2025-12-16 16:00:05|2025-12-16 16:00:09|00:1a:2b:3c:4d:e5|NA--",
            query("select concat_ws('|', host(SRC_ADDR_ID), host(DST_ADDR_ID), PORT, DST_PORT, PROT_ID, OCTETS, PACKETS, FLOW_START_TIME, "
                + "FLOW_END_TIME, COLLECTION_TIME, SRC_MAC_ADDR, DST_MAC_ADDR) from " + table + " where UID = " + uid4));
        assertEquals("2001:db8::1|fe80::1ff:fe23:4567:890a", query("select host(SRC_ADDR_ID) || '|' || host(DST_ADDR_ID) from " + table + " where UID = " + uid6));
        // Also polled, because the row count is updated by the flushing thread after the insert.
        TestSupport.waitFor(() -> handler.getCurrent_ASSET_Raw_Table_RowCount() == countBefore + 2);
    }

    @Test
    void leftoverRowsAreWrittenAndCountedOnlyOutsideShutdown() throws Exception {
        String table = handler.getCurrent_ASSET_Raw_Table();
        long countBefore = handler.getCurrent_ASSET_Raw_Table_RowCount();
        long evictUid = handler.nextUID();
        buffer.appendFlow(TestSupport.ipv4Flow(), evictUid);
        // The non-shutdown flush writes the row and adds it to the handler's count.
        buffer.flushRemaining(false);
        assertEquals("1", query("select count(*) from " + table + " where UID = " + evictUid));
        assertEquals(countBefore + 1, handler.getCurrent_ASSET_Raw_Table_RowCount());

        long shutdownUid = handler.nextUID();
        buffer.appendFlow(TestSupport.ipv4Flow(), shutdownUid);
        // The shutdown flush writes the row too, yet the count stays at countBefore + 1.
        buffer.flushRemaining(true);
        assertEquals("1", query("select count(*) from " + table + " where UID = " + shutdownUid));
        assertEquals(countBefore + 1, handler.getCurrent_ASSET_Raw_Table_RowCount());
    }
}
