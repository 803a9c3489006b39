/*
 * Extends the CStore file migration so that, once the inherited pre-migration step has run,
 * PGMigrateUtil copies CStore files from the server home into the newly extracted PostgreSQL
 * location.
 */
package com.calvodex.itom.postgres.migrate;

import com.zlabs.cstore.migrate.CStoreFileMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BundledDBFileDumpMigrationHandler extends CStoreFileMigration {
	private static final Logger LOGGER = Logger.getLogger(BundledDBFileDumpMigrationHandler.class.getName());

	public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
		
		LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: Invoking super");
		super.preInvokeMigration(migrationConfig);
		
		//copy cstore related extensions in new pg home
		LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: CStore related extensions movement starts for new PG home");
		// The extracted location is read from the MigrationStatus singleton only after super
		// returns; a null location would make getAbsolutePath throw before any copying starts.
		String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();
		PGMigrateUtil.getInstance().copyCStoreFiles(migrationConfig.getServerHome(), newPgPath);
		LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: CStore related extensions movement ends for new PG home");
		
	}
	
}
