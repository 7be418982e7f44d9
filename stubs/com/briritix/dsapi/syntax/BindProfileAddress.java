// Stand-in for the maker's directory library, written from this project's calls.
// The directory address of a CA profile, kept as a PresentationAddress; plain Java value type.
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

public class BindProfileAddress {
	private final PresentationAddress address;

	public BindProfileAddress(String s) throws BadSyntaxException, BadValueException {
		this(new PresentationAddress(s));
	}

	public BindProfileAddress(PresentationAddress pa) throws BadValueException {
		if (pa == null || pa.getNetworkAddresses().isEmpty())
			throw new BadValueException("No network address to bind to");
		address = pa;
	}

	/** Canonical URL form (e.g. ldap://host:389), accepted back by BindProfileAddress(String). */
	public String getStringRepresentation() {
		return address.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BindProfileAddress && getStringRepresentation().equals(((BindProfileAddress) o).getStringRepresentation());
	}

	@Override
	public int hashCode() {
		return getStringRepresentation().hashCode();
	}

	@Override
	public String toString() {
		return getStringRepresentation();
	}
}
