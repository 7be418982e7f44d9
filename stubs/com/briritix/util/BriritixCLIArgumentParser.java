// Stand-in for the maker's library, written from this project's calls. Plain JDK command-line
// parsing; hands on to nothing else.
package com.briritix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Options of one command. On the command line a short name takes one dash and a long name two
 * ("-c db", "--cadb db", "--cadb=db"); the API takes bare names ("c", "cadb").
 */
public class BriritixCLIArgumentParser {

	private enum Kind { FLAG, SINGLE, MULTI }

	private static final class Option {
		final String shortName, longName, description;
		final Kind kind;
		final boolean mandatory;
		final List<String> defaults;
		final List<String> values = new ArrayList<>();
		boolean present;

		Option(String shortName, String longName, String description, Kind kind, List<String> defaults, boolean mandatory) {
			this.shortName = shortName;
			this.longName = longName;
			this.description = description;
			this.kind = kind;
			this.defaults = defaults;
			this.mandatory = mandatory;
		}

		String label() {
			return "-" + shortName + " (--" + longName + ")";
		}
	}

	private final String commandName, description;
	private final List<Option> options = new ArrayList<>();
	/** Options by command-line token: "-c" and "--cadb". */
	private final Map<String, Option> tokens = new HashMap<>();

	public BriritixCLIArgumentParser(String commandName, String description) {
		this.commandName = commandName;
		this.description = description;
	}

	private void add(Option o) {
		for (String token : new String[] { "-" + o.shortName, "--" + o.longName }) {
			if (tokens.putIfAbsent(token, o) != null) {
				throw new IllegalArgumentException("Option " + token + " is registered twice for " + commandName);
			}
		}
		options.add(o);
	}

	public void addBoolean(String shortName, String longName, String description, boolean defaultValue, boolean mandatory) {
		add(new Option(shortName, longName, description, Kind.FLAG, List.of(String.valueOf(defaultValue)), mandatory));
	}

	public void addSingleValue(String shortName, String longName, String description, String defaultValue, boolean mandatory) {
		add(new Option(shortName, longName, description, Kind.SINGLE, defaultValue == null ? null : List.of(defaultValue), mandatory));
	}

	public void addMultiVal(String shortName, String longName, String description, List<String> defaultValues, boolean mandatory) {
		add(new Option(shortName, longName, description, Kind.MULTI, defaultValues, mandatory));
	}

	/** The option a token names, also in the "--long=value" form; null for any other token. */
	private Option find(String token) {
		int eq = token.startsWith("--") ? token.indexOf('=') : -1;
		return tokens.get(eq < 0 ? token : token.substring(0, eq));
	}

	private Option byName(String name) {
		Option o = tokens.get("-" + name);
		return o != null ? o : tokens.get("--" + name);
	}

	/**
	 * Reads the whole argument list (args[0] may be the command word) and records every option
	 * before reporting the first error, so that isPresent("h") still answers after a failure.
	 */
	public void parse(String[] args) {
		for (Option o : options) {
			o.present = false;
			o.values.clear();
		}
		String error = null;
		Option collecting = null;
		for (int i = (args.length > 0 && args[0].equalsIgnoreCase(commandName)) ? 1 : 0; i < args.length; i++) {
			String token = args[i];
			Option o = find(token);
			if (o == null) {
				if (collecting != null && !token.startsWith("-")) {
					collecting.values.add(token);
				} else if (error == null) {
					error = token.startsWith("-") ? "Unknown option: " + token : "Unexpected argument: " + token;
				}
				continue;
			}
			o.present = true;
			collecting = null;
			int eq = token.startsWith("--") ? token.indexOf('=') : -1;
			if (o.kind == Kind.FLAG) {
				if (eq >= 0 && error == null) {
					error = "Option " + o.label() + " takes no value";
				}
				o.values.add("true");
				continue;
			}
			String value = eq >= 0 ? token.substring(eq + 1) : null;
			if (value == null && i + 1 < args.length && find(args[i + 1]) == null) {
				value = args[++i];
			}
			if (value == null) {
				if (error == null) {
					error = "Option " + o.label() + " requires a value";
				}
				continue;
			}
			if (o.kind == Kind.SINGLE) {
				o.values.clear();
			} else {
				collecting = o;
			}
			o.values.add(value);
		}
		StringJoiner missing = new StringJoiner(", ");
		for (Option o : options) {
			if (o.mandatory && !o.present) {
				missing.add(o.label());
			}
		}
		if (error == null && missing.length() > 0) {
			error = "Missing mandatory option(s): " + missing;
		}
		if (error != null) {
			throw new IllegalArgumentException(error);
		}
	}

	public boolean isPresent(String name) {
		Option o = byName(name);
		return o != null && o.present;
	}

	/** The last value given, else the default; null for a name that is not registered. */
	public String getValue(String name) {
		Option o = byName(name);
		if (o == null) {
			return null;
		}
		List<String> values = o.values.isEmpty() ? o.defaults : o.values;
		return values == null ? null : values.get(values.size() - 1);
	}

	public List<String> getMultiValues(String name) {
		Option o = byName(name);
		if (o == null) {
			return null;
		}
		return o.values.isEmpty() ? o.defaults : new ArrayList<>(o.values);
	}

	public String getHelpString() {
		StringBuilder b = new StringBuilder("Usage: " + commandName + " [options]\n" + description + "\n\n");
		for (Option o : options) {
			String head = "  -" + o.shortName + ", --" + o.longName + (o.kind == Kind.SINGLE ? " <value>" : o.kind == Kind.MULTI ? " <value> ..." : "");
			b.append(String.format("%-30s", head)).append(head.length() >= 30 ? " " : "").append(o.description);
			if (o.mandatory) {
				b.append(" (mandatory)");
			} else if (o.kind != Kind.FLAG && o.defaults != null && !o.defaults.isEmpty() && !o.defaults.get(0).isEmpty()) {
				b.append("  [default: ").append(String.join(" ", o.defaults)).append(']');
			}
			b.append('\n');
		}
		return b.toString();
	}
}
