// Stand-in for the maker's directory library, written from this project's calls.
// Parses one network address (ldap://, ldaps:// or itot:// URL, or host[:port]) with JDK regular expressions.
package com.briritix.dsapi.syntax;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

public class NetworkAddress {
	/** ITOT (X.500 over RFC 1006) addresses are reached with LDAP on the same host and port. */
	public enum Type {
		LDAP(389), LDAPS(636), ITOT(102);

		private final int defaultPort;

		Type(int defaultPort) {
			this.defaultPort = defaultPort;
		}
	}

	private static final String URL_PREFIX = "URI+0000+URL+";
	private static final Pattern URL = Pattern.compile(
			"(?:([A-Za-z][A-Za-z0-9+.-]*)://)?(\\[[0-9A-Fa-f:.]+\\]|[^:/\\[\\]\\s]+)(?::([0-9]{1,5}))?(?:/.*)?");
	private static final Pattern INTERNET = Pattern.compile("(?i)(.*?)Internet=([^+|]+?)(?:\\+([0-9]+))?(?:\\+[A-Za-z0-9]+)?");

	private final Type type;
	private final String host;
	private final int port;

	NetworkAddress(String text) throws BadSyntaxException, BadValueException {
		String s = text.trim();
		if (s.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length()))
			s = s.substring(URL_PREFIX.length());
		Matcher m = URL.matcher(s);
		if (!m.matches())
			throw new BadSyntaxException("Cannot parse the network address \"" + text + "\"");
		try {
			type = m.group(1) == null ? Type.LDAP : Type.valueOf(m.group(1).toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new BadValueException("Unsupported scheme \"" + m.group(1) + "\" in \"" + text + "\"");
		}
		host = m.group(2).replaceAll("^\\[|\\]$", "").toLowerCase(Locale.ROOT);
		port = m.group(3) == null ? type.defaultPort : Integer.parseInt(m.group(3));
		if (port < 1 || port > 65535)
			throw new BadValueException("Bad port " + port + " in \"" + text + "\"");
	}

	public Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** Converts a pre-1.5 RFC 1278 address (Internet=host+port) to URI+0000+URL+itot://host:port; other text is kept. */
	public static String convertInternetToItot(String pre15Address) {
		if (pre15Address == null)
			return null;
		StringBuilder out = new StringBuilder();
		for (String part : pre15Address.split("\\|")) {
			Matcher m = INTERNET.matcher(part.trim());
			out.append(out.length() > 0 ? "|" : "");
			if (m.matches())
				out.append(m.group(1)).append(URL_PREFIX).append("itot://").append(m.group(2).trim()).append(':')
						.append(m.group(3) == null ? Type.ITOT.defaultPort : m.group(3));
			else
				out.append(part);
		}
		return out.toString();
	}

	/** The canonical URL, e.g. ldap://host:389. */
	@Override
	public String toString() {
		return type.name().toLowerCase(Locale.ROOT) + "://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
	}
}
