// Stand-in for the migration tool's class: only what this project calls.
package com.zoho.framework.utils;

public class OSCheckUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
