// Stand-in for the maker's directory library, written from this project's calls.
// The requested-attribute list of an UnboundID LDAP SDK 7.0.6 search.
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.List;

public class Selection {
	public enum SelectionType {
		ALL_USER_ATTRIBUTES
	}

	private final SelectionType type;
	private final List<String> names = new ArrayList<>();

	/** All user attributes until the first selectAttributeType narrows it. */
	public Selection() {
		this(null);
	}

	public Selection(SelectionType type) {
		this.type = type;
	}

	/** Requested by base name, which also brings back the ;binary variants. */
	public void selectAttributeType(AttributeType t) {
		names.add(t.getAttributeTypeName());
	}

	/** The attribute list for an LDAP search. */
	public String[] getLdapAttributes() {
		List<String> list = new ArrayList<>(names);
		if (type == SelectionType.ALL_USER_ATTRIBUTES || list.isEmpty())
			list.add("*");
		return list.toArray(new String[0]);
	}
}
