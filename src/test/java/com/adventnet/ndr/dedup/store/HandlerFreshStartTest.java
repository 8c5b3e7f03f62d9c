/*
 * Starts the handler on a database with no metatable and no raw tables, but with a stored UID of
 * 41. The test checks that the handler creates the metatable with exactly one open table, marked
 * END_INDEX -1 and named NDR_Asset_Raw_ plus 14 digits, and that this table is empty.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import org.junit.jupiter.api.Test;

import static com.adventnet.ndr.TestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerFreshStartTest {

    @Test
    void missingMetatableIsCreatedWithOneOpenTableAndStoredUidIsKept() throws Exception {
        TestSupport.configure();
        TestSupport.resetDatabase();
        // Stored UID above the new, empty table's max: the stored one wins.
        TestSupport.execute("insert into NDR_SYSTEM_PROPERTIES values ('ASSET_RAW_UID', '41')");

        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();

        String table = handler.getCurrent_ASSET_Raw_Table();
        assertTrue(table.matches("NDR_Asset_Raw_\\d{14}"), table);
        assertEquals("1", query("select count(*) from NDR_Asset_RawMetatable"));
        assertEquals(table, query("select LOOKUP_TABLENAME from NDR_Asset_RawMetatable where END_INDEX = -1"));
        assertEquals("0", query("select count(*) from " + table));
        // nextUID returns one past the current UID, here 41 + 1.
        assertEquals(42, handler.nextUID());
    }
}
