/*
 * Builds a metatable by hand with one closed table and one open table (END_INDEX -1) holding UIDs
 * 700, 730 and 710, and stores a UID of 500. The test checks that the handler takes up the open
 * table with its row count of 3 and continues UIDs from the higher of the stored UID and the
 * table's largest one.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HandlerRestartTest {

    @Test
    void openTableIsTakenUpWithItsRowCountAndUidsGoOnFromTheHigherValue() throws Exception {
        TestSupport.configure();
        TestSupport.resetDatabase();
        TestSupport.execute("create table NDR_Asset_RawMetatable (START_INDEX bigint, END_INDEX bigint, LOOKUP_TABLENAME varchar(100))");
        TestSupport.execute("insert into NDR_Asset_RawMetatable values (1, 2, 'NDR_Asset_Raw_20250101000000'), (2, -1, 'NDR_Asset_Raw_20250102000000')");
        TestSupport.execute("create table NDR_Asset_Raw_20250102000000 (UID bigint)");
        // The rows are out of order, so the largest UID (730) has to be found, not the last one
        // inserted.
        TestSupport.execute("insert into NDR_Asset_Raw_20250102000000 values (700), (730), (710)");
        TestSupport.execute("insert into NDR_SYSTEM_PROPERTIES values ('ASSET_RAW_UID', '500')");

        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();

        assertEquals("NDR_Asset_Raw_20250102000000", handler.getCurrent_ASSET_Raw_Table());
        assertEquals(3, handler.getCurrent_ASSET_Raw_Table_RowCount());
        // max(500, 730) + 1 = 731.
        assertEquals(731, handler.nextUID());
    }
}
