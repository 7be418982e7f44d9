// Stand-in for the maker's directory library, written from this project's calls.
// Turns queued string edits into an LDAP modify (existing entry) or add (new entry) through
// BriritixDirectorySession, which hands on to the UnboundID LDAP SDK 7.0.6.
package com.briritix.dsapi.util;

import java.util.ArrayList;
import java.util.List;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;

public class EntryWriter {
	private final Entry existing;
	private final DN dn;
	private final ModifyEntry changes;
	private final List<Attribute> added = new ArrayList<>();

	/** Edits an existing entry (as read, with its current values). */
	public EntryWriter(Entry existing) {
		this(existing, existing.getDN());
	}

	/** With existing null, writes a new entry at dn. */
	public EntryWriter(Entry existing, DN dn) {
		this.existing = existing;
		this.dn = dn;
		this.changes = new ModifyEntry(dn);
	}

	/** Queues adding a value; a value the entry already holds is left alone. */
	public void add(AttributeType t, String value) throws DSAPIException {
		if (holds(t, value))
			return;
		Attribute a = attribute(t, value);
		if (existing != null) {
			changes.addAttribute(a);
			return;
		}
		for (Attribute old : added)
			if (old.getAttributeType().equals(t)) {
				old.addValue(a.getValue(0));
				return;
			}
		added.add(a);
	}

	/** Queues deleting a value; a value the entry does not hold is left alone. */
	public void delete(AttributeType t, String value) throws DSAPIException {
		if (existing != null && holds(t, value))
			changes.deleteAttribute(attribute(t, value));
	}

	private static Attribute attribute(AttributeType t, String value) throws DSAPIException {
		Attribute a = new Attribute(t);
		a.addValue(new AttributeValue(value, t));
		return a;
	}

	private boolean holds(AttributeType t, String value) {
		Iterable<Attribute> attrs = existing == null ? added : existing;
		for (Attribute a : attrs)
			if (a.getAttributeType().equals(t) && contains(a, value))
				return true;
		return false;
	}

	private static boolean contains(Attribute a, String value) {
		for (AttributeValue v : a)
			if (v.getString().equalsIgnoreCase(value))
				return true;
		return false;
	}

	/** Sends the edits: a modify of an existing entry, or an add that also carries the RDN values. */
	public void apply(BriritixDirectorySession session, Object ctl) throws DSAPIException {
		if (existing != null) {
			session.apply(changes, ctl);
			return;
		}
		List<Attribute> attrs = new ArrayList<>(added);
		for (Attribute rdnValue : dn.getRDN()) {
			AttributeType t = rdnValue.getAttributeType();
			Attribute same = null;
			for (Attribute a : attrs)
				if (a.getAttributeType().equals(t))
					same = a;
			if (same == null)
				attrs.add(rdnValue);
			else if (!contains(same, rdnValue.getValue(0).getString()))
				same.addValue(rdnValue.getValue(0));
		}
		session.add(dn, attrs);
	}
}
