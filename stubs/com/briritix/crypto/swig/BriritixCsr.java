// Stand-in for the maker's crypto library (formerly a native helper), written from this project's calls.
// Hands on to the JDK (environment, SecureRandom).
package com.briritix.crypto.swig;

import java.io.File;
import java.security.SecureRandom;

public class BriritixCsr {

	private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The machine-wide folder for requests (Windows: the public documents), without a trailing separator. */
	public static String get_common_default_csrdir() {
		String pub = System.getenv("PUBLIC");
		if (pub != null) {
			return new File(pub, "Documents").getPath();
		}
		String all = System.getenv("ALLUSERSPROFILE");
		return all != null ? all : System.getProperty("user.home");
	}

	/** A fresh random passphrase of 16 unambiguous characters. */
	public static String x509_generate_passphrase() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}
}
