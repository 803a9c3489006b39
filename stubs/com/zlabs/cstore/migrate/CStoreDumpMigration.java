// Stand-in for the migration tool's dump migration: what this project calls and the tool's run,
// which moves the source database into the destination with pg_dump and psql, section by section.
package com.zlabs.cstore.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.Section;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CStoreDumpMigration {

	/**
	 * The real tool unpacks the new PostgreSQL into this folder; here it is only made.
	 */
	public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
		MigrationStatus.getStatus().setNewDBExtractedLocation(migrationConfig.getNewDBHome());
		Files.createDirectories(migrationConfig.getNewDBHome().toPath());
	}

	protected String getDataMigrationClass(MigrationConfig migrationConfig) {
		return CStoreDumpMigrationHandler.class.getName();
	}

	public void migrate(MigrationConfig migrationConfig) throws Exception {
		preInvokeMigration(migrationConfig);
		File scriptDir = Files.createTempDirectory("pgmigrate").toFile();
		try {
			migrateData(migrationConfig, scriptDir);
		} finally {
			DeleteUtil.delete(scriptDir.toPath());
		}
	}

	protected void migrateData(MigrationConfig migrationConfig, File scriptDir) throws Exception {
		CStoreDumpMigrationHandler handler = (CStoreDumpMigrationHandler) Class.forName(getDataMigrationClass(migrationConfig)).getDeclaredConstructor().newInstance();
		for (Section section : Section.values()) {
			handler.migrateSection(migrationConfig, scriptDir, section, migrationConfig.getSrcDbParams(), migrationConfig.getDestDbParams(), null, migrationConfig.getExcludeTables(), Collections.<String>emptyList(), null);
		}
	}

	public static class CStoreDumpMigrationHandler {

		/**
		 * Runs the command with PGPASSWORD set; writeToFile is not used by this stand-in.
		 */
		protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
			File output = null;
			try {
				output = File.createTempFile("pgmigrate", ".log");
				ProcessBuilder builder = new ProcessBuilder(commandList).redirectErrorStream(true).redirectOutput(output);
				builder.environment().put("PGPASSWORD", password);
				int exitCode = builder.start().waitFor();
				if (exitCode != 0) {
					throw new MigrationFailureException(commandList + " exited with " + exitCode + ": " + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
				}
			} catch (IOException | InterruptedException e) {
				throw new MigrationFailureException("Could not run " + commandList, e);
			} finally {
				if (output != null) {
					output.delete();
				}
			}
		}

		/**
		 * For DATA, first records the source's tables, less the excluded ones, in MigrationStatus.
		 */
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, List<String> excludeSchemaList, String database) throws Exception {
			if (section == Section.DATA) {
				List<String> tables = new ArrayList<>();
				try (Connection connection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
						ResultSet rs = connection.getMetaData().getTables(null, "public", "%", new String[] {"TABLE"})) {
					while (rs.next()) {
						tables.add(rs.getString("TABLE_NAME"));
					}
				}
				tables.removeIf(table -> excludeTableList.stream().anyMatch(table::equalsIgnoreCase));
				MigrationStatus.getStatus().setTables(tables);
			}
			List<String> dumpCommand = new ArrayList<>(Arrays.asList("pg_dump", "--section=" + section.name().toLowerCase().replace('_', '-')));
			dumpAndLoad(dumpCommand, new File(scriptDir, section + ".sql"), srcDbParams, destDbParams, excludeTableList, excludeSchemaList);
		}

		void dumpAndLoad(List<String> dumpCommand, File dumpFile, Properties srcDbParams, Properties destDbParams, List<String> excludeTableList, List<String> excludeSchemaList) throws MigrationFailureException {
			dumpCommand.addAll(connectionOptions(srcDbParams));
			dumpCommand.addAll(Arrays.asList("-f", dumpFile.getAbsolutePath()));
			excludeTableList.forEach(table -> dumpCommand.add("--exclude-table-data=" + table));
			excludeSchemaList.forEach(schema -> dumpCommand.add("--exclude-schema=" + schema));
			execute(dumpCommand, srcDbParams.getProperty("password"), false);
			List<String> loadCommand = new ArrayList<>(Arrays.asList("psql", "-v", "ON_ERROR_STOP=1", "-f", dumpFile.getAbsolutePath()));
			loadCommand.addAll(connectionOptions(destDbParams));
			execute(loadCommand, destDbParams.getProperty("password"), false);
		}

		/**
		 * The JDBC url less "jdbc:" is a libpq URI.
		 */
		private static List<String> connectionOptions(Properties dbParams) {
			return Arrays.asList("-d", dbParams.getProperty("url").replaceFirst("^jdbc:", ""), "-U", dbParams.getProperty("username"));
		}
	}
}
