// Stand-in for the maker's directory library, written from this project's calls.
// Hands on to com.unboundid.ldap.sdk.RDN (UnboundID LDAP SDK 7.0.6).
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.unboundid.ldap.sdk.LDAPException;

public class RDN implements Iterable<Attribute> {
	private final com.unboundid.ldap.sdk.RDN rdn;

	public RDN(String s) throws BadDNException {
		try {
			rdn = new com.unboundid.ldap.sdk.RDN(s == null ? "" : s.trim());
		} catch (LDAPException e) {
			throw new BadDNException("Invalid RDN \"" + s + "\": " + e.getMessage(), e);
		}
	}

	RDN(com.unboundid.ldap.sdk.RDN rdn) {
		this.rdn = rdn;
	}

	/** One Attribute per attribute value assertion, each holding its one value. */
	@Override
	public Iterator<Attribute> iterator() {
		String[] names = rdn.getAttributeNames();
		byte[][] values = rdn.getByteArrayAttributeValues();
		List<Attribute> list = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			AttributeType t = AttributeType.forName(names[i]);
			Attribute a = new Attribute(t);
			a.values.add(new AttributeValue(t, values[i]));
			list.add(a);
		}
		return list.iterator();
	}

	@Override
	public String toString() {
		return rdn.toString();
	}
}
