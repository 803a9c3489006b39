// Stand-in for the migration tool's class: what this project calls and what the tool's run needs.
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class MigrationConfig {
	private final String serverHome;
	private final File newDBHome;
	private final Properties srcDbParams;
	private final Properties destDbParams;
	private final List<String> excludeTables;

	/**
	 * The params hold url, username and password; the data of excludeTables is left behind.
	 */
	public MigrationConfig(String serverHome, File newDBHome, Properties srcDbParams, Properties destDbParams, List<String> excludeTables) {
		this.serverHome = serverHome;
		this.newDBHome = newDBHome;
		this.srcDbParams = srcDbParams;
		this.destDbParams = destDbParams;
		this.excludeTables = excludeTables;
	}

	public String getServerHome() {
		return serverHome;
	}

	public File getNewDBHome() {
		return newDBHome;
	}

	public Properties getSrcDbParams() {
		return srcDbParams;
	}

	public Properties getDestDbParams() {
		return destDbParams;
	}

	public List<String> getExcludeTables() {
		return excludeTables;
	}
}
