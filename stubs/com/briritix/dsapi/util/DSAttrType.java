// Stand-in for the maker's directory library, written from this project's calls.
// The attribute types the project names; resolved through AttributeType (UnboundID LDAP SDK 7.0.6 standard schema).
package com.briritix.dsapi.util;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;

public final class DSAttrType {
	public static final AttributeType objectclass = type("objectClass");
	public static final AttributeType caCertificate = type("cACertificate");
	public static final AttributeType certificateRevocationList = type("certificateRevocationList");
	public static final AttributeType authorityRevocationList = type("authorityRevocationList");
	public static final AttributeType crossCertificatePair = type("crossCertificatePair");
	public static final AttributeType userCertificate = type("userCertificate");

	private DSAttrType() {
	}

	private static AttributeType type(String name) {
		try {
			return new AttributeType(name);
		} catch (BadAttributeTypeException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
