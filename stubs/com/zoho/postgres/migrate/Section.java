// Stand-in for the migration tool's class: pg_dump's sections, migrated in this order.
package com.zoho.postgres.migrate;

public enum Section {
	PRE_DATA, DATA, POST_DATA
}
