// Stand-in for the maker's directory library, written from this project's calls.
// Hands on to com.unboundid.ldap.sdk.DN (UnboundID LDAP SDK 7.0.6): RFC 4514 parsing and normalized equality.
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;

public class DN {
	private final com.unboundid.ldap.sdk.DN dn;

	/** The root DN. */
	public DN() {
		this(com.unboundid.ldap.sdk.DN.NULL_DN);
	}

	/** LDAP order, most specific RDN first; "" is the root. */
	public DN(String s) throws BadDNException {
		if (s == null)
			throw new BadDNException("No DN given");
		try {
			dn = new com.unboundid.ldap.sdk.DN(s.trim());
		} catch (LDAPException e) {
			throw new BadDNException("Invalid DN \"" + s + "\": " + e.getMessage(), e);
		}
	}

	private DN(com.unboundid.ldap.sdk.DN dn) {
		this.dn = dn;
	}

	public boolean isRootDN() {
		return dn.isNullDN();
	}

	/** Without the leftmost RDN: a one-RDN DN gives the root DN, the root DN gives null. */
	public DN getParentDN() {
		if (dn.isNullDN())
			return null;
		com.unboundid.ldap.sdk.DN parent = dn.getParent();
		return parent == null ? new DN() : new DN(parent);
	}

	/** The leftmost RDN, or null for the root. */
	public RDN getRDN() {
		return dn.isNullDN() ? null : new RDN(dn.getRDN());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DN && dn.equals(((DN) o).dn);
	}

	@Override
	public int hashCode() {
		return dn.hashCode();
	}

	@Override
	public String toString() {
		return dn.toString();
	}
}
