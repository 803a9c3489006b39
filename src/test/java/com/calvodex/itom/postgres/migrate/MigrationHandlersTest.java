/*
 * Runs the ITOM migration handlers against live PostgreSQL databases made through TestDb. Before
 * each test the source and destination databases are recreated, and the source gets an item table
 * with rows (1, a) and (2, b). config builds a server home whose pgsql/lib and
 * pgsql/share/extension each hold one cstore file and one other file. The tests check the copied
 * files and rows after whole migrations, call migrateSection on one handler directly for single
 * sections, and check the Windows flag that execute sets.
 */
package com.calvodex.itom.postgres.migrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.itom.postgres.migrate.BundledDBMigrationHandler.ITOMCStoreDumpMigrationHandler;
import com.zlabs.cstore.migrate.CStoreDumpMigration;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.Section;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationHandlersTest {
	private static final String SRC = "pgmigrate_test_src";
	private static final String DEST = "pgmigrate_test_dest";
	/**
	 * Joining id and name gives one text column, so rows (1, a) and (2, b) read back as 1a and 2b.
	 */
	private static final String ITEMS = "SELECT id || name FROM item ORDER BY id";
	private static final List<String> NONE = Collections.emptyList();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ITOMCStoreDumpMigrationHandler handler = new ITOMCStoreDumpMigrationHandler();

	@Before
	public void databases() throws Exception {
		TestDb.recreate(SRC);
		TestDb.recreate(DEST);
		TestDb.run(SRC, "CREATE TABLE item (id int PRIMARY KEY, name text); INSERT INTO item VALUES (1, 'a'), (2, 'b')");
	}

	@AfterClass
	public static void dropDatabases() throws Exception {
		TestDb.drop(SRC);
		TestDb.drop(DEST);
	}

	private MigrationConfig config() throws Exception {
		File serverHome = tmp.newFolder();
		// plpgsql.so sits beside each cstore file, so the assertions show that only files named
		// with the cstore prefix are copied.
		for (String folder : new String[] {"pgsql/lib", "pgsql/share/extension"}) {
			File dir = new File(serverHome, folder);
			dir.mkdirs();
			Files.write(new File(dir, "cstore_fdw.so").toPath(), new byte[] {1});
			Files.write(new File(dir, "plpgsql.so").toPath(), new byte[] {1});
		}
		// The new PostgreSQL home is not created here, so the migration itself must make it and
		// its lib and share/extension folders. No tables are excluded.
		return new MigrationConfig(serverHome.getPath(), new File(tmp.getRoot(), "newpgsql"), TestDb.params(SRC), TestDb.params(DEST), NONE);
	}

	private void assertMigrated(CStoreDumpMigration migration) throws Exception {
		MigrationConfig config = config();
		migration.migrate(config);
		assertArrayEquals(new String[] {"cstore_fdw.so"}, new File(config.getNewDBHome(), "lib").list());
		assertArrayEquals(new String[] {"cstore_fdw.so"}, new File(config.getNewDBHome(), "share/extension").list());
		assertEquals(Arrays.asList("1a", "2b"), TestDb.rows(DEST, ITEMS));
	}

	@Test
	public void dumpMigrationCopiesCStoreFilesAndRows() throws Exception {
		assertMigrated(new BundledDBMigrationHandler());
	}

	@Test
	public void fileMigrationCopiesCStoreFilesAndRows() throws Exception {
		assertMigrated(new BundledDBFileDumpMigrationHandler());
	}

	private void migrateSection(File scriptDir, Section section) throws Exception {
		handler.migrateSection(config(), scriptDir, section, TestDb.params(SRC), TestDb.params(DEST), null, NONE, NONE, SRC);
	}

	@Test
	public void failedDataSectionIsCopiedTableByTable() throws Exception {
		TestDb.run(SRC, "CREATE TABLE \"Mixed\" (id int); INSERT INTO \"Mixed\" VALUES (3)");
		// The destination already holds item row 1 and an empty quoted mixed-case table, so
		// loading the data section as one script clashes on the primary key. The test expects the
		// rows of both tables to end up as in the source.
		TestDb.run(DEST, "CREATE TABLE item (id int PRIMARY KEY, name text); INSERT INTO item VALUES (1, 'x'); CREATE TABLE \"Mixed\" (id int)");
		File scriptDir = tmp.newFolder();
		migrateSection(scriptDir, Section.DATA);
		assertEquals(Arrays.asList("1a", "2b"), TestDb.rows(DEST, ITEMS));
		assertEquals(Arrays.asList("3"), TestDb.rows(DEST, "SELECT id FROM \"Mixed\""));
		// The script folder must be left empty after the table-by-table copy.
		assertArrayEquals(new String[0], scriptDir.list());
	}

	@Test
	public void otherSectionOrFailedRetryThrows() throws Exception {
		// An item table with only an id column makes the pre-data section's CREATE TABLE clash and
		// the data rows fail to load. Both sections must therefore end in
		// MigrationFailureException, with the section's name in the message.
		TestDb.run(DEST, "CREATE TABLE item (id int PRIMARY KEY)");
		for (Section section : new Section[] {Section.PRE_DATA, Section.DATA}) {
			try {
				migrateSection(tmp.newFolder(), section);
				fail(section + " did not fail");
			} catch (MigrationFailureException e) {
				assertEquals("Migration failed for " + section, e.getMessage());
			}
		}
	}

	@Test
	public void commandOnWindowsSetsIgnoreChcp() throws Exception {
		// os.name is faked so that the handler takes its Windows path, and psql must be on the
		// PATH. The finally block restores os.name and clears ignore.chcp, so later tests see the
		// real values.
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			handler.execute(Arrays.asList("psql", "--version"), "postgres", false);
			assertTrue(Boolean.getBoolean("ignore.chcp"));
		} finally {
			System.setProperty("os.name", osName);
			System.clearProperty("ignore.chcp");
		}
	}
}
