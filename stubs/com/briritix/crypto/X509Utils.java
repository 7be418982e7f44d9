// Stand-in for the maker's crypto library, written from this project's calls.
// Plain JDK string work.
package com.briritix.crypto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class X509Utils {

	private static final Pattern CN = Pattern.compile("(?i)(?:^|[,;+])\\s*cn\\s*=\\s*((?:\\\\.|[^,;+])*)");

	/** A base file name (no directory, no extension) from the CN of a DN, else from its first value. */
	public static String generateFileNameFromDnStr(String dn) {
		String name = "";
		if (dn != null) {
			Matcher m = CN.matcher(dn);
			if (m.find()) {
				name = m.group(1);
			} else {
				int eq = dn.indexOf('=');
				name = dn.substring(eq + 1).split("[,;+]")[0];
			}
		}
		name = name.replace("\\", "").trim().replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+|[._]+$", "");
		return name.isEmpty() ? "certificate" : name;
	}
}
