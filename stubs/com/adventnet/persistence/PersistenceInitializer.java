// Stand-in for the product's persistence layer: only what this project and the tool's run call.
package com.adventnet.persistence;

import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.util.Properties;

public class PersistenceInitializer {

	/**
	 * An instance of the named plug-in class, set up with url, username and password from dbParams.
	 */
	public static DefaultDataSourcePlugIn createDataSourcePlugIn(String className, Properties dbParams) throws Exception {
		return (DefaultDataSourcePlugIn) Class.forName(className).getConstructor(Properties.class).newInstance(dbParams);
	}
}
