// Stand-in for the product's persistence layer: hands on to the PostgreSQL driver's DataSource.
package com.adventnet.ds;

import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class DefaultDataSourcePlugIn {
	private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

	public DefaultDataSourcePlugIn(Properties dbParams) {
		dataSource.setURL(dbParams.getProperty("url"));
		dataSource.setUser(dbParams.getProperty("username"));
		dataSource.setPassword(dbParams.getProperty("password"));
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
