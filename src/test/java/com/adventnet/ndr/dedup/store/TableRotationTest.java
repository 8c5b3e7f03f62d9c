/*
 * With a batch of 2 rows and a split limit of 2, two flows fill the first table and the handler
 * rotates. The first table gets a positive END_INDEX, and a new table becomes the open one with
 * END_INDEX -1 and a row count of 0. The next row goes into the new table. Insert on the metatable
 * is then revoked, and the test checks that the full table stays current and stays listed as open.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import org.junit.jupiter.api.Test;

import static com.adventnet.ndr.TestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableRotationTest {

    @Test
    void fullTableIsClosedAndANewOneTakesTheNextRows() throws Exception {
        TestSupport.configure("DedupBufferRows=2", "CstoreNDRAssetRawSplit=2");
        TestSupport.resetDatabase();
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        DedupBuffer buffer = DedupBuffer.getInstance();
        // Taken before any flow, so a change of name marks the rotation.
        String first = handler.getCurrent_ASSET_Raw_Table();
        // Table names have one-second resolution, so the next table must be made in a later second.
        Thread.sleep(1100);

        buffer.appendFlow(TestSupport.ipv4Flow(), handler.nextUID());
        buffer.appendFlow(TestSupport.ipv4Flow(), handler.nextUID());
        // Rotation happens on the thread that writes the full batch, so the test polls until the
        // current table name changes.
        TestSupport.waitFor(() -> !first.equals(handler.getCurrent_ASSET_Raw_Table()));

        String second = handler.getCurrent_ASSET_Raw_Table();
        // Both rows were written to the first table before it was closed.
        assertEquals("2", query("select count(*) from " + first));
        long endIndex = Long.parseLong(query("select END_INDEX from NDR_Asset_RawMetatable where LOOKUP_TABLENAME = '" + first + "'"));
        assertTrue(endIndex > 0, "closed table's END_INDEX " + endIndex);
        assertEquals(second, query("select LOOKUP_TABLENAME from NDR_Asset_RawMetatable where END_INDEX = -1"));
        assertEquals(0, handler.getCurrent_ASSET_Raw_Table_RowCount());

        long uid = handler.nextUID();
        buffer.appendFlow(TestSupport.ipv4Flow(), uid);
        buffer.flushRemaining(false);
        // The second table's only row has this UID, showing that new rows go to the new table.
        assertEquals(String.valueOf(uid), query("select UID from " + second));

        // The next table cannot be listed, so the full one must stay open and take the next rows.
        TestSupport.execute("revoke insert on NDR_Asset_RawMetatable from current_user");
        // This second row brings the second table to its limit of 2.
        buffer.appendFlow(TestSupport.ipv4Flow(), handler.nextUID());
        buffer.flushRemaining(false);
        assertEquals(second, handler.getCurrent_ASSET_Raw_Table());
        assertEquals(second, query("select LOOKUP_TABLENAME from NDR_Asset_RawMetatable where END_INDEX = -1"));
    }
}
