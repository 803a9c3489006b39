// Stand-in for the migration tool's file migration: the dump migration's run, with the whole
// source database moved through one dump file.
package com.zlabs.cstore.migrate;

import com.zoho.postgres.migrate.MigrationConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CStoreFileMigration extends CStoreDumpMigration {

	@Override
	protected void migrateData(MigrationConfig migrationConfig, File scriptDir) throws Exception {
		new CStoreDumpMigrationHandler().dumpAndLoad(new ArrayList<>(Collections.singletonList("pg_dump")), new File(scriptDir, "dump.sql"), migrationConfig.getSrcDbParams(), migrationConfig.getDestDbParams(), migrationConfig.getExcludeTables(), Collections.<String>emptyList());
	}
}
