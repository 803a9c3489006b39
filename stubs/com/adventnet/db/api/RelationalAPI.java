// Stand-in for the product's persistence layer: connections from the DataSource the product runs on.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private DataSource dataSource;

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
