// Stand-in for the maker's directory library, written from this project's calls.
// One attribute type with its values; converts to com.unboundid.ldap.sdk.Attribute (UnboundID LDAP SDK 7.0.6).
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Attribute implements Iterable<AttributeValue> {
	private final AttributeType type;
	final List<AttributeValue> values = new ArrayList<>();

	public Attribute(AttributeType type) {
		this.type = type;
	}

	public void addValue(AttributeValue v) throws BadSyntaxException {
		if (v == null || !type.equals(v.getAttributeType()))
			throw new BadSyntaxException("A value of type \"" + (v == null ? null : v.getAttributeType())
					+ "\" cannot go into attribute \"" + type + "\"");
		values.add(v);
	}

	public int getValueCount() {
		return values.size();
	}

	public AttributeValue getValue(int i) {
		return values.get(i);
	}

	@Override
	public Iterator<AttributeValue> iterator() {
		return values.iterator();
	}

	/** The type name without options such as ;binary. */
	public String getAttributeName() {
		return type.getAttributeTypeName();
	}

	public AttributeType getAttributeType() {
		return type;
	}

	/** The LDAP form, named as values of this type are written (with ;binary for the PKI types). */
	public com.unboundid.ldap.sdk.Attribute toLdapAttribute() {
		byte[][] raw = new byte[values.size()][];
		for (int i = 0; i < raw.length; i++)
			raw[i] = values.get(i).bytes();
		return new com.unboundid.ldap.sdk.Attribute(type.getLdapDescription(), raw);
	}
}
