/*
 * Checks two limits of DedupBuffer under small settings: a row cap of 3 beyond which appended
 * flows are counted as dropped, and 2 flush attempts after which a failing batch is discarded. The
 * batch size of 100 is never reached here, so rows are written only by flushRemaining(false) on
 * the test thread. Both tests share singletons built once for the class, so each test measures
 * counts against its own starting values.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import com.adventnet.ndr.dedup.model.FlowMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.adventnet.ndr.TestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BackpressureAndRetryTest {

    private static AssetRawDataTableHandler handler;
    private static DedupBuffer buffer;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure("DedupBufferRows=100", "DedupMaxBufferRows=3", "DedupMaxFlushRetries=2");
        TestSupport.resetDatabase();
        handler = AssetRawDataTableHandler.getInstance();
        buffer = DedupBuffer.getInstance();
    }

    @Test
    void flowsBeyondMaxBufferRowsAreDroppedAndCounted() throws Exception {
        // Clears any count left by the other test, since test order is not fixed.
        buffer.getAndResetDroppedFlowCount();
        long firstUid = handler.getCurrentUID() + 1;
        for (int i = 0; i < 5; i++) {
            buffer.appendFlow(TestSupport.ipv4Flow(), handler.nextUID());
        }
        // With 5 flows against a cap of 3, the last 2 are dropped and counted.
        assertEquals(2, buffer.getAndResetDroppedFlowCount());
        // A second read returns 0, showing that the read also resets the count.
        assertEquals(0, buffer.getAndResetDroppedFlowCount());

        buffer.flushRemaining(false);
        // Counting only UIDs from firstUid on keeps rows written by the other test out of the 3.
        assertEquals("3", query("select count(*) from " + handler.getCurrent_ASSET_Raw_Table() + " where UID >= " + firstUid));
    }

    @Test
    void failingBatchIsTriedMaxFlushRetriesTimesThenDiscarded() throws Exception {
        String table = handler.getCurrent_ASSET_Raw_Table();
        long countBefore = handler.getCurrent_ASSET_Raw_Table_RowCount();
        List<String> log = TestSupport.captureLog();
        // An address of no valid length writes an empty field, which the NOT NULL column refuses.
        FlowMeta bad = TestSupport.ipv4Flow();
        bad.setSrcAddr(new byte[0]);
        long badUid = handler.nextUID();
        buffer.appendFlow(bad, badUid);
        buffer.flushRemaining(false);

        // With DedupMaxFlushRetries=2 the test expects exactly one message of each kind; messages
        // are matched unformatted, so the {0} stays in the second pattern.
        assertEquals(1, log.stream().filter(m -> m.startsWith("DedupBuffer: flush attempt")).count());
        assertEquals(1, log.stream().filter(m -> m.startsWith("DedupBuffer: all {0} flush attempts failed")).count());
        assertEquals("0", query("select count(*) from " + table + " where UID = " + badUid));
        // An unchanged row count shows that the discarded batch was not counted.
        assertEquals(countBefore, handler.getCurrent_ASSET_Raw_Table_RowCount());

        // A good flow written after the failure shows the discarded batch is gone from the buffer
        // and writing goes on.
        long goodUid = handler.nextUID();
        buffer.appendFlow(TestSupport.ipv4Flow(), goodUid);
        buffer.flushRemaining(false);
        assertEquals("1", query("select count(*) from " + table + " where UID = " + goodUid));
        assertEquals(countBefore + 1, handler.getCurrent_ASSET_Raw_Table_RowCount());
    }
}
