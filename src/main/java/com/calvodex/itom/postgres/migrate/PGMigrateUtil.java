/*
 * Copies the cstore files of the server's bundled PostgreSQL into a new PostgreSQL folder, and
 * closes JDBC resources without letting close failures escape. Callers share one stateless
 * instance from getInstance. copyCStoreFiles walks the two fixed folders, and each close helper
 * goes through one private close that skips null and logs any exception as a warning.
 */
package com.calvodex.itom.postgres.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared helpers of the migration handlers and listeners.
 */
public class PGMigrateUtil {
	private static final Logger LOGGER = Logger.getLogger(PGMigrateUtil.class.getName());

	private static final PGMigrateUtil INSTANCE = new PGMigrateUtil();

	/**
	 * These are relative to both serverHome/pgsql and newPgPath; File.separator keeps the nested
	 * folder in the platform's own form.
	 */
	private static final String[] CSTORE_FOLDERS = {"lib", "share" + File.separator + "extension"};

	public static PGMigrateUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Copies the cstore* files of the server's bundled PostgreSQL (serverHome/pgsql) from lib and
	 * share/extension into the same folders under newPgPath, replacing older copies.
	 */
	public void copyCStoreFiles(String serverHome, String newPgPath) throws IOException {
		for (String folder : CSTORE_FOLDERS) {
			// Only names starting with cstore pass, so a lib holding cstore_fdw.so and plpgsql.so
			// copies just cstore_fdw.so. listFiles gives null for a missing or unreadable folder,
			// which the next line turns into no files.
			File[] files = Paths.get(serverHome, "pgsql", folder).toFile().listFiles((dir, name) -> name.startsWith("cstore"));
			for (File file : files == null ? new File[0] : files) {
				Path target = Paths.get(newPgPath, folder, file.getName());
				// The target folder may not exist yet in a newly made PostgreSQL home, and
				// Files.copy does not create parent folders.
				Files.createDirectories(target.getParent());
				Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
				LOGGER.log(Level.INFO, "Copied {0} to {1}", new Object[] {file, target});
			}
		}
	}

	public void closeResultSetAndPreparedStatement(ResultSet rs, PreparedStatement stmt) {
		// The result set is closed before its statement. A failure while closing one is only
		// logged, so the other is still closed.
		close(rs);
		close(stmt);
	}

	public void closePreparedStatement(PreparedStatement stmt) {
		close(stmt);
	}

	public void closeConnection(Connection con) {
		close(con);
	}

	private void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured while closing " + closeable, e);
			}
		}
	}
}
