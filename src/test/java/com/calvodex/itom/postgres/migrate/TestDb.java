package com.calvodex.itom.postgres.migrate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Databases on the PostgreSQL that .ci/run starts.
 */
public class TestDb {

	public static Properties params(String database) {
		Properties params = new Properties();
		params.setProperty("url", "jdbc:postgresql://127.0.0.1:5432/" + database);
		params.setProperty("username", "postgres");
		params.setProperty("password", "postgres");
		return params;
	}

	public static Connection connect(String database) throws SQLException {
		return DriverManager.getConnection(params(database).getProperty("url"), "postgres", "postgres");
	}

	public static void run(String database, String sql) throws SQLException {
		// Each call opens and closes its own connection. The SQL may hold several statements
		// separated by semicolons, as the tests pass it.
		try (Connection con = connect(database); Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	public static void recreate(String database) throws SQLException {
		drop(database);
		// The name goes into the SQL unquoted, so it must be a plain identifier, and PostgreSQL
		// folds it to lower case.
		run("postgres", "CREATE DATABASE " + database);
	}

	public static void drop(String database) throws SQLException {
		run("postgres", "DROP DATABASE IF EXISTS " + database);
	}

	/**
	 * The first column of each row, as text.
	 */
	public static List<String> rows(String database, String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		// Only the first column is read, and any further columns are ignored.
		try (Connection con = connect(database); ResultSet rs = con.createStatement().executeQuery(query)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}
}
