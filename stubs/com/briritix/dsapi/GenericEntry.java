// Stand-in for the maker's directory library, written from this project's calls.
// A named directory node (the base of Entry); plain Java.
package com.briritix.dsapi;

public class GenericEntry {
	private final DN dn;

	protected GenericEntry(DN dn) {
		this.dn = dn;
	}

	public DN getDN() {
		return dn;
	}
}
