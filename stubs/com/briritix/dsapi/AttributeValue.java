// Stand-in for the maker's directory library, written from this project's calls.
// Holds the raw LDAP value bytes; string values are DER-encoded for getBer() with BouncyCastle 1.47 (BCStyle).
package com.briritix.dsapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class AttributeValue {
	private final AttributeType type;
	private final byte[] value;

	/** A value given as its encoding (certificate, CRL or pair DER; or the UTF-8 text of a string type). */
	public AttributeValue(byte[] value, AttributeType type, boolean binary) throws BadValueException {
		this(type, check(value, type).clone());
	}

	public AttributeValue(String value, AttributeType type) throws BadValueException {
		this(type, check(value, type).getBytes(StandardCharsets.UTF_8));
	}

	AttributeValue(AttributeType type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	private static <T> T check(T value, AttributeType type) throws BadValueException {
		if (value == null || type == null)
			throw new BadValueException("An attribute value needs a value and a type");
		return value;
	}

	/** Binary types: the raw value; string types: the value as a DER DirectoryString. */
	public byte[] getBer() {
		if (!type.isPrintable())
			return value.clone();
		String s = getString();
		ASN1Encodable der = type.oid() == null ? new DERUTF8String(s)
				: BCStyle.INSTANCE.stringToValue(new ASN1ObjectIdentifier(type.oid()), s);
		try {
			return der.toASN1Primitive().getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot DER-encode \"" + s + "\"", e);
		}
	}

	/** The raw bytes of a binary value; null for string types. */
	public byte[] getBinary() {
		return type.isPrintable() ? null : value.clone();
	}

	/** The text of a string value; binary values give their Base64 form. */
	public String getString() {
		return type.isPrintable() ? new String(value, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(value);
	}

	public AttributeType getAttributeType() {
		return type;
	}

	byte[] bytes() {
		return value;
	}

	@Override
	public String toString() {
		return getString();
	}
}
