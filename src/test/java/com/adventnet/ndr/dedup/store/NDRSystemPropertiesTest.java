/*
 * Checks the handler's reads and writes of NDR_SYSTEM_PROPERTIES and its cached split limit. A
 * parameter is read with a fallback, written, written again with the same value without a new row
 * version, then changed in place in its single row. The stored UID is compared with the handler's
 * current UID. The split limit, CstoreNDRAssetRawSplit, falls back to 100,000,000 unless positive,
 * and once cached it ignores changed settings.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.TestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static com.adventnet.ndr.TestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class NDRSystemPropertiesTest {

    private static AssetRawDataTableHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure();
        TestSupport.resetDatabase();
        handler = AssetRawDataTableHandler.getInstance();
    }

    @Test
    void valueIsAddedChangedLeftAloneWhenUnchangedAndReadBack() throws Exception {
        // The fallback comes back while no row exists for the parameter.
        assertEquals("fallback", handler.getFromNDRSystemProperties("TEST_PARAM", "fallback"));
        handler.addOrUpdateInNDRSystemProperties("TEST_PARAM", "one");
        assertEquals("one", handler.getFromNDRSystemProperties("TEST_PARAM", "fallback"));

        // xmin is the id of the transaction that last wrote the row.
        String xminSql = "select xmin from NDR_SYSTEM_PROPERTIES where PARAMETER = 'TEST_PARAM'";
        String written = query(xminSql);
        handler.addOrUpdateInNDRSystemProperties("TEST_PARAM", "one");
        // The same xmin after writing "one" again shows that an unchanged value does not update
        // the row.
        assertEquals(written, query(xminSql));

        handler.addOrUpdateInNDRSystemProperties("TEST_PARAM", "two");
        assertEquals("two", handler.getFromNDRSystemProperties("TEST_PARAM", "fallback"));
        // A changed value does write the row, so xmin moves on, and the count of 1 shows it was
        // updated rather than added again.
        assertNotEquals(written, query(xminSql));
        assertEquals("1", query("select count(*) from NDR_SYSTEM_PROPERTIES where PARAMETER = 'TEST_PARAM'"));
    }

    @Test
    void uidIsStoredAndReadBackAndANonNumberGivesZero() throws Exception {
        // Moves the current UID on by 2 before it is stored.
        handler.nextUID();
        handler.nextUID();
        handler.updateAssetRawUIDInNDRSystemProperties();
        assertEquals(handler.getCurrentUID(), handler.getAssetRawUIDFromNDRSystemProperties());
        // PARAMVALUE holds the UID as decimal text.
        assertEquals(String.valueOf(handler.getCurrentUID()), query("select PARAMVALUE from NDR_SYSTEM_PROPERTIES where PARAMETER = 'ASSET_RAW_UID'"));

        handler.addOrUpdateInNDRSystemProperties("ASSET_RAW_UID", "not-a-number");
        // A stored value that is not a number reads back as 0 instead of throwing.
        assertEquals(0, handler.getAssetRawUIDFromNDRSystemProperties());
    }

    @Test
    void splitLimitFallsBackUnlessPositive() throws Exception {
        // The limit is cached once read; zero marks it unread.
        Field cached = AssetRawDataTableHandler.class.getDeclaredField("ndrAssetRawMaxRowCount");
        cached.setAccessible(true);
        // null stands for no override at all; each of the four cases expects the default.
        for (String value : new String[]{null, "0", "-5", "lots"}) {
            if (value == null) {
                TestSupport.configure();
            } else {
                TestSupport.configure("CstoreNDRAssetRawSplit=" + value);
            }
            // Without this reset, the value cached by the first read would be returned for every
            // later case.
            cached.setLong(handler, 0);
            assertEquals(100_000_000L, handler.getNDRAssetMaxRowsCount(), "for " + value);
        }
        TestSupport.configure("CstoreNDRAssetRawSplit=7");
        cached.setLong(handler, 0);
        assertEquals(7, handler.getNDRAssetMaxRowsCount());
        TestSupport.configure("CstoreNDRAssetRawSplit=9");
        // No reset before this read, so the cached 7 is returned even though the file now says 9.
        assertEquals(7, handler.getNDRAssetMaxRowsCount());
    }
}
