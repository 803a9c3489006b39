// Stand-in for the migration tool's class: only what this project and the tool's run call.
package com.zoho.postgres.migrate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class DeleteUtil {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(Path path) throws IOException {
		if (Files.isDirectory(path)) {
			try (Stream<Path> children = Files.list(path)) {
				for (Path child : (Iterable<Path>) children::iterator) {
					delete(child);
				}
			}
		}
		Files.deleteIfExists(path);
	}
}
