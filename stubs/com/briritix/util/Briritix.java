// Stand-in for the maker's library, written from this project's calls. Hands on to the JDK
// (system properties, java.net.InetAddress).
package com.briritix.util;

import java.io.File;
import java.net.InetAddress;

public class Briritix {

	public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

	private static String withSeparator(String dir) {
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** Per-user settings folder: the "briritix.dir" system property if set, else ~/.briritix. */
	public static String getBriritixDirectory() {
		String dir = System.getProperty("briritix.dir");
		return withSeparator(dir != null ? dir : System.getProperty("user.home") + File.separator + ".briritix");
	}

	public static String getDataDir() {
		return getBriritixDirectory();
	}

	/** Default key folder; created on demand. No trailing separator: the caller adds one. */
	public static String getX509Directory() {
		File dir = new File(getBriritixDirectory(), "x509");
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getUserWorkingDir() {
		return withSeparator(System.getProperty("user.dir"));
	}

	public static String getTmpDir() {
		return withSeparator(System.getProperty("java.io.tmpdir"));
	}

	public static String getBestLocalhostname() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
