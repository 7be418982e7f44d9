// Stand-in for the maker's directory library, written from this project's calls.
// A list of network addresses ('..'H/ selectors ignored, "|" between addresses); plain JDK string parsing.
package com.briritix.dsapi.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

public class PresentationAddress {
	private static final Pattern SELECTORS = Pattern.compile("^(\\s*('[0-9A-Fa-f]*'H|\"[^\"]*\"|#[0-9]+)?/)*");
	private final List<NetworkAddress> addresses = new ArrayList<>();

	public PresentationAddress(String s) throws BadSyntaxException, BadValueException {
		if (s == null || s.isBlank())
			throw new BadSyntaxException("No address given");
		for (String part : SELECTORS.matcher(s.trim()).replaceFirst("").split("\\|"))
			addresses.add(new NetworkAddress(part));
	}

	public List<NetworkAddress> getNetworkAddresses() {
		return addresses;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (NetworkAddress a : addresses)
			sb.append(sb.length() > 0 ? "|" : "").append(a);
		return sb.toString();
	}
}
