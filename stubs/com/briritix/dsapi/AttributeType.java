// Stand-in for the maker's directory library, written from this project's calls.
// Hands on to the standard schema of the UnboundID LDAP SDK 7.0.6 (names, OIDs, syntaxes; plus X.501 clearance), with
// BouncyCastle 1.47 BCStyle for DN attribute names that schema lacks.
package com.briritix.dsapi;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.style.BCStyle;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

public class AttributeType {
	private static final Pattern DESCRIPTION = Pattern.compile("[A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)+");
	private static final String SYNTAX = "1.3.6.1.4.1.1466.115.121.1.";
	/** Audio, binary, certificate, certificate list, certificate pair, fax, JPEG, octet string, supported algorithm. */
	private static final Set<String> BINARY_SYNTAXES = Set.of(SYNTAX + "4", SYNTAX + "5", SYNTAX + "8", SYNTAX + "9",
			SYNTAX + "10", SYNTAX + "23", SYNTAX + "28", SYNTAX + "40", SYNTAX + "49");
	/** The syntaxes that RFC 4522 makes travel with the ;binary option. */
	private static final Set<String> TRANSFER_SYNTAXES = Set.of(SYNTAX + "8", SYNTAX + "9", SYNTAX + "10", SYNTAX + "49");
	/** X.501 clearance, which the standard LDAP schema lacks; its values are BER. */
	private static final String CLEARANCE = "( 2.5.4.55 NAME 'clearance' SYNTAX " + SYNTAX + "5 )";
	private static Schema schema;

	private final String name;
	private final String oid;
	private final String syntax;

	/** A descriptor or numeric OID, without options; unknown types are accepted. */
	public AttributeType(String name) throws BadAttributeTypeException {
		this(check(name), schema());
	}

	private AttributeType(String name, Schema s) {
		AttributeTypeDefinition d = s.getAttributeType(name);
		if (d == null) {
			this.name = name;
			this.oid = Character.isDigit(name.charAt(0)) ? name : bcOid(name);
			this.syntax = null;
		} else {
			String n = d.getNameOrOID();
			for (String alias : d.getNames())
				if (alias.equalsIgnoreCase(name))
					n = alias;
			this.name = n;
			this.oid = d.getOID();
			this.syntax = d.getBaseSyntaxOID(s);
		}
	}

	private static String check(String name) throws BadAttributeTypeException {
		if (name == null || !DESCRIPTION.matcher(name).matches())
			throw new BadAttributeTypeException("Invalid attribute type \"" + name + "\"");
		return name;
	}

	private static String bcOid(String name) {
		try {
			return BCStyle.INSTANCE.attrNameToOID(name).getId();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** For names the server hands back, which need no checking. */
	static AttributeType forName(String name) {
		return new AttributeType(name, schema());
	}

	static synchronized Schema schema() {
		if (schema == null) {
			try {
				schema = Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new com.unboundid.ldap.sdk.Entry(
						"cn=schema", new com.unboundid.ldap.sdk.Attribute("attributeTypes", CLEARANCE))));
			} catch (LDAPException e) {
				throw new IllegalStateException("The standard LDAP schema cannot be loaded", e);
			}
		}
		return schema;
	}

	/** The dotted OID for a type name (any case), a numeric OID unchanged, or null when unknown. */
	public static String getOID(String name) {
		try {
			return new AttributeType(name).oid;
		} catch (BadAttributeTypeException e) {
			return null;
		}
	}

	public String getAttributeTypeName() {
		return name;
	}

	public boolean isPrintable() {
		return syntax == null || !BINARY_SYNTAXES.contains(syntax);
	}

	/** The attribute description used on the wire when writing values of this type. */
	String getLdapDescription() {
		return syntax != null && TRANSFER_SYNTAXES.contains(syntax) ? name + ";binary" : name;
	}

	String oid() {
		return oid;
	}

	private String key() {
		return oid != null ? oid : name.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeType && key().equals(((AttributeType) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
