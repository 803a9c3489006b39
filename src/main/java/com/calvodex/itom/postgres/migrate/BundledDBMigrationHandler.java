/*
 * Runs a CStore dump migration for the bundled database and adds a per-table fallback for the data
 * section. The outer handler copies CStore files into the new PostgreSQL home after the inherited
 * pre-step, and names the nested handler as the data migration class. That nested handler first
 * lets the inherited section migration run. If the data section fails, it truncates each listed
 * destination table and re-copies every table through its own temporary text file, using one
 * DataMigrator task per table on a ParallelProcessExecutor.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zlabs.cstore.migrate.CStoreDumpMigration;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.Section;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class BundledDBMigrationHandler extends CStoreDumpMigration {

	private static final Logger LOGGER = Logger.getLogger(BundledDBMigrationHandler.class.getName());

	public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
		
		LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: Invoking super");
		super.preInvokeMigration(migrationConfig);
		
		//copy cstore related extensions in new pg home
		LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement starts for new PG home");
		// As in the file-dump handler, the location is read only after super returns; a null
		// location makes getAbsolutePath throw.
		String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();
		PGMigrateUtil.getInstance().copyCStoreFiles(migrationConfig.getServerHome(), newPgPath);
		LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement ends for new PG home");
	}
	
	@Override
	protected String getDataMigrationClass(MigrationConfig migrationConfig) {
		// getName gives the binary name of the nested class, so the returned string ends in
		// BundledDBMigrationHandler$ITOMCStoreDumpMigrationHandler.
		return ITOMCStoreDumpMigrationHandler.class.getName();
	}
	
	public static class ITOMCStoreDumpMigrationHandler extends CStoreDumpMigration.CStoreDumpMigrationHandler {
		@Override
		protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
			// The command runs first, so if super throws, the ignore.chcp check below is skipped.
			super.execute(commandList, password, writeToFile);
			if(OSCheckUtil.isWindows()) {
				// Short-circuit order matters here. get(1) is read only when get(0) is "chcp", so
				// a command such as ["cmd", "/c", ...] sets the property without touching the
				// second element, while a one-element ["chcp"] list would throw
				// IndexOutOfBoundsException. Once set, the property stays true for the rest of the
				// JVM.
				if(!Boolean.getBoolean("ignore.chcp") && (!"chcp".equals(commandList.get(0)) || !"65001".equals(commandList.get(1)))) {
					System.setProperty("ignore.chcp", "true");
					LOGGER.log(Level.INFO, "Setting ignore.chcp=true, since CHCP command execution was unsuccessful.");
				}
			}
		}
		
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, List<String> excludeSchemaList, final String database) throws Exception {
			// Let the m/g try migrating the tables. Will fallback to file dump migration
			try{
				// Only MigrationFailureException triggers the fallback; any other exception from
				// super propagates unchanged.
				super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeSchemaList, database);
			}
			catch(MigrationFailureException ex){
				// check if in data section, then assign the actual table list
				if(section == Section.DATA && sortedTableList == null) {
					sortedTableList = MigrationStatus.getStatus().getTables();
				}
				if(section == Section.DATA && sortedTableList != null) {
					LOGGER.log(Level.SEVERE, "Data migration failed with exception ", ex);
					LOGGER.log(Level.INFO, "Retrying with filedump migration");
					try{
						// Truncation comes first because COPY FROM appends: without it, rows
						// written by the failed attempt would remain beside the re-copied ones.
						truncateTables(sortedTableList, destDbParams);
						migrateSectionUsingFileDump(scriptDir, section, srcDbParams, destDbParams, sortedTableList);
					}
					catch(MigrationFailureException ex1){
						// Only MigrationFailureException is wrapped here; other exceptions from
						// truncateTables or the file dump propagate unwrapped.
						throw new MigrationFailureException("Migration failed for " + section, ex1);
					}
					LOGGER.log(Level.INFO, "Filedump migration completed successfully");
				}
				else {
					throw new MigrationFailureException("Migration failed for " + section, ex);
				}
			}
		}
		
		private void migrateSectionUsingFileDump(File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList) throws Exception {
			// Deletes the section's script file, named from the section's string form plus ".sql",
			// if the earlier attempt left one in scriptDir.
			Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
			if (dataFile.toFile().exists()) {
				DeleteUtil.delete(dataFile);
			}
			if(sortedTableList == null) {
				throw new IllegalStateException("Table list cannot be null");
			}
			ParallelProcessExecutor executorPool = new ParallelProcessExecutor(10);
			try{
				// Each table gets its own file named scriptDir/<table>.txt. For example, table
				// Alerts in /tmp/scripts uses /tmp/scripts/Alerts.txt, so distinct table names
				// never share a file.
				for (String table : sortedTableList) {
					executorPool.submitTaskForWorker(new DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath()+File.separator +table+".txt"));
				}
				executorPool.waitForTaskCompletion();
			}
			catch(Exception e) {
				// On failure the pool is shut down before the cause is wrapped; close in finally
				// runs on both paths.
				executorPool.waitForWorkerPoolShutdown();
				throw new MigrationFailureException("Migration failed", e);
			}
			finally{
				executorPool.close();
			}
		}
		
		private void truncateTables(List<String> sortedTableList, Properties destDbParams) throws Exception {
			LOGGER.log(Level.INFO, "Truncating Tables {0}", sortedTableList);
			// Builds a fresh data source from destDbParams and reuses one connection for every
			// TRUNCATE.
			DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
			try (Connection connection = destDataSource.getConnection()) {
				for (String tableName : sortedTableList) {
					LOGGER.log(Level.INFO, "Going to truncate table if exists :: " + tableName);
					// Double quotes make PostgreSQL match the name's exact case. The statement has
					// no IF EXISTS, so a table absent from the destination makes execute throw and
					// stops the remaining truncations.
					String truncateQuery = "TRUNCATE TABLE \"" + tableName + "\"";
					try (PreparedStatement ps = connection.prepareStatement(truncateQuery)) {
						LOGGER.log(Level.SEVERE, "TruncateQuery :: " + truncateQuery);
                        ps.execute();
					}
				}
			}
		}
		
		/**
		 * Copies one table from source to destination through a UTF-8 text file, opening its own
		 * pair of connections so that no connection is shared between tasks.
		 */
		static class DataMigrator implements Callable<Boolean> {
			Properties srcDbParams;
			Properties destDbParams;
			String tableName;
			String fileLocation;
		
			public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
				this.srcDbParams = srcDbParams;
				this.destDbParams = destDbParams;
				this.tableName = tableName;
				this.fileLocation = fileLocation;
			}
		
			@Override
			public Boolean call() throws Exception {
				Path dataFile = new File(fileLocation).toPath();
				// Connections come from DriverManager using the url, username and password
				// properties; the BaseConnection casts below require PostgreSQL JDBC driver
				// connections.
				try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"))) {
					try (Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
						CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
						CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);
						LOGGER.log(Level.INFO, "Migrating {0}", tableName);
						// The writer is closed before the file is read back, so the whole COPY TO
						// output is flushed to disk first; both COPY commands use PostgreSQL's
						// default text format.
						try (OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
							sourceCopyManager.copyOut("COPY \"" + tableName + "\" TO STDOUT;", fWriter);
						}
						try (InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
							destCopyManager.copyIn("COPY \"" + tableName + "\" FROM STDIN;", freader);
						}
						LOGGER.log(Level.INFO, "Migrated {0}", tableName);
						// The file is deleted on success; the finally block deletes it again only
						// if an error left it in place.
						DeleteUtil.delete(dataFile);
						return true;
					}
				}
				finally{
					if (dataFile.toFile().exists()) {
						DeleteUtil.delete(dataFile);
					}
				}
			}
		}
	}
}
