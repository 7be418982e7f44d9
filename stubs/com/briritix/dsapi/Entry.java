// Stand-in for the maker's directory library, written from this project's calls.
// Built from a com.unboundid.ldap.sdk.Entry (UnboundID LDAP SDK 7.0.6); "x" and "x;binary" merge into one Attribute.
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Entry extends GenericEntry implements Iterable<Attribute> {
	private final List<Attribute> attributes = new ArrayList<>();

	public Entry(com.unboundid.ldap.sdk.Entry entry) throws BadDNException {
		super(new DN(entry.getDN()));
		for (com.unboundid.ldap.sdk.Attribute a : entry.getAttributes()) {
			AttributeType t = AttributeType.forName(a.getBaseName());
			Attribute att = find(t);
			if (att == null)
				attributes.add(att = new Attribute(t));
			for (byte[] v : a.getValueByteArrays())
				att.values.add(new AttributeValue(t, v));
		}
	}

	private Attribute find(AttributeType t) {
		for (Attribute a : attributes)
			if (a.getAttributeType().equals(t))
				return a;
		return null;
	}

	public Attribute getAttribute(AttributeType t) throws NoSuchAttributeException {
		Attribute a = find(t);
		if (a == null)
			throw new NoSuchAttributeException("The entry \"" + getDN() + "\" has no attribute \"" + t + "\"");
		return a;
	}

	@Override
	public Iterator<Attribute> iterator() {
		return attributes.iterator();
	}
}
