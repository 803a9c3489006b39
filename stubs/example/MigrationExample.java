// Stand-in for the migration tool's part: creates the listener and the handler named in a
// properties file and calls them in the order the tool does.
package example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.itom.postgres.migrate.listener.DefaultPGMigrateListener;
import com.zlabs.cstore.migrate.CStoreDumpMigration;
import com.zoho.postgres.migrate.MigrationConfig;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class MigrationExample {

	public static void main(String[] args) {
		try {
			run(args[0]);
		} catch (Exception e) {
			System.err.println("Migration failed: " + e.getMessage());
			System.exit(1);
		}
	}

	private static void run(String propertiesFile) throws Exception {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(propertiesFile))) {
			props.load(reader);
		}
		Properties srcDbParams = dbParams(props, "src.");
		Properties destDbParams = dbParams(props, "dest.");

		DefaultPGMigrateListener listener = (DefaultPGMigrateListener) Class.forName(props.getProperty("listener", DefaultPGMigrateListener.class.getName())).getDeclaredConstructor().newInstance();
		List<String> skipTables = new ArrayList<>();
		try (Connection con = dataSource(srcDbParams).getConnection()) {
			listener.getTableDetails(con).values().forEach(skipTables::addAll);
		}
		System.out.println("Tables whose data is left behind: " + skipTables);

		CStoreDumpMigration handler = (CStoreDumpMigration) Class.forName(props.getProperty("handler")).getDeclaredConstructor().newInstance();
		handler.migrate(new MigrationConfig(props.getProperty("serverHome"), new File(props.getProperty("newDBHome")), srcDbParams, destDbParams, skipTables));
		System.out.println("Migrated with " + handler.getClass().getName());

		RelationalAPI.getInstance().setDataSource(dataSource(destDbParams));
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			listener.removeMetaTableEntries(con);
		}
		for (String metaTable : listener.getMetaTableName()) {
			for (String table : skipTables) {
				listener.handlePostMigration(table, metaTable);
			}
		}
		System.out.println("Done");
	}

	private static Properties dbParams(Properties props, String prefix) {
		Properties dbParams = new Properties();
		for (String key : new String[] {"url", "username", "password"}) {
			dbParams.setProperty(key, props.getProperty(prefix + key, ""));
		}
		return dbParams;
	}

	private static DataSource dataSource(Properties dbParams) throws Exception {
		return PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), dbParams).getDataSource();
	}
}
