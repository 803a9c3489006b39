package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migration listener for a product without a metatable: no tables are skipped and nothing is
 * repaired. The migration tool creates listeners by class name.
 */
public class DefaultPGMigrateListener {

    public Map<String, List<String>> getTableDetails(Connection con) {
        return new HashMap<>();
    }

    public void handlePostMigration(String tableName, String metaTable) {
    }

    public String[] getMetaTableName() {
        return new String[0];
    }

    public void removeMetaTableEntries(Connection con) {
    }
}
