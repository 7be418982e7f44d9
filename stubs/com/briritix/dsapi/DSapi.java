// Stand-in for the maker's directory library, written from this project's calls.
// Library set-up: the standard schema and TLS socket factory of the UnboundID LDAP SDK 7.0.6 over JSSE.
package com.briritix.dsapi;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Version;
import com.unboundid.util.ssl.SSLUtil;

public final class DSapi {
	private static String applicationName = "dsapi";
	private static SSLSocketFactory sslSocketFactory;

	private DSapi() {
	}

	/** Optional: sessions work without it. Loads the standard schema now rather than on first use. */
	public static void initialize() {
		AttributeType.schema();
	}

	/** As initialize(), naming the application's LDAP connections appName. */
	public static void initialize(String appName) {
		if (appName != null)
			applicationName = appName;
		initialize();
	}

	/** Sets the TLS socket factory for ldaps sessions: cfg when it is one, else the JVM default trust. */
	public static synchronized void initializeSecurity(Object cfg) {
		if (cfg instanceof SSLSocketFactory) {
			sslSocketFactory = (SSLSocketFactory) cfg;
			return;
		}
		try {
			sslSocketFactory = new SSLUtil().createSSLSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("TLS cannot be set up: " + e.getMessage(), e);
		}
	}

	public static synchronized SSLSocketFactory getSSLSocketFactory() {
		if (sslSocketFactory == null)
			initializeSecurity(null);
		return sslSocketFactory;
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static String getBuildVersion(boolean full) {
		return full ? "directory API stand-in on " + Version.FULL_VERSION_STRING : Version.NUMERIC_VERSION_STRING;
	}

	/** True if dn names the directory server's own entry. */
	public static boolean isBriritixServer(BriritixDirectorySession s, DN dn) {
		return s != null && dn != null && dn.equals(s.getDirectoryServerDN());
	}
}
