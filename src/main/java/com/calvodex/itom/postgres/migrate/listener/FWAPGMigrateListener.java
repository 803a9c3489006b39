/*
 * Adapts the PostgreSQL migration listener to the FAMetaTable metatable and a fixed list of table
 * names to skip. getTableDetails reports those names plus the LOOKUP_TABLENAME of FAMetaTable rows
 * whose TABLE_NAME differs. removeMetaTableEntries deletes rows matching that same condition.
 * handlePostMigration copies a table's rows back from the _129000 copy of the metatable unless the
 * table is on the fixed list. The three methods that query the database log exceptions and swallow
 * them rather than throwing.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migration listener for FWA product.
 */
public class FWAPGMigrateListener extends DefaultPGMigrateListener {
    private static final Logger LOGGER = Logger.getLogger(FWAPGMigrateListener.class.getName());

    private static final String[] METATABLE = {"FAMetaTable"};

    //Storing the Corruption table list in skipTables array
    private String[] skipTables = {"Live_Report_Year_Tablet", "Live_Report_Year_Tmp", "Live_Report_Year", "Evt_Count_Tablet", "Evt_Trend_Hour", "Evt_Trend_Day", "Evt_Vs_Pri_Hr_Trend_Tmp", "Evt_Vs_Pri_Hr_Trend", "Evt_Vs_Pri_Dow_Trend_Tmp", "Evt_Vs_Pri_Dow_Trend", "Protocol_Bandwidth_Tablet", "Bw_Trend_Hour", "Bw_Trend_Day", "Bw_Pro_Hr_Trend_Tmp", "Bw_Pro_Hr_Trend", "Bw_Pro_Dow_Trend_Tmp", "Bw_Pro_Dow_Trend", "ReportSummary_temp", "ReportSummary", "Vpn_Trend_Tablet", "Vpn_Trend_Hour", "Vpn_Hr_Trend", "Vpn_Hr_Trend_Tmp", "Rules_Vs_Pro_Tablet"};

    /**
     * A list copy of skipTables used for the contains check in handlePostMigration; matching is
     * exact and case-sensitive.
     */
    private List<String> skipTableList = new ArrayList<>(Arrays.asList(skipTables));

    /**
     * To get the skip table list together with the LOOKUP_TABLENAME of
     * FAMetaTable entries whose TABLE_NAME differs from LOOKUP_TABLENAME.
     *
     * @param con connection
     * @return map
     */
    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A fresh list is built on each call, seeded with skipTables, so repeated calls do not
        // accumulate names; a lookup name already on the fixed list appears twice.
        List<String> tableList = new ArrayList<>(Arrays.asList(skipTables));
        try {
            // Rows with NULL in either column are not returned, since != against NULL is never
            // true in SQL.
            String tableQuery = "Select * from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            stmt = con.prepareStatement(tableQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("LOOKUP_TABLENAME");
                tableList.add(tableName);
            }
            // The key is put only after every row is read, so any failure returns an empty map
            // rather than a partial list.
            tableDetails.put("FAMetaTable", tableList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", e);
            return tableDetails;
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }
        return tableDetails;
    }

    /**
     * To insert the entries of the given table into the metatable from
     * the metatable's _129000 table. Corruption tables are skipped.
     *
     * @param tableName table name.
     * @param metaTable metatable.
     */
    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        PreparedStatement stmt = null;
        Connection con = null;
        if (skipTableList.contains(tableName)) {
            LOGGER.log(Level.INFO, "FWA table {0} from Corruption table list skipped in Metatable Post Migration", tableName);
            return;
        } else {
            try {
                // metaTable is concatenated into the SQL while tableName is bound as a parameter.
                // For example, metaTable FAMetaTable and table T read the rows with
                // LOOKUP_TABLENAME = 'T' from FAMetaTable_129000. Because of SELECT *, both tables
                // need the same columns in the same order.
                String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_129000 where LOOKUP_TABLENAME=? ";
                // This method takes its own connection from RelationalAPI and closes it in
                // finally, unlike the methods here that use the caller's connection.
                con = RelationalAPI.getInstance().getConnection();
                stmt = con.prepareStatement(tableQuery);
                stmt.setString(1, tableName);
                int rowsCount = stmt.executeUpdate();
                LOGGER.log(Level.INFO, "Inserted {0} rows in FAMetaTable", rowsCount);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", e);
                return;
            } finally {
                PGMigrateUtil.getInstance().closePreparedStatement(stmt);
                PGMigrateUtil.getInstance().closeConnection(con);
            }
        }
    }

    /**
     * To get the physical metatable name.
     *
     * @return metatable.
     */
    @Override
    public String[] getMetaTableName() {
        // The same static array is returned on every call, so a caller changing one of its
        // elements changes it for all later callers.
        return METATABLE;
    }

    /**
     * To remove FAMetaTable rows whose TABLE_NAME differs from LOOKUP_TABLENAME.
     *
     * @param con connection
     */
    @Override
    public void removeMetaTableEntries(Connection con) {
        PreparedStatement stmt = null;
        try {
            // Uses the same condition as the getTableDetails query, so the rows whose lookup names
            // were reported there are the ones removed.
            String tableQuery = "delete from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            stmt = con.prepareStatement(tableQuery);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Deleted the {0} from FAMetaTable", rowsCount);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing FAMetaTable entries statement ", e);
        } finally {
            // Only the statement is closed; the connection belongs to the caller.
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }
}
