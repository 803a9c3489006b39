// Stand-in for the migration tool's class: only what this project calls.
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

	public MigrationFailureException(String message) {
		super(message);
	}

	public MigrationFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
