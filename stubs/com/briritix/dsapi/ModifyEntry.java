// Stand-in for the maker's directory library, written from this project's calls.
// An ordered list of com.unboundid.ldap.sdk.Modification (UnboundID LDAP SDK 7.0.6) for one entry.
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class ModifyEntry {
	private final DN dn;
	private final List<Modification> changes = new ArrayList<>();

	public ModifyEntry(DN target) {
		this.dn = target;
	}

	/** Queue adding all of a's values (an attribute without values adds nothing). */
	public void addAttribute(Attribute a) {
		if (a.getValueCount() > 0)
			changes.add(change(ModificationType.ADD, a));
	}

	/** Queue deleting exactly a's values; without values, the whole attribute. */
	public void deleteAttribute(Attribute a) {
		changes.add(change(ModificationType.DELETE, a));
	}

	private static Modification change(ModificationType type, Attribute a) {
		com.unboundid.ldap.sdk.Attribute ldap = a.toLdapAttribute();
		return new Modification(type, ldap.getName(), ldap.getValueByteArrays());
	}

	public Iterator<Modification> getChangeIterator() {
		return changes.iterator();
	}

	public DN getDN() {
		return dn;
	}
}
