// Stand-in for the migration tool's class: what this project calls and what the tool's run needs.
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.List;

public class MigrationStatus {
	private static final MigrationStatus STATUS = new MigrationStatus();
	private File newDBExtractedLocation;
	private List<String> tables;

	public static MigrationStatus getStatus() {
		return STATUS;
	}

	public File getNewDBExtractedLocation() {
		return newDBExtractedLocation;
	}

	public void setNewDBExtractedLocation(File newDBExtractedLocation) {
		this.newDBExtractedLocation = newDBExtractedLocation;
	}

	public List<String> getTables() {
		return tables;
	}

	public void setTables(List<String> tables) {
		this.tables = tables;
	}
}
