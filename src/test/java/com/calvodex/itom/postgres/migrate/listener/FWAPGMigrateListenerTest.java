/*
 * Tests the FWA listener on a database holding FAMetaTable and a copy named FAMetaTable_129000,
 * recreated before each test. FAMetaTable holds one row naming Evt as its own lookup and one
 * naming Evt_Lookup. The copy holds the Evt_Lookup row again, plus a row for Live_Report_Year. The
 * tests check which tables getTableDetails reports, which rows removeMetaTableEntries deletes, and
 * which rows handlePostMigration puts back.
 */
package com.calvodex.itom.postgres.migrate.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.itom.postgres.migrate.TestDb;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class FWAPGMigrateListenerTest {
    private static final String DB = "pgmigrate_test_listener";
    /**
     * Each row reads as TABLE_NAME/LOOKUP_TABLENAME and is ordered, so the lists compare exactly.
     */
    private static final String META_ROWS = "SELECT TABLE_NAME || '/' || LOOKUP_TABLENAME FROM FAMetaTable ORDER BY 1";

    private final FWAPGMigrateListener listener = new FWAPGMigrateListener();

    @Before
    public void metaTables() throws Exception {
        TestDb.recreate(DB);
        TestDb.run(DB, "CREATE TABLE FAMetaTable (TABLE_NAME text, LOOKUP_TABLENAME text);"
                + "CREATE TABLE FAMetaTable_129000 (TABLE_NAME text, LOOKUP_TABLENAME text);"
                + "INSERT INTO FAMetaTable VALUES ('Evt', 'Evt'), ('Evt', 'Evt_Lookup');"
                + "INSERT INTO FAMetaTable_129000 VALUES ('Evt', 'Evt_Lookup'), ('Live', 'Live_Report_Year')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDb.drop(DB);
    }

    @Test
    public void tableDetailsNameCorruptionAndLookupTablesOrNothing() throws Exception {
        try (Connection con = TestDb.connect(DB)) {
            Map<String, List<String>> details = listener.getTableDetails(con);
            // All names come under the single key FAMetaTable, 25 in all. They mix lookup names
            // from the rows, such as Evt_Lookup and Live_Report_Year, with Rules_Vs_Pro_Tablet,
            // which no row holds.
            assertEquals(1, details.size());
            List<String> tables = details.get("FAMetaTable");
            assertEquals(25, tables.size());
            assertTrue(tables.containsAll(Arrays.asList("Live_Report_Year", "Rules_Vs_Pro_Tablet", "Evt_Lookup")));
            TestDb.run(DB, "DROP TABLE FAMetaTable");
            // Once FAMetaTable is dropped, the same call on the same connection gives an empty map
            // instead of failing.
            assertTrue(listener.getTableDetails(con).isEmpty());
        }
    }

    @Test
    public void removeMetaTableEntriesDeletesLookupRows() throws Exception {
        try (Connection con = TestDb.connect(DB)) {
            listener.removeMetaTableEntries(con);
        }
        // Only the row whose table is its own lookup survives; Evt/Evt_Lookup is deleted.
        assertEquals(Arrays.asList("Evt/Evt"), TestDb.rows(DB, META_ROWS));
    }

    @Test
    public void postMigrationRestoresLookupRowsButSkipsCorruptionTables() throws Exception {
        // handlePostMigration takes no connection, so RelationalAPI is first pointed at this
        // database.
        RelationalAPI.getInstance().setDataSource(PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), TestDb.params(DB)).getDataSource());
        listener.handlePostMigration("Evt_Lookup", "FAMetaTable");
        listener.handlePostMigration("Live_Report_Year", "FAMetaTable");
        // The Evt_Lookup row, also held in FAMetaTable_129000, is added again beside the two
        // existing rows, while Live_Report_Year adds nothing.
        assertEquals(Arrays.asList("Evt/Evt", "Evt/Evt_Lookup", "Evt/Evt_Lookup"), TestDb.rows(DB, META_ROWS));
    }
}
