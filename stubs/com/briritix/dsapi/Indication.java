// Stand-in for the maker's directory library, written from this project's calls.
// The entries of a search made with the UnboundID LDAP SDK 7.0.6; plain Java list.
package com.briritix.dsapi;

import java.util.List;

public class Indication {
	private final List<Entry> entries;

	public Indication(List<Entry> entries) {
		this.entries = entries;
	}

	public int getEntryCount() {
		return entries.size();
	}

	/** The i-th entry, or null outside the result. */
	public Entry getEntry(int i) {
		return i >= 0 && i < entries.size() ? entries.get(i) : null;
	}
}
