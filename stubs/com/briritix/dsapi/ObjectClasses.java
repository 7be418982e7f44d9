// Stand-in for the maker's directory library, written from this project's calls.
// Hands on to the object classes of the UnboundID LDAP SDK 7.0.6 standard schema.
package com.briritix.dsapi;

import java.util.Map;

import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;

public final class ObjectClasses {
	/**
	 * The maker's structural class for a CA entry (MUST cn) is in no standard schema, and servers reject it; the
	 * standard class with the same shape, applicationProcess, stands in for it.
	 */
	private static final Map<String, String> SUBSTITUTES = Map.of("1.3.6.1.4.1.453.24.1.5", "2.5.6.11");

	private ObjectClasses() {
	}

	/** The primary name of an object class OID; unknown OIDs come back unchanged. */
	public static String getAlias(String oid) {
		ObjectClassDefinition d = AttributeType.schema().getObjectClass(SUBSTITUTES.getOrDefault(oid, oid));
		return d == null ? oid : d.getNameOrOID();
	}
}
